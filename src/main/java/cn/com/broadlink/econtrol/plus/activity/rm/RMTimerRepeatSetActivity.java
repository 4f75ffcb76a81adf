/*
 * Lets the user choose how a timer repeats and hands the choice back to the caller as a list of
 * day numbers under the "INTENT_ARRAY" extra, with 1 for Monday through 7 for Sunday. The incoming
 * list is read from the launching intent, and one of five rows is marked to match it. Tapping one
 * of the four preset rows rewrites the list and returns it at once. The custom row instead opens
 * RMTimerSelectWeeksActivity with request code 5, and the list is returned only after that screen
 * reports RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;

public class RMTimerRepeatSetActivity extends TitleActivity {

    private LinearLayout mLLOnce;
    private LinearLayout mLLEveryday;
    private LinearLayout mLLWorkday;
    private LinearLayout mLLWeekend;
    private LinearLayout mLLCustom;

    private ImageView mIVOnce;
    private ImageView mIVEveryday;
    private ImageView mIVWorkday;
    private ImageView mIVWeekend;
    private ImageView mIVCustom;

    private TextView mTVCustom;

    /**
     * Shared by all handlers and by initView. An empty list is shown as the once row.
     */
    private ArrayList<Integer> mWeeks = new ArrayList<Integer>(); // 1-mon,...,7-sun
    /**
     * Index day - 1 gives the display name, so day 1 maps to the Monday string at index 0.
     */
    private String[]           mWeeksName;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.rm_timer_repeat_set_layout );
        setBackWhiteVisible();
        setTitle( R.string.str_reinvent );

        // Filled before initView runs, because initView reads it to label a custom selection.
        mWeeksName = new String[] { getString( R.string.str_common_monday_fullname ),
                getString( R.string.str_common_tuesday_fullname ),
                getString( R.string.str_common_wednesday_fullname ),
                getString( R.string.str_common_thursday_fullname ),
                getString( R.string.str_common_friday_fullname ),
                getString( R.string.str_common_saturday_fullname ),
                getString( R.string.str_common_sunday_fullname ) };

        // findView must run before setListener and initView, which use the found views. initData
        // must run before initView so the mark reflects the passed-in days.
        initData();
        findView();
        setListener();
        initView();
    }

    private void initData() {
        ArrayList<Integer> weeks = getIntent().getIntegerArrayListExtra( "INTENT_ARRAY" );
        if ( weeks != null ) {
            // A missing extra keeps the empty list, which displays as once.
            mWeeks = weeks;
        }
    }

    private void findView() {
        mLLOnce = (LinearLayout) findViewById( R.id.ll_once );
        mLLEveryday = (LinearLayout) findViewById( R.id.ll_everyday );
        mLLWorkday = (LinearLayout) findViewById( R.id.ll_workday );
        mLLWeekend = (LinearLayout) findViewById( R.id.ll_weekend );
        mLLCustom = (LinearLayout) findViewById( R.id.ll_custom );

        mIVOnce = (ImageView) findViewById( R.id.iv_once );
        mIVEveryday = (ImageView) findViewById( R.id.iv_everyday );
        mIVWorkday = (ImageView) findViewById( R.id.iv_workday );
        mIVWeekend = (ImageView) findViewById( R.id.iv_weekend );
        mIVCustom = (ImageView) findViewById( R.id.iv_custom );

        mTVCustom = (TextView) findViewById( R.id.tv_custom );
    }

    private void setListener() {
        mLLOnce.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                // Every preset clears the list first, so days from the previous selection do not
                // linger.
                mWeeks.clear();
                toTimerActivity();
            }
        } );

        mLLEveryday.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                mWeeks.clear();
                mWeeks.add( 1 );
                mWeeks.add( 2 );
                mWeeks.add( 3 );
                mWeeks.add( 4 );
                mWeeks.add( 5 );
                mWeeks.add( 6 );
                mWeeks.add( 7 );
                toTimerActivity();
            }
        } );

        mLLWorkday.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                mWeeks.clear();
                mWeeks.add( 1 );
                mWeeks.add( 2 );
                mWeeks.add( 3 );
                mWeeks.add( 4 );
                mWeeks.add( 5 );
                toTimerActivity();
            }
        } );

        mLLWeekend.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                mWeeks.clear();
                mWeeks.add( 6 );
                mWeeks.add( 7 );
                toTimerActivity();
            }
        } );

        mLLCustom.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                Intent intent = new Intent( RMTimerRepeatSetActivity.this, RMTimerSelectWeeksActivity.class );
                // The current days are passed along so the picker opens with them already ticked.
                intent.putExtra( "INTENT_ARRAY", mWeeks );
                // Request code 5 must match the check in onActivityResult, or the picked days are
                // ignored.
                startActivityForResult( intent, 5 );
            }
        } );
    }

    /**
     * Exactly one mark is shown, chosen by the first test that matches. For example, [1,2,3,4,5]
     * marks workday, [7,6] marks weekend and [1,3] falls through to custom.
     */
    private void initView() {
        if ( mWeeks.size() == 0 ) {
            mIVOnce.setVisibility( View.VISIBLE );
        } else if ( mWeeks.size() == 7 ) {
            mIVEveryday.setVisibility( View.VISIBLE );
        } else if ( mWeeks.size() == 5 && !mWeeks.contains( 6 ) && !mWeeks.contains( 7 ) ) {
            mIVWorkday.setVisibility( View.VISIBLE );
        } else if ( mWeeks.size() == 2 && mWeeks.contains( 6 ) && mWeeks.contains( 7 ) ) {
            mIVWeekend.setVisibility( View.VISIBLE );
        } else {
            mIVCustom.setVisibility( View.VISIBLE );
            StringBuilder sb = new StringBuilder();
            // Names follow the list's own order. For example, [3,1] gives "Wednesday,Monday," and
            // the trailing comma is then removed by deleteCharAt.
            for ( Integer day : mWeeks ) {
                sb.append( mWeeksName[day - 1] );
                sb.append( "," );
            }
            sb.deleteCharAt( sb.length() - 1 );
            mTVCustom.setText( sb );
        }
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        
        // If the picker returns any other result, nothing happens and this screen keeps its old
        // selection.
        if( requestCode == 5 && resultCode == RESULT_OK ) {
            ArrayList<Integer> weeks = data.getIntegerArrayListExtra( "INTENT_ARRAY" );
            if( weeks != null ) {
                mWeeks = weeks;
            }
            
            // Once the picker confirms, its days go straight back to the caller without this
            // screen being redrawn.
            toTimerActivity();
        }
    }

    /**
     * Every row choice ends here, storing the list in the result with RESULT_OK and then calling
     * back().
     */
    private void toTimerActivity() {
        Intent intent = new Intent();
        intent.putExtra( "INTENT_ARRAY", mWeeks );
        setResult( RESULT_OK, intent );
        back();
    }
}
