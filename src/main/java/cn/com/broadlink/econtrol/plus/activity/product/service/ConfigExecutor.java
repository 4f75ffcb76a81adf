/*
 * Pushes home Wi‑Fi credentials to a device and then scans the LAN for it, in one of two modes. In
 * common mode, DeviceConfigThread calls BLLet.Controller.deviceConfig on its own thread while a
 * DeviceScannerExecutor scans, looking the device up by the did and address that the thread fills
 * in. AP mode has two steps: startConfigAPTask, used while the phone is joined to the device's
 * hotspot, sends the credentials and stores the returned did in mApConfigId; startConfigAPScan
 * then reuses that task's progress timer and scans for that did. The outer and inner classes share
 * isConfigging, configType, mScannerExecutor and mApConfigId, and stopConfig tears down every
 * helper.
 */
package cn.com.broadlink.econtrol.plus.activity.product.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.Formatter;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLAPInfo;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLGetAPListResult;
import cn.com.broadlink.sdk.param.controller.BLDeviceConfigParam;
import cn.com.broadlink.sdk.result.controller.BLAPConfigResult;
import cn.com.broadlink.sdk.result.controller.BLDeviceConfigResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

public class ConfigExecutor {

    /**
     * Values held in configType and returned by getConfigType: none, common config, or AP config.
     */
    private final int                      CONFIG_NO             = 0x00;
    private final int                      CONFIG_CO             = 0x01;
    private final int                      CONFIG_AP             = 0x02;

    //default AP ssid prefix
    public static final String             BROADLINK_SSID        = "BroadlinkProv";

    private DeviceConfigThread             deviceConfigThread;
    /**
     * One scanner shared by every mode; it is created by whichever start method runs, and
     * stopConfig stops it without clearing it.
     */
    private DeviceScannerExecutor          mScannerExecutor;

    /**
     * Device list handed to every startScan call.
     */
    private ArrayList<BLDNADevice>         mCacheList;

    //context
    private EControlApplication            context;
    //product info
    private ProductInfoResult.ProductDninfo                productInfo;
    //ap config task
    private DeviceConfigAPTask             deviceConfigAPTask;
    /**
     * Created only by startConfigAPScan, and cleared by stopConfig.
     */
    private DeviceConfigAPScan             deviceConfigAPScan;

    /**
     * Static, so every instance in the process shares it. It caches the hotspot encryption type
     * found for each SSID, and once an SSID has an entry, later AP tasks try only that type.
     */
    private static HashMap<String, Integer> ssidPwdTypeMap       = new HashMap<String, Integer>();
    //wifi Manager
    private WifiManager                    wifiManager;
    /**
     * Start methods refuse to run while this is true. It is written from the UI thread, the config
     * thread and the scanner paths, hence volatile.
     */
    private volatile boolean               isConfigging;
    //wifi
    private String                         ssidStr;
    private String                         ssidPwd;

    private volatile int                   configType;
    //config progress listener
    private DeviceScannerExecutor.ConfigListener configListener;

    /**
     * Did returned by a successful AP config; the AP scan's listener reads it when asked. It stays
     * null until AP config succeeds.
     */
    private String mApConfigId;
    /**
     * Prefix from the product profile; it may be null or empty.
     */
    private String mApSsidRefix;
    private BaseActivity mActivity;

    /**
     * A null password is stored as an empty string.
     */
    public ConfigExecutor(EControlApplication context, ProductInfoResult.ProductDninfo productInfo, String wifiSsid, String wifiPwd, DeviceScannerExecutor.ConfigListener configListener, ArrayList<BLDNADevice> cacheList, BaseActivity activity) {
        this.context = context;
        this.productInfo = productInfo;
        this.ssidStr = wifiSsid;
        this.ssidPwd = wifiPwd == null ? "" : wifiPwd;
        this.configListener = configListener;
        this.configType = CONFIG_NO;
        this.mCacheList = cacheList;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.mActivity = activity;
    }

    public boolean isConfigging() {
        return isConfigging;
    }

