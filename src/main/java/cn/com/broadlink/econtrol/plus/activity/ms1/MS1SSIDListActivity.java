/*
 * Shows the Wi-Fi networks stored on a device and lets the user add, edit or delete them. The list
 * comes from the "INTENT_ACTION" extra, or is queried from the device with "get-networkinfo" when
 * that extra is absent. mM1GetAPInfoReslut holds the device's list, and mApList is a copy that
 * backs the adapter. initView rebuilds mApList from mM1GetAPInfoReslut. Add and edit open
 * MS1SSIDEditActivity with request code 1, and its result replaces the stored list. Deletion sends
 * the full list minus one entry with "set-networkinfo" and updates local state only on success.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1APInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BaseCommandParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1GetAPInfoReslut;
import cn.com.broadlink.econtrol.plus.http.data.MS1SaveSSOIDParam;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MS1SSIDListActivity extends TitleActivity {

    private TextView         mCurrentInfoView;

    private ListView         mWifiListView;

    /**
     * The adapter's backing list; it is refilled in place, never reassigned, so the adapter keeps
     * seeing it.
     */
    private List<MS1APInfo>  mApList = new ArrayList<MS1APInfo>();

    private WifiAdapter      mWifiAdapter;

    private MS1GetAPInfoReslut mM1GetAPInfoReslut;

    // 设备信息
    public BLDeviceInfo      mDeviceInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1_ssid_list_layout);
        setTitle(R.string.wifi_link);
        setBackWhiteVisible();
        mM1GetAPInfoReslut = (MS1GetAPInfoReslut) getIntent().getSerializableExtra(
                "INTENT_ACTION");
        findView();
        setListener();
        // The adapter exists before the query is sent, so the query callback's initView can notify
        // it.
        mWifiAdapter = new WifiAdapter(this, mApList);
        mWifiListView.setAdapter(mWifiAdapter);

        // 获取设备信息
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra(
                "INTENT_DEVICE");
        if(mM1GetAPInfoReslut == null){
            queryLinkSSID();
        } else {
            initView();
        }
    }

    private void findView() {
        mCurrentInfoView = (TextView) findViewById(R.id.current_ssid_view);
        mWifiListView = (ListView) findViewById(R.id.wifi_listview);

    }

    private void setListener() {

        setRightButtonOnClickListener(R.drawable.m1_add, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if(mM1GetAPInfoReslut == null){
                    // The device's list never came, and a save would replace the stored networks.
                    BLCommonUtils.toastShow(MS1SSIDListActivity.this, R.string.err_network);
                } else if(mApList.size() < 3){
                    Intent skipIntent = new Intent();
                    skipIntent.putExtra("INTENT_ARRAY", mM1GetAPInfoReslut);
                    skipIntent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    skipIntent.setClass(MS1SSIDListActivity.this, MS1SSIDEditActivity.class);
                    // No index is passed, so the edit screen starts in add mode.
                    startActivityForResult(skipIntent, 1);
                } else {
                    BLCommonUtils.toastShow(MS1SSIDListActivity.this, R.string.max_three_ssid);
                }
            }
        });

        mWifiListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position,
                    long arg3) {
                // Only entries with status 0 offer deletion. Long-pressing others does nothing,
                // but the event is still consumed by returning true.
                if(mApList.get(position).getConstatus() == 0){
                    BLAlert.showDilog(MS1SSIDListActivity.this, R.string.str_common_hint, R.string.delete_hint, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                        
                        @Override
                        public void onPositiveClick() {
                            deleteSSID(position);
                        }
                    });
                }
                return true;
            }
        });

    }
    
    /**
     * Works on a copy of the device list, so nothing local changes unless the device accepts the
     * new list.
     */
    private void deleteSSID(final int position){
        final List<MS1APInfo> ms1APInfoList = new ArrayList<MS1APInfo>();
        ms1APInfoList.addAll(mM1GetAPInfoReslut.getNetworkinfo());
        // position matches mM1GetAPInfoReslut because initView copies that list into mApList in
        // the same order. For example, deleting position 0 of [A, B, C] sends [B, C].
        ms1APInfoList.remove(position);
        
        MS1SaveSSOIDParam ms1SaveSSOIDParam = new MS1SaveSSOIDParam();
        ms1SaveSSOIDParam.setCommand("set-networkinfo");
        ms1SaveSSOIDParam.setNetworkinfo(ms1APInfoList);
     
        MS1BoundUnit.getInstance(this).setSSID(this, mDeviceInfo.getDid(), ms1SaveSSOIDParam, new MS1BoundUnit.MS1ControlCallBack() {
            
            @Override
            public <T> void success(T data) {
                // mApList and the stored result are both replaced, so a later add or delete starts
                // from the confirmed list.
                mApList.clear();
                mApList.addAll(ms1APInfoList);
                mM1GetAPInfoReslut.setNetworkinfo(ms1APInfoList);
                mWifiAdapter.notifyDataSetChanged();
            }
            
            @Override
            public <T> void onfailed(T err) {
                BLCommonUtils.toastShow(MS1SSIDListActivity.this, R.string.err_network);
            }
        });
    }

    private void queryLinkSSID() {
        MS1BaseCommandParam cmd = new MS1BaseCommandParam();
        cmd.setCommand("get-networkinfo");


        // mDeviceInfo must already be set, since its did addresses the query.
        MS1BoundUnit.getInstance(this).querySSID(this, mDeviceInfo.getDid(), cmd, new MS1BoundUnit.MS1ControlCallBack() {
            
            @Override
            public <T> void success(T data) {
               // The response is parsed as JSON from data.toString(). A null parse result leaves
               // the list unchanged, and a failed query shows a network error.
               Gson gson = new Gson();
               MS1GetAPInfoReslut result = gson.fromJson(data.toString(), MS1GetAPInfoReslut.class);
               if(result != null){
                   // The stored result is replaced only on a non-null parse, which enables the add
                   // button's path.
                   mM1GetAPInfoReslut = result;
                   initView();
               }
            }
            
            @Override
            public <T> void onfailed(T err) {   
                BLCommonUtils.toastShow(MS1SSIDListActivity.this, R.string.err_network);
            }
        });
     
    }
    
    /**
     * Requires mM1GetAPInfoReslut to be non-null. It is called only after the result is set from
     * the intent, the query or the edit screen.
     */
    private void initView(){
        mApList.clear();
        mApList.addAll(mM1GetAPInfoReslut.getNetworkinfo());
        mWifiAdapter.notifyDataSetChanged();

        // The first entry with status 1 labels the current network. If none has status 1, the
        // label keeps its earlier text.
        for(MS1APInfo info : mApList){
            if(info.getConstatus() == 1){
                mCurrentInfoView.setText(info.getSsid());
                break;
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            // The edit screen always attaches "INTENT_ARRAY" when it returns RESULT_OK, so data
            // carries the new list.
            mM1GetAPInfoReslut = (MS1GetAPInfoReslut) data.getSerializableExtra("INTENT_ARRAY");
            initView();
        }
    }

    /**
     * Inner class, so rows can read mM1GetAPInfoReslut and mDeviceInfo and start the edit screen.
     */
    class WifiAdapter extends ArrayAdapter<MS1APInfo> {

        private class ViewHolder {
            TextView  ssidView;
            ImageView ssidDetailsView;
        }

        public WifiAdapter(Context context, List<MS1APInfo> wifiList) {
            // Resource ids of 0 are passed because getView inflates and fills its own layout.
            super(context, 0, 0, wifiList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder;
            // Rows are recycled. A new view stores its children in a ViewHolder tag, and reused
            // views read them back.
            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.ms1_wifi_ssid_layout, null);
                holder.ssidView = (TextView) view.findViewById(R.id.ssid_view);
                holder.ssidDetailsView = (ImageView) view.findViewById(R.id.wifi_details);
                view.setTag(holder);
            } else {
                view = (View) convertView;
                holder = (ViewHolder) view.getTag();
            }
            holder.ssidView.setText(getItem(position).getSsid());
            // The detail button is shown only for status-0 entries. Its visibility and listener
            // are set on every bind because recycled rows may have held another entry.
            if (getItem(position).getConstatus() == 0) {
                holder.ssidDetailsView.setVisibility(View.VISIBLE);
                holder.ssidDetailsView.setOnClickListener(new OnSingleClickListener() {
                    
                    @Override
                    public void doOnClick(View v) {
                        Intent skipIntent = new Intent();
                        skipIntent.putExtra("INTENT_ARRAY", mM1GetAPInfoReslut);
                        // The entry and its index are passed, so the edit screen replaces that
                        // slot rather than adding a new one.
                        skipIntent.putExtra("INTENT_ACTION", (Serializable) getItem(position));
                        skipIntent.putExtra("INTENT_INDEX", position);
                        skipIntent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        skipIntent.setClass(MS1SSIDListActivity.this, MS1SSIDEditActivity.class);
                        startActivityForResult(skipIntent, 1);
                    }
                });
            } else {
                holder.ssidDetailsView.setVisibility(View.GONE);
            }

            return view;
        }
    }

}
