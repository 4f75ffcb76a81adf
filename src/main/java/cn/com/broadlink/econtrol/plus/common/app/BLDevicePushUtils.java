/*
 * Every method ignores its arguments and returns false, so push for any device and type reads as
 * disabled and enabling always reports failure.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

public class BLDevicePushUtils {
    
    public boolean setDevicePushEnable(BLDeviceInfo devInfo, int pushType, boolean enable) {
        return false;
    }

    private boolean setJPush(BLDeviceInfo devInfo, boolean enable) {
        return false;
    }

    private boolean setQQPush(BLDeviceInfo devInfo, boolean enable) {
        return false;
    }

    public boolean getDevicePushEnable(BLDeviceInfo devInfo, int pushType) {
        return false;
    }

    private boolean isQQPushEnable(BLDeviceInfo devInfo) {
        return false;
    }

    private boolean isJPushEnable(BLDeviceInfo devInfo) {
        return false;
    }
}
