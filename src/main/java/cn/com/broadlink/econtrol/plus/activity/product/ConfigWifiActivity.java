/*
 * Lists the Wi-Fi networks returned by the SDK's device AP list call, for AP-mode setup, and sends
 * the chosen network either to a password screen or straight to the configuration step. A Timer
 * runs RefreshWifiTask, which scans on the timer thread and then, on the UI thread, replaces
 * mWifiList and reschedules itself after 6 seconds. After three empty scans in a row (counted in
 * mCount), the no-Wi-Fi layout replaces the list and polling stops until "try again" is tapped.
 * onResume and a broadcast receiver for Wi-Fi and connectivity changes both call initPop, which
 * shows a full-screen popup whenever the phone is not joined to a network whose SSID starts with
 * the product's hotspot prefix. onDestroy cancels the timer, unregisters the receiver and
 * dismisses the popup.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigInfosActivity.PageConfig;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigInfosActivity.PageConfig.Param;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLAPInfo;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.data.controller.BLGetAPListResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

//这是AP配网方式的辅助类
public class ConfigWifiActivity extends TitleActivity {

    private PtrClassicFrameLayout mBLPullToRefreshView;

    /**
     * The adapter holds this same list object, not a copy, so it is changed only on the UI thread
     * and each change is followed by notifyDataSetChanged.
     */
    private List<WifiListModel> mWifiList = new ArrayList<WifiListModel>();

    private WifiAdapter mWifiAdapter;

    /**
     * Sent as INTENT_VALUE to ConfigStepActivity when an open network is chosen.
     */
    public static final int CONFIG_AP = 0x0C;

    /**
     * refreshWifi replaces this on every call because a cancelled Timer cannot schedule again;
     * onDestroy sets it to null so that no later refreshWifi call schedules another scan.
     */
    private Timer mRefreshTimer = new Timer();

    private ListView mWifilistview;

    private ProductInfoResult.ProductDninfo mProductinfo;

    private TextView mNoFindWifiView;

    private RelativeLayout mNoWifiLayout;

    private LinearLayout mWifiListLayout;

    private TextView mFailReason, mTryAgain;

    private WifiManager mWifiManager;

    private PopupWindow mPopupWindow;

    /**
     * Hotspot SSID prefix from the product profile; when it is empty, initPop uses "BroadlinkProv"
     * instead.
     */
    private String mApSsidRefix;

    /**
     * Passed on unchanged as INTENT_ARRAY to whichever screen follows.
     */
    private ArrayList<BLDNADevice> mCacheList;
    
    private WifiConnecttChangeReceiver  mWifiBroadcastReceiver;
    
    /**
     * Read from INTENT_ACTION with TYPE_DIRECT_AP as the default; it decides where the popup's
     * help link leads.
     */
    private int mProductType;
    
    private ProgressBar mProgressBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_wifi_layout);
        // Order matters: initData sets the adapter on the list view found here and starts the
        // first scan, and initView reads mProductinfo, which initData loads.
        findView();
        initData();
        initView();
        setListener();

    }

    private void initView() {
        setTitle(getResources().getString(R.string.str_common_add) + " " + mProductinfo.getModel());
        setBackVisible(R.string.str_common_cancel, -1, 0);
        registerBroadcastReceiver();
        
    }

    private void initData() {
        // Required extra: the model, pid and reset text are all read from it, so a missing extra
        // ends in a NullPointerException during onCreate.
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mCacheList = getIntent().getParcelableArrayListExtra("INTENT_ARRAY");
        mProductType = getIntent().getIntExtra("INTENT_ACTION", ConfigStepActivity.TYPE_DIRECT_AP);
        mApSsidRefix = BLProfileTools.queryProfileInfoByPid(mProductinfo.getPid()).getApprefix();
        mWifiAdapter = new WifiAdapter(this, mWifiList);
        mWifilistview.setAdapter(mWifiAdapter);
        // Wi-Fi is switched on before the first scan is queued.
        openWifi();
        refreshWifi(0);
    }

    private void findView() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mBLPullToRefreshView = (PtrClassicFrameLayout) findViewById(R.id.pull_refresh_view);
        mWifilistview = (ListView) findViewById(R.id.wifi_listview);
        mNoFindWifiView = (TextView) findViewById(R.id.no_wifi_tv);

        mWifiListLayout = (LinearLayout) findViewById(R.id.wifi_list_layout);
        mNoWifiLayout = (RelativeLayout) findViewById(R.id.no_wifi_layout);
        mFailReason = (TextView) findViewById(R.id.fail_reason);
        mTryAgain = (TextView) findViewById(R.id.try_again);
    }

    private void setListener() {
        mBLPullToRefreshView.setLastUpdateTimeRelateObject(this);
        mBLPullToRefreshView.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is judged against the list view rather than the content view passed in,
                // so a pull starts a refresh only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mWifilistview, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mBLPullToRefreshView.setRefreshing();
                // Replaces any pending scan with an immediate one; the task itself calls
                // refreshComplete when the scan ends.
                refreshWifi(0);

            }
        });
        mNoFindWifiView.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View view) {
                Intent intent = new Intent();
                intent.setClass(ConfigWifiActivity.this, NoFindWifiActivity.class);
                startActivity(intent);
            }
        });
        mWifilistview.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The position matches mWifiList because the adapter reads that same list.
                WifiListModel model = mWifiList.get(position);
                Intent intent = new Intent();
                intent.putExtra("INTENT_NAME", model.getSsid());
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("INTENT_ARRAY", mCacheList);
                intent.putExtras(bundle);
                
                // A secured network goes to the password screen and this screen stays open; an
                // open network goes straight to ConfigStepActivity with an empty password and
                // CONFIG_AP, and this screen finishes.
                if (model.isLock()) {
                    intent.setClass(ConfigWifiActivity.this, WifiPassWordActivity.class);
                    startActivity(intent);
                } else {
                    intent.putExtra("INTENT_PASSWORD", "");
                    intent.putExtra("INTENT_OBJECT", mProductinfo);
                    intent.putExtra("INTENT_VALUE", CONFIG_AP);
                    intent.setClass(ConfigWifiActivity.this, ConfigStepActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        mFailReason.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ConfigWifiActivity.this, NoFindWifiActivity.class);
                startActivity(intent);
            }
        });

        mTryAgain.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Resetting the empty-scan counter gives polling three more tries before the
                // no-Wi-Fi layout returns.
                mCount = 0;
                mWifiListLayout.setVisibility(View.VISIBLE);
                mNoWifiLayout.setVisibility(View.GONE);
                refreshWifi(0);
            }
        });
    }

    private void refreshWifi(int delayed) {

        // Cancelling the old timer drops a scan that has not started yet, so at most one scan
        // waits in the queue; delayed is in milliseconds.
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
            mRefreshTimer = new Timer();
        }
        if (mRefreshTimer != null) {
            mRefreshTimer.schedule(new RefreshWifiTask(), delayed);
        }
    }
    
    private void initPop() {
        WifiManager wifiManager = (WifiManager) getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Falls back to "BroadlinkProv" when the profile gives no prefix.
        String apInfo = TextUtils.isEmpty(mApSsidRefix) ? "BroadlinkProv" : mApSsidRefix;
        // getSSID reports the name in double quotes, which dealSSid strips, so
        // "\"BroadlinkProv_1A\"" becomes BroadlinkProv_1A and passes the prefix test.
        String ssid = dealSSid(wifiManager.getConnectionInfo().getSSID());
        // The popup appears when Wi-Fi is not connected or the SSID lacks the prefix; otherwise
        // any visible popup is dismissed.
        if (!BLCommonUtils.isWifiConnect(getApplication()) || !ssid.startsWith(apInfo)) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popView = inflater.inflate(R.layout.popinfo_layout, null);
            Button ok = (Button) popView.findViewById(R.id.pop_btn_ok);
            Button cancle = (Button) popView.findViewById(R.id.pop_btn_cacel);
            // The window is created once and reused; it is shown only when not already showing and
            // while the activity is not finishing.
            mPopupWindow = showPopup(mPopupWindow, popView);
            TextView info3 = (TextView) popView.findViewById(R.id.pop_info3);
            TextView info2 = (TextView) popView.findViewById(R.id.pop_info2);
            // The ternary binds before the concatenation: an empty prefix shows "BroadlinkProv"
            // with no suffix, while a prefix such as AP shows "AP_XXX".
            info2.setText(TextUtils.isEmpty(mApSsidRefix) ? "BroadlinkProv" : mApSsidRefix + "_XXX");
            info3.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    // For the direct-AP type, the help link opens the reset-device screen; for any
                    // other type, it builds the multi-page guide in intoApPage.
                    if (mProductType == ConfigStepActivity.TYPE_DIRECT_AP) {
                        Intent intent = new Intent();
                        intent.setClass(ConfigWifiActivity.this, ResetDeviceActivity.class);
                        intent.putExtra("INTENT_OBJECT", mProductinfo);
                        startActivity(intent);
                    } else {
                        intoApPage();
                    }
                    
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the system Wi-Fi settings and leaves the popup up; it is checked again
                    // in onResume and on the next broadcast.
                    Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(i);

                }
            });

            cancle.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                }
            });
        }else {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }
    }
    
    /**
     * Registered from initView and unregistered in onDestroy; any of the three actions triggers a
     * connection re-check.
     */
    private void registerBroadcastReceiver() {
        mWifiBroadcastReceiver = new WifiConnecttChangeReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mWifiBroadcastReceiver, intentFilter);
    }
    
    private void unregisterBroadcastReceiver() {
        // The null check and reset make a second call do nothing rather than unregister twice,
        // which the framework rejects with an IllegalArgumentException.
        if (mWifiBroadcastReceiver != null) {
            unregisterReceiver(mWifiBroadcastReceiver);
            mWifiBroadcastReceiver = null;
        }
    }
    
    class WifiConnecttChangeReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread for each matching broadcast, so the popup tracks connection
            // changes while the screen is open.
            initPop();
        }
    }

    private String dealSSid(String ssid) {
        String temSsid = null;
        // Quotes are stripped only when the name both starts and ends with one, for example
        // "\"Home\"" becomes Home; a null or empty value is returned as it is.
        if (!TextUtils.isEmpty(ssid) && (ssid.startsWith("\"")&&ssid.endsWith("\""))) {
            temSsid = ssid.substring(1, ssid.length()-1);
        } else {
            temSsid = ssid;
        }
        return temSsid;
        
    }
    /**
     * Builds three pages that ConfigInfosActivity shows in list order: a reset confirmation with
     * the product's reset text, a hotspot-join instruction, and an error page whose button runs
     * NEXT_WIFI_SET to open Wi-Fi settings.
     */
    private void intoApPage() {
        PageConfig pageConfig = new PageConfig();
        Param apConfirmParam = new Param();
        apConfirmParam.setTitle(getResources().getString(R.string.str_common_add) + " " + mProductinfo.getModel());
        apConfirmParam.setTypeStr(mProductinfo.getModel());
        apConfirmParam.setInfoStr(mProductinfo.getResettext());
        apConfirmParam.setNextStr(getString(R.string.str_common_next));
        
        Param searchParam = new Param();
        searchParam.setTitle(getResources().getString(R.string.str_common_add) + " " + mProductinfo.getModel());
        searchParam.setTypeStr(mProductinfo.getModel());
        searchParam.setInfoStr(getString(R.string.str_devices_device_config_fail_orther_try_wifi_info2));
        searchParam.setNextStr(getString(R.string.str_common_next));
        
        Param searchErrorParam = new Param();
        searchErrorParam.setTitle(getResources().getString(R.string.str_common_add) + " " + mProductinfo.getModel());
        searchErrorParam.setImgID(R.drawable.ap_picture_wlan);
        searchErrorParam.setInfoStr(getString(R.string.str_devices_device_config_fail_orther_try_wifi_info4));
        searchErrorParam.setNextStr(getString(R.string.str_into_wifi_set));
        searchErrorParam.setNextCmd(ConfigInfosActivity.NEXT_WIFI_SET);

         // Result code attached to the error page.
         searchErrorParam.setResultCode(RESULT_OK);
        
        
        pageConfig.getParamArrayList().add(apConfirmParam);
        pageConfig.getParamArrayList().add(searchParam);
        pageConfig.getParamArrayList().add(searchErrorParam);
        
        Intent it = new Intent();
        it.setClass(this, ConfigInfosActivity.class);
        it.putExtra("INTENT_VALUE", pageConfig);
        it.putExtra("INTENT_OBJECT", mProductinfo);
        it.putExtra("INTENT_ACTION", mProductType);
        
        startActivity(it);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Deferred until the list view is attached so the popup anchor has a window token.
        mWifilistview.post(new Runnable() {
            @Override
            public void run() {
                initPop();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // With the timer set to null, a scan still running when the screen closes cannot schedule
        // another one when its UI callback calls refreshWifi.
        super.onDestroy();
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
        
      unregisterBroadcastReceiver();
      if (mPopupWindow != null && mPopupWindow.isShowing()) {
          mPopupWindow.dismiss();
      }
        // Clears the empty-scan count.
        mCount = 0;
    }

    /**
     * Full-screen and focusable, with outside touches ignored; the list view serves as the anchor,
     * so it must already be attached, which is why onResume posts initPop.
     */
    private PopupWindow showPopup(PopupWindow p, View v) {
        if (p == null) {
            p = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            p.setFocusable(true);
            p.setOutsideTouchable(false);
        }
        if (!p.isShowing() && !isFinishing()) {
            p.showAtLocation(mWifilistview, Gravity.CENTER, 0, 0);
        }

        return p;
    }
    
    private void openWifi() {
    	// Only requests Wi-Fi on when it is currently off.
    	if (!mWifiManager.isWifiEnabled()) {
    		mWifiManager.setWifiEnabled(true);
		}
    }

    public class WifiAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<WifiListModel> wifiList = new ArrayList<WifiListModel>();

        /**
         * Keeps the caller's list reference, so items added to mWifiList show up after
         * notifyDataSetChanged.
         */
        public WifiAdapter(Context context, List wifiList) {
            mInflater = LayoutInflater.from(context);
            this.wifiList = wifiList;
        }

        @Override
        public int getCount() {
            return this.wifiList.size();
        }

        @Override
        public Object getItem(int position) {
            return this.wifiList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard recycling: a new row is inflated only when no view can be reused, and its
            // holder is kept in the view tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.wifi_list_item_layout, null);
                holder.wifiNameView = (TextView) convertView.findViewById(R.id.wifi_name);
                holder.lockView = (ImageView) convertView.findViewById(R.id.wifi_lock_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WifiListModel model = this.wifiList.get(position);
            String ssid = model.getSsid();
            // Names longer than 21 characters are cut to 19 plus "...", so a 25-character SSID
            // shows as 22 characters.
            if (ssid.length() > 21) {
                ssid = ssid.substring(0, 19) + "...";
            }
            holder.wifiNameView.setText(ssid);
            // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned across
            // rows.
            if (model.isLock()) {
                holder.lockView.setVisibility(View.VISIBLE);
            } else {
                holder.lockView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Number of consecutive empty scans; it is read and written only inside runOnUiThread blocks
     * and click handlers.
     */
    private int mCount = 0;

    /**
     * A new instance is scheduled each time, so dataList starts empty on every run.
     */
    public class RefreshWifiTask extends TimerTask {

        List<WifiListModel> dataList = new ArrayList<WifiListModel>();

        List<BLAPInfo> apList = new ArrayList<BLAPInfo>();

        @Override
        public void run() {
            //开启进度条
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });
            
            //获取wifi列表
            BLGetAPListResult result = BLLet.Controller.deviceAPList(8000);
            
            if (result != null && result.succeed()) {
                if (result.getList() != null) {
                    apList = result.getList();
                    for (BLAPInfo info : apList) {
                        // Entries with an empty SSID are skipped; an AP type of 0 counts as open
                        // and any other value as locked.
                        if (!TextUtils.isEmpty(info.getSsid())) {
                            WifiListModel model = new WifiListModel();
                            model.setSsid(info.getSsid());
                            model.setLock(info.getType() != 0);
                            dataList.add(model);
                        }
                    }
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ends the pull-to-refresh animation when this scan began from a pull.
                    if (mBLPullToRefreshView.isRefreshing()) {
                        mBLPullToRefreshView.refreshComplete();
                    }
                    mProgressBar.setVisibility(View.INVISIBLE);
                    // A non-empty scan resets the counter and replaces the list; an empty or
                    // failed scan keeps the previous list and only increments the counter.
                    if (dataList.size() > 0) {
                        mCount = 0;
                        mWifiList.clear();
                        // Passing the results through a HashSet leaves them in hash order rather
                        // than scan order.
                        Set set = new HashSet(dataList);
                        mWifiList.addAll(set);
                    } else {
                        mCount++;
                    }
                    // For example, three empty scans about 6 seconds apart raise mCount to 3; the
                    // list is then cleared, the no-Wi-Fi layout is shown, and no further scan is
                    // scheduled until "try again" is tapped.
                    if (mCount >= 3) {
                        mWifiListLayout.setVisibility(View.GONE);
                        mNoWifiLayout.setVisibility(View.VISIBLE);
                        mWifiList.clear();
                        mWifiAdapter.notifyDataSetChanged();
                    } else {
                        // Polling continues: the next scan runs 6000 ms after this result is
                        // shown.
                        refreshWifi(6000);
                        mWifiAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
    
    /**
     * Row data for one network; isLock is true when the AP reported a non-zero security type.
     */
    public class WifiListModel {
        private String ssid;

        private boolean isLock;

        public String getSsid() {
            return ssid;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public boolean isLock() {
            return isLock;
        }

        public void setLock(boolean isLock) {
            this.isLock = isLock;
        }

    }

    /**
     * Caches the row's views so that getView skips findViewById on recycled rows.
     */
    class ViewHolder {
        private TextView wifiNameView;

        private ImageView lockView;
    }
}
