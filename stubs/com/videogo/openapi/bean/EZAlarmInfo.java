/* Stand-in for the camera SDK's com.videogo.openapi.bean.EZAlarmInfo (not served by any registry): one alarm message of a camera. */
package com.videogo.openapi.bean;

public class EZAlarmInfo {

    private final String mAlarmId;

    private final String mDeviceSerial;

    private final String mAlarmName;

    /** "yyyy-MM-dd HH:mm:ss". */
    private final String mAlarmStartTime;

    private final String mAlarmPicUrl;

    public EZAlarmInfo(String alarmId, String deviceSerial, String alarmName, String alarmStartTime, String alarmPicUrl) {
        mAlarmId = alarmId;
        mDeviceSerial = deviceSerial;
        mAlarmName = alarmName;
        mAlarmStartTime = alarmStartTime;
        mAlarmPicUrl = alarmPicUrl;
    }

    public String getAlarmId() {
        return mAlarmId;
    }

    public String getDeviceSerial() {
        return mDeviceSerial;
    }

    public String getAlarmName() {
        return mAlarmName;
    }

    public String getAlarmStartTime() {
        return mAlarmStartTime;
    }

    public String getAlarmPicUrl() {
        return mAlarmPicUrl;
    }
}
