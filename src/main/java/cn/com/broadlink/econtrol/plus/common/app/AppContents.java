/*
 * Static holder shared across the app for the user info object, the settings object and a byte
 * array. init must run with a Context before the getters return anything other than null, and the
 * setters can replace each value afterward.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;

public class AppContents {
    
    private static BLUserInfoUint mUserInfo;
    
    private static BLSettingUitls mSettingInfo;

    private static byte[] mBroadlink;
    
    public static void init(Context mContext) {
        
        setUserInfo(new BLUserInfoUint(mContext));
        setSettingInfo(new BLSettingUitls(mContext));
        
        // getBytes uses the platform default charset; for this ASCII-only text it gives one byte
        // per character.
        byte[] bl = ("BroadLink").getBytes();
        setBL(bl);
    }

    public static BLUserInfoUint getUserInfo() {
        return mUserInfo;
    }

    public static void setUserInfo(BLUserInfoUint mUserInfo) {
        AppContents.mUserInfo = mUserInfo;
    }

    public static BLSettingUitls getSettingInfo() {
        return mSettingInfo;
    }

    public static void setSettingInfo(BLSettingUitls mSettingInfo) {
        AppContents.mSettingInfo = mSettingInfo;
    }

    public static byte[] getBL() {
        return mBroadlink;
    }

    public static void setBL(byte[] mBL) {
        AppContents.mBroadlink = mBL;
    }
}
