/*
 * Drives the phase after a device has been given Wi-Fi credentials, using two java.util.Timer
 * threads side by side. One ticks a simulated progress percentage to a ConfigListener every 500
 * ms. The other polls the SDK's local Wi-Fi device list every 3 s for a device that matches the
 * product being added. startScan must run first to create both timers. The scanner task calls
 * stopScan(true) once a match is found or 70 s have elapsed, then reports either the matched
 * devices at 100 % or a list of devices already recorded under the current family, and the
 * listener hops to the UI thread.
 */
package cn.com.broadlink.econtrol.plus.activity.product.service;

import android.app.Activity;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.data.BLPidConstants;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceScannerExecutor {

    /**
     * Total scan budget in milliseconds; both tasks measure elapsed time against it by summing
     * their tick periods rather than reading the clock.
     */
    public static final int          SCAN_TIMEOUT       = 70000;

    /**
     * Period and initial delay of the device-polling task, also passed to startProbe once scanning
     * ends.
     */
    public static final int          SCAN_TIMEOUTDEALY  = 3000;
    private EControlApplication      mContext;
    private String                   mSsidStr;
    private String                   mSsidPwd;

    /**
     * True from startScan until a successful stopScan.
     */
    private boolean                  isConfigging;
    /**
     * Volatile because the scanner's timer thread nulls these through stopScan while the caller's
     * thread may test them in startScan.
     */
    private volatile Timer           mRefrushUITimer;
    private volatile Timer           mScanNewDeviceTimer;
    private ConfigListener           mConfigListener;
    private UIRefrusher              mUiRefrusher;

    private BaseActivity mActivity;

    public DeviceScannerExecutor(EControlApplication context, String ssidStr, String ssidPwd, BaseActivity activity) {
        mContext = context;
        mSsidStr = ssidStr;
        mSsidPwd = ssidPwd;
        mActivity = activity;

    }

    /**
     * Lets a caller hand in an existing timer and refresher; startScan then schedules nothing on
     * that timer and only resumes the refresher with goon.
     */
    public void setRefrushTimeTask(Timer refrushTask, UIRefrusher uiRefrusher) {
        mRefrushUITimer = refrushTask;
        mUiRefrusher = uiRefrusher;

    }

    public void setConfigListener(ConfigListener configListener) {
        mConfigListener = configListener;
    }

    /**
     * Each timer is created only when its field is null, so a second call while scanning only
     * resumes progress. devlist is copied into the scanner as the snapshot of devices known before
     * configuration and must be non-null.
     */
    public void startScan(ProductInfoResult.ProductDninfo info, ConfigDeviceListener configDeviceListener, List devlist, ConfigTask task) {
        isConfigging = true;
        if (mRefrushUITimer == null) {
            mRefrushUITimer = new Timer();
            // A 500 ms period against a 70000 ms total gives 140 ticks; tick n reports
            // n*500*100/70000, so tick 10 reports 7.
            mUiRefrusher = new UIRefrusher(500, SCAN_TIMEOUT, mConfigListener);
            mRefrushUITimer.schedule(mUiRefrusher, 0, 500);
        } else {
            mUiRefrusher.goon();
        }
        if (mScanNewDeviceTimer == null) {
            mScanNewDeviceTimer = new Timer();
            // The first poll fires after 3000 ms, then every 3000 ms, and each run adds 3000 to
            // the scanner's elapsed total.
            mScanNewDeviceTimer.schedule(new DeviceScanner(mContext, info, SCAN_TIMEOUTDEALY, SCAN_TIMEOUT, mConfigListener, devlist, configDeviceListener, task), SCAN_TIMEOUTDEALY,
                    SCAN_TIMEOUTDEALY);
        }
    }

    /**
     * Only a true argument cancels and clears both timers; false leaves everything running and
     * unchanged.
     */
    public void stopScan(boolean isSuccess) {
        if (isSuccess) {
            isConfigging = false;
            if (mRefrushUITimer != null) {
                mRefrushUITimer.cancel();
                mRefrushUITimer = null;
            }
            if (mScanNewDeviceTimer != null) {
                mScanNewDeviceTimer.cancel();
                mScanNewDeviceTimer = null;
            }
        }
    }

    /**
     * Reports simulated progress: each unpaused tick adds refrushTimeDelay to the elapsed time and
     * forwards the percentage of refrushTimeTotal, never above 98, so only the scanner's final
     * dispatch reaches 100.
     */
    public static class UIRefrusher extends TimerTask {
        private volatile long           refrushTimeDelay = 0;
        private volatile long           refrushTimeTotal = 0;
        /**
         * Keeps growing past refrushTimeTotal while the timer runs; the cap below holds the
         * reported value at 98.
         */
        private volatile long           refrushTimeUse   = 0;
        private volatile ConfigListener configProgressListener;
        private volatile boolean        pauseFlag;
        private long                    debugStringKey;

        public UIRefrusher(int refrushTimeDelay, int refrushTimeTotal, ConfigListener configProgressListener) {
            this.refrushTimeDelay = refrushTimeDelay;
            this.refrushTimeTotal = refrushTimeTotal;
            this.refrushTimeUse = 0;
            this.configProgressListener = configProgressListener;
            this.debugStringKey = System.currentTimeMillis();
            this.pauseFlag = false;
        }

        @Override
        public void run() {
            if (!pauseFlag) {
                refrushTimeUse += refrushTimeDelay;
                // Integer division truncates: 68500 ms gives 97 and 69000 ms gives 98.
                int progress = (int) (refrushTimeUse * 100 / refrushTimeTotal);
                if (configProgressListener != null) {
                    if (progress >= 98) {
                        progress = 98;
                    }

                    configProgressListener.dispatchChanged(progress, null);
                }

            }
        }

        /**
         * While paused, ticks still fire but neither advance time nor dispatch, so progress
         * resumes from the same point after goon.
         */
        public void pause() {
            pauseFlag = true;
        }

        public void goon() {
            pauseFlag = false;
        }
    }

    /**
     * Inner, non-static class so it can read mActivity for the database helper and call the outer
     * stopScan from its timer thread.
     */
    private class DeviceScanner extends TimerTask {
        /**
         * Devices matched during this scan, reported at 100 % when no family-recorded devices were
         * found.
         */
        private volatile ArrayList<BLDNADevice> deviceSucessList = new ArrayList<BLDNADevice>();
        /**
         * Snapshot of devices present before configuration, used to tell freshly appeared devices
         * from existing ones.
         */
        private volatile ArrayList<BLDNADevice> deviceCacheList  = new ArrayList<BLDNADevice>();
        /**
         * Matching devices already recorded under the current family; when non-empty, the final
         * report goes to dispathcUnknowDevice instead.
         */
        private volatile ArrayList<BLDNADevice> deviceUnknowList = new ArrayList<BLDNADevice>();
        private volatile long            configTimeDelay   = 0;
        private volatile long            configTimeTotal   = 0;
        private volatile long            configTimeStart   = 0;
        private volatile long            configTimeStop    = 0;
        private volatile long            configTimeUse     = 0;
        private volatile ConfigListener  configProgressListener;

        private EControlApplication        application;
        private ProductInfoResult.ProductDninfo productInfo;
        private ConfigDeviceListener           configDeviceListener;
        private ConfigTask                     configTask;

        public DeviceScanner(EControlApplication application, ProductInfoResult.ProductDninfo info, long configTimeDelay, long configTimeTotal, ConfigListener configProgressListener, List devlist,
                        ConfigDeviceListener configDeviceListener, ConfigTask configTask) {
            this.application = application;
            this.productInfo = info;
            this.configTimeDelay = configTimeDelay;
            this.configTimeTotal = configTimeTotal;
            this.configProgressListener = configProgressListener;
            this.configTask = configTask;
            this.configTimeStart = System.currentTimeMillis();
            this.configTimeUse = 0;
            this.configDeviceListener = configDeviceListener;
            deviceSucessList.clear();
            deviceUnknowList.clear();
            deviceCacheList.clear();
            // ArrayList.addAll dereferences its argument, so a null devlist throws here.
            deviceCacheList.addAll(devlist);

        }

        @Override
        public void run() {
            // Elapsed time is counted in runs, not wall time: after n runs it equals n*3000
            // regardless of timer drift.
            configTimeUse += configTimeDelay;
            // The whole list is re-checked on every run; checkIsNewDevice skips dids already
            // matched, so each device is added at most once.
            List<BLDNADevice> scanList = application.mBLDeviceManager.getLoaclWifiDeviceList();
            for (int i = 0; i < scanList.size(); i++) {
                BLDNADevice tempDevice = scanList.get(i);
                String deviceDid = null;
                if (configDeviceListener != null) {
                    deviceDid = configDeviceListener.getDeviceDid();
                }
                String devAddress = null;
                if (configDeviceListener != null) {
                    devAddress = configDeviceListener.getDevAddress();
                }
                boolean isNewDevice = checkIsNewDevice(tempDevice, deviceDid, devAddress);
                if (isNewDevice) {
                    deviceSucessList.add(tempDevice);
                }
            }

            // With a 70000 ms total this first holds on the 17th run (51000 ms) and on every later
            // run, so stopConfig(false) is called again each run until the scan ends.
            if (configTimeUse > (configTimeTotal - 20000)) {
                if (configTask != null) {
                    configTask.stopConfig(false);

                }

            }
            BLLog.i("dev config progress ", "搜索设备中...");
            // 搜索到设备后停止搜索；或者超时后提示用户确认
            if ((configTimeUse >= configTimeTotal) || !deviceSucessList.isEmpty()) {
                // Reached on the first run that matched anything, or on the 24th run (72000 >=
                // 70000); cancelling this task's own timer makes this the last run it executes.
                stopScan(true);
                BLLet.Controller.startProbe(SCAN_TIMEOUTDEALY);
                if (configProgressListener != null) {
                    if (deviceUnknowList.size() == 0) {
                        configProgressListener.dispatchChanged(100, deviceSucessList);
                    } else {
                        // Before reporting, cached devices whose pid matches the product are added
                        // too, skipping dids already listed.
                        for (BLDNADevice device : deviceCacheList) {
                            if (judgeDevicePid(device)) {
                                if (!isUnkonwDeviceList(device)) {
                                    deviceUnknowList.add(device);
                                }
                            }
                        }
                        configProgressListener.dispathcUnknowDevice(deviceUnknowList);
                    }
                }
            }
        }

        /**
         * Matches by did only and logs each hit.
         */
        private boolean inCacheDeviceList(BLDNADevice tempDevice) {
            boolean inCacheDevice = false;

            for (BLDNADevice device : deviceCacheList) {
                if (tempDevice.getDid().equals(device.getDid())) {
                    inCacheDevice = true;
                    BLLog.e("xxxxxxxxxxxx", tempDevice.getDid());
                    break;
                }
            }

            return inCacheDevice;

        }

        private boolean isUnkonwDeviceList(BLDNADevice device) {
            for (BLDNADevice tempDevice : deviceUnknowList) {
                if (tempDevice.getDid().equals(device.getDid())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Ordered checks. A did already in the success list is never re-added. Otherwise a pid
         * match is required together with the new-config flag, the listener's did, or the
         * listener's LAN address. For products flagged by isNeedCacheDev, a pid-matched device
         * absent from the cache snapshot counts as new unless the database holds it as a master
         * module in the current family; then it goes to the unknown list and is not counted. A
         * SQLException is printed and the device is treated as not new.
         */
        private boolean checkIsNewDevice(BLDNADevice tempDevice, String deivceDid, String deivceAddress) {

            // 检查是否已经搜索到了该设备
            for (BLDNADevice device : deviceSucessList) {
                if (device.getDid().equals(tempDevice.getDid())) {
                    return false;
                }
            }

            // 检查设备的型号是否匹配

            if (tempDevice.isNewconfig() && judgeDevicePid(tempDevice)) {
                return true;
            } else if (deivceDid != null && deivceDid.equals(tempDevice.getDid()) && judgeDevicePid(tempDevice)) {
                return true;
            } else if (deivceAddress != null && isSameAddress(deivceAddress, tempDevice) && judgeDevicePid(tempDevice)) {
                return true;
            } else if (BLPidConstants.isNeedCacheDev(productInfo.getPid())) {

                try {
                    if (!inCacheDeviceList(tempDevice) && judgeDevicePid(tempDevice)) {

                        BLModuleInfo bl = new BLModuleInfoDao(mActivity.getHelper()).queryMasterModuleInfo(tempDevice.getDid());

                        // A record in another family, or no record at all, counts as a newly added
                        // device.
                        if (bl != null && bl.getFamilyId().equals(HomePageActivity.mBlFamilyInfo.getFamilyId())) {

                            if (!isUnkonwDeviceList(tempDevice)) {
                                deviceUnknowList.add(tempDevice);
                            }
                            return false;

                        } else {
                            return true;
                        }

                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        private boolean isSameAddress(String deviceAddress, BLDNADevice tempDevice) {

            String devicelanaddr = tempDevice.getLanaddr();
            BLLog.i("dev config progress", "devicelanaddr:" + devicelanaddr);
            if (devicelanaddr != null && devicelanaddr.indexOf("@80") != -1) {

                devicelanaddr = devicelanaddr.substring(0, devicelanaddr.indexOf("@80"));

            }
            if (deviceAddress.equals(devicelanaddr)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * A device matches when its pid equals the product's main pid or appears in the product's
         * optional pids list.
         */
        private boolean judgeDevicePid(BLDNADevice tempDevice) {
            if (productInfo.getPid().equals(tempDevice.getPid())) {
                return true;

            } else if (productInfo.getPids() != null && productInfo.getPids().contains(tempDevice.getPid())) {
                return true;
            }

            return false;
        }
    }

    /**
     * Supplies the did and LAN address the scanner should treat as the target; the scanner skips
     * either check when its value is null.
     */
    public interface ConfigDeviceListener {
        public String getDevAddress();
        public String getDeviceDid();
    }

    /**
     * Adapter that moves scanner and refresher callbacks from timer threads onto the bound
     * activity's UI thread.
     */
    public abstract static class ConfigListener {
        private Activity activity;

        
        public ConfigListener(Activity activity) {
            this.activity = activity;
        }

        /**
         * Allows rebinding after the activity is recreated; callbacks go to whichever activity is
         * set when they fire.
         */
        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void dispatchChanged(final int progress, final ArrayList<BLDNADevice> bldnaDevices) {
            // Drops the update when no activity is bound or it is finishing, so late timer ticks
            // after leaving the screen are discarded.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onConfigChanged(progress, bldnaDevices);
                }
            });
        }

        public void dispathcUnknowDevice(final ArrayList<BLDNADevice> bldnaDevices) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    onConfigUnknowDevice(bldnaDevices);

                }
            });
        }

        public abstract void onConfigChanged(final int progress, ArrayList<BLDNADevice> list);

        public abstract void onConfigAPLinked(boolean connected);

        public abstract void onConfigUnknowDevice(final ArrayList<BLDNADevice> bldnaDevices);
    }

    /**
     * Called by the scanner with false once elapsed time passes the total minus 20 s.
     */
    public interface ConfigTask {
        public void stopConfig(boolean reset);
    }
}
