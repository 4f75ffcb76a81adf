/*
 * Finds firmware versions: the running one from the SDK, directly or through the gateway for a
 * sub-device, and the offered ones from a GET to the cloud's list for the device type, sent with
 * the signed-in user's id, session and language. queryCloudNewFwVersion chains the two: it passes
 * the running version so the list drops it, then keeps the highest offered version above it by
 * compare. The cloud calls block.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpGetAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionInfo;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.model.BLFwVersionModule;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Firmware versions: the device's own from the SDK, the offered ones from the cloud's list for the
 * device type (answer {"error":0,"versions":[FwVersionInfo...]}).
 */
public class BLFwVersionParser implements BLFwVersionModule {

    @Override
    public BLFirmwareVersionResult queryFwVersion(String did) {
        return BLLet.Controller.queryFirmwareVersion(did);
    }

    @Override
    public ArrayList<FwVersionInfo> queryCloudFwVersion(Context context, String version, int deviceType) {
        UserHeadParam head = new UserHeadParam();
        head.setUserid(AppContents.getUserInfo().getUserId());
        head.setLoginsession(AppContents.getUserInfo().getSession());
        head.setLanguage(BLCommonUtils.getLanguage());

        BLHttpGetAccessor accessor = new BLHttpGetAccessor(context);
        // Failures return null quietly instead of showing a toast.
        accessor.setToastError(false);
        // A null version is sent empty, e.g. type 10002 and null give devicetype=10002&version=.
        String answer = accessor.execute(BLApiUrls.AppManager.FW_VERSION_LIST(), head,
                "devicetype=" + deviceType + "&version=" + (version == null ? "" : version), String.class);
        if (answer == null) {
            return null;
        }
        JSONObject result = JSON.parseObject(answer);
        // A non-zero error code is a failure and gives null. A successful answer with no versions
        // array gives an empty list instead.
        if (result == null || result.getIntValue("error") != 0) {
            return null;
        }
        ArrayList<FwVersionInfo> versionList = new ArrayList<FwVersionInfo>();
        List<FwVersionInfo> versions = result.getJSONArray("versions") == null ? null
                : result.getJSONArray("versions").toJavaList(FwVersionInfo.class);
        if (versions != null) {
            for (FwVersionInfo info : versions) {
                // Drops the entry equal to the version passed in; TextUtils.equals also matches
                // two nulls.
                if (!TextUtils.equals(info.getVersion(), version)) {
                    versionList.add(info);
                }
            }
        }
        return versionList;
    }

    @Override
    public FwVersionInfo queryCloudNewFwVersion(Context context, BLDeviceInfo deviceInfo) {
        // A pdid marks a sub-device, whose version is asked through its gateway.
        BLFirmwareVersionResult fwResult = TextUtils.isEmpty(deviceInfo.getPdid())
                ? queryFwVersion(deviceInfo.getDid())
                : BLLet.Controller.devSubDevVersion(deviceInfo.getPdid(), deviceInfo.getDid(), null);
        if (fwResult == null || !fwResult.succeed()) {
            return null;
        }
        // Without a stored type, characters 24 to 27 of the pid are read as hex, e.g. 2712 gives
        // 10002; the pid must then be at least 28 characters long.
        int deviceType = deviceInfo.getDeviceType() != 0 ? deviceInfo.getDeviceType()
                : (int) BLCommonUtils.hexto10(deviceInfo.getPid().substring(24, 28));
        List<FwVersionInfo> versions = queryCloudFwVersion(context, fwResult.getVersion(), deviceType);
        FwVersionInfo newest = null;
        if (versions != null) {
            for (FwVersionInfo info : versions) {
                // Keeps only versions strictly above both the running one and the best so far, so
                // on a tie the earlier entry stays.
                if (compare(info.getVersion(), fwResult.getVersion()) > 0
                        && (newest == null || compare(info.getVersion(), newest.getVersion()) > 0)) {
                    newest = info;
                }
            }
        }
        return newest;
    }

    /** Versions compare as numbers when both are numbers, else as text. */
    private static int compare(String a, String b) {
        if (a == null || b == null) {
            // null sorts below any string, and two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            // Compares as numbers first so 9 sorts below 10, where as text 9 would sort above 10.
            // If either value fails to parse, both are compared as text.
            return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
