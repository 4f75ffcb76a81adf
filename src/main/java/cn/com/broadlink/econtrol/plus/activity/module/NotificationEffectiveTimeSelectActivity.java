/*
 * Lets the user choose an hourly window in which a notification is active, plus the weekdays it
 * repeats on, and returns both to the caller. The window string, repeat-day string and template
 * name arrive as intent extras. initPicker parses the window into the start and end pickers,
 * setTimeShow renders the current window and setSelfDefineTime renders the day set. Changing the
 * start picker raises the end picker's minimum so the end stays after the start. Tapping the
 * repeat row opens ReinventActivity, whose result replaces mReinventTime, and the confirm button
 * returns the start hour, end hour and day string.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.BLNumberPicker;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class NotificationEffectiveTimeSelectActivity extends TitleActivity {

    private TextView       mTimeTip;
    private TextView       mTimeShow;
    private NumberPicker mStartPicker;
    private BLNumberPicker mEndPicker;
    private LinearLayout   mReinventLayout;
    private TextView       mReinventTimeView;
    private Button         mBtnSure;

    /**
     * Window string in the form start-end, for example 08:00:00-18:00:00; it is parsed only when
     * it contains a dash.
     */
    private String         mEffectiveTime;
    /**
     * Repeat days as a string of digits 1 to 7, where 1 is Monday and 7 is Sunday; sent to and
     * received back from ReinventActivity and returned on confirm.
     */
    private String         mReinventTime;
    private String         mTemplateName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_effective_time_select_layout);
        mEffectiveTime = getIntent().getStringExtra("INTENT_DATA");
        mReinventTime = getIntent().getStringExtra("INTENT_VALUE");
        mTemplateName = getIntent().getStringExtra("INTENT_NAME");

        findView();
        initView();
        setListener();
    }

    private void findView() {
        mTimeTip = (TextView) findViewById(R.id.time_tip);
        mTimeShow = (TextView) findViewById(R.id.time_show);
        mStartPicker = (NumberPicker) findViewById(R.id.start_picker);
        mEndPicker = (BLNumberPicker) findViewById(R.id.end_picker);
        mReinventLayout = (LinearLayout) findViewById(R.id.reinvent_layout);
        mReinventTimeView = (TextView) findViewById(R.id.reinvent_time);
        mBtnSure = (Button) findViewById(R.id.btn_sure);
    }

    private void initView() {
        this.setBackWhiteVisible();
        this.setTitle(getString(R.string.str_condition_effective_time));
        initPicker();
        setTimeShow();
        setSelfDefineTime();
        // The tip is a format string filled with the template name passed in INTENT_NAME.
        mTimeTip.setText(getString(R.string.str_notification_set_time_tip, mTemplateName));
    }

    private void setTimeShow() {
        // Start 0 with end 24 covers the whole day and shows the all-day label; otherwise, for
        // example start 9 and end 18, the text reads 9:00 - 18:00.
        if (mStartPicker.getValue() == 0 && mEndPicker.getValue() == 24) {
            mTimeShow.setText(getString(R.string.str_all_day));
        } else {
            mTimeShow.setText(mStartPicker.getValue() + ":00 - " + mEndPicker.getValue() + ":00");
        }
    }

    private void setSelfDefineTime() {
        // A null or empty day string leaves the row text as the layout set it.
        if (TextUtils.isEmpty(mReinventTime)) {
            return;
        }

        // The three preset strings must match exactly; any other string falls through to per-day
        // names, so 7654321 would be listed day by day.
        if (mReinventTime.equals("1234567")) {
            mReinventTimeView.setText(getString(R.string.every_day));
        } else if (mReinventTime.equals("12345")) {
            mReinventTimeView.setText(getString(R.string.str_work_day));
        } else if (mReinventTime.equals("67")) {
            mReinventTimeView.setText(getString(R.string.str_weekend));
        } else {
            // Each digit present adds its weekday name in Monday-to-Sunday order, with 、 before
            // every name after the first; for example 135 yields Monday、Wednesday、Friday. Order
            // and repeated digits in the string do not matter because only contains is tested.
            String shortName = "";
            if (mReinventTime.contains("1")) {
                shortName = shortName + getString(R.string.str_common_monday);
            }

            if (mReinventTime.contains("2")) {
                if (TextUtils.isEmpty(shortName)) {
                    shortName = shortName + getString(R.string.str_common_tuesday);
                } else {
                    shortName = shortName + "、" + getString(R.string.str_common_tuesday);
                }
            }

            if (mReinventTime.contains("3")) {
                if (TextUtils.isEmpty(shortName)) {
                    shortName = shortName + getString(R.string.str_common_wednesday);
                } else {
                    shortName = shortName + "、" + getString(R.string.str_common_wednesday);
                }
            }

            if (mReinventTime.contains("4")) {
                if (TextUtils.isEmpty(shortName)) {
                    shortName = shortName + getString(R.string.str_common_thursday);
                } else {
                    shortName = shortName + "、" + getString(R.string.str_common_thursday);
                }
            }

            if (mReinventTime.contains("5")) {
                if (TextUtils.isEmpty(shortName)) {
                    shortName = shortName + getString(R.string.str_common_friday);
                } else {
                    shortName = shortName + "、" + getString(R.string.str_common_friday);
                }
            }

            if (mReinventTime.contains("6")) {
                if (TextUtils.isEmpty(shortName)) {
                    shortName = shortName + getString(R.string.str_common_saturday);
                } else {
                    shortName = shortName + "、" + getString(R.string.str_common_saturday);
                }
            }

            if (mReinventTime.contains("7")) {
                if (TextUtils.isEmpty(shortName)) {
                    shortName = shortName + getString(R.string.str_common_sunday);
                } else {
                    shortName = shortName + "、" + getString(R.string.str_common_sunday);
                }
            }

            mReinventTimeView.setText(shortName);

        }
    }

    private void initPicker() {
        mStartPicker.setMinValue(0);
        mStartPicker.setMaxValue(23);
        mEndPicker.setMinValue(0);
        mEndPicker.setMaxValue(24);
        // With no window supplied both pickers start at 0.
        if (!TextUtils.isEmpty(mEffectiveTime)) {
            if (mEffectiveTime.indexOf("-") > -1) {
                String[] interval = mEffectiveTime.split("-");

                String start = interval[0];
                // A leading zero on the start hour is stripped: 08:00:00 splits into 08, 00, 00,
                // and characters 1 to 2 of 08 give 8, rebuilt as 8:00:00.
                if (interval[0].startsWith("0")) {
                    String[] startParts = interval[0].split(":");
                    start = startParts[0].substring(1, startParts[1].length()) + ":00:00";
                }
                String end = interval[1];
                // Only whole-hour times are applied; if either side lacks :00:00 the pickers keep
                // their defaults. For 8:00:00 and 18:00:00 the start becomes 8, the end minimum 9
                // and the end 18.
                if (start.indexOf(":00:00") > -1 && end.indexOf(":00:00") > -1) {

                    int startH = Integer.parseInt(start.substring(0, start.indexOf(":00:00")));

                    int endH = Integer.parseInt(end.substring(0, end.indexOf(":00:00")));

                    mStartPicker.setValue(startH);
                    // The end minimum is raised before the end value is set, keeping the end at
                    // least one hour after the start.
                    mEndPicker.setMinValue(startH + 1);
                    mEndPicker.setValue(endH);
                }
            }
        } else {
            mStartPicker.setValue(0);
            mEndPicker.setValue(0);
        }

        mStartPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mEndPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    private void setListener() {

        mStartPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {

                // The end range is reset to start+1..24 on every change, so the end can never
                // equal or precede the start; for start 23 only 24 remains.
                mEndPicker.setMinValue(picker.getValue() + 1);
                mEndPicker.setMaxValue(24);
                setTimeShow();
            }
        });

        mEndPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                setTimeShow();
            }
        });

        mReinventLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DATA", mReinventTime);
                intent.setClass(NotificationEffectiveTimeSelectActivity.this, ReinventActivity.class);
                // Request code 1 is matched in onActivityResult to pick up the edited day string.
                startActivityForResult(intent, 1);
            }
        });

        mBtnSure.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Both hours are returned as plain integers from 0 to 24, not in the incoming
                // string format.
                int effectiveStartTime = mStartPicker.getValue();
                int effectiveEndTime = mEndPicker.getValue();
                Intent intent = new Intent();
                intent.putExtra("INTENT_START_TIME", effectiveStartTime);
                intent.putExtra("INTENT_END_TIME", effectiveEndTime);
                intent.putExtra("INTENT_VALUE", mReinventTime);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The new day string is shown at once and kept in mReinventTime so the confirm button
        // returns it.
        if (requestCode == 1 && data != null) {
            mReinventTime = data.getStringExtra("INTENT_DATA");
            setSelfDefineTime();
        }
    }
}
