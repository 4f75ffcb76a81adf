/*
 * Edits the time window and weekday set of an A1IFTTT rule passed in by intent, and hands the
 * edited rule back as the activity result when Save is pressed. The rule stores hours, minutes and
 * weekdays in device time, while the screen shows phone time; conversions add or subtract the
 * device's time difference and shift the weekday flags when that crosses a day. onCreate reads the
 * extras and then runs findView, setListener and initView in that order, and initView fills the
 * screen from the rule. The hour picker (request 1) and the weekday picker (request 2) report back
 * through onActivityResult, which writes the converted values into mIfttt right away. mWeeks holds
 * the phone-side weekdays and mStart the device-side start time, and the conversions that follow
 * read both.
 */
package cn.com.broadlink.econtrol.plus.activity.a1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.SelectHourActivity;
import cn.com.broadlink.econtrol.plus.activity.SelectWeeksActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;

public class A1SetTimeActivity extends TitleActivity {

    /**
     * The rule being edited, taken from INTENT_OBJECT; it is changed in place and returned under
     * the same key on save.
     */
    private A1IFTTT             mIfttt;
    private BLDeviceInfo        mDeviceInfo;

    private CheckBox            mTimeEnableBox;
    private TextView            mStartTime;
    private TextView            mEndTime;
    private TextView            mWeekTime;
    private LinearLayout        mTimeLayout;
    private LinearLayout        mSetWeekLayout;
    /**
     * Start and end as millis after the device time difference is added; mStart is the reference
     * for the weekday day-shift in onActivityResult.
     */
    private long                mStart;
    private long                mEnd;

