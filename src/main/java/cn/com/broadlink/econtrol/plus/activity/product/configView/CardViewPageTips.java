/*
 * Shows one step of a device configuration flow: the product's configuration text and picture, a
 * button that opens a reset-help screen, and a line naming the phone's current Wi-Fi. The host
 * calls onIn with the activity at params[0] and the product info at params[1]. onIn fills the
 * views and registers a broadcast receiver, and onOut unregisters it. The Wi-Fi line is written
 * only by dealWifiConnect, which runs only when that receiver fires, so it stays blank until a
 * matching broadcast arrives.
 */
package cn.com.broadlink.econtrol.plus.activity.product.configView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ResetDeviceActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Map;

public class CardViewPageTips extends CardViewPage {

    private View                                   mViewWrapper;
    private ImageView                              mImgView;
    private TextView                               mInfoView;
    private TextView                               mTextView;
    private TextView                               mWifiConnect;

    /**
     * The flag is set in registerBroadcastReceiver and cleared in unregisterBroadcastReceiver, so
     * a second onIn does not register another receiver.
     */
    private WifiConnecttChangeReceiver             mWifiBroadcastReceiver;
    private boolean                                mIsRegister;
    /**
     * Both stay null until onIn sets them, and the info button does nothing while either is null.
     */
    private ProductInfoResult.ProductDninfo        productinfo;
    private TitleActivity                          activity;

    public CardViewPageTips(Context context) {
        this(context, null);
    }

