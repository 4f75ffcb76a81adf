/*
 * Edits a cycle task for one device: a start time, an end time, an on duration, an off duration, a
 * set of repeat weekdays and an enable flag. Four rows (start, end, on, off) share one picker
 * area. mChoseType records which row is active, and every picker listener writes into that row's
 * hour/minute/second fields before refreshDateView redraws the rows, weekday colours and summary
 * sentence. A task passed in the intent is loaded by initTimer, which shifts its times and repeat
 * days by the device's time difference. SaveTimerTask applies the opposite shift and sends a new
 * task through BLSmartPlugUtils.setCycleTask.
 */
package cn.com.broadlink.econtrol.plus.activity.alert;

import android.content.res.Resources;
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
import cn.com.broadlink.econtrol.plus.dev.data.BLSPCycleTaskInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Week views report clicks through onClick; every other control uses an anonymous listener.
 */
public class AlertEditCycleTaskActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Body of the dialog-style screen; onTouchEvent calls back() for any touch outside it.
     */
    private LinearLayout              mAlertBodyLayout;
    private LinearLayout              mStartTimeLayout;
    private LinearLayout              mEndTimeLayout;
    private LinearLayout              mSecEnableLayout;
    private LinearLayout              mOpenTimeLayout;
    private LinearLayout              mCloseTimeLayout;
    /**
     * The hour/minute/second wheels for the on and off durations. Row clicks show it for the on
     * and off rows and hide it for start and end, the reverse of mTimePickerLayout.
     */
    private LinearLayout              mSwitchPickerLyaout;
    private LinearLayout              mTimePickerLayout;
    /**
     * Toggles mIsEnable, which is both shown through initView and written into the saved task.
     */
    private Button                    mEnableButton;
    private Button                    mSubmitButton;
    private TextView                  mTimerValueText;
    private TextView                  mStartTimeView;
    private TextView                  mEndTimerView;
    private TextView                  mOpenTimeView;
    private TextView                  mCloseTimeView;
    private TextView                  mWeek1View;
    private TextView                  mWeek2View;
    private TextView                  mWeek3View;
    private TextView                  mWeek4View;
    private TextView                  mWeek5View;
    private TextView                  mWeek6View;
    private TextView                  mWeek7View;
    /**
     * Target device read from the intent. Its getTimeDiff() is used by both initTimer and
     * SaveTimerTask, and submit does nothing while it is null.
     */
    private BLDeviceInfo              mDeviceInfo;
    /**
     * Seconds wheel shown beside the TimePicker, since TimePicker only offers hours and minutes.
     */
    private NumberPicker              mSecondPicker;
    private NumberPicker              mSwitchHourPicker;
    private NumberPicker              mSwitchMinPicker;
    private NumberPicker              mSwitchSecPicker;
    private TimePicker                mTimerPicker;
    /**
     * Row identifiers kept in mChoseType; each picker listener uses them to pick which group of
     * fields it writes.
     */
    private final int                 TYPE_START_TIME  = 0;
    private final int                 TYPE_END_TIME    = 1;
    private final int                 TYPE_OPEN_TIME   = 2;
    private final int                 TYPE_CLOSE_TIME  = 3;
    /**
     * Starts true, so a new task is enabled unless the user turns it off or initTimer loads a
     * disabled one.
     */
    private boolean                   mIsEnable        = true;
    /**
     * Repeat days as numbers 1 to 7, taken from the week views' tags. refreshDateView maps 1 to
     * Monday and 7 to Sunday, and sorts the list in place.
     */
    private ArrayList<Integer>        mWeekList        = new ArrayList<Integer>();
    /**
     * Start and end are times of day shown as HH:mm:ss; they are converted by the device time
     * difference only when loading and saving.
     */
    private int                       mStartHour;
    private int                       mStartMin;
    private int                       mStartSec;
    private int                       mEndHour;
    private int                       mEndMin;
    private int                       mEndSec;
    /**
     * On and off values are durations, not times of day. The hour wheel only offers 0 or 1, so
     * each duration stays between 5 seconds and 1:00:00.
     */
    private int                       mOpenHour;
    private int                       mOpenMin;
    private int                       mOpenSec;
    private int                       mCloseHour;
    private int                       mCloseMin;
    private int                       mCloseSec;
    /**
     * Starts as TYPE_START_TIME. The start row is therefore the one loaded into the
     * pickers at first, and tapping it does nothing until another row has been chosen.
     */
    private int                       mChoseType       = TYPE_START_TIME;
    /**
     * Task being edited; null when the screen creates a new one, in which case initTimer keeps the
     * defaults.
     */
    private BLSPCycleTaskInfo         mBlspCycleTaskInfo;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.alert_guid_set_cycle_layout );

        // Default on and off durations of 5 seconds, matching the 5-second floor the seconds wheel
        // enforces when hours and minutes are both 0.
        mOpenSec = 5;
        mCloseSec = 5;

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra( "INTENT_DEVICE" );
        mBlspCycleTaskInfo = (BLSPCycleTaskInfo) getIntent().getSerializableExtra( "INTENT_TASK" );

        // The order matters: views must be found before listeners are attached, and init must give
        // the wheels their ranges before initTimer loads values into them, because NumberPicker
        // clamps setValue to the current range.
        findView();
        setListener();
        init();
        initTimer();
    }

    private void findView() {
        mAlertBodyLayout = (LinearLayout) findViewById( R.id.body_layout );
        mStartTimeLayout = (LinearLayout) findViewById( R.id.chose_start_time_layout );
        mEndTimeLayout = (LinearLayout) findViewById( R.id.chose_end_time_layout );
        mSecEnableLayout = (LinearLayout) findViewById( R.id.second_picker_layout );
        mOpenTimeLayout = (LinearLayout) findViewById( R.id.open_time_layout );
        mCloseTimeLayout = (LinearLayout) findViewById( R.id.close_time_layout );

        mSwitchPickerLyaout = (LinearLayout) findViewById( R.id.swtich_picker_layout );
        mTimePickerLayout = (LinearLayout) findViewById( R.id.time_picker_layout );

        mEnableButton = (Button) findViewById( R.id.btn_timer_state );
        mSubmitButton = (Button) findViewById( R.id.btn_finish );

        mTimerValueText = (TextView) findViewById( R.id.date_textview );
        mStartTimeView = (TextView) findViewById( R.id.start_timer_view );
        mEndTimerView = (TextView) findViewById( R.id.end_timer_view );
        mOpenTimeView = (TextView) findViewById( R.id.open_timer_view );
        mCloseTimeView = (TextView) findViewById( R.id.close_timer_view );

        mWeek1View = (TextView) findViewById( R.id.week_monday_view );
        mWeek2View = (TextView) findViewById( R.id.week_tuesday_view );
        mWeek3View = (TextView) findViewById( R.id.week_wednesday_view );
        mWeek4View = (TextView) findViewById( R.id.week_thursday_view );
        mWeek5View = (TextView) findViewById( R.id.week_friday_view );
        mWeek6View = (TextView) findViewById( R.id.week_saturday_view );
        mWeek7View = (TextView) findViewById( R.id.week_sunday_view );

        mTimerPicker = (TimePicker) findViewById( R.id.timer_picker );
        mSecondPicker = (NumberPicker) findViewById( R.id.second_picker );
        mSwitchHourPicker = (NumberPicker) findViewById( R.id.swtich_hour_picker );
        mSwitchMinPicker = (NumberPicker) findViewById( R.id.swtich_min_picker );
        mSwitchSecPicker = (NumberPicker) findViewById( R.id.swtich_second_picker );

    }

    private void setListener() {
        mStartTimeLayout.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View view ) {
                // Each of the four row listeners follows one pattern: swap which picker area is
                // visible, set mChoseType before initPicker so it loads the right row, then
                // highlight only the tapped row. Tapping the row that is already active changes
                // nothing.
                if ( mChoseType != TYPE_START_TIME ) {
                    mSwitchPickerLyaout.setVisibility( View.GONE );
                    mTimePickerLayout.setVisibility( View.VISIBLE );
                    mChoseType = TYPE_START_TIME;
                    initPicker();

                    mStartTimeLayout.setBackgroundColor( getResources().getColor( R.color.gray_alpha ) );
                    mEndTimeLayout.setBackgroundResource( R.drawable.transparent_selector );
                    mOpenTimeLayout.setBackgroundResource( R.drawable.transparent_selector );
                    mCloseTimeLayout.setBackgroundResource( R.drawable.transparent_selector );
                }
            }
        } );

        mEndTimeLayout.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View view ) {
                if ( mChoseType != TYPE_END_TIME ) {
                    mSwitchPickerLyaout.setVisibility( View.GONE );
                    mTimePickerLayout.setVisibility( View.VISIBLE );
                    mChoseType = TYPE_END_TIME;
                    initPicker();

                    mStartTimeLayout.setBackgroundResource( R.drawable.transparent_selector );
                    mEndTimeLayout.setBackgroundColor( getResources().getColor( R.color.gray_alpha ) );
                    mOpenTimeLayout.setBackgroundResource( R.drawable.transparent_selector );
                    mCloseTimeLayout.setBackgroundResource( R.drawable.transparent_selector );
                }
            }
        } );

        mOpenTimeLayout.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View view ) {
                if ( mChoseType != TYPE_OPEN_TIME ) {
                    mSwitchPickerLyaout.setVisibility( View.VISIBLE );
                    mTimePickerLayout.setVisibility( View.GONE );
                    mChoseType = TYPE_OPEN_TIME;
                    initPicker();

                    mStartTimeLayout.setBackgroundResource( R.drawable.transparent_selector );
                    mEndTimeLayout.setBackgroundResource( R.drawable.transparent_selector );
                    mOpenTimeLayout.setBackgroundColor( getResources().getColor( R.color.gray_alpha ) );
                    mCloseTimeLayout.setBackgroundResource( R.drawable.transparent_selector );
                }
            }
        } );

        mCloseTimeLayout.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View view ) {
                if ( mChoseType != TYPE_CLOSE_TIME ) {
                    mSwitchPickerLyaout.setVisibility( View.VISIBLE );
                    mTimePickerLayout.setVisibility( View.GONE );
                    mChoseType = TYPE_CLOSE_TIME;
                    initPicker();

                    mStartTimeLayout.setBackgroundResource( R.drawable.transparent_selector );
                    mEndTimeLayout.setBackgroundResource( R.drawable.transparent_selector );
                    mOpenTimeLayout.setBackgroundResource( R.drawable.transparent_selector );
                    mCloseTimeLayout.setBackgroundColor( getResources().getColor( R.color.gray_alpha ) );
                }
            }
        } );

        mEnableButton.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View view ) {
                // Only the controls handled in initView change; the stored times and days stay as
                // they are.
                mIsEnable = !mIsEnable;
                initView();
            }
        } );

        mWeek1View.setOnClickListener( this );
        mWeek2View.setOnClickListener( this );
        mWeek3View.setOnClickListener( this );
        mWeek4View.setOnClickListener( this );
        mWeek5View.setOnClickListener( this );
        mWeek6View.setOnClickListener( this );
        mWeek7View.setOnClickListener( this );

        mSubmitButton.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View view ) {
                // Validation runs on the UI thread before the task starts; on failure
                // checkSelectTime has already shown the toast, so nothing else happens.
                if ( mDeviceInfo != null && checkSelectTime() ) {
                    new SaveTimerTask().executeOnExecutor( EControlApplication.FULL_TASK_EXECUTOR );
                }
            }
        } );
    }

    /**
     * Works in seconds of the day. It rejects a start–end window shorter than one full on plus off
     * period, including windows that wrap past midnight.
     */
    private boolean checkSelectTime() {

        int startTime = mStartHour * 60 * 60 + mStartMin * 60 + mStartSec;
        int endtime = mEndHour * 60 * 60 + mEndMin * 60 + mEndSec;
        // One full cycle: on duration plus off duration, in seconds.
        int diffTime = mOpenHour * 60 * 60 + mOpenMin * 60 + mOpenSec + mCloseHour * 60 * 60 + mCloseMin * 60 + mCloseSec;

        // && binds tighter than ||, so there are two cases. Forward window: start 08:00:00
        // (28800), end 08:00:05 (28805), on 5 s, off 5 s gives diff 10, and 5 < 10, so it fails.
        // Wrapped window: start 23:59:58 (86398), end 00:00:03 (3), diff 10 gives 86395 > 86390,
        // so the 5-second window fails. Equal start and end matches neither case and passes.
        if ( endtime > startTime && endtime - startTime < diffTime || endtime < startTime && startTime - endtime > ( 24 * 60 * 60 - diffTime ) ) {
            BLCommonUtils.toastShow( this, R.string.str_appliances_cycle_point );
            return false;
        }

        return true;
    }

    @Override
    public void onClick( View v ) {

        // The tag is turned into a day number through its string form. A tag that is not a whole
        // number makes parseInt throw.
        int week = Integer.parseInt( String.valueOf( v.getTag() ) );

        // Tapping a day toggles it. The (Integer) cast makes remove take out the value rather than
        // the element at that index.
        if ( mWeekList.contains( week ) ) {
            mWeekList.remove( (Integer) week );
        } else {
            mWeekList.add( week );
        }
        refreshDateView();
    }

    /**
     * Loads the active row's stored values into its wheels and registers the listeners again;
     * every row click and initTimer call it. The pickerMin locals only hold the row's stored
     * values.
     */
    private void initPicker() {
        int pickerMinHour = 0;
        int pickerMinMinute = 0;
        int pickerMinSecond = 0;
        // Clears any 5-second floor left by the previous row, so a stored seconds value below 5
        // (for example 0 at one hour) is not clamped when it is loaded below.
        mSwitchSecPicker.setMinValue( 0 );

        if ( mChoseType == TYPE_START_TIME ) {
            pickerMinHour = mStartHour;
            pickerMinMinute = mStartMin;
            pickerMinSecond = mStartSec;
            mTimerPicker.setCurrentHour( pickerMinHour );
            mTimerPicker.setCurrentMinute( pickerMinMinute );
            mSecondPicker.setValue( pickerMinSecond );
        } else if ( mChoseType == TYPE_END_TIME ) {
            pickerMinHour = mEndHour;
            pickerMinMinute = mEndMin;
            pickerMinSecond = mEndSec;
            mTimerPicker.setCurrentHour( pickerMinHour );
            mTimerPicker.setCurrentMinute( pickerMinMinute );
            mSecondPicker.setValue( pickerMinSecond );
        } else if ( mChoseType == TYPE_OPEN_TIME ) {
            pickerMinHour = mOpenHour;
            pickerMinMinute = mOpenMin;
            pickerMinSecond = mOpenSec;
            mSwitchHourPicker.setValue( pickerMinHour );
            mSwitchMinPicker.setValue( pickerMinMinute );
            mSwitchSecPicker.setValue( pickerMinSecond );
        } else {
            pickerMinHour = mCloseHour;
            pickerMinMinute = mCloseMin;
            pickerMinSecond = mCloseSec;
            mSwitchHourPicker.setValue( pickerMinHour );
            mSwitchMinPicker.setValue( pickerMinMinute );
            mSwitchSecPicker.setValue( pickerMinSecond );
        }

        // Writes hour and minute into the active row. Seconds come from whichever seconds wheel is
        // visible.
        mTimerPicker.setOnTimeChangedListener( new TimePicker.OnTimeChangedListener(){

            @Override
            @SuppressWarnings( "deprecation" )
            public void onTimeChanged( TimePicker view, int hourOfDay, int minute ){
                if ( mChoseType == TYPE_START_TIME ) {
                    mStartHour = hourOfDay;
                    mStartMin = minute;
                }else if ( mChoseType == TYPE_END_TIME ) {
                    mEndHour = hourOfDay;
                    mEndMin = minute;
                } else if ( mChoseType == TYPE_OPEN_TIME ) {
                    mOpenHour = hourOfDay;
                    mOpenMin = minute;
                } else {
                    mCloseHour = hourOfDay;
                    mCloseMin = minute;
                }
                // setPickTimer may raise the duration seconds floor. The summary is then redrawn
                // with the new values.
                setPickTimer();
                refreshDateView();
            }

        } );

        // Sets only the seconds field of the active row; in practice this wheel is visible only
        // for the start and end rows.
        mSecondPicker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange( NumberPicker picker, int oldVal, int newVal ) {
                if ( mChoseType == TYPE_START_TIME ) {
                    mStartSec = newVal;
                } else if ( mChoseType == TYPE_END_TIME ) {
                    mEndSec = newVal;
                } else if ( mChoseType == TYPE_OPEN_TIME ) {
                    mOpenSec = newVal;
                } else {
                    mCloseSec = newVal;
                }
                setPickTimer();
                refreshDateView();
            }
        } );

        mSwitchHourPicker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange( NumberPicker picker, int oldVal, int newVal ) {

                // Selecting 1 hour makes the duration exactly 1:00:00 by zeroing minutes and
                // seconds in both the fields and the wheels. For example, 0:20:30 becomes 1:00:00.
                if ( mChoseType == TYPE_OPEN_TIME ) {
                    mOpenHour = newVal;
                    if ( mOpenHour == 1 ) {
                        mOpenMin = 0;
                        mOpenSec = 0;
                        mSwitchMinPicker.setValue( 0 );
                        mSwitchSecPicker.setValue( 0 );
                    }
                } else if ( mChoseType == TYPE_CLOSE_TIME ) {
                    mCloseHour = newVal;
                    if ( mCloseHour == 1 ) {
                        mCloseMin = 0;
                        mCloseSec = 0;
                        mSwitchMinPicker.setValue( 0 );
                        mSwitchSecPicker.setValue( 0 );
                    }
                }

                // Recomputes the seconds floor for the new hour. For example, moving back to 0
                // hours with 0 minutes raises the floor to 5, and the field follows the clamped
                // wheel.
                initSwtichSecPicker();
                refreshDateView();

            }
        } );

        mSwitchMinPicker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange( NumberPicker picker, int oldVal, int newVal ) {

                // Any minute change while the hour is 1 drops the hour to 0, because 1 hour allows
                // no extra minutes. For example, 1:00:00 with the minute set to 10 becomes
                // 0:10:00.
                if ( mChoseType == TYPE_OPEN_TIME ) {
                    mOpenMin = newVal;
                    if ( mOpenHour == 1 ) {
                        mOpenHour = 0;
                        mSwitchHourPicker.setValue( 0 );
                    }
                } else if ( mChoseType == TYPE_CLOSE_TIME ) {
                    mCloseMin = newVal;
                    if ( mCloseHour == 1 ) {
                        mCloseHour = 0;
                        mSwitchHourPicker.setValue( 0 );
                    }
                }
                // Choosing minute 0 with hour 0 brings back the 5-second floor. A seconds value
                // under 5 is then pushed up to 5.
                initSwtichSecPicker();
                refreshDateView();
            }
        } );

        mSwitchSecPicker.setOnValueChangedListener( new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange( NumberPicker picker, int oldVal, int newVal ) {

                // Same rule as the minute wheel: a seconds change while the hour is 1 drops the
                // hour to 0.
                if ( mChoseType == TYPE_OPEN_TIME ) {
                    mOpenSec = newVal;
                    if ( mOpenHour == 1 ) {
                        mOpenHour = 0;
                        mSwitchHourPicker.setValue( 0 );
                    }
                } else if ( mChoseType == TYPE_CLOSE_TIME ) {
                    mCloseSec = newVal;
                    if ( mCloseHour == 1 ) {
                        mCloseHour = 0;
                        mSwitchHourPicker.setValue( 0 );
                    }
                }
                setPickTimer();
                initSwtichSecPicker();
                refreshDateView();
            }
        } );

        // Applies the floor and the 0–59 range for the row that was just loaded.
        initSwtichSecPicker();
    }

    /**
     * Only raises the floor to 5 for an on or off row whose hours and minutes are both 0. Lowering
     * it back to 0 is left to initSwtichSecPicker.
     */
    private void setPickTimer() {
        if ( mChoseType == TYPE_OPEN_TIME && mOpenHour == 0 && mOpenMin == 0 || mChoseType == TYPE_CLOSE_TIME && mCloseHour == 0 && mCloseMin == 0 ) {
            mSwitchSecPicker.setMinValue( 5 );
        }
    }

    /***
     * 根据当前需要设定的时间初始化秒钟滚轴最小值
     */
    private void initSwtichSecPicker() {
        // Floor is 5 only for a zero-hour, zero-minute duration, so the shortest on or off time is
        // 5 seconds; otherwise it is 0.
        int min = 0;
        if ( mChoseType == TYPE_OPEN_TIME && mOpenHour == 0 && mOpenMin == 0 || mChoseType == TYPE_CLOSE_TIME && mCloseHour == 0 && mCloseMin == 0 ) {
            min = 5;
        }
        mSwitchSecPicker.setMinValue( min );
        mSwitchSecPicker.setMaxValue( 59 );

        // Copies the wheel back into the field because setMinValue raises a current value below
        // the new minimum. For example, 0:01:02 changed to 0:00:02 shows 5 on the wheel, and the
        // field must match it.
        if ( mChoseType == TYPE_CLOSE_TIME ) {
            mCloseSec = mSwitchSecPicker.getValue();
        } else if ( mChoseType == TYPE_OPEN_TIME ) {
            mOpenSec = mSwitchSecPicker.getValue();
        }

        // At one hour the minute and second wheels are shown as 0, so they agree with the 1:00:00
        // cap set by the hour listener.
        if ( mChoseType == TYPE_OPEN_TIME && mOpenHour == 1 || mChoseType == TYPE_CLOSE_TIME && mCloseHour == 1 ) {
            mSwitchMinPicker.setValue( 0 );
            mSwitchSecPicker.setValue( 0 );
        }
    }

    /**
     * Gives each wheel its range and two-digit formatting once. The TimePicker's range is its own,
     * so it needs no setup here.
     */
    private void init() {
        mSecondPicker.setMinValue( 0 );
        mSecondPicker.setMaxValue( 59 );
        mSecondPicker.setOnLongPressUpdateInterval( 100 );
        mSecondPicker.setFormatter( new NumberPicker.Formatter() {
            @Override
            public String format( int value ) {
                return String.format( "%02d", value );
            }
        } );

        // A new task's end time defaults to the current hour and minute. initTimer overwrites it
        // when a task with an end time was passed in.
        mEndHour = BLDateUtils.getCurrrentHour();
        mEndMin = BLDateUtils.getCurrrentMin();

        mSwitchHourPicker.setMinValue( 0 );
        mSwitchHourPicker.setMaxValue( 1 );
        // Shows the two hour values as plain 0 and 1. The formatter set below does not decide what
        // these two values display.
        mSwitchHourPicker.setDisplayedValues( new String[] { "0", "1" } );
        mSwitchHourPicker.setOnLongPressUpdateInterval( 100 );
        mSwitchHourPicker.setFormatter( new NumberPicker.Formatter() {
            @Override
            public String format( int value ) {
                return String.format( "%02d", value );
            }
        } );

        mSwitchMinPicker.setMinValue( 0 );
        mSwitchMinPicker.setMaxValue( 59 );
        mSwitchMinPicker.setOnLongPressUpdateInterval( 100 );
        mSwitchMinPicker.setFormatter( new NumberPicker.Formatter() {
            @Override
            public String format( int value ) {
                return String.format( "%02d", value );
            }
        } );

        // mChoseType is still the start row here, so this call only sets the 0–59 range; it reads
        // nothing back.
        initSwtichSecPicker();
        mSwitchSecPicker.setOnLongPressUpdateInterval( 100 );
        mSwitchSecPicker.setFormatter( new NumberPicker.Formatter() {
            @Override
            public String format( int value ) {
                return String.format( "%02d", value );
            }
        } );

        // Stops the wheels' inner text field from taking focus, so values change only by
        // scrolling.
        mSecondPicker.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
        mSwitchHourPicker.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
        mSwitchMinPicker.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
        mSwitchSecPicker.setDescendantFocusability( NumberPicker.FOCUS_BLOCK_DESCENDANTS );
    }

    /**
     * Fills the fields from an existing task, then draws every view. Without a task only the three
     * calls at the end run, showing the defaults.
     */
    private void initTimer() {
        if ( mBlspCycleTaskInfo != null ) {

            mIsEnable = mBlspCycleTaskInfo.isEnable();
            int dayDiff = 0;
            // A missing start or the "--:--:--" placeholder leaves the start at 0:00:00 and
            // dayDiff at 0.
            if ( mBlspCycleTaskInfo.getStarttime() != null && !mBlspCycleTaskInfo.getStarttime().equals( "--:--:--" ) ) {
                Date startTime = BLDateUtils.strToDate( mBlspCycleTaskInfo.getStarttime(), "HHmmss" );
                long startMillis = BLDateUtils.dateToMillis( startTime.getHours(), startTime.getMinutes(), startTime.getSeconds() );
                // Shifts the parsed time back by the device's time difference. SaveTimerTask adds
                // the same amount, so an unchanged task is saved with the times it was loaded
                // with.
                startMillis -=mDeviceInfo.getTimeDiff();
                Date newStartTime = new Date( startMillis );
                mStartHour = newStartTime.getHours();
                mStartMin = newStartTime.getMinutes();
                mStartSec = newStartTime.getSeconds();
                // Measures whether that shift moved the start into another day. The repeat days
                // below are shifted by the negative of this count, the mirror of the shift in
                // SaveTimerTask.
                dayDiff = BLDateUtils.getDiffDay( startMillis+mDeviceInfo.getTimeDiff(), startMillis );
            }
            if ( mBlspCycleTaskInfo.getEndtime() != null && !mBlspCycleTaskInfo.getEndtime().equals( "--:--:--" ) ) {
                Date endTime = BLDateUtils.strToDate( mBlspCycleTaskInfo.getEndtime(), "HHmmss" );
                long endMillis = BLDateUtils.dateToMillis( endTime.getHours(), endTime.getMinutes(), endTime.getSeconds() );
                endMillis -=mDeviceInfo.getTimeDiff();
                Date newEndTime = new Date( endMillis );
                mEndHour = newEndTime.getHours();
                mEndMin = newEndTime.getMinutes();
                mEndSec = newEndTime.getSeconds();
            }

            mWeekList.clear();
            // The stored repeat days are replaced, not merged, with the loaded ones.
            mWeekList.addAll( BLDateUtils.weeksDiffDaySwitch( mBlspCycleTaskInfo.getRepeat(), -dayDiff ) );

            // Splits total seconds into hours, minutes and seconds. For example, 95 s becomes 0 h
            // 1 m 35 s and 3600 s becomes 1 h 0 m 0 s.
            mOpenHour = mBlspCycleTaskInfo.getOnsec() / 3600;
            mOpenMin = mBlspCycleTaskInfo.getOnsec() % 3600 / 60;
            mOpenSec = mBlspCycleTaskInfo.getOnsec() % 60;

            mCloseHour = mBlspCycleTaskInfo.getOffsec() / 3600;
            mCloseMin = mBlspCycleTaskInfo.getOffsec() % 3600 / 60;
            mCloseSec = mBlspCycleTaskInfo.getOffsec() % 60;
        }
        initView();
        initPicker();
        refreshDateView();
    }

    /**
     * Applies mIsEnable to the row layouts, the time and second pickers and the week views, and
     * dims both pickers to half opacity when it is off.
     */
    private void initView() {
        mEnableButton.setBackgroundResource( mIsEnable ? R.drawable.switch_on : R.drawable.switch_off );
        mStartTimeLayout.setEnabled( mIsEnable );
        mEndTimeLayout.setEnabled( mIsEnable );
        mOpenTimeLayout.setEnabled( mIsEnable );
        mCloseTimeLayout.setEnabled( mIsEnable );
        mTimerPicker.setEnabled( mIsEnable );
        mSecondPicker.setEnabled( mIsEnable );

        mWeek1View.setEnabled( mIsEnable );
        mWeek2View.setEnabled( mIsEnable );
        mWeek3View.setEnabled( mIsEnable );
        mWeek4View.setEnabled( mIsEnable );
        mWeek5View.setEnabled( mIsEnable );
        mWeek6View.setEnabled( mIsEnable );
        mWeek7View.setEnabled( mIsEnable );

        mTimerPicker.setAlpha( mIsEnable ? 1.0f : 0.5f );
        mSecondPicker.setAlpha( mIsEnable ? 1.0f : 0.5f );
    }

    private void refreshDateView() {

        // Colours each day from list membership before sorting. Membership does not depend on
        // order, but the summary text below does.
        mWeek1View.setTextColor( getResources().getColor( mWeekList.contains( 1 ) ? R.color.black : R.color.gray ) );
        mWeek2View.setTextColor( getResources().getColor( mWeekList.contains( 2 ) ? R.color.black : R.color.gray ) );
        mWeek3View.setTextColor( getResources().getColor( mWeekList.contains( 3 ) ? R.color.black : R.color.gray ) );
        mWeek4View.setTextColor( getResources().getColor( mWeekList.contains( 4 ) ? R.color.black : R.color.gray ) );
        mWeek5View.setTextColor( getResources().getColor( mWeekList.contains( 5 ) ? R.color.black : R.color.gray ) );
        mWeek6View.setTextColor( getResources().getColor( mWeekList.contains( 6 ) ? R.color.black : R.color.gray ) );
        mWeek7View.setTextColor( getResources().getColor( mWeekList.contains( 7 ) ? R.color.black : R.color.gray ) );
        // Sorted in place so the day names come out Monday first whatever order they were tapped
        // in.
        Collections.sort( mWeekList );

        String startDateStr = String.format( "%02d:%02d:%02d", mStartHour, mStartMin, mStartSec );
        String endDateStr = String.format( "%02d:%02d:%02d", mEndHour, mEndMin, mEndSec );
        String openDateStr = appendTime( mOpenHour, mOpenMin, mOpenSec );
        String closeDateStr = appendTime( mCloseHour, mCloseMin, mCloseSec );

        mStartTimeView.setText( startDateStr );
        mEndTimerView.setText( endDateStr );
        mOpenTimeView.setText( openDateStr );
        mCloseTimeView.setText( closeDateStr );

        // The summary has four forms: no days, all seven days, exactly Monday to Friday shown as a
        // range, and any other set spelled out day by day.
        if ( mWeekList.isEmpty() ) {
            mTimerValueText.setText( getString(R.string.str_appliances_cycle_on_and_off_from_to, startDateStr, endDateStr,
                    openDateStr, closeDateStr) );
        } else {
            StringBuffer weekStr = new StringBuffer();
            if ( mWeekList.size() == 7 ) {
                mTimerValueText.setText( getString(R.string.str_appliances_cycle_day_on_and_off_from_to, startDateStr,
                        endDateStr, openDateStr, closeDateStr) );
            } else if ( mWeekList.size() == 5 && mWeekList.contains( 1 ) && mWeekList.contains( 2 ) && mWeekList.contains( 3 )
                    && mWeekList.contains( 4 ) && mWeekList.contains( 5 ) ) {
                weekStr.append( getString(R.string.str_common_monday) ).append( getString(R.string.str_appliances_security_to))
                        .append( getString(R.string.str_common_friday) );
                mTimerValueText.setText( getString(R.string.str_appliances_cycle_time, weekStr.toString(), startDateStr,
                        endDateStr, openDateStr, closeDateStr) );
            } else {
                for ( int i = 0; i < mWeekList.size(); i++ ) {
                    switch ( mWeekList.get( i ) ) {
                        case 1 :
                            weekStr.append( getString(R.string.str_common_monday) );
                            break;
                        case 2 :
                            weekStr.append( getString(R.string.str_common_tuesday) );
                            break;
                        case 3 :
                            weekStr.append( getString(R.string.str_common_wednesday) );
                            break;
                        case 4 :
                            weekStr.append( getString(R.string.str_common_thursday) );
                            break;
                        case 5 :
                            weekStr.append( getString(R.string.str_common_friday) );
                            break;
                        case 6 :
                            weekStr.append( getString(R.string.str_common_saturday) );
                            break;
                        case 7 :
                            weekStr.append( getString(R.string.str_common_sunday) );
                            break;
                    }
                    // A separator follows each day; the last one is cut off below. For example,
                    // [1, 6] gives Monday、Saturday.
                    weekStr.append( "、" );
                }

                // The list is not empty here, so at least one separator exists to remove.
                String week = weekStr.substring( 0, weekStr.length() - 1 );
                mTimerValueText.setText( getString(R.string.str_appliances_cycle_time, week, startDateStr, endDateStr,
                        openDateStr, closeDateStr) );
            }
        }

    }

    /**
     * Duration text for the on and off rows. For example, 0, 1, 35 gives "0h:01m:35s"; start and
     * end use HH:mm:ss instead.
     */
    private String appendTime( int hour, int min, int sec ) {
        return String.format( "%dh:%02dm:%02ds", hour, min, sec );
    }

    /**
     * Sends the edited task off the UI thread. It reads the activity's fields directly, so they
     * must not change while it runs; the progress dialog is shown throughout.
     */
    private class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog( AlertEditCycleTaskActivity.this, null );
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground( Void... params ) {
            BLSPCycleTaskInfo blspTaskInfo = new BLSPCycleTaskInfo();
            
            // Adds the device time difference, the reverse of the subtraction in initTimer, before
            // the times are formatted for the task.
            long startMillis = BLDateUtils.dateToMillis( mStartHour, mStartMin, mStartSec );
            startMillis +=mDeviceInfo.getTimeDiff();

            long endMillis = BLDateUtils.dateToMillis( mEndHour, mEndMin, mEndSec );
            endMillis +=mDeviceInfo.getTimeDiff();

            Date startTime = new Date( startMillis );
            Date endTime = new Date( endMillis );
            String timeStart = BLDateUtils.formatDate( startTime.getHours(), startTime.getMinutes(), startTime.getSeconds() );
            String timeEnd = BLDateUtils.formatDate( endTime.getHours(), endTime.getMinutes(), endTime.getSeconds() );

            blspTaskInfo.setEnable( mIsEnable );
            blspTaskInfo.setEndtime( timeEnd );
            blspTaskInfo.setStarttime( timeStart );
            blspTaskInfo.setOnsec( mOpenHour * 60 * 60 + mOpenMin * 60 + mOpenSec );
            blspTaskInfo.setOffsec( mCloseHour * 60 * 60 + mCloseMin * 60 + mCloseSec );
            // startMillis already includes the offset, so this compares it with the unshifted
            // start. The repeat days are moved by the resulting day count, mirroring the -dayDiff
            // shift applied when loading.
            int diffDay = BLDateUtils.getDiffDay( startMillis, startMillis - mDeviceInfo.getTimeDiff() );
            blspTaskInfo.setRepeat( BLDateUtils.weeksDiffDaySwitch( mWeekList, diffDay ) );

            // Builds a new task object rather than changing the loaded one; every field shown here
            // is set from the current screen values.
            return BLSmartPlugUtils.setCycleTask( mDeviceInfo, blspTaskInfo );
        }

        @Override
        protected void onPostExecute( BLBaseResult result ) {
            super.onPostExecute( result );

            blProgressDialog.dismiss();
            // A null result is reported as a network error; a result that did not succeed shows
            // the message for its status code. The screen stays open in both cases so the user can
            // retry.
            if ( result == null ) {
            	BLCommonUtils.toastShow( AlertEditCycleTaskActivity.this, R.string.str_err_network );
            } else {
                if ( result.succeed() ) {
                    // RESULT_OK tells the caller the task was saved before this screen closes.
                    setResult( RESULT_OK );
                    AlertEditCycleTaskActivity.this.finish();
                } else {
                	BLCommonUtils.toastShow( AlertEditCycleTaskActivity.this, BLNetworkErrorMsgUtils.codeMessage( AlertEditCycleTaskActivity.this, result.getStatus() ) );
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sizes the window from BLSettings each time the screen resumes, not only on creation.
        Window window = AlertEditCycleTaskActivity.this.getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.height = BLSettings.P_HEIGHT;
        windowParams.width = BLSettings.P_WIDTH;
        window.setAttributes( windowParams );
    };

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // A touch outside the body layout calls back(); the event is still passed to the
        // superclass either way.
        if ( !inRangeOfView( mAlertBodyLayout, event ) ) {
        	back();
        }
        return super.onTouchEvent( event );
    }
}
