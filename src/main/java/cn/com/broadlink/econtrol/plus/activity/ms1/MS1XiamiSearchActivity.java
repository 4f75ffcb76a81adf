/*
 * Shows search results for a keyword in four tabs (songs, albums, artists, collections), swapping
 * a freshly built fragment into body_layout whenever the tab changes. onCreate reads the extras,
 * then runs findView, initData, setListener and loadPage in that order, because the later steps
 * use the views and device data set up by the earlier ones. mCurrentPage records the shown tab so
 * that tapping it again does nothing. Tapping the keyword opens the search history screen with a
 * nested intent that leads back here, and onNewIntent reloads the page with the new keyword.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.List;

public class MS1XiamiSearchActivity extends TitleActivity {

    /**
     * Bind source data and device id read from the extras and kept for subclasses; nothing in this
     * class reads them after onCreate.
     */
    protected String                  did;
    protected MS1BindSourceResult     currentBindInfo;

    private Button                    mSongButton;
    private Button                    mSpecialButton;
    private Button                    mArtistButton;
    private Button                    mOmnibusButton;
    public TextView                   mSearchView;
    public String                     mBindSourceName;

    /**
     * Tab indices; switchFragment and switchButtonImge branch on these values, and mCurrentPage
     * always holds the last one passed to switchFragment.
     */
    public final int                  SONG                = 1;
    public final int                  SPECIAL             = 2;
    public final int                  ARTIST              = 3;
    public final int                  OMNIBUS             = 4;

    /**
     * Starts at SONG, but loadPage calls switchFragment(SONG) during onCreate anyway, which sets
     * it again.
     */
    private int                       mCurrentPage        = 1;

    public BLDeviceInfo               mDeviceInfo         = null;
    public BLModuleInfo               mModuleInfo         = null;
    /**
     * Shared helper from MS1BoundUnit.getInstance, set up in initData.
     */
    protected MS1BoundUnit            mBoundUnit          = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.ms1_xiami_search_layout );
        setBackWhiteVisible();

        mBindSourceName = getIntent().getStringExtra( "INTENT_ACTION" );
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra( "INTENT_DATA" );
        did = getIntent().getStringExtra( "INTENT_ID" );

        // The same INTENT_NAME extra is both the title and the keyword that loadPage shows; an
        // empty string falls back to the generic search title.
        String name = getIntent().getStringExtra( "INTENT_NAME" );
        if ( name.equals( "" ) ) {
            setTitle( R.string.str_common_search );
        } else {
            setTitle( name );
        }

        // Order matters: listeners and loadPage touch the views findView looks up, and
        // queryDeviceModule needs mDeviceInfo, which initData sets first.
        findView();
        initData();
        setListener();
        loadPage( getIntent() );
    }

    private void initData() {

        // If no device is passed, queryDeviceModule returns at once and mModuleInfo stays null, so
        // the history intent then carries null device and module extras.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra( "INTENT_DEVICE" );
        queryDeviceModule();
        mBoundUnit = MS1BoundUnit.getInstance( this );

    }

    private void findView() {

        mSearchView = (TextView) findViewById( R.id.search_view );
        mSongButton = (Button) findViewById( R.id.btn_song );
        mSpecialButton = (Button) findViewById( R.id.btn_special );
        mArtistButton = (Button) findViewById( R.id.btn_artist );
        mOmnibusButton = (Button) findViewById( R.id.btn_omnibus );
    }

    /**
     * getIntent() still returns the first intent here, so only the keyword and the tab are
     * refreshed; the device, module and bind info stay as they were read at launch.
     */
    @Override
    protected void onNewIntent( Intent intent ) {

        super.onNewIntent( intent );
        loadPage( intent );
    }

    /**
     * Always goes back to the song tab, even if another tab was open before the new keyword
     * arrived.
     */
    private void loadPage( Intent intent ) {

        mSearchView.setText( intent.getStringExtra( "INTENT_NAME" ) );
        switchFragment( SONG );
    }

    private void setListener() {

        mSongButton.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View v ) {

                if ( mCurrentPage != SONG ) {
                    switchFragment( SONG );
                }
            }
        } );

        mSpecialButton.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View v ) {

                if ( mCurrentPage != SPECIAL ) {
                    switchFragment( SPECIAL );
                }
            }
        } );

        mArtistButton.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View v ) {

                if ( mCurrentPage != ARTIST ) {
                    switchFragment( ARTIST );
                }
            }
        } );

        mOmnibusButton.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View v ) {

                if ( mCurrentPage != OMNIBUS ) {
                    switchFragment( OMNIBUS );
                }
            }
        } );

        mSearchView.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View v ) {

                // Intent reopened from the search history page once a keyword is chosen
                Intent intent = new Intent();
                intent.putExtra( "INTENT_ACTION", mBindSourceName );
                intent.putExtra( "INTENT_MODEL", mModuleInfo );
                intent.putExtra( "INTENT_DEVICE", mDeviceInfo );
                intent.setClass( MS1XiamiSearchActivity.this, MS1XiamiSearchActivity.class );

                // The history screen gets the current keyword, a hint, and the return intent
                // nested under INTENT_ACTION; here that key holds an Intent, while in this
                // activity's own extras it holds a string.
                Intent actionIntent = new Intent();
                actionIntent.putExtra( "INTENT_NAME", mSearchView.getText().toString() );
                actionIntent.putExtra( "INTENT_HINT", getString( R.string.input_xiami_search_key ) );
                actionIntent.setClass( MS1XiamiSearchActivity.this, MS1SearcheHistoryActivity.class );
                actionIntent.putExtra( "INTENT_ACTION", intent );
                startActivity( actionIntent );
            }
        } );

    }

    /**
     * Each call builds a new fragment instance and replaces the old one without adding to the back
     * stack, so Back leaves the activity instead of stepping through tabs. An index outside 1 to 4
     * commits an empty transaction, leaves all four buttons unselected and still stores the index.
     */
    private void switchFragment( int index ) {

        switchButtonImge( index );

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        switch ( index ) {

            case SONG:
                Fragment songFragment = new SearchSongFragment();
                transaction.replace( R.id.body_layout, songFragment );
                break;

            case SPECIAL:
                Fragment specialFragment = new SearchAlbumsFragment();
                transaction.replace( R.id.body_layout, specialFragment );
                break;

            case ARTIST:
                Fragment artistFragment = new SearchArtistFragment();
                transaction.replace( R.id.body_layout, artistFragment );
                break;

            case OMNIBUS:
                Fragment omnibusFragment = new SearchCollectFragment();
                transaction.replace( R.id.body_layout, omnibusFragment );
                break;

            default:
                break;
        }

        transaction.commit();
        // Stored after the commit is queued; the click handlers compare against this value to skip
        // taps on the current tab.
        mCurrentPage = index;

    }

    /**
     * Each of the four buttons is set on every call: the selected one gets its "_pre" drawable and
     * white text, the rest their plain drawable and black text, so exactly one looks selected for
     * indices 1 to 4.
     */
    private void switchButtonImge( int index ) {

        if ( index == SONG ) {
            mSongButton.setBackgroundResource( R.drawable.ms1_btn_xiami_left_pre );
            mSongButton.setTextColor( getResources().getColor( R.color.bl_white ) );
        } else {
            mSongButton.setBackgroundResource( R.drawable.ms1_btn_xiami_left );
            mSongButton.setTextColor( getResources().getColor( R.color.ms1_text_black ) );
        }

        if ( index == SPECIAL ) {
            mSpecialButton.setBackgroundResource( R.drawable.ms1_btn_xiami_mid_pre );
            mSpecialButton.setTextColor( getResources().getColor( R.color.bl_white ) );
        } else {
            mSpecialButton.setBackgroundResource( R.drawable.ms1_btn_xiami_mid );
            mSpecialButton.setTextColor( getResources().getColor( R.color.ms1_text_black ) );
        }

        if ( index == ARTIST ) {
            mArtistButton.setBackgroundResource( R.drawable.ms1_btn_xiami_mid_pre );
            mArtistButton.setTextColor( getResources().getColor( R.color.bl_white ) );
        } else {
            mArtistButton.setBackgroundResource( R.drawable.ms1_btn_xiami_mid );
            mArtistButton.setTextColor( getResources().getColor( R.color.ms1_text_black ) );
        }

        if ( index == OMNIBUS ) {
            mOmnibusButton.setBackgroundResource( R.drawable.ms1_btn_xiami_right_pre );
            mOmnibusButton.setTextColor( getResources().getColor( R.color.bl_white ) );
        } else {
            mOmnibusButton.setBackgroundResource( R.drawable.ms1_btn_xiami_right );
            mOmnibusButton.setTextColor( getResources().getColor( R.color.ms1_text_black ) );
        }
    }

    /**
     * Uses the module passed in INTENT_MODEL if present; otherwise it takes the first module
     * stored for the device's did. On an empty result or a SQLException, mModuleInfo stays null.
     */
    private void queryDeviceModule() {

        if ( mDeviceInfo == null )
            return;

        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra( "INTENT_MODEL" );

        if ( mModuleInfo == null ) {
            try {
                BLModuleInfoDao moduleDao = new BLModuleInfoDao( getHelper() );
                List<BLModuleInfo> moduleInfoList = moduleDao.queryModuleInfoByDeviceId( mDeviceInfo.getDid() );
                // Guards get(0), which would throw on an empty list.
                if ( !moduleInfoList.isEmpty() ) {
                    mModuleInfo = moduleInfoList.get( 0 );
                }
            } catch ( SQLException e ) {
                e.printStackTrace();
            }
        }
    }

}