    /**
     * Labels from week_array, read with the same index as mWeeks, so getweeks needs at least seven
     * entries.
     */
    private String[]            mWeeksDay;
    /**
     * Phone-side weekday flags, 1 meaning selected, with index 0 for day 7 as weeksListToArray
     * lays them out.
     */
    private int[]               mWeeks = new int[7];

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.a1_set_time_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_setting_time);

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mIfttt = (A1IFTTT) getIntent().getSerializableExtra("INTENT_OBJECT");
        mWeeksDay = getResources().getStringArray(R.array.week_array);
        // Seeds mWeeks with the device-side flags, which initView then replaces with the
        // phone-side set; the rule's weeks array needs at least seven entries.
        System.arraycopy(mIfttt.mStartEairTimeInfo.weeks, 0, mWeeks, 0, 7);
        // Views must be found before listeners are attached and before initView fills them from
        // mIfttt.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mSetWeekLayout = (LinearLayout)findViewById(R.id.set_weeks_layout);
        mTimeLayout = (LinearLayout) findViewById(R.id.time_layout);
        mStartTime = (TextView) findViewById(R.id.start_time);
        mEndTime = (TextView) findViewById(R.id.end_time);
        mWeekTime = (TextView)findViewById(R.id.weeks);
        mTimeEnableBox = (CheckBox) findViewById(R.id.btn_time_enable);
    }

    private void setListener() {
        mTimeEnableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the visibility changes here; timeEnable in the rule is written when Save is
                // pressed.
                if(isChecked) {
                    mTimeLayout.setVisibility(View.VISIBLE);
                }else{
                    mTimeLayout.setVisibility(View.GONE);
                }
            }
        });
        mTimeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(A1SetTimeActivity.this, SelectHourActivity.class);
                // Sends the displayed phone-side times; the picker returns new ones in
                // onActivityResult under request code 1.
                intent.putExtra("INTENT_ACTION", true);
                intent.putExtra("INTENT_START_TIME", mStartTime.getText().toString());
                intent.putExtra("INTENT_END_TIME", mEndTime.getText().toString());
                startActivityForResult(intent, 1);
            }
        });

        mSetWeekLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The weekday picker opens only while time is enabled, and it gets the flags as a
                // list of day numbers 1 to 7.
                if(mTimeEnableBox.isChecked()){
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_ARRAY", weeksArrayToList(mWeeks));
                    intent.setClass(A1SetTimeActivity.this, SelectWeeksActivity.class);
                    startActivityForResult(intent, 2);
                }
            }
        });


        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color),
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                        // The checkbox state becomes timeEnable, 1 or 0.
                        if(mTimeEnableBox.isChecked()){
                            mIfttt.timeEnable = 1;
                        }else{
                            mIfttt.timeEnable = 0;
                        }

                        try {
                            // Turns the displayed "h:m" text back into device time: hour and
                            // minute to millis, plus the time difference, then index 3 and index 4
                            // of the date array as hour and minute. Bad text throws, and the
                            // exception is dropped, so the rule keeps its earlier values, or only
                            // the new start if the end fails.
                            String[] start = mStartTime.getText().toString().split(":");
                            mStart = BLDateUtils.dateToMillis(Integer.parseInt(start[0]), Integer.parseInt(start[1]), 0) + mDeviceInfo.getTimeDiff();
                            int[] startInt = BLDateUtils.millsToDateArray(mStart);
                            mIfttt.mStartEairTimeInfo.hour = startInt[3];
                            mIfttt.mStartEairTimeInfo.minute = startInt[4];

                            String[] end = mEndTime.getText().toString().split(":");
                            mEnd = BLDateUtils.dateToMillis(Integer.parseInt(end[0]), Integer.parseInt(end[1]), 0) + mDeviceInfo.getTimeDiff();
                            int[] endInt = BLDateUtils.millsToDateArray(mEnd);
                            mIfttt.mEndEairTimeInfo.hour = endInt[3];
                            mIfttt.mEndEairTimeInfo.minute = endInt[4];
                        } catch (Exception e) {}

                        // Weeks are not recalculated here; onActivityResult already wrote them
                        // whenever the times or days changed.
                        Intent data = new Intent();
                        data.putExtra("INTENT_OBJECT" , mIfttt);
                        setResult(Activity.RESULT_OK, data);
                        back();
                    }
                });
    }

    // Day 7 (Sunday) is stored at index 0
    private int[] weeksListToArray(ArrayList<Integer> weeks) {
        // Turns day numbers into flags, for example [1, 7] gives index 1 = 1 and index 0 = 1;
        // duplicate numbers only set a flag again, and each number must be between 1 and 7.
        int[] weekResult = new int[7];
        for (int i = 0; i < weeks.size(); i++) {
            if (weeks.get(i) == 7) {
                weekResult[0] = 1;
            } else {
                weekResult[weeks.get(i)] = 1;
            }
        }
        return weekResult;
    }

    private ArrayList<Integer> weeksArrayToList(int[] weeks) {
        // Inverse of weeksListToArray, in index order: flags {1,0,0,0,0,0,1} give [7, 6].
        ArrayList<Integer> weeksList = new ArrayList<Integer>();
        for (int i = 0; i < 7; i++) {
            if (weeks[i] == 1) {
                if (i == 0) {
                    weeksList.add(7);
                } else {
                    weeksList.add(i);
                }
            }
        }
        return weeksList;
    }

    private void initView() {

        // Sets the checkbox and the layout visibility together so they start in agreement.
        if(mIfttt.timeEnable == 1){
            mTimeLayout.setVisibility(View.VISIBLE);
            mTimeEnableBox.setChecked(true);
        }else{
            mTimeLayout.setVisibility(View.GONE);
            mTimeEnableBox.setChecked(false);
        }

        // Device to phone: subtracts the time difference before reading hour and minute back, so
        // with a one-hour difference a device 08:30 shows as 07:30.
        mStart = BLDateUtils.dateToMillis(mIfttt.mStartEairTimeInfo.hour, mIfttt.mStartEairTimeInfo.minute, 0) - mDeviceInfo.getTimeDiff();
        int[] startH = BLDateUtils.millsToDateArray(mStart);
        mStartTime.setText(BLDateUtils.toTime(startH[3], startH[4]));
        mEnd = BLDateUtils.dateToMillis(mIfttt.mEndEairTimeInfo.hour, mIfttt.mEndEairTimeInfo.minute, 0) - mDeviceInfo.getTimeDiff();
        int[] endH = BLDateUtils.millsToDateArray(mEnd);
        mEndTime.setText(BLDateUtils.toTime(endH[3], endH[4]));

        // getDiffDay compares the device start with the phone start; when the subtraction crosses
        // midnight, the device weekday flags are shifted by that many days into phone-side mWeeks.
        mWeeks = BLDateUtils.getNewWeeksFromDeviceToPhone(mIfttt.mStartEairTimeInfo.weeks, BLDateUtils.getDiffDay(BLDateUtils.dateToMillis(mIfttt.mStartEairTimeInfo.hour, mIfttt.mStartEairTimeInfo.minute, 0), mStart));
        // Keep mStart in device time, as the time result sets it, for later weekday conversions.
        mStart = BLDateUtils.dateToMillis(startH[3], startH[4], 0) + mDeviceInfo.getTimeDiff();
        // The label is built from the phone-side flags.
        mWeekTime.setText(getweeks(mWeeks));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled pickers leave the screen and the rule unchanged.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 1){
                String startTime = data.getStringExtra("INTENT_START_TIME");
                String endTime = data.getStringExtra("INTENT_END_TIME");
                // The returned text is shown as it is, then converted to device time the same way
                // the save handler does it.
                mStartTime.setText(startTime);
                mEndTime.setText(endTime);

                try {
                    String[] start = startTime.split(":");
                    mStart = BLDateUtils.dateToMillis(Integer.parseInt(start[0]), Integer.parseInt(start[1]), 0) + mDeviceInfo.getTimeDiff();
                    int[] startInt = BLDateUtils.millsToDateArray(mStart);
                    mIfttt.mStartEairTimeInfo.hour = startInt[3];
                    mIfttt.mStartEairTimeInfo.minute = startInt[4];

                    String[] end = endTime.split(":");
                    mEnd = BLDateUtils.dateToMillis(Integer.parseInt(end[0]), Integer.parseInt(end[1]), 0) + mDeviceInfo.getTimeDiff();
                    int[] endInt = BLDateUtils.millsToDateArray(mEnd);
                    mIfttt.mEndEairTimeInfo.hour = endInt[3];
                    mIfttt.mEndEairTimeInfo.minute = endInt[4];
                } catch (Exception e) {}

                // Device-side weeks come from phone-side mWeeks shifted by the day difference
                // between the device start and now; start and end share this one array instance.
                int[] newWeeks = BLDateUtils.getNewWeeksFromPhoneToDevice(mWeeks, BLDateUtils.getDiffDay(mStart, System.currentTimeMillis()));
                mIfttt.mStartEairTimeInfo.weeks = newWeeks;
                mIfttt.mEndEairTimeInfo.weeks = newWeeks;
            }else if(requestCode == 2){
                // The picker must return a list, since weeksListToArray iterates it directly.
                ArrayList<Integer> week = data.getIntegerArrayListExtra("INTENT_ARRAY");
                mWeeks = weeksListToArray(week);
                mWeekTime.setText(getweeks(mWeeks));

                // Uses mStart as initView or the last time pick left it.
                int[] newWeeks = BLDateUtils.getNewWeeksFromPhoneToDevice(mWeeks, BLDateUtils.getDiffDay(mStart, System.currentTimeMillis()));
                mIfttt.mStartEairTimeInfo.weeks = newWeeks;
                mIfttt.mEndEairTimeInfo.weeks = newWeeks;
            }
        }
    }

    private String getweeks(int[] weeks) {
        // Joins the selected labels with commas: no flags gives "execute only once", all seven
        // gives "every day", and {0,1,0,1,0,0,0} gives labels 1 and 3 with the trailing comma
        // removed.
        StringBuffer sb = new StringBuffer();
        boolean isEveryDay = true;
        for (int i = 0; i < weeks.length; i++) {
            if (weeks[i] == 1) {
                sb.append(mWeeksDay[i]).append(",");
            } else {
                isEveryDay = false;
            }
        }
        if (TextUtils.isEmpty(sb)) {
            return getString(R.string.str_common_execute_only_once);
        }
        if (isEveryDay) {
            return getString(R.string.str_statistics_everyday);
        } else {
            return sb.toString().substring(0, sb.toString().lastIndexOf(","));
        }
    }
}