    public CardViewPageTips(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * findView must run before setListener, because setListener attaches its listener to
     * mInfoView.
     */
    public CardViewPageTips(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initData();
        findView();
        initView();
        setListener();
    }

    private void initData() {

    }

    private void findView() {
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // the layout just added to it.
        mViewWrapper = LayoutInflater.from(getContext()).inflate(R.layout.add_config_view_tips, this, true);
        mImgView = (ImageView) mViewWrapper.findViewById(R.id.info_img);
        mInfoView = (TextView) mViewWrapper.findViewById(R.id.info_btn);
        mTextView = (TextView) mViewWrapper.findViewById(R.id.info_text);
        mWifiConnect = (TextView) mViewWrapper.findViewById(R.id.wifi_connect_tip);
    }

    private void initView() {
    }

    private void setListener() {
        mInfoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before onIn has supplied both values are ignored; otherwise the
                // reset screen gets the product info under the INTENT_OBJECT extra.
                if(productinfo != null && activity != null) {
                    Intent mIntent = new Intent();
                    mIntent.setClass(activity, ResetDeviceActivity.class);
                    mIntent.putExtra("INTENT_OBJECT", productinfo);
                    activity.startActivity(mIntent);
                }
            }
        });
    }

    /**
     * Builds the text as the current-network label followed by one of three endings. When Wi-Fi is
     * connected and enabled, the ending is the SSID without quotes, or a location hint on O_MR1
     * and later if location is off. In every other case the ending is a no-Wi-Fi hint.
     */
    private void dealWifiConnect(){
        WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String strWifiSsid = getResources().getString(R.string.str_current_net);
        String strTemp;
        if(BLCommonUtils.isWifiConnect(getContext()) && wifiManager.getWifiState() == 3){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && !BLCommonUtils.isLocationEnable(getContext())) {
            	strTemp = getResources().getString(R.string.str_ssid_unknown_hint);
            } else {
            	strTemp = dealSSid(wifiManager.getConnectionInfo().getSSID());
            }
        } else{
            strTemp = getResources().getString(R.string.str_no_wifi_tip);
        }
        strWifiSsid += strTemp;

        SpannableStringBuilder style = new SpannableStringBuilder(strWifiSsid);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        ForegroundColorSpan blackSpan = new ForegroundColorSpan(Color.BLACK);

        // Only the label minus its last two characters is set black: for a 10-character label the
        // span covers 0 to 8, and characters 8 and 9 keep the TextView's own colour.
        style.setSpan(blackSpan, 0, getResources().getString(R.string.str_current_net).length() - 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The colour is chosen by comparing strings, so either hint text is shown red and an SSID
        // black; both spans run from the end of the label to the end of the text.
        if(getResources().getString(R.string.str_no_wifi_tip).equals(strTemp) || getResources().getString(R.string.str_ssid_unknown_hint).equals(strTemp)) {
            style.setSpan(redSpan, getResources().getString(R.string.str_current_net).length(), strWifiSsid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else{
            style.setSpan(blackSpan, getResources().getString(R.string.str_current_net).length(), strWifiSsid.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mWifiConnect.setText(style);
    }

    /**
     * Strips one pair of surrounding double quotes, e.g. "\"Home\"" becomes Home; null, empty or
     * unquoted input comes back unchanged.
     */
    private String dealSSid(String strSSid){
        if(!TextUtils.isEmpty(strSSid) && strSSid.startsWith("\"") && strSSid.endsWith("\"")){
            strSSid = strSSid.substring(1, strSSid.length()-1);
        }
        return strSSid;
    }

    @Override
    public void onIn(Object... params) {
        try {
            // A missing argument or one of the wrong type leaves activity at its previous value.
            activity = (TitleActivity) params[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // If this cast or the profile lookup throws, neither visibility below is updated in
            // this call.
            productinfo = (ProductInfoResult.ProductDninfo) params[1];
            mTextView.setText(productinfo.getConfigtext());
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(productinfo.getPid());
            String devtype = profileInfo != null ? BLDevSrvConstans.getDevProtocol(profileInfo.getSrvs()) : null;
            // Sub-devices hide the Wi-Fi line unless their protocol is "15". devtype is only read
            // when profileInfo is non-null.
            if(profileInfo != null && profileInfo.getIssubdev() == 1 && !devtype.equals("15")){
                 mWifiConnect.setVisibility(View.INVISIBLE);
            }

            // The reset button is shown only when the product has a reset picture.
            if(productinfo != null && !TextUtils.isEmpty(productinfo.getResetpic())){
                mInfoView.setVisibility(View.VISIBLE);
            }else{
                mInfoView.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This works only when the host is a ConfigStepActivity; any other host makes the cast
        // fail, and the exception is caught.
        try {
            ((ConfigStepActivity) activity).setNextContent(R.string.str_common_next, R.color.bl_yellow_color, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // A null product info makes this throw, and the exception is caught, so the image is
            // left unchanged.
            Glide.with(activity).load(BLCommonUtils.dnaKitIconUrl(productinfo.getConfigpic()))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(mImgView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerBroadcastReceiver();
    }

    @Override
    public Map<String, Object> onOut(Object... objs) {
        unregisterBroadcastReceiver();
        return null;
    }

    /**
     * Listens for Wi-Fi state, connectivity and an app-specific location-change action, because
     * each can change what dealWifiConnect shows.
     */
    public void registerBroadcastReceiver() {
        if (!mIsRegister) {
            mIsRegister = true;
            mWifiBroadcastReceiver = new WifiConnecttChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.wifi.STATE_CHANGE");
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);//网络状态发生变化
            filter.addAction("cn.com.broadlink.econtrol.plus.LOCATION_SERVICE_CHANGE");
            getContext().registerReceiver(mWifiBroadcastReceiver, filter);
        }
    }

    /**
     * Does nothing when no receiver is registered, so onOut may run without an earlier onIn.
     */
    public void unregisterBroadcastReceiver(){
        if(mIsRegister) {
            if (mWifiBroadcastReceiver != null) {
                getContext().unregisterReceiver(mWifiBroadcastReceiver );
                mWifiBroadcastReceiver = null;
            }
            mIsRegister = false;
        }
    }

    /**
     * Runs dealWifiConnect on every matched broadcast, without checking which action arrived.
     */
    class WifiConnecttChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            dealWifiConnect();
        }
    }



}
