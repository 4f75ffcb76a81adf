/*
 * Looks for new sub-devices behind a gateway (`mDeviceInfo`) that match the chosen product pid,
 * then adds one of them. A Timer runs FindDeviceTimerTask on its own thread every 3 s. Each run
 * puts the gateway into add mode until that succeeds, queries and filters the new-device list, and
 * posts the result to the UI thread. The first-phase task decides by elapsed time whether to add
 * the single match, list several for the user, or end the scan. Listing starts a second-phase
 * timer that keeps the list fresh. Adding runs AddSubDevTask behind a progress dialog and opens
 * AddModuleCommActivity on success. The data view's visibility tells onResume whether to restart
 * the scan.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLGetwayAddSubDevModule;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLGetwayAddSubDevPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.BLBaseResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SubDevConfigActivity extends TitleActivity {

    private ProductInfoResult.ProductDninfo mProductinfo;
    private BLDeviceInfo mDeviceInfo;

    private LinearLayout mDataView;
    private LinearLayout mLoadingView;
    /**
     * Passed as the configuration type to the statistics upload and to the error page.
     */
    public static final int CONFIG_SUBDEV = 15;
    private BLRoomInfo mRoomInfo;
    private ListView mDeviceListView;
    private TextView mSelectTipView;
    private ProgressBar mProgressBar;
    /**
     * Reset by each initData, and used by FindDeviceTimerTask to measure how long the current scan
     * has run.
     */
    private Long mStartTime;
    private boolean mInAddDev = false;
    private DeviceAdapter mDeviceAdapter;
    /**
     * Written only on the UI thread, from the task's posted Runnable. DeviceAdapter holds this
     * same list, so notifyDataSetChanged shows its new contents.
     */
    private List<BLDNADevice> mDeviceList = new ArrayList<BLDNADevice>();
    private BLGetwayAddSubDevModule mBLGetwayAddSubDevPresenter;
    private Timer mFindDeviceTimer;
    private FindDeviceTimerTask mFindDeviceTimerTask;
    /**
     * Stays true until intoAddSubDev succeeds, so every timer tick retries entering add mode until
     * then.
     */
    private boolean mIsNeedIntoSub = true;
    /**
     * Set by stopTimer. A first-phase result posted after the stop then skips FirstScanDevice,
     * because Timer.cancel does not halt a run already in progress.
     */
    private boolean mIsStopScan = false;
    private BLProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sub_dev_config_layout);

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");

        mBLGetwayAddSubDevPresenter = new BLGetwayAddSubDevPresenter(this);

        findView();

        setListener();

        initView();

    }

    private void findView() {
        mDeviceListView = (ListView) findViewById(R.id.device_listview);

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mSelectTipView = (TextView) findViewById(R.id.select_tip);
        mLoadingView = (LinearLayout) findViewById(R.id.loadingView);
        mDataView = (LinearLayout) findViewById(R.id.data_view);
    }

    private void setListener() {

        mDeviceListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                BLDNADevice device = mDeviceList.get(position);
                toPage(device, true);
            }

        });
    }

    private void initView() {
        String title = getResources().getString(R.string.str_common_add) +
                " " + mProductinfo.getModel();
        setTitle(title);

        setBackVisible(R.string.str_common_cancel, -1, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A visible data view means the user is choosing from the list, so it is kept. Otherwise
        // the scan restarts from scratch: on first start, or on return after an automatic add or
        // the error page, since both hide the data view.
        if (mDataView.getVisibility() != View.VISIBLE) {
            stopTimer();
            mDeviceList.clear();
            mIsStopScan = false;
            initData();
        }
    }

    private void initData() {
        mLoadingView.setVisibility(View.VISIBLE);
        mDataView.setVisibility(View.GONE);
        mFindDeviceTimer = new Timer();
        mIsNeedIntoSub = true;
        mFindDeviceTimerTask = new FindDeviceTimerTask(true);
        mStartTime = System.currentTimeMillis();
        // With no delay, the first query runs at once and later ones follow every 3 s.
        mFindDeviceTimer.schedule(mFindDeviceTimerTask, 0, 3000);
    }

    private void intoSubdev() {
        // Scanning is stopped before the gateway is asked to enter add mode. This runs on the
        // timer thread.
        BLLet.Controller.subDevScanStop(mDeviceInfo.getDid());
        BLBaseResult response = mBLGetwayAddSubDevPresenter.intoAddSubDev(mDeviceInfo.getDid(),
                mProductinfo != null ? mProductinfo.getPid() : null);
        if (response.succeed()) {
            mIsNeedIntoSub = false;
        }

    }

    private void toPage(BLDNADevice devInfo, boolean isSucess) {

        // Every call reports to statistics, including the user's taps in the list and the failure
        // path.
        BLAppDataUploadUtils.DeviceCfg.onConfig(mProductinfo.getPid(), CONFIG_SUBDEV, isSucess);
        if (isSucess) {
            new AddSubDevTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, devInfo);
        } else {
            Intent newIntent = new Intent();
            newIntent.setClass(SubDevConfigActivity.this, ConfigErrorActivity.class);
            newIntent.putExtra("INTENT_OBJECT", mProductinfo);
            newIntent.putExtra("INTENT_ROOM", mRoomInfo);
            newIntent.putExtra("INTENT_CONFIG_TYPE", CONFIG_SUBDEV);
            newIntent.putExtra("INTENT_ACTION", 4);
            startActivity(newIntent);

        }

    }

    private void showDeviceList() {
        // Returning early keeps an existing list and adapter; this is how a failed add goes back
        // to the list.
        if (mDataView.getVisibility() == View.VISIBLE) {
            return;
        }
        mLoadingView.setVisibility(View.GONE);
        mDataView.setVisibility(View.VISIBLE);
        mSelectTipView.setVisibility(View.VISIBLE);
        // INVISIBLE, not GONE, keeps the layout from shifting when the refresh spinner comes and
        // goes.
        mProgressBar.setVisibility(View.INVISIBLE);
        mDeviceAdapter = new DeviceAdapter(SubDevConfigActivity.this, mDeviceList);
        mDeviceListView.setAdapter(mDeviceAdapter);
    }

    private void stopTimer() {
        mIsStopScan = true;
        if (mFindDeviceTimer != null) {
            // A cancelled Timer cannot schedule again, so it is dropped, and any restart creates a
            // new one.
            mFindDeviceTimer.cancel();
            mFindDeviceTimer = null;
        }

        if (mFindDeviceTimerTask != null) {
            mFindDeviceTimerTask.cancel();
            mFindDeviceTimerTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        stopTimer();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The SDK's scan stop is issued on a new thread, so onDestroy does not wait for it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                BLLet.Controller.subDevScanStop(mDeviceInfo.getDid());
            }
        }).start();
        super.onDestroy();
    }

    private class AddSubDevTask extends AsyncTask<BLDNADevice, Void, BLBaseResult> {

        /**
         * Kept from doInBackground so onPostExecute can pass the chosen device to the next screen.
         */
        private BLDNADevice mSubDevInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(SubDevConfigActivity.this, null);
            mProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(BLDNADevice... params) {
            mSubDevInfo = params[0];
            // A null result is treated in onPostExecute as a network error.
            return mBLGetwayAddSubDevPresenter.addSubDevToGetway(mDeviceInfo.getDid(), mSubDevInfo);

        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);

            // Nothing is shown if the activity is finishing; onDestroy dismisses the dialog then.
            if (!isFinishing()) {
                mProgressDialog.dismiss();
                if (result == null) {
                    BLCommonUtils.toastShow(SubDevConfigActivity.this, R.string.str_err_network);/*网络错误，请稍候重试*/
                    showDeviceList();
                } else if (!result.succeed()) {
                    showDeviceList();
                    // Status -90001 gets its own hint string. Any other failure status is turned
                    // into text by BLNetworkErrorMsgUtils.
                    if (result.getStatus() == -90001) {
                        BLCommonUtils.toastShow(SubDevConfigActivity.this, R.string.str_add_16_sub_dev_hint);
                    } else {
                        BLCommonUtils.toastShow(SubDevConfigActivity.this, BLNetworkErrorMsgUtils.codeMessage(SubDevConfigActivity.this, result.getStatus()));
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(SubDevConfigActivity.this, AddModuleCommActivity.class);
                    intent.putExtra("INTENT_MODEL", mProductinfo);
                    intent.putExtra("INTENT_DEVICE", mSubDevInfo);
                    // Tells the next activity, by class name, which screen it came from.
                    intent.putExtra("INTENT_NAME", SubDevConfigActivity.class.getName());
                    startActivity(intent);
                }
            }
        }

    }

    private class FindDeviceTimerTask extends TimerTask {

        /**
         * Written on the timer thread and read by FirstScanDevice on the UI thread, hence
         * volatile.
         */
        private volatile long useTime;
        private boolean isFirstUse = false;
        /**
         * Each task has its own buffer, filled on the timer thread and copied into mDeviceList on
         * the UI thread.
         */
        private List<BLDNADevice> deviceList = new ArrayList<BLDNADevice>();

        public FindDeviceTimerTask(boolean isFirst) {
            this.isFirstUse = isFirst;
        }

        @Override
        public void run() {

            // The second phase shows the spinner and waits 1 s before querying, so each refresh is
            // visible to the user.
            if (!isFirstUse) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                });

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (mIsNeedIntoSub) {
                intoSubdev();
            }

            // Elapsed time is taken before the query. With ticks about 3 s apart, the first tick
            // that can reach the 6 s window comes around 6 s, and the scan ends on the first tick
            // at or past 20 s.
            useTime = System.currentTimeMillis() - mStartTime;
            BLSubDevListResult devListResult = mBLGetwayAddSubDevPresenter.queryNewSubDevList(mDeviceInfo.getDid(), mProductinfo.getPid());
            // A failed or empty query leaves the buffer as it was, so the UI gets the previous
            // result again rather than an empty list.
            if (devListResult != null && devListResult.succeed()
                    && devListResult.getData() != null && devListResult.getData().getList() != null) {
                if (mProductinfo != null) {
                    deviceList.clear();
                    for (BLDNADevice device : devListResult.getData().getList()) {
                        // Only devices whose pid exactly equals the chosen product's pid are kept.
                        if (device.getPid().equals(mProductinfo.getPid())) {
                            deviceList.add(device);
                        }
                    }
                }
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    mDeviceList.clear();
                    mDeviceList.addAll(deviceList);
                    // A first-phase task that has not been stopped goes to FirstScanDevice.
                    // Anything else only refreshes an already shown list.
                    if (isFirstUse && !mIsStopScan) {
                        FirstScanDevice();
                    } else {
                        if (mDataView.getVisibility() == View.VISIBLE) {
                            mProgressBar.setVisibility(View.INVISIBLE);
                            // The adapter is non-null here, because the data view is made visible
                            // only together with creating it.
                            mDeviceAdapter.notifyDataSetChanged();
                        }

                    }

                }
            });
        }

        // Between 6s and 20s: one device is added directly, several are listed; after 20s the scan ends
        private void FirstScanDevice() {
            // Under 6 s, or between 6 and 20 s with no match, nothing happens and the next tick
            // decides again.
            if (useTime >= 6 * 1000 && useTime < 20 * 1000) {
                if (mDeviceList.size() == 1) {
                    stopTimer();
                    mLoadingView.setVisibility(View.GONE);
                    mDataView.setVisibility(View.GONE);
                    // The data view is hidden, so onResume restarts the scan when the user
                    // returns.
                    toPage(mDeviceList.get(0), true);

                } else if (mDeviceList.size() > 1) {
                    stopTimer();
                    mLoadingView.setVisibility(View.GONE);
                    mDataView.setVisibility(View.VISIBLE);
                    mSelectTipView.setVisibility(View.VISIBLE);
                    mDeviceAdapter = new DeviceAdapter(SubDevConfigActivity.this, mDeviceList);
                    mDeviceListView.setAdapter(mDeviceAdapter);
                    mDeviceAdapter.notifyDataSetChanged();

                    // stopTimer cancelled the old Timer, which cannot take new tasks, so the
                    // second phase needs a fresh one.
                    mFindDeviceTimer = new Timer();
                    mProgressBar.setVisibility(View.VISIBLE);
                    mIsStopScan = false;
                    mFindDeviceTimerTask = new FindDeviceTimerTask(false);
                    mFindDeviceTimer.schedule(mFindDeviceTimerTask, 3000, 3000);
                }
            } else if (useTime >= 20 * 1000) {
                stopTimer();
                mLoadingView.setVisibility(View.GONE);
                mDataView.setVisibility(View.GONE);
                if (mDeviceList.size() == 0) {
                    // No matching device in 20 s leads to the error page through toPage's failure
                    // path.
                    toPage(null, false);
                } else {
                    // Devices that first appear at or after 20 s skip the list, and the first one
                    // is added directly.
                    toPage(mDeviceList.get(0), true);
                }

            }
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        private TextView deviceNameView;
        private ImageView deviceImageView;
        private View divideView;
    }

    private class DeviceAdapter extends BaseAdapter {

        private List<BLDNADevice> mList = new ArrayList<BLDNADevice>();
        private LayoutInflater mInflater;

        public DeviceAdapter(Context context, List deviceList) {
            mInflater = LayoutInflater.from(context);
            // The adapter keeps the caller's list reference, not a copy, so changes to mDeviceList
            // show up on the next notify.
            mList = deviceList;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.ihg_device_list_item_layout, null);
                viewHolder.deviceNameView = (TextView) convertView.findViewById(R.id.device_name);
                viewHolder.deviceImageView = (ImageView) convertView.findViewById(R.id.device_icon);
                viewHolder.divideView = convertView.findViewById(R.id.divid_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The last row hides its divider, and every other row shows one.
            if (position == getCount() - 1) {
                viewHolder.divideView.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.divideView.setVisibility(View.VISIBLE);
            }
            // Each row shows the product's model and icon, not per-device data; every listed
            // device has the same pid.
            viewHolder.deviceNameView.setText(mProductinfo.getModel());
            BLImageLoaderUtils.getInstence(SubDevConfigActivity.this).displayImage(BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()), viewHolder.deviceImageView, null);

            return convertView;
        }
    }

}
