/*
 * Lets the user edit a start and an end time of day with one shared 24-hour TimePicker and returns
 * both as text to the caller. onCreate reads both times from the launching intent, then runs
 * findView, setListener and initView in that order, because the later steps use the views that
 * findView fetches. Tapping the start or end row sets mInSelectOnTime, which decides which text
 * view the picker's change callback writes to, and loads that row's "H:M" text into the picker.
 * Save reads both text views back, and checkTimer may reject them before the result is set and the
 * screen closes.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class SelectHourActivity extends TitleActivity {

    private TimePicker  mDatePicker;

    private String      mStartTime;

    private String      mEndTime;

    private TextView    mStartTimeView;

    private TextView    mEndTimeView;

    /**
     * True while the start row is active. It starts true because initView loads the start time
     * into the picker, so the first edits go to the start row.
     */
    private boolean     mInSelectOnTime = true;

    private LinearLayout mStartTimeLayout;

    private LinearLayout mEndTimeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_hour_selector);
        setBackWhiteVisible();
        setTitle(R.string.str_main_time_setting);
        // Either extra may be absent. A missing start time then makes the split in initView throw,
        // which is caught, leaving the picker at its own default.
        mStartTime = getIntent().getStringExtra("INTENT_START_TIME");
        mEndTime = getIntent().getStringExtra("INTENT_END_TIME");

        findView();
        setListener();
        initView();
    }

    private void findView() {
        mStartTimeLayout = (LinearLayout) findViewById(R.id.set_start_time_layout);
        mEndTimeLayout = (LinearLayout) findViewById(R.id.set_end_time_layout);
        mStartTimeView = (TextView) findViewById(R.id.start_time);
        mEndTimeView = (TextView) findViewById(R.id.end_time);

        mDatePicker = (TimePicker) findViewById(R.id.data_picker);
    }


    private void setListener() {
        mStartTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The flag is set before the picker is moved, so any change callback the picker
                // fires from these set calls writes to this same row.
                mInSelectOnTime = true;

                mStartTimeLayout.setBackgroundResource(R.drawable.white_selector);
                mEndTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_82_alpha));

                // Splits the row text on ":" and parses both halves. Text without a number on each
                // side of a colon, such as an empty row, throws, and the picker falls back to
                // 00:00.
                try {
                    String[] s = mStartTimeView.getText().toString().split(":");
                    mDatePicker.setCurrentHour(Integer.parseInt(s[0]));
                    mDatePicker.setCurrentMinute(Integer.parseInt(s[1]));
                } catch (Exception e) {
                    mDatePicker.setCurrentHour(0);
                    mDatePicker.setCurrentMinute(0);
                }


            }
        });

        mEndTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mInSelectOnTime = false;

                mStartTimeLayout.setBackgroundColor(getResources().getColor(R.color.gray_82_alpha));
                mEndTimeLayout.setBackgroundResource(R.drawable.white_selector);

                try {
                    String[] s = mEndTimeView.getText().toString().split(":");
                    mDatePicker.setCurrentHour(Integer.parseInt(s[0]));
                    mDatePicker.setCurrentMinute(Integer.parseInt(s[1]));
                } catch (Exception e) {
                    mDatePicker.setCurrentHour(0);
                    mDatePicker.setCurrentMinute(0);
                }

            }
        });


        mDatePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Every picker change is copied as text into whichever row is active, so the text
                // views, not fields, hold the values that Save reads.
                if (mInSelectOnTime) {
                    mStartTimeView.setText(BLDateUtils.toTime(hourOfDay, minute));
                } else {
                    mEndTimeView.setText(BLDateUtils.toTime(hourOfDay, minute));
                }
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String startTime = mStartTimeView.getText().toString();
                String endTime = mEndTimeView.getText().toString();

                // When checkTimer returns false the screen stays open with the user's edits and
                // nothing is returned.
                if(checkTimer(startTime,endTime)){
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_START_TIME", startTime);
                    intent.putExtra("INTENT_END_TIME", endTime);
                    setResult(RESULT_OK, intent);
                    back();
                }
            }
        });
    }

    /**
     * Only when the caller passed "INTENT_ACTION" as true does this require start to be strictly
     * before end, compared as minutes since midnight. For example, 08:30 gives 8*60+30 = 510 and
     * 08:00 gives 480; since 510 >= 480 a toast is shown and false returned. Equal times are
     * rejected too. Without the flag any pair passes, including an end earlier than the start.
     */
    private boolean checkTimer(String startTime,String endTime){
        boolean checkRange = getIntent().getBooleanExtra("INTENT_ACTION", false);
        if(checkRange){
            String[] startTimes = startTime.split(":");
            String[] endTimes = endTime.split(":");

            int startMin = Integer.parseInt(startTimes[0]) * 60 +  Integer.parseInt(startTimes[1]);
            int endMin = Integer.parseInt(endTimes[0]) * 60 + Integer.parseInt(endTimes[1]);
            if(startMin>=endMin){
                BLCommonUtils.toastShow(this, R.string.str_main_set_wrong_time);
                return false;
            }
        }
        return true;
    }

    private void initView() {
        // 24-hour mode keeps the picker's hour in 0–23, the same range the "H:M" text and
        // checkTimer's minute arithmetic use.
        mDatePicker.setIs24HourView(true);
        // Blocks focus on the picker's child fields, so values change through its spinners rather
        // than typed input.
        mDatePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // The rows first show the caller's strings unchanged. Moving the picker below may fire the
        // change callback, which then rewrites the start row in BLDateUtils.toTime's format.
        mStartTimeView.setText(mStartTime);
        mEndTimeView.setText(mEndTime);
        try {
            String[] s = mStartTime.split(":");
            mDatePicker.setCurrentHour(Integer.parseInt(s[0]));
            mDatePicker.setCurrentMinute(Integer.parseInt(s[1]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
