/*
 * A dialog-style screen where the user drags a circular dial to set a countdown after which a
 * smart plug switches on or off. The device and its timer list arrive in the intent, and the
 * remaining delay is derived from the first timer entry. A once-per-second Timer posts to the UI
 * thread to decrement and redraw that delay. Dragging stops the countdown and maps dial progress
 * to seconds, and lifting the finger runs SaveTimerTask, which replaces the first timer entry and
 * sends the list to the device. A background query reads the plug's current power state, which
 * picks the direction of the switch.
 */
package cn.com.broadlink.econtrol.plus.activity.alert;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.data.BLSmartPlugUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPTimerTaskInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.CircleProgressView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlertEditDelayActivity extends BaseActivity {

    private TextView         mDelayStateView;
    private TextView         mDelayTimeView;
    private CircleProgressView mProgressView;

    /**
     * Remaining delay in seconds; it can briefly reach -1 on a tick, and initView then resets it
     * to 0.
     */
    private int              mDelayTime;
    /**
     * Non-null only while the countdown runs; queued UI ticks check it so that a tick arriving
     * after stopDelayTimer does nothing.
     */
    private Timer            mDelayTimer;
    private BLDeviceInfo     mDeviceInfo;
    /**
     * Written by QueryDeviceTimerTask on a background thread and read on the UI thread; stays 0
     * until that query returns a non-null state.
     */
    private int              mCurrentDeviceSwitchState;
    private RelativeLayout   mAlertBodyLayout;

    /**
     * Only element 0 is read by initTimeTask and replaced by SaveTimerTask; the other entries are
     * sent back unchanged.
     */
    private List<BLSPTimerTaskInfo> mTimerList;

    private BLProgressDialog mProgressDialog;

    private int              mSwitchState = 1; // 1是开，0是关；

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_guid_set_delay_layout);
        // The list extra must be present, since initTimeTask calls size() on it.
        mTimerList = (List<BLSPTimerTaskInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        findView();

        setListener();

        mDelayTimeView.setText(formatTime(mDelayTime));

        mProgressView.setProgress(0);
        // Must follow findView because initView writes to the views.
        initTimeTask();

        // The power state arrives asynchronously, so the first render still sees
        // mCurrentDeviceSwitchState as 0.
        new QueryDeviceTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    private void findView() {
        mAlertBodyLayout = (RelativeLayout) findViewById(R.id.body_layout);
        mProgressView = (CircleProgressView) findViewById(R.id.time_touch_view);

        mDelayStateView = (TextView) findViewById(R.id.deley_state_view);
        mDelayTimeView = (TextView) findViewById(R.id.deley_timer_view);
    }

    private void setListener() {

        mProgressView.setOnTouchCicleListener(new CircleProgressView.OnTouchCicleListener() {

            @Override
            public void onTouchMove(int progress) {
                stopDelayTimer();
                // 102 is the dial's upper bound: progressToTime(102) = 10800 + 42 * 1800 = 86400
                // s, shown as 24:00:00.
                if (progress <= 102) {
                    // The target is flipped whenever it equals the plug's current state, so the
                    // delay always changes it; e.g. with the plug on (1) and a target of 1, the
                    // target becomes 0 and the label reads off.
                    if (mSwitchState == mCurrentDeviceSwitchState) {
                        mSwitchState = mCurrentDeviceSwitchState == 1 ? 0 : 1;
                        mDelayStateView.setText(getString(R.string.str_appliances_delay) + (mSwitchState == 0 ? getString(R.string.str_scene_batch_switch_close) : getString(R.string.str_scene_batch_switch_open)));
                    }
                    mDelayTime = progressToTime(progress);
                    mDelayTimeView.setText(formatTime(mDelayTime));
                }
            }

            @Override
            public void onTouchUp(int progress) {
                // The countdown stays stopped here; it only finishes the screen if the save
                // succeeds.
                new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }

            @Override
            public void onTouchDown() {

                // Touching down asks for confirmation to clear the delay; on confirm,
                // progressToTime(0) gives 0, and saving with a zero delay writes a disabled entry.
                BLAlert.showDilog(AlertEditDelayActivity.this, R.string.str_common_hint, R.string.alter_delay_delete_tip, R.string.str_common_sure, R.string.str_common_cancel, new BLAlert.DialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        if (mSwitchState == mCurrentDeviceSwitchState) {
                            mSwitchState = mCurrentDeviceSwitchState == 1 ? 0 : 1;
                            mDelayStateView.setText(getString(R.string.str_appliances_delay) + (mSwitchState == 0 ? getString(R.string.str_scene_batch_switch_close) : getString(R.string.str_scene_batch_switch_open)));
                        }
                        mDelayTime = progressToTime(0);
                        mDelayTimeView.setText(formatTime(mDelayTime));
                        new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                });
            }

        });

        mProgressView.setOutCircleListener(new CircleProgressView.OutCircleListener() {

            @Override
            public void down() {
                // Touching outside the dial closes the screen without saving.
                finish();
            }
        });
    }

    private void initTimeTask() {

        // The on time takes precedence over the off time, and the literal string "null" counts as
        // unset, matching what SaveTimerTask writes.
        if (mTimerList.size() >= 1) {
            long timeMillis = 0;
            if (mTimerList.get(0).getOntime() == null || mTimerList.get(0).getOntime().equals("null")) {
                if (mTimerList.get(0).getOfftime() == null || mTimerList.get(0).getOfftime().equals("null")) {
                    timeMillis = 0;
                } else {
                    // Stored times are in the device's clock; subtracting getTimeDiff converts
                    // them to the phone's clock, and SaveTimerTask adds it back.
                    timeMillis = BLDateUtils.dateToMillis("yyyyMMdd-HHmmss", mTimerList.get(0).getOfftime()) - mDeviceInfo.getTimeDiff();
                    mSwitchState = 0;
                }
            } else {
                timeMillis = BLDateUtils.dateToMillis("yyyyMMdd-HHmmss", mTimerList.get(0).getOntime()) - mDeviceInfo.getTimeDiff();
                mSwitchState = 1;
            }
            // A time already in the past leaves mDelayTime at 0; e.g. 90,500 ms ahead gives 90 s,
            // because integer division truncates.
            if (timeMillis != 0 && timeMillis - System.currentTimeMillis() > 0) {
                mDelayTime = (int) ((timeMillis - System.currentTimeMillis()) / 1000);
            }
        }
        initView();
    }

    private void initView() {
        // Called on every tick as well as at start-up; while the countdown is non-negative it
        // keeps the timer running.
        if (mDelayTime >= 0) {
            startDelayTimer();
            mDelayStateView.setText(getString(R.string.str_appliances_delay) + (mSwitchState == 0 ? getString(R.string.str_scene_batch_switch_close) : getString(R.string.str_scene_batch_switch_open)));
        } else {
            // Once the countdown passes zero, the label shows the opposite of the plug's current
            // state.
            mDelayStateView.setText(getString(R.string.str_appliances_delay) + (mCurrentDeviceSwitchState != 0 ? getString(R.string.str_scene_batch_switch_close) : getString(R.string.str_scene_batch_switch_open)));

            mDelayTime = 0;
        }
        mDelayTimeView.setText(formatTime(mDelayTime));
        mProgressView.setProgress(timeToProgress(mDelayTime));
    }

    /**
     * e.g. 3725 gives 01:02:05; hours are not wrapped, so 86400 gives 24:00:00.
     */
    private String formatTime(int time) {
        int hour = time / 3600;
        int minute = (time / 60) % 60;
        int second = time % 60;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }

    /**
     * Inverse of progressToTime, rounding down between steps: 90 s gives 1, 3600 gives (1800 /
     * 300) + 30 = 36, and 14400 gives (3600 / 1800) + 60 = 62.
     */
    private int timeToProgress(int time) {
        int progress;
        if (time <= 1800) {
            progress = time / 60;
        } else if (time <= 10800) {
            progress = ((time - 1800) / 30) / 10 + 30;
        } else {
            progress = (time - 10800) / 30 / 60 + 60;
        }
        return progress;
    }

    private void startDelayTimer() {

        if (mDelayTimer == null) {
            mDelayTimer = new Timer();
            // A first delay of 0 means the first tick runs at once, taking one second off
            // immediately.
            mDelayTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // This check runs on the timer thread; views may only be touched on the UI
                    // thread, hence runOnUiThread.
                    if (mDelayTime >= 0) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (mDelayTimer != null) {
                                    mDelayTime--;
                                    initView();
                                }
                            }
                        });
                    } else {
                        stopDelayTimer();
                    }
                }
            }, 0, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopDelayTimer();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void stopDelayTimer() {
        if (mDelayTimer != null) {
            // cancel does not remove runnables already posted, so the field is nulled for their
            // check.
            mDelayTimer.cancel();
            mDelayTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window is sized from BLSettings on every resume.
        lp.height = BLSettings.P_HEIGHT;
        lp.width = BLSettings.P_WIDTH;
        window.setAttributes(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A touch outside the body layout goes back.
        if (!inRangeOfView(mAlertBodyLayout, event)) {
            back();
        }
        return super.onTouchEvent(event);
    }

    /**
     * 
     * 表示延时时间，单位为秒；<br/>
     * 
     * 根据进度转换为秒
     */
    private int progressToTime(int progress) {

        // e.g. progress 45 gives 1800 + 15 * 300 = 6300 s.
        int time;
        if (progress <= 30) {// 小于30分钟 每1分钟一个刻度
            time = progress * 60;
        } else if (progress <= 60) {// 大于30分钟少于180分钟 每5分钟一个刻度
            time = 30 * 60 + (progress - 30) * 5 * 60;
        } else {// 大于180分钟 每30分钟一个刻度
            time = 180 * 60 + (progress - 60) * 30 * 60;
        }
        return time;
    }

    class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(AlertEditDelayActivity.this, null);
            mProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {

            // A copy is used so that mTimerList keeps the entry read at start-up.
            List<BLSPTimerTaskInfo> timeList = new ArrayList<BLSPTimerTaskInfo>();
            timeList.addAll(mTimerList);
            BLSPTimerTaskInfo timerTaskInfo = new BLSPTimerTaskInfo();
            // The target is converted to the device's clock by adding getTimeDiff; 86400 * 1000
            // still fits in an int.
            String date = BLDateUtils.getStringByFormat(System.currentTimeMillis() + mDelayTime * 1000 + mDeviceInfo.getTimeDiff(), "yyyyMMdd-HHmmss");
            // Only the direction in mSwitchState is enabled and dated; the other is set to the
            // string "null".
            if (mDelayTime > 0) {
                timerTaskInfo.setOffenable(mSwitchState == 0);
                timerTaskInfo.setOfftime(mSwitchState == 0 ? date : "null");
                timerTaskInfo.setOnenable(mSwitchState == 1);
                timerTaskInfo.setOntime(mSwitchState == 1 ? date : "null");
            } else {
                timerTaskInfo.setOffenable(false);
                timerTaskInfo.setOnenable(false);
                timerTaskInfo.setOfftime("null");
                timerTaskInfo.setOntime("null");
            }

            // Slot 0 holds the delay entry; an empty list gets it appended.
            if (timeList.size() >= 1) {
                timeList.set(0, timerTaskInfo);
            } else {
                timeList.add(timerTaskInfo);
            }
            return BLSmartPlugUtils.setTimeTask(mDeviceInfo, timeList);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // Nothing is shown if the activity is already closing; onDestroy dismisses the
            // dialog then.
            if (AlertEditDelayActivity.this.isFinishing()) {
                return;
            }
            mProgressDialog.dismiss();
            if (result == null) {
                BLCommonUtils.toastShow(AlertEditDelayActivity.this, R.string.str_err_network);
            } else {
                if (result.succeed()) {
                    // RESULT_OK tells the caller that the device timers changed.
                    setResult(RESULT_OK, null);
                    finish();
                } else {
                    BLCommonUtils.toastShow(AlertEditDelayActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertEditDelayActivity.this, result.getStatus()));
                }
            }
        }

    }

    class QueryDeviceTimerTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Integer state = BLSmartPlugUtils.getPwrInfo(mDeviceInfo.getDid());

            // A null state leaves the previous value in place.
            if (state != null) {
                mCurrentDeviceSwitchState = state;
            }
            return null;
        }
    }
}
