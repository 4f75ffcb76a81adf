/*
 * Shows the configuration step where the user gives the Wi-Fi network and password a device should
 * join. The SSID field is filled from the current connection at construction, and again whenever a
 * connectivity broadcast arrives while Wi-Fi is connected. Each later change of the field's text
 * runs checkSSID, which sets hasWIFI and locks or unlocks the field. onOut returns the SSID and
 * password under ssidStr and ssidPwd only while hasWIFI is true; otherwise it shows an alert and
 * returns null. setSwitchWIFI arms a flag that makes the next onIn open the system Wi-Fi settings
 * once.
 */
package cn.com.broadlink.econtrol.plus.activity.product.configView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardViewPageWifi extends CardViewPage {

    private TextView                     mtv5g;
    private TitleActivity                activity;
    private EditText                     mSSIDView;
    private BLPasswordEditView           mPwdEdit;
    private TextView                     mUnPwdView;
    private View                         mViewWrapper;
    private LinearLayout                 mPWDLayout;
    private TextView                     mSwitchView;

    private WifiBroadcastReceiver        mWifiBroadcastReceiver;

    /**
     * hasWIFI is set only by checkSSID and decides what onOut returns; switchWIFI is consumed by
     * onIn; isRegister tracks whether the receiver is registered.
     */
    private volatile boolean             hasWIFI;
    private volatile boolean             switchWIFI;
    private volatile boolean             isRegister;

    public CardViewPageWifi(Context context) {
        this(context, null);
    }

    public CardViewPageWifi(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initView fills the SSID before setListener adds the text watcher, so that first setText
     * never reaches checkSSID, and hasWIFI stays false until the text changes again.
     */
    public CardViewPageWifi(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData();
        findView();
        initView();
        setListener();
    }

    private void initData() {
        hasWIFI = false;
        switchWIFI = false;
        isRegister = false;
    }

    private void findView() {
        mViewWrapper = LayoutInflater.from(getContext()).inflate(R.layout.add_config_view_wifi, this, true);
        mSSIDView = (EditText) mViewWrapper.findViewById(R.id.edit_ssid_str);
        mSwitchView = (TextView) mViewWrapper.findViewById(R.id.edit_ssid_btn);
        // Looking up the child on this view finds the same child as the wrapper would, since
        // inflate attached the layout here.
        mPwdEdit = (BLPasswordEditView) findViewById(R.id.pwd_edit);
        mPWDLayout = (LinearLayout) mViewWrapper.findViewById(R.id.pwd_layout);
        mUnPwdView = (TextView) mViewWrapper.findViewById(R.id.edit_unpwd_layout);
        mtv5g = (TextView) mViewWrapper.findViewById(R.id.tv_5g);
    }

    private void initView() {
        if(BLCommonUtils.isWifiConnect(getContext())){
            initWiFiSSIDView();
        }
    }

    private void setListener() {
        mSSIDView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Emptying the field only resets the icon; hasWIFI keeps its last value.
                if(editable.length() == 0){
                    mSSIDView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_gray, 0, 0, 0);
                } else{
                    // This is also reached through setText in initWiFiSSIDView, so each refreshed
                    // SSID is checked again.
                    checkSSID(editable.toString());
                    mSSIDView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_yellow, 0, 0, 0);
                }
            }
        });
        mPwdEdit.setOnTextChangeListener(new BLPasswordEditView.BLOnTextChangedListener() {
            @Override
            public void onTextChanged(Editable mText) {
                if(mText.length() == 0){
                    mPwdEdit.getEtPwd().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_password, 0, 0, 0);
                } else{
                    mPwdEdit.getEtPwd().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_password_yellow, 0, 0, 0);
                }
            }
        });
        mSwitchView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Opens the system Wi-Fi settings so the user can join another network; the
                // connectivity receiver then refreshes the field.
                getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    /**
     * Text that contains the marker string counts as no usable network: the field becomes editable
     * and a warning toast appears. Any other non-empty text counts as a network, and the field is
     * locked so it cannot be typed over.
     */
    private void checkSSID(String s) {
        if (s != null && s.contains("未知")) {
            hasWIFI = false;

            mSSIDView.setClickable(true);
            mSSIDView.setFocusable(true);
            mSSIDView.setFocusableInTouchMode(true);
            Toast.makeText(getContext(), R.string.str_devices_configure_wifi_ware, Toast.LENGTH_SHORT).show();
        } else{
            hasWIFI = true;

            mSSIDView.setClickable(false);
            mSSIDView.setFocusable(false);
            mSSIDView.setFocusableInTouchMode(false);
        }
    }

    /**
     * Ignores both arguments; it always hides the no-password view and shows the password layout.
     */
    private void switchPWDLayout(WifiManager wifiManager, String presentSSid) {
        mUnPwdView.setVisibility(View.GONE);
        mPWDLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Public so the receiver can call it. Any exception, such as one from a null connection info,
     * is printed and ends the refresh at that point.
     */
    public void initWiFiSSIDView() {
        try {
            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssidTmp = wifiInfo.toString() + "";
            String presentSSid = wifiInfo.getSSID().toString() + "";
            // Where the info's text shows the SSID as getSSID gives it (as on SDK 32, 33 and 35), it tells
            // nothing of the quotes, so they go too.
            if (!ssidTmp.contains(presentSSid) || ssidTmp.contains("SSID: " + presentSSid)) {
                if (presentSSid.startsWith("\"") && presentSSid.endsWith("\"")) {
                    presentSSid = presentSSid.substring(1, presentSSid.length() - 1);
                }
            }
            if(is5G()) {
                mtv5g.setVisibility(View.VISIBLE);
            } else{
                mtv5g.setVisibility(View.GONE);
            }
            // An empty SSID leaves the field, and so hasWIFI, untouched.
            if (!TextUtils.isEmpty(presentSSid)){
                mSSIDView.setText(presentSSid);
                switchPWDLayout(wifiManager,presentSSid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // The connected network counts as 5 GHz when its frequency lies between 4900 and 5900 MHz
    private boolean is5G() {
        WifiManager wifiManager = (WifiManager)
                getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        final int freq;
        // WifiInfo has no getFrequency before Lollipop, so on older systems the frequency is
        // looked up in the scan results by network name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            freq = wifiInfo.getFrequency();
        } else {
            String ssidWithoutQuotes = wifiInfo.getSSID();
            // The first and last characters are dropped as quotes. A null SSID, or one of two
            // characters or fewer, gives 0 and so counts as not 5G.
            if (ssidWithoutQuotes != null && ssidWithoutQuotes.length() > 2) {
                ssidWithoutQuotes = ssidWithoutQuotes.substring(1, ssidWithoutQuotes.length() - 1);
                freq = getScanResultSecurity(ssidWithoutQuotes, wifiManager.getScanResults());
            } else {
                freq = 0;
            }
        }
        // Both bounds are exclusive: 5180 gives true, while 2437 and exactly 4900 give false.
        return freq > 4900 && freq < 5900;
    }
    /**
     * Returns the frequency of the first scan result whose SSID matches exactly, or 0 when none
     * does.
     */
    private int getScanResultSecurity(String connectedSSID, List<ScanResult> scanResults) {
        for (final ScanResult scanResult : scanResults) {
            if (scanResult.SSID.equals(connectedSSID)) {
                return scanResult.frequency;
            }
        }
        return 0;
    }
    /**
     * Registers only for connectivity changes; the flag and the null check keep a second call from
     * adding another receiver.
     */
    public void registerBroadcastReceiver() {
        if (!isRegister) {
            isRegister = true;
            if (mWifiBroadcastReceiver == null) {
                mWifiBroadcastReceiver = new WifiBroadcastReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//网络状态发生变化
                getContext().registerReceiver(mWifiBroadcastReceiver, filter);
            }
        }
    }

    /**
     * Clears the flag even when no receiver exists, so the next register call creates and
     * registers a new one.
     */
    public void unregisterBroadcastReceiver(){
        if(isRegister) {
            if (mWifiBroadcastReceiver != null) {
                getContext().unregisterReceiver(mWifiBroadcastReceiver );
                mWifiBroadcastReceiver = null;
            }
            isRegister =false;
        }
    }

    /**
     * The next onIn reads this flag and clears it.
     */
    public void setSwitchWIFI(boolean switchWIFI) {
        this.switchWIFI = switchWIFI;
    }

    @Override
    public void onIn(Object... params) {
        try {
            activity = (TitleActivity) params[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ((ConfigStepActivity) activity).setNextContent(R.string.str_common_next, R.color.bl_yellow_color, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(!isRegister){
            registerBroadcastReceiver();
        }
        // Clearing the flag before starting the settings screen makes it open only once for each
        // setSwitchWIFI(true).
        if(switchWIFI) {
            switchWIFI = false;
            getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
    }

    @Override
    public Map<String, Object> onOut(Object... objs) {
        try {
            // The receiver is unregistered first, so updates stop whether or not data is returned.
            unregisterBroadcastReceiver();
            // When no usable network was detected, an alert is shown and null is returned instead
            // of the SSID map.
            if(!hasWIFI){
                BLAlert.showDilog(activity, R.string.str_common_hint, R.string.str_common_not_wifi_network,
                        R.string.str_common_sure, 0, new BLDialogOnClickListener(){
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                            }
                        });
                return null;
            }
            String ssidStr = mSSIDView.getText().toString();
            // The password is passed as typed and may be empty.
            String ssidPwd = mPwdEdit.getEtPwd().getText().toString();

            Map<String, Object> reMap = new HashMap<String, Object>();
            reMap.put("ssidStr", ssidStr);
            reMap.put("ssidPwd", ssidPwd);
            return reMap;
        } catch (Exception e) {
            // Any exception here leads to the null return below, the same result as the no-network
            // case.
            e.getMessage();
        }
        return null;
    }

    class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a connected Wi-Fi triggers a refresh, so a disconnect leaves the last SSID in
            // the field.
            if(BLCommonUtils.isWifiConnect(getContext())){
                initWiFiSSIDView();
            }
        }
    }



}
