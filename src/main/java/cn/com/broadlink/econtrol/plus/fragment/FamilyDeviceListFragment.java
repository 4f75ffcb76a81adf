/*
 * Shows the current family's devices in a pull-to-refresh list. The list mixes devices stored for
 * the family in the local database with nearby Wi-Fi devices and gateway sub-devices that the
 * server does not report in its family list. A refresh runs QueryDeviceTask in the background,
 * which rebuilds the whole list and hands it back on the UI thread. A tap opens a stored device or
 * starts configuring a discovered one, and a long press offers deletion. While the fragment is
 * visible, a timer redraws the adapter, and refreshDeviceList reloads when the family recorded in
 * HomePageActivity changes.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.adapter.FamilyDeviceAdpter;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLCheckFamilyLocUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.DeviceConfigTask;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModuleDevPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FamilyDeviceListFragment extends BaseFragment {

    /**
     * Its handler starts a new QueryDeviceTask whenever a refresh begins, so each setRefreshing
     * call in this class leads to a full background query.
     */
    public PtrClassicFrameLayout mBLPullToRefreshView;
    private ListView             mDeviceListView;
    private FamilyDeviceAdpter   mDeviceAdpter;
    /**
     * Holds BLDeviceInfo entries (devices stored for the family) and BLDNADevice entries
     * (discovered devices that can be configured). The listeners tell them apart with instanceof.
     * Any change here is followed by a notifyDataSetChanged call on the adapter.
     */
    private List<Object>         mDeviceList           = new ArrayList<Object>();
    private BLFamilyInfo         mBlFamilyInfo;
    private BLModuleDevPresenter mBLModuleDevPresenter;
    private BLModulePresenter    mModulePresenter;
    private Button               mAddDeviceButton;
    private TextView             mTVTitle;
    private Button               mLeftButton;
    /**
     * Family whose devices are shown. It is assigned only in refreshDeviceList, and a finished
     * task whose family id differs from it has its results dropped.
     */
    private String               mFamilyId;
    /**
     * Version recorded at the last reload. While it is null, the next refreshDeviceList call
     * always reloads.
     */
    private String               mFamilyVersion;
    /**
     * Non-null only while a timer is scheduled, so startRefreshTimer never runs two timers at
     * once.
     */
    private Timer                mRefreshTimer;
    private RelativeLayout       mRlTitleBar;
    /**
     * Read from the "INTENT_CAT" argument. When true, init shows a white back button and pads the
     * title bar by the status-bar height.
     */
    private boolean              mIsTitleBarStandAlone = false;
    private Dialog               mNoPermAlertDialog;
    /**
     * Kept from onAttach so the timer callback and the click handlers can reach the activity.
     */
    private Activity             mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.family_device_list_layout, container, false);
        // Arguments are optional; without them the title bar keeps its default look.
        if (getArguments() != null) {
            mIsTitleBarStandAlone = getArguments().getBoolean("INTENT_CAT");
        }
        // The family is taken from HomePageActivity's static field when the view is created, and
        // the module presenter is built with that value.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mBLModuleDevPresenter = new BLModuleDevPresenter(getActivity(), getHelper());
        mModulePresenter = new BLModulePresenter(getActivity(), mBlFamilyInfo, getHelper());
        findView(view);
        setListener();
        // findView has to run first, because setListener and init both use the views it looks up.
        init();
        return view;
    }

    private void findView(View view) {
        mBLPullToRefreshView = (PtrClassicFrameLayout) view.findViewById(R.id.pull_refresh_view);
        mDeviceListView = (ListView) view.findViewById(R.id.dev_listview);
        mAddDeviceButton = (Button) view.findViewById(R.id.btn_right);
        mTVTitle = (TextView) view.findViewById(R.id.title_view);
        mLeftButton = (Button) view.findViewById(R.id.btn_left);
        mRlTitleBar = (RelativeLayout) view.findViewById(R.id.title_layout);
    }

    private void setListener() {
        mBLPullToRefreshView.setLastUpdateTimeRelateObject(this);
        mBLPullToRefreshView.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The family id is captured when the refresh starts, so onPostExecute can tell
                // whether the family changed while the query ran.
                new QueryDeviceTask(mFamilyId).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mDeviceListView, header);
            }
        });

        mDeviceListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row position is used directly as an index into mDeviceList, so this list
                // must stay in step with the rows the adapter shows.
                Object obj = mDeviceList.get(position);
                if (obj instanceof BLDeviceInfo) {
                    BLDeviceInfo blDeviceInfo = (BLDeviceInfo) obj;
                    // 点击设备
                    HashMap<String, String> valuemap = new HashMap<String, String>();
                    valuemap.put("did", blDeviceInfo.getDid());
                    BLAppStatsticUtils.setEventOnClick("click_dev", valuemap);

                    mBLModuleDevPresenter.clickDevice(blDeviceInfo);
                } else if (obj instanceof BLDNADevice) {
                    BLDNADevice dnaDevice = (BLDNADevice) obj;
                    // 点击配置设备
                    HashMap<String, String> valuemap = new HashMap<String, String>();
                    valuemap.put("did", dnaDevice.getDid());
                    BLAppStatsticUtils.setEventOnClick("click_dev", valuemap);

                    // A discovered device that the server did not list is handed to
                    // DeviceConfigTask so it can be configured.
                    new DeviceConfigTask((BaseActivity) getActivity(), null, null)
                            .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, dnaDevice);
                }
            }
        });

        mDeviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = mDeviceList.get(position);
                // Only stored devices can be deleted. Returning true consumes the long press for
                // every row, including discovered devices.
                if (obj instanceof BLDeviceInfo) {
                    BLDeviceInfo blDeviceInfo = (BLDeviceInfo) obj;
                    deleteDevAlert(blDeviceInfo);
                }
                return true;
            }
        });

        mAddDeviceButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                BLCheckFamilyLocUtils.getInstance((BaseActivity) mActivity).try2AddDev();
            }
        });

        mLeftButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                mActivity.onBackPressed();
            }
        });
    }

    private void deleteDevAlert(BLDeviceInfo blDeviceInfo) {
        final BLDeviceInfo deviceInfo = blDeviceInfo;
        int msg = R.string.str_appliances_device_delete;
        // Gateways get a different confirmation message from other devices.
        if (BLDevSrvConstans.isGetway(blDeviceInfo.getPid())) {
            msg = R.string.str_delete_device_hint;
        }
        BLAlert.showDilog(getActivity(), R.string.str_common_hint, msg, R.string.str_common_sure,
                R.string.str_common_cancel, new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        deleteDevice(deviceInfo);
                    }
                });
    }

    private void deleteDevice(final BLDeviceInfo deviceInfo) {
        // Either callback triggers a new refresh. On success the device is first removed from the
        // shown list, so it disappears before the query ends.
        mModulePresenter.deleteModule(deviceInfo, new BLModuleModel.DeleteInterfacer() {

            @Override
            public void onFamilyDataUpdate() {
                mBLPullToRefreshView.setRefreshing();
            }

            @Override
            public void onDeleteSuccess(BLModuleInfo module, BLDeviceInfo device) {
                mDeviceList.remove(device);
                mDeviceAdpter.notifyDataSetChanged(true);
                mBLPullToRefreshView.setRefreshing();
            }
        });
    }

    private void init() {
        mTVTitle.setVisibility(View.VISIBLE);
        mTVTitle.setText(R.string.str_main_device_list);
        mAddDeviceButton.setVisibility(View.VISIBLE);
        mAddDeviceButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_add_circle_white, 0, 0, 0);

        // The first fill is a synchronous database read, done before the adapter exists so the
        // first frame already shows the stored devices.
        mDeviceList.addAll(queryFamilyDevList());
        mDeviceAdpter = new FamilyDeviceAdpter(getActivity(), getHelper(), mDeviceList);

        mDeviceListView.setAdapter(mDeviceAdpter);
        // Starts the first background query, which adds discovered devices to the list.
        mBLPullToRefreshView.setRefreshing();
        startRefreshTimer();
        if (mIsTitleBarStandAlone) {
            setBackWhiteVisible();
            setTitleBarPadding();
        }
    }

    private List<BLDeviceInfo> queryFamilyDevList() {
        List<BLDeviceInfo> deviceList = new ArrayList<BLDeviceInfo>();
        // A SQLException or NullPointerException is printed, and whatever was added before the
        // failure is returned. Callers therefore get an empty or unsorted list rather than an
        // exception.
        try {
            deviceList.addAll(new FamilyDeviceRelationDao(getHelper())
                    .queryMainDeviceAllListByFamilyId(mBlFamilyInfo.getFamilyId()));
            // Sorts devices by room through the adapter's room lookup.
            Collections.sort(deviceList, new ComparatorByDeviceType());
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return deviceList;
    }

    /**
     * Orders devices by room id. If either device has no room, the pair compares as equal and
     * keeps its relative order, because Collections.sort is stable.
     */
    private class ComparatorByDeviceType implements Comparator<BLDeviceInfo> {

        @Override
        public int compare(BLDeviceInfo o1, BLDeviceInfo o2) {
            BLRoomInfo room1 = mDeviceAdpter.queryDeviceRoom(o1.getDid());
            BLRoomInfo room2 = mDeviceAdpter.queryDeviceRoom(o2.getDid());

            if (room1 != null && room2 != null) return room1.getRoomId().compareTo(room2.getRoomId());
            else return 0;
        }
    }

    /**
     * Runs off the UI thread. It fills deviceList with the stored devices and dissociateDeviceList
     * with discovered devices, then onPostExecute publishes both.
     */
    private class QueryDeviceTask extends AsyncTask<Void, Void, Void> {

        private String              familyId;
        private List<BLDeviceInfo>  deviceList            = new ArrayList<BLDeviceInfo>();
        /**
         * Candidate devices whose did is missing from the list that queryAddFamilyDevList returns.
         */
        private List<BLDNADevice> dissociateDeviceList = new ArrayList<BLDNADevice>();

        private QueryDeviceTask(String familyId) {
            this.familyId = familyId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no family, both lists stay empty, so onPostExecute clears the display.
            if (mBlFamilyInfo != null) {
                deviceList = queryFamilyDevList();
                List<BLDNADevice> dnaList = new ArrayList<BLDNADevice>();
                List<String> localDnaStringList = new ArrayList<String>();
                List<String> subDnaStringList = new ArrayList<String>();

                // Local Wi-Fi devices not already stored for the family become candidates, and
                // their dids are collected for the server query.
                List<BLDNADevice> tempDnaList = mApplication.mBLDeviceManager.getLoaclWifiDeviceList();
                for (int i = 0; i < tempDnaList.size(); i++) {
                    if (!existDevice(deviceList, tempDnaList.get(i).getDid())) {
                        dnaList.add(tempDnaList.get(i));
                        localDnaStringList.add(tempDnaList.get(i).getDid());
                    }
                }

                for (BLDeviceInfo deviceInfo : deviceList) {
                    // Sub-devices are fetched only from gateways whose queried state equals 1.
                    // Unlike local devices, sub-devices are not checked against the stored list.
                    if (BLDevSrvConstans.isGetway(deviceInfo.getPid())
                            && BLLet.Controller.queryDeviceState(deviceInfo.getDid()) == 1) {
                        BLSubDevListResult subDevResult = mApplication.mBLDeviceManager
                                .queryGetSubDevList(deviceInfo.getDid());

                        if (subDevResult != null && subDevResult.succeed() && subDevResult.getData() != null) {
                            List<BLDNADevice> subDevList = subDevResult.getData().getList();
                            for (BLDNADevice subDevice : subDevList) {
                                // Only sub-devices whose did is exactly 32 characters long are
                                // kept as candidates.
                                if (subDevice.getDid().length() == 32) {
                                    dnaList.add(subDevice);
                                    subDnaStringList.add(subDevice.getDid());
                                }
                            }
                        }
                    }
                }

                // With no candidates the server query is skipped, so nothing is shown as
                // configurable.
                if (!localDnaStringList.isEmpty() || !subDnaStringList.isEmpty()) {
                    List<String> dnaStringList = mApplication.mBLDeviceManager.queryAddFamilyDevList(localDnaStringList,
                            subDnaStringList);

                    // A candidate is kept when its did is absent from the returned list. For
                    // example, with candidates A and B and a returned list of [A], only B is
                    // shown. A null result adds no candidates.
                    if (dnaStringList != null) {
                        for (int i = 0; i < dnaList.size(); i++) {
                            if (!deviceConfigFamily(dnaStringList, dnaList.get(i))) {
                                dissociateDeviceList.add(dnaList.get(i));
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Linear search by did; it is called once for each candidate.
         */
        private boolean deviceConfigFamily(List<String> dnaList, BLDNADevice device) {
            for (int i = 0; i < dnaList.size(); i++) {
                if (device.getDid().equals(dnaList.get(i))) {
                    return true;
                }
            }
            return false;
        }

        private boolean existDevice(List<BLDeviceInfo> devList, String did) {
            for (int i = 0; i < devList.size(); i++) {
                if (devList.get(i).getDid().equals(did)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If the activity is gone or finishing, the task skips every view update, including
            // completing the refresh header.
            if (getActivity() != null && !getActivity().isFinishing()) {
                // Results for a family that is no longer shown are dropped, but the refresh header
                // is still completed.
                if (familyId.equals(mFamilyId)) {
                    mDeviceList.clear();
                    // Discovered devices are placed before stored ones in the list.
                    mDeviceList.addAll(dissociateDeviceList);
                    mDeviceList.addAll(deviceList);
                    mDeviceAdpter.notifyDataSetChanged(true);
                }
                mBLPullToRefreshView.refreshComplete();
            }
        }
    }

    @Override
    public void onResume() {
        // Reloads if the family changed, then resumes the periodic redraw that onPause stopped.
        refreshDeviceList();
        startRefreshTimer();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefreshTimer();
    }

    /**
     * Hiding the fragment stops the timer, and showing it reloads and restarts the timer, just as
     * pause and resume do.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshDeviceList();
            startRefreshTimer();
        } else {
            stopRefreshTimer();
        }
    }

    private void refreshDeviceList() {
        // Only redraws when a version is recorded and either there is no current family or the
        // current family's getVersion() equals the recorded value. The recorded value itself comes
        // from getFamilyVersion().
        if (mFamilyVersion != null && (HomePageActivity.mBlFamilyInfo == null
                || mFamilyVersion.equals(HomePageActivity.mBlFamilyInfo.getVersion()))) {
            mDeviceAdpter.notifyDataSetChanged(false);
        } else {
            mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
            mFamilyVersion = mBlFamilyInfo.getFamilyVersion();
            // The database is read again immediately only when the family id changed. In both
            // cases a background query follows.
            if (mFamilyId == null || !mFamilyId.equals(HomePageActivity.mBlFamilyInfo.getFamilyId())) {
                mFamilyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
                mDeviceList.clear();
                mDeviceList.addAll(queryFamilyDevList());
                mDeviceAdpter.notifyDataSetChanged(true);
            }
            mBLPullToRefreshView.setRefreshing();
        }
    }

    private void startRefreshTimer() {
        if (mRefreshTimer == null) {
            mRefreshTimer = new Timer();
            // First run after 3000 ms, then every 8000 ms. TimerTask runs on the timer's own
            // thread, so the adapter call is posted to the UI thread.
            mRefreshTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceAdpter.notifyDataSetChanged(false);
                            }
                        });
                    }
                }
            }, 3000, 8000);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again. Setting the field to null lets
     * startRefreshTimer create a new one.
     */
    private void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    public void setBackWhiteVisible() {
        setBackWhitVisible(0);
    }

    /**
     * An id greater than 0 is treated as a string resource for the button text; 0 leaves the
     * current text as it is.
     */
    public void setBackWhitVisible(int id) {
        mLeftButton.setVisibility(View.VISIBLE);
        if (id > 0) {
            mLeftButton.setText(id);
        }
        mLeftButton.setTextColor(Color.WHITE);
        mLeftButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_back_white, 0, 0, 0);
    }

    public void setTitleBarGone() {
        mRlTitleBar.setVisibility(View.GONE);
    }

    private void setTitleBarPadding() {
        setTitleTopMargin(BLSettings.STATUS_HEIGHT);
    }

    /**
     * Adds the margin to the height and pads the top by the same amount, so the bar's content
     * keeps its size below the status bar. For example, a height of 48 with a status height of 24
     * becomes 72, with 24 of top padding.
     */
    private void setTitleTopMargin(int topMargin) {
        ViewGroup.LayoutParams params = mRlTitleBar.getLayoutParams();
        params.height = params.height + topMargin;
        mRlTitleBar.setLayoutParams(params);
        mRlTitleBar.setPadding(0, topMargin, 0, 0);
    }
}
