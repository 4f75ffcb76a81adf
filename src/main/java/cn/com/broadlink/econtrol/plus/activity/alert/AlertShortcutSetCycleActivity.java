/*
 * Edits a device's cycle timer in a dialog-style screen: a daily start/end window, an on duration
 * and an off duration repeated inside that window, repeat weekdays and an enable switch. onCreate
 * binds the views, installs listeners and sets picker ranges, then, if a device was passed, loads
 * the device's current cycle task in the background and converts its device-clock times to local
 * time. The fields hold the edited values, and mChoseType decides which of them the shared pickers
 * read and write. Submit checks the window against one on/off cycle, converts the times back to
 * device time and sends the task, closing with RESULT_OK on success.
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
import cn.com.broadlink.econtrol.plus.dev.data.BLSPCycleTaskInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Acts as the click listener for the seven weekday views, which are told apart by their numeric
 * view tags.
 */
public class AlertShortcutSetCycleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Selects which value the shared pickers edit. START and END use the TimePicker plus
     * mSecondPicker; OPEN and CLOSE use the three switch NumberPickers.
     */
    private final int TYPE_START_TIME = 0;
    private final int TYPE_END_TIME = 1;
    private final int TYPE_OPEN_TIME = 2;
    private final int TYPE_CLOSE_TIME = 3;
    private BLModuleInfo mBlModuleInfo;
    /**
     * Starts enabled, is flipped by the switch button, and is replaced by the device's value when
     * the query succeeds.
     */
    private boolean mIsEnable = true;
    /**
     * Weekday numbers 1 to 7 taken from the view tags; refreshDateView maps 1 to Monday through 7
     * to Sunday. The toggling in onClick keeps the entries unique, and refreshDateView keeps them
     * sorted.
     */
    private ArrayList<Integer> mWeekList = new ArrayList<Integer>();
    /**
     * The start row is the initial selection, so tapping the start row first passes the guard in
     * its listener and changes nothing.
     */
    private int mChoseType = TYPE_START_TIME;

    private LinearLayout mAlertBodyLayout;
    private LinearLayout mStartTimeLayout;
    private LinearLayout mEndTimeLayout;
    private LinearLayout mSecEnableLayout;
    private LinearLayout mOpenTimeLayout;
    private LinearLayout mCloseTimeLayout;
    private LinearLayout mSwitchPickerLyaout;
    private LinearLayout mTimePickerLayout;

    private Button mEnableButton;
    private Button mSubmitButton;
    private TextView mTimerValueText;
    private TextView mStartTimeView;
    private TextView mEndTimerView;
    private TextView mOpenTimeView;
    private TextView mCloseTimeView;
    private TextView mWeek1View;
    private TextView mWeek2View;
    private TextView mWeek3View;
    private TextView mWeek4View;
    private TextView mWeek5View;
    private TextView mWeek6View;
    private TextView mWeek7View;
    private NumberPicker mSecondPicker;
    private NumberPicker mSwitchHourPicker;
    private NumberPicker mSwitchMinPicker;
    private NumberPicker mSwitchSecPicker;
    private TimePicker mTimerPicker;

    private int mOpenHour;
    private int mOpenMin;
    /**
     * Defaults to 5 because 5 seconds is the lowest value initSwtichSecPicker allows when hour and
     * minute are both zero.
     */
    private int mOpenSec = 5;

    private int mCloseHour;
    private int mCloseMin;
    private int mCloseSec = 5;

    /**
     * Times of day. Hours come from the TimePicker (0 to 23) and seconds from mSecondPicker (0 to
     * 59). init sets the end to the current hour and minute, and the start stays at 00:00:00
     * unless the query replaces it.
     */
    private int mStartHour;
    private int mStartMin;
    private int mStartSec;
    private int mEndHour;
    private int mEndMin;
    private int mEndSec;

    private BLDeviceInfo mDeviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_guid_set_cycle_layout);

        // Both extras may be absent. Without a device, no query runs and the submit button does
        // nothing.
        mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        // findView must run first because setListener and init dereference the views it assigns.
        // init then sets picker ranges before any picker value is set.
        findView();
        setListener();
        init();

        // The query fills the fields only if it succeeds; its onPostExecute refreshes the screen
        // in every case.
        if (mDeviceInfo != null) {
            new QueryDeviceCycleTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
    }

    private void findView() {
        mAlertBodyLayout = (LinearLayout) findViewById(R.id.body_layout);
        mStartTimeLayout = (LinearLayout) findViewById(R.id.chose_start_time_layout);
        mEndTimeLayout = (LinearLayout) findViewById(R.id.chose_end_time_layout);
        mSecEnableLayout = (LinearLayout) findViewById(R.id.second_picker_layout);
        mOpenTimeLayout = (LinearLayout) findViewById(R.id.open_time_layout);
        mCloseTimeLayout = (LinearLayout) findViewById(R.id.close_time_layout);
        mSwitchPickerLyaout = (LinearLayout) findViewById(R.id.swtich_picker_layout);
        mTimePickerLayout = (LinearLayout) findViewById(R.id.time_picker_layout);

        mEnableButton = (Button) findViewById(R.id.btn_timer_state);
        mSubmitButton = (Button) findViewById(R.id.btn_finish);
        mTimerValueText = (TextView) findViewById(R.id.date_textview);
        mStartTimeView = (TextView) findViewById(R.id.start_timer_view);
        mEndTimerView = (TextView) findViewById(R.id.end_timer_view);
        mOpenTimeView = (TextView) findViewById(R.id.open_timer_view);
        mCloseTimeView = (TextView) findViewById(R.id.close_timer_view);
        mWeek1View = (TextView) findViewById(R.id.week_monday_view);
        mWeek2View = (TextView) findViewById(R.id.week_tuesday_view);
        mWeek3View = (TextView) findViewById(R.id.week_wednesday_view);
        mWeek4View = (TextView) findViewById(R.id.week_thursday_view);
        mWeek5View = (TextView) findViewById(R.id.week_friday_view);
        mWeek6View = (TextView) findViewById(R.id.week_saturday_view);
        mWeek7View = (TextView) findViewById(R.id.week_sunday_view);
        mTimerPicker = (TimePicker) findViewById(R.id.timer_picker);
        mSecondPicker = (NumberPicker) findViewById(R.id.second_picker);
        mSwitchHourPicker = (NumberPicker) findViewById(R.id.swtich_hour_picker);
        mSwitchMinPicker = (NumberPicker) findViewById(R.id.swtich_min_picker);
        mSwitchSecPicker = (NumberPicker) findViewById(R.id.swtich_second_picker);

    }

    /**
     * Each of the four row listeners follows one pattern: show the matching picker panel, record
     * the selection, reload the pickers through initPicker, and highlight only the chosen row. The
     * guard skips re-selecting the current row so its picker values are not reloaded.
     */
    private void setListener() {
        mStartTimeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mChoseType != TYPE_START_TIME) {
                    // Start and end times use the time-of-day panel.
                    mSwitchPickerLyaout.setVisibility(View.GONE);
                    mTimePickerLayout.setVisibility(View.VISIBLE);
                    mChoseType = TYPE_START_TIME;
                    initPicker();
                    mStartTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
                    mEndTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                    mOpenTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                    mCloseTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                }
            }
        });

        mEndTimeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mChoseType != TYPE_END_TIME) {
                    mSwitchPickerLyaout.setVisibility(View.GONE);
                    mTimePickerLayout.setVisibility(View.VISIBLE);
                    mChoseType = TYPE_END_TIME;
                    initPicker();
                    mStartTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                    mEndTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
                    mOpenTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                    mCloseTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                }
            }
        });

        mOpenTimeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mChoseType != TYPE_OPEN_TIME) {
                    // On and off durations use the hour/minute/second switch panel.
                    mSwitchPickerLyaout.setVisibility(View.VISIBLE);
                    mTimePickerLayout.setVisibility(View.GONE);
                    mChoseType = TYPE_OPEN_TIME;
                    initPicker();
                    mStartTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                    mEndTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                    mOpenTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
                    mCloseTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                }
            }
        });

        mCloseTimeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mChoseType != TYPE_CLOSE_TIME) {
                    mSwitchPickerLyaout.setVisibility(View.VISIBLE);
                    mTimePickerLayout.setVisibility(View.GONE);
                    mChoseType = TYPE_CLOSE_TIME;
                    initPicker();
                    mStartTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                    mEndTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                    mOpenTimeLayout.setBackgroundResource(R.drawable.transparent_selector);
                    mCloseTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
                }
            }
        });

        // Only the enabled look changes here; mIsEnable itself is sent when the task is saved.
        mEnableButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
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
                // Validation runs before the save task starts, so an invalid window never reaches
                // the device.
                if (mDeviceInfo != null && checkSelectTime()) {
                    new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });

    }

    /**
     * Rejects a start/end window that is shorter than one on/off cycle.
     */
    private boolean checkSelectTime() {

        // Converts each value to seconds since midnight, and the cycle to the total of the on and
        // off durations in seconds.
        int startTimeSec = mStartHour * 60 * 60 + mStartMin * 60 + mStartSec;
        final int endTimeSec = mEndHour * 60 * 60 + mEndMin * 60 + mEndSec;
        int cycleTimeSec = mOpenHour * 60 * 60 + mOpenMin * 60 + mOpenSec + mCloseHour * 60 * 60 + mCloseMin * 60
            + mCloseSec;

        // Because && binds tighter than ||, this reads as two cases. First, the end is later the
        // same day but the gap is shorter than a cycle; for example, 08:00:00 to 08:00:30 gives 30
        // s against 5 s on plus 30 s off, which is 35 s, so it is rejected. Second, the window
        // wraps past midnight and its length 86400 - (start - end) is shorter than a cycle; for
        // example, 23:59:50 to 00:00:10 gives 86380 > 86365, a 20 s window, so it is rejected. An
        // equal start and end passes.
        if (endTimeSec > startTimeSec && (endTimeSec - startTimeSec < cycleTimeSec) || endTimeSec < startTimeSec
            && (startTimeSec - endTimeSec > 60 * 60 * 24 - cycleTimeSec)) {
            BLCommonUtils.toastShow(AlertShortcutSetCycleActivity.this, R.string.str_appliances_cycle_point);
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // The tag must be a numeric string or parseInt throws. Because tag is a boxed Integer,
        // remove(tag) removes the matching element rather than the element at that index.
        Integer tag = Integer.parseInt(String.valueOf(v.getTag()));
        if (mWeekList.contains(tag)) {
            mWeekList.remove(tag);
        } else {
            mWeekList.add(tag);
        }

        refreshDateView();
    }

    /**
     * Loads the selected value into the pickers and then re-installs every picker listener. The
     * listeners read mChoseType when they fire, so they always write to whichever row is selected
     * at that moment.
     */
    private void initPicker() {

        if (mChoseType == TYPE_START_TIME) {
            int hour = mStartHour;
            int min = mStartMin;
            int sec = mStartSec;
            mTimerPicker.setCurrentHour(hour);
            mTimerPicker.setCurrentMinute(min);
            mSecondPicker.setValue(sec);

        } else if (mChoseType == TYPE_END_TIME) {
            int hour = mEndHour;
            int min = mEndMin;
            int sec = mEndSec;
            mTimerPicker.setCurrentHour(hour);
            mTimerPicker.setCurrentMinute(min);
            mSecondPicker.setValue(sec);

        } else if (mChoseType == TYPE_OPEN_TIME) {
            int hour = mOpenHour;
            int min = mOpenMin;
            int sec = mOpenSec;
            mSwitchHourPicker.setValue(hour);
            mSwitchMinPicker.setValue(min);
            // The minimum is lowered to 0 before setValue, because NumberPicker clamps a value to
            // its minimum. A second value under 5 (such as 0 for 1h:00m:00s) would otherwise be
            // raised to a 5 left over from another row.
            mSwitchSecPicker.setMinValue(0);
            mSwitchSecPicker.setValue(sec);

        } else {
            int hour = mCloseHour;
            int min = mCloseMin;
            int sec = mCloseSec;
            mSwitchHourPicker.setValue(hour);
            mSwitchMinPicker.setValue(min);
            mSwitchSecPicker.setMinValue(0);
            mSwitchSecPicker.setValue(sec);
        }

        // Writes hour and minute into the selected field, leaving seconds as they are, then
        // updates the seconds minimum and the summary text.
        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (mChoseType == TYPE_START_TIME) {
                    mStartHour = hourOfDay;
                    mStartMin = minute;

                } else if (mChoseType == TYPE_END_TIME) {
                    mEndHour = hourOfDay;
                    mEndMin = minute;

                } else if (mChoseType == TYPE_OPEN_TIME) {
                    mOpenHour = hourOfDay;
                    mOpenMin = minute;

                } else {
                    mCloseHour = hourOfDay;
                    mCloseMin = minute;

                }
                setPickTimer();
                refreshDateView();
            }
        });
        // The seconds companion to the TimePicker, writing only the seconds of the selected field.
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mChoseType == TYPE_START_TIME) {
                    mStartSec = newVal;
                } else if (mChoseType == TYPE_END_TIME) {
                    mEndSec = newVal;
                } else if (mChoseType == TYPE_OPEN_TIME) {
                    mOpenSec = newVal;
                } else {
                    mCloseSec = newVal;
                }
                setPickTimer();
                refreshDateView();
            }
        });
        // The hour picker only ranges 0 to 1. Choosing 1 zeroes minutes and seconds, so a duration
        // tops out at exactly 1h:00m:00s (3600 s).
        mSwitchHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mChoseType == TYPE_OPEN_TIME) {
                    mOpenHour = newVal;
                    if (mOpenHour == 1) {
                        mOpenMin = 0;
                        mOpenSec = 0;
                        mSwitchMinPicker.setValue(0);
                        mSwitchSecPicker.setValue(0);
                    }
                } else if (mChoseType == TYPE_CLOSE_TIME) {
                    mCloseHour = newVal;
                    if (mCloseHour == 1) {
                        mCloseMin = 0;
                        mCloseSec = 0;
                        mSwitchMinPicker.setValue(0);
                        mSwitchSecPicker.setValue(0);
                    }
                }
                // Recomputes the seconds minimum for the new hour value and copies the clamped
                // seconds back into the field.
                initSwtichSecPicker();
                refreshDateView();
            }
        });
        // Changing minutes while the hour is 1 drops the hour to 0. For example, 1h:00m:00s with
        // minutes set to 30 becomes 0h:30m:00s, so a duration never exceeds one hour.
        mSwitchMinPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mChoseType == TYPE_OPEN_TIME) {
                    mOpenMin = newVal;
                    if (mOpenHour == 1) {
                        mOpenHour = 0;
                        mSwitchHourPicker.setValue(0);
                    }
                } else if (mChoseType == TYPE_CLOSE_TIME) {
                    mCloseMin = newVal;
                    if (mCloseHour == 1) {
                        mCloseHour = 0;
                        mSwitchHourPicker.setValue(0);
                    }
                }
                initSwtichSecPicker();
                refreshDateView();
            }
        });
        // Same one-hour cap as the minute listener, applied when the seconds change.
        mSwitchSecPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mChoseType == TYPE_OPEN_TIME) {
                    mOpenSec = newVal;
                    if (mOpenHour == 1) {
                        mOpenHour = 0;
                        mSwitchHourPicker.setValue(0);
                    }
                } else if (mChoseType == TYPE_CLOSE_TIME) {
                    mCloseSec = newVal;
                    if (mCloseHour == 1) {
                        mCloseHour = 0;
                        mSwitchHourPicker.setValue(0);
                    }
                }
                initSwtichSecPicker();
                refreshDateView();
            }
        });
        // Sets the seconds range to fit the value just loaded, because the listeners only fire on
        // user changes.
        initSwtichSecPicker();
    }

    /**
     * Only ever raises the seconds minimum to 5, when the selected on or off duration has zero
     * hours and minutes. Lowering it back is left to initSwtichSecPicker.
     */
    private void setPickTimer() {
        if ((mChoseType == TYPE_OPEN_TIME && mOpenHour == 0 && mOpenMin == 0)
            || (mChoseType == TYPE_CLOSE_TIME && mCloseHour == 0 && mCloseMin == 0)) {
            mSwitchSecPicker.setMinValue(5);
        }
    }

    /**
     * A zero-hour, zero-minute duration must be at least 5 s, so the minimum is 5 in that case and
     * 0 otherwise. Raising the minimum clamps the picker's current value, so reading it back keeps
     * the field in step. For example, 0h:01m:02s with minutes set to 0 becomes 0h:00m:05s.
     */
    private void initSwtichSecPicker() {

        int minValue = (mChoseType == TYPE_OPEN_TIME && mOpenHour == 0 && mOpenMin == 0)
            || (mChoseType == TYPE_CLOSE_TIME && mCloseHour == 0 && mCloseMin == 0) ? 5 : 0;

        mSwitchSecPicker.setMinValue(minValue);
        mSwitchSecPicker.setMaxValue(59);

        if (mChoseType == TYPE_CLOSE_TIME) {
            mCloseSec = mSwitchSecPicker.getValue();
        } else if (mChoseType == TYPE_OPEN_TIME) {
            mOpenSec = mSwitchSecPicker.getValue();
        }

        // Keeps the pickers showing 1h:00m:00s whenever the hour is at its cap of 1.
        if (mChoseType == TYPE_OPEN_TIME && mOpenHour == 1 || mChoseType == TYPE_CLOSE_TIME && mCloseHour == 1) {
            mSwitchMinPicker.setValue(0);
            mSwitchSecPicker.setValue(0);
        }
    }

    /**
     * init pickers
     */
    private void init() {

        // Seconds of the start/end time, 0 to 59, shown as two digits.
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setOnLongPressUpdateInterval(100);
        mSecondPicker.setFormatter(new NumberPicker.Formatter() {

            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        // Only hour and minute are set; the end seconds stay 0.
        mEndHour = BLDateUtils.getCurrrentHour();
        mEndMin = BLDateUtils.getCurrrentMin();

        // The displayed values "0" and "1" are used instead of the formatter, because NumberPicker
        // prefers displayed values when they are set.
        mSwitchHourPicker.setMinValue(0);
        mSwitchHourPicker.setMaxValue(1);
        mSwitchHourPicker.setDisplayedValues(new String[]{"0", "1"});
        mSwitchHourPicker.setOnLongPressUpdateInterval(100);
        mSwitchHourPicker.setFormatter(new NumberPicker.Formatter() {

            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        mSwitchMinPicker.setMinValue(0);
        mSwitchMinPicker.setMaxValue(59);
        mSwitchMinPicker.setOnLongPressUpdateInterval(100);
        mSwitchMinPicker.setFormatter(new NumberPicker.Formatter() {

            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        // The selection is still START at this point, so this only sets the range to 0 to 59 and
        // copies nothing into the on/off fields.
        initSwtichSecPicker();
        mSwitchSecPicker.setOnLongPressUpdateInterval(100);
        mSwitchSecPicker.setFormatter(new NumberPicker.Formatter() {

            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        // Keeps the pickers' inner text fields from taking focus, so values are changed by
        // scrolling rather than by typing.
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mSwitchHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mSwitchMinPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mSwitchSecPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    }

    /**
     * init view
     */
    private void initView() {
        // Applies mIsEnable to the switch image, the row layouts, the time pickers and the weekday
        // views, and dims the time pickers to half opacity when disabled.
        mEnableButton.setBackgroundResource(mIsEnable ? R.drawable.switch_on : R.drawable.switch_off);
        mStartTimeLayout.setEnabled(mIsEnable);
        mEndTimeLayout.setEnabled(mIsEnable);
        mOpenTimeLayout.setEnabled(mIsEnable);
        mCloseTimeLayout.setEnabled(mIsEnable);

        mTimerPicker.setEnabled(mIsEnable);
        mSecondPicker.setEnabled(mIsEnable);
        mWeek1View.setEnabled(mIsEnable);
        mWeek2View.setEnabled(mIsEnable);
        mWeek3View.setEnabled(mIsEnable);
        mWeek4View.setEnabled(mIsEnable);
        mWeek5View.setEnabled(mIsEnable);
        mWeek6View.setEnabled(mIsEnable);
        mWeek7View.setEnabled(mIsEnable);

        mTimerPicker.setAlpha(mIsEnable ? 1F : 0.5F);
        mSecondPicker.setAlpha(mIsEnable ? 1F : 0.5F);

    }

    /**
     * Colours each weekday view by whether its number is selected, then writes the start, end, on
     * and off texts into their rows and builds the summary line.
     */
    private void refreshDateView() {

        mWeek1View.setTextColor(getResources().getColor(mWeekList.contains(1) ? R.color.black : R.color.gray));
        mWeek2View.setTextColor(getResources().getColor(mWeekList.contains(2) ? R.color.black : R.color.gray));
        mWeek3View.setTextColor(getResources().getColor(mWeekList.contains(3) ? R.color.black : R.color.gray));
        mWeek4View.setTextColor(getResources().getColor(mWeekList.contains(4) ? R.color.black : R.color.gray));
        mWeek5View.setTextColor(getResources().getColor(mWeekList.contains(5) ? R.color.black : R.color.gray));
        mWeek6View.setTextColor(getResources().getColor(mWeekList.contains(6) ? R.color.black : R.color.gray));
        mWeek7View.setTextColor(getResources().getColor(mWeekList.contains(7) ? R.color.black : R.color.gray));

        // Sorting happens after the colouring because only the summary text depends on order; it
        // makes the days read Monday first.
        Collections.sort(mWeekList);

        String startTime = String.format("%02d:%02d:%02d", mStartHour, mStartMin, mStartSec);
        String endTime = String.format("%02d:%02d:%02d", mEndHour, mEndMin, mEndSec);

        String openContentStr = appendTime(mOpenHour, mOpenMin, mOpenSec);
        String closeContentStr = appendTime(mCloseHour, mCloseMin, mCloseSec);

        mStartTimeView.setText(startTime);
        mEndTimerView.setText(endTime);
        mOpenTimeView.setText(openContentStr);
        mCloseTimeView.setText(closeContentStr);

        // The summary format is chosen by the selection: none selected; all seven (every day);
        // exactly Monday to Friday (shown as a range); or any other set, listed one by one. For
        // example, a selection made as 3, 1, 6 is sorted to 1, 3, 6 and listed as
        // Monday、Wednesday、Saturday.
        if (mWeekList.isEmpty()) {
            mTimerValueText.setText(getString(R.string.str_appliances_cycle_on_and_off_from_to, startTime, endTime,
                openContentStr, closeContentStr));
        } else {
            StringBuffer buffer = new StringBuffer();
            StringBuffer buffer2 = new StringBuffer();
            // The size check of 7 relies on the entries being unique.
            if (mWeekList.size() == 7) {
                mTimerValueText.setText(getString(R.string.str_appliances_cycle_day_on_and_off_from_to, startTime,
                    endTime, openContentStr, closeContentStr));
            } else if (mWeekList.size() == 5 && mWeekList.contains(1) && mWeekList.contains(2) && mWeekList.contains(3)
                && mWeekList.contains(4) && mWeekList.contains(5)) {

                buffer2.append(getString(R.string.str_common_monday));
                buffer2.append(getString(R.string.str_appliances_security_to));
                buffer2.append(getString(R.string.str_common_friday));
                String repeatStr = buffer2.toString();
                mTimerValueText.setText(getString(R.string.str_appliances_cycle_time, repeatStr, startTime, endTime,
                    openContentStr, closeContentStr));
            } else {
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
                // Drops the trailing "、", which is a single character.
                String repeatStr = buffer.substring(0, buffer.length() - 1);
                mTimerValueText.setText(getString(R.string.str_appliances_cycle_time, repeatStr, startTime, endTime,
                    openContentStr, closeContentStr));
            }
        }

    }

    /**
     * The hour is not padded but minutes and seconds are; for example, 0, 1, 5 gives "0h:01m:05s".
     */
    private String appendTime(int hour, int min, int sec) {

        return String.format("%dh:%02dm:%02ds", hour, min, sec);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sizes the window from BLSettings on every resume.
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = BLSettings.P_HEIGHT;
        lp.width = BLSettings.P_WIDTH;
        dialogWindow.setAttributes(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the body layout closes the screen through back(); the event is still
        // passed on to the superclass.
        if (!inRangeOfView(mAlertBodyLayout, event)) {
            back();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Shows a progress dialog, builds the cycle task in device time on the executor thread, sends
     * it, then reports the outcome on the UI thread.
     */
    private class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetCycleActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {

            BLSPCycleTaskInfo info = new BLSPCycleTaskInfo();
            // Adds the device's time difference to the local time of day, so the Date built next
            // gives the device-clock hour, minute and second. Date's deprecated getters use the
            // default time zone.
            long startmills = BLDateUtils.dateToMillis(mStartHour, mStartMin, mStartSec) + mDeviceInfo.getTimeDiff();
            long endmills = BLDateUtils.dateToMillis(mEndHour, mEndMin, mEndSec) + mDeviceInfo.getTimeDiff();

            Date s = new Date(startmills);
            Date e = new Date(endmills);

            String starttime = BLDateUtils.formatDate(s.getHours(), s.getMinutes(), s.getSeconds());
            String endtime = BLDateUtils.formatDate(e.getHours(), e.getMinutes(), e.getSeconds());

            info.setEnable(mIsEnable);
            info.setEndtime(endtime);
            info.setStarttime(starttime);
            // Durations are sent as total seconds; for example, 0h:01m:30s becomes 90.
            info.setOnsec((mOpenHour * 60 * 60 + mOpenMin * 60 + mOpenSec));
            info.setOffsec((mCloseHour * 60 * 60 + mCloseMin * 60 + mCloseSec));

            // Compares the shifted start with the unshifted one to get a day offset, which adjusts
            // the repeat weekdays. The query task applies the negative of this offset to reverse
            // it.
            int diff = BLDateUtils.getDiffDay(startmills, startmills - mDeviceInfo.getTimeDiff());
            info.setRepeat(BLDateUtils.weeksDiffDaySwitch(mWeekList, diff));

            return BLSmartPlugUtils.setCycleTask(mDeviceInfo, info);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any branch, so it closes on both failure and success.
            // A null result means no reply and shows the network error; a failed result shows the
            // message for its status.
            blProgressDialog.dismiss();

            if (result == null) {
                BLCommonUtils.toastShow(AlertShortcutSetCycleActivity.this, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(AlertShortcutSetCycleActivity.this,
                    BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetCycleActivity.this, result.getStatus()));
            } else {
                setResult(RESULT_OK);
                finish();
            }

        }

    }

    /**
     * The inverse of SaveTimerTask: it reads the task from the device, subtracts the time
     * difference to get local times, and fills the fields.
     */
    private class QueryDeviceCycleTask extends AsyncTask<Void, Void, BLStdControlResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertShortcutSetCycleActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            return BLSmartPlugUtils.getCycleTask(mDeviceInfo);
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();

            if (result == null) {
                BLCommonUtils.toastShow(AlertShortcutSetCycleActivity.this, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(AlertShortcutSetCycleActivity.this,
                    BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetCycleActivity.this, result.getStatus()));
            } else {
                BLSPCycleTaskInfo taskInfo = BLDevCtrDataUtils.cycleTaskParse(result.getData());
                // Stays 0 when the task has no start time, so the repeat days are then used
                // unshifted.
                int diff = 0;
                if (taskInfo != null) {
                    mIsEnable = taskInfo.isEnable();
                    // Both a null and the literal string "null" are treated as no start time; the
                    // end time is handled the same way below.
                    if (taskInfo.getStarttime() != null && !taskInfo.getStarttime().equals("null")) {
                        Date s = BLDateUtils.strToDate(taskInfo.getStarttime(), "HHmmss");
                        // Subtracting the time difference reverses the addition made in
                        // SaveTimerTask.
                        long startmills =
                            BLDateUtils.dateToMillis(s.getHours(), s.getMinutes(), s.getSeconds())
                                - mDeviceInfo.getTimeDiff();
                        Date localStart = new Date(startmills);
                        mStartHour = localStart.getHours();
                        mStartMin = localStart.getMinutes();
                        mStartSec = localStart.getSeconds();
                        diff = BLDateUtils.getDiffDay(startmills + mDeviceInfo.getTimeDiff(), startmills);
                    }

                    if (taskInfo.getEndtime() != null && !taskInfo.getEndtime().equals("null")) {
                        Date e = BLDateUtils.strToDate(taskInfo.getEndtime(), "HHmmss");
                        long endmills =
                            BLDateUtils.dateToMillis(e.getHours(), e.getMinutes(), e.getSeconds())
                                - mDeviceInfo.getTimeDiff();
                        Date localEnd = new Date(endmills);
                        mEndHour = localEnd.getHours();
                        mEndMin = localEnd.getMinutes();
                        mEndSec = localEnd.getSeconds();
                    }

                    mWeekList.clear();
                    // The negated offset undoes the weekday shift applied on save.
                    mWeekList.addAll(BLDateUtils.weeksDiffDaySwitch(taskInfo.getRepeat(), -diff));

                    // Splits total seconds into hours, minutes and seconds; for example, 3725
                    // gives 1, 2, 5.
                    mOpenHour = taskInfo.getOnsec() / 3600;
                    mOpenMin = taskInfo.getOnsec() % 3600 / 60;
                    mOpenSec = taskInfo.getOnsec() % 60;

                    mCloseHour = taskInfo.getOffsec() / 3600;
                    mCloseMin = taskInfo.getOffsec() % 3600 / 60;
                    mCloseSec = taskInfo.getOffsec() % 60;

                }
            }

            // Runs even after a failure, so the form shows the defaults or the loaded values and
            // the picker listeners get installed.
            initView();
            initPicker();
            refreshDateView();

        }
    }
}
