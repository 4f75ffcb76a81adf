/*
 * Lets the user pick a keep-time as hours and minutes and returns it to the caller in
 * milliseconds. onCreate reads the incoming duration from the INTENT_DATA extra, initPicker splits
 * it into mHour and mMin and loads the two pickers, and the picker listeners keep those two fields
 * current. The confirm button converts them back to milliseconds and finishes with RESULT_OK. The
 * hour picker tops out at 24, and at that hour the minute picker is pinned to 0.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.BLNumberPicker;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class KeepTimeSelectActivity extends TitleActivity {

    private NumberPicker mHourPicker;

    private Button       mBtnSure;

    private int          mHour;

    private int          mMin;

    private BLNumberPicker mMinPicker;

    private int          mKeepTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keep_time_select_layout);
        // Incoming duration in milliseconds; 0 when the extra is absent, which leaves both pickers
        // at zero.
        mKeepTime = getIntent().getIntExtra("INTENT_DATA", 0);
        findView();
        initView();
        setListener();
    }

    private void initView() {
        this.setBackWhiteVisible();
        this.setTitle(getString(R.string.str_keep_time));

        initPicker();
    }

    private void findView() {
        mHourPicker = (NumberPicker) findViewById(R.id.hour_picker);
        mMinPicker = (BLNumberPicker) findViewById(R.id.min_picker);
        mBtnSure = (Button) findViewById(R.id.btn_sure);
    }

    private void setListener() {

        mBtnSure.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                // Example: 1 hour and 30 minutes gives 3600000 + 1800000 = 5400000 ms.
                mKeepTime = (mHour * 60 * 60 * 1000) + (mMin * 60 * 1000);
                intent.putExtra("INTENT_DATA", mKeepTime);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                mHour = picker.getValue();
                // At 24 hours the minute range collapses to 0..0, and mMin is cleared here
                // directly because otherwise only the minute listener writes it.
                if (picker.getValue() == 24) {
                    mMinPicker.setMaxValue(0);
                    mMinPicker.setMinValue(0);
                    mMinPicker.setValue(0);
                    mMin = 0;
                } else {
                    mMinPicker.setMinValue(0);
                    mMinPicker.setMaxValue(59);

                }
            }
        });

        mMinPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                mMin = picker.getValue();
            }
        });
    }

    private void initPicker() {
        if (mKeepTime >= 3600) {
            // Example: 5400000 ms is 5400 s, giving hour 5400 / 3600 = 1 and minute (5400 % 3600)
            // / 60 = 30.
            mHour = (mKeepTime / 1000) / 3600;
            mMin = ((mKeepTime / 1000) % 3600) / 60;
        } else {
            mHour = 0;
            mMin = (mKeepTime / 1000) / 60;
        }
        mHourPicker.setMaxValue(24);
        mHourPicker.setMinValue(0);
        mHourPicker.setValue(mHour);

        // The minute range depends on the restored hour, so it is set only after the hour picker
        // has its value.
        if (mHourPicker.getValue() != 24) {
            mMinPicker.setMinValue(0);
            mMinPicker.setMaxValue(59);
            mMinPicker.setValue(mMin);
        } else {
            mMinPicker.setMinValue(0);
            mMinPicker.setMaxValue(0);
            mMinPicker.setValue(0);
        }

        // Blocking descendant focus keeps each picker's inner text field from taking focus and
        // opening the soft keyboard.
        mMinPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }
}
