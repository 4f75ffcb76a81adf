/*
 * Shows a dialog-sized screen that creates or edits one timer task of a smart plug: on a chosen
 * date and time, the task switches the device on or off. onCreate reads the task list, the task
 * position, the task being edited and the device from the intent. It seeds the date, time and
 * switch fields with defaults and then with the stored task, if one was passed. It then binds the
 * pickers so that every change writes back into those fields. The finish button checks that the
 * time lies in the future. SaveTimerTask then sends the whole task list to the device and closes
 * the screen on success.
 */
package cn.com.broadlink.econtrol.plus.activity.alert;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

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
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertEditTimerTaskActivity extends BaseActivity {

    private TextView          mTimerValueText;
    private Button            mTimerEnableButton;
    private Button            mSwitchButton;
    private Button            mFinishButton;

    private DatePicker        mDatePicker;
    private TimePicker        mTimerPicker;
    private NumberPicker      mSecondPicker;
    /**
     * 1 means the task turns the device on and 0 means it turns it off. This value chooses whether
     * the ontime or the offtime slot receives the picked time.
     */
    private int               mSwitchState;
    /**
     * Holds a 1-based month, while DatePicker and Date use 0-based months, so every conversion
     * adds or subtracts one.
     */
    private int               mYear;
    private int               mMonth;
    private int               mDay;

    private int               mHour;
    private int               mMin;
    private int               mSec;

    /**
     * When false, the pickers and the switch are disabled, and both enable flags are saved as
     * false.
     */
    private boolean           mIsEnable   = true;

    /**
     * Null when creating a task. SaveTimerTask then appends a new entry; otherwise it replaces the
     * entry at mTaskPosition.
     */
    private BLSPTimerTaskInfo mBlspTimerTaskInfo;
    private List<BLSPTimerTaskInfo> mTimerList = new ArrayList<>();

    /**
     * Defaults to -1 when the extra is absent. It is read only when mBlspTimerTaskInfo is
     * non-null.
     */
    private int               mTaskPosition;
    private BLDeviceInfo      mDeviceInfo;
    private LinearLayout      mAlertBodyLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.alert_guid_set_time_layout);

        mTimerList = (List<BLSPTimerTaskInfo>) getIntent().getSerializableExtra(
                "INTENT_ARRAY");
        mTaskPosition = getIntent().getIntExtra("INTENT_ACTION", -1);
        mBlspTimerTaskInfo = (BLSPTimerTaskInfo) getIntent().getSerializableExtra(
                "INTENT_TASK");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        // The order matters: views must be found before init configures the second picker, and
        // init's defaults are set before initTimer can overwrite them.
        findView();

        init();

        setListener();

        initView();

        initTimer();
    }

    private void findView() {

        mAlertBodyLayout = (LinearLayout) findViewById(R.id.body_layout);
        mTimerEnableButton = (Button) findViewById(R.id.btn_timer_state);
        mSwitchButton = (Button) findViewById(R.id.btn_device_state);
        mFinishButton = (Button) findViewById(R.id.btn_finish);

        mTimerValueText = (TextView) findViewById(R.id.date_textview);
        mDatePicker = (DatePicker) findViewById(R.id.data_picker);
        mTimerPicker = (TimePicker) findViewById(R.id.timer_picker);
        mSecondPicker = (NumberPicker) findViewById(R.id.second_picker);
    }


    private void init() {

        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        // Sets how often, in milliseconds, the value steps while a picker button is held down.
        mSecondPicker.setOnLongPressUpdateInterval(100);
        mSecondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        mYear = BLDateUtils.getCurrrentYear();
        mMonth = BLDateUtils.getCurrrentMonth() + 1;
        mDay = BLDateUtils.getCurrrentDay();
        mHour = BLDateUtils.getCurrrentHour();
        // The default is five minutes ahead, wrapping the minute into the hour. For example, 14:57
        // becomes 15:02 and 23:58 becomes 00:03 of the next day.
        mMin = BLDateUtils.getCurrrentMin() + 5;
        mSec = BLDateUtils.getCurrrentSeconds();

        if (mMin >= 60) {
            mMin = mMin - 60;
            mHour = mHour + 1;
            if (mHour > 23) {
                mHour = 0;
                // Date normalizes a day past the month's end. For example, 31 December becomes
                // Date(year, 11, 32), which rolls over to 1 January of the next year.
                Date nextDay = new Date(mYear - 1900, mMonth - 1, mDay + 1);
                mYear = nextDay.getYear() + 1900;
                mMonth = nextDay.getMonth() + 1;
                mDay = nextDay.getDate();
            }
        }
        // Blocks focus on the picker's inner text field, so seconds change only by scrolling and
        // no keyboard opens.
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    private void setListener() {

        mTimerEnableButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

                // Routes through initView, so the drawables, alpha and enabled state of every
                // control follow the new value.
                mIsEnable = !mIsEnable;
                initView();
            }
        });

        mSwitchButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

                // Only the switch drawable and the summary text depend on this state, so a full
                // initView is not needed here.
                mSwitchState = mSwitchState == 0 ? 1 : 0;
                mSwitchButton.setBackgroundResource(mSwitchState == 1 ? R.drawable.switch_on
                        : R.drawable.switch_off);
                refreshTimeText();
            }
        });
        mFinishButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

                // Saves nothing without a device or with a time that is not in the future.
                if (mDeviceInfo != null && checkTime()) {
                    new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });
    }

    /**
     * Returns true only when the picked time is strictly later than now, compared to the second.
     * Both times are formatted and parsed back, which drops the milliseconds of now. At
     * 10:00:00.700, picking 10:00:01 passes and picking 10:00:00 fails. A parse error leaves the
     * result false and shows the toast.
     */
    private boolean checkTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        boolean isDisabled = false;
        String nowDateStr = format.format(new Date());
        // The picked fields are read as local time.
        String pickDateStr = format.format(new Date(mYear - 1900, mMonth - 1, mDay, mHour, mMin, mSec));
        try {
            Date nowDate = format.parse(nowDateStr);
            Date disabledDate = format.parse(pickDateStr);

            if (nowDate.getTime() < disabledDate.getTime()) {
                isDisabled = true;
            }
        } catch (Exception e) {

        }

        if (!isDisabled) {
            BLCommonUtils.toastShow(this, getString(R.string.str_appliances_add_delay_at_time_error));
        }

        return isDisabled;
    }

    private void initPacker() {

        // Converts the month back to 0-based for the picker.
        mDatePicker.init(mYear, mMonth - 1, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                mYear = year;
                mMonth = monthOfYear + 1;
                mDay = dayOfMonth;
                refreshTimeText();
            }
        });

        // The values are pushed before the listener is attached, so seeding the picker does not
        // fire the change callback.
        mTimerPicker.setCurrentHour(mHour);
        mTimerPicker.setCurrentMinute(mMin);
        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {

                mHour = hourOfDay;
                mMin = minute;
                refreshTimeText();
            }
        });
        mSecondPicker.setValue(mSec);
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Each picker writes into these fields, and SaveTimerTask reads the same fields
                // when saving.
                mSec = newVal;
                refreshTimeText();
            }
        });
    }


    private void initTimer() {

        if (mBlspTimerTaskInfo != null) {
            // A stored task counts as enabled when either of its flags is set.
            mIsEnable = mBlspTimerTaskInfo.isOnenable() || mBlspTimerTaskInfo.isOffenable();
            String time = null;
            // The on time is preferred over the off time. The literal "null" marks an unused slot,
            // which is what SaveTimerTask writes.
            if (mBlspTimerTaskInfo.getOntime() != null && !mBlspTimerTaskInfo.getOntime().equals("null")) {
                time = mBlspTimerTaskInfo.getOntime();
                mSwitchState = 1;
            } else if (mBlspTimerTaskInfo.getOfftime() != null && !mBlspTimerTaskInfo.getOfftime().equals("null")) {
                time = mBlspTimerTaskInfo.getOfftime();
                mSwitchState = 0;
            }

            // If neither slot holds a time, the five-minutes-ahead default from init stays in
            // place.
            if (!TextUtils.isEmpty(time)) {
                // Stored task time is in device time; convert back to local time
                long lTime = BLDateUtils.dateToMillis("yyyyMMdd-HHmmss", time) - mDeviceInfo.getTimeDiff();

                Date date = new Date(lTime);
                mYear = date.getYear() + 1900;
                mMonth = date.getMonth() + 1;
                mDay = date.getDate();
                mHour = date.getHours();
                mMin = date.getMinutes();
                mSec = date.getSeconds();
            }

            // Repeats initView because onCreate already ran it with the defaults, before the
            // stored task was loaded.
            initView();
        }

        // Runs last, so the pickers show the final field values whether they came from the
        // defaults or from the stored task.
        initPacker();
    }

    private void initView() {

        mTimerEnableButton.setBackgroundResource(mIsEnable ? R.drawable.switch_on
                : R.drawable.switch_off);
        mSwitchButton.setBackgroundResource(mSwitchState == 1 ? R.drawable.switch_on
                : R.drawable.switch_off);
        refreshTimeText();
        // Half opacity shows that a control is disabled while the task is off.
        mDatePicker.setAlpha(mIsEnable ? 1 : 0.5f);
        mTimerPicker.setAlpha(mIsEnable ? 1 : 0.5f);
        mSecondPicker.setAlpha(mIsEnable ? 1 : 0.5f);
        mSwitchButton.setAlpha(mIsEnable ? 1 : 0.5f);
        mDatePicker.setEnabled(mIsEnable);
        mTimerPicker.setEnabled(mIsEnable);
        mSecondPicker.setEnabled(mIsEnable);
        mSwitchButton.setEnabled(mIsEnable);
    }

    private void refreshTimeText() {
        // Shows the date, the time padded to hh:mm:ss and the on/off label, all built from the
        // current fields.
        mTimerValueText.setText(getString(R.string.str_appliances_timing_date,
                mYear,
                mMonth,
                mDay,
                String.format("%02d:%02d:%02d", mHour, mMin, mSec),
                getString((mSwitchState == 1) ? R.string.str_scene_batch_switch_open
                        : R.string.str_scene_batch_switch_close)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the window to the fixed size held in BLSettings each time the screen resumes.
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.height = BLSettings.P_HEIGHT;
        lp.width = BLSettings.P_WIDTH;

        win.setAttributes(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A touch outside the body layout closes the screen through back().
        if (!inRangeOfView(mAlertBodyLayout, event)) {
            back();
        }
        return super.onTouchEvent(event);
    }


    /**
     * Shows a progress dialog, builds the new task list and sends it off the UI thread, then
     * reports the outcome back on the UI thread.
     */
    private class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertEditTimerTaskActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {

            // Works on a copy of the list, so appending or replacing entries here leaves
            // mTimerList unchanged.
            List<BLSPTimerTaskInfo> timerList = new ArrayList<>();
            timerList.addAll(mTimerList);

            BLSPTimerTaskInfo info;

            // When the device has no tasks, a disabled placeholder with both times set to "null"
            // goes in first, so a new task lands at index 1 instead of 0.
            if (timerList.isEmpty()) {
                info = new BLSPTimerTaskInfo();
                info.setOffenable(false);
                info.setOfftime("null");
                info.setOnenable(false);
                info.setOntime("null");
                timerList.add(info);
            }


            // Adds the device's time difference to the local picked time to get device time, the
            // inverse of the subtraction in initTimer.
            String sTimerTime = BLDateUtils.formatDate(BLDateUtils.dateToMill(mYear,
                    mMonth,
                    mDay,
                    mHour,
                    mMin,
                    mSec) + mDeviceInfo.getTimeDiff());

            if (mBlspTimerTaskInfo == null) {
                info = new BLSPTimerTaskInfo();
                timerList.add(info);
            } else {
                info = mBlspTimerTaskInfo;
                timerList.set(mTaskPosition, info);
            }
            // Only the selected slot carries the time, and the other slot gets "null".
            info.setOfftime(mSwitchState == 0 ? sTimerTime : "null");
            info.setOntime(mSwitchState == 1 ? sTimerTime : "null");

            // Disabling keeps the stored time but clears both flags. Enabling sets only the flag
            // that matches the switch state.
            if (!mIsEnable) {
                info.setOffenable(false);
                info.setOnenable(false);

            } else {
                info.setOffenable(mSwitchState == 0);
                info.setOnenable(mSwitchState == 1);
            }
            // Sends the whole list, not just the changed entry.
            return BLSmartPlugUtils.setTimeTask(mDeviceInfo, timerList);
        }

        @Override
        protected void onPostExecute(BLBaseResult baseResult) {

            super.onPostExecute(baseResult);

            blProgressDialog.dismiss();
            // A null result is reported as a network error. A failed result shows the message for
            // its status. Success returns RESULT_OK to the caller and closes the screen.
            if (baseResult == null) {
                BLCommonUtils.toastShow(AlertEditTimerTaskActivity.this, R.string.str_err_network);
            } else if (!baseResult.succeed()) {
                BLCommonUtils.toastShow(AlertEditTimerTaskActivity.this, BLNetworkErrorMsgUtils.codeMessage(
                        AlertEditTimerTaskActivity.this, baseResult.getStatus()));
            } else {
                setResult(Activity.RESULT_OK, null);
                finish();
            }
        }
    }
}
