/*
 * Runs the RF remote pairing step: on open it starts ScanIRFreqTask for the device in the extras,
 * which asks the device to begin an RF scan and then polls its state. A success state shows the
 * success view and after two seconds returns RESULT_OK with the caller's INTENT_ARRAY. Any other
 * outcome opens RMDevRFRemoteMatchFailActivity, and a RESULT_OK back from it starts a new scan.
 * Backing out asks for confirmation, sends the cancel-study command in the background and closes
 * this screen and any open RMDevRemoteTypeSelectActivity.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLEcontrolDeviceControlImpl;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class RMDevRFRemoteMatchActivity extends TitleActivity {
    /**
     * Values reported under the rfscan key; while polling, any other value keeps the poll going.
     */
    public static final int RF_SCANING_SUCCESS = 1; //射频扫描成功
    public static final int RF_SCANING_FAIL = 4;    //射频扫描失败
    /**
     * Request code for the fail screen, matched in onActivityResult.
     */
    public final int REQUSET_FAIL = 1001;
    
    private BLDeviceInfo mDeviceInfo;
    private ImageView mIVIcon;
    private TextView mTVMatch, mTVMatchSuccess, mTVMatchHint;
    /**
     * Passed on to the fail screen, where it decides whether the re-choose link is shown.
     */
    private boolean mIsFromRemoteSelect = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_dev_remote_rf_match_layout);
        setTitle(R.string.str_match_remote);
        setBackVisible(R.string.str_common_cancel, Color.parseColor("#FFFFFF"), 0);
        findView();
        initView();

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mIsFromRemoteSelect = getIntent().getBooleanExtra("INTENT_VALUE", false);
        // The task holds only a weak reference, so once the activity is collected its loops stop
        // and the view update is skipped.
        new ScanIRFreqTask(this).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDeviceInfo);
    }

    @Override
    public void onBackPressed() {
        // Give up cancels study mode and closes the pairing flow; the negative choice leaves the
        // scan running.
        BLAlert.showDilog(
                this, R.string.str_common_hint, R.string.str_match_remote_dialog_message,
                R.string.str_common_give_up, R.string.str_continue_lean,
                new BLAlert.DialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        new ExitStudyStateTask().executeOnExecutor(
                                EControlApplication.FULL_TASK_EXECUTOR, mDeviceInfo.getDid());
                        finishActivity();
                    }
                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    /**
     * Holds no activity reference, so it can finish after the screen has closed; it sends
     * rfcancelstudy to the given device id at most twice, stopping at the first success.
     */
    private static class ExitStudyStateTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            for (int i = 0; i < 2; i++) {
                BLBaseResult result = BLEcontrolDeviceControlImpl.rmControl(
                        params[0], BLDevCtrDataUtils.setDevStatus("rfcancelstudy"));
                if (result != null && result.succeed()) {
                    break;
                }
            }
            return null;
        }
    }

    private void findView() {
        mIVIcon = (ImageView) findViewById(R.id.img_match);
        mTVMatch = (TextView) findViewById(R.id.tv_match);
        mTVMatchSuccess = (TextView) findViewById(R.id.tv_match_success);
        mTVMatchHint = (TextView) findViewById(R.id.tv_match_hint);
    }

    private void initView() {
        // Sends the title's left button through the same confirmation dialog as the system back
        // key.
        getLeftButton().setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                onBackPressed();
            }
        });

        String tip = getString(R.string.str_match_remote_tip);
        String matchStr = getString(R.string.str_match_remote_tip_highlight);
        String color = "#ffaa00";
        mTVMatch.setText(BLCommonUtils.setTextColor(tip, matchStr, Color.parseColor(color)));
    }

    /**
     * Works in two phases. First it sends set rfscan up to 3 times until one reply succeeds. If
     * one did, it polls get rfscan once a second, up to 20 times, and returns as soon as the state
     * is 1 or 4. Every path except success sends the cancel-study command before returning, and
     * both loops stop early if the activity has been collected.
     */
    private static class ScanIRFreqTask extends AsyncTask<BLDeviceInfo, Void, BLStdControlResult> {

        private final WeakReference<RMDevRFRemoteMatchActivity> mWeakReference;
        private BLDeviceInfo mDevInfo;
        private boolean                mScanRFState  = false;

        private ScanIRFreqTask(RMDevRFRemoteMatchActivity activity) {
            mWeakReference = new WeakReference<RMDevRFRemoteMatchActivity>(activity);
        }

        @Override
        protected BLStdControlResult doInBackground(BLDeviceInfo... params) {
            mDevInfo = params[0];
            // A missing device returns null, which onPostExecute treats as a failure.
            if (mDevInfo == null) {
                return null;
            }
            BLStdControlResult blStdControlResult = null;

            int trys = 3;
            for (int i = 0; i < trys && mWeakReference.get() != null; i++) {
                blStdControlResult = BLEcontrolDeviceControlImpl.rmControl(mDevInfo.getDid(),
                        BLDevCtrDataUtils.setDevStatus("rfscan"));

                if (blStdControlResult != null
                        && blStdControlResult.succeed()) {
                    mScanRFState = true;
                    break;
                }
            }

            if (mScanRFState) {
                trys = 20;
                for (int i = 0; i < trys && mWeakReference.get() != null; i++) {
                    SystemClock.sleep(1000);
                    blStdControlResult = BLEcontrolDeviceControlImpl.rmControl(mDevInfo.getDid(),
                            BLDevCtrDataUtils.getDevStatus("rfscan"));

                    if (blStdControlResult != null
                            && blStdControlResult.succeed()
                            && blStdControlResult.getData() != null) {
                        Integer state = (Integer) BLDevCtrDataUtils.checkOutItfValue(
                                blStdControlResult.getData(), "rfscan");
                        if (state != null && (state == RF_SCANING_FAIL || state == RF_SCANING_SUCCESS)) {
                            if (state == RF_SCANING_FAIL) {
                                existRFScanState(mDevInfo);
                            }
                            // Returns the reply holding the final state so onPostExecute can read
                            // it again; on success no cancel command is sent.
                            return blStdControlResult;
                        }
                    }
                }
            }
            // Reached when the start command never succeeded or polling ran out; the returned last
            // reply has no state 1, so onPostExecute reads it as a failure.
            existRFScanState(mDevInfo);
            return blStdControlResult;
        }

        //退出射频学习模式
        private void existRFScanState(BLDeviceInfo device) {
            for (int i = 0; i < 2; i++) {
                BLBaseResult result = BLEcontrolDeviceControlImpl.rmControl(
                        device.getDid(),
                        BLDevCtrDataUtils.setDevStatus("rfcancelstudy"));
                if (result != null && result.succeed()) {
                    break;
                }
            }
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            RMDevRFRemoteMatchActivity activity = mWeakReference.get();
            // Skips the view update when the screen is gone or closing.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            Integer state = null;
            if (result != null && result.succeed() && result.getData() != null) {
                state = (Integer) BLDevCtrDataUtils.checkOutItfValue(result.getData(), "rfscan");
            }

            // Only state 1 counts as success; a null result, a failed reply or any other state
            // opens the fail screen.
            if (state != null && state == RF_SCANING_SUCCESS) {
                activity.matchSuccess();
            } else {
                activity.matchFail();
            }
        }
    }

    //匹配成功
    private void matchSuccess() {
        mIVIcon.setImageResource(R.drawable.rm_rf_match_success);
        mTVMatch.setVisibility(View.GONE);
        mTVMatchSuccess.setVisibility(View.VISIBLE);
        mTVMatchHint.setVisibility(View.GONE);
        // The timer fires once after 2000 ms; cancelling it inside the task lets its thread end.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                Intent intent = new Intent();
                intent.putExtra(
                    "INTENT_ARRAY",
                    getIntent().getStringArrayExtra("INTENT_ARRAY"));
                setResult(RESULT_OK, intent);
                finish();
            }
        }, 2000);
    }

    //匹配失败
    private void matchFail() {
        Intent intent = new Intent(RMDevRFRemoteMatchActivity.this, RMDevRFRemoteMatchFailActivity.class);
        intent.putExtra("INTENT_VALUE", mIsFromRemoteSelect);
        // Started for a result so that a retry on the fail screen, signalled by RESULT_OK,
        // restarts the scan here.
        startActivityForResult(intent,REQUSET_FAIL);
    }

    private void finishActivity() {
        // Closes any RMDevRemoteTypeSelectActivity in the application's activity list before this
        // one, so giving up leaves the whole pairing flow.
        for (Activity activity : mApplication.mActivityList) {
            if (activity instanceof RMDevRemoteTypeSelectActivity) {
                activity.finish();
            }
        }
        finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUSET_FAIL) {
            new ScanIRFreqTask(this).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDeviceInfo);
        }
    }
}
