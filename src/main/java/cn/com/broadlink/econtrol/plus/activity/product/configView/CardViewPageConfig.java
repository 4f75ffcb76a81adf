/*
 * Runs one device-configuration step and sends the user to the screen that fits the result. onIn
 * reads the positional params, then toConfig builds a ConfigExecutor and starts common, AP or scan
 * configuration according to configType. Progress and results come back through the ConfigListener
 * built in setListener, which moves the circle progress and chooses a follow-up screen by how many
 * devices were found. In AP mode a successful AP link registers a network broadcast receiver that
 * waits until the phone is on the chosen Wi-Fi, not the device's own AP, before starting the AP
 * scan, and shows a reconnect popup until then. onOut stops the executor, dismisses the popup,
 * restores the card layout and unregisters the receiver.
 */
package cn.com.broadlink.econtrol.plus.activity.product.configView;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceConfigDevListActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigErrorActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ScanDevListActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigExecutor;
import cn.com.broadlink.econtrol.plus.activity.product.service.DeviceScannerExecutor;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.DeviceConfigTask;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CardViewPageConfig extends CardViewPage {

    private TitleActivity                       activity;
    /**
     * Guards the receiver so it is registered at most once and unregistered only when registered;
     * volatile because broadcasts and config callbacks can touch it.
     */
    private volatile boolean                    isRegister;
    private TextView                            mModeInfoView;
    private CircleProgressView                  mProgressView;
    private ConfigExecutor                      configExecutor;
    private PopupWindow                         mPopupWindow;
    /**
     * Device AP SSID prefix looked up from the product profile by pid in onIn; when empty,
     * checkConnectWifiRight falls back to "BroadlinkProv".
     */
    private String                              mApSsidRefix;
    private WifiConnecttChangeReceiver          mWifiBroadcastReceiver;
    private DeviceScannerExecutor.ConfigListener configListener;

    /**
     * Cached device list from params[7], handed unchanged to each new ConfigExecutor.
     */
    private ArrayList<BLDNADevice>          mCacheList;
    private View                            mViewWrapper;
    private BLRoomInfo                      roomInfo;
    private String                          ssidStr;
    private String                          ssidPwd;
    /**
     * Holds one of the CONFIG_* values once onIn runs; it is 0 during construction.
     */
    private volatile int                    configType;
    private ProductInfoResult.ProductDninfo productinfo;
    /**
     * Copy of the latest device list reported by onConfigChanged; toPage reads it for the
     * single-device and list cases.
     */
    private ArrayList<BLDNADevice>          dnaDevices;

    private int mProductType;

    public static final int CONFIG_CO   = 11;
    public static final int CONFIG_AP   = 12;
    public static final int CONFIG_SCAN = 13;

    public CardViewPageConfig(Context context) {
        this(context, null);
    }

    public CardViewPageConfig(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardViewPageConfig(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // findView must run before initView, which uses the views it finds; setListener runs while
        // activity is still null, so onIn later hands the activity to the listener.
        initData();
        findView();
        initView();
        setListener();
    }

    private void initData() {
        isRegister = false;
        dnaDevices = new ArrayList<BLDNADevice>();
    }

    private void findView() {
        mViewWrapper = LayoutInflater.from(getContext()).inflate(R.layout.add_config_view_config, this, true);
        mProgressView = (CircleProgressView) mViewWrapper.findViewById(R.id.todo_progress);
        mModeInfoView = (TextView) mViewWrapper.findViewById(R.id.todo_mode);
    }

    private void initView() {
        mProgressView.setProgress(0);
        // During construction configType is still 0, so the common-mode text shows; toConfig calls
        // initView again after onIn sets the real type.
        if (configType == CONFIG_AP) {
            mModeInfoView.setText(R.string.str_devices_config_mode_ap);
        } else {
            mModeInfoView.setText(R.string.str_devices_config_mode_common);
        }

    }

    private void setListener() {
        configListener = new DeviceScannerExecutor.ConfigListener(activity) {
            @Override
            public void onConfigChanged(int progress, ArrayList<BLDNADevice> devList) {
                // Callbacks that arrive before onIn has set the activity and product info are
                // ignored.
                if (activity != null && productinfo != null) {
                    mProgressView.setProgress(progress);

                    if (devList != null) {
                        // The list is replaced, not appended, so toPage sees only the latest
                        // result.
                        dnaDevices.clear();
                        dnaDevices.addAll(devList);

                        // Configuration is stopped before leaving this page so the executor does
                        // not keep reporting.
                        if (configExecutor != null) {
                            configExecutor.stopConfig();
                        }
                        // Example: an empty list opens the error screen, one device is added
                        // directly, three devices open the device list screen.
                        if (devList.size() == 0) {
                            toPage(0);
                        } else if (devList.size() == 1) {
                            toPage(1);
                        } else {
                            toPage(2);
                        }
                    }
                }
            }

            @Override
            public void onConfigAPLinked(boolean success) {
                // On success the phone must rejoin the user's Wi-Fi before the AP scan can start;
                // the receiver path leads to dectionWifiSsid.
                if (success) {
                    registerBroadcastReceiver();
                } else {
                    Toast.makeText(getContext(), R.string.str_home_configuration_failed, Toast.LENGTH_SHORT).show();
                    toPage(0);
                }
            }

            @Override
            public void onConfigUnknowDevice(ArrayList<BLDNADevice> devList) {
                if (activity != null && productinfo != null) {
                    // Progress is forced to 100 because configuration ends here.
                    mProgressView.setProgress(100);

                    if (devList != null) {
                        if (configExecutor != null) {
                            configExecutor.stopConfig();
                        }
                        // Unlike onConfigChanged, the list goes straight to ScanDevListActivity;
                        // dnaDevices is not updated and toPage is not used.
                        Intent intent = new Intent();
                        Bundle data = new Bundle();
                        data.putParcelableArrayList("INTENT_ARRAY", devList);
                        intent.putExtras(data);
                        intent.putExtra("INTENT_ROOM", roomInfo);
                        intent.putExtra("INTENT_DATA", configType);
                        intent.putExtra("INTENT_OBJECT", productinfo);
                        intent.putExtra("INTENT_ACTION", mProductType);
                        intent.setClass(activity, ScanDevListActivity.class);
                        activity.startActivity(intent);
                    }
                }

            }
        };
    }

    /**
     * number is 0, 1 or 2 as chosen from the device count; each branch also reports the outcome,
     * false for 0 and true otherwise, keyed by productinfo.getPid(), so productinfo must be set.
     */
    private void toPage(int number) {
        switch (number) {
            case 0: {
                Intent intent = new Intent();
                intent.setClass(activity, ConfigErrorActivity.class);
                intent.putExtra("INTENT_OBJECT", productinfo);
                intent.putExtra("INTENT_ROOM", roomInfo);
                intent.putExtra("INTENT_CONFIG_TYPE", configType);
                intent.putExtra("INTENT_ACTION", mProductType);
                // Opened for a result with ConfigStepActivity.REQUEST_TRY, so the host activity
                // receives the outcome of the error screen.
                activity.startActivityForResult(intent, ConfigStepActivity.REQUEST_TRY);
                BLAppDataUploadUtils.DeviceCfg.onConfig(productinfo.getPid(), configType, false);
            }
            break;
            case 1: {
                // Relies on dnaDevices holding exactly one device, which onConfigChanged ensures
                // before choosing page 1.
                BLDNADevice dnaDevice = dnaDevices.get(0);
                Map<String, String> clickData = new HashMap<>();
                clickData.put("did", dnaDevice.getDid());
                BLAppStatsticUtils.setEventOnClick("config_dev", clickData);

                // Adds the single device with DeviceConfigTask on the application's shared task
                // executor.
                new DeviceConfigTask(activity, roomInfo, productinfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, dnaDevice);
                BLAppDataUploadUtils.DeviceCfg.onConfig(productinfo.getPid(), configType, true);
            }
            break;
            case 2: {
                Intent intent = new Intent();
                intent.setClass(activity, DeviceConfigDevListActivity.class);
                intent.putExtra("INTENT_ARRAY", dnaDevices);
                intent.putExtra("INTENT_ROOM", roomInfo);
                intent.putExtra("INTENT_OBJECT", productinfo);
                activity.startActivity(intent);
                BLAppDataUploadUtils.DeviceCfg.onConfig(productinfo.getPid(), configType, true);
            }
            break;
        }
    }

    /**
     * Builds a fresh ConfigExecutor on each call with the values onIn stored; the host must be a
     * ConfigStepActivity because of the casts below. A configType outside the three constants
     * builds the executor but starts nothing.
     */
    private void toConfig() {
        initView();
        configExecutor = new ConfigExecutor((EControlApplication) activity.getApplication(), productinfo, ssidStr, ssidPwd, configListener, mCacheList, activity);
        switch (configType) {
            case CONFIG_CO: {
                ((ConfigStepActivity) activity).setNextContent(R.string.str_devices_adding, R.color.title_838987_color, null);
                configExecutor.startConfigCommon();
            }
            break;
            case CONFIG_AP: {
                ((ConfigStepActivity) activity).setNextContent(-1, R.color.white, null);
                configExecutor.startConfigAPTask();
            }
            break;
            case CONFIG_SCAN: {
                ((ConfigStepActivity) activity).setNextContent(-1, R.color.white, null);
                configExecutor.startScanWithCacheList(productinfo, null);
            }
            break;
        }
    }

    public void registerBroadcastReceiver() {
        if (!isRegister) {
            // The flag is set before registering so a repeated AP-linked callback cannot register
            // a second receiver.
            isRegister = true;
            mWifiBroadcastReceiver = new WifiConnecttChangeReceiver();
            IntentFilter filter = new IntentFilter();
            // Any of these three network changes triggers a fresh check in dectionWifiSsid.
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().registerReceiver(mWifiBroadcastReceiver, filter);
        }
    }

    /**
     * A second call does nothing because isRegister is already false.
     */
    public void unregisterBroadcastReceiver() {
        if (isRegister) {
            if (mWifiBroadcastReceiver != null) {
                getContext().unregisterReceiver(mWifiBroadcastReceiver);
                mWifiBroadcastReceiver = null;
            }
            isRegister = false;
        }
    }

    class WifiConnecttChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            dectionWifiSsid(context, intent);
        }
    }

    /**
     * Each broadcast re-checks the network. Unregistering first stops later broadcasts from
     * starting the AP scan again; while the phone is on the wrong network, the reconnect popup is
     * shown or kept.
     */
    private void dectionWifiSsid(Context context, Intent intent) {
        if (checkConnectWifiRight()) {
            unregisterBroadcastReceiver();
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
            configExecutor.startConfigAPScan();
        } else {
            initPop();
        }
    }

    /**
     * True only when Wi-Fi is connected and enabled, the SSID matches ssidStr by isContainSSid,
     * and it does not start with the device AP prefix. Example: with prefix "BroadlinkProv", a
     * connection to "BroadlinkProv_1234" gives false.
     */
    private boolean checkConnectWifiRight() {
        boolean checkRight = false;
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Service.WIFI_SERVICE);
        if (BLCommonUtils.isWifiConnect(getContext()) && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            String prefix = TextUtils.isEmpty(mApSsidRefix) ? "BroadlinkProv" : mApSsidRefix;
            String ssid = dealSSid(wifiManager.getConnectionInfo().getSSID());
            if (isContainSSid(ssid) && !ssid.startsWith(prefix)) {
                checkRight = true;
            }
        }
        return checkRight;
    }

    /**
     * Android can report the SSID wrapped in double quotes; "\"Home\"" becomes "Home", while an
     * unquoted or empty name is returned unchanged.
     */
    private String dealSSid(String ssid) {
        if (!TextUtils.isEmpty(ssid) && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Exact match first. Otherwise a 5G name is cut before its first "5G"/"5g" and must be a
     * prefix of ssidStr. Example: "Home_5G" gives index 5 - 2 = 3, kept through index 3, so "Home",
     * which matches ssidStr "Home". "Home5G" gives 4 - 1 = 3, also "Home". If the cut index is
     * negative, the whole name is kept.
     */
    private boolean isContainSSid(String ssid) {
        String ssidTemp = ssid;
        if (ssidTemp.equals(ssidStr)) {
            return true;
        }
        // Set only when a 5G marker is found; without a marker only the exact match above can
        // succeed.
        boolean isHaveDot = false;

        // The separator forms are checked first so that the separator is dropped along with the
        // marker, while bare "5G" drops only the marker.
        if (ssidTemp.contains("_5G") || ssidTemp.contains("_5g") || ssidTemp.contains("-5G") || ssidTemp.contains("-5g")) {
            isHaveDot = true;
            // "5G" is searched before "5g", so the cut uses the first upper-case marker when both
            // cases appear.
            int lastDot = ssidTemp.indexOf("5G");
            if (lastDot < 0) {
                lastDot = ssidTemp.indexOf("5g");
            }
            lastDot -= 2;
            if (lastDot >= 0) {
                ssidTemp = ssidTemp.substring(0, lastDot + 1);
            }
        } else if (ssidTemp.contains("5G") || ssidTemp.contains("5g")) {
            isHaveDot = true;
            int lastDot = ssidTemp.indexOf("5G");
            if (lastDot < 0) {
                lastDot = ssidTemp.indexOf("5g");
            }
            lastDot -= 1;
            if (lastDot >= 0) {
                ssidTemp = ssidTemp.substring(0, lastDot + 1);
            }
        }

        // The prefix test also accepts a longer target, for example ssidStr "Home_2.4" with the
        // connected "Home_5G", which is cut to "Home".
        if (isHaveDot && ssidStr.startsWith(ssidTemp)) {
            return true;
        }
        return false;
    }

    /**
     * Prompts the user to reconnect to ssidStr; OK opens the system Wi-Fi settings and Cancel only
     * dismisses the popup.
     */
    private void initPop() {
        View contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popinfo_layout, null);
        ((TextView) contentView.findViewById(R.id.pop_info1)).setText(R.string.str_devices_configure_wifi_reconnect);
        contentView.findViewById(R.id.pop_info2).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(R.id.pop_info3)).setText(ssidStr);
        Button okBtn = (Button) contentView.findViewById(R.id.pop_btn_ok);
        Button cacelBtn = (Button) contentView.findViewById(R.id.pop_btn_cacel);

        // mViewWrapper is the anchor view that the popup is centred over.
        mPopupWindow = showPopup(mPopupWindow, contentView, mViewWrapper);

        cacelBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null && !activity.isFinishing()) {
                    activity.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                }
            }
        });
    }

    /**
     * The window is created only on the first call and reused afterwards, so popView is used only
     * when the window is created. It fills the screen, takes focus and ignores outside touches,
     * and is not shown again while showing or while the activity is finishing.
     */
    private PopupWindow showPopup(PopupWindow popupWindow, View popView, View contentView) {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                }
            });
        }
        if (!popupWindow.isShowing() && !activity.isFinishing()) {
            popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
        }
        return popupWindow;
    }

    /**
     * params by position: 0 activity, 1 product info, 2 room, 3 SSID, 4 password, 5 config type, 6
     * product type, 7 cached device list. Each read sits in its own try, so a missing or mistyped
     * entry is logged, leaves that field unchanged, and toConfig still runs.
     */
    @Override
    public void onIn(Object... params) {
        try {
            activity = (TitleActivity) params[0];
            configListener.setActivity(activity);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Returns only if printing the stack trace itself throws; a failed activity cast
                // otherwise lets the method go on.
                return;
            }
        }
        try {
            try {
                productinfo = (ProductInfoResult.ProductDninfo) params[1];
                // Fetches the device AP SSID prefix for this product's pid, used later by
                // checkConnectWifiRight.
                mApSsidRefix = BLProfileTools.queryProfileInfoByPid(productinfo.getPid()).getApprefix();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                roomInfo = (BLRoomInfo) params[2];
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                ssidStr = (String) params[3];
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                ssidPwd = (String) params[4];
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                configType = (int) params[5];

                // Common mode keeps the card at its normal size on the layout background; AP and
                // scan modes make it fill the parent on white.
                switch (configType) {
                    case CONFIG_CO: {
                        ((ConfigStepActivity) activity).mCardLayout.setViewFillParent(false, R.color.bl_layout_background);
                    }
                    break;
                    case CONFIG_AP: {
                        ((ConfigStepActivity) activity).mCardLayout.setViewFillParent(true, R.color.white);
                    }
                    break;
                    case CONFIG_SCAN: {
                        ((ConfigStepActivity) activity).mCardLayout.setViewFillParent(true, R.color.white);
                    }
                    break;
                }

                // These share the config-type try, so a failure reading the type also skips the
                // product type and cache list.
                mProductType = (int) params[6];
                mCacheList = (ArrayList<BLDNADevice>) params[7];
            } catch (Exception e) {
                e.printStackTrace();
            }
            toConfig();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Teardown order: stop the executor, close the popup, restore the card layout, unregister the
     * receiver, then call startProbe with 3000. Any exception is swallowed and null is always
     * returned.
     */
    @Override
    public Map<String, Object> onOut(Object... params) {
        try {
            if (configExecutor != null) {
                configExecutor.stopConfig();
            }

            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
            ((ConfigStepActivity) activity).mCardLayout.setViewFillParent(false, R.color.bl_layout_background);
            unregisterBroadcastReceiver();
            BLLet.Controller.startProbe(3000);
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }
}
