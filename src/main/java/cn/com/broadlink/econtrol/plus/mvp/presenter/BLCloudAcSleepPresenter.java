/*
 * Manages an air conditioner sleep curve that is kept as periodic timers on an RM module. Each
 * public method starts one background task that reads, deletes or writes the module's timers
 * through BLLetWrapperUtil.dnaCtrl, with a non-cancelable progress dialog shown meanwhile. Turning
 * the curve on first reads the timer list, then passes that list and the new curve points to
 * AddRMSleepCurveTask, which checks the timer limit, removes the old sleep timers, writes the new
 * ones and saves the curve to the database. The tasks share the owning activity, the module and
 * the mAcSleepCurve record, and the off, add and delete tasks open the control screen with that
 * record when they succeed. Device calls are retried a fixed number of times, and failures come
 * back as negative codes that the UI turns into a toast or a dialog.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Intent;
import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMCloudAcControlActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMTimerListActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.rm.RMSleepCurveTool;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.dao.AcSleepCurveDao;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurve;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurvePointInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmSetPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BLCloudAcSleepPresenter {

    private BaseActivity             mContext;
    private BLDeviceInfo             mDeviceInfo;
    private BLModuleInfo             mModuleInfo;
    /**
     * Locally stored curve, or null. updateDB replaces it, keeping its database id, and delDB
     * clears it. It is the object sent to the control screen.
     */
    private AcSleepCurve             mAcSleepCurve;
    /**
     * Passed to RMSleepCurveTool.parsePointToTimer each time a curve point is turned into a timer
     * to send.
     */
    private BLCloudAcPrensenter mBLCloudAcPrensenter;

    public BLCloudAcSleepPresenter(BaseActivity context, BLDeviceInfo deviceInfo, BLModuleInfo moduleInfo, AcSleepCurve acSleepCurve,
            BLCloudAcPrensenter BLCloudAcPrensenter) {
        mContext = context;
        mDeviceInfo = deviceInfo;
        mModuleInfo = moduleInfo;
        mAcSleepCurve = acSleepCurve;
        mBLCloudAcPrensenter = BLCloudAcPrensenter;
    }

    /**
     * The flag only picks which task runs. With true, the timer list is read and the whole curve
     * is rewritten through AddRMSleepCurveTask. With false, the timers built from the given points
     * are deleted by index and then set again, and the database is not touched.
     */
    public void enableSleep(ArrayList<AcSleepCurvePointInfo> infos, boolean isSyncModuleState) {
        if (isSyncModuleState) {
            new TurnOnSleepCurveTask(infos).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        } else {
            new TurnOffSleepCurveTask(infos).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
    }

    /**
     * Passing false only selects the "close" progress text. This path does not touch the database.
     */
    public void delSleep() {
        new DeleteRMSleepCurveTask(false).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * The callback runs on the UI thread with the excess timer count. On a failed query it is not
     * called and a toast is shown.
     */
    public void checkTimerEnough(OnCheckTimerEnoughCallback callback) {
        new checkTimerEnough(callback).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }


    /**
     * Sends the current mAcSleepCurve, which may be null, under the "INTENT_ACTION" extra, then
     * finishes this activity so the user does not return to the sleep screen.
     */
    private void backToControl(){
        Intent intent = new Intent(mContext, RMCloudAcControlActivity.class);
        intent.putExtra("INTENT_ACTION", mAcSleepCurve);
        mContext.startActivity(intent);
        mContext.finish();
    }

    /**
     * Builds a new curve record from the points. It reuses the old record's id so that
     * createOrUpdate overwrites the same row instead of adding a second one.
     */
    private void updateDB(ArrayList<AcSleepCurvePointInfo> infos) {
        AcSleepCurve acSleepCurve = RMSleepCurveTool.parsePointToSleepCurve(mDeviceInfo, infos);
        if (mAcSleepCurve != null) {
            acSleepCurve.setId(mAcSleepCurve.getId());
        }
        // The field is replaced before the write, so the in-memory curve changes even if the
        // database write fails. SQL errors are only printed.
        mAcSleepCurve = acSleepCurve;
        try {
            AcSleepCurveDao dao = new AcSleepCurveDao(mContext.getHelper());
            dao.createOrUpdate(mAcSleepCurve);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by the stored id and then clears the field. When there is no local curve it does
     * nothing, and SQL errors are only printed.
     */
    private void delDB() {
        try {
            AcSleepCurveDao dao = new AcSleepCurveDao(mContext.getHelper());
            if (mAcSleepCurve != null) {
                dao.deleteById(mAcSleepCurve.getId());
                mAcSleepCurve = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives a count of zero or more: how many timers the curve would go over the module's
     * limit.
     */
    interface OnCheckTimerEnoughCallback {
        void onCallback(int sleepTimerCount);
    }

    /**
     * Reads the module's timer list and returns the excess count for the callback, or -1 when
     * every query attempt fails.
     */
    private class checkTimerEnough extends AsyncTask<Void, Void, Integer> {

        private BLProgressDialog             mProgressDialog;
        private OnCheckTimerEnoughCallback callback;

        public checkTimerEnough(OnCheckTimerEnoughCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mContext, R.string.querying);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            BLStdControlParam stdControlParam = BLDevCtrDataUtils.getDevStatus("rmtimer");
            BLStdControlResult result = null;
            // Up to three attempts. The loop stops at the first result that is non-null and
            // succeeded, so result holds the last attempt.
            for (int i = 0; i < 3; i++) {
                result = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, stdControlParam);
                if (result != null && result.succeed()) {
                    break;
                }
            }
            if (result == null || !result.succeed()) {
                return -1;
            }
            List<BLRmPeriodTaskInfo> blRmPeriodTaskInfos = BLDevCtrDataUtils.rmPeriodTaskParse(result.getData());
            // Defaults to 14 when the module has no profile or the profile gives no "rmtimer"
            // limit. Otherwise the first limit value is used.
            int timerCount = 14;
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByDid(mModuleInfo.getDid());
            if (profileInfo != null) {
                List<Integer> limitValue = profileInfo.getLimitValue("rmtimer");
                if (limitValue != null) {
                    timerCount = limitValue.get(0);
                }
            }
            // Example: 9 timers on the device, limit 14: 9 + 6 - 14 = 1. With 5 timers the result
            // is 0, since room to spare is reported as no excess.
            return Math.max(0, (blRmPeriodTaskInfos.size() + 6) - timerCount);
        }

        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            mProgressDialog.dismiss();
            // Zero or more is passed on even when it is zero. Only the -1 query failure shows the
            // toast.
            if (s >= 0) {
                if (callback != null) {
                    callback.onCallback(s);
                }
            } else {
                BLCommonUtils.toastShow(mContext, R.string.str_rm_ac_sleep_operate_failed);
            }
        }
    }

    /**
     * Reads the module's timers and decides whether the curve can be written straight away or the
     * user must confirm first. The timer list it reads is then handed to AddRMSleepCurveTask.
     */
    private class TurnOnSleepCurveTask extends AsyncTask<Void, Void, Integer> {

        private static final int               SUCCESS           = 1;
        private static final int               ERR_QUERY_TIMER     = -1;
        private static final int               ERR_UNCOMPLETE_TASK = -2;
        private static final int               ERR_OTHER_CLOUD = -3;

        private BLProgressDialog               mProgressDialog;

        private ArrayList<AcSleepCurvePointInfo> mAcSleepCurvePointInfos;
        private List<BLRmPeriodTaskInfo>        mListTimer;

        public TurnOnSleepCurveTask(ArrayList<AcSleepCurvePointInfo> infos) {
            mAcSleepCurvePointInfos = infos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mContext, R.string.querying);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        /**
         * The list is kept in mTimerList so the add task can count and delete from it without
         * reading it again.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            BLStdControlParam stdControlParam = BLDevCtrDataUtils.getDevStatus("rmtimer");
            BLStdControlResult result = null;
            for (int i = 0; i < 3; i++) {
                result = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, stdControlParam);
                if (result != null && result.succeed()) {
                    break;
                }
            }
            if (result == null || !result.succeed()) {
                return ERR_QUERY_TIMER;
            }
            mListTimer = BLDevCtrDataUtils.rmPeriodTaskParse(result.getData());
            List<AcSleepCurvePointInfo> blAcSleepCurvePointInfos =
                    RMSleepCurveTool.parseToSleepCurveIfComplete(RMSleepCurveTool.filterSleepTimer(mListTimer),
                    mDeviceInfo.getTimeDiff());
            // No complete sleep curve on the device gives ERR_UNCOMPLETE_TASK. onPostExecute still
            // treats that like SUCCESS and goes on to add.
            if (blAcSleepCurvePointInfos == null) {
                return ERR_UNCOMPLETE_TASK;
            }
            // The new points list must not be empty here. If the device's curve belongs to a
            // different module id, the user has to confirm before it is replaced.
            if(!mAcSleepCurvePointInfos.get(0).moduleId.equals(blAcSleepCurvePointInfos.get(0).moduleId)){
                return ERR_OTHER_CLOUD;
            }
            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            // When the activity is already finishing, no dialog, toast or follow-up task is
            // started.
            if (mContext.isFinishing()) {
                return;
            }
            mProgressDialog.dismiss();
            // The add task starts only if the user confirms in the dialog. Cancel leaves the
            // device as it was.
            if(s == ERR_OTHER_CLOUD){
                BLAlert.showDilog(mContext, R.string.str_common_hint, R.string.str_ac_sleep_tip_has_used,
                        R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                new AddRMSleepCurveTask(mListTimer,
                                        mAcSleepCurvePointInfos).executeOnExecutor(
                                        EControlApplication.FULL_TASK_EXECUTOR);
                            }

                        }).show();
            } else {
                // SUCCESS and ERR_UNCOMPLETE_TASK both reach this branch and start the add. Only a
                // failed timer query ends the flow with a toast.
                if (s != ERR_QUERY_TIMER && mListTimer != null) {
                    new AddRMSleepCurveTask(mListTimer, mAcSleepCurvePointInfos).
                            executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                } else {
                    BLCommonUtils.toastShow(mContext, R.string.str_rm_ac_sleep_operate_failed);
                }
            }
        }
    }

    /**
     * Rewrites the timers built from the given points in place. Each is deleted by its index and
     * then set again, and no limit check or database update is made.
     */
    private class TurnOffSleepCurveTask extends AsyncTask<Void, Void, Integer> {

        private static final int                 SUCCESS           = 1;
        private static final int                 ERR_DELETE = -2;
        private static final int                 ERR_OVER_MAX  = -3;
        private static final int                 ERR_ADD           = -4;

        private BLProgressDialog                 mProgressDialog;

        private ArrayList<AcSleepCurvePointInfo> mAcSleepCurvePointInfos;

        public TurnOffSleepCurveTask(ArrayList<AcSleepCurvePointInfo> infos) {
            this.mAcSleepCurvePointInfos = infos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mContext, R.string.saving);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Every point is turned into its timer up front, so the delete pass and the set pass
            // use the same indexes.
            List<BLRmSetPeriodTaskInfo> tasks = new ArrayList<BLRmSetPeriodTaskInfo>();
            for (AcSleepCurvePointInfo info : mAcSleepCurvePointInfos) {
                tasks.add(RMSleepCurveTool.parsePointToTimer(info, mBLCloudAcPrensenter));
            }

            // All deletes run before any set. A delete that fails twice stops the task before
            // anything is written, while earlier deletes stay done.
            for (BLRmSetPeriodTaskInfo localTimer : tasks) {
                BLStdControlParam stdControlParam = BLDevCtrDataUtils.rmTimerTaskDel(localTimer.getIndex());
                boolean errDelete = true;
                for (int i = 0; i < 2; i++) {
                    BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, stdControlParam);
                    if (result != null && result.succeed()) {
                        errDelete = false;
                        break;
                    }
                }
                if (errDelete) {
                    return ERR_DELETE;
                }
            }

            // A set that fails twice returns ERR_ADD. The timers already set stay on the device.
            for (BLRmSetPeriodTaskInfo remoteInfo : tasks) {
                boolean errAdd = true;
                BLStdControlParam stdControlParam = BLDevCtrDataUtils.rmPeriodTaskSet(remoteInfo);
                for (int i = 0; i < 2; i++) {
                    BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, stdControlParam);
                    if (result != null && result.succeed()) {
                        errAdd = false;
                        break;
                    }
                }
                if (errAdd) {
                    return ERR_ADD;
                }
            }

            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            if (mContext.isFinishing()) {
                return;
            }
            mProgressDialog.dismiss();
            // Only SUCCESS goes back to the control screen. Every other code shows the same
            // failure toast.
            if(s==SUCCESS){
                backToControl();
            }else{
                BLCommonUtils.toastShow(mContext, R.string.str_rm_ac_sleep_operate_failed);
            }
        }
    }

    /**
     * add RM sleep curve
     * Description: add timer curve
     */

    private class AddRMSleepCurveTask extends AsyncTask<Void, Void, Integer> {

        /**
         * ERR_DELETE, ERR_OVER_MAX and ERR_ADD mark the step that stopped the task, and
         * onPostExecute tells only ERR_OVER_MAX apart.
         */
        private static final int                 SUCCESS          = 1;
        private static final int                 ERR_DELETE        = -2;
        private static final int                 ERR_OVER_MAX = -3;
        private static final int                 ERR_ADD          = -4;

        private BLProgressDialog                 mProgressDialog;

        private List<BLRmPeriodTaskInfo>         mListTimer;
        private ArrayList<AcSleepCurvePointInfo> mAcSleepCurvePointInfos;

        public AddRMSleepCurveTask(List<BLRmPeriodTaskInfo> timers, ArrayList<AcSleepCurvePointInfo> infos) {
            this.mListTimer = timers;
            mAcSleepCurvePointInfos = infos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mContext, R.string.str_rm_ac_sleep_open_dialog);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Checks capacity against the other timers first, then removes every sleep timer from
            // the device, dropping each from mListTimer. This is the same list object
            // TurnOnSleepCurveTask holds.
            List<BLRmPeriodTaskInfo> acTimers = RMSleepCurveTool.filterSleepTimer(mListTimer);
            // Same limit lookup as checkTimerEnough: 14 unless the profile's "rmtimer" limit gives
            // another first value.
            int timerCount = 14;
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByDid(mModuleInfo.getDid());
            if (profileInfo != null) {
                List<Integer> limitValue = profileInfo.getLimitValue("rmtimer");
                if (limitValue != null) {
                    timerCount = limitValue.get(0);
                }
            }
            // Checked before the deletes, so ERR_OVER_MAX leaves the old curve in place.
            // Example with limit 14: 8 other timers gives 14, allowed; 9 gives 15, rejected.
            if ((mListTimer.size() - acTimers.size() + 6) > timerCount) {
                //已达最大上限
                return ERR_OVER_MAX;
            }
            // A failed delete stops the task. Timers deleted before it are already gone from both
            // the device and mListTimer.
            for (BLRmPeriodTaskInfo localTimer : acTimers) {
                BLStdControlParam stdControlParam = BLDevCtrDataUtils.rmTimerTaskDel(localTimer.getIndex());
                boolean errDelete = true;
                for (int i = 0; i < 2; i++) {
                    BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, stdControlParam);
                    if (result != null && result.succeed()) {
                        errDelete = false;
                        break;
                    }
                }
                if (errDelete) {
                    return ERR_DELETE;
                }
                // Removing the timer keeps the shared list matched with the device after each
                // successful delete.
                mListTimer.remove(localTimer);
            }

            // Each point is turned into a timer and set, with two attempts. A failure returns
            // ERR_ADD after the old sleep timers were already deleted and with only part of the
            // new curve written.
            for (AcSleepCurvePointInfo acSleepCurvePointInfo : mAcSleepCurvePointInfos) {
                BLRmSetPeriodTaskInfo periodTaskInfo = RMSleepCurveTool.parsePointToTimer(acSleepCurvePointInfo,
                        mBLCloudAcPrensenter);
                boolean errAdd = true;
                BLStdControlParam blStdControlParam = BLDevCtrDataUtils.rmPeriodTaskSet(periodTaskInfo);
                for (int i = 0; i < 2; i++) {
                    BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, blStdControlParam);
                    if (result != null && result.succeed()) {
                        errAdd = false;
                        break;
                    }
                }
                if (errAdd) {
                    return ERR_ADD;
                }
            }

            return SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            mProgressDialog.dismiss();
            // updateDB runs before backToControl so that the control screen gets the new curve
            // record and not the old one.
            if (s == SUCCESS) {
                updateDB(mAcSleepCurvePointInfos);
                backToControl();
            } else if (s == ERR_OVER_MAX) {
                BLAlert.showDilog(mContext, R.string.str_common_hint, R.string.str_ac_sleep_tip_lack_timer_fmt,
                        R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                Intent intent = new Intent();
                                intent.putExtra("INTENT_MODEL", mModuleInfo);
                                intent.setClass(mContext, RMTimerListActivity.class);
                                mContext.startActivity(intent);
                            }
                        }).show();
            } else {
                BLCommonUtils.toastShow(mContext, R.string.str_rm_ac_sleep_operate_failed);
            }
        }

    }

    /**
     * delete RM sleep curve
     * Description: delete timer curve
     */
    private class DeleteRMSleepCurveTask extends AsyncTask<Void, Void, Integer> {

        private static final int SUCCESS = 1;
        private static final int ERR_QUERY_TIMER = -1;
        private static final int ERR_ALL_FAILED = -2;
        private static final int ERR_HALF_FAILED  = -3;
        private BLProgressDialog mProgressDialog;
        private boolean          mDeleteLocal;

        public DeleteRMSleepCurveTask(boolean isDelLocal) {
            this.mDeleteLocal = isDelLocal;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mDeleteLocal) {
                mProgressDialog = BLProgressDialog.createDialog(mContext, R.string.str_rm_ac_sleep_delete_dialog);
            } else {
                mProgressDialog = BLProgressDialog.createDialog(mContext, R.string.str_rm_ac_sleep_close_dialog);
            }
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Three attempts, as in the other tasks. If they all fail, nothing is deleted and
            // ERR_QUERY_TIMER is returned.
            BLStdControlParam stdControlParam = BLDevCtrDataUtils.getDevStatus("rmtimer");
            BLStdControlResult result = null;
            for (int i = 0; i < 3; i++) {
                result = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, stdControlParam);
                if (result != null && result.succeed()) {
                    break;
                }
            }
            if (result == null || !result.succeed()) {
                return ERR_QUERY_TIMER;
            }
            List<BLRmPeriodTaskInfo> blRmPeriodTaskInfos = BLDevCtrDataUtils.rmPeriodTaskParse(result.getData());
            blRmPeriodTaskInfos = RMSleepCurveTool.filterSleepTimer(blRmPeriodTaskInfos);
            List<AcSleepCurvePointInfo> blAcSleepCurvePointInfos;

            // successAll becomes true once any delete succeeds, and successHalf once any delete
            // fails both attempts. The pair decides the result below.
            boolean successAll = false;
            boolean successHalf = false;
            // Deletes only when the device holds a complete sleep curve whose module id matches
            // mAcSleepCurve, or this module's id when no local curve was passed in. Otherwise
            // nothing is sent and the result is SUCCESS.
            if (blRmPeriodTaskInfos.size() != 0 && (blAcSleepCurvePointInfos = RMSleepCurveTool.parseToSleepCurveIfComplete(blRmPeriodTaskInfos,
                    mDeviceInfo.getTimeDiff())) != null &&
                    (mAcSleepCurve != null ? mAcSleepCurve.getModule_id() : mModuleInfo.getModuleId()).equals(blAcSleepCurvePointInfos.get(0).moduleId)) {
                for (BLRmPeriodTaskInfo acTimer : blRmPeriodTaskInfos) {
                    stdControlParam = BLDevCtrDataUtils.rmTimerTaskDel(acTimer.getIndex());
                    boolean delFailed = true;
                    for (int i = 0; i < 2; i++) {
                        BLStdControlResult currResult = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, stdControlParam);
                        if (currResult != null && currResult.succeed()) {
                            successAll = true;
                            delFailed = false;
                            break;
                        }
                    }
                    if (delFailed) {
                        successHalf = true;
                    }
                }
            }
            // No failure gives SUCCESS, and so does the case where nothing was attempted. Some
            // successes with some failures give ERR_HALF_FAILED. Failures with no success give
            // ERR_ALL_FAILED.
            if((successAll && !successHalf) || (!successAll && !successHalf)){
                return SUCCESS;
            }else if(successAll && successHalf){
                return ERR_HALF_FAILED;
            }
            return ERR_ALL_FAILED;
        }

        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            mProgressDialog.dismiss();
            // Both error codes show the same toast and keep this screen open.
            if (s == SUCCESS) {
                backToControl();
            } else if (s == ERR_HALF_FAILED) {
                BLCommonUtils.toastShow(mContext, R.string.str_rm_ac_sleep_operate_failed);
            } else {
                BLCommonUtils.toastShow(mContext, R.string.str_rm_ac_sleep_operate_failed);
            }
        }

    }
}
