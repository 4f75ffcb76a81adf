package cn.com.broadlink.econtrol.plus.mvp.model;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionInfo;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;

import java.util.ArrayList;

/**
 * A device's firmware: the version it runs, and the versions the cloud offers for its type.
 */
public interface BLFwVersionModule {

    /** The version the device runs (asks the device). */
    BLFirmwareVersionResult queryFwVersion(String did);

    /** The versions the cloud offers for devices of deviceType, other than version; null on failure. */
    ArrayList<FwVersionInfo> queryCloudFwVersion(Context context, String version, int deviceType);

    /** The newest version the cloud offers that is newer than what the device runs, or null. */
    FwVersionInfo queryCloudNewFwVersion(Context context, BLDeviceInfo deviceInfo);
}
