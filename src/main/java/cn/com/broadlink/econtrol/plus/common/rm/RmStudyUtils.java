/*
 * Runs the learning of infrared and radio-frequency codes on a remote-control device, with
 * background tasks that poll the device while dialogs show progress. studyIRCode reads the first
 * suid's interface list from the device profile and either starts IR learning at once or offers a
 * choice that includes an RF option. IR learning and direct RF learning run in RmBtnStudyTask. The
 * "rfscan" route first runs ScanIRFreqTask to sweep for a frequency, and after a confirmed success
 * it starts an RmBtnStudyTask with "rfscanstudy". Both tasks share the same device handling: set
 * an interface status to enter a mode, poll until a result arrives or the user cancels, then send
 * "rfcancelstudy" through existRFScanState. Callers get results only through RMStudyIrdaListener
 * callbacks made from onPostExecute on the UI thread.
 */
package cn.com.broadlink.econtrol.plus.common.rm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLEcontrolDeviceControlImpl;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSuidInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLStyleDialog;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Its only state is the Context, which it uses to inflate views, read strings and show dialogs, so
 * that Context has to be able to host dialogs.
 */
public class RmStudyUtils {

    private Context     mContext;

    /**
     * These are the "rfscan" status values read back while sweeping. Any other value counts as
     * still scanning, and polling goes on.
     */
    private final int   RF_SCANING_SUCCESS = 1;
    private final int   RF_SCANING_FAIL    = 4;

    private RmStudyUtils(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new instance, so separate calls share no state.
     */
    public static RmStudyUtils getInstance(Context context) {
        return new RmStudyUtils(context);
    }

    /**
     * If no profile matches the pid, the method returns without calling the listener, so the
     * caller gets no callback at all.
     */
    public void studyIRCode(final BLDeviceInfo deviceInfo, final RMStudyIrdaListener rmStudyIrdaListener) {
        BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
        if (devProfileInfo == null) {
            return;
        }

        final List<String> itfsList = devProfileInfo.getSuids().get(0).getIntfsList();

        List<String> studyItemList = new ArrayList<String>();
        studyItemList.add(mContext.getString(R.string.str_rm_study_ir));
        // "rfscan" is checked first, so a device that lists both interfaces gets the sweep option
        // and never direct "rfscanstudy". At most one RF entry is added, so the list holds one or
        // two items.
        if (itfsList.contains("rfscan")) {
            studyItemList.add(mContext.getString(R.string.str_rm_study_rfscan));
        } else if (itfsList.contains("rfscanstudy")) {
            studyItemList.add(mContext.getString(R.string.str_rm_study_rf));
        }

        // Example: interfaces containing "rfscanstudy" give two items and show the menu. An
        // IR-only list gives one item, and learning starts with no menu.
        if (studyItemList.size() > 1) {
            BLListAlert.showAlert(mContext, null, BLCommonUtils.listToStrings(studyItemList),
                new BLListAlert.OnItemClickLister() {
                    @Override
                    public void onClick(int position) {
                        if (position == 0) {
                            irStudy(deviceInfo, "irdastudy", rmStudyIrdaListener);
                        } else if (position == 1) {
                            // The list is checked again in the same order used to build the items,
                            // so position 1 starts the same RF option that was shown.
                            if (itfsList.contains("rfscan")) {
                                scanRFAndStudy(deviceInfo, rmStudyIrdaListener);
                            } else if (itfsList.contains("rfscanstudy")) {
                                irStudy(deviceInfo, "rfscanstudy", rmStudyIrdaListener);
                            }
                        }
                    }
                });

        } else {
            irStudy(deviceInfo, "irdastudy", rmStudyIrdaListener);
        }
    }

    public void irStudy(BLDeviceInfo info, RMStudyIrdaListener rmStudyIrdaListener) {
        irStudy(info, null, mContext.getString(R.string.str_devices_click_button_to_learn), null, "irdastudy",
            rmStudyIrdaListener);
    }

    /**
     * The returned task has no dialog and no failure alert. Nothing can set its exit flag, so it
     * ends only when a code arrives or the polling budget in studyIrCode runs out.
     */
    public RmBtnStudyTask irStudyUnShowProgress(BLDeviceInfo info, RMStudyIrdaListener rmStudyIrdaListener) {
        RmBtnStudyTask rmBtnStudyTask = new RmBtnStudyTask(mContext, "irdastudy", null, null, null);
        // This has to happen before executeOnExecutor, because onPreExecute reads showProgess to
        // decide whether to build the dialog.
        rmBtnStudyTask.setRMStudyIrdaListener(false, false);
        rmBtnStudyTask.setRMStudyIrdaListener(rmStudyIrdaListener);
        rmBtnStudyTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, info);

        return rmBtnStudyTask;
    }

