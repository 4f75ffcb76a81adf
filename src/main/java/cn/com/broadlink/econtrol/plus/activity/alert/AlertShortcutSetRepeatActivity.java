/*
 * An Android activity, sized as a dialog window, that edits one repeating on/off timer on a smart
 * plug device. On creation it reads the device and module from intent extras, wires the views,
 * and, if a device was passed, loads the device's period task list in the background; the first
 * entry fills the enable flag, the on/off choice, the time and the weekdays. The pickers and
 * toggles write into shared fields (mHour, mMin, mSec, mSwitchState, mIsEnable, mWeekList), and
 * initView and its refresh helpers redraw the screen from those fields. On submit the local time
 * and weekdays are converted to device time, the first list entry is replaced and sent, and the
 * activity closes on success.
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
import cn.com.broadlink.econtrol.plus.dev.data.BLSPPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Weekday views use this activity as their click listener; the other buttons use their own
 * single-click listeners.
 */
public class AlertShortcutSetRepeatActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mAlertBodyLayout;
    private NumberPicker mSecondPicker;
    private LinearLayout mSecondPickerLayout;
    private TimePicker   mTimerPicker;
    private Button       mEnableButton;
    private Button       mSwitchStateButton;
    private Button       mSubmitButton;
    private TextView     mDateTextView;
    private TextView     mWeekTextView;
    private TextView     mWeek1View;
    private TextView     mWeek2View;
    private TextView     mWeek3View;
    private TextView     mWeek4View;
    private TextView     mWeek5View;
    private TextView     mWeek6View;
    private TextView     mWeek7View;

    /**
     * 1 means the timer switches the plug on and 0 means off; on save this decides whether the
     * time goes into ontime or offtime.
     */
    private int                   mSwitchState = 0;
    /**
     * When false, initView disables every input except the enable button itself, so the timer can
     * still be switched back on.
     */
    private boolean               mIsEnable    = true;
    /**
     * Weekday numbers taken from the view tags, with 1 for the Monday view through 7 for the
     * Sunday view; an empty list means the timer runs only once.
     */
    private ArrayList<Integer>    mWeekList    = new ArrayList<Integer>();
    private BLDeviceInfo          mDeviceInfo;
    private BLModuleInfo          mBlModuleInfo;
    /**
     * The task list read from the device; only index 0 is edited, and any later entries are sent
     * back unchanged.
     */
    private List<BLSPPeriodTaskInfo> mPeriodList  = new ArrayList<BLSPPeriodTaskInfo>();

    /**
     * Local time of day being edited; it starts at the current time and is replaced by the
     * device's stored time once the query succeeds.
     */
    private int mHour;
    private int mMin;
    private int mSec;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_guid_set_repeat_layout);
        // Without a device extra no query runs and the submit button does nothing.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // Order matters: views must be bound before init sets the second range and the start time,
        // and those values must exist before initPicker pushes them into the pickers.
        findView();
        init();
        setListener();
        initPicker();
        initView();
        if (mDeviceInfo != null) {
            // Runs on the application's executor; on success it overwrites the fields and calls
            // initView and initPicker again.
            new QueryDeviceRepeatTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
    }

    private void findView() {
        mAlertBodyLayout = (LinearLayout) findViewById(R.id.body_layout);
        mEnableButton = (Button) findViewById(R.id.btn_timer_state);
        mSwitchStateButton = (Button) findViewById(R.id.btn_device_state);
        mSubmitButton = (Button) findViewById(R.id.btn_finish);
        mDateTextView = (TextView) findViewById(R.id.date_textview);
        mWeekTextView = (TextView) findViewById(R.id.week_textview);
        mWeek1View = (TextView) findViewById(R.id.week_monday_view);
        mWeek2View = (TextView) findViewById(R.id.week_tuesday_view);
        mWeek3View = (TextView) findViewById(R.id.week_wednesday_view);
        mWeek4View = (TextView) findViewById(R.id.week_thursday_view);
        mWeek5View = (TextView) findViewById(R.id.week_friday_view);
        mWeek6View = (TextView) findViewById(R.id.week_saturday_view);
        mWeek7View = (TextView) findViewById(R.id.week_sunday_view);
        mTimerPicker = (TimePicker) findViewById(R.id.timer_picker);
        mSecondPicker = (NumberPicker) findViewById(R.id.second_picker);
        mSecondPickerLayout = (LinearLayout) findViewById(R.id.second_picker_layout);
    }

    private void setListener() {
        mSwitchStateButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Flips between 0 and 1; initView then redraws the switch image and the summary
                // text with the open or close label.
                mSwitchState = mSwitchState == 0 ? 1 : 0;
                initView();
            }
        });

        mEnableButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // initView applies the new flag by enabling or disabling and dimming the other
                // controls.
                mIsEnable = !mIsEnable;
                initView();
            }
        });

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
            // With no device the tap is ignored and the activity stays open.
            if (mDeviceInfo != null) {
            new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // The tag must parse as an integer or parseInt throws; typing it as Integer makes remove
        // pick the remove(Object) overload, so tapping the view tagged 3 removes the value 3 and
        // not the element at index 3.
        Integer repeatNum = Integer.parseInt(String.valueOf(v.getTag()));
        if (mWeekList.contains(repeatNum)) {
            mWeekList.remove(repeatNum);
        } else {
            mWeekList.add(repeatNum);
        }
        refreshWeekView();
    }

    private void init() {
        // Seconds range 0 to 59, shown with two digits, so 5 is displayed as 05.
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setOnLongPressUpdateInterval(100);
        mSecondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        
        mHour = BLDateUtils.getCurrrentHour();
        mMin = BLDateUtils.getCurrrentMin();
        mSec = BLDateUtils.getCurrrentSeconds();
        // Stops the picker's inner text field from taking focus, so the picker can only be
        // scrolled.
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    private void initPicker() {
        // The listener is removed first because setCurrentHour fires onTimeChanged with the
        // picker's old minute, which would overwrite mMin before setCurrentMinute reads it.
        mTimerPicker.setOnTimeChangedListener(null);
        mTimerPicker.setCurrentHour(mHour);
        mTimerPicker.setCurrentMinute(mMin);

        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMin = minute;
                refreshDataView();
            }
        });
        
        mSecondPicker.setValue(mSec);
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mSec = newVal;
                refreshDataView();
            }
        });
        
    }

    /**
     * Redraws everything from the fields; it is called after each toggle and after the query
     * finishes.
     */
    private void initView() {
        mEnableButton.setBackgroundResource(mIsEnable ? R.drawable.switch_on : R.drawable.switch_off);
        mSwitchStateButton.setBackgroundResource(mSwitchState == 1 ? R.drawable.switch_on : R.drawable.switch_off);
        refreshDataView();
        refreshWeekView();
        
        mSwitchStateButton.setEnabled(mIsEnable);
        mTimerPicker.setEnabled(mIsEnable);
        mSecondPicker.setEnabled(mIsEnable);
        mWeek1View.setEnabled(mIsEnable);
        mWeek2View.setEnabled(mIsEnable);
        mWeek3View.setEnabled(mIsEnable);
        mWeek4View.setEnabled(mIsEnable);
        mWeek5View.setEnabled(mIsEnable);
        mWeek6View.setEnabled(mIsEnable);
        mWeek7View.setEnabled(mIsEnable);
        
        mSwitchStateButton.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mTimerPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mSecondPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        
    }
    
    /**
     * For 7 h, 5 min, 9 s with the switch on this shows 07:05:09 followed by the open label.
     */
    private void refreshDataView() {
        mDateTextView.setText(String.format("%02d:%02d:%02d", mHour, mMin, mSec)
                + getString(mSwitchState == 1 ? R.string.str_scene_batch_switch_open
                        : R.string.str_scene_batch_switch_close));
    }

    /**
     * Each weekday view is black when its number is in mWeekList and gray otherwise.
     */
    private void refreshWeekView() {
        mWeek1View
                .setTextColor(getResources().getColor(mWeekList.contains(1) ? R.color.black : R.color.gray));
        mWeek2View
                .setTextColor(getResources().getColor(mWeekList.contains(2) ? R.color.black : R.color.gray));
        mWeek3View
                .setTextColor(getResources().getColor(mWeekList.contains(3) ? R.color.black : R.color.gray));
        mWeek4View
                .setTextColor(getResources().getColor(mWeekList.contains(4) ? R.color.black : R.color.gray));
        mWeek5View
                .setTextColor(getResources().getColor(mWeekList.contains(5) ? R.color.black : R.color.gray));
        mWeek6View
                .setTextColor(getResources().getColor(mWeekList.contains(6) ? R.color.black : R.color.gray));
        mWeek7View
                .setTextColor(getResources().getColor(mWeekList.contains(7) ? R.color.black : R.color.gray));

        // Sorting keeps the summary in weekday order no matter which order the days were tapped
        // in.
        Collections.sort(mWeekList);
        if (mWeekList.isEmpty()) {
            mWeekTextView.setText(R.string.str_common_execute_only_once);
        } else {
            mWeekTextView.setText(BLDateUtils.weeksDateString(this, mWeekList));
        }

    }

    @Override
    protected void onResume() {
            super.onResume();
            Window window = getWindow();
            WindowManager.LayoutParams wmlp = window.getAttributes();
            // The window size is set again on every resume, so the screen keeps the BLSettings
            // dimensions.
            wmlp.height = BLSettings.P_HEIGHT;
            wmlp.width = BLSettings.P_WIDTH;
            window.setAttributes(wmlp);
            
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the body layout calls back(), so tapping around the panel dismisses it
        // like a dialog.
        if (!inRangeOfView(mAlertBodyLayout, event)) {
            back();
        }
        return super.onTouchEvent(event);
    }
    
    /**
     * Shows a progress dialog, reads the device's period tasks off the main thread, then loads the
     * first task into the fields.
     */
    class QueryDeviceRepeatTask extends AsyncTask<Void, Void, BLStdControlResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetRepeatActivity.this,
                    null);
            blProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            return BLSmartPlugUtils.getPeriodTask(mDeviceInfo);
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
        // A null result is reported as a network error and a failed one by its status code; in
        // both cases the fields and the screen stay as they were.
        if (result == null) {
            BLCommonUtils.toastShow(AlertShortcutSetRepeatActivity.this,
                R.string.str_err_network);
        } else if (!result.succeed()) {
            BLCommonUtils.toastShow(AlertShortcutSetRepeatActivity.this,
                BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetRepeatActivity.this,
                    result.getStatus()));
        } else {
            mPeriodList.clear();
            mPeriodList.addAll(BLDevCtrDataUtils.periodTaskParse(result.getData()));
            if (!mPeriodList.isEmpty()) {
                // Only the first task is shown and edited, matching SaveTimerTask, which replaces
                // index 0.
                mIsEnable = mPeriodList.get(0).isEnable();
                Date date = null;

                // An on time takes priority over an off time. The literal string "null" counts as
                // absent, the same marker SaveTimerTask writes; if neither time is set, the time
                // fields keep their current values and diffDay stays 0.
                if (mPeriodList.get(0).getOntime() != null
                    && !mPeriodList.get(0).getOntime().equals("null")) {
                    date = BLDateUtils.strToDate(mPeriodList.get(0).getOntime(), "HHmmss");
                    mSwitchState = 1;
                } else if (mPeriodList.get(0).getOfftime() != null
                    && !mPeriodList.get(0).getOfftime().equals("null")) {
                    date = BLDateUtils.strToDate(mPeriodList.get(0).getOfftime(), "HHmmss");
                    mSwitchState = 0;
                }
                int diffDay = 0;
                if (date != null) {
                    // Device time is shifted back to local time by the device's time difference
                    long setTime =
                        BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(),
                            date.getSeconds());
                    // Subtracting the device's time difference turns device time into local time;
                    // a difference worth one hour turns a stored 01:30:00 into 00:30:00.
                    setTime = setTime - mDeviceInfo.getTimeDiff();
                    Date realDate = new Date(setTime);
                    mHour = realDate.getHours();
                    mMin = realDate.getMinutes();
                    mSec = realDate.getSeconds();
                    // Adding the difference back gives the device time again, so getDiffDay
                    // compares the device day with the local day; the negated value shifts the
                    // stored weekdays into local ones, the reverse of the shift applied on save.
                    long execTime = setTime + mDeviceInfo.getTimeDiff();
                    diffDay = BLDateUtils.getDiffDay(execTime, setTime);
                }

                mWeekList.clear();
                mWeekList.addAll(BLDateUtils.weeksDiffDaySwitch(mPeriodList.get(0)
                    .getRepeat(), -diffDay));
            }
            // This runs even when the list is empty, so the screen is redrawn after any successful
            // query.
            initView();
            initPicker();
        }
        }
    }

    /**
     * Builds the edited task from the fields, converts it to device time and sends the whole list
     * to the device.
     */
    class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetRepeatActivity.this,
                    null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {

            // A copy is sent so mPeriodList itself is left unchanged if the request fails.
            List<BLSPPeriodTaskInfo> periodTaskList = new ArrayList<BLSPPeriodTaskInfo>();
            periodTaskList.addAll(mPeriodList);
            // Local to device time, the reverse of the subtraction in QueryDeviceRepeatTask.
            long setTime =
                    BLDateUtils.dateToMillis(mHour, mMin, mSec) + mDeviceInfo.getTimeDiff();
            Date setDate = new Date(setTime);
            String timeString =
                    BLDateUtils.formatDate(setDate.getHours(), setDate.getMinutes(),
                            setDate.getSeconds());

            BLSPPeriodTaskInfo periodTask = new BLSPPeriodTaskInfo();
            periodTask.setEnable(mIsEnable);
            // Only the chosen action carries the time; the other is set to the string "null",
            // which the query treats as unset.
            periodTask.setOfftime(mSwitchState == 0 ? timeString : "null");
            periodTask.setOntime(mSwitchState == 1 ? timeString : "null");

            long execTime = setTime - mDeviceInfo.getTimeDiff();
            // diffDay captures any day change between the device time and the local time, and the
            // selected weekdays are shifted by it so they fall on the device's days.
            int diffDay = BLDateUtils.getDiffDay(setTime, execTime);

            periodTask.setRepeat(BLDateUtils.weeksDiffDaySwitch(mWeekList, diffDay));
            // With no existing task the new one is appended; otherwise it replaces the first entry
            // and keeps the rest.
            if (periodTaskList.isEmpty()) {
                periodTaskList.add(periodTask);
            } else {
                periodTaskList.set(0, periodTask);
            }
            return BLSmartPlugUtils.setPeriodTask(mDeviceInfo, periodTaskList);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // Errors are shown as toasts and leave the activity open so the user can retry; only a
            // successful save closes it.
            if (result == null) {
                BLCommonUtils.toastShow(AlertShortcutSetRepeatActivity.this,
                        R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(
                        AlertShortcutSetRepeatActivity.this,
                        BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetRepeatActivity.this,
                                result.getStatus()));
            } else {
                AlertShortcutSetRepeatActivity.this.finish();
            }
        }

    }
}
