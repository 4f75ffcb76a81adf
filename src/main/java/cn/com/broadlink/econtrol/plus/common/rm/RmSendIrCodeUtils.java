/*
 * Sends infrared codes to a device on a background executor, either one code string or a list of
 * button codes with per-code delays. A send starts only when no other send from this class is
 * running. onPreExecute sets the shared busy flag, may vibrate and may show a progress dialog;
 * onPostExecute clears the flag, stops vibration, dismisses the dialog and reports failure by
 * toast. getInstance resets the toast and dialog options on each call, so enableShowErrMsg and
 * enableShowProgressDialog must be called after it and before execute.
 */
package cn.com.broadlink.econtrol.plus.common.rm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Vibrator;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLEcontrolDeviceControlImpl;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.List;

/**
 * This is a process-wide singleton with static state. The context from the latest getInstance call
 * is kept.
 */
public class RmSendIrCodeUtils {
    /**
     * Fetched from the context given when the instance is built, and fetched again before a send
     * if it is still null.
     */
    private static Vibrator mVibrator;
    /**
     * Set in onPreExecute and cleared in onPostExecute; while it is set, each execute call is
     * dropped, not queued.
     */
    private static boolean mInSendCode = false;
    private static RmSendIrCodeUtils mInstance;
    private static Context mContext;
    private static boolean mShowErrMsg = true;
    private static boolean mShowProgressDialog = false;

    private RmSendIrCodeUtils(Context context) {
        mContext = context;
        initVibrator();
    }

    public static RmSendIrCodeUtils getInstance(Context context) {
        // Both options return to their defaults on every call, so settings from an earlier caller
        // do not carry over.
        mShowErrMsg = true;
        mShowProgressDialog = false;
        if (mInstance == null) {
            mInstance = new RmSendIrCodeUtils(context);
        }
        mContext = context;
        return mInstance;
    }

    private void initVibrator() {
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** 是否在发送失败时显示TOAST */
    public void enableShowErrMsg(boolean enable) {
        mShowErrMsg = enable;
    }

    /** 是否在发送前显示进度条 */
    public void enableShowProgressDialog(boolean enable) {
        mShowProgressDialog = enable;
    }

    public void execute(String deviceId, List<BLRmButtonCodeInfo> codeInfoList) {
        // A null list is ignored; the codes are sent in list order on the shared executor.
        if (!mInSendCode && codeInfoList != null) {
            new RmSendIRCodeTask(deviceId).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, codeInfoList);
        }
    }

    public void execute(BLModuleInfo moduleInfo, List<BLRmButtonCodeInfo> codeInfoList) {
        // A null module is ignored; otherwise its device id is used.
        if (moduleInfo != null) {
            execute(moduleInfo.getDid(), codeInfoList);
        }
    }

    public void execute(String deviceId, String irCode) {
        if (!mInSendCode && irCode != null) {
            new RmSendStrIRCodeTask(deviceId).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, irCode);
        }
    }

    public boolean inSendCode() {
        return mInSendCode;
    }

    /**
     * Runs on the calling thread with up to three attempts, stopping at the first success; it
     * returns the last result, which may be null.
     */
    public BLStdControlResult sendIrCode(String did, String irCode) {
        BLStdControlParam controlParam = BLDevCtrDataUtils.rmIrControl(irCode);
        BLStdControlResult result = null;
        for (int i = 0; i < 3; i++) {
            result = BLEcontrolDeviceControlImpl.rmControl(did, controlParam);
            if (result != null && result.succeed()) {
                break;
            }
        }
        return result;
    }

    private class RmSendIRCodeTask extends AsyncTask<List<BLRmButtonCodeInfo>, Void, BLStdControlResult> {

        private BLProgressDialog mProgressDialog;
        private String did;

        public RmSendIRCodeTask(String did) {
            this.did = did;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mInSendCode = true;
            if (AppContents.getSettingInfo().rmIsVibrate()) {
                if (mVibrator == null) {
                    initVibrator();
                }
                mVibrator.vibrate(50);
            }
            if (mShowProgressDialog) {
                mProgressDialog = BLProgressDialog.createDialog(mContext, null);
                mProgressDialog.show();
            }
        }

        @SafeVarargs
        @Override
        protected final BLStdControlResult doInBackground(List<BLRmButtonCodeInfo>... codeInfo) {
            BLStdControlResult result = null;
            for (int i = 0; i < codeInfo[0].size(); i++) {
                BLRmButtonCodeInfo rmButtoninfo = codeInfo[0].get(i);
                try {
                    // Each code after the first waits 200 ms when its own delay is not positive;
                    // otherwise it waits its delay. Delays 0, 0 and 500 give waits of 0, 200 and
                    // 500 ms.
                    Thread.sleep((i != 0 && rmButtoninfo.getDelay() <= 0) ? 200 : rmButtoninfo.getDelay());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                result = sendIrCode(did, rmButtoninfo.getCode());
            }
            // Only the last code's result is returned, so earlier failures are not reported.
            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            mInSendCode = false;
            if (mVibrator != null) {
                mVibrator.cancel();
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            showErrMsg(result);
        }
    }

    private class RmSendStrIRCodeTask extends AsyncTask<String, Void, BLStdControlResult> {

        private BLProgressDialog mProgressDialog;
        private String did;

        public RmSendStrIRCodeTask(String did) {
            this.did = did;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mInSendCode = true;

            if (mShowProgressDialog) {
                mProgressDialog = BLProgressDialog.createDialog(mContext, 0);
                mProgressDialog.show();
            }

            if (AppContents.getSettingInfo().rmIsVibrate()) {
                if (mVibrator == null) {
                    initVibrator();
                }
                mVibrator.vibrate(50);
            }
        }

        @Override
        protected BLStdControlResult doInBackground(String... irCode) {
            return sendIrCode(did, irCode[0]);
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            mInSendCode = false;

            if (mVibrator != null) {
                mVibrator.cancel();
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            showErrMsg(result);
        }
    }

    private void showErrMsg(BLStdControlResult result) {

        // With error messages off, nothing is shown, not even for a null result.
        if (!mShowErrMsg) {
            return;
        }

        // 网络异常
        if (result == null) {
            // An empty code list also arrives here as null and shows this toast.
            BLCommonUtils.toastShow(mContext, R.string.str_err_network);
            return;
        }

        if (!result.succeed()) {
            // BLNetworkErrorMsgUtils turns the failure status into text; a successful result shows
            // nothing.
            BLCommonUtils.toastShow(mContext, BLNetworkErrorMsgUtils.codeMessage(mContext, result.getStatus()));
        }
    }
}
