/*
 * Lets the user choose the gateway that a sub-device of the intent's product will be added
 * through, then runs the add flow. When no gateway is preselected, onResume starts a Timer task
 * every 3 s. Each pass resolves product info for the LAN Wi-Fi devices, from a per-language cache
 * file or a batch server query. It keeps gateways whose profile protocol covers the product's
 * protocol, appends already-bound top-level gateways, and shows them with a trailing "add other
 * gateway" row. Picking a gateway chains static AsyncTasks (script download or state check, then a
 * scanning or a direct add) that end in AddSubDevModuleActivity, ConfigErrorActivity or
 * NoGatewayActivity. mProductInfoMap is shared by the UI thread, the timer thread and the worker
 * threads, and every access goes through synchronized helpers.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddSubDevModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSDKUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLSdkInfoTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLSDKInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BatchQueryProductModel;
import cn.com.broadlink.econtrol.plus.http.data.BatchQueryProductModel.ProductversionlistBean;
import cn.com.broadlink.econtrol.plus.http.data.BatchQueryProductResult;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult.ProductDninfo;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.model.BLGetwayAddSubDevModule;
import cn.com.broadlink.econtrol.plus.mvp.model.BLProductModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLGetwayAddSubDevPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLResourceVersion;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AddDeviceSelectActivity extends TitleActivity {

    /**
     * Request code for ConfigErrorActivity; onActivityResult closes this screen only when the
     * answer to this code is RESULT_GIVE_UP.
     */
    private static final int      REQUEST_ERROR         = 1;
    /**
     * Status returned by addSubDevToGetway that makes AddSubDevToGatewayTask set mOverLimit and
     * show the over-limit toast.
     */
    private static final int      GETWAY_SUBDEV_OVERFLOW = -90001;
    /**
     * onCreate compares it, as the string "15", against the protocol derived from the product's
     * srvs to decide on the hint. It is also sent as the config type to the data upload and to
     * ConfigErrorActivity.
     */
    public static final  int      CONFIG_SUBDEV         = 15;

    private LinearLayout          mLoadingView;
    private LinearLayout          mDataView;

    /**
     * Mixed list of BLDNADevice (LAN gateways found by the scan) and BLDeviceInfo (gateways
     * already in the device manager). DeviceAdapter keeps this same list object, so each
     * replacement here shows after notifyDataSetChanged. The shown code changes it only on the UI
     * thread.
     */
    private List<Object>         mDeviceList           = new ArrayList<>();
    private ListView              mDeviceListView;

    private DeviceAdapter         mDeviceAdapter;

    /**
     * Set once per scan in initData; FindDeviceTimerTask subtracts it to get the elapsed time for
     * the 20 s window.
     */
    private Long                  mStartTime;

    /**
     * Holds either the first-scan timer or the refresh timer; stopTimer cancels and nulls it
     * before a new one is made.
     */
    private Timer                 mFindDeviceTimer;

    private FindDeviceTimerTask   mFindDeviceTimeTask;

    private ProductDninfo         mProductinfo;
    private TextView              mIHGHint;
    private ProgressBar           mProgressBar;

    /**
     * Maps pid to product info. A key is added when initLocalDevice accepts a pid as a compatible
     * gateway, and also when AddSubDevToGatewayTask resolves sub-device products. Presence of a
     * key is what isNewDevice checks.
     */
    private HashMap<String, ProductDninfo> mProductInfoMap = new HashMap<String, ProductDninfo>();
    /**
     * Room of the bound gateway picked in toPage; passed to AddSubDevModuleActivity as
     * INTENT_ROOM.
     */
    private BLRoomInfo            mGatewayRoomInfo;
    /**
     * LAN gateway picked in toPage; passed to AddSubDevModuleActivity only when set.
     */
    private BLDNADevice           mGatewayDeviceInfo;
    /**
     * First entry of INTENT_ARRAY. When set, no scan runs, onResume goes straight to toPage, and
     * the progress dialogs of the state-check and scanning tasks are not shown.
     */
    private BLDeviceInfo          mChooseGatewayDeviceInfo;
    private TextView              mSelectTipView;
    /**
     * From INTENT_ID; when non-empty, the direct add task is used instead of scanning the gateway
     * for new sub-devices.
     */
    private String                mDid;
    /**
     * Set by stopTimer and cleared on resume. A first-scan pass that finishes after stopTimer sees
     * it and skips FirstScanDevice.
     */
    private boolean               mIsStopScan = false;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_gateway_layout);
        // mProductinfo is dereferenced below without a null check (only the title is guarded), so
        // the intent must carry INTENT_OBJECT.
        mProductinfo = (ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");

        List<BLDeviceInfo> deviceList = (List<BLDeviceInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        // Only the first element is used; a missing or empty list leaves the screen in scanning
        // mode.
        if (deviceList != null && deviceList.size()>0) {
            mChooseGatewayDeviceInfo = deviceList.get(0);
        }

        mDid = getIntent().getStringExtra("INTENT_ID");

        if (mProductinfo != null) {
            setTitle(getResources().getString(R.string.str_common_add) + " " + mProductinfo.getModel());
        }
        findView();
        setListener();
        BLDevProfileInfo oldProfileInfo = BLProfileTools.queryProfileInfoByPid(mProductinfo.getPid());
        // The protocol comes from the srvs of the profile stored for the product pid. The hint is
        // visible only when it equals CONFIG_SUBDEV as text.
        if (BLDevSrvConstans.getDevProtocol(oldProfileInfo.getSrvs()).equals(CONFIG_SUBDEV+"")){
            mIHGHint.setVisibility(View.VISIBLE);
        } else {
            mIHGHint.setVisibility(View.GONE);
        }
    }

    private void findView() {
        mDeviceListView = (ListView) findViewById(R.id.device_listview);
        mIHGHint = (TextView) findViewById(R.id.tv_ihg_hint);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mSelectTipView = (TextView) findViewById(R.id.select_tip);
        mLoadingView = (LinearLayout) findViewById(R.id.loadingView);
        mDataView = (LinearLayout) findViewById(R.id.data_view);
    }

    private void setListener() {
        mDeviceListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position,
                                  long id) {
                // getCount is the list size plus one, so position == size is the trailing "add
                // other gateway" row. It opens the category list and finishes every listed
                // activity except HomePageActivity, this one included.
                if (position == mDeviceList.size()) {
                    Intent intent = new Intent(AddDeviceSelectActivity.this, ProductCategoryListActivity.class);
                    startActivity(intent);
                    finishActivity();
                    return;
                }
                // Any other row is a gateway; toPage with direct config dispatches on whether it
                // is a BLDNADevice or a BLDeviceInfo.
                toPage(mDeviceList.get(position), true, false);
            }
        });
        setLeftButtonOnClickListener(R.string.str_common_cancel, -1, 0,
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // Leaving needs confirmation: only the positive button calls back(), and
                        // the negative button does nothing.
                        BLAlert.showDilog(AddDeviceSelectActivity.this, null, getString(R.string.str_add_device_cancel_tip), getString(R.string.str_common_give_up),
                                getString(R.string.str_common_cancel), new BLAlert.DialogOnClickListener(){
                                    @Override
                                    public void onPositiveClick() {
                                        back();
                                    }

                                    @Override
                                    public void onNegativeClick() {

                                    }
                                });
                    }
                });
    }

    private void finishActivity() {
        // Walks the application's activity list. Every entry that is not a HomePageActivity is
        // finished, whichever screen started the call.
        for (Activity activity : mApplication.mActivityList) {
            if (!(activity instanceof HomePageActivity)) {
                activity.finish();
            }
        }
    }

    private void initData() {
        // Shows the loading view until FirstScanDevice gets a non-empty result or the 20 s window
        // ends. The first-scan task runs at once and then every 3000 ms.
        mLoadingView.setVisibility(View.VISIBLE);
        mDataView.setVisibility(View.GONE);
        mFindDeviceTimer = new Timer();
        mFindDeviceTimeTask = new FindDeviceTimerTask(true);
        mStartTime = System.currentTimeMillis();
        mFindDeviceTimer.schedule(mFindDeviceTimeTask, 0, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A scan restarts only while the list view is not yet visible, so returning after results
        // were shown keeps the running refresh timer. stopTimer first prevents two first-scan
        // timers from running at the same time.
        if (mChooseGatewayDeviceInfo == null) {
            if (mDataView.getVisibility() != View.VISIBLE) {
                stopTimer();
                mDeviceList.clear();
                mIsStopScan = false;
                initData();
            }
        } else {
            // With a preselected gateway, every resume re-enters toPage. That records a config
            // event again and, for a BLDeviceInfo, starts another state check.
            toPage(mChooseGatewayDeviceInfo,true,false);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // In preselected mode no scan timer was started, so there is nothing to stop.
        if (mChooseGatewayDeviceInfo == null) {
            stopTimer();
        }
    }

    /**
     * Has two modes. With isFirstUse true it runs the loading-phase scan that FirstScanDevice
     * evaluates. With false it refreshes the visible list. run executes on the Timer thread; the
     * list is rebuilt on a new thread and applied through runOnUiThread.
     */
    private class FindDeviceTimerTask extends TimerTask {

        private boolean isFirstUse = false;
        /**
         * Dids that queryAddFamilyDevList returns for this pass's found dids. It is reassigned
         * before isNewDevice reads it, and a device listed here is shown only if it is marked as
         * newly configured.
         */
        private List<String> configDevList = new ArrayList<>();
        /**
         * Written on the worker thread and read on the UI thread in FirstScanDevice, hence
         * volatile.
         */
        private volatile long useTime;

        public FindDeviceTimerTask(boolean isFirstUse) {
            this.isFirstUse = isFirstUse;
        }

        @Override
        public void run() {
            // In refresh mode the progress bar is shown and the timer thread pauses 1 s, so each
            // refresh pass starts about 1 s after its schedule time.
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
            // Product info must be resolved before filtering, because isNewDevice admits only pids
            // in mProductInfoMap. initComplete is not called at all when the activity is finishing
            // by the time the server answers.
            initLocalDevice(new OnInitListener() {

                @Override
                void initComplete() {
                    // initComplete may be called back on the thread the product manager uses, so
                    // the list-building work gets its own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: initData at time T and this pass at T + 21 000 gives 21
                            // 000, which is past the 20 000 ms window checked in FirstScanDevice.
                            useTime = System.currentTimeMillis() - mStartTime;
                            // The device list is read again instead of reusing initLocalDevice's
                            // snapshot. A device that appeared in between and has no resolved pid
                            // is dropped by isNewDevice.
                            List<BLDNADevice> tempDevices = ((EControlApplication) getApplication()).mBLDeviceManager
                                    .getLoaclWifiDeviceList();
                            List<String> finddids = new ArrayList<String>();
                            for (BLDNADevice blnaDevice : tempDevices) {
                                finddids.add(blnaDevice.getDid());
                            }
                            final List<BLDNADevice> roundList = new ArrayList<>();
                            configDevList = mApplication.mBLDeviceManager.queryAddFamilyDevList(finddids,null);
                            for (BLDNADevice device : tempDevices) {
                                if (isNewDevice(device)) {
                                    roundList.add(device);
                                }
                            }

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Replaced as a whole on the UI thread: LAN gateways first,
                                    // then bound gateways. The adapter therefore never sees a
                                    // half-built list.
                                    mDeviceList.clear();
                                    mDeviceList.addAll(roundList);
                                    BLDevProfileInfo oldProfileInfo = BLProfileTools
                                            .queryProfileInfoByPid(mProductinfo.getPid());
                                    // Bound gateways are re-queried on every pass, so a gateway
                                    // bound elsewhere shows up on the next refresh.
                                    ArrayList<BLDeviceInfo> getwayDevlist = querySubDevGetWayDevList(oldProfileInfo);
                                    mDeviceList.addAll(getwayDevlist);
                                    // A first-scan pass that ends after stopTimer, or any refresh
                                    // pass, only repaints, and it does so only once the data view
                                    // is visible.
                                    if (isFirstUse && !mIsStopScan) {
                                        FirstScanDevice();
                                    } else {
                                        if (mDataView.getVisibility() == View.VISIBLE) {
                                            mProgressBar
                                                    .setVisibility(View.INVISIBLE);
                                            mDeviceAdapter
                                                    .notifyDataSetChanged();
                                        }
                                    }
                                }
                            });

                        }
                    }).start();
                }
            });

        }

        private boolean isNewDevice(BLDNADevice device) {
            // The pid must already be accepted in mProductInfoMap. Example: pid known, did in
            // configDevList and isNewconfig false gives false; the same device with isNewconfig
            // true gives true.
            boolean isNewWifiDev = hasProductInfo(device.getPid());
            if (!isNewWifiDev) {
                return false;
            }

            return (null == configDevList || !configDevList.contains(device.getDid()) || device.isNewconfig());
        }

        private void FirstScanDevice() {
            // The first non-empty result stops the loading timer, shows the list and starts a
            // refresh task that first runs 3 s later. Within 20 s, an empty result keeps the
            // loading timer running.
            if (useTime < 20000 || mDeviceList.size() > 0) {
                // The first-scan timer is cancelled before the refresh timer replaces it.
                // mIsStopScan stays true, so a first-scan pass still in flight only repaints.
                if (mDeviceList.size() > 0) {
                    stopTimer();
                    mLoadingView.setVisibility(View.GONE);
                    mDataView.setVisibility(View.VISIBLE);
                    mSelectTipView.setVisibility(View.VISIBLE);
                    // A new adapter is created each time the list first becomes non-empty; it
                    // wraps mDeviceList itself rather than a copy.
                    mDeviceAdapter = new DeviceAdapter(AddDeviceSelectActivity.this, mDeviceList);
                    mDeviceListView.setAdapter(mDeviceAdapter);
                    mDeviceAdapter.notifyDataSetChanged();
                    mFindDeviceTimer = new Timer();
                    mProgressBar.setVisibility(View.VISIBLE);
                    mFindDeviceTimeTask = new FindDeviceTimerTask(false);
                    mFindDeviceTimer.schedule(mFindDeviceTimeTask, 3000, 3000);
                }
            } else if (useTime >= 20000) {
                // Reached after 20 s with nothing found. Example: useTime 20 500 with zero devices
                // stops the scan, hides both views and opens NoGatewayActivity through
                // toPage(null, false, true).
                stopTimer();
                mLoadingView.setVisibility(View.GONE);
                mDataView.setVisibility(View.GONE);
                if (mDeviceList.size() == 0) {
                    toPage(null, false, true);
                }
            }
        }

    }

    /**
     * For each LAN device whose pid is not yet in the map, it reads the cache file named by pid
     * plus language. It accepts the pid only if the parsed profile is a gateway whose protocol
     * list contains the product's protocol. Pids with no file, or a file that fails to parse, go
     * into one batch server query. listener.initComplete runs once per call, directly or from the
     * query callback.
     */
    private void initLocalDevice(final OnInitListener listener) {
        List<BLDNADevice> tempList = ((EControlApplication) getApplication()).mBLDeviceManager
                .getLoaclWifiDeviceList();
        List<String> pids = new ArrayList<String>();
        for (BLDNADevice blDNADevice : tempList) {
            // Accepted pids are skipped. A pid rejected as incompatible never enters the map, so
            // its file is read and checked again on every pass.
            if (hasProductInfo(blDNADevice.getPid())) {
                continue;
            }
            String productInfoStr = BLFileUtils.getStringByFile(BLStorageUtils.PRODUCT_INFO_PATH + File.separator + blDNADevice.getPid()
                    + BLCommonUtils.getLanguage());
            if (!TextUtils.isEmpty(productInfoStr)) {
                try {
                    ProductInfoResult productInfoResult = JSON.parseObject(
                            productInfoStr, ProductInfoResult.class);
                    BLDevProfileInfo buflProfileInfo = BLProfileTools.parseObject(productInfoResult.getProductinfo()
                            .getProfile());
                    if (!BLDevSrvConstans.isGetway(buflProfileInfo)) {
                        continue;
                    }

                    BLDevProfileInfo oldProfileInfo = BLProfileTools.queryProfileInfoByPid(mProductinfo.getPid());  //getwaysdev
                    // The product's own protocol, derived from its srvs, must be one of the
                    // gateway's protocols. Otherwise the gateway cannot host this sub-device and
                    // is left out.
                    if (!buflProfileInfo.getProtocol().contains(BLDevSrvConstans.getDevProtocol(oldProfileInfo.getSrvs()))) {
                        continue;
                    }

                    putProductInfo(blDNADevice.getPid(), productInfoResult.getProductinfo());
                } catch (Exception e) {
                    e.printStackTrace();
                    pids.add(blDNADevice.getPid());
                }
                // A pid with a readable cache file stays out of the network request; one whose
                // file failed to parse is requested instead.
                continue;
            }

            pids.add(blDNADevice.getPid());
        }
        // With no pids to query, completion runs synchronously on the calling Timer thread.
        if (pids.size() > 0) {
            BLProductManager.getInstance().batchCheckDevListProductDetail(this,
                    pids, new BLProductModel.CheckListener() {
                @Override
                public void onResult(BatchQueryProductResult result) {
                    // A finished activity gets no further list work, and initComplete is skipped
                    // for this pass.
                    if (isFinishing()) {
                        return;
                    }
                    // On a failed or missing result the user sees a toast, yet initComplete still
                    // runs, so the list is built from the product info already known.
                    if (result != null && result.getStatus() == 0) {
                        if (result.getAllproductinfo() != null
                                && result.getAllproductinfo().size() > 0) {
                            for (ProductDninfo productInfoResult : result
                                    .getAllproductinfo()) {
                                BLDevProfileInfo buflProfileInfo = BLProfileTools
                                        .parseObject(productInfoResult
                                                .getProfile());
                                if (!BLDevSrvConstans
                                        .isGetway(buflProfileInfo)) {
                                    continue;
                                }

                                BLDevProfileInfo oldProfileInfo = BLProfileTools
                                        .queryProfileInfoByPid(mProductinfo.getPid());  //getwaysdev
                                if (!buflProfileInfo.getProtocol().contains(BLDevSrvConstans.getDevProtocol(oldProfileInfo.getSrvs()))) {
                                    continue;
                                }
                                // 如果协议包含，需要加入
                                putProductInfo(
                                        productInfoResult.getPid(),
                                        productInfoResult);

                            }
                        }
                    } else {
                        if (result != null) {
                            BLCommonUtils.toastShow(
                                    AddDeviceSelectActivity.this, BLHttpErrCode
                                            .getErrorMsg(AddDeviceSelectActivity.this,
                                                    result.getError()));
                        } else {
                            BLCommonUtils.toastShow(
                                    AddDeviceSelectActivity.this,
                                    R.string.str_err_network);
                        }

                    }
                    listener.initComplete();
                }
            });
        } else {
            listener.initComplete();
        }
    }


    /**
     * 获取网关子设备网关列表
     * @param oldProfileInfo
     */
    private ArrayList<BLDeviceInfo> querySubDevGetWayDevList(BLDevProfileInfo oldProfileInfo) {
        // Only the first srvs entry is used, and it must contain at least one dot. Example: an
        // entry "a.b.c" gives split[1] = "b", and a device matches if its profile protocol list
        // contains "b".
        String subDevProtocal = oldProfileInfo.getSrvs().get(0);
        String[] split = subDevProtocal.split("\\.");
        ArrayList<BLDeviceInfo> getwaydevlist = new ArrayList<>();
        List<BLDeviceInfo> list = mApplication.mBLDeviceManager.getDevList();
        for (int i = 0; i < list.size(); i++) {
            BLDeviceInfo deviceInfo = list.get(i);
            // An empty pdid marks a top-level device; devices that already sit under a parent are
            // never offered as gateways.
            if (TextUtils.isEmpty(deviceInfo.getPdid())){
                BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
                if (profileInfo != null && !profileInfo.getProtocol().isEmpty()){
                    if (profileInfo.getProtocol().contains(split[1])){
                        getwaydevlist.add(deviceInfo);
                    }
                }
            }
        }
        return getwaydevlist;
    }

    /**
     * Rows are either scan results (name and icon from the product info map) or bound gateways
     * (name, icon and room from the database), plus one trailing add row.
     */
    private class DeviceAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<Object> mList = new ArrayList<Object>();
        private final int TYPE_ITEM = 0;
        private final int TYPE_ADD = 1;
        private BLModuleInfoDao mDao;
        private FamilyRoomRelationDao mRoomDao;

        /**
         * The DAOs are built once per adapter and used in getView for every bound-gateway row.
         */
        public DeviceAdapter(Context context, List mList) {
            mInflater = LayoutInflater.from(context);
            this.mList = mList;
            try {
                mDao = new BLModuleInfoDao(getHelper());
                mRoomDao = new FamilyRoomRelationDao(getHelper());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            // The extra count is the "add other gateway" row, which has no backing list element.
            return mList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Both row types use the same inflated layout, so getView resets shared state before
            // branching.
            if (position == mList.size()) {
                return TYPE_ADD;
            }
            return TYPE_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.select_gateway_item_layout, null);
                holder.deviceNameView = (TextView) convertView
                        .findViewById(R.id.device_name);
                holder.deviceRoomNameView = (TextView) convertView
                        .findViewById(R.id.room_name);
                holder.deviceImageView = (ImageView) convertView
                        .findViewById(R.id.device_icon);
                holder.addView = (TextView) convertView.findViewById(R.id.tv_add);
                holder.deviceNameLayout = (LinearLayout) convertView.findViewById(R.id.device_name_layout);
                holder.recommendView = (TextView) convertView.findViewById(R.id.recommend_tv);
                holder.deviceStatusView = (TextView) convertView.findViewById(R.id.device_status);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.img_arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A recycled view may still carry the dimmed offline styling of another row, so
            // visibility, alpha and colors are restored first.
            holder.deviceStatusView.setVisibility(View.GONE);
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.deviceImageView.setAlpha(1.0f);
            holder.deviceNameView.setTextColor(AddDeviceSelectActivity.this.getResources().getColor(R.color.thrid_service_color));
            holder.deviceRoomNameView.setTextColor(AddDeviceSelectActivity.this.getResources().getColor(R.color.text_999));
            if (getItemViewType(position) == TYPE_ADD) {
                holder.deviceNameLayout.setVisibility(View.GONE);
                holder.deviceRoomNameView.setVisibility(View.GONE);
                holder.addView.setVisibility(View.VISIBLE);
                holder.addView.setText(R.string.str_add_other_gateway_hint);
                holder.deviceImageView.setImageResource(R.drawable.add_yellow);
                holder.arrowView.setVisibility(View.GONE);
            } else {
                holder.deviceNameLayout.setVisibility(View.VISIBLE);
                holder.deviceNameView.setVisibility(View.VISIBLE);
                holder.deviceRoomNameView.setVisibility(View.VISIBLE);
                holder.addView.setVisibility(View.GONE);
                if(mList.get(position) instanceof BLDNADevice){
                    BLDNADevice info = (BLDNADevice) mList.get(position);
                    // A scan-result row's pid was admitted by isNewDevice only because it is in
                    // the map, so the lookup finds the model and shortcut icon.
                    ProductDninfo productInfo = getProductInfoByPid(info.getPid());
                    holder.deviceNameView.setText(productInfo.getModel());
                    holder.deviceRoomNameView.setText(R.string.str_no_room);
                    Glide.with(AddDeviceSelectActivity.this)
                            .load(BLCommonUtils.dnaKitIconUrl(productInfo.getShortcuticon()))
                            .dontTransform()
                            .into(holder.deviceImageView);
                    // The recommend badge appears when the gateway's srvs-derived protocol equals
                    // "101", as isEthrentDev checks.
                    if (isEthrentDev(info.getPid())){
                        holder.recommendView.setVisibility(View.VISIBLE);
                    } else {
                        holder.recommendView.setVisibility(View.GONE);
                    }

                }else if(mList.get(position) instanceof BLDeviceInfo){
                    final BLDeviceInfo info = (BLDeviceInfo) mList.get(position);
                    String did = info.getDid();
                    try {
                        // The name and icon come from the gateway's master module, and the room
                        // comes from that module's family-room relation.
                        BLModuleInfo bLModuleInfo = mDao.queryMasterModuleInfo(did);
                        BLRoomInfo roomInfo = mRoomDao
                                .queryRoomInfoByModuleInfo(bLModuleInfo);
                        holder.deviceNameView.setText(bLModuleInfo.getName());
                        holder.deviceRoomNameView.setText(roomInfo.getName());
                        Glide.with(AddDeviceSelectActivity.this)
                                .load(bLModuleInfo.getIconPath())
                                .dontTransform()
                                .into(holder.deviceImageView);
                    }catch (SQLException e){
                        e.printStackTrace();
                    }

                    // An offline bound gateway is dimmed to half alpha, loses its arrow and badge,
                    // and shows the status text. It stays clickable, and CheckDeviceStateTask
                    // checks the state again on selection.
                    if (isOffline(info.getDid())){
                        holder.deviceStatusView.setVisibility(View.VISIBLE);
                        holder.arrowView.setVisibility(View.GONE);
                        holder.deviceImageView.setAlpha(0.5f);
                        holder.deviceNameView.setTextColor(AddDeviceSelectActivity.this.getResources().getColor(R.color.rm_backup_text_color));
                        holder.deviceRoomNameView.setTextColor(AddDeviceSelectActivity.this.getResources().getColor(R.color.rm_backup_text_color));
                        holder.recommendView.setVisibility(View.GONE);
                    } else {
                        holder.deviceStatusView.setVisibility(View.GONE);
                        holder.arrowView.setVisibility(View.VISIBLE);
                        holder.deviceImageView.setAlpha(1.0f);
                        holder.deviceNameView.setTextColor(AddDeviceSelectActivity.this.getResources().getColor(R.color.thrid_service_color));
                        holder.deviceRoomNameView.setTextColor(AddDeviceSelectActivity.this.getResources().getColor(R.color.text_999));
                        if (isEthrentDev(info.getPid())){
                            holder.recommendView.setVisibility(View.VISIBLE);
                        } else {
                            holder.recommendView.setVisibility(View.GONE);
                        }
                    }
                }

            }

            return convertView;
        }
    }

    private void stopTimer() {
        // The flag is set before cancelling so in-flight passes see it. TimerTask.cancel stops
        // future runs, but a pass already running still posts its result. Calling it again is
        // harmless because both fields are nulled.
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

    /**
     * Single-method callback that initLocalDevice calls when product info resolution for a pass
     * has ended.
     */
    private abstract class OnInitListener {
        abstract void initComplete();
    }

    class ViewHolder {

        private TextView   deviceNameView;
        private TextView   deviceRoomNameView;
        private TextView   addView;
        private ImageView  deviceImageView;
        private LinearLayout deviceNameLayout;
        private TextView recommendView;
        private ImageView arrowView;
        private TextView deviceStatusView;
    }

    /**
     * Every call records a config event for the product first. isDirectConfig true continues with
     * a gateway: a LAN device goes to script download, a bound device goes to a room lookup and
     * state check, and null does nothing further. isDirectConfig false opens NoGatewayActivity
     * when isHaveDevice is true, else ConfigErrorActivity.
     */
    private void toPage(Object obj, boolean isDirectConfig,
                        boolean isHaveDevice) {

        BLAppDataUploadUtils.DeviceCfg.onConfig(mProductinfo.getPid(), CONFIG_SUBDEV, isDirectConfig);
        if (isDirectConfig) {
            if (obj instanceof BLDNADevice) {
                mGatewayDeviceInfo = (BLDNADevice) obj;
                // Resource scripts for both the sub-device pid and the gateway pid must be ready
                // before the gateway is registered and the add starts.
                DownloadScriptUITask downloadScriptUITask = new DownloadScriptUITask(AddDeviceSelectActivity.this, mProductinfo.getPid(), mGatewayDeviceInfo);
                downloadScriptUITask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            } else if (obj instanceof BLDeviceInfo) {
                BLDeviceInfo mDeviceInfo = (BLDeviceInfo) obj;
                try {
                    // A database error leaves mGatewayRoomInfo as it was; the state check still
                    // starts.
                    BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
                    BLModuleInfo moduleInfo = dao.queryMasterModuleInfo(mDeviceInfo.getDid());
                    FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
                    mGatewayRoomInfo = familyRoomRelationDao.queryRoomInfoByModuleInfo(moduleInfo);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                new CheckDeviceStateTask(this, mDeviceInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        } else {
            Intent intent = new Intent();
            if (isHaveDevice) {
                intent.setClass(AddDeviceSelectActivity.this,
                        NoGatewayActivity.class);
                intent.putExtra("INTENT_OBJECT", mProductinfo);
                startActivity(intent);

            } else {
                intent.setClass(AddDeviceSelectActivity.this, ConfigErrorActivity.class);
                intent.putExtra("INTENT_OBJECT", mProductinfo);
                intent.putExtra("INTENT_CONFIG_TYPE", CONFIG_SUBDEV);
                intent.putExtra("INTENT_ACTION", ConfigStepActivity.TYPE_SUBDEV);
                // ConfigErrorActivity answering with RESULT_GIVE_UP also closes this screen (see
                // onActivityResult).
                startActivityForResult(intent, REQUEST_ERROR);
            }
        }

    }

    private void toAddActivity(List<BLDNADevice> subDeviceList) {
        // The room is set only when the bound-gateway path ran and the device only when the LAN
        // path ran. This screen stays open behind the add screen.
        Intent intent = new Intent(this, AddSubDevModuleActivity.class);
        intent.putExtra("INTENT_ROOM", mGatewayRoomInfo);
        if (mGatewayDeviceInfo != null) {
            intent.putExtra("INTENT_DEVICE", mGatewayDeviceInfo);
        }
        intent.putExtra("INTENT_ARRAY", (Serializable) subDeviceList);
        intent.putExtra("INTENT_MODEL", mProductinfo);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other answers from the error page leave this screen open for another try.
        if (requestCode == REQUEST_ERROR && resultCode == ConfigErrorActivity.RESULT_GIVE_UP) {
            finish();
        }
    }

    private boolean isOffline(String did){
        // The state is queried synchronously; 3 is the value this screen treats as offline, and
        // CheckDeviceStateTask tests the same value.
        return BLLet.Controller.queryDeviceState(did) == 3;
    }

    private boolean isEthrentDev(String pid){
        // With no stored profile the pid never gets the recommend badge.
        BLDevProfileInfo mProfileInfo = BLProfileTools.queryProfileInfoByPid(pid);
        if (mProfileInfo != null){
            String protocol = BLDevSrvConstans.getDevProtocol(mProfileInfo.getSrvs());
            return protocol.equals("101");
        }
        return false;
    }

    private boolean hasProductInfo(String pid) {
        // The timer thread, worker threads and AsyncTask background threads all touch the map, so
        // every read and write goes through these three synchronized helpers.
        synchronized (mProductInfoMap) {
            return mProductInfoMap.containsKey(pid);
        }
    }

    private ProductDninfo getProductInfoByPid(String pid) {
        synchronized (mProductInfoMap) {
            return mProductInfoMap.get(pid);
        }
    }

    private void putProductInfo(String pid, ProductDninfo info) {
        synchronized (mProductInfoMap) {
            mProductInfoMap.put(pid, info);
        }
    }

    /**
     * Queries a bound gateway's state in the background. Offline gives an alert; otherwise the add
     * task is chosen by whether mDid is set. Being static and holding a WeakReference, it does not
     * keep the activity alive.
     */
    private static final class CheckDeviceStateTask extends AsyncTask<Void, Void, Integer>{
        private BLProgressDialog blProgressDialog;
        private final WeakReference<AddDeviceSelectActivity> mReference;
        private BLDeviceInfo mDeviceInfo;

        private CheckDeviceStateTask(AddDeviceSelectActivity activity, BLDeviceInfo deviceInfo){
            mReference = new WeakReference<>(activity);
            mDeviceInfo = deviceInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog exists only in scanning mode; onPostExecute dismisses it under the same
            // condition, so the two checks must stay matched.
            if (mReference.get() != null && mReference.get().mChooseGatewayDeviceInfo == null) {
                blProgressDialog = BLProgressDialog.createDialog(mReference.get(), null);
                blProgressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return BLLet.Controller.queryDeviceState(mDeviceInfo.getDid());
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // If the activity is gone or finishing, the result is dropped.
            if (mReference.get() == null || mReference.get().isFinishing()){
                return;
            }
            if (mReference.get().mChooseGatewayDeviceInfo == null) {
                blProgressDialog.dismiss();
            }
            if (result == 3){
                BLAlert.showDilog(mReference.get(), 0, R.string.tip_dev_offline, R.string.str_common_sure, 0, new BLDialogOnClickListener() {
                });
            } else {
                if (TextUtils.isEmpty(mReference.get().mDid)) {
                    AddSubDevToGatewayTask addSubDevToGatewayTask = new AddSubDevToGatewayTask(mReference.get(), mReference.get().mProductinfo.getPid(), mDeviceInfo.getDid());
                    addSubDevToGatewayTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                } else {
                    AddSubDevToGatewayNoScanTask addSubDevToGatewayNoScanTask = new AddSubDevToGatewayNoScanTask(mReference.get(), mReference.get().mDid,
                            mReference.get().mProductinfo.getPid(), mDeviceInfo.getDid());
                    addSubDevToGatewayNoScanTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        }
    }


    /**
     * Adds one known sub-device without scanning. It builds a device from the gateway did and
     * mDid, registers it with the SDK and asks the gateway to add it. On success it opens the add
     * screen with that one device; on failure it opens ConfigErrorActivity.
     */
    private static final class AddSubDevToGatewayNoScanTask extends AsyncTask<Void, Void, BLBaseResult>{
        private BLProgressDialog blProgressDialog;
        private final WeakReference<AddDeviceSelectActivity> mReference;
        private String mDid;
        private String mPid;
        private String mGatewayDid;
        private BLDNADevice mDeviceInfo;

        private AddSubDevToGatewayNoScanTask(AddDeviceSelectActivity activity, String did, String pid, String gataway){
            mReference =  new WeakReference<>(activity);
            mDid = did;
            mPid = pid;
            mGatewayDid = gataway;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(mReference.get());
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            mDeviceInfo = new BLDNADevice();
            mDeviceInfo.setpDid(mGatewayDid);
            // The did is the gateway did from index 20 onward followed by mDid. Example: a
            // 32-character gateway did keeps its last 12 characters. The gateway did must have at
            // least 20 characters.
            mDeviceInfo.setDid(mGatewayDid.substring(20) + mDid);
            mDeviceInfo.setPid(mPid);
            ProductDninfo mProductinfo = mReference.get().mProductinfo;
            mDeviceInfo.setName(mProductinfo.getModel());
            // The device is registered with the SDK before, and independently of, the gateway add
            // request.
            BLLet.Controller.addDevice(mDeviceInfo);
            BLGetwayAddSubDevModule mBLGetwayAddSubDevPresenter = new BLGetwayAddSubDevPresenter(mReference.get());
            return mBLGetwayAddSubDevPresenter.addSubDevToGetway(mGatewayDid, mDeviceInfo);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            if (mReference.get() == null){
                return;
            }
            blProgressDialog.dismiss();
            // A null result counts as failure and leads to the error page.
            if (result != null && result.succeed()){
                List<BLDNADevice> subDeviceList = new ArrayList<BLDNADevice>();
                subDeviceList.add(mDeviceInfo);
                mReference.get().toAddActivity(subDeviceList);
            } else {
                mReference.get().toPage(null, false, false);
            }
        }
    }



    /**
     * Puts the gateway into add mode for the pid and polls for new sub-devices during a 20 s
     * window. It adds each match to the gateway, merges sub-devices the gateway reports that are
     * not yet in the local database, and resolves their product info. It returns true only when
     * all of this succeeds.
     */
    private static class AddSubDevToGatewayTask extends AsyncTask<Void, Void, Boolean>{

        private BLProgressDialog blProgressDialog;
        /**
         * mTime is incremented once per second by mTimer, and the poll loop runs while it is below
         * mTotalTime. With 3 s sleeps, that allows about seven polls, at roughly 0, 3, 6, 9, 12,
         * 15 and 18 s.
         */
        private int mTime = 0;
        private int mTotalTime = 20;
        private final WeakReference<AddDeviceSelectActivity> mReference;
        private String mPid;
        private String mGateWayDid;
        private BLGetwayAddSubDevModule mBLGetwayAddSubDevPresenter;
        private List<BLDNADevice> mSubDeviceList;
        private List<BLDNADevice> mSuccessList;
        private Timer mTimer;
        /**
         * Set when a gateway add returns GETWAY_SUBDEV_OVERFLOW; onPostExecute then shows the
         * over-limit toast besides the error page.
         */
        private boolean mOverLimit = false;

        private AddSubDevToGatewayTask(AddDeviceSelectActivity activity,String pid, String gateWayDid){
            mReference =  new WeakReference<>(activity);
            mPid = pid;
            mGateWayDid = gateWayDid;
            mBLGetwayAddSubDevPresenter = new BLGetwayAddSubDevPresenter(mReference.get());
            mSubDeviceList = new ArrayList<>();
            mSuccessList = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mReference.get() != null && mReference.get().mChooseGatewayDeviceInfo == null) {
                blProgressDialog = BLProgressDialog.createDialog(mReference.get(), R.string.str_finding_device_tip);
                blProgressDialog.show();
            }
            mTimer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Counts only while the activity is alive; otherwise it ends the search window
                    // and the timer cancels itself.
                    if (mReference.get() != null && !mReference.get().isFinishing()){
                        ++ mTime;
                    } else {
                        mTime = mTotalTime;
                        mTimer.cancel();
                    }
                }
            };
            // The first tick is 1 s after start, so a poll at time 0 always happens.
            mTimer.schedule(task, 1000, 1000);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Any earlier add mode is closed before entering it for this pid. Every path that
            // returns below calls exitAddSubDev, so the gateway is not left in add mode.
            mBLGetwayAddSubDevPresenter.exitAddSubDev(mGateWayDid);
            BLBaseResult keepopenResult = mBLGetwayAddSubDevPresenter.intoAddSubDev(mGateWayDid, mPid);
            if (keepopenResult != null && keepopenResult.succeed()){
                BLSubDevListResult result = null;
                while (mTime < mTotalTime){
                    result = mBLGetwayAddSubDevPresenter.queryNewSubDevList(mGateWayDid, mPid);
                    // Only sub-devices with the product's pid are kept, and each is registered
                    // with the SDK as found. The list is cleared per poll, so repeated reports do
                    // not duplicate entries.
                    if (result != null && result.succeed() && result.getData() != null && result.getData().getList() != null){
                        mSubDeviceList.clear();
                        for (BLDNADevice dnaDevice : result.getData().getList()) {
                            if (dnaDevice.getPid().equals(mPid)) {
                                mSubDeviceList.add(dnaDevice);
                                BLLet.Controller.addDevice(dnaDevice);
                            }
                        }
                    }
                    // The first poll that yields a match ends the search early.
                    if (mSubDeviceList.size() > 0){
                        break;
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mTimer.cancel();
                if (mSubDeviceList.size() > 0){
                    mSuccessList.clear();
                    for (BLDNADevice dnaDevice : mSubDeviceList) {
                        // Devices are added one at a time. The first failure exits add mode and
                        // returns false, so the error page is shown instead of the devices added
                        // so far.
                        BLBaseResult resultA = mBLGetwayAddSubDevPresenter.addSubDevToGetway(mGateWayDid, dnaDevice);
                        if (resultA != null && resultA.succeed()){
                            // The parent did is set only after the gateway accepts the device.
                            dnaDevice.setpDid(mGateWayDid);
                            mSuccessList.add(dnaDevice);
                        } else {
                            if (resultA != null && resultA.getStatus() == GETWAY_SUBDEV_OVERFLOW) {
                                mOverLimit = true;
                            }
                            mBLGetwayAddSubDevPresenter.exitAddSubDev(mGateWayDid);
                            return false;
                        }
                    }
                    // Example: the gateway reports A (just added), B (not in the database) and C
                    // (in the database). mSuccessList then holds A and B. If the query fails, the
                    // task fails.
                    BLSubDevListResult subListLocalResult = mBLGetwayAddSubDevPresenter.querySubDevList(mGateWayDid);
                    if (subListLocalResult !=null && subListLocalResult.succeed() && subListLocalResult.getData() != null && subListLocalResult.getData().getList() != null) {
                        if (mReference.get() != null && !mReference.get().isFinishing()) {
                            try {
                                BLDeviceInfoDao dao = new BLDeviceInfoDao(mReference.get().getHelper());
                                for (BLDNADevice bLDNADevice : subListLocalResult.getData().getList()) {
                                    if (dao.queryForId(bLDNADevice.getDid()) != null) {
                                        continue;
                                    }
                                    boolean contains = false;
                                    for (BLDNADevice deviceInfo : mSuccessList) {
                                        if (deviceInfo.getDid().equals(bLDNADevice.getDid())) {
                                            contains = true;
                                        }
                                    }
                                    if (!contains){
                                        mSuccessList.add(bLDNADevice);
                                    }
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        mBLGetwayAddSubDevPresenter.exitAddSubDev(mGateWayDid);
                        return false;
                    }


                    // Each successful device's pid is resolved from the map or the cache file;
                    // pids with neither are collected for one server query.
                    List<String> pids = new ArrayList<String>();
                    for (BLDNADevice blDNADevice : mSuccessList) {
                        if (mReference.get().hasProductInfo(blDNADevice.getPid())){
                            continue;
                        } else {
                            String productInfoStr = BLFileUtils.getStringByFile(BLStorageUtils.PRODUCT_INFO_PATH + File.separator + blDNADevice.getPid() + BLCommonUtils.getLanguage());
                            if (!TextUtils.isEmpty(productInfoStr)){
                                try {
                                    ProductInfoResult product=JSON.parseObject(productInfoStr, ProductInfoResult.class);
                                    mReference.get().putProductInfo(blDNADevice.getPid(), product.getProductinfo());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                pids.add(blDNADevice.getPid());
                            }
                        }
                    }


                    if (pids.size() >0){
                        // Builds the same kind of batch request the product manager sends.
                        // Versions come from the SDK info table, and the header carries the
                        // session, user id, language, license and, when the home family has a
                        // location, its country. The call is blocking and runs on this background
                        // thread.
                        List<ProductversionlistBean> productInfo = getProductInfo(mReference.get(), pids);
                        BatchQueryProductModel bodyModel = new BatchQueryProductModel();
                        bodyModel.setBrandid(AppContents.getUserInfo().getBrandId());
                        bodyModel.setProductversionlist(productInfo);
                        UserHeadParam userHeadParam = new UserHeadParam();
                        userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                        userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                        userHeadParam.setLanguage(BLCommonUtils.getLanguage());
                        userHeadParam.setLicenseid(BLLet.getLicenseId());
                        if (HomePageActivity.mBlFamilyInfo != null && HomePageActivity.mBlFamilyInfo.getLocationObject() != null) {
                            userHeadParam.setCountryCode(HomePageActivity.mBlFamilyInfo.getLocationObject().getCountry());
                            userHeadParam.setLocate(HomePageActivity.mBlFamilyInfo.getLocationObject().getCountry());
                        }
                        BLHttpPostAccessor accessor = new BLHttpPostAccessor(mReference.get());
                        BatchQueryProductResult  results = accessor.execute(BLApiUrls.AppManager.BATCH_QUERY_PRODUCT_LIST(), userHeadParam, JSON.toJSONString(bodyModel), BatchQueryProductResult.class);
                        // If the activity went away during the request, the task exits add mode
                        // and fails.
                        if (mReference.get() != null && !mReference.get().isFinishing()) {
                            if (results != null && results.getStatus() == 0) {
                                if (results.getAllproductinfo() != null && results.getAllproductinfo().size() > 0) {
                                    for (ProductInfoResult.ProductDninfo productInfoResult : results.getAllproductinfo()) {
                                        mReference.get().putProductInfo(productInfoResult.getPid(), productInfoResult);
                                        saveProductInfoToFileAndCache(mReference.get(), productInfoResult);
                                    }
                                }
                            }
                            // Only devices whose product info is now known are passed on. Example:
                            // three successes with two known pids leaves the devices of those two
                            // pids.
                            List<BLDNADevice> finalList = new ArrayList<>();
                            for (BLDNADevice device : mSuccessList) {
                                if(mReference.get().getProductInfoByPid(device.getPid()) != null){
                                    finalList.add(device);
                                }
                            }
                            mSuccessList = finalList;
                        } else {
                            mBLGetwayAddSubDevPresenter.exitAddSubDev(mGateWayDid);
                            return false;
                        }
                    }

                    mBLGetwayAddSubDevPresenter.exitAddSubDev(mGateWayDid);
                    return true;
                }
            }
            mTimer.cancel();
            mBLGetwayAddSubDevPresenter.exitAddSubDev(mGateWayDid);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mReference.get() == null || mReference.get().isFinishing()){
                return;
            }
            // Matches the condition under which onPreExecute created the dialog.
            if (mReference.get().mChooseGatewayDeviceInfo == null) {
                blProgressDialog.dismiss();
            }
            if (mOverLimit){
                BLCommonUtils.toastShow(mReference.get(), R.string.str_add_16_sub_dev_hint);
            }
            // True leads to the add screen with mSuccessList; false leads to ConfigErrorActivity.
            if (result){
                mReference.get().toAddActivity(mSuccessList);
            } else {
                mReference.get().toPage(null, false, false);
            }
        }

        /**
         * Each pid is sent with the version stored in the SDK info row of type 2 for it, or ""
         * when there is none. A database error returns the entries built so far.
         */
        private List<ProductversionlistBean> getProductInfo(Context mContext,List<String> pids){
            List<ProductversionlistBean> list = new ArrayList<ProductversionlistBean> ();
            try {
                BLSdkInfoTableDao dao = new BLSdkInfoTableDao(OpenHelperManager.getHelper(mContext, DatabaseHelper.class));
                for (String pid : pids) {
                    ProductversionlistBean vistionListBodyInfo = new ProductversionlistBean();
                    vistionListBodyInfo.setPid(pid);
                    BLSDKInfo sdkInfo = dao.querySDKInfo(2, pid);
                    if (sdkInfo == null){
                        vistionListBodyInfo.setProductversion("");
                    }else{
                        vistionListBodyInfo.setProductversion(sdkInfo.getVeriosn());
                    }
                    list.add(vistionListBodyInfo);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return list;
        }


        /**
         * The info is wrapped in a ProductInfoResult with status 0 and written under the same
         * pid-plus-language file name that the readers parse. The stored type-2 version is updated
         * so the next batch query sends it.
         */
        private void saveProductInfoToFileAndCache(Context context, ProductInfoResult.ProductDninfo productInfoResult) {
            ProductInfoResult result = new ProductInfoResult();
            result.setStatus(0);
            result.setProductinfo(productInfoResult);
            BLFileUtils.saveStringToFile(JSON.toJSONString(result), BLStorageUtils.PRODUCT_INFO_PATH + File.separator + productInfoResult.getPid() +
                    BLCommonUtils.getLanguage());
            try {
                BLSdkInfoTableDao dao = new BLSdkInfoTableDao(OpenHelperManager.getHelper(context, DatabaseHelper.class));

                BLSDKInfo sdkInfo = dao.querySDKInfo(2, productInfoResult.getPid());
                if (sdkInfo == null){
                    sdkInfo = new BLSDKInfo();
                    sdkInfo.setPid(productInfoResult.getPid());
                    sdkInfo.setType(2);
                }
                sdkInfo.setVeriosn(productInfoResult.getProductversion());
                dao.createOrUpdate(sdkInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }




    /**
     * Checks and downloads the newest script and UI resources for the sub-device pid and the
     * gateway pid. On success it registers the gateway with the SDK and starts the add task chosen
     * by mDid; any failure shows a toast.
     */
    private static class DownloadScriptUITask extends AsyncTask<Void, Void, Boolean>{

        private final WeakReference<AddDeviceSelectActivity> mReference;
        private List<String> mPidList;
        private BLProgressDialog blProgressDialog;
        private String mSubPid;
        private BLDNADevice mGatewayDevice;

        private DownloadScriptUITask(AddDeviceSelectActivity activity, String subPid, BLDNADevice gatewayDevice){
            mReference =  new WeakReference<>(activity);
            mPidList = new ArrayList<>();
            // The query list always has two entries: the sub-device pid first, then the gateway
            // pid.
            mPidList.add(subPid);
            mPidList.add(gatewayDevice.getPid());
            mSubPid = subPid;
            mGatewayDevice = gatewayDevice;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mReference.get() != null) {
                blProgressDialog = BLProgressDialog.createDialog(mReference.get(), null);
                blProgressDialog.show();
            }
        }



        @Override
        protected Boolean doInBackground(Void... params) {
            // Without an activity there is no SDK helper to use, so the task reports failure;
            // onPostExecute then returns early anyway.
            if (mReference.get() != null){
                BLSDKUtils sdkUtils = mReference.get().mApplication.mBLSDKUtils;
                List<BLResourceVersion> luaVision = sdkUtils.queryDevListLuaNewVerison(mPidList);
                List<BLResourceVersion> uiVision = sdkUtils.queryDevListUiNewVerison(mPidList);
                // A null version list is skipped, not treated as failure; the first failed
                // download of either kind ends the task with false.
                if (luaVision != null) {
                    for (BLResourceVersion blResourceVersion : luaVision) {
                        if (!sdkUtils.chekVerionAndDownloadScript(blResourceVersion.getPid(), blResourceVersion.getVersion())){
                            return false;
                        }
                    }
                }
                if (uiVision != null) {
                    for (BLResourceVersion blResourceVersion : uiVision) {
                        if (!sdkUtils.chekVerionAndDownloadUI(blResourceVersion.getPid(), blResourceVersion.getVersion())){
                            return false;
                        }
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (mReference.get() == null || mReference.get().isFinishing()){
                return;
            }
            // The dialog was created whenever the activity existed in onPreExecute, which this
            // branch implies.
            blProgressDialog.dismiss();
            if (aBoolean){
                // The gateway is registered with the SDK only after its resources are in place,
                // and before the add task talks to it.
                BLLet.Controller.addDevice(mGatewayDevice);
                if (TextUtils.isEmpty(mReference.get().mDid)) {
                    AddSubDevToGatewayTask addSubDevToGatewayTask = new AddSubDevToGatewayTask(mReference.get(), mSubPid, mGatewayDevice.getDid());
                    addSubDevToGatewayTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                } else {
                    AddSubDevToGatewayNoScanTask addSubDevToGatewayNoScanTask = new AddSubDevToGatewayNoScanTask(mReference.get(), mReference.get().mDid,
                            mSubPid, mGatewayDevice.getDid());
                    addSubDevToGatewayNoScanTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            } else {
                BLCommonUtils.toastShow(mReference.get(), R.string.downing_res_fail);
            }
        }
    }
}