    private void irStudy(BLDeviceInfo info, String studyItf, RMStudyIrdaListener rmStudyIrdaListener) {
        irStudy(info, null, mContext.getString(R.string.str_devices_click_button_to_learn), null, studyItf,
            rmStudyIrdaListener);
    }

    /**
     * A null or empty titleStr hides the title. A non-null rmStudyGuideInfo adds a first page, and
     * learning waits until that page's button is pressed.
     */
    public void irStudy(BLDeviceInfo info, String titleStr, String hintStr, RmStudyGuideInfo rmStudyGuideInfo,
            String studyItf, RMStudyIrdaListener rmStudyIrdaListener) {
        RmBtnStudyTask rmBtnStudyTask = new RmBtnStudyTask(mContext, studyItf, rmStudyGuideInfo, titleStr, hintStr);
        rmBtnStudyTask.setRMStudyIrdaListener(rmStudyIrdaListener);
        rmBtnStudyTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, info);
    }

    /**
     * The learning task itself is started later, from the success dialog in onPostExecute.
     */
    private void scanRFAndStudy(BLDeviceInfo info, RMStudyIrdaListener rmStudyIrdaListener) {
        ScanIRFreqTask scanIRFreqTask = new ScanIRFreqTask();
        scanIRFreqTask.setRMStudyIrdaListener(rmStudyIrdaListener);
        scanIRFreqTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, info);
    }

    public RmBtnStudyTask rfStudyUnShowProgress(BLDeviceInfo info, RMStudyIrdaListener rmStudyIrdaListener) {
        RmBtnStudyTask rmBtnStudyTask = new RmBtnStudyTask(mContext, "rfscanstudy", null, null, null);
        rmBtnStudyTask.setRMStudyIrdaListener(false, false);
        rmBtnStudyTask.setRMStudyIrdaListener(rmStudyIrdaListener);
        rmBtnStudyTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, info);

        return rmBtnStudyTask;
    }

    public void rfStudy(BLDeviceInfo info, RMStudyIrdaListener rmStudyIrdaListener) {
        irStudy(info, null, mContext.getString(R.string.str_devices_click_button_to_learn), null, "rfscanstudy",
            rmStudyIrdaListener);
    }

    /**
     * onPreExecute shows a one-button dialog, doInBackground enters sweep mode and polls the
     * "rfscan" status, and onPostExecute offers to learn after success or to retry after failure.
     */
    private class ScanIRFreqTask extends AsyncTask<BLDeviceInfo, Void, BLStdControlResult> {

        private BLDeviceInfo   mDevInfo;
        private AlertDialog    mAlertDialog;
        private TextView       mLeanHintView;
        private RMStudyIrdaListener mRMStudyIrdaListener;

        /**
         * Set from the dialog button on the UI thread. The background loops only see it at their
         * next check, and onPostExecute uses it to suppress every result dialog.
         */
        private boolean        mExitStudy   = false;
        /**
         * Becomes true only when a "rfscan" set succeeds. If it stays false, polling is skipped
         * and the exit command is sent at once.
         */
        private boolean        mScanRFState = false;

        public void setRMStudyIrdaListener(RMStudyIrdaListener rmStudyIrdaListener) {
            mRMStudyIrdaListener = rmStudyIrdaListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            View view = LayoutInflater.from(mContext).inflate(R.layout.rm_btn_study_layout, null, false);
            mLeanHintView = (TextView) view.findViewById(R.id.lean_hint_view);
            mLeanHintView.setText(mContext.getText(R.string.str_devices_enter_sweeping_mode));

            // The single button is labelled cancel but wired as the positive click. It only raises
            // the exit flag and does not stop a device call already in progress.
            mAlertDialog = BLAlert.showCustomViewDilog(mContext, view, mContext.getString(R.string.str_common_cancel),
                null, new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        mExitStudy = true;
                    }

                });

        }

        @Override
        protected BLStdControlResult doInBackground(BLDeviceInfo... params) {
            mDevInfo = params[0];
            if (mDevInfo == null) {
                return null;
            }

            BLStdControlResult scanRFResult = null;

            // Makes up to three attempts to enter sweep mode and stops at the first success. After
            // a cancel, the remaining passes do nothing.
            for (int i = 0; i < 3; i++) {
                if (!mExitStudy) {
                    scanRFResult = BLEcontrolDeviceControlImpl.rmControl(mDevInfo.getDid(), BLDevCtrDataUtils.setDevStatus("rfscan"));
                    if (scanRFResult != null && scanRFResult.succeed()) {
                        mScanRFState = true;
                        break;
                    }

                }
            }

            if (mScanRFState) {
                // 扫描频率，每秒读取一次状态，最多 20 次
                for (int j = 0; j < 20; j++) {
                    if (!mExitStudy) {
                        SystemClock.sleep(1000);
                        scanRFResult = BLEcontrolDeviceControlImpl.rmControl(mDevInfo.getDid(),
                            BLDevCtrDataUtils.getDevStatus("rfscan"));

                        // A failed read or one with no data is treated like "still scanning" and
                        // uses up one of the 20 rounds.
                        if (scanRFResult != null && scanRFResult.succeed() && scanRFResult.getData() != null) {
                            Integer rfScanState = (Integer) BLDevCtrDataUtils.checkOutItfValue(scanRFResult.getData(),
                                "rfscan");
                            // rfState=1，扫描成功；rfState=4，扫描失败
                            if (rfScanState == RF_SCANING_FAIL || rfScanState == RF_SCANING_SUCCESS) {
                                // On failure the device is told to leave scan mode before
                                // returning. On success the method returns without that exit
                                // command.
                                if (rfScanState == RF_SCANING_FAIL) {
                                    existRFScanState(mDevInfo);
                                }
                                return scanRFResult;
                            }
                        }
                    } else {
                        break;
                    }
                }
            }

            // 超时或退出
            existRFScanState(mDevInfo);

            // Reached on timeout, cancel or failed entry, after the exit command. The last result,
            // which may be null or a status other than 1 or 4, goes to onPostExecute.
            return scanRFResult;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);

            // The progress dialog is closed first so that the result dialogs do not stack on it.
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }

            if (mExitStudy) {
                return;
            }

            // The status is read again from the result. Only value 1 counts as success, so a
            // timed-out result with any other value ends in the retry dialog.
            Integer rfStudyState = null;
            if (result != null && result.succeed() && result.getData() != null) {
                rfStudyState = (Integer) BLDevCtrDataUtils.checkOutItfValue(result.getData(), "rfscan");
            }

            if (rfStudyState != null && rfStudyState.intValue() == RF_SCANING_SUCCESS) {
                BLAlert.showDilog(mContext, null, mContext.getString(R.string.str_devices_sweeping_success),
                    mContext.getString(R.string.str_common_sure), mContext.getString(R.string.str_common_cancel),
                    new BLDialogOnClickListener() {

                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            // The short constructor gives no title and no guide page, with a hint
                            // about the current frequency. It reuses the same device and listener.
                            RmBtnStudyTask rmBtnStudyTask = new RmBtnStudyTask(mContext, "rfscanstudy",
                                mContext.getString(R.string.str_devices_current_frequency));
                            rmBtnStudyTask.setRMStudyIrdaListener(mRMStudyIrdaListener);
                            rmBtnStudyTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDevInfo);
                        }
                    });
            } else {
                BLAlert.showDilog(mContext, null, mContext.getString(R.string.str_devices_sweeping_failed),
                    mContext.getString(R.string.str_common_try_again), mContext.getString(R.string.str_common_cancel),
                    new BLDialogOnClickListener() {

                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            // A new task is built for each retry because an AsyncTask instance can
                            // only be executed once.
                            ScanIRFreqTask scanIRFreqTask = new ScanIRFreqTask();
                            scanIRFreqTask.setRMStudyIrdaListener(mRMStudyIrdaListener);
                            scanIRFreqTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDevInfo);
                        }
                    });
            }
        }

    }

    /**
     * Runs on a background thread for RmBtnStudyTask, and rmStudyInterruptListener must be
     * non-null. It makes up to three attempts to set studyItf. If none succeeds, it returns null
     * without sending the exit command. Otherwise it polls "irda" until a successful read, a
     * cancel or the time budget ends.
     */
    private BLStdControlResult studyIrCode(final BLDeviceInfo mDevInfo, final String studyItf, RmStudyInterruptListener rmStudyInterruptListener) {
        if (mDevInfo == null) {
            return null;
        }
        final BLStdControlParam rmCtrlParam = BLDevCtrDataUtils.setDevStatus(studyItf);

        BLStdControlResult leanIrResult = null;
        // A cancel here breaks out early, so leanIrResult may be null or a failed result, and the
        // polling phase is then skipped.
        for (int i = 0; i < 3; i++) {
            if (!rmStudyInterruptListener.exitStudy()) {
                leanIrResult = BLEcontrolDeviceControlImpl.rmControl(mDevInfo.getDid(), rmCtrlParam);
                if (leanIrResult != null && leanIrResult.succeed()) {
                    break;
                }
            } else {
                break;
            }
        }

        if (leanIrResult != null && leanIrResult.succeed()) {
            // 进入学习状态成功，获取学习到的红外码
            int leanIndex = 0;
            // leanIndex adds up only the sleep time, so 30 000 / 500 allows at most 60 reads. Real
            // elapsed time is longer by the length of each device call.
            int interval = 500;
            while (!rmStudyInterruptListener.exitStudy()) {
                if (leanIndex < 1000 * 30) {// 超过30秒时间未学习到红外码就提示学习失败
                    // 读取红外码
                    BLStdControlResult leanIrCodeResult = BLEcontrolDeviceControlImpl.rmControl(mDevInfo.getDid(),
                        BLDevCtrDataUtils.getDevStatus("irda"));
                    // Any successful read is returned without looking at its data. The caller
                    // decides success by whether rmIrdaParse yields non-null.
                    if (leanIrCodeResult != null && leanIrCodeResult.succeed()) {
                        return leanIrCodeResult;
                    }
                    leanIndex = leanIndex + interval;
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                break;
            }
            // Reached on timeout or cancel. A successful read returns above without sending this
            // exit.
            existRFScanState(mDevInfo);

        }

        // Null stands for a null device, failed entry, timeout and cancel alike. The task tells a
        // cancel apart by its own mExitStudy flag.
        return null;
    }
    
    /**
     * This inner class calls the outer studyIrCode and existRFScanState, but uses its own
     * mContext, which hides the outer one. It is public so the UnShowProgress methods can hand it
     * back.
     */
    public class RmBtnStudyTask extends AsyncTask<BLDeviceInfo, Void, BLStdControlResult> {

        /**
         * Stays 0 while the guide page is shown and becomes 1 after "next". It is volatile because
         * the UI thread writes it while the background thread waits on it.
         */
        private volatile int    mStep          = 0;

        private Context         mContext;
        /**
         * Set by the cancel button and read through RmStudyInterruptListener in the background.
         * onPostExecute also checks it, to drop the result with no callback.
         */
        private boolean         mExitStudy     = false;
        /**
         * Both default to true, and only the boolean setter turns them off.
         */
        private boolean         showProgess    = true;
        private boolean         showLeanFailAlet = true;

        private String          mHintStr;
        private String          studyItf ;
        private String          mTitleStr;

        private Dialog          mAlertDialog;
        private TextView        mLeanHintView;
        private BLDeviceInfo    mDevInfo;
        private RmStudyGuideInfo         mRmStudyGuideInfo;
        private RMStudyIrdaListener      mRMStudyIrdaListener;

        private TextView        mTitleView;
        private LinearLayout    mIconLayout;

        public RmBtnStudyTask(Context context, String itf, RmStudyGuideInfo rmStudyGuideInfo, String titleStr, String hintStr) {
            mContext = context;
            mTitleStr = titleStr;
            mHintStr = hintStr;
            studyItf = itf;
            mRmStudyGuideInfo = rmStudyGuideInfo;
        }

        /**
         * Leaves the title and guide null, so the dialog has no title and no guide page.
         */
        public RmBtnStudyTask(Context context, String itf, String hintStr) {
            mContext = context;
            mHintStr = hintStr;
            studyItf = itf;
        }

        public void setRMStudyIrdaListener(boolean show, boolean showLearnFail) {
            showProgess = show;
            showLeanFailAlet = showLearnFail;
        }

        public void setRMStudyIrdaListener(RMStudyIrdaListener rmStudyIrdaListener) {
            mRMStudyIrdaListener = rmStudyIrdaListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // With no progress shown, nothing is inflated and mAlertDialog stays null, so the
            // dismiss in onPostExecute is skipped.
            if (!showProgess) {
                return;
            }

            View view = LayoutInflater.from(mContext).inflate(R.layout.rm_btn_study_layout, null, false);
            mLeanHintView = (TextView) view.findViewById(R.id.lean_hint_view);
            mTitleView = (TextView) view.findViewById(R.id.lean_title_view);
            mIconLayout = (LinearLayout) view.findViewById(R.id.icon_layout);

            mTitleView.setVisibility(TextUtils.isEmpty(mTitleStr) ? View.GONE : View.VISIBLE);
            mTitleView.setText(mTitleStr);

            String cancelStr = mContext.getString(R.string.str_common_cancel);
            // With a guide, the first page shows the guide's hint with the icons hidden and a
            // "next" button instead of cancel.
            if (mRmStudyGuideInfo != null) {
                mIconLayout.setVisibility(View.GONE);
                mLeanHintView.setText(mRmStudyGuideInfo.hintStr);
                cancelStr = mContext.getString(R.string.str_common_next);
            } else {
                mLeanHintView.setText(mHintStr);
            }

            mAlertDialog = BLStyleDialog.Builder(mContext).setView(view).setCacelButton(cancelStr, new BLStyleDialog.OnBLDialogBtnListener() {

                @Override
                public void onClick(Button btn) {
                    // The first press with a guide moves to the learning page and relabels the
                    // button as cancel. Every later press, and any press without a guide, raises
                    // the exit flag.
                    if (mStep == 0 && mRmStudyGuideInfo != null) {
                        mStep = 1;
                        btn.setText(mContext.getString(R.string.str_common_cancel));
                        mLeanHintView.setText(mHintStr);
                        mIconLayout.setVisibility(View.VISIBLE);
                    } else {
                        mExitStudy = true;
                    }
                }
            }).setBLDialogDismissListener(new BLStyleDialog.BLDialogDismissListener() {
                @Override
                public boolean cancelBtnDismiss() {
                    // Lets the cancel button close the dialog only when there is no guide or mStep
                    // is already 1.
                    if (mStep == 1 || mRmStudyGuideInfo == null) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }).show();

        }

        @Override
        protected BLStdControlResult doInBackground(BLDeviceInfo... params) {
            mDevInfo = params[0];

            // Holds the background thread here, logging on each pass, until "next" sets mStep to
            // 1. Learning mode is not requested from the device before then.
            while (mRmStudyGuideInfo != null && mStep == 0) {
                // 等待学码步骤
                android.util.Log.v("rm lean", "wating lean ir code");
            }

            // Passes the exit flag through the interface so the shared helper can check it between
            // device calls.
            return studyIrCode(mDevInfo, studyItf, new RmStudyInterruptListener() {
                @Override
                public boolean exitStudy() {
                    return mExitStudy;
                }
            });
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);

            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
            }

            // After a cancel there is no listener callback and no alert.
            if (mExitStudy) {
                return;
            }

            String irda = null;
            // The outcome depends only on whether rmIrdaParse returns non-null, so a successful
            // read that parses to null is reported as a failure.
            if (result != null && result.succeed()) {
                irda = BLDevCtrDataUtils.rmIrdaParse(result.getData());
                BLLog.i("study irda", irda + "");
            }

            if (irda != null) { // 成功
                if (mRMStudyIrdaListener != null) {
                    mRMStudyIrdaListener.end(irda);
                }
            } else { // 失败
                if (mRMStudyIrdaListener != null) {
                    mRMStudyIrdaListener.fail();
                }

                // fail() has already been called whatever this flag says, so the UnShowProgress
                // variants get the callback without the alert.
                if (showLeanFailAlet) {
                    BLAlert.showDilog(mContext, null, mContext.getString(R.string.str_devices_button_study_failed),
                        mContext.getString(R.string.str_common_try_again), mContext.getString(R.string.str_common_cancel),
                        new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                // For "rfscanstudy", the retry is handed to rfScanStudyFail, which
                                // does nothing by default. Other interfaces restart with the same
                                // title, hint and guide, so the guide page appears again.
                                if (studyItf.equals("rfscanstudy")) {
                                    mRMStudyIrdaListener.rfScanStudyFail();
                                } else {
                                    RmBtnStudyTask rmBtnStudyTask = new RmBtnStudyTask(mContext, studyItf, mRmStudyGuideInfo, mTitleStr, mHintStr);
                                    rmBtnStudyTask.setRMStudyIrdaListener(mRMStudyIrdaListener);
                                    rmBtnStudyTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDevInfo);
                                }
                            }
                        });
                }
            }
        }
    }

    /**
     * studyIrCode polls this between device calls. Returning true stops both the entry attempts
     * and the code polling.
     */
    public interface RmStudyInterruptListener {
        boolean exitStudy();
    }

    /**
     * Setting this object, rather than its text, is what turns on the two-page dialog. hintStr is
     * shown on the first page.
     */
    public static class RmStudyGuideInfo {
        public String hintStr;
    }

    /**
     * Called from onPostExecute on the UI thread. Only end must be implemented; fail and
     * rfScanStudyFail do nothing unless overridden.
     */
    public abstract static class RMStudyIrdaListener {
        public void fail() {
            // DO NOTHING
        }

        public abstract void end(String irda);
        
        public void rfScanStudyFail(){
            
        }
    }

    /**
     * 退出扫描射频信号状态
     */
    private void existRFScanState(BLDeviceInfo deviceInfo) {
        // Makes up to two attempts and stops at the first success. Failures are silently ignored.
        // It also runs after IR learning timeouts and cancels, not only after sweeps.
        for (int i = 0; i < 2; i++) {
            BLBaseResult exitRFScanResult = BLEcontrolDeviceControlImpl.rmControl(deviceInfo.getDid(),
                BLDevCtrDataUtils.setDevStatus("rfcancelstudy"));
            if (exitRFScanResult != null && exitRFScanResult.succeed()) {
                break;
            }
        }
    }
}