    public int getConfigType() {
        return configType;
    }

    /**
     * Clears the flags, then force-stops each helper and drops it so the next start builds a new
     * one. The scanner is stopped but kept for reuse.
     */
    public void stopConfig() {
        isConfigging = false;
        configType = CONFIG_NO;
        if (deviceConfigThread != null) {
            deviceConfigThread.stopConfig(true);
            deviceConfigThread = null;
        }
        if (deviceConfigAPTask != null) {
            deviceConfigAPTask.stopConfig(true);
            deviceConfigAPTask = null;
        }
        if (deviceConfigAPScan != null) {
            deviceConfigAPScan.stopConfig(true);
            deviceConfigAPScan = null;
        }
        if (mScannerExecutor != null) {
            isConfigging = false;
            mScannerExecutor.stopScan(true);
        }
    }

    /**
     * config thread
     *
     * @return Boolean
     */
    public boolean startConfigCommon() {
        if (!isConfigging) {
            // After stopConfig, deviceConfigThread is null, so each call builds a fresh thread; a
            // Thread can be started only once.
            stopConfig();
            if (deviceConfigThread == null) {
                configType = CONFIG_CO;
                deviceConfigThread = new DeviceConfigThread(context, productInfo, ssidStr, ssidPwd, configListener);
            }
            // Returns false when productInfo or the SSID is null.
            return deviceConfigThread.startConfig();
        }
        return false;
    }

