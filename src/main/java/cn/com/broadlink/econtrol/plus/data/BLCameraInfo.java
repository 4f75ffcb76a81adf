/*
 * Static state shared across camera screens: the selected device, the chosen room, a config-origin
 * flag and the target screen type.
 */
package cn.com.broadlink.econtrol.plus.data;

import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;

import com.videogo.openapi.EZOpenSDK;

public class BLCameraInfo {
    public static BLDeviceInfo deviceInfo;

    public static boolean isFromConfig;

    public static BLRoomInfo mChooseRoom;

    /**
     * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000, which still fits in an int.
     */
    public static long expire = 7 * 24 * 60 * 60 * 1000;

    public enum Type {
        TO_CAMERA_DETAIL,
        TO_ADD_PRODUCT
    }

    public static Type toType;

    public static void login() {
        // If the stored login time plus seven days is already past, it logs out and clears the
        // stored flag and time first. Both branches then open the login page.
        if (AppContents.getSettingInfo().hikLoginTime() + expire < System.currentTimeMillis()) {
            EZOpenSDK.getInstance().logout();

            AppContents.getSettingInfo().setHikLogin(false);
            AppContents.getSettingInfo().setHikLoginTime(0L);

            EZOpenSDK.getInstance().openLoginPage();
        } else {
            EZOpenSDK.getInstance().openLoginPage();
        }
    }

}
