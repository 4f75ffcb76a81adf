/*
 * Shows the seven weekdays as a list the user ticks on and off, then returns the ticked day
 * numbers as the "INTENT_ARRAY" extra with RESULT_OK, with 1 for Monday through 7 for Sunday. The
 * starting selection comes from the launching intent. Each tap toggles one day in mWeeks, redraws
 * the list and updates the confirm button. The adapter reads mWeeks and mWeeksName directly, so
 * both are set up in onCreate before the adapter is attached. Confirm stays disabled while no day
 * is ticked.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;

public class RMTimerSelectWeeksActivity extends TitleActivity {

    private ListView    mLVWeeks;
    private Button      mBtnConfirm;

    /**
     * Days are kept in the order they were ticked, not sorted, and the caller labels its custom
     * row in that order.
     */
    private ArrayList<Integer> mWeeks = new ArrayList<Integer>(); // 1-mon,...,7-sun
    private String[]           mWeeksName;

    private WeeksAdapter       mAdapter;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.rm_timer_select_weeks_layout );
        setBackWhiteVisible();
        setTitle( R.string.str_devices_button_self_defination );

        mWeeksName = new String[] { getString( R.string.str_common_monday_fullname ),
                getString( R.string.str_common_tuesday_fullname ),
                getString( R.string.str_common_wednesday_fullname ),
                getString( R.string.str_common_thursday_fullname ),
                getString( R.string.str_common_friday_fullname ),
                getString( R.string.str_common_saturday_fullname ),
                getString( R.string.str_common_sunday_fullname ) };

        // The views must be found before listeners are set and before initView attaches the
        // adapter and sets the button state.
        initData();
        findView();
        setListener();
        initView();
    }

    private void initData() {
        ArrayList<Integer> weeks = getIntent().getIntegerArrayListExtra( "INTENT_ARRAY" );
        if ( weeks != null ) {
            mWeeks = weeks;
        }
    }

    private void findView() {
        mBtnConfirm = (Button) findViewById( R.id.btn_confirm );
        mLVWeeks = (ListView) findViewById( R.id.lv_weeks );
    }

    private void setListener() {
        mLVWeeks.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // Row position 0 is Monday, so the day number is position + 1.
                Integer day = position + 1;
                if ( mWeeks.contains( day ) ) {
                    // Because day is an Integer, this removes the matching value rather than the
                    // element at that index. Tapping Sunday removes the value 7, not the eighth
                    // entry.
                    mWeeks.remove( day );
                } else {
                    mWeeks.add( day );
                }

                // The list is redrawn so the tick marks follow the changed selection.
                mAdapter.notifyDataSetChanged();
                // The button state is rechecked because this tap may have emptied or filled the
                // selection.
                initConfirmBtn();
            }
        } );

        mBtnConfirm.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                toTimerActivity();
            }
        } );
    }

    private void initView() {
        mAdapter = new WeeksAdapter();
        mLVWeeks.setAdapter( mAdapter );
        initConfirmBtn();
    }

    private void initConfirmBtn() {
        // With nothing ticked, the button is greyed and disabled, so confirm cannot return an
        // empty list.
        if ( mWeeks.size() == 0 ) {
            mBtnConfirm.setBackgroundColor( Color.parseColor( "#BFBFBF" ) );
            mBtnConfirm.setEnabled( false );
        } else {
            mBtnConfirm.setBackgroundColor( Color.parseColor( "#FFAA00" ) );
            mBtnConfirm.setEnabled( true );
        }
    }

    /**
     * Uses the same extra key and result code that RMTimerRepeatSetActivity reads in
     * onActivityResult.
     */
    private void toTimerActivity() {
        Intent intent = new Intent();
        intent.putExtra( "INTENT_ARRAY", mWeeks );
        setResult( RESULT_OK, intent );
        back();
    }

    private class WeeksAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One row per day name, so positions run from 0 to 6.
            return mWeeksName.length;
        }

        @Override
        public String getItem( int position ) {
            return mWeeksName[position];
        }

        @Override
        public long getItemId( int position ) {
            return position;
        }

        @Override
        public View getView( int position , View convertView, ViewGroup parent ) {
            ViewHolder holder;
            // Rows are recycled, and the holder caches the two child views so they are looked up
            // only once per inflated row.
            if ( convertView == null ) {
                convertView = getLayoutInflater().inflate( R.layout.rm_timer_select_weeks_item, parent, false );
                holder = new ViewHolder();
                holder.mTVName = (TextView) convertView.findViewById( R.id.tv_name );
                holder.mIVSelect = (ImageView) convertView.findViewById( R.id.iv_select );
                convertView.setTag( holder );
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            holder.mTVName.setText( getItem( position) );
            // Tick visibility is set on every bind, including INVISIBLE, so a recycled row does
            // not keep a stale tick.
            if ( mWeeks.contains( position + 1 ) ) {
                holder.mIVSelect.setVisibility( View.VISIBLE );
            } else {
                holder.mIVSelect.setVisibility( View.INVISIBLE );
            }

            return convertView;
        }

        class ViewHolder {
            TextView  mTVName;
            ImageView mIVSelect;
        }
    }
}
