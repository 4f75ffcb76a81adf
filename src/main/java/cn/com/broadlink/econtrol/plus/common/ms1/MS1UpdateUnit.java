/*
 * Runs a device firmware upgrade from an Activity by polling the device's upgrade status in the
 * background and showing the progress in a dialog. The entry method picks one of two polling tasks
 * from the firmware version stored for the device. The download poll ends in a prompt: confirming
 * sends the upgrade command, and once it succeeds the install poll starts; declining sends the
 * cancel command. Each task repeats the "rqupgstatus" query until it sees a success state, a
 * listed failure state, a rate of 90 or more, or too many unusable replies. Both tasks use the
 * outer Activity for their dialogs, toasts and UI-thread posts.
 */
package cn.com.broadlink.econtrol.plus.common.ms1;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BaseCommandParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1CancelUpdateCommandParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1UpdataProgressResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

public class MS1UpdateUnit {

    /**
     * Public and read again each time a command is sent, so a replaced device info changes the
     * target of later commands, while running tasks keep the did they were built with.
     */
    public BLDeviceInfo                         mDeviceInfo   = null;

    private Activity                            mContext      = null;

    private MS1BoundUnit                        ms1BoundUnit  = null;

    public MS1UpdateUnit(Activity context, BLDeviceInfo deviceInfo) {
        mContext = context;
        mDeviceInfo = deviceInfo;
        ms1BoundUnit = MS1BoundUnit.getInstance(context);
    }

    /**
     * Call on the UI thread: AsyncTask.execute must be called there, and each task's onPreExecute
     * creates and shows its dialog.
     */
    public void updateM1Firmware() {
        // Newer firmware downloads first and asks before installing
        if (AppContents.getSettingInfo().ms1FwVersion(mDeviceInfo.getDid()) >= 0x30) {
            // On this path the install poll starts only after the user confirms the prompt that
            // follows a finished download.
            new QueryDownloadProgressTask(mDeviceInfo.getDid()).execute();
        } else {
            new QueryUpdateProgressTask(mDeviceInfo.getDid()).execute();
        }
    }

    /**
     * Reached only from the confirm button of the download prompt. A successful send starts the
     * install poll with a new dialog; a failed send shows a toast and polls nothing.
     */
    private void sendUpdateCommand() {
        MS1BaseCommandParam param = new MS1BaseCommandParam();
        param.setCommand("sendupgcmd");
        ms1BoundUnit.sendUpdateCMD(mContext, mDeviceInfo.getDid(), param, new MS1BoundUnit.MS1ControlCallBack() {

            @Override
            public <T> void success(T result) {
                new QueryUpdateProgressTask(mDeviceInfo.getDid()).execute();
            }

            @Override
            public <T> void onfailed(T result) {
                BLCommonUtils.toastShow(mContext, R.string.send_fail);
            }
        });

    }

    /**
     * Reached only from the cancel button of the download prompt.
     */
    private void cancelUpdateCommand() {
        MS1CancelUpdateCommandParam param = new MS1CancelUpdateCommandParam();
        param.setCommand("cancelupgcmd");
        ms1BoundUnit.cancelUpdateCMD(mContext, mDeviceInfo.getDid(), param, new MS1BoundUnit.MS1ControlCallBack() {
            // A successful cancel shows nothing to the user.
            @Override
            public <T> void success(T result) {

            }

            @Override
            public <T> void onfailed(T result) {
                BLCommonUtils.toastShow(mContext, R.string.send_fail);
            }
        });
    }

    /**
     * Polls the install progress. Its true or false result becomes a success or failure toast.
     */
    class QueryUpdateProgressTask extends AsyncTask<Void, Integer, Boolean> {

        String did            = "";

        /**
         * Created in onPreExecute and then changed from the worker thread only through
         * runOnUiThread or publishProgress.
         */
        ProgressDialog progressDialog = null;

