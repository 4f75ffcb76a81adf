/*
 * Lists devices handed over through the intent after network configuration and lets the user add
 * or identify each one. Every row's add button starts a DeviceConfigTask with the room and product
 * info from the same intent. Rows whose device profile is in the RM or SP category also show an
 * identify button, which runs IdentifyDevTask on the application executor. That task registers the
 * device with the SDK controller, sends a visible command, then unregisters it. The progress
 * dialog field is shared: IdentifyDevTask creates and dismisses it, and onDestroy dismisses it if
 * the activity ends first.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.DeviceConfigTask;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceConfigDevListActivity extends TitleActivity {

    private ListView mDevListView;

    private BLRoomInfo                mRoomInfo;
    private ProductInfoResult.ProductDninfo mProductinfo;
    /**
     * The empty list only exists until onCreate, which replaces it with the INTENT_ARRAY extra.
     * The adapter is then built directly on that list.
     */
    private List<BLDNADevice> mConfigSuccDevList = new ArrayList<BLDNADevice>();
    /**
     * Each identify run creates a new dialog and overwrites this reference. onPostExecute and
     * onDestroy therefore act on the latest dialog only.
     */
    private BLProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_devices_device_configuration_list);
        setContentView(R.layout.dev_config_dev_list_layout);
        setBackWhiteVisible();

        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mConfigSuccDevList = (List<BLDNADevice>) getIntent().getSerializableExtra("INTENT_ARRAY");

        findView();

        mDevListView.setAdapter(new DevListAdapter(this, mConfigSuccDevList));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the case where an identify task is still running when the activity is destroyed;
        // onPostExecute skips the dismiss once the activity is finishing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void findView() {
        mDevListView = (ListView) findViewById(R.id.dev_listView);
    }

    private class DevListAdapter extends ArrayAdapter<BLDNADevice> {

        public DevListAdapter(Context context, List<BLDNADevice> devList) {
            super(context, 0, devList);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.device_config_item_layout, null);
                viewHolder.devNameView = (TextView) convertView.findViewById(R.id.device_name_view);
                viewHolder.devMacView = (TextView) convertView.findViewById(R.id.device_mac_view);
                viewHolder.identifyBtn = (Button) convertView.findViewById(R.id.btn_identify);
                viewHolder.addBtn = (Button) convertView.findViewById(R.id.btn_add);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // data
            viewHolder.devMacView.setText(getItem(position).getMac());
            viewHolder.devNameView.setText(getItem(position).getName());
            // Listeners are set again on every bind because recycled rows would otherwise keep
            // listeners that capture an older position.
            viewHolder.addBtn.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    configSuccessDev(getItem(position));
                }
            });
            viewHolder.identifyBtn.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    new IdentifyDevTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, getItem(position));
                }
            });
            // Resetting to INVISIBLE first matters because a recycled row may still be visible
            // from an RM or SP device. A device with no profile or another category keeps it
            // hidden.
            viewHolder.identifyBtn.setVisibility(View.INVISIBLE);
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(getItem(position).getPid());
            if (profileInfo != null && (BLDevSrvConstans.isRMCategory(profileInfo.getSrvs()) || BLDevSrvConstans.isSPCategory(profileInfo.getSrvs()))) {
                viewHolder.identifyBtn.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView devNameView;
            TextView devMacView;
            Button   identifyBtn;
            Button   addBtn;
        }
    }

    /**
     * Records a "config_dev" click event with the device did before the configuration task starts.
     */
    private void configSuccessDev(BLDNADevice device) {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put("did", device.getDid());
        BLAppStatsticUtils.setEventOnClick("config_dev", eventMap);

        new DeviceConfigTask(this, mRoomInfo, mProductinfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, device);
    }

    private class IdentifyDevTask extends AsyncTask<BLDNADevice, Void, BLBaseResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(DeviceConfigDevListActivity.this, null);
            mProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(BLDNADevice... params) {

            // Only the first device passed to execute is used.
            BLDNADevice device = params[0];

            BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(device.getPid());
            // Without a profile nothing is sent and the task returns null.
            if (devProfileInfo != null) {
                // The device is added to the SDK controller so dnaCtrl can reach it. The
                // one-second sleep gives that registration time before the first command, and the
                // device is removed again afterwards on both branches.
                BLLet.Controller.addDevice(device);
                SystemClock.sleep(1000);
                // SP is tested before RM, so a profile matching both takes this branch. Power is
                // set to 1 then 0 so the device visibly toggles. The first command's result is
                // ignored and only the off command's result is returned.
                if (BLDevSrvConstans.isSPCategory(devProfileInfo.getSrvs())) {
                    BLStdControlParam param = BLDevCtrDataUtils.pwrSet(1);
                    BLLetWrapperUtil.dnaCtrl(device.getPid(), device.getDid(), null, param);

                    param = BLDevCtrDataUtils.pwrSet(0);
                    BLBaseResult result = BLLetWrapperUtil.dnaCtrl(device.getPid(), device.getDid(), null, param);
                    BLLet.Controller.removeDevice(device.getDid());
                    return result;
                } else if (BLDevSrvConstans.isRMCategory(devProfileInfo.getSrvs())) {
                    String key = "2600240009000acd070004be07750b130700018007000b2e08000769090004740810092009000d0500000000";
                    BLStdControlParam param = BLDevCtrDataUtils.rmIrControl(key);
                    BLLetWrapperUtil.dnaCtrl(device.getPid(), device.getDid(), null, param);
                }
                BLLet.Controller.removeDevice(device.getDid());
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // The dialog is not dismissed here once the activity is finishing; onDestroy
            // dismisses it then.
            if(isFinishing()){
                return;
            }
            mProgressDialog.dismiss();
        }
    }
}
