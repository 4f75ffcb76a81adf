/*
 * Lets the user pick a sleep start time and a wake-up time on two 24-hour TimePickers. The pickers
 * are seeded from a four-int array passed in the intent. Each picker change is echoed as HH:mm in
 * its own text view. On commit the span is validated and, if it passes, the same four-int layout
 * is returned to the caller with RESULT_OK. The picker dividers are restyled by reflection on
 * private NumberPicker fields.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.lang.reflect.Field;

public class RmAcSelectTimeSpanActivity extends TitleActivity {

    /**
     * Start hour, start minute, end hour and end minute, in that order, both as received and as
     * returned.
     */
    private int[] mSlectTimeArray;

    private TextView mTvStart, mTvEnd;
    private TimePicker       mStartPicker, mEndPicker;
    private Button           mBtCommit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rm_ac_select_time_span);
        setTitle(getString(R.string.sleep_time_span));
        setBackWhiteVisible();

        mSlectTimeArray = this.getIntent().getIntArrayExtra("INTENT_ARRAY");
        // Anything but exactly four values closes the screen before any view is bound, since
        // initView reads all four.
        if (mSlectTimeArray == null || mSlectTimeArray.length != 4) {
            BLToast.show(RmAcSelectTimeSpanActivity.this, "Initial param invalid.");
            back();
            return;
        }
        findView();
        initView();

        mBtCommit.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Times are converted to minutes since midnight, e.g. 07:30 becomes 450.
                int startTime = mStartPicker.getCurrentHour() * 60 + mStartPicker.getCurrentMinute();
                int endTime = mEndPicker.getCurrentHour() * 60 + mEndPicker.getCurrentMinute();
                // An end earlier than the start is read as the next day. For example, 22:00 to
                // 06:00 gives 1320 and 360+1440=1800, a span of 480 minutes.
                if (startTime > endTime) {
                    endTime += 24 * 60;
                }
                // Equal times would give a zero span, so they get their own message.
                if (startTime == endTime) {
                    BLAlert.showDilog(RmAcSelectTimeSpanActivity.this, 0, R.string.tip_sleep_getup_time_the_same, R.string.save, 0, null);
                } else {
                    int timeSpan = endTime - startTime;
                    // Only spans from 4 to 16 hours (240 to 960 minutes), both ends included, are
                    // accepted.
                    if (timeSpan < 4 * 60 || timeSpan > 16 * 60) {
                        BLAlert.showDilog(RmAcSelectTimeSpanActivity.this, 0, R.string.tip_sleep_time_more_than_4, R.string.save, 0, null);
                    } else {
                        Intent intent = new Intent();
                        // The picker values themselves are returned, not the shifted minute
                        // counts.
                        intent.putExtra("INTENT_ARRAY", new int[] {
                                mStartPicker.getCurrentHour(), mStartPicker.getCurrentMinute(), mEndPicker.getCurrentHour(), mEndPicker.getCurrentMinute()
                        });
                        RmAcSelectTimeSpanActivity.this.setResult(RESULT_OK, intent);
                        RmAcSelectTimeSpanActivity.this.back();
                    }
                }

            }
        });

        mStartPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                mTvStart.setText(String.format("%02d:%02d", hour, minute));
            }
        });

        mEndPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
                mTvEnd.setText(String.format("%02d:%02d", hour, minute));
            }
        });
    }

    private void initView() {

        // Blocking descendant focus stops the pickers' inner number fields from taking focus.
        mStartPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mEndPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mStartPicker.setIs24HourView(true);
        mEndPicker.setIs24HourView(true);

        mStartPicker.setCurrentHour(mSlectTimeArray[0]);
        mStartPicker.setCurrentMinute(mSlectTimeArray[1]);
        mEndPicker.setCurrentHour(mSlectTimeArray[2]);
        mEndPicker.setCurrentMinute(mSlectTimeArray[3]);

        // The labels are set directly because the pickers are positioned above, before their
        // change listeners are attached in onCreate.
        mTvStart.setText(String.format("%02d:%02d", mSlectTimeArray[0], mSlectTimeArray[1]));
        mTvEnd.setText(String.format("%02d:%02d", mSlectTimeArray[2], mSlectTimeArray[3]));

        setDatePickerDividerColor(mStartPicker);
        setDatePickerDividerColor(mEndPicker);
    }

    private void findView() {
        mTvStart = (TextView) findViewById(R.id.tv_start);
        mTvEnd = (TextView) findViewById(R.id.tv_end);
        mStartPicker = (TimePicker) findViewById(R.id.start_picker);
        mEndPicker = (TimePicker) findViewById(R.id.end_picker);
        mBtCommit = (Button) findViewById(R.id.bt_commit);
    }

    /**
     * Looks up the framework's internal hour and minute NumberPickers by their android ids and
     * restyles both.
     */
    private void setDatePickerDividerColor(TimePicker picker) {
        Resources system = Resources.getSystem();

        int hour = system.getIdentifier("hour", "id", "android");

        int minute = system.getIdentifier("minute", "id", "android");

        NumberPicker hourSpinner = (NumberPicker) picker.findViewById(hour);
        NumberPicker minuteSpinner = (NumberPicker) picker.findViewById(minute);

        setNumberPickerDivider(hourSpinner);
        setNumberPickerDivider(minuteSpinner);
    }

    /**
     * Replaces the private selection divider drawable with the app's line colour and sets its
     * height to 1 via reflection. If a field is missing or inaccessible on this platform, the
     * error is printed and the default divider stays.
     */
    private void setNumberPickerDivider(NumberPicker picker) {
        int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {

            try {
                Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.gray_device_property_line));
                dividerField.set(picker, colorDrawable);
                Field dividerHeightField = picker.getClass().getDeclaredField("mSelectionDividerHeight");
                dividerHeightField.setAccessible(true);
                dividerHeightField.set(picker, 1);
                picker.invalidate();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

}
