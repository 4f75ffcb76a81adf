/*
 * Shows and manages a smart plug's scheduled tasks: one-off timer and delay tasks, repeating
 * period tasks, one cycle task and one random task, each offered only when the host SpMainActivity
 * reports the matching service id. A pull-to-refresh runs GetTimerTask. It reads every enabled
 * task kind from the device in one status query, then swaps the results into mTaskList (which
 * SPTimerTaskAdapter shows) and into the per-kind lists and fields used for editing and limits.
 * Tapping a row opens the matching editor activity, a long press asks to delete it, and the row
 * switch toggles its enable state through EditTimerEnableTask. Deletions and toggles write that
 * kind's data back to the device. Editors return with request code 5, and a successful result
 * starts a fresh reload.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertEditCycleTaskActivity;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertEditDelayActivity;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertEditRandTaskActivity;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertEditRepeatTaskActivity;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertEditTimerTaskActivity;
import cn.com.broadlink.econtrol.plus.adapter.SPTimerTaskAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLEcontrolDeviceControlImpl;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLSmartPlugUtils;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPCycleTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPRandTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPTimerTaskInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.ArrayList;
import java.util.List;

public class SpTimerTaskFragment extends BaseFragment {

    /**
     * Add-menu labels built in init from the enabled services; showSetTimerAlert tells choices
     * apart by comparing these label strings, not by index.
     */
    private String[] mTimerTaskItem;

    /**
     * Set once in init from the host's service ids; they decide which add-menu entries exist and
     * which services GetTimerTask asks the device for.
     */
    private boolean  mEnableTimerTask;
    private boolean  mEnableRepeatTask;
    private boolean  mEnableRandTask;
    private boolean  mEnableCycleTask;

    /**
     * Rows for the adapter, filled by GetTimerTask in the order timer, period, random, cycle. The
     * adapter holds this same list instance, so it is cleared and refilled, never reassigned.
     */
    private List<Object>         mTaskList       = new ArrayList<Object>();
    /**
     * Per-kind lists holding the same instances as mTaskList; the position lookups compare by
     * identity, so they must come from the same load as the rows shown.
     */
    private ArrayList<BLSPPeriodTaskInfo> mPeriodTaskList = new ArrayList<BLSPPeriodTaskInfo>();
    private ArrayList<BLSPTimerTaskInfo>  mTimerTaskList  = new ArrayList<BLSPTimerTaskInfo>();
    /**
     * Null when the device reports no task of that kind (both times "null"); showSetTimerAlert
     * allows adding one only while the field is null.
     */
    private BLSPRandTaskInfo     mRandTaskInfo;
    private BLSPCycleTaskInfo    mCycleTaskInfo;

    private PtrClassicFrameLayout mPullToRefreshView;
    private ListView             mTaskListView;
    private Button               mAddTaskButton;
    private SPTimerTaskAdapter   mSPTimerTaskAdapter;

    /**
     * Defaults used when the profile gives no limit. The timer field holds the limit minus one
     * (see init), so its default of 8 allows adding while 0 to 8 timer tasks exist, while the
     * period field holds the limit itself.
     */
    private int                  mMaxPeriodTaskSize = 8;
    private int                  mMaxTimerTaskSize  = 8;

    private SpMainActivity mActivity;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_timer_task_layout, container, false);

        // The fragment only works inside SpMainActivity, whose mDeviceInfo and service lookup are
        // used throughout.
        mActivity = (SpMainActivity) getActivity();

        findView(view);

        setListener();

        // init must run before the first load, because GetTimerTask reads the enable flags it
        // sets.
        init();

        setAdapter();

        // Shows the refresh state at once; the handler set in setListener runs GetTimerTask when a
        // refresh begins.
        mPullToRefreshView.setRefreshing();

        return view;
    }

    private void findView(View view) {
        mPullToRefreshView = (PtrClassicFrameLayout) view.findViewById(R.id.pull_view);
        mTaskListView = (ListView) view.findViewById(R.id.task_listview);
        mAddTaskButton = (Button) view.findViewById(R.id.btn_add_task);
    }

    private void setListener() {
        mPullToRefreshView.setLastUpdateTimeRelateObject(this);
        mPullToRefreshView.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // Each refresh starts a new load; its onPostExecute ends the refresh animation.
                new GetTimerTask().execute();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, content, header);
            }

        });
        mTaskListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mTaskList directly, which matches the rows because the adapter
                // shows that same list.
                editTask(position, mTaskList.get(position));
            }
        });
        mTaskListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so it does not also fire the item click.
                deleteTimeTask(mTaskList.get(position));
                return true;
            }
        });

        mAddTaskButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showSetTimerAlert();
            }
        });
    }

    private void setAdapter() {
        // The adapter receives mTaskList itself, which is why GetTimerTask refills it in place.
        mSPTimerTaskAdapter = new SPTimerTaskAdapter(getActivity(), mActivity.mDeviceInfo, mTaskList);
        mTaskListView.setAdapter(mSPTimerTaskAdapter);
        mSPTimerTaskAdapter.setOnSwitchTaskEnableLister(new SPTimerTaskAdapter.OnSwitchTaskEnableLister() {

            @Override
            public void switchs(boolean check ,int position, Object taskInfo) {
                // A timer task whose chosen time has already passed is not toggled; its editor
                // opens instead, so a new time can be set.
                if (taskInfo instanceof BLSPTimerTaskInfo){
                    BLSPTimerTaskInfo bltimertaskinfo = (BLSPTimerTaskInfo) taskInfo;
                    long  timerTime;
                    String taskTimerStr = null;
                    // Uses the on time when the on action is enabled, otherwise the off time,
                    // otherwise the on time; the literal string "null" counts as no time.
                    if (bltimertaskinfo.getOntime() != null && !bltimertaskinfo.getOntime().equals("null") && bltimertaskinfo.isOnenable()){
                        taskTimerStr = bltimertaskinfo.getOntime();
                    }else if (bltimertaskinfo.getOfftime() != null && !bltimertaskinfo.getOfftime().equals("null")){
                        taskTimerStr = bltimertaskinfo.getOfftime();
                    }else if (bltimertaskinfo.getOntime() != null && !bltimertaskinfo.getOntime().equals("null")){
                        taskTimerStr = bltimertaskinfo.getOntime();
                    }else if (bltimertaskinfo.getOfftime() != null && !bltimertaskinfo.getOfftime().equals("null")){
                        taskTimerStr = bltimertaskinfo.getOfftime();
                    }

                    if (!TextUtils.isEmpty(taskTimerStr)){
                        // Parses the device-local time string to millis and subtracts the device's
                        // time difference. Example: a string parsing to 10,000,000 ms with a
                        // difference of 0 and a current time of 12,000,000 ms gives timeDiff
                        // -2,000,000, so the editor opens.
                        timerTime = BLDateUtils.dateToMillisyyyyMMdd_HHmmss(taskTimerStr) - mActivity.mDeviceInfo.getTimeDiff();
                    }else {
                        // With no usable time, 0 is always earlier than now, so such a task always
                        // goes to the editor.
                        timerTime = 0L;
                    }

                    long timeDiff = timerTime - System.currentTimeMillis();
                    if (timeDiff < 0){
                        editTask(position,taskInfo);
                        return;
                    }
                }
                // Other task kinds, and timer tasks still in the future, are toggled on the shared
                // executor.
                new EditTimerEnableTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,taskInfo);
            }
        });
    }

    private void init() {
        // May be null when no profile exists for the pid; the default limits then stay.
        BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(mActivity.mDeviceInfo.getPid());

        mEnableTimerTask = mActivity.hasSeviceId("tmrtsk");
        mEnableRepeatTask = mActivity.hasSeviceId("pertsk");
        mEnableRandTask = mActivity.hasSeviceId("randtsk");
        mEnableCycleTask = mActivity.hasSeviceId("cyctsk");

        List<String> taskList = new ArrayList<String>();

        if (mEnableTimerTask){
            if (devProfileInfo != null){
                // Only the first value of the limit list is used.
                List<Integer> limitValue = devProfileInfo.getLimitValue("tmrtsk");
                if (limitValue != null) {
                    // The profile limit is stored minus one, and the add check in showSetTimerAlert adds the one
                    // back. With a limit of 9 the field holds 8, adding is allowed while 0 to 8
                    // timer tasks exist, and the toast reports 8.
                    mMaxTimerTaskSize = limitValue.get(0) - 1;
                }
            }
            taskList.add(getString(R.string.str_sp_timing_once));
        }
        if (mEnableRepeatTask){
            if (devProfileInfo != null){
                List<Integer> limitValue = devProfileInfo.getLimitValue("pertsk");
                if (limitValue != null) {
                    // Stored as is: showSetTimerAlert checks size < limit, so a limit of 8 allows
                    // adding while 0 to 7 period tasks exist.
                    mMaxPeriodTaskSize = limitValue.get(0);
                }
            }
            taskList.add(getString(R.string.str_appliances_add_period));
        }
        // Menu order is timer, period, cycle, random. Only enabled services get an entry, so
        // indexes shift from device to device.
        if (mEnableCycleTask) {
            taskList.add(getString(R.string.str_appliances_add_cycle));
        }
        if (mEnableRandTask){
            taskList.add(getString(R.string.str_appliances_add_security));
        }

        mTimerTaskItem = new String[taskList.size()];
        for (int i = 0; i < taskList.size(); i++) {
            mTimerTaskItem[i] = taskList.get(i);
        }
    }

    /**
     * Builds an intent for the editor matching the task's type. It passes the device and the task,
     * and for list kinds also the task's index in its per-kind list and that whole list; unknown
     * types do nothing.
     */
    private void editTask(int postion, Object taskInfo){
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mActivity.mDeviceInfo);
        if (taskInfo instanceof BLSPTimerTaskInfo) {
            // GetTimerTask always puts timer tasks first in mTaskList, so position 0 is the first
            // timer task. That entry opens the delay editor and later ones open the timer editor.
            // A delay can only be added while the timer list is empty (see showSetTimerAlert).
            if (postion == 0) {
                intent.setClass(getActivity(), AlertEditDelayActivity.class);
            } else {
                intent.setClass(getActivity(), AlertEditTimerTaskActivity.class);
            }
            // Index within mTimerTaskList, found by identity, or 0 if absent.
            intent.putExtra("INTENT_ACTION", queryTimerListPostion(taskInfo));
            intent.putExtra("INTENT_TASK", ((BLSPTimerTaskInfo) taskInfo));
            intent.putExtra("INTENT_ARRAY", mTimerTaskList);
        } else if (taskInfo instanceof BLSPPeriodTaskInfo) {
            intent.putExtra("INTENT_ACTION", queryPeriodListPostion(taskInfo));
            intent.putExtra("INTENT_TASK", ((BLSPPeriodTaskInfo) taskInfo));
            intent.putExtra("INTENT_ARRAY", mPeriodTaskList);
            intent.setClass(getActivity(), AlertEditRepeatTaskActivity.class);
        } else if (taskInfo instanceof BLSPRandTaskInfo) {
            intent.putExtra("INTENT_TASK", ((BLSPRandTaskInfo) taskInfo));
            intent.setClass(getActivity(), AlertEditRandTaskActivity.class);
        } else if (taskInfo instanceof BLSPCycleTaskInfo) {
            intent.putExtra("INTENT_TASK", ((BLSPCycleTaskInfo) taskInfo));
            intent.setClass(getActivity(), AlertEditCycleTaskActivity.class);
        } else {
            return;
        }

        // All editors share request code 5, which onActivityResult checks before reloading.
        startActivityForResult(intent, 5);
    }

    /**
     * Loads every enabled task kind from the device. doInBackground fills local lists off the UI
     * thread, and onPostExecute copies them into the fragment only when the query succeeded, so a
     * failed query leaves the shown rows unchanged.
     */
    private class GetTimerTask extends AsyncTask<Void, Void, Boolean>{

        private List<Object> taskList = new ArrayList<Object>();
        private List<BLSPTimerTaskInfo> timerList;
        private List<BLSPPeriodTaskInfo> periodList;

        @Override
        protected Boolean doInBackground(Void... params) {
            List<String> serviceIds = new ArrayList<String>();
            if (mEnableTimerTask){
                serviceIds.add("tmrtsk");
            }
            if (mEnableRepeatTask){
                serviceIds.add("pertsk");
            }
            if (mEnableRandTask){
                serviceIds.add("randtsk");
            }
            if (mEnableCycleTask){
                serviceIds.add("cyctsk");
            }
            // One status request covers all enabled services; each parser below reads its own part
            // of the same response data.
            BLStdControlParam statusParam = BLDevCtrDataUtils.getDevStatus(serviceIds);
            BLStdControlResult resultData = BLEcontrolDeviceControlImpl.spControl(mActivity.mDeviceInfo.getDid(), statusParam);
            if (resultData != null && resultData.succeed()) {
                if (mEnableTimerTask){
                    List<BLSPTimerTaskInfo> list = BLDevCtrDataUtils.timerTaskParse(resultData.getData());
                    taskList.addAll(list);
                    // mTimerTaskList, mPeriodTaskList and mTaskList are all replaced on the UI
                    // thread in onPostExecute.
                    timerList = list;
                }
                if (mEnableRepeatTask){
                    List<BLSPPeriodTaskInfo> list = BLDevCtrDataUtils.periodTaskParse(resultData.getData());
                    taskList.addAll(list);
                    periodList = list;
                }
                if (mEnableRandTask){
                    BLSPRandTaskInfo randTaskInfo = BLDevCtrDataUtils.randTaskParse(resultData.getData());

                    // A random or cycle task counts as present only if its start or end time is
                    // not "null". Otherwise the field is cleared, which allows a new one to be
                    // added (see showSetTimerAlert).
                    if (randTaskInfo != null &&
                            (!randTaskInfo.getStarttime().equals("null") || !randTaskInfo.getEndtime().equals("null"))){
                        mRandTaskInfo = randTaskInfo;
                        taskList.add(randTaskInfo);
                    }else{
                        mRandTaskInfo = null;
                    }

                }
                if (mEnableCycleTask){
                    BLSPCycleTaskInfo cycleTaskInfo = BLDevCtrDataUtils.cycleTaskParse(resultData.getData());
                    if (cycleTaskInfo != null &&
                            (!cycleTaskInfo.getStarttime().equals("null") || !cycleTaskInfo.getEndtime().equals("null"))) {

                        mCycleTaskInfo = cycleTaskInfo;
                        taskList.add(cycleTaskInfo);
                    }else{
                        mCycleTaskInfo = null;
                    }
                }
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            mPullToRefreshView.refreshComplete();
            if (result){
                // timerList stays null when the timer service is off, so mTimerTaskList is left as
                // it was; periodList works the same way.
                if (timerList != null) {
                    mTimerTaskList.clear();
                    mTimerTaskList.addAll(timerList);
                }
                if (periodList != null) {
                    mPeriodTaskList.clear();
                    mPeriodTaskList.addAll(periodList);
                }
                // Refilled with the same instances as the per-kind lists, which keeps the identity
                // lookups valid for clicks, toggles and deletes.
                mTaskList.clear();
                mTaskList.addAll(taskList);
                mSPTimerTaskAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Deletes one task on the device and reloads on success. For list kinds it sends a copy of the
     * whole list without that entry, so the fragment's own list stays unchanged until the reload
     * replaces it.
     */
    private class DeleteTimerTask extends AsyncTask<Object, Void, BLBaseResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(getActivity(), null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Object... params) {
            try {
                Object taskInfo = params[0];
                if (taskInfo instanceof BLSPTimerTaskInfo) {
                    int postion = queryTimerListPostion(taskInfo);
                    ArrayList<BLSPTimerTaskInfo> timerTaskList = new ArrayList<BLSPTimerTaskInfo>();
                    // The copy keeps mTimerTaskList untouched if the device call fails.
                    timerTaskList.addAll(mTimerTaskList);
                    timerTaskList.remove(postion);
                    return BLSmartPlugUtils.setTimeTask(mActivity.mDeviceInfo, timerTaskList);
                } else if (taskInfo instanceof BLSPPeriodTaskInfo) {
                    int postion = queryPeriodListPostion(taskInfo);
                    ArrayList<BLSPPeriodTaskInfo> periodTaskList = new ArrayList<BLSPPeriodTaskInfo>();
                    periodTaskList.addAll(mPeriodTaskList);
                    periodTaskList.remove(postion);
                    return BLSmartPlugUtils.setPeriodTask(mActivity.mDeviceInfo, periodTaskList);
                } else if (taskInfo instanceof BLSPRandTaskInfo) {
                    // The local object is marked empty in the same way GetTimerTask recognises "no
                    // task", with both times "null".
                    mRandTaskInfo.setEnable(false);
                    mRandTaskInfo.setStarttime("null");
                    mRandTaskInfo.setEndtime("null");
                    return BLSmartPlugUtils.setRandTask(mActivity.mDeviceInfo, null);
                } else if (taskInfo instanceof BLSPCycleTaskInfo) {
                    mCycleTaskInfo.setEnable(false);
                    mCycleTaskInfo.setStarttime("null");
                    mCycleTaskInfo.setEndtime("null");
                    return BLSmartPlugUtils.setCycleTask(mActivity.mDeviceInfo, null);
                }
            } catch (Exception e) {
            }
            // Reached for an unknown type or on any exception; null skips the reload in
            // onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            if (result != null && result.succeed()) {
                // Success triggers a full reload rather than patching the lists locally.
                mPullToRefreshView.setRefreshing();
            }
        }
    }

    /**
     * Asks for confirmation first; only the positive button starts DeleteTimerTask.
     */
    private void deleteTimeTask(final Object taskInfo) {

        BLAlert.showDilog(getActivity(), getString(R.string.str_common_hint), getString(R.string.str_settings_place_confirm_delete_member),
                getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        new DeleteTimerTask().execute(taskInfo);
                    }
                });
    }

    /**
     * Matches by reference identity, not equals, so taskInfo must be an instance taken from
     * mTimerTaskList; when none matches, the result is 0.
     */
    private int queryTimerListPostion(Object taskInfo) {
        for (int i = 0; i < mTimerTaskList.size(); i++) {
            if (taskInfo == mTimerTaskList.get(i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Same identity lookup over mPeriodTaskList, also returning 0 when nothing matches.
     */
    private int queryPeriodListPostion(Object taskInfo) {
        for (int i = 0; i < mPeriodTaskList.size(); i++) {
            if (taskInfo == mPeriodTaskList.get(i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Shows the add menu and opens the editor for the chosen kind if its limit allows; otherwise
     * it shows a toast naming the limit.
     */
    private void showSetTimerAlert() {
        BLListAlert.showAlert(getActivity(), null, mTimerTaskItem, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick(int position) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mActivity.mDeviceInfo);
                boolean isError = false;
                // The one-off entry asks in a second dialog whether to add a timer or a delay.
                // Both buttons reuse the intent built above, and the return stops the code below
                // from also starting an activity.
                if (mTimerTaskItem[position].equals(getString(R.string.str_sp_timing_once))) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.str_appliances_timer_add_title));
                    builder.setMessage(getResources().getString(R.string.str_appliances_timer_once_msg));

                    builder.setNegativeButton(getResources().getString(R.string.str_sp_timing_once), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This is the same as size < profile limit, because of the minus one
                            // in init.
                            if (mTimerTaskList.size() < mMaxTimerTaskSize+1) {
                                intent.putExtra("INTENT_ARRAY", mTimerTaskList);
                                intent.setClass(getActivity(), AlertEditTimerTaskActivity.class);
                                startActivityForResult(intent, 5);
                            } else {
                                BLCommonUtils.toastShow(getActivity(),
                                        getString(R.string.str_appliances_add_timing_at_most, mMaxTimerTaskSize));
                            }
                        }
                    });
                    builder.setPositiveButton(getResources().getString(R.string.str_appliances_add_delay), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Example: with one timer task present the size is 1, so the toast is
                            // shown instead of the delay editor.
                            if (mTimerTaskList.size() == 0) {
                                intent.putExtra("INTENT_ARRAY", mTimerTaskList);
                                intent.setClass(getActivity(), AlertEditDelayActivity.class);
                                startActivityForResult(intent, 5);
                            } else {
                                BLCommonUtils.toastShow(getActivity(), getString(R.string.str_appliances_add_delay_at_most));
                            }
                        }
                    });

                    builder.create().show();
                    return;
                } else if (mTimerTaskItem[position].equals(getString(R.string.str_appliances_add_period))) {
                    // The list is passed so the editor gets the existing period tasks along with
                    // the new one.
                    if (mPeriodTaskList.size() < mMaxPeriodTaskSize) {
                        intent.putExtra("INTENT_ARRAY", mPeriodTaskList);
                        intent.setClass(getActivity(), AlertEditRepeatTaskActivity.class);
                    } else {
                        isError = true;
                        BLCommonUtils.toastShow(getActivity(),
                                getString(R.string.str_appliances_add_period_at_most, mMaxPeriodTaskSize));
                    }
                } else if (mTimerTaskItem[position].equals(getString(R.string.str_appliances_add_cycle))) {
                    // GetTimerTask sets this field to null when the device reports no cycle task,
                    // so only one can exist at a time.
                    if (mCycleTaskInfo == null) {
                        intent.setClass(getActivity(), AlertEditCycleTaskActivity.class);
                    } else {
                        isError = true;
                        BLCommonUtils.toastShow(getActivity(), R.string.str_appliances_add_cycle_once_at_most);
                    }
                } else if (mTimerTaskItem[position].equals(getString(R.string.str_appliances_add_security))) {
                    if (mRandTaskInfo == null) {
                        intent.setClass(getActivity(), AlertEditRandTaskActivity.class);
                    } else {
                        isError = true;
                        BLCommonUtils.toastShow(getActivity(), R.string.str_appliances_add_security_once_at_most);
                    }
                } else {
                    return;
                }
                // isError marks a limit hit whose toast has already been shown.
                if (!isError) {
                    startActivityForResult(intent, 5);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled editors and other request codes do not reload.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK){
            mPullToRefreshView.setRefreshing();
        }

    }

    /**
     * Toggles one task's enable state, writes the change to the device, and restores the old state
     * if the write fails. The fragment's objects are changed in place, so the redraw in
     * onPostExecute shows whichever state remains.
     */
    private class EditTimerEnableTask extends AsyncTask<Object, Void, Boolean> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(getActivity(), null);
            blProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                Object taskInfo = params[0];

                if (taskInfo instanceof BLSPTimerTaskInfo) {
                    int position = queryTimerListPostion(taskInfo);
                    // Fetches the instance by its index in mTimerTaskList; setTimeTask is then
                    // given the whole list, including this changed entry.
                    BLSPTimerTaskInfo bltimertaskinfo = mTimerTaskList.get(position);
                    // The old flags are saved so a failed write can restore them exactly.
                    boolean  onEnable   = bltimertaskinfo.isOnenable();
                    boolean  offEnable  = bltimertaskinfo.isOffenable();

                    // If either side is enabled, both are turned off; a fully off task turns on
                    // each side that has a real time. Example: on enabled, off disabled becomes
                    // both disabled, and both disabled with only an on time becomes on enabled,
                    // off disabled.
                    if (bltimertaskinfo.isOnenable()||bltimertaskinfo.isOffenable()){
                        bltimertaskinfo.setOffenable(false);
                        bltimertaskinfo.setOnenable(false);
                    }else {
                        if (bltimertaskinfo.getOntime() != null && !bltimertaskinfo.getOntime().equals("null")){
                            bltimertaskinfo.setOnenable(true);
                        }else {
                            bltimertaskinfo.setOnenable(false);
                        }
                        if (bltimertaskinfo.getOfftime() != null && !bltimertaskinfo.getOfftime().equals("null")){
                            bltimertaskinfo.setOffenable(true);
                        }else {
                            bltimertaskinfo.setOffenable(false);
                        }
                    }
                    BLBaseResult baseResult = BLSmartPlugUtils.setTimeTask(mActivity.mDeviceInfo, mTimerTaskList);

                    if (baseResult != null && baseResult.succeed()) {
                        return true;
                    } else {
                        bltimertaskinfo.setOnenable(onEnable);
                        bltimertaskinfo.setOffenable(offEnable);
                        return false;
                    }

                } else if (taskInfo instanceof BLSPPeriodTaskInfo) {
                    int postion = queryPeriodListPostion(taskInfo);
                    BLSPPeriodTaskInfo bLSPPeriodTaskInfo = mPeriodTaskList.get(postion);
                    // Start and done flags are cleared along with the toggle.
                    bLSPPeriodTaskInfo.setEnable(!bLSPPeriodTaskInfo.isEnable());
                    bLSPPeriodTaskInfo.setStart(false);
                    bLSPPeriodTaskInfo.setDone(false);
                    BLBaseResult baseResult = BLSmartPlugUtils.setPeriodTask(mActivity.mDeviceInfo, mPeriodTaskList);
                    if (baseResult != null && baseResult.succeed()) {
                        return true;
                    } else {
                        // Flipping again restores the previous enable value.
                        bLSPPeriodTaskInfo.setEnable(!bLSPPeriodTaskInfo.isEnable());
                        return false;
                    }

                } else if (taskInfo instanceof BLSPRandTaskInfo) {

                    // Works on the fragment's field rather than params[0]; they are the same
                    // object when the row came from the last load, since GetTimerTask adds that
                    // instance to the rows.
                    mRandTaskInfo.setEnable(!mRandTaskInfo.isEnable());

                    BLBaseResult baseResult = BLSmartPlugUtils.setRandTask(mActivity.mDeviceInfo, mRandTaskInfo);

                    if (baseResult != null && baseResult.succeed()) {
                        return true;
                    } else {
                        mRandTaskInfo.setEnable(!mRandTaskInfo.isEnable());
                        return false;
                    }
                } else if (taskInfo instanceof BLSPCycleTaskInfo) {
                    // Same in-place toggle as the random task, using the single cycle task held by
                    // the fragment.
                    mCycleTaskInfo.setEnable(!mCycleTaskInfo.isEnable());

                    BLBaseResult baseResult = BLSmartPlugUtils.setCycleTask(mActivity.mDeviceInfo, mCycleTaskInfo);

                    if (baseResult != null && baseResult.succeed()) {
                        return true;
                    } else {
                        mCycleTaskInfo.setEnable(!mCycleTaskInfo.isEnable());
                        return false;
                    }
                }
            } catch (Exception e) {
            }
            // Unknown types and exceptions report false.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // Redraws on both outcomes, so the row switch shows the model state after success or
            // rollback.
            mSPTimerTaskAdapter.notifyDataSetChanged();
        }
    }
}
