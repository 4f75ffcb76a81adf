/*
 * Lets the user pick a daily time window with two pickers and returns it as "HH:mm:00-HH:mm:00"
 * with the list position it was opened for. onCreate reads any existing window and the position,
 * then loads the pickers. It then wires listeners that copy each picker change into four hour and
 * minute fields. Save checks those fields and formats them into the result.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.BLTimerPicker;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class LinkageConditionTimeSelectActivity extends TitleActivity {

    private BLTimerPicker                   mFromTimeView;

    private BLTimerPicker                   mToTimeView;

    private String                          mTimeStr;

    private int                             mPosition;
    
    /**
     * The window defaults to 00:00 through 23:59 when no value is passed or the value cannot be
     * parsed.
     */
    private int                             mStartHour = 0;

    private int                             mStartMin = 0;
    
    private int                             mEndHour = 23;

    private int                             mEndMin = 59;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.linkage_condition_time_select_layout );

        setTitle( R.string.str_time );

        setBackWhiteVisible();

        mTimeStr = getIntent().getStringExtra( "INTENT_VALUE" );
        // -1 when absent, and returned unchanged with the result.
        mPosition = getIntent().getIntExtra( "INTENT_POSITION", -1 );
        findView();
        initDataView();
        setListener();

    }

    private void findView() {
        mFromTimeView = (BLTimerPicker) findViewById( R.id.form_time_view );
        mToTimeView = (BLTimerPicker) findViewById( R.id.to_time_view );
    }

    private void setListener() {
        mFromTimeView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mStartHour = hourOfDay;
                mStartMin = minute;
            }
        });
        
        mToTimeView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mEndHour = hourOfDay;
                mEndMin = minute;
            }
        });
        
        setRightWhitTextBtnOnClickListener( getString( R.string.str_common_save ), new OnSingleClickListener() {
            @Override
            public void doOnClick(View arg0) {                
                // Compares minutes since midnight; an equal start and end is allowed, but e.g.
                // 22:00 to 06:00 gives 1320 > 360 and is rejected, so a window crossing midnight
                // cannot be saved.
                if(mStartHour * 60 + mStartMin > mEndHour * 60 + mEndMin) {
                    BLCommonUtils.toastShow( LinkageConditionTimeSelectActivity.this, R.string.str_error_time_setting );
                    return;
                }
                // Seconds are always written as 00, e.g. 8:05 to 17:30 becomes
                // "08:05:00-17:30:00".
                String timeStr =  String.format("%02d:%02d:00-%02d:%02d:00", mStartHour, mStartMin, mEndHour, mEndMin);
                Intent intent = new Intent();
                intent.putExtra( "INTENT_VALUE", timeStr );
                intent.putExtra( "INTENT_POSITION", mPosition );
                setResult( RESULT_OK, intent );
                back();
            }

        } );
    }

    private void initDataView() {
        try {
            if(mTimeStr != null) {
                // Expects "HH:mm:ss-HH:mm:ss" and ignores the seconds; the fields are set one by
                // one, so a failure partway keeps the earlier ones and leaves the rest at their
                // defaults, and the exception is swallowed.
                String[] temp = mTimeStr.split("-");
                String[] dataStart = temp[0].split(":");
                String[] dataEnd = temp[1].split(":");
                mStartHour = Integer.parseInt(dataStart[0]);
                mStartMin = Integer.parseInt(dataStart[1]);
                mEndHour = Integer.parseInt(dataEnd[0]);
                mEndMin = Integer.parseInt(dataEnd[1]);
            }
        }catch(Exception e ) {
        }
        // The pickers are loaded before setListener attaches listeners, and the fields already
        // hold these values.
        mFromTimeView.setCurrentHour(mStartHour);
        mFromTimeView.setCurrentMinute(mStartMin);
        mToTimeView.setCurrentHour(mEndHour);
        mToTimeView.setCurrentMinute(mEndMin);
    }
}