    /**
     * start config ap
     *
     * @return Boolean
     */
    public boolean startConfigAPTask() {
        if (!isConfigging) {
            stopConfig();
            // The profile for this product's pid may carry a custom hotspot prefix.
            BLDevProfileInfo apProfileInfo = BLProfileTools.queryProfileInfoByPid(productInfo.getPid());
            mApSsidRefix = apProfileInfo == null ? null : apProfileInfo.getApprefix();
            String apSsidPrefix = TextUtils.isEmpty(mApSsidRefix) ? ConfigExecutor.BROADLINK_SSID : mApSsidRefix;
            // WifiManager reports SSIDs wrapped in quotes; dealSSid strips them so the prefix test
            // works.
            String wifiName = dealSSid(wifiManager.getConnectionInfo().getSSID());
            // Proceeds only when a network is up and the phone is on the device's hotspot. For
            // example, a connection to "\"BroadlinkProv_1234\"" is stripped to BroadlinkProv_1234,
            // which starts with the default prefix.
            if (BLCommonUtils.checkNetwork(context) && wifiName.startsWith(apSsidPrefix)) {
                configType = CONFIG_AP;
                deviceConfigAPTask = new DeviceConfigAPTask(context, ssidStr, ssidPwd, configListener);
                // Runs on the application's FULL_TASK_EXECUTOR instead of the AsyncTask default
                // executor.
                deviceConfigAPTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Does not call stopConfig first, so it can pick up the paused timer of a finished
     * deviceConfigAPTask. It is meant to follow a successful AP task, whose stopConfig(false) has
     * already cleared isConfigging.
     */
    public boolean startConfigAPScan() {
        if (!isConfigging) {
            configType = CONFIG_AP;
            deviceConfigAPScan = new DeviceConfigAPScan(context, productInfo, deviceConfigAPTask, configListener);
            deviceConfigAPScan.startConfig();
            return true;
        }
        return false;
    }

    /**
     * Removes one pair of surrounding quotes, so "\"Home\"" becomes Home. A null, empty or
     * unquoted value comes back unchanged.
     */
    private String dealSSid(String ssidString) {
        if (!TextUtils.isEmpty(ssidString) && ssidString.startsWith("\"") && ssidString.endsWith("\"")) {
            ssidString = ssidString.substring(1, ssidString.length() - 1);
        }
        return ssidString;
    }

    /**
     * Sends credentials to the device over its hotspot in the background, while a timer drives
     * progress updates on the listener.
     */
    private class DeviceConfigAPTask extends AsyncTask<Void, Void, BLAPConfigResult> {

        private EControlApplication         application;
        /**
         * 100,000 ms, passed to the UI refresher as its limit.
         */
        private final int                   CONFIG_TIME_TIMEOUT_UI = 100 * 1000;
        private volatile Timer              refrushUITimer;
        private volatile DeviceScannerExecutor.ConfigListener configProgressListener;
        private volatile DeviceScannerExecutor.UIRefrusher    refrushUITimerTask;

        private String                      ssidStr;
        private String                      ssidPwd;

        public DeviceConfigAPTask(EControlApplication application, String wifiSsid, String wifiPwd, DeviceScannerExecutor.ConfigListener configProgressListener) {
            this.application = application;
            this.ssidStr = wifiSsid;
            this.ssidPwd = wifiPwd == null ? "" : wifiPwd;
            this.configProgressListener = configProgressListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before background work starts, so start methods called
            // meanwhile refuse.
            isConfigging = true;
            //设置刷新时间
            if (refrushUITimer == null) {
                // The timer fires the refresher every 500 ms, starting at once. The refresher also
                // receives the 500 and 100,000 values.
                refrushUITimerTask = new DeviceScannerExecutor.UIRefrusher(500, CONFIG_TIME_TIMEOUT_UI, configProgressListener);
                refrushUITimer = new Timer();
                refrushUITimer.schedule(refrushUITimerTask, 0, 500);
            }
        }

        @Override
        protected BLAPConfigResult doInBackground(Void... params) {
            // Always makes three list queries, each with an 8000 ms timeout. The inner break
            // leaves only the AP loop, so a later match overwrites an earlier one.
            for (int i = 0; i < 3; i++) {
                BLGetAPListResult checkResult = null;
                if ((checkResult = BLLet.Controller.deviceAPList(8000)) != null) {
                    if (checkResult.succeed() && checkResult.getList() != null) {
                        for (BLAPInfo checkAp : checkResult.getList()) {
                            if (checkAp.getSsid().equals(ssidStr)) {
                                BLLog.i("dev config wifipwdtype:", ssidStr + "-" + checkAp.getType());
                                ssidPwdTypeMap.put(ssidStr, checkAp.getType());
                                break;
                            }
                        }
                    }
                }
            }
            //连接API
            if (ssidPwdTypeMap.get(ssidStr) != null) {
                // With a known type, only that type is tried, and its result, possibly null, is
                // returned with no fallback.
                return apConfig(ssidStr, ssidPwd, ssidPwdTypeMap.get(ssidStr));
            }
            // Otherwise tries types 5 down to 0 with up to five attempts each, so up to 30
            // deviceAPConfig calls, and stops at the first success.
            for (int type = 5; type >= 0; type--) {
                BLAPConfigResult apLinkedResult = null;
                if ((apLinkedResult = apConfig(ssidStr, ssidPwd, type)) != null) {
                    if (apLinkedResult.succeed()) {
                        return apLinkedResult;
                    }
                }
            }
            return null;
        }

        /**
         * Returns the first successful result within five attempts, or null; failed results are
         * dropped.
         */
        private BLAPConfigResult apConfig(String ssidStr, String pwd, int type) {
            BLAPConfigResult apLinkedResult = null;
            for (int j = 0; j < 5; j++) {
                if ((apLinkedResult = BLLet.Controller.deviceAPConfig(ssidStr, pwd, type, null)).succeed()) {
                    return apLinkedResult;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLAPConfigResult result) {
            super.onPostExecute(result);
            if (result != null) {
                BLLog.i("dev config aplinked:", result.getMsg() + "-" + result.getStatus());
            }
            if (result != null && result.succeed()) {
                // On success the timer is only paused, so startConfigAPScan can hand it to the
                // scanner. The did is kept for that scan's listener.
                stopConfig(false);
                mApConfigId = result.getDid();
                if (configProgressListener != null) {
                    configProgressListener.onConfigAPLinked(true);
                }
            } else {
                // On failure the timer is cancelled and any scan is force-stopped before the
                // listener hears false.
                stopConfig(true);
                if (configProgressListener != null) {
                    configProgressListener.onConfigAPLinked(false);
                }
            }

        }

        /**
         * stop config
         */
        public void stopConfig(boolean forceStop) {
            // Cleared in both branches, so startConfigAPScan can run afterwards.
            isConfigging = false;
            if (forceStop) {
                if (mScannerExecutor != null) {
                    isConfigging = false;
                    mScannerExecutor.stopScan(true);
                }
                if (refrushUITimer != null) {
                    refrushUITimer.cancel();
                    refrushUITimer = null;
                }
            } else {
                if (refrushUITimerTask != null) {
                    // Paused, not cancelled, so the same timer keeps serving the scan phase.
                    refrushUITimerTask.pause();
                }
            }
        }

        /**
         * Read by the DeviceConfigAPScan constructor to take over the timer and refresher.
         */
        public Timer getRefrushUITimer() {
            return refrushUITimer;
        }

        public DeviceScannerExecutor.UIRefrusher getRefrushUITimerTask() {
            return refrushUITimerTask;
        }
    }

    /**
     * Second AP step: scans the LAN for the device configured over its hotspot, reusing the AP
     * task's progress timer.
     */
    private class DeviceConfigAPScan {

        private EControlApplication         application;
        private ProductInfoResult.ProductDninfo          productInfo;

        private volatile Timer              refrushUITimer;
        private volatile DeviceScannerExecutor.ConfigListener    configProgressListener;
        private volatile DeviceScannerExecutor.UIRefrusher       refrushUITimerTask;


        public DeviceConfigAPScan(EControlApplication application, ProductInfoResult.ProductDninfo productInfo, DeviceConfigAPTask deviceConfigAPTask, DeviceScannerExecutor.ConfigListener configProgressListener) {
            this.application = application;
            this.productInfo = productInfo;
            // Without a task there is no timer, and the scanner gets null timer values.
            if (deviceConfigAPTask != null) {
                this.refrushUITimer = deviceConfigAPTask.getRefrushUITimer();
                this.refrushUITimerTask = deviceConfigAPTask.getRefrushUITimerTask();
            }
            this.configProgressListener = configProgressListener;
        }

        public void startConfig() {
            isConfigging = true;
            // Uses the outer SSID and password fields.
            mScannerExecutor = new DeviceScannerExecutor(application, ssidStr, ssidPwd, mActivity);
            mScannerExecutor.setConfigListener(configProgressListener);
            mScannerExecutor.setRefrushTimeTask(refrushUITimer, refrushUITimerTask);
            // 开始搜索设备
            mScannerExecutor.startScan(productInfo, new DeviceScannerExecutor.ConfigDeviceListener() {

                @Override
                public String getDeviceDid() {
                    // Read at callback time, so it returns the did that the AP task stored, or
                    // null.
                    return mApConfigId;
                }

                @Override
                public String getDevAddress() {
                    // The AP path learns no device address.
                    return null;
                }
            }, mCacheList, null);
        }

        /**
         * Cancels the timer shared with the AP task, which ends progress updates.
         */
        public void stopConfig(boolean forceStop) {
            if (mScannerExecutor != null) {
                isConfigging = false;
                mScannerExecutor.stopScan(forceStop);
            }
            if (refrushUITimer != null) {
                refrushUITimer.cancel();
                refrushUITimer = null;
            }
        }
    }

    /**
     * Common-mode config. run() blocks on deviceConfig while the scanner started in startConfig
     * polls for the result.
     */
    private class DeviceConfigThread extends Thread implements DeviceScannerExecutor.ConfigTask {

        private EControlApplication         application;
        private ProductInfoResult.ProductDninfo          productInfo;

        private String                      ssidStr;
        private String                      ssidPwd;
        private BLDeviceConfigParam         configParam;

        private volatile DeviceScannerExecutor.ConfigListener configProgressListener;
        private String                      mConfigDid;
        private String                      mDevAddr;

        public DeviceConfigThread(EControlApplication application, ProductInfoResult.ProductDninfo productInfo, String wifiSsid, String wifiPwd, DeviceScannerExecutor.ConfigListener configProgressListener) {
            // Gateway IP from DHCP, formatted as a dotted string.
            String gatewayAddr = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);

            this.application = application;
            this.productInfo = productInfo;
            this.ssidStr = wifiSsid;
            this.ssidPwd = wifiPwd == null ? "" : wifiPwd;
            this.configProgressListener = configProgressListener;
            this.configParam = new BLDeviceConfigParam();
            configParam.setSsid(wifiSsid);
            configParam.setPassword(wifiPwd);
            configParam.setGatewayaddr(gatewayAddr);
            BLDevProfileInfo mProfileInfo = BLProfileTools.queryProfileInfoByPid(productInfo.getPid());
            if (mProfileInfo != null) {
                // Bit 2 of wificonfigtype picks protocol version 3, otherwise 2. For example, 5
                // (101) gives (5>>2)&1 = 1, so version 3; 3 (011) gives 0, so version 2. With no
                // profile the version is left unset.
                int mWifiConfigType = mProfileInfo.getWificonfigtype() >> 2 & 1;
                configParam.setVersion(mWifiConfigType == 1 ? 3 : 2);
            }
        }

        @Override
        public void run() {
            // Blocks until the SDK returns or deviceConfigCancel aborts it. On success it stores
            // the address and did that the scanner's listener returns.
            BLDeviceConfigResult configResult = BLLet.Controller.deviceConfig(configParam);
            if (configResult.succeed()) {
                mDevAddr = configResult.getDevaddr();
                mConfigDid = configResult.getDid();
                BLLog.i("dev config progress", "mConfigDid:" + mConfigDid);
                BLLog.i("dev config progress", "deviceAddress:" + mDevAddr);
            }
            BLLog.i("dev config progress ", "配置结束");
        }

        public boolean startConfig() {
            // Refuses without product info or SSID, leaving isConfigging unchanged.
            if (productInfo == null || ssidStr == null) {
                return false;
            }
            isConfigging = true;
            BLLog.i("dev config progress ", "配置开始");
            // Starts SDK device probing with 2000 as its argument.
            BLLet.Controller.startProbe(2000);
            mScannerExecutor = new DeviceScannerExecutor(application, ssidStr, ssidPwd, mActivity);
            mScannerExecutor.setConfigListener(configProgressListener);
            // 开始搜索设备
            mScannerExecutor.startScan(productInfo, new DeviceScannerExecutor.ConfigDeviceListener() {

                @Override
                public String getDeviceDid() {
                    return mConfigDid;
                }

                @Override
                public String getDevAddress() {
                    return mDevAddr;
                }
            }, mCacheList, this);
            // The thread starts only after the scanner is running, so its results have a listener
            // to read them.
            start();
            return true;
        }

        @Override
        public void stopConfig(boolean forceStop) {
            // Aborts a pending deviceConfig call in run() before stopping the scan.
            BLLet.Controller.deviceConfigCancel();
            if (mScannerExecutor != null) {
                isConfigging = false;
                mScannerExecutor.stopScan(forceStop);
            }
        }
    }

    /**
     * Rescans for a product without sending credentials, using a listener the caller supplies. It
     * creates the scanner if needed and force-stops any earlier scan first. configType is left
     * unchanged.
     */
    public void startScanWithCacheList(ProductInfoResult.ProductDninfo productInfo, DeviceScannerExecutor.ConfigDeviceListener configDeviceListener) {
        if (mScannerExecutor == null) {
            mScannerExecutor = new DeviceScannerExecutor(context, ssidStr, ssidPwd, mActivity);
        }
        mScannerExecutor.stopScan(true);
        isConfigging = true;
        mScannerExecutor.setConfigListener(configListener);
        mScannerExecutor.startScan(productInfo, configDeviceListener, mCacheList, null);
    }
}
