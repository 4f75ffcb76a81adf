/*
 * Serializable device record that adds sensor readings to the inherited device fields: temperature
 * and humidity as floats, and sound, light and air quality as integers.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

public class A1Info extends BLDeviceInfo implements Serializable {

    private static final long serialVersionUID = -2850986395784735796L;

    /**
     * 温度
     */
    public float temperature;

    /**
     * 湿度
     */
    public float humidity;

    /**
     * 音量
     */
    public int voice;

    /**
     * 亮度
     */
    public int light;

    /**
     * 当前空气质量数值
     */
    public int air_condition;
}
