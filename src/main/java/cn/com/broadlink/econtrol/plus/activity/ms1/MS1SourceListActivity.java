/*
 * Shows the music sources that can be bound to one MS1 key slot and sends each choice to the
 * screen or flow that binds it. The device, slot name, last device status and current bindings
 * arrive as intent extras. initView titles the page from the slot and shows the source already
 * bound to it, picking an icon from its URL. While the activity is resumed, a Timer polls the
 * device status and, until a firmware version is stored, the version as well, so later clicks see
 * fresh SD state and the version-gated rows. Baidu binding goes through an auth activity whose
 * token comes back in onActivityResult.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.M1QueryDeviceInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1VersionInfoResult;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MS1SourceListActivity extends TitleActivity implements View.OnClickListener {
    private RelativeLayout mXiMaLayout;
    private LinearLayout   mCurrectSourceLayout    = null;
    private RelativeLayout mNetSourceLayout        = null;
    private RelativeLayout mSDSourceLayout         = null;
    private RelativeLayout mBaiduSourceLayout      = null;
    private RelativeLayout mXiaMiLayout            = null;
    private RelativeLayout mQingTingFMLayout       = null;
    private TextView       mSelectSourceNameView   = null;
    private TextView       mCurrectSourceNameView;
    private Context        mContext                = null;
    public BLDeviceInfo    mDeviceInfo             = null;
    private Timer          mQueryMS1InfoTimer;

    /**
     * Written on the Timer thread in queryM1Info and read on the main thread in onClick; volatile
     * makes the newest status visible across the two threads. It starts as the INTENT_DATA extra.
     */
    private volatile M1QueryDeviceInfoResult mQueryDeviceInfoResult;
    /**
     * Bindings passed on to every sub-screen and to the Baidu bind alert. It is never null after
     * initData; with no INTENT_BIND_LIST extra it is an empty MS1BindSourceResult with no command
     * or map copied in.
     */
    private MS1BindSourceResult     currentBindInfo = null;
    public BLModuleInfo             mModuleInfo     = null;
    /**
     * Slot key matched against MS1Constat.SOURCE_ARRAY and against each binding's source; initData
     * overwrites it with INTENT_ACTION.
     */
    private String                  mBindSourceName = "SOURCE0";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.ms1_soure_list_layout );
        setBackWhiteVisible();
        // initData must run before initView, which reads mDeviceInfo, mBindSourceName and
        // currentBindInfo; findView must also run first, because it fills the views that initView
        // sets.
        initData();
        findView();
        initView();
    }

    private void initData() {
        mContext = this;
        mDeviceInfo = (BLDeviceInfo)getIntent().getSerializableExtra( "INTENT_DEVICE" );
        mBindSourceName = getIntent().getStringExtra( "INTENT_ACTION" );
        mQueryDeviceInfoResult = (M1QueryDeviceInfoResult)getIntent().getSerializableExtra( "INTENT_DATA" );

        M1BindSourceResult bindSourceResult = (M1BindSourceResult)getIntent().getSerializableExtra( "INTENT_BIND_LIST" );
        currentBindInfo = new MS1BindSourceResult();
        if ( bindSourceResult != null ) {
            currentBindInfo.setCommand( bindSourceResult.getCommand() );
            currentBindInfo.setMap( bindSourceResult.getMap() );
        }
    }

    private void initView() {

        // The stored firmware version is a packed number (see queryMS1LocalVersion). At 71 or
        // above the QingTing FM row is shown; otherwise it is hidden.
        if ( AppContents.getSettingInfo().ms1FwVersion( mDeviceInfo.getDid() ) >= 71 ) {
            mQingTingFMLayout.setVisibility( View.VISIBLE );
        } else {
            mQingTingFMLayout.setVisibility( View.GONE );
        }

        String sourceName = getSoureName( mBindSourceName );

        setTitle( sourceName );
        mSelectSourceNameView.setText( getString( R.string.format_m1_bound_source, getString( R.string.music ),
                sourceName ) );

        // First binding whose source equals this slot, or null; when null the current-source row
        // is hidden.
        BindSoureInfo bindSoureInfo = queryBindSourceInfo( mBindSourceName );

        if ( bindSoureInfo != null ) {
            mCurrectSourceLayout.setVisibility( View.VISIBLE );

            mCurrectSourceNameView.setText( bindSoureInfo.getName() );

            // The icon is picked by the first URL marker found, in this order; a URL matching none
            // shows the name with no icon. Bindings made by boundBaidu carry "CLOUD:BAIDU" and get
            // the Baidu icon.
            if ( bindSoureInfo.getUrl().contains( "SD:" ) ) {
                mCurrectSourceNameView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.m1_sd_small, 0, 0, 0 );
            } else if ( bindSoureInfo.getUrl().contains( "CLOUD:BAIDU" ) ) {
                mCurrectSourceNameView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.m1_baidu_small, 0, 0, 0 );
            } else if ( bindSoureInfo.getUrl().contains( "IR:" ) ) {
                mCurrectSourceNameView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.m1_video_small, 0, 0, 0 );
            } else if ( bindSoureInfo.getUrl().contains( "XIAMI:" ) ) {
                mCurrectSourceNameView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.m1_xiami_small, 0, 0, 0 );
            } else if ( bindSoureInfo.getUrl().contains( "XIMALAYA:" ) )// 喜马拉雅
            {
                mCurrectSourceNameView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.himalaya, 0, 0, 0 );
            } else if ( bindSoureInfo.getUrl().contains( "QINGTING:" ) )// 蜻蜓FM
            {
                mCurrectSourceNameView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.qt_fm, 0, 0, 0 );
            }
        } else {
            mCurrectSourceLayout.setVisibility( View.GONE );
        }
    }

    private void findView() {
        mCurrectSourceLayout = (LinearLayout)findViewById( R.id.current_source_layout );

        mBaiduSourceLayout = (RelativeLayout)findViewById( R.id.layout_baidu_source );
        mNetSourceLayout = (RelativeLayout)findViewById( R.id.layout_net_source );
        mSDSourceLayout = (RelativeLayout)findViewById( R.id.layout_sd_source );
        mXiaMiLayout = (RelativeLayout)findViewById( R.id.layout_xiami_source );
        mXiMaLayout = (RelativeLayout)findViewById( R.id.layout_xima );
        mQingTingFMLayout = (RelativeLayout)findViewById( R.id.layout_qingting );
        mSelectSourceNameView = (TextView)findViewById( R.id.select_bound_source_name );
        mCurrectSourceNameView = (TextView)findViewById( R.id.current_sourcr_name );

        // Every source row goes to onClick, which dispatches on the view id.
        mBaiduSourceLayout.setOnClickListener( this );
        mNetSourceLayout.setOnClickListener( this );
        mSDSourceLayout.setOnClickListener( this );
        mXiaMiLayout.setOnClickListener( this );
        mXiMaLayout.setOnClickListener( this );
        mQingTingFMLayout.setOnClickListener( this );
    }

    @Override
    public void onClick( View v ) {
        Intent intent;
        switch ( v.getId() ) {
        case R.id.layout_baidu_source:
            bindBaiduMusic();
            break;
        case R.id.layout_net_source:
            // Same firmware gate as initView: at 71 or above the net radio row opens the QingTing
            // category screen, and below that it opens the MS1 net radio list.
            if ( AppContents.getSettingInfo().ms1FwVersion( mDeviceInfo.getDid() ) >= 71 ) {
                toActivity( QtFmRadioCategoryActivity.class );
            } else {
                toActivity( MS1NetRadioClassifyActivity.class );
            }
            break;
        case R.id.layout_qingting:
            toActivity( MS1QtFmCategoryActivity.class );
            break;
        case R.id.layout_sd_source:
            // Uses the latest status, either the INTENT_DATA extra or one the timer polled. A null
            // status and an sd value of 1 both show the missing-SD-card toast; any other value
            // opens the SD browser at "sd root" with the slot, status, bindings and device.
            if ( mQueryDeviceInfoResult != null ) {
                if ( mQueryDeviceInfoResult.getSd() == 1 ) {
                    BLCommonUtils.toastShow( mContext, R.string.warn_sdcard_miss );
                } else {
                    intent = new Intent();
                    intent.setClass( mContext, MS1SDSoureListActivity.class );
                    intent.putExtra( "INTENT_ACTION", mBindSourceName );
                    intent.putExtra( "INTENT_MS1_STATUS", mQueryDeviceInfoResult );
                    intent.putExtra( "INTENT_POSITION", "sd root" );

                    intent.putExtra( "INTENT_DATA", currentBindInfo );
                    intent.putExtra( "INTENT_DEVICE", mDeviceInfo );
                    startActivity( intent );
                }
            } else {
                BLCommonUtils.toastShow( mContext, R.string.warn_sdcard_miss );
            }
            break;
        case R.id.layout_xiami_source:
            toActivity( MS1XiaMiSourceActivity.class );
            break;
        case R.id.layout_xima:
            toActivity( MS1XiMaLaYaRadioListActivity.class );
            break;
        }
    }

    /**
     * Shared launcher for the sub-screens: each gets the current bindings, the device id, the
     * device and the slot name under fixed extra keys, so it can build a new binding against the
     * existing ones.
     */
    private <T> void toActivity( Class<T> clazz ) {
        Intent intent = new Intent();
        intent.setClass( mContext, clazz );
        intent.putExtra( "INTENT_DATA", currentBindInfo );
        intent.putExtra( "INTENT_ID", mDeviceInfo.getDid() );
        intent.putExtra( "INTENT_DEVICE", mDeviceInfo );
        intent.putExtra( "INTENT_ACTION", mBindSourceName );
        startActivity( intent );
    }

    /**
     * Prefers the INTENT_MODEL extra; otherwise it takes the first module row stored for the
     * device id. An empty result or an SQLException leaves mModuleInfo null, and a null device
     * returns at once.
     */
    private void queryDeviceModule() {
        if ( null == mDeviceInfo ) {
            return;
        }
        mModuleInfo = (BLModuleInfo)getIntent().getSerializableExtra( "INTENT_MODEL" );
        if ( null == mModuleInfo ) {
            try {
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao( getHelper() );
                List<BLModuleInfo> list = moduleInfoDao.queryModuleInfoByDeviceId( mDeviceInfo.getDid() );
                if ( !list.isEmpty() ) {
                    mModuleInfo = list.get( 0 );
                }
            } catch ( SQLException e ) {
                e.printStackTrace();
            }
        }
    }

    private void bindBaiduMusic() {
        Intent intent = new Intent();
        intent.setClass( this, BaiduAuthActivity.class );
        // Request code 1 is what onActivityResult checks before taking the Baidu token.
        startActivityForResult( intent, 1 );
    }

    /**
     * Builds a one-entry "source-setting" request that binds this slot to the Baidu play list with
     * the token appended to the URL; token abc gives "CLOUD:BAIDU/app/BroadLink_MS1/MUSIC:abc".
     * MS1BoundUnit then shows its alert with both the current and the new bindings for the device
     * id.
     */
    private void boundBaidu( String token ) {
        BindSoureInfo bindSource = new BindSoureInfo();
        bindSource.setName( getString( R.string.source_baidu ) );
        bindSource.setPbType( MS1Constat.PBType.PLAY_LIST );
        bindSource.setSource( mBindSourceName );
        bindSource.setUrl( String.format( "CLOUD:BAIDU/app/BroadLink_MS1/MUSIC:%s", token ) );

        List<BindSoureInfo> maps = new ArrayList<BindSoureInfo>();
        maps.add( bindSource );

        MS1BindSourceResult newBindInfo = new MS1BindSourceResult();
        newBindInfo.setCommand( "source-setting" );
        newBindInfo.setMap( maps );

        MS1BoundUnit.getInstance( this ).showBoundSourceAlert( this, currentBindInfo, newBindInfo, mDeviceInfo.getDid() );
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check keeps a single timer per resume. onPause cancels and clears it, so a new
        // Timer is built here, because a cancelled java.util.Timer cannot be scheduled again.
        if ( mQueryMS1InfoTimer == null ) {
            mQueryMS1InfoTimer = new Timer();
            mQueryMS1InfoTimer.schedule( new TimerTask() {

                @Override
                public void run() {
                    try {
                        // Runs on the Timer's thread, first after 2000 ms and then every 3000 ms.
                        // The version is requested only while the stored version is not positive;
                        // once queryMS1LocalVersion stores one, later ticks poll status only.
                        // Exceptions are caught here so they do not end the Timer thread and later
                        // ticks still run.
                        queryM1Info();
                        if ( AppContents.getSettingInfo().ms1FwVersion( mDeviceInfo.getDid() ) <= 0 ) {
                            queryMS1LocalVersion();
                        }
                    } catch ( Exception e ) {
                    }
                }
            }, 2000, 3000 );
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if ( mQueryMS1InfoTimer != null ) {
            mQueryMS1InfoTimer.cancel();
            mQueryMS1InfoTimer.purge();
            mQueryMS1InfoTimer = null;
        }
    }

    private void queryM1Info() {
        // {"command":"devstate"}
        BLStdControlParam controlParam;

        try {
            // Sends the "devstate" query through the SDK wrapper, blocking this thread, and parses
            // the first value of the first reply entry as JSON into the status with Gson. A failed
            // or empty reply leaves the previous status in place.
            controlParam = BLDevCtrDataUtils.getDevStatus( "devstate" );
            BLStdControlResult controlResult = BLLetWrapperUtil.dnaCtrl( mDeviceInfo.getPid(), mDeviceInfo.getDid(),
                    null, controlParam );
            if ( controlResult != null && controlResult.getData() != null && controlResult.succeed() ) {
                Gson gson = new Gson();
                mQueryDeviceInfoResult = gson.fromJson(
                        controlResult.getData().getVals().get( 0 ).get( 0 ).getVal().toString(),
                        M1QueryDeviceInfoResult.class );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    private void queryMS1LocalVersion() {
        try {
            BLStdControlParam controlParam = BLDevCtrDataUtils.getDevStatus( "rqversion" );
            BLStdControlResult controlResult = BLLetWrapperUtil.dnaCtrl( mDeviceInfo.getPid(), mDeviceInfo.getDid(), null, controlParam );
            if ( controlResult != null && controlResult.getData() != null &&controlResult.succeed() ) {
                Gson gson = new Gson();
                MS1VersionInfoResult mFirmwareVersionResult = gson.fromJson(controlResult.getData().getVals()
                        .get( 0 ).get( 0 ).getVal().toString(), MS1VersionInfoResult.class );
                int version = 0;
                String[] split = mFirmwareVersionResult.getValue().split("-")[0].split("\\.");
                version = Integer.parseInt(split[0]) * 1000 + Integer.parseInt(split[1]) * 100 + Integer.parseInt(split[2]) * 10 + Integer.parseInt(split[3]);
                AppContents.getSettingInfo().setMs1FwVersion( mDeviceInfo.getDid(), version );
            }
        } catch ( Exception e ) {
        }
    }

    /**
     * Maps the slot key to its display name: the key's index in MS1Constat.SOURCE_ARRAY picks the
     * entry at the same index in the string array chosen by firmware version. A key not found
     * falls back to index 0, and a null key throws.
     */
    private String getSoureName( String source ) {
        int pos = 0;
        String[] sourceNames = null;

        if ( AppContents.getSettingInfo().ms1FwVersion( mDeviceInfo.getDid() ) >= 71 ) {
            sourceNames = getResources().getStringArray( R.array.m1_source_v71_array );
        } else {
            sourceNames = getResources().getStringArray( R.array.m1_source_array );
        }
        for ( int i = 0; i < MS1Constat.SOURCE_ARRAY.length; i++ ) {
            if ( source.equals( MS1Constat.SOURCE_ARRAY[i] ) ) {
                pos = i;
                break;
            }
        }
        return sourceNames[pos];
    }

    /**
     * Linear scan over the current bindings; with duplicate source keys the first match wins.
     */
    private BindSoureInfo queryBindSourceInfo( String source ) {
        BindSoureInfo bindSoureInfo = null;
        BindSoureInfo temp;
        List<BindSoureInfo> bindSoureInfos = currentBindInfo.getMap();
        int size = bindSoureInfos.size();
        for ( int i = 0; i < size; i++ ) {
            temp = bindSoureInfos.get( i );
            if ( temp.getSource().equals( source ) ) {
                bindSoureInfo = temp;
                break;
            }
        }
        return bindSoureInfo;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        // Only a successful result for request code 1 with a non-empty INTENT_VALUE token starts
        // the Baidu bind; a cancel or an empty token does nothing.
        if ( resultCode == Activity.RESULT_OK && requestCode == 1 ) {
            String token = data.getStringExtra( "INTENT_VALUE" );
            if ( !TextUtils.isEmpty( token ) ) {
                boundBaidu( token );
            }
        }
    }

}
