/*
 * Edits a smart plug's random on/off task (start time, end time with seconds, an enable switch and
 * a set of weekdays) in a dialog-sized window. onCreate reads the device and an optional existing
 * task from the intent, wires the views, and initTimer turns the stored device-side times into
 * phone-side hour, minute and second fields by subtracting the device's time difference, shifting
 * the weekdays if that crosses midnight. One TimePicker and one NumberPicker are shared by start
 * and end, and mChoseType decides which fields their listeners write; refreshDateView redraws the
 * summary after each change. On submit the interval is checked, and SaveTimerTask converts the
 * fields back and sends the task off the UI thread, finishing with RESULT_OK on success.
 */
package cn.com.broadlink.econtrol.plus.activity.alert;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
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
import cn.com.broadlink.econtrol.plus.dev.data.BLSPRandTaskInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class AlertEditRandTaskActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mAlertBodyLayout;

    private LinearLayout mStartTimeLayout;
    private LinearLayout mEndTimeLayout;
    private LinearLayout mSecEnableLayout;
    private Button       mEnableButton;
    private Button       mSubmitButton;
    private TextView     mTimerValueText;
    private TextView     mStartTimeView;
    private TextView     mEndTimerView;
    private TextView     mWeek1View;
    private TextView     mWeek2View;
    private TextView     mWeek3View;
    private TextView     mWeek4View;
    private TextView     mWeek5View;
    private TextView     mWeek6View;
    private TextView     mWeek7View;
    private TimePicker   mTimerPicker;
    private NumberPicker mSecondPicker;

    /**
     * Defaults to on for a new task; the enable button flips it, initView applies it to the
     * controls, and it is sent as the task's enable flag.
     */
    private boolean           mIsEnable = true;
    /**
     * Weekday numbers 1 to 7, read by refreshDateView as Monday through Sunday; an empty list
     * means no repeat days.
     */
    private ArrayList<Integer> mWeekList = new ArrayList<Integer>();

    /**
     * Phone-side times of day; the seconds fields start at 0 because init only fills hours and
     * minutes.
     */
    private int mStartSec, mStartHour, mStartMin;
    private int mEndSec, mEndHour, mEndMin;

    private final int START_TIME = 1;
    private final int END_TIME   = 2;

    /**
     * Selects which of the start or end fields the shared pickers show and write; it starts on
     * START_TIME.
     */
    private int mChoseType = START_TIME;

    /**
     * Task being edited; when null, the current time is used for both start and end and no
     * weekdays are set.
     */
    private BLSPRandTaskInfo mBlspRandTaskInfo;

    /**
     * Submit does nothing while this is null; initTimer reads its time difference whenever the
     * task has a start or end time.
     */
    private BLDeviceInfo     mDeviceInfo;


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.alert_guid_set_rand_layout);
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mBlspRandTaskInfo = (BLSPRandTaskInfo) getIntent().getSerializableExtra("INTENT_TASK");
        // Order matters: views must be found before listeners are attached, and init sets the
        // defaults and the second picker's range before initTimer may overwrite them and load the
        // pickers.
        findView();
        setListener();
        init();
        initTimer();
    }

    private void findView() {
        mAlertBodyLayout = (LinearLayout) findViewById(R.id.body_layout);

        mStartTimeLayout = (LinearLayout) findViewById(R.id.chose_start_time_layout);
        mEndTimeLayout = (LinearLayout) findViewById(R.id.chose_end_time_layout);
        mSecEnableLayout = (LinearLayout) findViewById(R.id.second_picker_layout);

        mEnableButton = (Button) findViewById(R.id.btn_timer_state);

        mSubmitButton = (Button) findViewById(R.id.btn_finish);

        mTimerValueText = (TextView) findViewById(R.id.date_textview);

        mStartTimeView = (TextView) findViewById(R.id.start_timer_view);
        mEndTimerView = (TextView) findViewById(R.id.end_timer_view);

        mWeek1View = (TextView) findViewById(R.id.week_monday_view);
        mWeek2View = (TextView) findViewById(R.id.week_tuesday_view);
        mWeek3View = (TextView) findViewById(R.id.week_wednesday_view);
        mWeek4View = (TextView) findViewById(R.id.week_thursday_view);
        mWeek5View = (TextView) findViewById(R.id.week_friday_view);
        mWeek6View = (TextView) findViewById(R.id.week_saturday_view);
        mWeek7View = (TextView) findViewById(R.id.week_sunday_view);

        mTimerPicker = (TimePicker) findViewById(R.id.timer_picker);
        mSecondPicker = (NumberPicker) findViewById(R.id.second_picker);
    }

    private void setListener() {
        mStartTimeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Tapping the row that is already selected does nothing, so the pickers are not
                // reloaded needlessly.
                if (mChoseType != START_TIME) {
                    mChoseType = START_TIME;
                    // Reloads both pickers from the newly selected fields before the highlight
                    // moves.
                    initPicker();
                    mStartTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
                    mEndTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                }

            }
        });
        mEndTimeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mChoseType != END_TIME) {
                    mChoseType = END_TIME;
                    initPicker();
                    mStartTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                    mEndTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
                }
            }
        });


        mEnableButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The new state only changes the controls here; it reaches the device when the
                // task is submitted.
                mIsEnable = !mIsEnable;
                initView();
            }
        });
        // All seven weekday views share onClick, which reads each view's tag as its weekday
        // number.
        mWeek1View.setOnClickListener(AlertEditRandTaskActivity.this);
        mWeek2View.setOnClickListener(AlertEditRandTaskActivity.this);
        mWeek3View.setOnClickListener(AlertEditRandTaskActivity.this);
        mWeek4View.setOnClickListener(AlertEditRandTaskActivity.this);
        mWeek5View.setOnClickListener(AlertEditRandTaskActivity.this);
        mWeek6View.setOnClickListener(AlertEditRandTaskActivity.this);
        mWeek7View.setOnClickListener(AlertEditRandTaskActivity.this);

        mSubmitButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // With no device the tap is silently ignored; with a too-short interval
                // checkInputTimeEnable shows its own toast.
                if (mDeviceInfo != null) {
                    if (checkInputTimeEnable()) {
                        new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }
                }
            }
        });


    }

    /**
     * Converts both times to seconds since midnight and rejects only when end is not before start
     * and the gap is under 1200 seconds. Example: 08:00:00 is 28800 and 08:15:00 is 29700, a gap
     * of 900, so it fails; equal times fail with a gap of 0. An end earlier than the start, such
     * as 23:50 to 00:05, always passes, as start is then greater than end.
     */
    private boolean checkInputTimeEnable() {
        int min_interval = 20 * 60;
        int startTime = mStartHour * 60 * 60 + mStartMin * 60 + mStartSec;
        int endTime = mEndHour * 60 * 60 + mEndMin * 60 + mEndSec;
        if (startTime <= endTime && endTime -startTime < min_interval) {
            BLCommonUtils.toastShow(this, R.string.str_appliances_security_interval_more_than_twenty_minutes);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The tag must hold a number; a view without one makes parseInt throw.
        int chose = Integer.parseInt(String.valueOf(v.getTag()));
        if (mWeekList.contains(chose)) {
            // Integer.valueOf makes this remove by value; a plain int would be taken as a list
            // index.
            mWeekList.remove(Integer.valueOf(chose));
        } else {
            mWeekList.add(chose);
        }
        refreshDateView();
    }

    private void initPicker() {
        int hour = 0;
        int min = 0;
        int sec = 0;

        // Copies the selected start or end values into the pickers, then attaches listeners that
        // write back into whichever fields mChoseType selects when they fire.
        if (mChoseType == START_TIME) {
            hour = mStartHour;
            min = mStartMin;
            sec = mStartSec;
        } else if (mChoseType == END_TIME) {
            hour = mEndHour;
            min = mEndMin;
            sec = mEndSec;
        }

        mTimerPicker.setCurrentHour(hour);
        mTimerPicker.setCurrentMinute(min);
        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (mChoseType == START_TIME) {
                    mStartHour = hourOfDay;
                    mStartMin = minute;
                } else {
                    mEndHour = hourOfDay;
                    mEndMin = minute;
                }
                refreshDateView();
            }
        });

        mSecondPicker.setValue(sec);
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mChoseType == START_TIME) {
                    mStartSec = newVal;
                } else {
                    mEndSec = newVal;
                }
                refreshDateView();
            }
        });
    }

    private void init() {
        // Seconds range from 0 to 59 and are shown with two digits, so 5 appears as "05".
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        // Holding a picker arrow steps the value every 100 milliseconds.
        mSecondPicker.setOnLongPressUpdateInterval(100);
        mSecondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d", i);
            }
        });
        mStartHour = BLDateUtils.getCurrrentHour();
        mStartMin = BLDateUtils.getCurrrentMin();
        mEndHour = BLDateUtils.getCurrrentHour();
        mEndMin = BLDateUtils.getCurrrentMin();
        // Blocks focus on the picker's inner text field so it is changed by scrolling, not typing.
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    private void initTimer() {
        if (mBlspRandTaskInfo != null) {
            mIsEnable = mBlspRandTaskInfo.isEnable();
            int daySwitch = 0;
            // A start time counts as missing when it is null or the literal string "null"; the
            // defaults from init then stay.
            if (mBlspRandTaskInfo.getStarttime() != null && !mBlspRandTaskInfo.getStarttime().equals(
                    "null")) {
                // The stored "HHmmss" string is turned into milliseconds and the device time
                // difference is subtracted to get the phone-side time.
                Date starttime = BLDateUtils.strToDate(mBlspRandTaskInfo.getStarttime(), "HHmmss");
                long startTime = BLDateUtils.dateToMillis(starttime.getHours(), starttime.getMinutes(),
                        starttime.getSeconds()) - mDeviceInfo.getTimeDiff();
                Date startDate = new Date(startTime);
                mStartHour = startDate.getHours();
                mStartMin = startDate.getMinutes();
                mStartSec = startDate.getSeconds();
                // Compares the day of the device-side instant with the phone-side one; the
                // weekdays are shifted by the negative of this so each repeat day matches the
                // shown time, the reverse of the shift in SaveTimerTask.
                daySwitch = BLDateUtils.getDiffDay(startTime + mDeviceInfo.getTimeDiff(), startTime);
            }

            if (mBlspRandTaskInfo.getEndtime() != null && !mBlspRandTaskInfo.getEndtime().equals(
                    "null")) {
                Date endtime = BLDateUtils.strToDate(mBlspRandTaskInfo.getEndtime(), "HHmmss");
                long endTime = BLDateUtils.dateToMillis(endtime.getHours(), endtime.getMinutes(), endtime.getSeconds())
                        - mDeviceInfo.getTimeDiff();
                Date endDate = new Date(endTime);
                mEndHour = endDate.getHours();
                mEndMin = endDate.getMinutes();
                mEndSec = endDate.getSeconds();
            }

            // Cleared first so the list holds only the task's shifted repeat days.
            mWeekList.clear();
            mWeekList.addAll(BLDateUtils.weeksDiffDaySwitch(mBlspRandTaskInfo.getRepeat(),-daySwitch));
        }
        // initView applies the enable state, initPicker loads the pickers for the selected row,
        // and refreshDateView draws the summary from the loaded fields.
        initView();
        initPicker();
        refreshDateView();
    }

    private void initView() {
        mEnableButton.setBackgroundResource(mIsEnable ?
                R.drawable.switch_on : R.drawable.switch_off);
        // When the task is off, every input is disabled and the pickers are dimmed to half
        // opacity, but the switch itself stays usable.
        mStartTimeLayout.setEnabled(mIsEnable);
        mEndTimeLayout.setEnabled(mIsEnable);
        mTimerPicker.setEnabled(mIsEnable);
        mSecondPicker.setEnabled(mIsEnable);
        mWeek1View.setEnabled(mIsEnable);
        mWeek2View.setEnabled(mIsEnable);
        mWeek3View.setEnabled(mIsEnable);
        mWeek4View.setEnabled(mIsEnable);
        mWeek5View.setEnabled(mIsEnable);
        mWeek6View.setEnabled(mIsEnable);
        mWeek7View.setEnabled(mIsEnable);
        mTimerPicker.setAlpha(mIsEnable ? 1f : 0.5f);
        mSecondPicker.setAlpha(mIsEnable ? 1f : 0.5f);
    }

    private void refreshDateView() {

        // Selected weekdays are shown in black and the others in gray.
        mWeek1View.setTextColor(getResources().getColor(mWeekList.contains(1) ? R.color.black
                : R.color.gray));
        mWeek2View.setTextColor(getResources().getColor(mWeekList.contains(2) ? R.color.black
                : R.color.gray));
        mWeek3View.setTextColor(getResources().getColor(mWeekList.contains(3) ? R.color.black
                : R.color.gray));
        mWeek4View.setTextColor(getResources().getColor(mWeekList.contains(4) ? R.color.black
                : R.color.gray));
        mWeek5View.setTextColor(getResources().getColor(mWeekList.contains(5) ? R.color.black
                : R.color.gray));
        mWeek6View.setTextColor(getResources().getColor(mWeekList.contains(6) ? R.color.black
                : R.color.gray));
        mWeek7View.setTextColor(getResources().getColor(mWeekList.contains(7) ? R.color.black
                : R.color.gray));

        // Sorting puts the days in Monday-first order for the listing below.
        Collections.sort(mWeekList);

        String startTimerValue = String.format("%02d:%02d:%02d", mStartHour, mStartMin, mStartSec);
        String endTimerValue = String.format("%02d:%02d:%02d", mEndHour, mEndMin, mEndSec);

        mStartTimeView.setText(startTimerValue);
        mEndTimerView.setText(endTimerValue);

        // An empty list gives a plain start-to-end message, all seven days an every-day message,
        // exactly days 1 to 5 a Monday-to-Friday range, and any other set a list of day names.
        if (mWeekList.isEmpty()) {
            mTimerValueText.setText(getString(R.string.str_appliances_security_plug_on_and_off_from_to,
                    startTimerValue, endTimerValue));
        } else {
            StringBuffer buffer = new StringBuffer();
            if (mWeekList.size() == 7) {
                mTimerValueText.setText(getString(R.string.str_appliances_security_day_on_and_off_from_to,
                        startTimerValue, endTimerValue));
            } else if (mWeekList.size() == 5 && mWeekList.contains(1) && mWeekList.contains(2) && mWeekList.contains(
                    3) && mWeekList.contains(4) && mWeekList.contains(5)) {
                buffer.append(getString(R.string.str_common_monday)).append(
                        getString(R.string.str_appliances_security_to)).append(getString(R.string.str_common_friday));
                String week = buffer.toString();
                mTimerValueText.setText(getString(R.string.str_appliances_security_time, week,
                        startTimerValue, endTimerValue));
            } else {
                // Each name is followed by "、"; for example [1, 3, 6] becomes
                // Monday、Wednesday、Saturday once the last separator is cut.
                for (int i = 0; i < mWeekList.size(); i++) {
                    switch (mWeekList.get(i)) {
                        case 1:
                            buffer.append(getString(R.string.str_common_monday));
                            break;
                        case 2:
                            buffer.append(getString(R.string.str_common_tuesday));
                            break;
                        case 3:
                            buffer.append(getString(R.string.str_common_wednesday));
                            break;
                        case 4:
                            buffer.append(getString(R.string.str_common_thursday));
                            break;
                        case 5:
                            buffer.append(getString(R.string.str_common_friday));
                            break;
                        case 6:
                            buffer.append(getString(R.string.str_common_saturday));
                            break;
                        case 7:
                            buffer.append(getString(R.string.str_common_sunday));
                            break;
                    }
                    buffer.append("、");
                }
                // The list is not empty in this branch, so there is always a trailing separator to
                // remove.
                String week = buffer.substring(0, buffer.length() - 1);
                mTimerValueText.setText(getString(R.string.str_appliances_security_time, week,
                        startTimerValue, endTimerValue));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Sizes the window from BLSettings on every resume.
        params.height = BLSettings.P_HEIGHT;
        params.width = BLSettings.P_WIDTH;
        window.setAttributes(params);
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
     * Builds the task from the current fields and sends it on a background thread, with a progress
     * dialog shown for the whole call.
     */
    private class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertEditRandTaskActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {

            BLSPRandTaskInfo blspTask = new BLSPRandTaskInfo();

            // Adds the device time difference, the reverse of initTimer, so the device receives
            // its own times of day.
            long startTime = BLDateUtils.dateToMillis(mStartHour, mStartMin, mStartSec) + mDeviceInfo.getTimeDiff();
            long endTime = BLDateUtils.dateToMillis(mEndHour, mEndMin, mEndSec) + mDeviceInfo.getTimeDiff();
            Date sendStartTime = new Date(startTime);
            Date sendEndTime = new Date(endTime);
            String sendStartTimeStr = BLDateUtils.formatDate(sendStartTime.getHours(),
                    sendStartTime.getMinutes(), sendStartTime.getSeconds());
            String sendEndTimeStr = BLDateUtils.formatDate(sendEndTime.getHours(),
                    sendEndTime.getMinutes(), sendEndTime.getSeconds());

            blspTask.setEnable(mIsEnable);
            blspTask.setEndtime(sendEndTimeStr);
            blspTask.setStarttime(sendStartTimeStr);
            // The day difference between the device-side and phone-side start decides how far the
            // weekdays are shifted before sending.
            int daySwitch = BLDateUtils.getDiffDay(startTime,startTime - mDeviceInfo.getTimeDiff());
            blspTask.setRepeat(BLDateUtils.weeksDiffDaySwitch(mWeekList,daySwitch));

            // The result goes to onPostExecute, which handles a null result as a network error.
            return BLSmartPlugUtils.setRandTask(mDeviceInfo, blspTask);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any outcome is handled, so it closes on success and
            // on failure alike.
            blProgressDialog.dismiss();
            if (result == null) {
                BLCommonUtils.toastShow(AlertEditRandTaskActivity.this, R.string.str_err_network);
            } else if (result.succeed()) {
                // Only a successful save sets RESULT_OK and closes the screen; on failure the user
                // stays here with the edits kept.
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                // The status code from the result is turned into a readable message by
                // BLNetworkErrorMsgUtils.
                BLCommonUtils.toastShow(AlertEditRandTaskActivity.this, BLNetworkErrorMsgUtils.codeMessage(
                        AlertEditRandTaskActivity.this, result.getStatus()));
            }
        }
    }

}
