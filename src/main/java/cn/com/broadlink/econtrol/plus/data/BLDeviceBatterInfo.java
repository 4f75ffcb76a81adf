/*
 * Holds one device's battery reading: whether it is a Wi-Fi type device, its charge level, whether
 * it is above the set threshold, and when the data was requested.
 */
package cn.com.broadlink.econtrol.plus.data;

/*********************************************************************************
 ** File: - cn.com.broadlink.econtrol.plus.data.BLDeviceBatterInfo
 *    设备电池信息
 *
 */
public class BLDeviceBatterInfo {

    /** 是否是wifi类型设备 */
    public boolean isWifiType = true;
    /** 电量 xx% : 0 - 100 */
    public int     gearVal = -1;

    /** 是否
     * 0：低压，电量低于设定值
     * 1：正常，电量高于设定值
     * */
    public boolean batteryState = false;

    /** 数据请求时间戳 */
    public long timeStamp;
    
    /**
     * Leaves the defaults in place: isWifiType true, and gearVal -1, which is outside the 0–100
     * range.
     */
    public BLDeviceBatterInfo() {

    }

    public BLDeviceBatterInfo(boolean isWifiType, int gearVal, boolean batteryState, long timeStamp) {
        this.isWifiType = isWifiType;
        this.gearVal = gearVal;
        this.batteryState = batteryState;
        this.timeStamp = timeStamp;
    }
}
