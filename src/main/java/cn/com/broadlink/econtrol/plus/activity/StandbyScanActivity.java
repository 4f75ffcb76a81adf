/*
 * Measures a device's standby power by averaging up to ten readings, then saves the result as an
 * enabled standby setting. The submit button starts a scan when none has finished and saves once
 * one has. Tapping the value view after a finished scan starts a new one, and both handlers ignore
 * taps while mInScan is true. startScanPwr resets the counters and starts a one-second Timer whose
 * thread requests the current power on each tick, and each sample is folded into the running
 * average on the UI thread. After ten ticks the timer marks the scan finished and cancels itself.
 * SaveStandbyPwrTask then sends the averaged mValue and returns the new info with RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.data.BLSmartPlugUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLStandbyInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class StandbyScanActivity extends TitleActivity {

    private LinearLayout mHintLayout;
    private TextView     mStandByView;
    private Button       mFinshButton;
    private View         mScanView;

    private BLStandbyInfo mStandbyInfo;
    private BLDeviceInfo mDeviceInfo;

    private Animation    mScanAnim;
    /**
     * Non-null only while a scan runs; startTimer does nothing if one exists, and the timer's
     * final tick sets this back to null.
     */
    private Timer        mScanTimer;

    /**
     * Rounded average of the samples so far, in whole watts; this is the value that gets saved.
     */
    private int          mValue;

    /**
     * Blocks both click handlers while sampling is under way.
     */
    private boolean      mInScan      = false;

    /**
     * Stays true once any scan has completed, which turns the submit button into a save action.
     */
    private boolean      mScanFinsh   = false;

    private float        mTotalPower;

    /**
     * Only its size is used, as the divisor of the running average.
     */
    private ArrayList<Float> mGetPowerList = new ArrayList<Float>();

    /**
     * Counts timer ticks that requested a sample, from 0 up to 10.
     */
    private int          mSacenStep = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.standby_scan_layout);
        setTitle(R.string.str_appliances_standby_power_consumption);
        setBackWhiteVisible();
        mStandbyInfo = (BLStandbyInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        findView();
        setListener();
        loadAnmin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Read into a local because the timer thread can set mScanTimer to null at the same time;
        // cancelling stops further ticks once the screen is gone.
        Timer timer = mScanTimer;
        if (timer != null) {
            timer.cancel();
        }
    }

    private void findView() {
        mHintLayout = (LinearLayout) findViewById(R.id.hint_layout);
        mStandByView = (TextView) findViewById(R.id.standby_value_view);
        mScanView = findViewById(R.id.scan_view);
        mFinshButton = (Button) findViewById(R.id.btn_submit);

    }

    private void loadAnmin() {
        mScanAnim = AnimationUtils.loadAnimation(this, R.anim.scan_anim);
        mScanAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mScanView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                mScanView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mScanView.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void setListener() {
        mFinshButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mInScan) {
                    return;
                }
                if (mScanFinsh) {
                    new SaveStandbyPwrTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                } else {
                    startScanPwr();
                }
            }
        });

        mStandByView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mInScan) {
                    return;
                }
                if (mScanFinsh) {
                    startScanPwr();
                }
            }
        });
    }

    private class SaveStandbyPwrTask extends
            AsyncTask<Void, Void, BLStdControlResult> {
        BLProgressDialog progressDialog;
        BLStandbyInfo standbyInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(StandbyScanActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... parms) {
            standbyInfo = new BLStandbyInfo();
            standbyInfo.setEnbale(true);
            // The saved setting is always enabled and carries the averaged wattage from the
            // finished scan.
            standbyInfo.setStandbyPwr(mValue);
            return BLSmartPlugUtils.setStandbyPwr(mDeviceInfo, standbyInfo);
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            progressDialog = null;
            if (result == null) {
                BLCommonUtils.toastShow(StandbyScanActivity.this, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(StandbyScanActivity.this, BLNetworkErrorMsgUtils.codeMessage(
                        StandbyScanActivity.this, result.getStatus()));
            } else {

                // On success the info goes back to StandbyActivity, which reads it under
                // INTENT_ACTION for request code 7.
                mStandbyInfo = standbyInfo;
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mStandbyInfo);
                setResult(RESULT_OK, intent);
                back();
            }
        }
    }

    private void startScanPwr() {
        // Resets all scan state so a rescan averages only its own samples.
        mSacenStep = 0;
        mTotalPower = 0;
        mGetPowerList.clear();
        mInScan = true;
        mStandByView.setVisibility(View.VISIBLE);
        mScanView.setVisibility(View.VISIBLE);
        mHintLayout.setVisibility(View.GONE);
        mFinshButton.setText(R.string.str_common_finish);
        mFinshButton.setBackgroundResource(R.drawable.btn_gray_normal);
        mScanView.startAnimation(mScanAnim);
        startTimer();

    }

    private void startTimer() {
        if (mScanTimer == null) {
            mScanTimer = new Timer();
            // Sample the current power once per second, ten times
            mScanTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    // Ticks 0 to 9 each request one sample, and the eleventh tick, about ten
                    // seconds after the start, ends the scan. A failed read still uses up its
                    // step, so fewer than ten samples may go into the average.
                    if (mSacenStep < 10) {
                        satrtScanPower();
                        ++mSacenStep;
                    } else {
                        // Set on the timer thread, while the click handlers read this flag and
                        // mInScan on the UI thread.
                        mScanFinsh = true;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mScanView.clearAnimation();
                                mFinshButton.setBackgroundResource(R.drawable.btn_gree_normal);
                            }
                        });

                        // Timer allows cancel from inside its own task, and that stops further
                        // ticks; clearing the field lets the next startTimer create a fresh timer.
                        mScanTimer.cancel();
                        mScanTimer = null;
                        mInScan = false;
                    }

                }
            }, 0, 1000);
        }
    }

    private void satrtScanPower() {
        BLStdControlParam controlParam = BLDevCtrDataUtils.getDevStatus("crtpower");
        // Blocking device request, made on the timer thread rather than the UI thread.
        BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(mDeviceInfo.getPid(), mDeviceInfo.getDid(), null, controlParam);
        if (result != null && result.succeed()) {
            final int pwr = BLDevCtrDataUtils.curPwrParse(result.getData());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Convert to watts, rounded to two decimals
                    float direcPower = (float) (Math.round(pwr / 1000f * 100f) / 100d);
                    // Samples that arrive after the scan has ended are dropped.
                    if (mInScan) {
                        mTotalPower += direcPower;
                        mGetPowerList.add(direcPower);
                        // Example: raw readings 1234 and 2500 become 1.23 and 2.5 watts, so the
                        // total is 3.73, the average is 1.865, and mValue becomes 2.
                        mValue = Math.round(mTotalPower / mGetPowerList.size());
                        mStandByView.setText(String.valueOf(mValue) + "W");
                    }
                }
            });
        }
    }

}
