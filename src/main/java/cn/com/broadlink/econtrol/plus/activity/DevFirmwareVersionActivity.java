/*
 * Shows a device's current firmware version and the list of newer versions offered by the cloud,
 * and lets the user open one version or the advanced update screen. onCreate looks the device up
 * in the cache by the INTENT_ID extra and builds the views. onResume and the check-update button
 * both call startFwVersion. That method runs a single QueryDevFwVersionTask at a time. The task
 * first reads the version from the device, or from a sub-device through its parent, and only on
 * success fetches the cloud list for that version and device type. onPostExecute copies the task's
 * list into mVersionList, which VersionAdapter reads.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLFwVersionModule;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFwVersionParser;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult;

import java.util.ArrayList;

public class DevFirmwareVersionActivity extends TitleActivity {

    private LinearLayout mServerVersionLayout;
    
    private LinearLayout mCheckUpdateBtn;

    /**
     * Device id from the INTENT_ID extra; it is passed on unchanged to both child screens.
     */
    private String mDid;
    
    private BLDeviceInfo mDeviceInfo;

    /**
     * Null until a version query succeeds, so the advanced screen receives null as INTENT_VALUE if
     * opened before then.
     */
    private String mFwVersion;

    /**
     * Backing list for VersionAdapter; its contents are replaced only on the UI thread, in
     * onPostExecute.
     */
    private ArrayList<FwVersionInfo> mVersionList = new ArrayList<FwVersionInfo>();

    private VersionAdapter mVersionAdapter;

    private ListView mVersionListView;
    
    private TextView mUpdateProgressHintView;

    private BLFwVersionModule mBLFwVersionParser;

    /**
     * Non-null only while a query runs, which keeps repeated onResume calls or taps from starting
     * a second query; onPostExecute sets it back to null.
     */
    private QueryDevFwVersionTask mQueryDevFwVersionTask;

    private TextView mFwVersionView;
    
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_firmware_version_layout);
        setBackWhiteVisible();

        mDid = getIntent().getStringExtra("INTENT_ID");
        // Later code dereferences mDeviceInfo without a null check, so the id must already be in
        // the device cache.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mDid);

        mBLFwVersionParser = new BLFwVersionParser();

        // findView has to run first because setListener and initView both use the views it
        // assigns.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mFwVersionView = (TextView) findViewById(R.id.fw_version_view);
        mUpdateProgressHintView = (TextView) findViewById(R.id.btn_checkupdate_hint);
        mVersionListView = (ListView) findViewById(R.id.version_listview);
        mServerVersionLayout = (LinearLayout) findViewById(R.id.server_version_layout);
        mCheckUpdateBtn = (LinearLayout) findViewById(R.id.btn_checkupdate);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void initView() {
        // A device with a pdid gets the firmware-version title, and one without gets the
        // software-upgrade title.
        setTitle(TextUtils.isEmpty(mDeviceInfo.getPdid()) ? R.string.str_common_software_upgrade
                : R.string.firmware_version);
        mServerVersionLayout.setVisibility(View.VISIBLE);
        mCheckUpdateBtn.setVisibility(View.VISIBLE);
        mVersionAdapter = new VersionAdapter();
        mVersionListView.setAdapter(mVersionAdapter);

    }

    private void setListener() {

        mVersionListView.setOnItemClickListener(new OnSingleItemClickListener() {
            
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(DevFirmwareVersionActivity.this, DevFirmwareVersionInfoActivity.class);
                intent.putExtra("INTENT_ID", mDid);
                // The row position indexes mVersionList directly, matching getItemId, which
                // returns the position itself.
                intent.putExtra("INTENT_OBJECT", mVersionList.get(position));
                startActivity(intent);
                
            }
        });
        mCheckUpdateBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                startFwVersion();
            }
        });
        // The advanced update (a firmware URL typed or scanned) starts from the title bar.
        setRightWhitTextBtnOnClickListener(getString(R.string.pro_setting), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ID", mDid);
                intent.putExtra("INTENT_VALUE", mFwVersion);
                intent.setClass(DevFirmwareVersionActivity.this, DevFirmwareAdvancedUpdateActivity.class);
                startActivity(intent);
            }
        });
    }

    private void startFwVersion() {
        // If a query is already running the call does nothing, so the spinner and hint are set
        // only once per query.
        if (mQueryDevFwVersionTask == null) {
            mQueryDevFwVersionTask = new QueryDevFwVersionTask();
            // Runs on the application's FULL_TASK_EXECUTOR rather than the default AsyncTask
            // executor.
            mQueryDevFwVersionTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            
            mProgressBar.setVisibility(View.VISIBLE);
            mUpdateProgressHintView.setText(R.string.str_check_for_updating);
        }
    }

    private class VersionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mVersionList.size();
        }

        @Override
        public FwVersionInfo getItem(int position) {
            return mVersionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.firmware_version_list_item_layout, null);
                holder.updateTime = (TextView) view.findViewById(R.id.update_time);
                holder.version = (TextView) view.findViewById(R.id.version);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            holder.updateTime.setText(getItem(position).getDate());
            // For example, a stored version of "42" is shown as "v42".
            holder.version.setText("v" + getItem(position).getVersion());

            return view;
        }

        class ViewHolder {

            TextView updateTime;
            TextView version;
        }
    }

    private class QueryDevFwVersionTask extends AsyncTask<Void, Void, BLFirmwareVersionResult> {

        /**
         * Filled on the background thread and read only in onPostExecute, which AsyncTask runs
         * after doInBackground returns; it stays empty if the device query fails.
         */
        private ArrayList<FwVersionInfo> versionList = new ArrayList<FwVersionInfo>();
        
        public ArrayList<FwVersionInfo> getVersionList() {
            return versionList;
        }
        
        public void setVersionList(ArrayList<FwVersionInfo> versionList) {
            this.versionList = versionList;
        }

        @Override
        protected BLFirmwareVersionResult doInBackground(Void... params) {
            // For a sub-device, pdid holds the parent id and subdid the device's own id; without a
            // pdid, pdid holds the device's own did and subdid is null.
            String pdid = TextUtils.isEmpty(mDeviceInfo.getPdid()) ? mDeviceInfo.getDid() : mDeviceInfo.getPdid();
            String subdid = TextUtils.isEmpty(mDeviceInfo.getPdid()) ? null : mDeviceInfo.getDid();

            // 先请求设备固件版本
            BLFirmwareVersionResult fwVersionResult = null;
            // A plain device is queried through the firmware module; a sub-device is queried
            // through the SDK using the parent and child ids.
            if (TextUtils.isEmpty(subdid)) {
                fwVersionResult = mBLFwVersionParser.queryFwVersion(pdid);
            } else {
                fwVersionResult = BLLet.Controller.devSubDevVersion(pdid, subdid, null);
            }

            // 再根据固件版本去请求升级列表
            if (fwVersionResult != null && fwVersionResult.succeed()) {
                int deviceType = 0;
                // When the stored device type is 0, the type is derived from characters 24 to 27
                // of the pid via BLCommonUtils.hexto10, so the pid must be at least 28 characters
                // long.
                if (mDeviceInfo.getDeviceType() == 0) {
                    deviceType = (int) BLCommonUtils.hexto10(mDeviceInfo.getPid().substring(24, 28));
                } else {
                    deviceType = mDeviceInfo.getDeviceType();
                }
                // The cloud list is requested with the version the device just reported, so it is
                // only fetched after a successful device query.
                versionList = mBLFwVersionParser.queryCloudFwVersion(DevFirmwareVersionActivity.this, fwVersionResult.getVersion(), deviceType);
            }
            // Only the device result is returned; the cloud list reaches the UI through the
            // versionList field.
            return fwVersionResult;
        }

        @Override
        protected void onPostExecute(BLFirmwareVersionResult result) {
            super.onPostExecute(result);
            // The guard is cleared before the finishing check, so a later startFwVersion can run
            // even if this result is dropped.
            mQueryDevFwVersionTask = null;
            if (isFinishing()) {
                return;
            }
            mProgressBar.setVisibility(View.GONE);
            mUpdateProgressHintView.setText(R.string.str_check_for_update);
            // A null result shows a generic network error, a failed one shows the message for its
            // status code, and only a successful one updates the screen.
            if (result == null) {
                BLCommonUtils.toastShow(DevFirmwareVersionActivity.this, R.string.str_err_network);
            } else if (result != null && !result.succeed()) {
                BLCommonUtils.toastShow(DevFirmwareVersionActivity.this, BLNetworkErrorMsgUtils.codeMessage(
                        DevFirmwareVersionActivity.this, result.getStatus()));
            } else if (result != null && result.succeed()) {
                mFwVersion = result.getVersion();
                mFwVersionView.setText("v" + mFwVersion);

                // The contents are replaced in place so the adapter keeps reading the same list
                // object.
                mVersionList.clear();
                mVersionList.addAll(versionList);
                mVersionAdapter.notifyDataSetChanged();
                // With no newer versions the server-version area is hidden but keeps its layout
                // space, because INVISIBLE is used rather than GONE.
                if (mVersionList.isEmpty()) {
                    mServerVersionLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen, for example after an update in the info screen, queries
        // again so the shown version is refreshed.
        startFwVersion();
    }
}
