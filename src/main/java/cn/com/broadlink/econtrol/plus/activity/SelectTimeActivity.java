/*
 * Edits a start–end time range, received and returned in "INTENT_TASK" as "HH:mm-HH:mm", with one
 * 24-hour TimePicker shared by two rows. The four int fields hold the range; picker changes reach
 * them only through mTimeRunnerTask, which the change listener schedules 300 ms after the latest
 * change and which writes into whichever side mSelectType names. Switching rows and leaving both
 * cancel the pending task and run it at once, so the last picker value is stored before the side
 * changes or the result is built. back returns RESULT_OK with the range formatted from the four
 * fields.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class SelectTimeActivity extends TitleActivity {

    private static final int SELECT_START     = 0;

    private static final int SELECT_EDN       = 1;

    private TextView         mStartTimeView;

    private TextView         mEndTimeView;

    private LinearLayout     mSetStartTimeLayout;

    private LinearLayout     mSetEndTimeLayout;

    private TimePicker       mTimePicker;

    /**
     * These stay 0 for any part init cannot parse, giving 00:00 for that side.
     */
    private int              mStartHour, mStartMin, mEndHour, mEndMin;

    /**
     * Starts on the start side, matching init, which loads the start values into the picker.
     */
    private int              mSelectType         = SELECT_START;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_time_layout);
        setBackWhiteVisible();

        findView();
        setListener();
        init();
        initView();
    }

    private void findView() {
        mStartTimeView = (TextView) findViewById(R.id.start_time);
        mEndTimeView = (TextView) findViewById(R.id.end_time);
        mSetStartTimeLayout = (LinearLayout) findViewById(R.id.set_starttime_layout);
        mSetEndTimeLayout = (LinearLayout) findViewById(R.id.set_endtime_layout);
        mTimePicker = (TimePicker) findViewById(R.id.timer_picker);
    }


    private void setListener() {
        mSetStartTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                setSelectTime(SELECT_START);
            }
        });

        mSetEndTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                setSelectTime(SELECT_EDN);
            }
        });

        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Each change cancels the pending task and restarts the 300 ms wait, so scrolling
                // quickly through several minutes stores only the value the picker settles on.
                mTimeHandler.removeCallbacks(mTimeRunnerTask);
                mTimeHandler.postDelayed(mTimeRunnerTask, 300);
            }
        });
    }

    private void setSelectTime(int type) {
        // Tapping the already active row returns early, so the picker is not reset to the stored
        // values.
        if (mSelectType == type) {
            return;
        }

        if (type == SELECT_START) {
            mSetStartTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
            mSetEndTimeLayout.setBackgroundColor(Color.WHITE);
        } else {
            mSetStartTimeLayout.setBackgroundColor(Color.WHITE);
            mSetEndTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
        }

        // Stores the pending picker value into the old side while mSelectType still names it. Left
        // to run later, the task would find the picker already moved to the new side, and the old
        // side's last edit would be lost.
        mTimeHandler.removeCallbacks(mTimeRunnerTask);
        mTimeRunnerTask.run();
        mSelectType = type;
        mTimePicker.setCurrentHour(type == SELECT_START ? mStartHour : mEndHour);
        mTimePicker.setCurrentMinute(type == SELECT_START ? mStartMin : mEndMin);

    }

    Handler mTimeHandler = new Handler();

    /**
     * Copies the picker into the active side's fields and refreshes both rows' text.
     */
    Runnable mTimeRunnerTask = new Runnable() {

        @Override
        public void run() {
            if (mSelectType == SELECT_START) {
                mStartHour = mTimePicker.getCurrentHour();
                mStartMin = mTimePicker.getCurrentMinute();
            } else {
                mEndHour = mTimePicker.getCurrentHour();
                mEndMin = mTimePicker.getCurrentMinute();
            }
            initView();
        }
    };

    private void init() {
        try {
            // Expects "H:M-H:M"; for example "07:30-22:00" gives 7, 30, 22 and 0. Any failure is
            // swallowed after the fields assigned so far: "07:30" alone fails on data[1] before
            // anything is parsed, while "07:30-xx:00" keeps 7:30 and leaves the end at 0:0.
            String time = getIntent().getStringExtra("INTENT_TASK");
            String[] data = time.split("-");
            String[] startTime = data[0].split(":");
            String[] endTime = data[1].split(":");
            
            mStartHour = Integer.parseInt(startTime[0]);
            mStartMin = Integer.parseInt(startTime[1]);
            mEndHour = Integer.parseInt(endTime[0]);
            mEndMin = Integer.parseInt(endTime[1]);
        } catch (Exception e) {
        }
        
        mTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        mTimePicker.setIs24HourView(true);
        mTimePicker.setCurrentHour(mStartHour);
        mTimePicker.setCurrentMinute(mStartMin);
        setTitle(getIntent().getStringExtra("INTENT_NAME"));
    }

    private void initView() {
        // Zero-pads each part to two digits, so hour 7 and minute 5 show as "07:05".
        mStartTimeView.setText(String.format("%02d:%02d", mStartHour, mStartMin));
        mEndTimeView.setText(String.format("%02d:%02d", mEndHour, mEndMin));
    }

    @Override
    protected void back() {
        // Flushes any pending picker value before building the result, so an edit made within the
        // last 300 ms is not lost.
        mTimeHandler.removeCallbacks(mTimeRunnerTask);
        mTimeRunnerTask.run();
        Intent intent = new Intent();
        intent.putExtra("INTENT_TASK",
                String.format("%02d:%02d-%02d:%02d", mStartHour, mStartMin, mEndHour, mEndMin));
        setResult(RESULT_OK, intent);
        super.back();
    }

}
