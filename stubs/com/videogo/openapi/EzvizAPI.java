/* Stand-in for the camera SDK's com.videogo.openapi.EzvizAPI (not served by any registry): the account's camera list and session calls, through EZOpenSDK. */
package com.videogo.openapi;

import android.util.Log;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;

import java.util.List;

public class EzvizAPI {

    private static EzvizAPI sInstance;

    public static synchronized EzvizAPI getInstance() {
        if (sInstance == null) {
            sInstance = new EzvizAPI();
        }
        return sInstance;
    }

    public List<EZCameraInfo> getCameraListNewApi(int pageStart, int pageSize) throws BaseException {
        return EZOpenSDK.getInstance().getCameraList(pageStart, pageSize);
    }

    public void gotoLoginPage(int flags) {
        EZOpenSDK.getInstance().openLoginPage();
    }

    public void refreshNetwork() {
        Log.i("EzvizAPI", "network changed");
    }

    public void logout() {
        EZOpenSDK.getInstance().logout();
    }
}
