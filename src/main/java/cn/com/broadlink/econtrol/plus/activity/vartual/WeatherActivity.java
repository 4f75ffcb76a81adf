/*
 * Shows weather data that the device returns for the city stored in the app settings. While the
 * screen is resumed, a Timer queries the device at once and then every five seconds. Each query
 * runs getWeather on the timer thread, which sends the city as a "set" control and reads the
 * numeric and text fields from the reply. It then posts them to refreshView on the UI thread,
 * where numeric codes become labels from string arrays and an icon from mWeatherIcons.
 */
package cn.com.broadlink.econtrol.plus.activity.vartual;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WeatherActivity extends TitleActivity {

    private BLDeviceInfo       mDevInfo;

    private TextView           mCityView;

    private String             mCityStr;

    private TextView           mWeatherTempView;

    private TextView           mWeatherWeatherView;

    /**
     * Weather labels; the code n from the device is shown at index n-1.
     */
    private String[]           mWeatherStrs;

    /**
     * Wind-direction labels, indexed directly by the device code.
     */
    private String[]           mWeatherDirStrs;

    private TextView           mWeatherWinddirView;

    private TextView           mWeatherWindspeedView;

    private TextView           mWeatherHumView;

    private TextView           mWeatherPm25View;

    private TextView           mWeatherAirView;

    /**
     * Air-quality labels, indexed directly by the device code.
     */
    private String[]           mWeatherAirStrs;

    private TextView           mWeatherPreView;

    private TextView           mWeatherVisView;

    /**
     * Non-null only between onResume and onPause.
     */
    private Timer              mRefreshTimer;

    private TextView           mDateView;

    private TextView           mSunRiseView;

    private TextView           mSunSetView;

    private ImageView          mWeatherIconView;
    
    /**
     * Six icons that share the same n-1 offset as mWeatherStrs.
     */
    private int[] mWeatherIcons = {
            R.drawable.weather_icon_1, 
            R.drawable.weather_icon_2, 
            R.drawable.weather_icon_3, 
            R.drawable.weather_icon_4, 
            R.drawable.weather_icon_5, 
            R.drawable.weather_icon_6, 
    };
    
    private BLModuleInfo mBLModuleInfo;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weather_layout);
        setBackWhiteVisible();

        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mBLModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        init();
        findView();
        
        // The date view shows today's month and day in the pattern's fixed text and is set only
        // once, at creation.
        String dateStr = BLDateUtils.getStringByFormat(new Date(), " MM月dd日    发布");
        mDateView.setText(dateStr);
        
        if(mBLModuleInfo==null){
        	setTitle(mDevInfo.getName()); 
        }else{
        	setTitle(mBLModuleInfo.getName()); 
        }
        
    }

    private void init() {
        mWeatherStrs = getResources().getStringArray(R.array.wether_value_array);
        mWeatherDirStrs = getResources().getStringArray(R.array.wether_wind_dir_array);
        mWeatherAirStrs = getResources().getStringArray(R.array.wether_qlty_array);

        // The city is read only here in onCreate, so every later poll sends this same value.
        mCityStr = AppContents.getSettingInfo().getCity();
    }

    private void findView() {
        mCityView = (TextView) findViewById(R.id.city_view);
        mWeatherTempView = (TextView) findViewById(R.id.weater_temp);
        mWeatherWeatherView = (TextView) findViewById(R.id.weater_weater);
        mWeatherWinddirView = (TextView) findViewById(R.id.weater_winddir);
        mWeatherWindspeedView = (TextView) findViewById(R.id.weater_speed);
        mWeatherHumView = (TextView) findViewById(R.id.weater_hum);
        mWeatherPm25View = (TextView) findViewById(R.id.weater_pm25);
        mWeatherAirView = (TextView) findViewById(R.id.weater_air);
        mWeatherPreView = (TextView) findViewById(R.id.weater_precipitation);
        mWeatherVisView = (TextView) findViewById(R.id.weater_vis);
        
        mDateView = (TextView) findViewById(R.id.date_view);
        mSunRiseView = (TextView) findViewById(R.id.sunrise_view);
        mSunSetView = (TextView) findViewById(R.id.sunset_view);
        mWeatherIconView = (ImageView) findViewById(R.id.weather_icon_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling is started here and stopped in onPause, so the device is queried only while the
        // screen is in the foreground.
        startRefreshTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRefreshTimer();
    }

    private void startRefreshTimer() {
        // The null check keeps a single timer. The first run has no delay and later runs follow
        // every 5000 ms, all on the Timer's own thread, so the device call stays off the UI
        // thread.
        if (mRefreshTimer == null) {
            mRefreshTimer = new Timer();
            mRefreshTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    getWeather();
                }
            }, 0, 5 * 1000);
        }
    }

    private void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            // A cancelled Timer cannot be reused, so clearing the field lets startRefreshTimer
            // create a fresh one on the next resume.
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    /**
     * Sending the city as a "set" control is also how the weather values are fetched back. If the
     * result is null or unsuccessful, nothing is posted and the views keep their previous values.
     */
    private void getWeather() {
        int weater_temp;
        int weater_weater;
        int weater_winddir;
        int weater_speed;
        int weater_hum;
        int weater_pm25;
        int weater_air;
        int weater_pressure;
        String city;
        String sunrise;
        String sunset;
        int weater_vis;

        BLStdControlParam controlParamData = BLDevCtrDataUtils.setDevStatus("city", mCityStr);

        BLStdControlResult contorlResult = BLLetWrapperUtil.dnaCtrl(mDevInfo.getPid(), mDevInfo.getDid(), null, controlParamData);

        if (contorlResult != null && contorlResult.succeed()) {
            BLLog.i("weather", "weather= " + JSON.toJSONString(contorlResult));
            // All fields are read from the same reply; the numeric ones are cast to Integer and
            // unboxed into int.
            weater_temp = (Integer) BLDevCtrDataUtils.checkOutItfValue(contorlResult.getData(), "outsidetemp");
            weater_weater = (Integer) BLDevCtrDataUtils.checkOutItfValue(contorlResult.getData(), "weather");
            weater_winddir = (Integer) BLDevCtrDataUtils.checkOutItfValue(contorlResult.getData(), "winddir");
            weater_speed = (Integer) BLDevCtrDataUtils.checkOutItfValue(contorlResult.getData(), "windspeedkmh");
            weater_hum = (Integer) BLDevCtrDataUtils.checkOutItfValue(contorlResult.getData(), "outsidehumid");
            weater_pm25 = (Integer) BLDevCtrDataUtils.checkOutItfValue(contorlResult.getData(), "pm25");
            weater_air = (Integer) BLDevCtrDataUtils.checkOutItfValue(contorlResult.getData(), "outsideairquality");
            weater_pressure = (Integer) BLDevCtrDataUtils.checkOutItfValue(contorlResult.getData(), "barometer");
            weater_vis = (Integer) BLDevCtrDataUtils.checkOutItfValue(contorlResult.getData(), "weather_vis");

            city = (String) BLDevCtrDataUtils.checkOutItfValue(contorlResult.getData(), "city");
             sunrise = (String) BLDevCtrDataUtils.checkOutItfValue(contorlResult.getData(), "sunrise");
             sunset = (String) BLDevCtrDataUtils.checkOutItfValue(contorlResult.getData(), "sunset");

            // Views may only be changed on the UI thread, so the values collected on the timer
            // thread are handed over through runOnUiThread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    refreshView(weater_temp, weater_weater, weater_winddir, weater_speed, weater_hum, weater_pm25, weater_air, weater_pressure, weater_vis, city, sunrise, sunset);
                }
            });

        }
    }

    /**
     * Any exception, such as a code outside an array's range, is caught here. Views set before it
     * keep their new values, and the views after it keep their old ones.
     */
    private void refreshView( int weater_temp, int weater_weater, int weater_winddir, int weater_speed, int weater_hum, int weater_pm25, int weater_air, int weater_pressure, int weater_vis, String city, String sunrise, String sunset ) {
        try {
            mWeatherTempView.setText(weater_temp + "℃");
            // A code of 3 shows mWeatherStrs[2]; a code of 0 or less falls back to index 0.
            mWeatherWeatherView.setText(mWeatherStrs[weater_weater <= 0 ? 0 : weater_weater - 1]);
            // Unlike the weather code, the wind-direction and air-quality codes are used as
            // indexes without any offset.
            mWeatherWinddirView.setText(mWeatherDirStrs[weater_winddir]);
            mWeatherWindspeedView.setText(weater_speed + "kmph");
            mWeatherHumView.setText(weater_hum + "%");
            mWeatherPm25View.setText(weater_pm25 + "ug/m³");
            mWeatherAirView.setText(mWeatherAirStrs[weater_air]);
            mWeatherPreView.setText(weater_pressure + "KPa");

            // The value is treated as metres: 2500 is shown as "2.5km". A value of zero or less
            // hides the row entirely.
            if (weater_vis > 0) {
                mWeatherVisView.setVisibility(View.VISIBLE);
                mWeatherVisView.setText(String.format("%.1f", weater_vis / 1000f)+ "km");
            } else {
                mWeatherVisView.setVisibility(View.GONE);
            }
            // Uses the same n-1 mapping as the weather text, so a code of 3 shows weather_icon_3.
            mWeatherIconView.setImageResource(mWeatherIcons[(weater_weater > 0 ? weater_weater -1 : 0)]);
            
            mCityView.setText(city);
            mSunRiseView.setText(sunrise);
            mSunSetView.setText(sunset);
        } catch ( Exception e ) {

        }
    }

}
