/*
 * Edits the timer part of an S1 cloud rule passed in by intent: the enable flag, start and end
 * time, weekdays and delay. The screen shows times in phone terms and the rule holds them in
 * device terms: initView subtracts the device time difference, and saving or picking adds it back,
 * shifting weekday flags by the day offset this can cause. Sub-screens open with request codes 1
 * (hours), 2 (weekdays) and 3 (delay), and onActivityResult writes each answer into mIfttt. Save
 * returns mIfttt with RESULT_OK. onCreate must read both extras before initView, which
 * dereferences them.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.SelectHourActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudIftttInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class S1SelectTimeActivity extends TitleActivity {

    /**
     * Weekday labels, indexed like mWeeks; getweeks assumes the flag array is no longer than this
     * one.
     */
    private String[]          mWeeksDay;
    /**
     * Weekday flags in phone terms, 1 meaning selected; set by initView and by the weekday picker
     * result.
     */
    private int[]             mWeeks;
    private CheckBox          mTimeEnableBox;
    private LinearLayout      mSetWeekLayout, mTimeLayout, mDelayLayout;
    private TextView          mStartTime, mEndTime, mWeekTime, mDelayTime, mNextDayView;

    private S1CloudIftttInfo  mIfttt;
    private BLDeviceInfo      mDeviceInfo;
    /**
     * Start and end in device terms (displayed time plus the device time difference); mStart also
     * anchors the day shift used by the weekday conversions.
     */
    private long              mStart, mEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_select_time_layout);
        setTitle(R.string.str_s1_set_time, this.getResources().getColor(R.color.bl_white));
        setBackWhiteVisible();
        // Both extras are required; initView dereferences them straight away.
        mDeviceInfo = (BLDeviceInfo) this.getIntent().getSerializableExtra("INTENT_DEVICE");
        mIfttt = (S1CloudIftttInfo) this.getIntent().getSerializableExtra("INTENT_ACTION");
        mWeeksDay = this.getResources().getStringArray(R.array.week_array);
        findView();
        setListener();
        // The check listener is already attached here, so setChecked in initView may fire it; it
        // only writes back the same enable value.
        initView();
    }

    private void findView() {
        mSetWeekLayout = (LinearLayout) findViewById(R.id.set_weeks_layout);
        mTimeLayout = (LinearLayout) findViewById(R.id.time_layout);
        mDelayLayout = (LinearLayout) findViewById(R.id.delay_layout);
        mStartTime = (TextView) findViewById(R.id.start_time);
        mEndTime = (TextView) findViewById(R.id.end_time);
        mWeekTime = (TextView) findViewById(R.id.weeks);
        mDelayTime = (TextView) findViewById(R.id.delay_view);
        mNextDayView = (TextView) findViewById(R.id.the_next_day_view);
        mTimeEnableBox = (CheckBox) findViewById(R.id.btn_time_enable);
    }

    private void setListener() {
        mTimeEnableBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                mTimeLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
                mSetWeekLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
                // Keeps the hidden rows and the rule's enable flag in step with the checkbox.
                mIfttt.setTimerEnable(checked ? 1 : 0);
            }
        });

        mTimeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(S1SelectTimeActivity.this, SelectHourActivity.class);
                // The hour picker receives the shown text so it opens on the current values.
                intent.putExtra("INTENT_START_TIME", mStartTime.getText().toString());
                intent.putExtra("INTENT_END_TIME", mEndTime.getText().toString());
                startActivityForResult(intent, 1);
            }
        });

        mSetWeekLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Weekdays can only be picked while the timer is enabled; the row is also hidden
                // otherwise.
                if (mTimeEnableBox.isChecked()) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    intent.putExtra("INTENT_ADD_TIMER", mWeeks);
                    intent.setClass(S1SelectTimeActivity.this, S1SelectWeeksActivity.class);
                    startActivityForResult(intent, 2);
                }
            }
        });

        mDelayLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(S1SelectTimeActivity.this, S1DelaySetActivity.class);
                // The delay screen gets the whole rule and returns a replacement object (request
                // 3).
                intent.putExtra("INTENT_ACTION", mIfttt);
                startActivityForResult(intent, 3);
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, this.getResources().getColor(R.color.bl_white), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                mIfttt.setTimerEnable(mTimeEnableBox.isChecked() ? 1 : 0);

                // Converts the shown phone times to device hour and minute (date[3], date[4]). For
                // example, "08:30" with a difference of 3600000 ms becomes 09:30. A parse failure
                // is swallowed, leaving the earlier rule times, and the result is still returned.
                try {
                    String sStart = mStartTime.getText().toString();
                    String[] sElement = sStart.split(":");
                    mStart = BLDateUtils.dateToMillis(Integer.parseInt(sElement[0]), Integer.parseInt(sElement[1]), 0) + mDeviceInfo.getTimeDiff();
                    int[] date = BLDateUtils.millsToDateArray(mStart);
                    mIfttt.setStartTimerHour(date[3]);
                    mIfttt.setStartTimerMin(date[4]);
                    String sEnd = mEndTime.getText().toString();
                    sElement = sEnd.split(":");
                    mEnd = BLDateUtils.dateToMillis(Integer.parseInt(sElement[0]), Integer.parseInt(sElement[1]), 0) + mDeviceInfo.getTimeDiff();
                    int[] endDate = BLDateUtils.millsToDateArray(mEnd);
                    mIfttt.setEndTimerHour(endDate[3]);
                    mIfttt.setEndTimerMin(endDate[4]);
                } catch (Exception e) {
                }

                // The rule is returned on every save, even if the time parsing above failed.
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mIfttt);
                setResult(RESULT_OK, intent);
                S1SelectTimeActivity.this.back();
            }
        });
    }

    private void initView() {
        if (mIfttt.getTimerEnable() == 1) {
            mTimeLayout.setVisibility(View.VISIBLE);
            mSetWeekLayout.setVisibility(View.VISIBLE);
            mTimeEnableBox.setChecked(true);
        } else {
            mTimeLayout.setVisibility(View.GONE);
            mSetWeekLayout.setVisibility(View.GONE);
            mTimeEnableBox.setChecked(false);
        }
        // Reverse of the save conversion: subtracting the difference turns device time into the
        // time shown on the phone.
        mStart = BLDateUtils.dateToMillis(mIfttt.getStartTimerHour(), mIfttt.getStartTimerMin(), 0) - mDeviceInfo.getTimeDiff();
        int[] date = BLDateUtils.millsToDateArray(mStart);
        int hour = date[3], min = date[4];
        mStartTime.setText(BLDateUtils.toTime(hour, min));

        mEnd = BLDateUtils.dateToMillis(mIfttt.getEndTimerHour(), mIfttt.getEndTimerMin(), 0) - mDeviceInfo.getTimeDiff();
        int[] endDate = BLDateUtils.millsToDateArray(mEnd);
        hour = endDate[3];
        min = endDate[4];
        mEndTime.setText(BLDateUtils.toTime(hour, min));
        // Minutes of the day drive the next-day marker. Start 22:00 (1320) and end 06:00 (360)
        // give 960 ≥ 0, so it shows; equal times also count as next day.
        int endTimer = hour * 60 + min;
        int startTimer = 0;
        startTimer = date[3] * 60;
        startTimer += date[4];
        int subTime = startTimer - endTimer;
        if (subTime >= 0) {
            mNextDayView.setVisibility(View.VISIBLE);
        } else {
            mNextDayView.setVisibility(View.GONE);
        }

        // The device weekday flags are shifted by the day gap between the device start and the
        // phone start, so a start that crosses midnight moves to the right weekday.
        mWeeks = BLDateUtils.getNewWeeksFromDeviceToPhone(mIfttt.getWeek(), BLDateUtils.getDiffDay(BLDateUtils.dateToMillis(mIfttt.getStartTimerHour(), mIfttt.getStartTimerMin(), 0), mStart));
        mWeekTime.setText(getweeks(mWeeks));

        // The delay text shows hours and minutes only while keep is enabled, otherwise a generic
        // prompt.
        if (mIfttt.getKeepEnable() == 1) {
            mDelayTime.setText(this.getString(R.string.format_delay_time, mIfttt.getKeepHour(), mIfttt.getKeepMin()));
        } else {
            mDelayTime.setText(R.string.more_set);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled sub-screens change nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // The text is set before parsing, so a malformed value stays on screen while the
                // rule keeps its old times.
                String startTime = data.getStringExtra("INTENT_START_TIME");
                String endTime = data.getStringExtra("INTENT_END_TIME");
                mStartTime.setText(startTime);
                mEndTime.setText(endTime);
                try {
                    String[] sElement = startTime.split(":");
                    mStart = BLDateUtils.dateToMillis(Integer.parseInt(sElement[0]), Integer.parseInt(sElement[1]), 0) + mDeviceInfo.getTimeDiff();
                    int[] date = BLDateUtils.millsToDateArray(mStart);
                    mIfttt.setStartTimerHour(date[3]);
                    mIfttt.setStartTimerMin(date[4]);
                    sElement = endTime.split(":");
                    mEnd = BLDateUtils.dateToMillis(Integer.parseInt(sElement[0]), Integer.parseInt(sElement[1]), 0) + mDeviceInfo.getTimeDiff();
                    int[] endDate = BLDateUtils.millsToDateArray(mEnd);
                    mIfttt.setEndTimerHour(endDate[3]);
                    mIfttt.setEndTimerMin(endDate[4]);
                    // The next-day check uses the picked phone values, not the converted device
                    // ones, matching the check in initView.
                    int endHour = Integer.parseInt(sElement[0]);
                    int endMin = Integer.parseInt(sElement[1]);
                    int endTimer = endHour * 60;
                    endTimer += endMin;
                    int startTimer = 0;
                    int hour = Integer.parseInt(startTime.split(":")[0]);
                    startTimer = hour * 60;
                    int min = Integer.parseInt(startTime.split(":")[1]);
                    startTimer += min;
                    int subTime = startTimer - endTimer;
                    if (subTime >= 0) {
                        mNextDayView.setVisibility(View.VISIBLE);
                    } else {
                        mNextDayView.setVisibility(View.GONE);
                    }
                    // Weekday flags are converted again because the new start may fall on another
                    // device day; the shift comes from mStart against the current time.
                    mIfttt.setWeek(BLDateUtils.getNewWeeksFromPhoneToDevice(mWeeks, BLDateUtils.getDiffDay(mStart, System.currentTimeMillis())));
                } catch (Exception e) {
                }
            } else if (requestCode == 2) {
                // mStart is recomputed from the shown start so the weekday shift matches it; if
                // parsing fails, the previous mStart is used.
                mWeeks = data.getIntArrayExtra("INTENT_ADD_TIMER");
                mWeekTime.setText(getweeks(mWeeks));
                try {
                    String[] sElement = mStartTime.getText().toString().split(":");
                    mStart = BLDateUtils.dateToMillis(Integer.parseInt(sElement[0]), Integer.parseInt(sElement[1]), 0) + mDeviceInfo.getTimeDiff();
                } catch (Exception e) {
                }
                mIfttt.setWeek(BLDateUtils.getNewWeeksFromPhoneToDevice(data.getIntArrayExtra("INTENT_ADD_TIMER"), BLDateUtils.getDiffDay(mStart, System.currentTimeMillis())));
            } else if (requestCode == 3) {
                // Replaces the rule object wholesale and reruns initView so every field, mWeeks
                // included, reflects it.
                mIfttt = (S1CloudIftttInfo) data.getSerializableExtra("INTENT_ACTION");
                initView();
            }
        }
    }

    /**
     * Joins the labels of the selected days with commas: {1,0,1,0,0,0,0} gives "label0,label2". No
     * selection, or an empty array, gives the current-day text, which is checked before the
     * all-selected case.
     */
    private String getweeks(int[] week) {
        boolean all = true;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < week.length; i++) {
            if (week[i] == 1) {
                sb.append(mWeeksDay[i]);
                sb.append(",");
            } else {
                all = false;
            }
        }
        if (TextUtils.isEmpty(sb)) {
            return this.getString(R.string.excute_current_day);
        }
        if (all) {
            return this.getString(R.string.every_day);
        }
        // Drops the trailing comma added after the last label.
        return sb.toString().substring(0, sb.toString().lastIndexOf(","));

    }

}
