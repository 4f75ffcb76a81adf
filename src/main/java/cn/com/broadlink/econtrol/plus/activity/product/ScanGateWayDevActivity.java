/*
 * Polls the device manager's local device list for devices of one product, then either configures
 * a found device at once or lets the user pick one. Whenever the screen resumes without its picker
 * list showing, it clears the list and starts a Timer task that runs every 3 seconds. That task
 * keeps devices that match the product pid and are not already added, unless they are flagged as
 * new config. The first scan decides by elapsed time and count: one device is configured, several
 * open a picker kept current by a second timer, and past 20 seconds the first device is used, or
 * an error page opens if there is none. stopTimer and mIsStopScan keep a late tick from deciding
 * again.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Context;
import android.content.Intent;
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
import cn.com.broadlink.econtrol.plus.common.app.DeviceConfigTask;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanGateWayDevActivity extends TitleActivity {

    /**
     * Changed only on the UI thread, in onResume and in Runnables posted by the timer task; the
     * picker adapter wraps this same object.
     */
    private List<BLDNADevice>       mDeviceList             = new ArrayList<BLDNADevice>();

    /**
     * dids that queryAddFamilyDevList returns for the devices currently seen. It is reassigned on
     * the timer thread each tick and read there by isMatchingDevice.
     */
    private List<String>            mConfigDevList          = new ArrayList<String>();

    private ListView                mDeviceListView;

    private DeviceAdapter           mDeviceAdapter;

    private LinearLayout            mLoadingView;

    private LinearLayout            mDataView;

    private ProgressBar             mProgressBar;

    private TextView                mSelectTipView;

    private Timer                   mFindDeviceTimer;

    private FindDeviceTimerTask     mFindDeviceTimeTask;

    /**
     * Set when a scan starts; each tick measures elapsed time from it.
     */
    private Long                    mStartTime;

    private ProductInfoResult.ProductDninfo mProductinfo;

    private BLRoomInfo              mRoomInfo;

    /**
     * Config type passed to the upload report and to ConfigErrorActivity.
     */
    public static final int         CONFIG_ETHRENT          = 14;

    /**
     * Set by stopTimer and cleared when a scan starts or the picker refresh begins. The posted
     * Runnable checks it so that a first-scan result landing after a stop does not make a second
     * decision.
     */
    private boolean                 mIsStopScan             = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_gate_way_layout);
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");

        findView();
        initView();
        setListener();
    }

    private void findView() {
        mDeviceListView = (ListView) findViewById(R.id.device_listview);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mSelectTipView = (TextView) findViewById(R.id.select_tip);
        mLoadingView = (LinearLayout) findViewById(R.id.loadingView);
        mDataView = (LinearLayout) findViewById(R.id.data_view);
    }

    private void initView() {
        
        setTitle(getResources().getString(R.string.str_common_add) + " " + mProductinfo.getModel());
        
        setBackVisible(R.string.str_common_cancel, -1, 0);
    }

    /**
     * Shows the loading view and starts the first scan. The first tick runs at once and later
     * ticks every 3000 ms, measured from the mStartTime set just before.
     */
    private void initData() {
        mLoadingView.setVisibility(View.VISIBLE);
        mDataView.setVisibility(View.GONE);
        mFindDeviceTimer = new Timer();
        mFindDeviceTimeTask = new FindDeviceTimerTask(true);
        mStartTime = System.currentTimeMillis();
        mFindDeviceTimer.schedule(mFindDeviceTimeTask, 0, 3000L);
    }

    private void setListener() {
        mDeviceListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map straight onto mDeviceList, which the adapter also shows; there is
                // no header or footer row.
                BLDNADevice device = (BLDNADevice) mDeviceList.get(position);
                toPage(device, true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so this starts the first scan. When the user returns
        // while the picker list is shown, the list and its refresh timer are left as they are;
        // otherwise any old timer is cancelled and the scan restarts from an empty list.
        if (mDataView.getVisibility() != View.VISIBLE) {
            stopTimer();
            mDeviceList.clear();
            mIsStopScan = false;
            initData();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    class ViewHolder {
        private ImageView deviceImageView;
        private TextView  deviceNameView;
        private View      divideView;
        private TextView  resetTip;
        private ImageView imgArrow;
    }

    private class DeviceAdapter extends BaseAdapter {

        /**
         * Assigned the list passed in, which is mDeviceList, so refresh ticks that rewrite that
         * list appear after notifyDataSetChanged.
         */
        private List<BLDNADevice> mList = new ArrayList<BLDNADevice>();

        private LayoutInflater    mInflater;

        public DeviceAdapter(Context context, List list) {
            mInflater = LayoutInflater.from(context);
            this.mList = list;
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
            View view = convertView;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.ihg_device_list_item_layout, null);
                holder.deviceNameView = (TextView) view.findViewById(R.id.device_name);
                holder.deviceImageView = (ImageView) view.findViewById(R.id.device_icon);
                holder.divideView = view.findViewById(R.id.divid_view);
                holder.resetTip = (TextView) view.findViewById(R.id.reset_tip);
                holder.imgArrow = (ImageView) view.findViewById(R.id.img_arrow);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (position == (getCount() - 1)) {
                holder.divideView.setVisibility(View.INVISIBLE);
            } else {
                holder.divideView.setVisibility(View.VISIBLE);
            }

            // 处理内容显示
            BLDNADevice device = mList.get(position);
            // The row label is the product model, a space and the device MAC. The icon is the
            // product's and is the same for every row.
            holder.deviceNameView.setText(mProductinfo.getModel() + " " + device.getMac());
            // 加载图标
            BLImageLoaderUtils.getInstence(ScanGateWayDevActivity.this).displayImage(BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()),
                holder.deviceImageView, null);
            return view;
        }

    }

    /**
     * Runs once per tick on the Timer's thread. isFirstUse picks between the initial auto-deciding
     * scan and the refresh scan that keeps the picker list current.
     */
    private class FindDeviceTimerTask extends TimerTask {

        private List<BLDNADevice> deviceList = new ArrayList<BLDNADevice>();

        /**
         * Written on the timer thread and read by FirstScanDevice on the UI thread, hence
         * volatile.
         */
        private volatile long     useTime;

        private boolean           isFirstUse = false;

        public FindDeviceTimerTask(boolean isFirstUse) {
            this.isFirstUse = isFirstUse;
        }

        @Override
        public void run() {
            // Refresh ticks show the spinner and then pause one second before querying. An
            // interrupt only prints the trace, and the tick goes on.
            if (!isFirstUse) {
                runOnUiThread(new Runnable() {

                    @Override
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

            useTime = System.currentTimeMillis() - mStartTime;
            List<BLDNADevice> localDeviceList = ((EControlApplication) getApplication()).mBLDeviceManager.getLoaclWifiDeviceList();

            List<String> didList = new ArrayList<String>();
            for (BLDNADevice dnaDevice : localDeviceList) {
                didList.add(dnaDevice.getDid());
            }
            // deviceList belongs to this task and is refilled on each tick, then copied into
            // mDeviceList on the UI thread.
            deviceList.clear();
            mConfigDevList = mApplication.mBLDeviceManager.queryAddFamilyDevList(didList, null);
            for (BLDNADevice dnaDevice : localDeviceList) {
                if (isMatchingDevice(dnaDevice)) {
                    deviceList.add(dnaDevice);
                }
            }
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    mDeviceList.clear();
                    mDeviceList.addAll(deviceList);
                    // After a stop, or on refresh ticks, the result only updates the list, and
                    // only if the list is showing. Only first-scan ticks that arrive while
                    // scanning go on to FirstScanDevice.
                    if (!isFirstUse || mIsStopScan) {
                        if (mDataView.getVisibility() == View.VISIBLE) {
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mDeviceAdapter.notifyDataSetChanged();
                        }
                    } else {
                        FirstScanDevice();
                    }
                }
            });

        }

        /**
         * Ticks come at about 0, 3, 6 and so on seconds. Ticks before 6 s change nothing. From 6 s
         * up to 20 s, one device is configured at once, several open the picker, and none waits
         * for the next tick. The first tick at or past 20 s (about 21 s) stops scanning and
         * configures the first device, or reports failure if there is none.
         */
        private void FirstScanDevice() {
            if (useTime >= 6 * 1000 && useTime < 20 * 1000) {
                if (mDeviceList.size() == 1) {
                    stopTimer();
                    mLoadingView.setVisibility(View.GONE);
                    mDataView.setVisibility(View.GONE);
                    toPage(mDeviceList.get(0), true);
                } else if (mDeviceList.size() > 1) {
                    stopTimer();
                    mLoadingView.setVisibility(View.GONE);
                    mDataView.setVisibility(View.VISIBLE);
                    mSelectTipView.setVisibility(View.VISIBLE);
                    // The adapter wraps mDeviceList itself, not a copy.
                    mDeviceAdapter = new DeviceAdapter(ScanGateWayDevActivity.this, mDeviceList);
                    mDeviceListView.setAdapter(mDeviceAdapter);
                    mDeviceAdapter.notifyDataSetChanged();
                    // A cancelled Timer cannot schedule again, so the refresh needs a new one. Its
                    // first tick comes 3 s later and each following tick 3 s after that.
                    mFindDeviceTimer = new Timer();
                    mProgressBar.setVisibility(View.VISIBLE);
                    mIsStopScan = false;
                    mFindDeviceTimeTask = new FindDeviceTimerTask(false);
                    mFindDeviceTimer.schedule(mFindDeviceTimeTask, 3000, 3000L);
                }
            } else if (useTime >= 20 * 1000) {
                stopTimer();
                mLoadingView.setVisibility(View.GONE);
                mDataView.setVisibility(View.GONE);
                if (mDeviceList.size() == 0) {
                    toPage(null, false);
                } else {
                    toPage(mDeviceList.get(0), true);
                }
            }
        }

    }

    /**
     * A device matches when its pid equals the product's pid or is in the product's pids list. It
     * is then dropped only if its did is in mConfigDevList and it is not flagged as new config.
     * For example, a matching device already in that list is shown only when isNewconfig() is
     * true.
     */
    private boolean isMatchingDevice(BLDNADevice device) {
        if (!(device.getPid().equals(mProductinfo.getPid())
                || (mProductinfo.getPids() != null && mProductinfo.getPids().contains(device.getPid())))) {
            return false;
        }

        if (mConfigDevList != null && mConfigDevList.contains(device.getDid()) && !device.isNewconfig()) {
            return false;
        }

        return true;
    }

    /**
     * Reports the attempt with CONFIG_ETHRENT and the success flag first. On success,
     * DeviceConfigTask configures the device on the shared executor. Otherwise ConfigErrorActivity
     * opens with request code 1 and the device is not used, so null is allowed on that path.
     */
    private void toPage(BLDNADevice device, boolean isDevConfigSuccess) {
        BLAppDataUploadUtils.DeviceCfg.onConfig(mProductinfo.getPid(), CONFIG_ETHRENT, isDevConfigSuccess);
        if (isDevConfigSuccess) {
            new DeviceConfigTask(ScanGateWayDevActivity.this, mRoomInfo, mProductinfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, device);
        } else {
            Intent intent = new Intent();
            intent.setClass(ScanGateWayDevActivity.this, ConfigErrorActivity.class);
            intent.putExtra("INTENT_OBJECT", mProductinfo);
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.putExtra("INTENT_CONFIG_TYPE", CONFIG_ETHRENT);
            intent.putExtra("INTENT_ACTION", ConfigStepActivity.TYPE_ETHRNET);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This finishes on RESULT_GIVE_UP (1), which is not RESULT_OK (-1), whatever the
        // request code.
        if (resultCode == ConfigErrorActivity.RESULT_GIVE_UP) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels both the Timer and its task and drops the references. A tick already running still
     * posts its result, and mIsStopScan then keeps that result from driving another decision.
     */
    private void stopTimer() {
        mIsStopScan = true;
        if (mFindDeviceTimer != null) {
            mFindDeviceTimer.cancel();
            mFindDeviceTimer = null;
        }
        if (mFindDeviceTimeTask != null) {
            mFindDeviceTimeTask.cancel();
            mFindDeviceTimeTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so that its thread does not keep polling after the screen is gone.
        stopTimer();
        super.onDestroy();
    }

}
