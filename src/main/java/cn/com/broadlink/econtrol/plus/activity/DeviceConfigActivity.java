/*
 * Drives one Wi-Fi pairing round for a product passed in by intent: the user enters the current
 * SSID and password, then a background thread hands them to the device SDK's config call. Two
 * timers poll the local device list every 3 s and animate the button label every 500 ms, until a
 * matching new device shows up or about 70 s pass. The submit button's label doubles as the
 * screen's state: the same tap starts, cancels, retries, opens the single found device, or
 * switches to access-point setup. Found devices go in a volatile list that the timer thread fills
 * and the UI thread reads. A connectivity receiver and onResume keep the SSID field synced with
 * the phone's current Wi-Fi.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.DeviceConfigTask;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.FloatGuideView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLDeviceConfigParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceConfigActivity extends TitleActivity {

    private BLPasswordEditView     mPwdEdit;                                     // 密码输入框

    private ImageView              mDevIconView;                                 // 设备图标

    private EditText               mSSIDView;                                    // SSID输入框

    private ProductInfoResult.ProductDninfo mProductinfo;                             // 设备的配置信息

    private BLRoomInfo              mRoomInfo;                                    // 房间信息

    private SharedPreferences      mWiFiPreferences;                             // WiFi密码保存

    private Button                 mSubmitButton;                                // 提交配置按钮

    private boolean                mInConfigDevice;                              // 是否正在配网

    private LinearLayout           mSSIDViewWrapper;                             // SSID包裹体

    /**
     * Fires scanDevice every 3000 ms; it is non-null only between startScanNewDeviceTimer and
     * cancelScanNewDeviceTimer.
     */
    private Timer                  mScanNewDeviceTimer;

    /**
     * Drives the "configuring" dot animation every 500 ms while a round is running.
     */
    private Timer                  mRefrehConfigTextTimer;

    /**
     * Total round length in ms; scanDevice also uses it to start sending SDK cancels 20000 ms
     * before the end.
     */
    private final int              CONFIG_TIMEOUT_TIME = 70000;

    /**
     * Elapsed ms of the current round, counted in 3000 ms steps by scanDevice rather than read
     * from a clock; intoDeviceConfig resets it.
     */
    private int                    mConfigTimer        = 0;

    private WifiBroadcastReceiver  mWifiBroadcastReceiver;

    /**
     * Wall-clock start of the round, used only to report the round's duration in
     * pushDevConfigResultEcent.
     */
    private long                   mStartConfigTime;

    private long                   mEndConfigTime;

    /**
     * Snapshot of the local device list taken just before a round starts; checkIsNewDevice uses it
     * to ignore devices that were already present.
     */
    private List<BLDNADevice>      mCacheList          = new ArrayList<BLDNADevice>();

    private int                    mConfigCount        = 0;                      // 已完成的配网次数

    /**
     * Reference to the failure dialog so configFailHintAlet does not stack a second one; both
     * buttons null it.
     */
    Dialog mBLAlert;

    /**
     * Written by scanDevice on the timer thread and read by configEnd and configSuccessDev on the
     * UI thread; intoDeviceConfig clears it at the start of each round.
     */
    private volatile ArrayList<BLDNADevice> mConfigSuccDevList = new ArrayList<BLDNADevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_config_layout);
        setBackWhiteVisible();
        // Both extras must be read before findView, init and showBg run; showBg and
        // toApCofigActivity dereference mProductinfo without a null check, so INTENT_OBJECT must
        // be supplied.
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mWiFiPreferences = getSharedPreferences("SHARED_PRE_WIFI_FILE", Context.MODE_PRIVATE);
        findView();
        setListener();
        init();
        showBg();
    }

    private void findView() {
        mDevIconView = (ImageView) findViewById(R.id.dev_icon_view);
        mSSIDView = (EditText) findViewById(R.id.ssid_view);
        mPwdEdit = (BLPasswordEditView) findViewById(R.id.pwd_edit);
        mSSIDViewWrapper = (LinearLayout) findViewById(R.id.ssid_view_wrapper);
        mSubmitButton = (Button) findViewById(R.id.btn_submit);

        this.showGuideView("GUIDE_CONFIG", mSubmitButton, true, 0, getResources().getString(R.string.str_devices_configure_guid), 0, new FloatGuideView.OnFloatViewClickListener() {

            @Override
            public void onClick() {
            }

            @Override
            public void onFloatShadowClick() {
            }

        });

    }

    private void setListener() {
        mSSIDView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Grey icon for an empty SSID, yellow once any text is present; the password
                // watcher below follows the same rule.
                if (s.length() == 0) {
                    mSSIDView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_gray, 0, 0, 0);
                } else {
                    mSSIDView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_yellow, 0, 0, 0);
                }
            }
        });
        mPwdEdit.setOnTextChangeListener(new BLPasswordEditView.BLOnTextChangedListener() {

            @Override
            public void onTextChanged(Editable s) {
                if (s.length() == 0) {
                    mPwdEdit.getEtPwd().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_password, 0, 0, 0);
                } else {
                    mPwdEdit.getEtPwd().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_password_yellow, 0, 0, 0);
                }

            }
        });

        mSubmitButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                // Reads both fields at tap time; configDev decides from the button label whether
                // they are used at all.
                String ssid = mSSIDView.getText().toString();
                String password = mPwdEdit.getEtPwd().getText().toString();
                configDev(ssid, password);
            }
        });

        // Opens the system Wi-Fi settings so the user can change network; on return, onResume and
        // the connectivity receiver refill the SSID field.
        mSSIDViewWrapper.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    private void configDev(String ssid, String password) {

        // Button text is the state flag. After a failed round the label reads "no device", so the
        // next tap goes to access-point setup; after a single success it reads "success, enter".
        if (mSubmitButton.getText().toString().equals(getString(R.string.str_devices_no_device))) {
            toApCofigActivity();
        } else if (mSubmitButton.getText().toString().equals(getString(R.string.str_devices_configuration_suscess_enter))) {
            configSuccessDev();
        } else if (TextUtils.isEmpty(ssid) || mInConfigDevice) {
            if (mInConfigDevice) {
                exitDeviceConfig();
                mSubmitButton.setText(R.string.str_start_devices_pairing);
            }
        } else {
            // Pairing needs the phone on Wi-Fi, since the gateway and SSID come from that
            // connection.
            if (BLCommonUtils.isWifiConnect(this)) {
                intoDeviceConfig(ssid, password);
            } else {
                BLCommonUtils.toastShow(this, R.string.str_common_not_wifi_network);
            }
        }
    }

    private void configFailHintAlet() {
        // Shows at most one failure dialog at a time; a second failed round while it is visible is
        // ignored.
        if (mBLAlert == null || !mBLAlert.isShowing()) {
            mBLAlert = BLAlert.showDilog(this, R.string.str_common_hint, R.string.str_devices_device_failed, R.string.str_devices_enter_device_list, R.string.str_common_cancel, new BLDialogOnClickListener() {

                @Override
                public void onPositiveClick() {
                    super.onPositiveClick();
                    mBLAlert = null;
                    Intent intent = new Intent(DeviceConfigActivity.this, HomePageActivity.class);
                    // Positive button leaves pairing and opens the home page on its device-list
                    // tab.
                    intent.putExtra("INTENT_PAGE_ID", HomePageActivity.PAGE_DEV_LIST);
                    startActivity(intent);

                }

                @Override
                public void onNegativeClick() {
                    super.onNegativeClick();
                    mBLAlert = null;
                    // mConfigCount grows on every finished round, successful or not. Cancelling
                    // the dialog after the first failure (count 1) offers a retry; from the second
                    // finished round on, it jumps to access-point setup.
                    if (mConfigCount < 2) {
                        mSubmitButton.setText(R.string.str_start_devices_pairing);
                    } else {
                        toApCofigActivity();
                    }
                }

            });
        }

    }

    private void toApCofigActivity() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_ACTION", DeviceAPConfigActivity.class.getName());
        intent.putExtra("INTENT_NAME", getString(R.string.str_devices_access_point_configure));
        // The access-point page is a web page built from the product's config-failed URL and shown
        // inside the Cordova host activity.
        intent.putExtra("INTENT_URL", BLCommonUtils.dnaKitIconToWebViewUrl(mProductinfo.getCfgfailedurl()));
        intent.putExtra("INTENT_TITLE", mProductinfo.getName());
        intent.setClass(this, BaseCordovaActivity.class);
        // onActivityResult checks only resultCode, not this request code 5.
        startActivityForResult(intent, 5);
    }

    private void configSuccessDev() {

        // Requires a non-empty result list. It is reached from configEnd when exactly one device
        // was found, or from the button after that same branch set the success label.
        BLDNADevice dev = mConfigSuccDevList.get(0);

        Map<String, String> map = new HashMap<String, String>();
        map.put("did", dev.getDid());
        BLAppStatsticUtils.setEventOnClick("config_dev", map);

        // Hands the chosen device, with the room and product, to DeviceConfigTask on the
        // application's shared executor.
        new DeviceConfigTask(this, mRoomInfo, mProductinfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, dev);
    }

    private void init() {
        // From KitKat on, the window pans to keep the focused field visible; older versions resize
        // instead. Both keep the keyboard hidden on entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        if (mProductinfo != null) {
            setTitle(getString(R.string.str_devices_configure_device, mProductinfo.getName()));
        }
    }

    private void saveConfigWiFiInfp(String ssid, String password) {
        SharedPreferences.Editor editor = mWiFiPreferences.edit();
        // Stores the password keyed by SSID, so initWiFiSSIDView can prefill it the next time that
        // network is current; commit writes synchronously.
        editor.putString(ssid, password);
        editor.commit();
    }

    @SuppressWarnings("deprecation")
    private String getGateWay() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        return Formatter.formatIpAddress(dhcpInfo.gateway);
    }

    private void startScanNewDeviceTimer() {
        // Each timer is created only if absent, so repeated calls do not start duplicate
        // schedules; the first scan runs 3 s after start.
        if (mScanNewDeviceTimer == null) {
            mScanNewDeviceTimer = new Timer();
            mScanNewDeviceTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    scanDevice();
                }
            }, 3000, 3000);
        }

        if (mRefrehConfigTextTimer == null) {
            mRefrehConfigTextTimer = new Timer();
            // Starts at once and repeats every 500 ms; the mInConfigDevice check stops label
            // updates after exitDeviceConfig even if a tick is already queued.
            mRefrehConfigTextTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    DeviceConfigActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mInConfigDevice) {
                                refreshConfigText();
                            }
                        }
                    });
                }
            }, 0, 500);
        }

    }

    private void cancelScanNewDeviceTimer() {
        // A cancelled Timer cannot be rescheduled, so both are nulled; this lets
        // startScanNewDeviceTimer build fresh ones for the next round.
        if (mScanNewDeviceTimer != null) {
            mScanNewDeviceTimer.cancel();
            mScanNewDeviceTimer = null;
        }

        if (mRefrehConfigTextTimer != null) {
            mRefrehConfigTextTimer.cancel();
            mRefrehConfigTextTimer = null;
        }
    }

    /**
     * Animation frame index for refreshConfigText, cycling 0, 1, 2.
     */
    private int mCount = 0;

    private void refreshConfigText() {

        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Resets the label, then appends a three-character suffix (one, two or three dots
                // padded with spaces), so the text width stays the same between frames.
                mSubmitButton.setText(R.string.str_devices_configuring);

                switch (mCount) {
                case 0:
                    mSubmitButton.append(".  ");
                    break;
                case 1:
                    mSubmitButton.append(".. ");
                    break;
                case 2:
                    mSubmitButton.append("...");
                    break;
                }
                mCount++;
                if (mCount > 2) {
                    mCount = 0;
                }
            }

        });

    }

    /**
     * Runs on the Timer thread; synchronized so overlapping ticks cannot interleave updates to
     * mConfigTimer and the result list.
     */
    private synchronized void scanDevice() {
        BLLog.i("dev config progress ", "搜索设备");
        // Time advances per tick, not by clock: tick n means n × 3000 ms.
        mConfigTimer += 3000;
        List<BLDNADevice> list = mApplication.mBLDeviceManager.getLoaclWifiDeviceList();
        for (int i = 0; i < list.size(); i++) {
            BLDNADevice dev = list.get(i);
            if (checkIsNewDevice(dev)) {
                // Deduplicates by did, since a device stays in the local list on every later scan.
                if (!existConfigList(dev.getDid())) {
                    mConfigSuccDevList.add(dev);
                }
            }
        }

        // Cancel is sent on every tick once the counter passes 50000, i.e. from the 17th tick
        // (51000 ms) on; the SDK gets about 50 s to broadcast credentials while scanning
        // continues.
        if (mConfigTimer > CONFIG_TIMEOUT_TIME - 20000) {
            BLLog.i("dev config progress ", "取消配置");
            BLLet.Controller.deviceConfigCancel();
        }

        // Ends on the first tick that has any match, or at the 24th tick (72000 ms) when nothing
        // matched. Timers stop only when the posted configEnd work runs exitDeviceConfig.
        if (mConfigTimer >= CONFIG_TIMEOUT_TIME || !mConfigSuccDevList.isEmpty()) {
            configEnd();
        }

    }

    public boolean existConfigList(String did) {
        for (BLDNADevice dev : mConfigSuccDevList) {
            if (dev.getDid().equals(did)) {
                return true;
            }
        }
        return false;
    }

    /** 配置结束 **/
    private void configEnd() {
        // configEnd is called from the timer thread, so all view work is posted to the UI thread.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mConfigCount++;
                pushDevConfigResultEcent();
                exitDeviceConfig();
                // One device goes straight to configSuccessDev. Because size 1 is handled first,
                // the next branch covers two or more, which go to a picker list.
                if (mConfigSuccDevList.size() == 1) {
                    mSubmitButton.setText(R.string.str_devices_configuration_suscess_enter);
                    configSuccessDev();
                } else if (mConfigSuccDevList.size() >= 1) {
                    Intent intent = new Intent();
                    intent.setClass(DeviceConfigActivity.this, DeviceConfigDevListActivity.class);
                    // The whole result list travels as a Serializable extra, together with the
                    // room and product.
                    intent.putExtra("INTENT_ARRAY", mConfigSuccDevList);
                    intent.putExtra("INTENT_ROOM", mRoomInfo);
                    intent.putExtra("INTENT_OBJECT", mProductinfo);
                    startActivity(intent);
                } else {
                    // The label change makes the next tap in configDev open access-point setup, as
                    // well as the failure dialog's own options.
                    mSubmitButton.setText(R.string.str_devices_no_device);
                    configFailHintAlet();
                }
            }
        });
    }

    private void pushDevConfigResultEcent() {
        mEndConfigTime = System.currentTimeMillis();
        Map<String, String> map = new HashMap<String, String>();
        map.put("startTime", BLDateUtils.formatDate(mStartConfigTime));
        map.put("endTime", BLDateUtils.formatDate(mEndConfigTime));
        // Duration in whole seconds by integer division, e.g. 45600 ms gives "45". The did key is
        // added only when at least one device was found.
        map.put("time", String.valueOf((mEndConfigTime - mStartConfigTime) / 1000));
        if (!mConfigSuccDevList.isEmpty()) {
            map.put("did", mConfigSuccDevList.get(0).getDid());
        }
        BLAppStatsticUtils.setEventOnClick("dev_config_time", map);
    }

    /**
     * 判断设备是否为本次配置出来的设备：
     * 配置前已在列表中的设备不算，产品pid一致或属于兼容的pid才算
     */
    private boolean checkIsNewDevice(BLDNADevice dev) {

        // 如果这台设备是新配置出来的，并且pid与当前产品一致
        if (dev.isNewconfig() && mProductinfo.getPid().equals(dev.getPid())) {
            // This check comes before the cache loop, so a device flagged as newly configured
            // counts even if it was already in the snapshot.
            return true;
        }

        for (BLDNADevice cache : mCacheList) {
            // 假如这台设备在已经在缓存里面了
            // 这说明这台设备不是我们要找的设备
            if (dev.getDid().equals(cache.getDid())) {
                return false;
            }
        }

        // Besides an exact pid match, a few fixed product pids also accept specific other pids,
        // listed pair by pair below.
        if (mProductinfo.getPid().equals(dev.getPid())) {
            return true;
        } else if (mProductinfo.getPid().equals("00000000000000000000000028270000") && "00000000000000000000000020270000".equals(dev.getPid())) {
            return true;
        } else if (mProductinfo.getPid().equals("00000000000000000000000012270000") && ("0000000000000000000000002a270000".equals(dev.getPid()) || "0000000000000000000000009d270000".equals(dev.getPid()) || "00000000000000000000000087270000".equals(dev.getPid()))) {
            return true;
        } else if (mProductinfo.getPid().equals("00000000000000000000000083270000") && ("00000000000000000000000012270000".equals(dev.getPid()))) {
            return true;
        }

        // Any other pid is rejected, even if the device is new.
        return false;
    }

    /** 进入设备的配置 **/
    private void intoDeviceConfig(String ssid, String password) {
        // Swipe-back is blocked for the whole round and re-enabled only by exitDeviceConfig.
        mStartConfigTime = System.currentTimeMillis();
        setSwipeBackEnable(false);
        mCacheList.clear();
        // Snapshot taken before the SDK call starts, so anything already visible is treated as
        // pre-existing unless flagged as newly configured.
        mCacheList.addAll(mApplication.mBLDeviceManager.getLoaclWifiDeviceList());
        mConfigTimer = 0;
        mConfigSuccDevList.clear();
        // The password is saved before the outcome is known, so it is kept even if the round
        // fails.
        saveConfigWiFiInfp(ssid, password);
        BLDeviceConfigParam params = new BLDeviceConfigParam();
        params.setSsid(ssid);
        params.setPassword(password);
        params.setGatewayaddr(getGateWay());

        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mProductinfo.getPid());

        if (profileInfo != null) {
            // Checks bit 2 of the profile's wificonfigtype: a value of 4 (binary 100) gives
            // version 3, while 3 (binary 011) gives version 2. Without a profile, the param keeps
            // its default version.
            params.setVersion((profileInfo.getWificonfigtype() >> 2 & 1) == 1 ? 3 : 2);
        }

        // Inputs are locked so the credentials on screen match the ones sent.
        mSSIDView.setEnabled(false);
        mPwdEdit.getEtPwd().setEnabled(false);
        mInConfigDevice = true;
        mSubmitButton.setText(R.string.str_devices_configuring);

        // The SDK call runs on its own thread; the scan timers start right after and run alongside
        // it.
        new EasyConfigThread(params).start();
        startScanNewDeviceTimer();
    }

    /**
     * Called on cancel, at round end, on back and on result from access-point setup. Every step
     * tolerates repeats, since the timers are null-checked.
     */
    private void exitDeviceConfig() {
        setSwipeBackEnable(true);
        mInConfigDevice = false;
        mSSIDView.setEnabled(true);
        mPwdEdit.getEtPwd().setEnabled(true);
        cancelScanNewDeviceTimer();
        BLLet.Controller.deviceConfigCancel();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any OK result from the child activity resets the screen to its idle start state.
        if (resultCode == RESULT_OK) {
            mSubmitButton.setText(R.string.str_start_devices_pairing);
            exitDeviceConfig();
        }
    }
    
    @Override
    protected void back() {
        // Stops timers and the SDK config before leaving, so no tick touches a finishing activity.
        exitDeviceConfig();
        super.back();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver registered in onResume is removed only here, and the timers are stopped as
        // a last guard.
        unregisterReceiver();
        cancelScanNewDeviceTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers once per activity; later resumes skip it because of the null check.
        registerBroadcastReceiver();
        if (BLCommonUtils.isWifiConnect(this)) {
            initWiFiSSIDView();
        }
    }

    public void initWiFiSSIDView() {
        String ssid = "";
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Any exception, such as a null WifiInfo, is swallowed and leaves ssid empty, so
            // nothing below is filled.
            String wifiInfoStr = "" + wifiInfo.toString();
            String ssidStr = "" + wifiInfo.getSSID().toString();
            // If the raw getSSID text appears as-is in the info string, it is kept as-is.
            // Otherwise, surrounding quotes are stripped, e.g. "\"Home\"" becomes "Home".
            if (wifiInfoStr.contains(ssidStr)) {
                ssid = ssidStr;
            } else {
                if (ssidStr.startsWith("\"") && ssidStr.endsWith("\"")) {
                    ssid = ssidStr.substring(1, ssidStr.length() - 1);
                } else {
                    ssid = ssidStr;
                }
            }
        } catch (Exception e) {

        }

        if (BLCommonUtils.isWifiConnect(this) && !TextUtils.isEmpty(ssid)) {
            mSSIDView.setText(ssid);
            checkSSID(ssid);
            // Prefills the password saved for this SSID; with no saved entry the default is null.
            mPwdEdit.getEtPwd().setText(mWiFiPreferences.getString(ssid, null));
        }

    }

    private void checkSSID(String ssid) {
        // Only an SSID containing that marker text makes the field editable, with a toast asking
        // for the hidden network's name. Otherwise the field is read-only and the name comes from
        // the system.
        if (ssid != null && ssid.contains("未知")) {
            mSSIDView.setClickable(true);
            mSSIDView.setFocusable(true);
            mSSIDView.setFocusableInTouchMode(true);

            Toast.makeText(this, "现在所连接的是隐藏网络，请输入网络名称", Toast.LENGTH_SHORT).show();
        } else {
            mSSIDView.setClickable(false);
            mSSIDView.setFocusable(false);
            mSSIDView.setFocusableInTouchMode(false);
        }
    }

    private void showBg() {
        // Loads the product's setup picture, if any, into the device icon.
        if (mProductinfo.getConfigpic() != null) {
            BLImageLoaderUtils.getInstence(this).displayImage(BLCommonUtils.dnaKitIconUrl(mProductinfo.getConfigpic()), mDevIconView, null);
        }
    }

    public void registerBroadcastReceiver() {
        // Listens for connectivity broadcasts so the SSID field follows network changes made while
        // the screen is open.
        if (mWifiBroadcastReceiver == null) {
            mWifiBroadcastReceiver = new WifiBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            // 监听wifi状态
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mWifiBroadcastReceiver, filter);
        }
    }

    public void unregisterReceiver() {
        if (mWifiBroadcastReceiver != null) {
            unregisterReceiver(mWifiBroadcastReceiver);
            mWifiBroadcastReceiver = null;
        }
    }

    class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only while on Wi-Fi, so losing the connection leaves the last SSID and
            // password in place.
            if (BLCommonUtils.isWifiConnect(DeviceConfigActivity.this)) {
                initWiFiSSIDView();
            }
        }
    }

    /**
     * Carries one params object per round; a new thread is created each time intoDeviceConfig
     * runs.
     */
    private class EasyConfigThread extends Thread {

        private BLDeviceConfigParam params;

        public EasyConfigThread(BLDeviceConfigParam params) {
            this.params = params;
        }

        @Override
        public void run() {
            super.run();
            // Runs the SDK's config call off the UI thread; the log line is written once that call
            // returns.
            BLLet.Controller.deviceConfig(params);
            BLLog.i("dev config progress ", "配置结束");
        }

    }
}