        public QueryUpdateProgressTask(String did) {
            this.did = did;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(mContext.getString(R.string.query_update_state));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The back key cannot close it, so it stays on screen until onPostExecute dismisses it
            // when the loop returns.
            progressDialog.setCancelable(false);
            // Rates are shown against a maximum of 100, which the final publishProgress(100)
            // fills.
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Built once and reused for every poll.
            BLStdControlParam levelCtrlparam = BLDevCtrDataUtils.getDevStatus("rqupgstatus");
            // Counts consecutive unusable replies. A downloading or erase-write state resets it to
            // 0, and reaching 3 ends the task with false.
            int errorCounter = 0;
            // The loop ends only through its returns; it does not check isCancelled().
            while (true) {

                BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(null, did, null, levelCtrlparam);

                // Unlike the download poll, any reply that carries data is parsed, without
                // checking succeed().
                if (result != null && result.getData() != null) {
                    BLStdData value = result.getData();
                    // The status JSON is read from the first entry of the first value list; if
                    // either list is empty, get(0) throws and the task ends with an exception.
                    BLStdData.Value indexValues = (BLStdData.Value) ((ArrayList<?>) value.getVals().get(0)).get(0);
                    String valueString = indexValues.getVal().toString();
                    MS1UpdataProgressResult resultData = JSON.parseObject(valueString,
                            MS1UpdataProgressResult.class);

                    // Success returns at once without publishing 100.
                    if (resultData != null && resultData.getUpgrade_status() == MS1Constat.UpdateState.SUCCESS) {
                        return true;
                    }

                    if (resultData != null
                            && (resultData.getUpgrade_status() == MS1Constat.UpdateState.DOWNLOADING || resultData
                                    .getUpgrade_status() == MS1Constat.UpdateState.ERASE_WRITE)) {

                        if (resultData.getUpgrade_status() == MS1Constat.UpdateState.DOWNLOADING) {
                            // Message changes are posted with runOnUiThread because doInBackground
                            // runs off the UI thread; the rate goes through publishProgress, which
                            // AsyncTask delivers on the UI thread.
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage(mContext.getString(R.string.downing));
                                }
                            });
                        } else if (resultData.getUpgrade_status() == MS1Constat.UpdateState.ERASE_WRITE) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage(mContext.getString(R.string.writing));
                                }
                            });
                        }

                        publishProgress(resultData.getUpgrade_rate());
                        errorCounter = 0;
                    } else if (resultData != null
                            && (resultData.getUpgrade_status() == MS1Constat.UpdateState.DOWNLOAD_FAIL
                                    || resultData.getUpgrade_status() == MS1Constat.UpdateState.FAIL_CAUSE_BATTERY || resultData
                                    .getUpgrade_status() == MS1Constat.UpdateState.FAIL_CAUSE_CHECKSUM)) {
                        // A download, battery or checksum failure ends the poll at once, without
                        // using the error count.
                        return false;
                    } else {
                        // Any other status counts as a miss. The guard stops the count at 3.
                        if (errorCounter != 3) {
                            errorCounter++;
                        }
                    }

                    // Any state with a rate of 90 or more is treated as finished, even while
                    // downloading. For example, rate 92 in erase-write publishes 92, waits 7 s,
                    // publishes 100 and returns true.
                    if (resultData != null && resultData.getUpgrade_rate() >= 90) {
                        try {
                            Thread.sleep(7 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        publishProgress(100);
                        return true;
                    }

                    // Example: three replies in a row with an unknown status count 1, 2 and 3, so
                    // the task returns false after two 1.5 s waits.
                    if (errorCounter == 3) {
                        return false;
                    } else {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // A missing reply shares the counter with unknown statuses.
                    errorCounter++;
                    if (errorCounter == 3) {
                        return false;
                    } else {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Runs on the UI thread; values[0] is the latest rate.
         */
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result) {
                BLCommonUtils.toastShow(mContext, R.string.update_success);
            } else {
                BLCommonUtils.toastShow(mContext, R.string.update_fail);
            }
        }

    }

    /**
     * Polls the firmware download. It differs from the install poll in three ways: a reply must
     * also report succeed(), a download_done flag counts as success, and success leads to a prompt
     * instead of a toast.
     */
    class QueryDownloadProgressTask extends AsyncTask<Void, Integer, Boolean> {

        String did            = "";

        ProgressDialog progressDialog = null;

        public QueryDownloadProgressTask(String did) {
            this.did = did;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(mContext.getString(R.string.query_update_state));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            BLStdControlParam levelCtrlparam = BLDevCtrDataUtils.getDevStatus("rqupgstatus");
            int errorCounter = 0;
            while (true) {

                BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(null, did, null, levelCtrlparam);

                if (result != null && result.succeed() && result.getData() != null) {
                    BLStdData value = result.getData();
                    BLStdData.Value indexValues = (BLStdData.Value) ((ArrayList<?>) value.getVals().get(0)).get(0);
                    String valueString = indexValues.getVal().toString();
                    MS1UpdataProgressResult resultData = JSON.parseObject(valueString,
                            MS1UpdataProgressResult.class);

                    // A finished download ends the poll even if the upgrade status is still in
                    // progress.
                    if (resultData != null
                            && (resultData.getUpgrade_status() == MS1Constat.UpdateState.SUCCESS || resultData
                                    .getDownload_done() == MS1Constat.UpdateState.DOWNLOADING_SUCCESS)) {
                        return true;
                    }

                    if (resultData != null
                            && (resultData.getUpgrade_status() == MS1Constat.UpdateState.DOWNLOADING || resultData
                                    .getUpgrade_status() == MS1Constat.UpdateState.ERASE_WRITE)) {

                        if (resultData.getUpgrade_status() == MS1Constat.UpdateState.DOWNLOADING) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage(mContext.getString(R.string.downing));
                                }
                            });
                        } else if (resultData.getUpgrade_status() == MS1Constat.UpdateState.ERASE_WRITE) {
                            mContext.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage(mContext.getString(R.string.writing));
                                }
                            });
                        }

                        publishProgress(resultData.getUpgrade_rate());
                        errorCounter = 0;
                    } else if (resultData != null
                            && (resultData.getUpgrade_status() == MS1Constat.UpdateState.DOWNLOAD_FAIL
                                    || resultData.getUpgrade_status() == MS1Constat.UpdateState.FAIL_CAUSE_BATTERY || resultData
                                    .getUpgrade_status() == MS1Constat.UpdateState.FAIL_CAUSE_CHECKSUM)) {
                        // Returning false here shows the failure toast, and no prompt appears.
                        return false;
                    } else {
                        // An unknown status or an unparsed reply counts as a miss, capped at 3.
                        if (errorCounter != 3) {
                            errorCounter++;
                        }
                    }

                    // This is the same 90% shortcut as in the install poll, but not while the
                    // image downloads: that ends only with download_done. Here, true also leads
                    // to the install prompt.
                    if (resultData != null && resultData.getUpgrade_status() != MS1Constat.UpdateState.DOWNLOADING
                            && resultData.getUpgrade_rate() >= 90) {
                        try {
                            Thread.sleep(7 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        publishProgress(100);
                        return true;
                    }

                    // When a reply keeps the loop going, this wait and the one at the end of the
                    // loop both run, so such polls are about 3 s apart.
                    if (errorCounter == 3) {
                        return false;
                    } else {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // The count is checked before it is raised, so a run of only failed replies
                    // ends on the fourth: 0 to 1, 1 to 2, 2 to 3, then false. A mix works the same
                    // way, so three misses in parsed replies followed by a failed reply also
                    // return false.
                    if (errorCounter == 3) {
                        return false;
                    } else {
                        errorCounter++;
                    }
                }

                // Runs after every failed reply and after every parsed reply that did not end the
                // loop.
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The progress dialog is closed before the prompt or toast appears.
            progressDialog.dismiss();
            if (result) {
                // Confirming starts the install through sendUpdateCommand; cancelling sends the
                // cancel command, and nothing else follows from either choice here.
                BLAlert.showDilog(mContext, R.string.str_common_hint, R.string.download_success_update,
                        R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                sendUpdateCommand();
                            }

                            @Override
                            public void onNegativeClick() {
                                cancelUpdateCommand();
                            }
                        });
            } else {
                BLCommonUtils.toastShow(mContext, R.string.update_fail);
            }
        }

    }
}
