/*
 * Edits a smart plug's random on/off schedule: an enable switch, a start and an end time with
 * seconds, and a set of repeat weekdays, shown in a window sized from BLSettings. The device and
 * module come from the launching intent. When a device is present, a background query reads its
 * current schedule, shifts the device-side times and weekdays into local time, and loads them into
 * the fields. One TimePicker and one seconds NumberPicker are shared by the start and end times,
 * and mChoseType decides which pair of fields they edit. Submitting checks the interval, converts
 * the fields back to device time, saves them in the background and closes the screen on success.
 */
package cn.com.broadlink.econtrol.plus.activity.alert;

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
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.data.BLSmartPlugUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPRandTaskInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class AlertShortcutSetRandActivity extends BaseActivity implements View.OnClickListener {

    private TextView                mTimerValueText;
    private Button                  mEnableButton, mSubmitButton;
    private LinearLayout            mStartTimeLayout, mEndTimeLayout;
    private LinearLayout            mAlertBodyLayout;

    private TextView                mWeek1View, mWeek2View, mWeek3View, mWeek4View, mWeek5View, mWeek6View,
            mWeek7View;
    private TimePicker              mTimerPicker;
    private NumberPicker            mSecondPicker;
    private TextView                mStartTimeView, mEndTimerView;

    private LinearLayout            mSecEnableLayout;

    private BLDeviceInfo            mDeviceInfo;
    private BLModuleInfo            mBlModuleInfo;

    /**
     * Defaults to on; flipped by the switch button, replaced by the device's value after a
     * successful query, and sent as-is on save.
     */
    private boolean                 mIsEnable    = true;

    /**
     * Local wall-clock time of the window's ends (hour 0-23, minute and second 0-59); init sets
     * only hours and minutes, so both seconds stay 0 until a picker or the device query changes
     * them.
     */
    private int                     mStartHour, mStartMin, mStartSec, mEndHour, mEndMin, mEndSec;
    /**
     * Day numbers parsed from the week views' tags; refreshDateView shows 1 as Monday through 7 as
     * Sunday and keeps the list sorted.
     */
    private ArrayList<Integer>      mWeekList    = new ArrayList<Integer>();

    private final int               START_TIME   = 1, END_TIME = 2;
    /**
     * Chooses which time pair the shared pickers read and write; it is checked when a picker
     * changes, not when its listener is attached.
     */
    private int                     mChoseType   = START_TIME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_guid_set_rand_layout);

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");

        // Order matters: views must be found before listeners and init use them, and init must
        // seed the times before refreshDateView formats them.
        findView();
        setListener();
        init();
        refreshDateView();

        if (mDeviceInfo != null) {
            // Without a device there is no query, and initPicker then runs only after the user
            // switches between start and end.
            new QueryDeviceRandTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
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
                // Tapping the row already selected does nothing, so the pickers are not reloaded;
                // switching loads the other pair's stored values into the pickers and moves the
                // highlight.
                if (mChoseType == START_TIME) {
                    return;
                }
                mChoseType = START_TIME;
                initPicker();
                mStartTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
                mEndTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
            }
        });
        mEndTimeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mChoseType == END_TIME) {
                    return;
                }
                mChoseType = END_TIME;
                initPicker();
                mStartTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                mEndTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
            }
        });
        mEnableButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The toggle only changes local state and the look of the controls; nothing
                // reaches the device until submit.
                mIsEnable = !mIsEnable;
                initView();
            }
        });
        // All seven day views share onClick, which reads the day number from each view's tag.
        mWeek1View.setOnClickListener(this);
        mWeek2View.setOnClickListener(this);
        mWeek3View.setOnClickListener(this);
        mWeek4View.setOnClickListener(this);
        mWeek5View.setOnClickListener(this);
        mWeek6View.setOnClickListener(this);
        mWeek7View.setOnClickListener(this);
        mSubmitButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Saving needs a device and a valid interval; a failed check shows its own toast
                // and leaves the screen open.
                if (mDeviceInfo != null && checkInputTimeEnable()) {
                    new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });

    }

    private boolean checkInputTimeEnable() {

        // Both ends become seconds since midnight, e.g. 08:15:30 gives 8*3600 + 15*60 + 30 =
        // 29730.
        int startTime = mStartHour * 60 * 60 + mStartMin * 60 + mStartSec;
        int endTime = mEndHour * 60 * 60 + mEndMin * 60 + mEndSec;

        // Rejects only an end that is not before the start but under 1200 s (20 min) after it:
        // 08:00:00 to 08:15:00 differs by 900 and fails, and equal times fail. An end earlier than
        // the start, such as 23:00 to 01:00, passes whatever its length.
        if (startTime <= endTime && endTime - startTime < 1200) {
            BLCommonUtils.toastShow(this, R.string.str_appliances_security_interval_more_than_twenty_minutes);
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {

        // The boxed Integer matters: remove(Integer) deletes by value, while an int argument would
        // remove by index. A tag that is not numeric makes parseInt throw.
        Integer day = Integer.parseInt(String.valueOf(v.getTag()));
        if (mWeekList.contains(day)) {
            mWeekList.remove(day);
        } else {
            mWeekList.add(day);
        }

        refreshDateView();
    }

    class QueryDeviceRandTask extends AsyncTask<Void, Void, BLStdControlResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog created here is dismissed in onPostExecute whatever the result.
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetRandActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... progress) {
            return BLSmartPlugUtils.getRandTask(mDeviceInfo);
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // A null result is reported as a network error; a failed status is turned into a
            // message by BLNetworkErrorMsgUtils.
            if (result == null) {
                BLCommonUtils.toastShow(AlertShortcutSetRandActivity.this, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(AlertShortcutSetRandActivity.this,
                    BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetRandActivity.this, result.getStatus()));
            } else {
                // Stays 0 unless a start time is parsed, so the weekdays shift only with the start
                // time; the end time has no effect on them.
                int daySwitch = 0;
                BLSPRandTaskInfo randTaskInfo = BLDevCtrDataUtils.randTaskParse(result.getData());
                if (randTaskInfo != null) {
                    mIsEnable = randTaskInfo.isEnable();
                    // device times are shifted back to local time by the device's time difference
                    if (randTaskInfo.getStarttime() != null && !randTaskInfo.getStarttime().equals("null")) {
                        Date date = BLDateUtils.strToDate(randTaskInfo.getStarttime(), "HHmmss");
                        // The device's HHmmss time becomes milliseconds through dateToMillis,
                        // minus the device's time difference; reading it back through Date gives
                        // local hour, minute and second.
                        long timeStamp = BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(), date.getSeconds())
                            - mDeviceInfo.getTimeDiff();
                        date = new Date(timeStamp);
                        mStartHour = date.getHours();
                        mStartMin = date.getMinutes();
                        mStartSec = date.getSeconds();
                        // The day difference is taken from the device instant (local plus
                        // difference) to the local instant, the same argument order SaveTimerTask
                        // uses.
                        daySwitch = BLDateUtils.getDiffDay(mDeviceInfo.getTimeDiff() + timeStamp, timeStamp);
                    }
                    if (randTaskInfo.getEndtime() != null && !randTaskInfo.getEndtime().equals("null")) {
                        Date date = BLDateUtils.strToDate(randTaskInfo.getEndtime(), "HHmmss");
                        long timeStamp = BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(), date.getSeconds())
                            - mDeviceInfo.getTimeDiff();
                        date = new Date(timeStamp);
                        mEndHour = date.getHours();
                        mEndMin = date.getMinutes();
                        mEndSec = date.getSeconds();
                    }
                    mWeekList.clear();
                    // The negated day switch reverses the shift SaveTimerTask applies when saving,
                    // so the repeat days come back in local terms.
                    mWeekList.addAll(BLDateUtils.weeksDiffDaySwitch(randTaskInfo.getRepeat(), -daySwitch));
                }
                // The controls are refreshed only after a successful read; on errors they keep
                // their defaults.
                initView();
                refreshDateView();
            }
            // Runs for every outcome, so the pickers always get the chosen pair's values and their
            // change listeners once the query ends.
            initPicker();
        }
    }

    private void initPicker() {

        // The zero defaults apply only if mChoseType holds neither constant.
        int h = 0, m = 0, s = 0;
        if (mChoseType == START_TIME) {
            h = mStartHour;
            m = mStartMin;
            s = mStartSec;
        } else if (mChoseType == END_TIME) {
            h = mEndHour;
            m = mEndMin;
            s = mEndSec;
        }
        // mChoseType is already switched when this runs, so a listener attached earlier that fires
        // during these setters writes the same values back into the newly chosen pair.
        mTimerPicker.setCurrentHour(h);
        mTimerPicker.setCurrentMinute(m);
        // The listener is replaced on every call and checks mChoseType each time the time changes,
        // so one listener serves both start and end.
        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int h, int m) {
                if (mChoseType == START_TIME) {
                    mStartHour = h;
                    mStartMin = m;
                } else {
                    mEndHour = h;
                    mEndMin = m;
                }
                refreshDateView();
            }
        });
        mSecondPicker.setValue(s);
        // Seconds are handled apart from the TimePicker, which has no seconds field.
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
        // Seconds run from 0 to 59 and show two digits, e.g. 5 as "05"; holding a button steps
        // every 100 ms.
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setOnLongPressUpdateInterval(100);
        mSecondPicker.setFormatter(new NumberPicker.Formatter() {

            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        // Start and end both begin at the current hour and minute with 0 seconds, a zero-length
        // interval that checkInputTimeEnable rejects until one end changes or the device query
        // replaces it.
        mStartHour = BLDateUtils.getCurrrentHour();
        mStartMin = BLDateUtils.getCurrrentMin();
        mEndHour = BLDateUtils.getCurrrentHour();
        mEndMin = BLDateUtils.getCurrrentMin();
        // Blocking descendant focus keeps the picker's text field from being edited by keyboard,
        // so values come only from scrolling.
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    }

    private void initView() {

        // Only the editing controls follow the switch; the submit button stays active, so a
        // schedule can be saved with enable off.
        mEnableButton.setBackgroundResource(mIsEnable ? R.drawable.switch_on : R.drawable.switch_off);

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

        // Disabled pickers are drawn at half opacity as well as being disabled.
        mTimerPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mSecondPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
    }

    private void refreshDateView() {
        // Selected days are shown in black and unselected days in gray, using the list before it
        // is sorted.
        mWeek1View.setTextColor(getResources().getColor(mWeekList.contains(1) ? R.color.black : R.color.gray));
        mWeek2View.setTextColor(getResources().getColor(mWeekList.contains(2) ? R.color.black : R.color.gray));
        mWeek3View.setTextColor(getResources().getColor(mWeekList.contains(3) ? R.color.black : R.color.gray));
        mWeek4View.setTextColor(getResources().getColor(mWeekList.contains(4) ? R.color.black : R.color.gray));
        mWeek5View.setTextColor(getResources().getColor(mWeekList.contains(5) ? R.color.black : R.color.gray));
        mWeek6View.setTextColor(getResources().getColor(mWeekList.contains(6) ? R.color.black : R.color.gray));
        mWeek7View.setTextColor(getResources().getColor(mWeekList.contains(7) ? R.color.black : R.color.gray));
        // Sorting here makes the summary list days in ascending order, e.g. a list built as [6, 1]
        // is shown as Monday then Saturday.
        Collections.sort(mWeekList);
        String startTimeStr = String.format("%02d:%02d:%02d", mStartHour, mStartMin, mStartSec);
        String endTimeStr = String.format("%02d:%02d:%02d", mEndHour, mEndMin, mEndSec);
        mStartTimeView.setText(startTimeStr);
        mEndTimerView.setText(endTimeStr);
        // With no days selected, a summary with no day list is shown.
        if (mWeekList.isEmpty()) {
            String timerStr =
                getString(R.string.str_appliances_security_plug_on_and_off_from_to, startTimeStr, endTimeStr);
            mTimerValueText.setText(timerStr);
        } else {
            StringBuffer sb = new StringBuffer();
            String week = "";
            if (mWeekList.size() == 7) {
                String timerStr =
                    getString(R.string.str_appliances_security_day_on_and_off_from_to, startTimeStr, endTimeStr);
                mTimerValueText.setText(timerStr);
            } else if (mWeekList.size() == 5 && mWeekList.contains(1) && mWeekList.contains(2) && mWeekList.contains(3)
                && mWeekList.contains(4) && mWeekList.contains(5)) {
                week =
                    sb.append(getString(R.string.str_common_monday))
                        .append(getString(R.string.str_appliances_security_to))
                        .append(getString(R.string.str_common_friday)).toString();
                String timerStr = getString(R.string.str_appliances_security_time, week, startTimeStr, endTimeStr);
                mTimerValueText.setText(timerStr);
            } else {
                for (int i = 0; i < mWeekList.size(); i++) {
                    switch (mWeekList.get(i)) {
                        case 1:
                            sb.append(getString(R.string.str_common_monday));
                            break;
                        case 2:
                            sb.append(getString(R.string.str_common_tuesday));
                            break;
                        case 3:
                            sb.append(getString(R.string.str_common_wednesday));
                            break;
                        case 4:
                            sb.append(getString(R.string.str_common_thursday));
                            break;
                        case 5:
                            sb.append(getString(R.string.str_common_friday));
                            break;
                        case 6:
                            sb.append(getString(R.string.str_common_saturday));
                            break;
                        case 7:
                            sb.append(getString(R.string.str_common_sunday));
                            break;
                        // A day number outside 1-7 adds no name but still gets a separator.
                        default:
                            break;
                    }
                    sb.append("、");
                }

                // Removes the trailing "、"; the list is non-empty on this path, so sb holds at
                // least one character.
                week = sb.substring(0, sb.length() - 1);
                String timerStr = getString(R.string.str_appliances_security_time, week, startTimeStr, endTimeStr);
                mTimerValueText.setText(timerStr);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Window window = getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        // The window size is reapplied on every resume.
        p.height = BLSettings.P_HEIGHT;
        p.width = BLSettings.P_WIDTH;
        window.setAttributes(p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the body layout closes the screen; the event is still passed on to the
        // superclass.
        if (!inRangeOfView(mAlertBodyLayout, event)) {
            back();
        }
        return super.onTouchEvent(event);
    }

    private class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetRandActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            BLSPRandTaskInfo info = new BLSPRandTaskInfo();
            // local times are shifted to device time by the device's time difference
            long starttime =
                BLDateUtils.dateToMillis(mStartHour, mStartMin, mStartSec) + mDeviceInfo.getTimeDiff();
            long endtime = BLDateUtils.dateToMillis(mEndHour, mEndMin, mEndSec) + mDeviceInfo.getTimeDiff();
            Date startDate = new Date(starttime);
            Date endate = new Date(endtime);
            String startTime =
                BLDateUtils.formatDate(startDate.getHours(), startDate.getMinutes(), startDate.getSeconds());
            String endTime = BLDateUtils.formatDate(endate.getHours(), endate.getMinutes(), endate.getSeconds());
            info.setEnable(mIsEnable);
            info.setEndtime(endTime);
            info.setStarttime(startTime);
            // Day difference from the device instant to the local instant, the value the query
            // negates when it reads the days back.
            int daySwitch = BLDateUtils.getDiffDay(starttime, starttime - mDeviceInfo.getTimeDiff());
            // The local repeat days are shifted by that difference so they are stored as
            // device-side weekdays.
            info.setRepeat(BLDateUtils.weeksDiffDaySwitch(mWeekList, daySwitch));
            return BLSmartPlugUtils.setRandTask(mDeviceInfo, info);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // On failure the screen stays open with its values, so the user can retry; only
            // success closes it.
            if (result == null) {
                BLCommonUtils.toastShow(AlertShortcutSetRandActivity.this, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(AlertShortcutSetRandActivity.this,
                    BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetRandActivity.this, result.getStatus()));
            } else {
                finish();
            }
        }
    }
}
