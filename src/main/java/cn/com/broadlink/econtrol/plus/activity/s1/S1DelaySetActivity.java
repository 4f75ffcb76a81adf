/*
 * Edits the hold-time settings of an S1CloudIftttInfo received under INTENT_ACTION and sends it
 * back under the same key. A checkbox switches the feature on and off and shows or hides the time
 * picker. On save, the enable flag and the hour and minute are written into the same object before
 * it is returned with RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudIftttInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class S1DelaySetActivity extends TitleActivity {

    private CheckBox     mDelayEnableBox;
    private LinearLayout mTimeLayout;
    private TimePicker   mTimePicker;

    /**
     * Received from the caller and returned to it; onCreate reads it before initView, which
     * expects it to be non-null.
     */
    private S1CloudIftttInfo mIfttt;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_delay_set_layout);
        setTitle(R.string.str_s1_set_keep_time);
        setBackWhiteVisible();
        mIfttt = (S1CloudIftttInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        findView();
        // The listener is attached before initView calls setChecked, so a change of the stored
        // state also updates the layout.
        setListener();
        // Blocking descendant focus keeps the picker's inner text fields from taking focus, so
        // values are changed by scrolling.
        mTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // The 24-hour view is set before the stored hour is applied, so an hour from 0 to 23 shows
        // without an AM/PM split.
        mTimePicker.setIs24HourView(true);
        initView();
    }

    private void findView() {
        mDelayEnableBox = (CheckBox) findViewById(R.id.btn_delay_enable);
        mTimeLayout = (LinearLayout) findViewById(R.id.time_layout);
        mTimePicker = (TimePicker) findViewById(R.id.time_picker);
    }

    private void setListener() {
        mDelayEnableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mTimeLayout.setVisibility(View.VISIBLE);
                } else {
                    mTimeLayout.setVisibility(View.GONE);
                }
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_white), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
            	// The enable flag is stored as 1 for checked and 0 for unchecked.
            	mIfttt.setKeepEnable(mDelayEnableBox.isChecked() ? 1 : 0);
	            if (mDelayEnableBox.isChecked()) {
	            	mIfttt.setKeepHour(mTimePicker.getCurrentHour());
	            	mIfttt.setKeepMin(mTimePicker.getCurrentMinute());
	            } else {
	            	// With the feature off, the hour and minute are reset to 0 instead of keeping
	            	// the picker's values.
	            	mIfttt.setKeepHour(0);
	            	mIfttt.setKeepMin(0);
	            }    
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mIfttt);
                setResult(RESULT_OK, intent);
                back();
            }
        });
    }

    private void initView() {
    	mDelayEnableBox.setChecked(mIfttt.getKeepEnable()==1);
    	// Visibility is also set here because setChecked fires the listener only when the state
    	// actually changes.
    	if(mDelayEnableBox.isChecked()){
    		mTimeLayout.setVisibility(View.VISIBLE);
    	} else {
    		mTimeLayout.setVisibility(View.GONE);
    	}
    	// The stored hour and minute are loaded even while the picker is hidden, so turning the
    	// feature on shows the saved time.
    	mTimePicker.setCurrentHour(mIfttt.getKeepHour());
    	mTimePicker.setCurrentMinute(mIfttt.getKeepMin());
    }
}
