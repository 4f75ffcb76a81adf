/*
 * Shows a dialog-sized screen where the user sets one scheduled on or off action for the device
 * passed in the intent. On create, the date and time fields are seeded to five minutes from now,
 * and the device's timer list is then queried in the background. If the list has a second entry,
 * its enabled flags, action and time (shifted by the device's time offset) replace those defaults.
 * The pickers are set up only once that query returns, and their listeners write back into the
 * shared year-to-second fields that the summary text and the save task read. Saving copies the
 * loaded list, replaces or appends entry 1, writes the whole list back, and closes the screen on
 * success.
 */
package cn.com.broadlink.econtrol.plus.activity.alert;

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
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.data.BLSmartPlugUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPTimerTaskInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlertShortcutSetTimerActivity extends BaseActivity {
    private LinearLayout     mAlertBodyLayout;

    private DatePicker mDatePicker;
    private TimePicker mTimerPicker;
    private NumberPicker mSecondPicker;
    private Button mTimerEnableButton;
    private Button mSwitchButton;
    private Button mFinishButton;
    private TextView mTimerValueText;

    /**
     * Month is kept 1-based here (January is 1); only the DatePicker sees a 0-based month.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMin;
    private int mSec;
    /**
     * A value of 1 schedules turning the device on and 0 turning it off; it picks which of the on
     * or off times gets written on save.
     */
    private int mSwitchState;

    /**
     * When false, the pickers and the switch button are greyed out and disabled, and both enable
     * flags are saved as false.
     */
    private boolean mIsEnable = true;

    /**
     * Set only after a successful query, so the finish button refuses to save a list built without
     * the device's existing entries.
     */
    private boolean mTimerLoaded = false;

    private BLModuleInfo            mBlModuleInfo;
    private BLDeviceInfo            mDeviceInfo;

    /**
     * Last timer list read from the device; index 1 holds the entry this screen edits.
     */
    private List<BLSPTimerTaskInfo> mTimerList      = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alert_guid_set_time_layout);

        // Either extra may be absent; with no device, no query runs and the finish button does
        // nothing.
        mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        findView();
        init();
        setListener();
        initView();

        if (mDeviceInfo != null) {
            new QueryDeviceTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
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
        mSecondPicker.setOnLongPressUpdateInterval(100);
        mSecondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        mYear = BLDateUtils.getCurrrentYear();
        // The stored month is made 1-based; initPacker subtracts 1 again for the DatePicker.
        mMonth = BLDateUtils.getCurrrentMonth() + 1;
        mDay = BLDateUtils.getCurrrentDay();
        mHour = BLDateUtils.getCurrrentHour();
        // Defaults to five minutes from now. For example, 14:58 becomes 15:03: minutes 63 minus 60
        // gives 3, and the hour goes up by one. At hour 23 the hour wraps to 0 and the date
        // moves to the next day.
        mMin = BLDateUtils.getCurrrentMin() + 5;
        if (mMin >= 60) {
            mHour++;
            mMin -= 60;
            if (mHour > 23) {
                mHour = 0;
                int[] nextDay = BLDateUtils.millsToDateArray(BLDateUtils.dateToMillis(mYear, mMonth, mDay + 1, 0, 0, 0));
                mYear = nextDay[0];
                mMonth = nextDay[1];
                mDay = nextDay[2];
            }
        }
        // Seconds carry over from the current time unchanged; only the minutes get the five-minute
        // offset.
        mSec = BLDateUtils.getCurrrentSeconds();
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // seconds change only by scrolling.
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    private void setListener() {
        mTimerEnableButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Toggling re-runs initView so the pickers' enabled state and alpha follow the new
                // flag.
                mIsEnable = !mIsEnable;
                initView();
            }
        });

        mSwitchButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Flips between 0 and 1, then redraws only this button and the summary text.
                mSwitchState = mSwitchState == 0 ? 1 : 0;
                mSwitchButton.setBackgroundResource(mSwitchState == 1 ? R.drawable.switch_on : R.drawable.switch_off);
                refreshTimeText();
            }
        });

        mFinishButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                if (mDeviceInfo != null) {
                    if (!mTimerLoaded) {
                        BLCommonUtils.toastShow(AlertShortcutSetTimerActivity.this, R.string.str_err_network);
                        return;
                    }
                    new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });
    }

    private void initPacker() {
        // DatePicker months are 0-based, so March is passed as 2 and the listener adds 1 back
        // before storing it.
        mDatePicker.init(mYear, mMonth - 1, mDay, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mYear = year;
                mMonth = monthOfYear + 1;
                mDay = dayOfMonth;
                refreshTimeText();
            }
        });

        mTimerPicker.setCurrentHour(mHour);
        mTimerPicker.setCurrentMinute(mMin);
        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMin = minute;
                refreshTimeText();
            }
        });

        mSecondPicker.setValue(mSec);
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mSec = newVal;
                refreshTimeText();
            }
        });

    }

    /**
     * Syncs both switch buttons, the summary text and the pickers' enabled state to the current
     * fields; called at create time, on each enable toggle and after a timer is loaded.
     */
    private void initView() {
        mTimerEnableButton.setBackgroundResource(mIsEnable ? R.drawable.switch_on : R.drawable.switch_off);
        mSwitchButton.setBackgroundResource(mSwitchState == 1 ? R.drawable.switch_on : R.drawable.switch_off);
        refreshTimeText();

        mDatePicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mTimerPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mSecondPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mSwitchButton.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mDatePicker.setEnabled(mIsEnable);
        mTimerPicker.setEnabled(mIsEnable);
        mSecondPicker.setEnabled(mIsEnable);
        mSwitchButton.setEnabled(mIsEnable);
    }

    /**
     * Fills the summary string with year, month, day, a zero-padded time and the on/off label; for
     * example, 9, 5 and 7 become "09:05:07".
     */
    private void refreshTimeText() {
        mTimerValueText.setText(getString(R.string.str_appliances_timing_date, mYear, mMonth, mDay,
                String.format("%02d:%02d:%02d", mHour, mMin, mSec), mSwitchState == 1 ? getString(R.string.str_scene_batch_switch_open) : getString(R.string.str_scene_batch_switch_close)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Window window = getWindow();
        WindowManager.LayoutParams mLayoutParams = window.getAttributes();
        // Resizes the window to the stored width and height on every resume.
        mLayoutParams.height = BLSettings.P_HEIGHT;
        mLayoutParams.width = BLSettings.P_WIDTH;
        window.setAttributes(mLayoutParams);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the body layout closes the screen through back(); the event is still
        // passed to the superclass.
        if (!inRangeOfView(mAlertBodyLayout, event)) {
            back();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Shows a progress dialog, reads the device's timer list off the main thread, then applies
     * entry 1 to the screen.
     */
    class QueryDeviceTimerTask extends AsyncTask<Void, Void, BLStdControlResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetTimerActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            return BLSmartPlugUtils.getTimeTask(mDeviceInfo);
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();

            // A null result counts as a network error, and a failed result shows the message for
            // its status code; in every case the pickers are still initialized at the end.
            if (result == null) {
                BLCommonUtils.toastShow(AlertShortcutSetTimerActivity.this, R.string.str_err_network);
            } else if (result.succeed()) {

                mTimerList.clear();
                mTimerList.addAll(BLDevCtrDataUtils.timerTaskParse(result.getData()));
                mTimerLoaded = true;

                // With fewer than two entries, the defaults stay: five minutes ahead, the off
                // action and enabled.
                if (mTimerList.size() >= 2) {
                    // The entry counts as enabled if either its on flag or its off flag is set.
                    mIsEnable = mTimerList.get(1).isOnenable() || mTimerList.get(1).isOffenable();

                    String date = null;
                    // The literal string "null" marks an unset time; when both are set, the on
                    // time wins and the switch shows on.
                    if (mTimerList.get(1).getOntime() != null && !mTimerList.get(1).getOntime().equals("null")) {
                        date = mTimerList.get(1).getOntime();
                        mSwitchState = 1;
                    } else if (mTimerList.get(1).getOfftime() != null && !mTimerList.get(1).getOfftime().equals("null")) {
                        date = mTimerList.get(1).getOfftime();
                        mSwitchState = 0;
                    }

                    if (!TextUtils.isEmpty(date)) {
                        // The device time is parsed as yyyyMMdd-HHmmss and the device's time
                        // offset is subtracted to get the phone's local time; saving adds it back.
                        long millis = BLDateUtils.dateToMillis("yyyyMMdd-HHmmss", date) - mDeviceInfo.getTimeDiff();
                        Date mDate = new Date(millis);

                        // The Date getters count years from 1900 and months from 0, hence the two
                        // corrections.
                        mYear = mDate.getYear() + 1900;
                        mMonth = mDate.getMonth() + 1;
                        mDay = mDate.getDate();
                        mHour = mDate.getHours();
                        mMin = mDate.getMinutes();
                        mSec = mDate.getSeconds();
                    }

                    // Refreshes the buttons and text with the loaded values before initPacker
                    // seeds the pickers from the same fields.
                    initView();
                }
            } else {
                BLCommonUtils.toastShow(AlertShortcutSetTimerActivity.this,
                        BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetTimerActivity.this, result.getStatus()));
            }

            // Runs after any loaded values were applied, so the pickers start on the stored timer
            // when one exists.
            initPacker();
        }
    }

    /**
     * Builds the full timer list with this screen's entry at index 1, sends it to the device, and
     * closes the screen only on success.
     */
    class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetTimerActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {

            // Works on a copy, so the background thread never changes mTimerList itself.
            List<BLSPTimerTaskInfo> timerList = new ArrayList<>();
            timerList.addAll(mTimerList);

            // Turns the chosen local time into device time by adding the offset, the inverse of
            // the conversion done on load.
            String fullTime = BLDateUtils.formatDate(BLDateUtils.dateToMill(mYear, mMonth, mDay, mHour, mMin, mSec) + mDeviceInfo.getTimeDiff());

            // The shortcut timer lives in slot 1; pad slot 0 with a disabled entry when the list is empty
            if (timerList.isEmpty()) {
                BLSPTimerTaskInfo mTimerTaskInfo = new BLSPTimerTaskInfo();

                mTimerTaskInfo.setOffenable(false);
                mTimerTaskInfo.setOfftime("null");

                mTimerTaskInfo.setOnenable(false);
                mTimerTaskInfo.setOntime("null");

                timerList.add(mTimerTaskInfo);
            }

            BLSPTimerTaskInfo mTimerTaskInfo = new BLSPTimerTaskInfo();

            // Only the chosen action carries the time; the other side is set to the literal
            // "null".
            mTimerTaskInfo.setOfftime(mSwitchState == 0 ? fullTime : "null");
            mTimerTaskInfo.setOntime(mSwitchState == 1 ? fullTime : "null");

            // A disabled entry keeps its time but has both enable flags cleared.
            if (!mIsEnable) {
                mTimerTaskInfo.setOffenable(false);
                mTimerTaskInfo.setOnenable(false);
            } else {
                mTimerTaskInfo.setOffenable(mSwitchState == 0);
                mTimerTaskInfo.setOnenable(mSwitchState == 1);
            }

            // After padding the list has at least one entry, so appending always lands at index 1;
            // an existing entry at index 1 is replaced instead, and later entries are kept.
            if (timerList.size() >= 2) {
                timerList.set(1, mTimerTaskInfo);
            } else {
                timerList.add(mTimerTaskInfo);
            }

            // The whole list is written back, so entries other than index 1 are resent exactly as
            // they were loaded.
            return BLSmartPlugUtils.setTimeTask(mDeviceInfo, timerList);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();

            // On failure the screen stays open with a message so the user can retry.
            if (result == null) {
                BLCommonUtils.toastShow(AlertShortcutSetTimerActivity.this, R.string.str_err_network);
            } else if (result.succeed()) {
                finish();
            } else {
                BLCommonUtils.toastShow(AlertShortcutSetTimerActivity.this,
                        BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetTimerActivity.this, result.getStatus()));
            }
        }
    }
}
