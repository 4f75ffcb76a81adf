/*
 * Keeps a per-device cache of status info that is filled asynchronously on an app-wide executor.
 * queryAsync starts at most one worker per device id. For devices whose profile declares battery
 * fields, the worker reads battery data through a standard control call; for one specific product
 * id, it fetches a camera status through EZOpenSDK, at most once per 30 seconds. Results are
 * stored as BLDeviceBatterInfo or EZCamStatusInfo with a timestamp and read back with
 * queryCachedInfo. Both maps are guarded by this object's lock.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLDeviceBatterInfo;
import cn.com.broadlink.econtrol.plus.data.EZCamStatusInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.HashMap;
import java.util.List;

public class BLDevStatusUtils {

    /**
     * 30 seconds in milliseconds; a cached camera entry younger than this is not refreshed.
     */
    private static final int EZ_CAM_REFRESH_GAP = 1000 * 30;

    /**
     * 设备状态缓存
     */
    private HashMap<String, Object> mCacheDevState;
    /**
     * 缓存请求设备状态的线程
     */
    private HashMap<String, QueryBatteryStateThead> mQueryThreadMap;

    private static volatile BLDevStatusUtils instance;

    /**
     * Double-checked lazy singleton; volatile on the field makes the fully built instance visible
     * to other threads.
     */
    public static final BLDevStatusUtils getInstance() {
        if (instance == null) {
            synchronized (BLDevStatusUtils.class) {
                if (instance == null) {
                    instance = new BLDevStatusUtils();
                }
            }
        }
        return instance;
    }

    BLDevStatusUtils() {
        mCacheDevState = new HashMap<>();
        mQueryThreadMap = new HashMap<>();
    }

    /**
     * Allows at most one pending query per device id; a call made while one is pending is dropped.
     * Both maps are plain HashMaps used from the caller thread and the executor thread, always
     * under this object's lock.
     */
    public synchronized void queryAsync(BLDeviceInfo info) {
        if (mQueryThreadMap.get(info.getDid()) == null) {
            QueryBatteryStateThead thread = new QueryBatteryStateThead(info);
            mQueryThreadMap.put(info.getDid(), thread);
            EControlApplication.FULL_TASK_EXECUTOR.execute(thread);
        }
    }

    /**
     * Returns null until a worker has stored a result for this did.
     */
    public synchronized Object queryCachedInfo(BLDeviceInfo info) {
        return mCacheDevState.get(info.getDid());
    }

    private boolean isSurpportBattery(BLDeviceInfo info) {
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(info.getPid());
        if (profileInfo == null) {
            return false;
        }
        boolean isSupportBatteryPercent = BLDevSrvConstans.isSupportBatteryPercent(profileInfo);
        boolean isSupportBatteryLevel = BLDevSrvConstans.isSupportBatteryLevel(profileInfo);
        // True when the profile declares either a battery percentage or a battery level
        // capability.
        return isSupportBatteryPercent || isSupportBatteryLevel;
    }

    private void obtainDevbatteryInfo(BLDeviceInfo info) {

        // 读取设备信息
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(info.getPid());

        // Stays -1 when the control call fails or neither battery field is in the reply.
        int result = -1; // 默认值
        boolean isLowPower = false;
        boolean isWiFiDev = BLDevSrvConstans.isWiFi(profileInfo);

        // Value lists declared in the profile: the batterylevel list's length sets the number of
        // levels, and the battery list's entries at indexes 1 and 2 set the step size.
        List<Integer> batteryArray = BLProfileTools.checkOutIn(profileInfo, "battery");
        List<Integer> batteryLevelArray = BLProfileTools.checkOutIn(profileInfo, "batterylevel");

        BLStdControlParam tempStdData = BLDevCtrDataUtils.getDevStatus();
        // Blocking status query, run here on the executor thread.
        BLStdControlResult ctlResult = BLLetWrapperUtil.dnaCtrl(info.getPid(), info.getDid(), null, tempStdData);
        BLLog.d("电量", String.format("设备：%s[%s], 查询结果：%s", info.getName(), info.getDid(), JSON.toJSONString(ctlResult, true)));
        if (ctlResult != null && ctlResult.succeed()) {
            Object value = BLDevCtrDataUtils.checkOutItfValue(ctlResult.getData(), "batterylevel");
            // 转化电量：最高档记为 5，其余按 4 档比例换算后加 1
            if (value != null) {
                int level = (Integer) value;
                // Levels run from 0 to maxLevel. With a 4-entry list maxLevel is 3: level 3 gives
                // 5, and levels 0, 1 and 2 give 0*4/3+1=1, 4/3+1=2 and 8/3+1=3. The division is
                // integer, so floor changes nothing.
                int maxLevel = batteryLevelArray.size() - 1;
                if (level == maxLevel) {
                    result = 5;
                } else {
                    result = (int) Math.floor(level * 4 / maxLevel) + 1;
                }
            }

            value = BLDevCtrDataUtils.checkOutItfValue(ctlResult.getData(), "battery");
            if (value != null) {
                float everyLevelV = (batteryArray.get(2) - batteryArray.get(1)) / 5.0F;
                // A battery reading overrides any batterylevel result. With entries 0 and 100 each
                // step is 20, so a reading of 45 gives ceil(2.25)=3.
                result = (int) Math.ceil((Integer) value / everyLevelV);
            }

            value = BLDevCtrDataUtils.checkOutItfValue(ctlResult.getData(), "chargingstate");
            if (value != null) {
                // Any nonzero chargingstate sets isLowPower.
                isLowPower = (Integer) value != 0 ? true : false;
            }
        }

        // Stored even when the call failed, so readers see -1 with a fresh timestamp.
        synchronized (this) {
            mCacheDevState.put(info.getDid(), new BLDeviceBatterInfo(isWiFiDev, result, isLowPower, System.currentTimeMillis()));
        }
    }

    private void obtainEZCamInfo(BLDeviceInfo info) {
        try {
            // The camera serial is derived from the did and the device's extend data.
            String sn = BLConstants.EZCameraConstants.getExtendSn(info.getDid(), info.getExtend());
            EZDeviceInfo deviceInfo = EZOpenSDK.getInstance().getDeviceInfo(sn);
            // On a null result or a BaseException, the cache keeps its previous entry.
            if (deviceInfo != null) {
                synchronized (this) {
                    mCacheDevState.put(info.getDid(), new EZCamStatusInfo(deviceInfo.getStatus(), System.currentTimeMillis()));
                }
            }
        } catch (BaseException e) {
            e.printStackTrace();

        }
    }

    /**
     * Extends Thread but is handed to the executor, so only its run() is used, on a pool thread.
     */
    private class QueryBatteryStateThead extends Thread {

        private BLDeviceInfo deviceInfo;

        public QueryBatteryStateThead(BLDeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        @Override
        public void run() {
            super.run();
            if (isSurpportBattery(deviceInfo)) {
                obtainDevbatteryInfo(deviceInfo);
            } else if (deviceInfo.getPid().equals("0000000000000000000000008d270000")) {
                EZCamStatusInfo statusInfo = (EZCamStatusInfo) queryCachedInfo(deviceInfo);
                // Refreshes when nothing is cached or the cached entry is older than 30 s; &&
                // binds before ||.
                if (statusInfo != null && (System.currentTimeMillis() - statusInfo.timeStamp) > EZ_CAM_REFRESH_GAP || statusInfo == null) {
                    obtainEZCamInfo(deviceInfo);                // 获取最新的摄像状态
                }
            }
            // Clears the pending marker on every path, so the next queryAsync for this did starts
            // a new query.
            synchronized (BLDevStatusUtils.this) {
                mQueryThreadMap.remove(deviceInfo.getDid());        // 清除该设备的请求表示
            }
        }
    }


}
