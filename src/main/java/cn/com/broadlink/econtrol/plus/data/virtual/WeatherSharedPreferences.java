/*
 * Defines key strings for weather values: temperature, humidity, wind, air quality, sun times,
 * pressure, rain, city, PM2.5 and visibility. The group key is "weather".
 */
package cn.com.broadlink.econtrol.plus.data.virtual;

/** 负责存储Weather信息 **/
public class WeatherSharedPreferences {

    /**
     * The visibility key "weather_vis" also begins with "weather", so a prefix match on this key
     * would catch it too.
     */
    public static final String PARAMS_WEATHER = "weather";
    // 气温
    public static final String PARAMS_OUTSIDETGEMP = "outsidetemp";
    // 湿度
    public static final String PARAMS_OUTSIDEHUMID = "outsidehumid";
    // 风向
    public static final String PARAMS_WINDDIR = "winddir";
    // 风速
    public static final String PARAMS_WINDSPEEDKMH = "windspeedkmh";
    // 风级
    public static final String PARAMS_WINDSC = "windscale";
    // 空气质量
    public static final String PARAMS_OUTSIDEAQI = "outsideairquality";
    // 日出时间
    public static final String PARAMS_SUNRISE = "sunrise";
    // 日落时间
    public static final String PARAMS_SUNSET = "sunset";
    // 气压
    public static final String PARAMS_BAROMETER = "barometer";
    // 降雨量
    public static final String PARAMS_PRECIPITATION = "precipitation";
    //城市
    public static final String PARAMS_CITY = "city";
    //intpm2_5
    public static final String PARAMS_PM25 = "pm25";
    //能见度
    public static final String PARAMS_VIS = "weather_vis";
    /**
     * A separate key from PARAMS_OUTSIDEAQI ("outsideairquality"), so the two air-quality entries
     * are read and written independently.
     */
    public static final String PARAMS_AQI = "aqi";

}
