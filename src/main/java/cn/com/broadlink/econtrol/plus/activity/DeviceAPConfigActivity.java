/*
 * Lets the user send Wi-Fi credentials to a device while the phone is joined to that device's
 * provisioning hotspot. On start, and on each refresh, it checks whether the current network name
 * contains the provisioning name. If it does, it asks the device, through the SDK and on a
 * background executor, for the access points it can see, and lists them. If not, it asks the user
 * after a short delay to switch networks, and registers a connectivity receiver that rescans once
 * the hotspot is joined. Tapping a network opens a password dialog whose confirmation runs a
 * configuration task; the mInConfiging flag stops the receiver from rescanning while either task
 * runs.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLAPInfo;
import cn.com.broadlink.sdk.data.controller.BLGetAPListResult;

import java.util.ArrayList;
import java.util.List;

public class DeviceAPConfigActivity extends TitleActivity {
    
    /**
     * Substring matched against the connected network name; contains is used rather than equals
     * because getSSID may wrap the name in quotes.
     */
    private final String     BROADLINK_SSID               = "BroadlinkProv";
    
    private ListView         mListView;
    
    /**
     * Backs the list view; the adapter holds this same list object, so QueryApListTask refills it
     * in place and then notifies the adapter.
     */
    private List<BLAPInfo>  mConfigWifiList              = new ArrayList<BLAPInfo>();
    
    private WifiAdapter      mWifiAdapter;
    
    private SharedPreferences mWiFiHelperPreferences;
    
    private WifiManager      mWifiManager;
    
    /**
     * Access point last tapped; showInputAlert reads it for the dialog text, and ConfigAPTask
     * reads it again on its background thread.
     */
    private BLAPInfo        mWlanInfo;
    
    /**
     * Set in onPreExecute and cleared in onPostExecute of both tasks; WifiBroadcastReceiver starts
     * no scan while it is true.
     */
    private boolean          mInConfiging                 = false;
    
    /**
     * Stays null until the user accepts the settings prompt, so onDestroy has nothing to
     * unregister on the direct path.
     */
    private WifiBroadcastReceiver mWifiBroadcastReceiver;
    
    
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.listview_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_devices_access_point_configure);
        
        mWifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // This file maps each SSID to its last entered password.
        mWiFiHelperPreferences = getSharedPreferences("SHARED_PRE_WIFI_FILE", Context.MODE_PRIVATE);
        
        findView();
        setListener();
        
        // The adapter wraps mConfigWifiList itself rather than a copy, which is why clear and
        // addAll on the field show up after notifyDataSetChanged.
        mWifiAdapter = new WifiAdapter(mConfigWifiList);
        mListView.setAdapter(mWifiAdapter);
        
        // Either queries the device right away or, when off the hotspot, prompts the user to
        // change networks.
        scanConfigWifi();
    }
    
    private void findView() {
        mListView = (ListView)findViewById(R.id.listview);
    }
    
    private void setListener() {
        
        // Refresh takes the same check-then-scan path, so off the hotspot it prompts again instead
        // of querying.
        setRightButtonOnClickListener(R.string.str_common_refresh, Color.GREEN, new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                scanConfigWifi();
            }
        });
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored in a field because the dialog callback and ConfigAPTask use it later;
                // tapping another row before confirming replaces it.
                mWlanInfo = (BLAPInfo)parent.getAdapter().getItem(position);
                showInputAlert();
            }
        });
    }
    
    private void showInputAlert() {
        // The dialog is prefilled with the password last saved under this network name, or with
        // null when none was saved.
        BLAlert.showEditDilog(this, getString(R.string.str_common_hint), getString(
            R.string.str_devices_configure_to, mWlanInfo.getSsid()), mWiFiHelperPreferences
            .getString(mWlanInfo.getSsid(), null), getString(R.string.str_devices_configure_wifi_password), getString(R.string.str_common_sure),
            getString(R.string.str_common_cancel), new BLAlert.BLEditDialogOnClickListener() {
                
                @Override
                public void onClinkCacel(String result) {
                }
                
                @Override
                public void onClink(String result) {
                    
                    // The password is saved before configuring, so it is prefilled next time even
                    // if configuration then fails; commit writes synchronously.
                    SharedPreferences.Editor editor = mWiFiHelperPreferences.edit();
                    editor.putString(mWlanInfo.getSsid(), result);
                    editor.commit();
                    
                    // The entered password is the task's single parameter; the network name and
                    // security type come from mWlanInfo.
                    new ConfigAPTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, result);
                }
            });
    }
    
    /**
     * The null check means repeated prompts register only one receiver.
     */
    public void registerBroadcastReceiver() {
        if (mWifiBroadcastReceiver == null) {
            mWifiBroadcastReceiver = new WifiBroadcastReceiver();
            IntentFilter iFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mWifiBroadcastReceiver, iFilter);
        }
    }
    
    /**
     * Calls the Context overload that takes a receiver; when no receiver was ever created it does
     * nothing.
     */
    public void unregisterReceiver() {
        if (mWifiBroadcastReceiver != null) {
            unregisterReceiver(mWifiBroadcastReceiver);
        }
    }
    
    private class WifiAdapter extends BaseAdapter {
        
        private List<BLAPInfo> wifiList = new ArrayList<BLAPInfo>();
        
        public WifiAdapter(List<BLAPInfo> wifiList){
            this.wifiList = wifiList;
        }
        
        @Override
        public int getCount() {
            return wifiList.size();
        }
        
        @Override
        public BLAPInfo getItem(int position) {
            return wifiList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            // Rows are inflated only when no recycled view is offered; recycled rows reuse the
            // holder stored as the view tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.wifi_item_layout, null);
                holder.wifiName = (TextView)convertView.findViewById(R.id.wifi_name);
                holder.wifiSecurityType = (TextView)convertView.findViewById(R.id.wifi_cecurity_type);
                holder.icon = (ImageView)convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.wifiName.setText(wifiList.get(position).getSsid());
            holder.wifiSecurityType.setText(getString(R.string.str_devices_encryption,
                getSecurityName(wifiList.get(position).getType())));
            // The reported RSSI is negated before bucketing into three levels, 0 to 2; for example
            // a reported 50 becomes -50 dBm, which lands in the top level 2 and shows
            // connect_ap_3.
            holder.icon.setBackgroundResource(getWifiSignalLevelIcon(WifiManager.calculateSignalLevel(
                -wifiList.get(position).getRssi(), 3)));
            
            return convertView;
        }
        
        /**
         * Level 2 gives the strongest icon and 1 the middle one; every other value, including 0,
         * falls back to connect_ap_1.
         */
        private int getWifiSignalLevelIcon(int level) {
            if (level == 2) {
                return R.drawable.connect_ap_3;
                
            } else if (level == 1) {
                return R.drawable.connect_ap_2;
                
            } else {
                return R.drawable.connect_ap_1;
                
            }
        }
        
        class ViewHolder {
            TextView  wifiName;
            TextView  wifiSecurityType;
            ImageView icon;
        }
        
        /**
         * Codes compared with BLAPInfo.getType(); ConfigAPTask passes the same type code on to the
         * device unchanged.
         */
        private final int NONE      = 0;
        private final int WEP       = 1;
        private final int WPA       = 2;
        private final int WPA2      = 3;
        private final int WPA_WPA2  = 4;
        
        /**
         * Any code outside 1 to 4, as well as 0, shows as NONE.
         */
        public String getSecurityName(int type) {
            if (type == WEP) {
                return "WEP";
            } else if (type == WPA_WPA2) {
                return "WPA/WPA2";
            } else if (type == WPA) {
                return "WPA";
            } else if (type == WPA2) {
                return "WPA2";
            } else {
                return "NONE";
            }
        }
    }
    
    private void scanConfigWifi() {
        
        // Queries only when the network check passes and the connected name contains the
        // provisioning name.
        if (BLCommonUtils.checkNetwork(DeviceAPConfigActivity.this)
            && mWifiManager.getConnectionInfo().getSSID().contains(BROADLINK_SSID)) {
            BLLog.i(">>>>>>>>>>>>>>start_scan_aplist", "APScanResultListener");
            new QueryApListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        } else {
            // The prompt waits 600 ms; the isFinishing check skips it if the screen was closed in
            // the meantime.
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    BLAlert.showDilog(DeviceAPConfigActivity.this, R.string.str_common_hint,
                        R.string.str_devices_configuration_method, R.string.str_common_sure,
                        R.string.str_common_cancel, new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                // The receiver is registered before leaving for system settings,
                                // so joining the hotspot there triggers a scan when connectivity
                                // changes.
                                registerBroadcastReceiver();
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        });
                }
            }, 600);
        }
    }
    
    /**
     * Fetches the access points seen by the device and replaces the list contents with them.
     */
    class QueryApListTask extends AsyncTask<Void, Void, BLGetAPListResult> {
        
        private BLProgressDialog progressDialog;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mInConfiging = true;
            progressDialog = BLProgressDialog.createDialog(DeviceAPConfigActivity.this, null);
            progressDialog.show();
        }
        
        @Override
        protected BLGetAPListResult doInBackground(Void... params) {
            // Blocking SDK call with an 8000 ms timeout, run off the UI thread by the executor.
            return BLLet.Controller.deviceAPList(8 * 1000);
        }
        
        @Override
        protected void onPostExecute(BLGetAPListResult result) {
            super.onPostExecute(result);
            
            progressDialog.dismiss();
            
            // On a null or failed result, or a null list, the previous list stays shown unchanged
            // and no message is given.
            if (result != null && result.succeed()) {
                if (result.getList() != null) {
                    mConfigWifiList.clear();
                    mConfigWifiList.addAll(result.getList());
                    mWifiAdapter.notifyDataSetChanged();
                    
                }
            }
            
            mInConfiging = false;
        }
    }
    
    private class ConfigAPTask extends AsyncTask<String, Void, BLBaseResult> {
        
        BLProgressDialog progressDialog;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mInConfiging = true;
            progressDialog = BLProgressDialog.createDialog(DeviceAPConfigActivity.this, null);
            progressDialog.show();
        }
        
        @Override
        protected BLBaseResult doInBackground(String... params) {
            // mWlanInfo is read at run time, so it reflects the row tapped before the password was
            // confirmed.
            return BLLet.Controller.deviceAPConfig(mWlanInfo.getSsid(), params[0], mWlanInfo.getType(), null);
        }
        
        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            
            // On failure the progress dialog simply closes and the screen stays open, so the user
            // can tap the network and try again.
            mInConfiging = false;
            progressDialog.dismiss();
            
            if (result != null && result.succeed()) {
                BLCommonUtils.toastShow(DeviceAPConfigActivity.this, R.string.str_devices_configure_successfully);
                
                // Only a successful configuration closes the screen, after the success toast.
                back();
            }
        }
    }
    
    // Rescans once the phone has joined the device's provisioning hotspot
    class WifiBroadcastReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo netInfo = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            
            BLLog.i("--------------mInConfiging--------------", mInConfiging + "");
            BLLog.i("--------------LinkSSID------------------", mWifiManager.getConnectionInfo().getSSID() + "");
            
            // Ignores broadcasts while a task runs, while Wi-Fi is disconnected, or while on any
            // other network, so a scan starts only after joining the hotspot.
            if (!mInConfiging && netInfo.isConnected()
                    && mWifiManager.getConnectionInfo() != null
                    && mWifiManager.getConnectionInfo().getSSID().contains(BROADLINK_SSID)) {
                
                scanConfigWifi();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the connectivity receiver registered by the settings prompt, if there is one.
        unregisterReceiver();
    }
    
}
