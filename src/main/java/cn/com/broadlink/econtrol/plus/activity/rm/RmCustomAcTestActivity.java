/*
 * Lets the user try a custom air conditioner's IR codes on an RM device and then save them as a
 * module. onCreate reads the device, the code result and the module details from the intent. It
 * turns the code list into one list row per type-1 function. Tapping a row parses the row's
 * "mode|temp[|wind]" extend string into the shared mCloudAcInfo, sends the row's codes and redraws
 * the state panel; the power button sends every "off" code. After the second send a confirm tip
 * appears, and its positive button passes everything on to AddRmSubModuleActivity. Room
 * temperature is queried through the presenter when the device comes online.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleDevCtrlActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevOfflineManager;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.rm.RmSendIrCodeUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSuidInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.RMDevStatusQueryPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.RMDevStatusListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class RmCustomAcTestActivity extends TitleDevCtrlActivity implements RMDevStatusListener {

    /**
     * Adapter built over the same list instance as mBtnList, so a clicked row position indexes
     * straight into mBtnList.
     */
    private CustomBtnAdpter     mCustomBtnAdpter;

    /**
     * Holds only the type-1 entries from getCustomBtnList; replaced once in initData.
     */
    private List<BLRmButtonInfo> mBtnList = new ArrayList<BLRmButtonInfo>();

    private BLDeviceInfo mDeviceInfo;

    /**
     * Source of every code and list row; initData iterates its function list, so the "INTENT_DATA"
     * extra must be present.
     */
    private RmTvCodeInfoResult mTvCodeInfoResult;

    /**
     * State taken from the last tapped row; status 1 makes updateDisplayView show temperature,
     * mode and wind, and any other status hides the panel.
     */
    private BLCloudAcInfo mCloudAcInfo;

    /**
     * Passed unchanged into the relation info built by creatModule, along with mModuleName and
     * mIconPath.
     */
    private String mIrsource;

    private String mModuleName;

    private String mIconPath;

    /**
     * Counts every send attempt, including taps whose code list is empty.
     */
    private int mClickTags = 0;

    protected RmSendIrCodeUtils mRmSendIrCodeUtils;

    /** 房间温度的查询 */
    private RMDevStatusQueryPresenter mRMDevStatusQueryPresenter;

    private RelativeLayout mTopWindowLayout;

    /**
     * Filled only by endQuery with the parsed room temperature.
     */
    private TextView       mRoomTempView;

    private ImageView      mModeView;

    private ImageView      mWindView;

    private ImageButton    mBtnAdd;

    private Button         mBtnPower;

    private ListView       mBtnListview;

    /**
     * Confirm bar holding the positive and negative test buttons, shown from the second send on.
     */
    private LinearLayout   mLlTestTip;

    private Button         mBtnTestPositive;

    private Button         mBtnTestNegative;

    /**
     * Container for the temperature, mode and wind display, toggled by updateDisplayView.
     */
    private RelativeLayout mTempDisplyView;

    private TextView mCurrTempView;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.rm_custom_ac_layout );

        // All extras are read before findView and initData, because getCustomBtnList needs
        // mTvCodeInfoResult.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra( "INTENT_DEVICE" );
        mTvCodeInfoResult = (RmTvCodeInfoResult) getIntent().getSerializableExtra( "INTENT_DATA" );

        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance( this );

        mIrsource = getIntent().getStringExtra( "INTENT_IRSOURCE" );
        mModuleName = getIntent().getStringExtra( "INTENT_NAME" );
        mIconPath = getIntent().getStringExtra( "INTENT_IMAGE_PATH" );

        // This activity is the listener, so query results come back through startQuery and
        // endQuery.
        mRMDevStatusQueryPresenter = new RMDevStatusQueryPresenter( this );

        // findView must run first: initData attaches the adapter and updateDisplayView writes to
        // the views it looks up.
        findView();
        initData();
        initView();
        setlistener();
    }

    private void findView() {
        mTopWindowLayout = (RelativeLayout) findViewById( R.id.top_window_layout );
        mRoomTempView = (TextView) findViewById( R.id.room_temp_view );
        mCurrTempView = (TextView) findViewById( R.id.cur_ac_temp_view );
        mModeView = (ImageView) findViewById( R.id.mode_view );
        mWindView = (ImageView) findViewById( R.id.wind_view );
        mBtnAdd = (ImageButton) findViewById( R.id.btn_add );
        mBtnPower = (Button) findViewById( R.id.btn_power );
        mBtnListview = (ListView) findViewById( R.id.btn_listview );
        mLlTestTip = (LinearLayout) findViewById( R.id.ll_test_tip );
        mBtnTestPositive = (Button) findViewById( R.id.btn_test_positive );
        mBtnTestNegative = (Button) findViewById( R.id.btn_test_negative );
        mTempDisplyView = (RelativeLayout) findViewById( R.id.screen_display_view );
    }

    private void initData() {

        mBtnList = getCustomBtnList();
        mCustomBtnAdpter = new CustomBtnAdpter( this, mBtnList );
        mBtnListview.setAdapter( mCustomBtnAdpter );

        // A fresh state object, so the first panel update depends only on the status a new
        // BLCloudAcInfo carries.
        mCloudAcInfo = new BLCloudAcInfo();

        updateDisplayView();
    }

    private void initView() {
        // The add button is hidden while testing.
        mBtnAdd.setVisibility( View.GONE );

        setTitle( getString( R.string.str_devices_air_conditioner ) );

        // Cancel leaves without creating a module.
        addLeftBtn( getString( R.string.str_common_cancel ), new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                back();
            }
        } );
    }

    private void setlistener() {
        // Registers for online events so the room temperature query runs once the device is
        // reachable.
        setOfflineListener();
        mBtnPower.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {

                // Status 0 is set before sending, so executeCode's redraw hides the panel after
                // power-off.
                mCloudAcInfo.setStatus( 0 );
                executeCode( getOffCodeList() );
            }
        } );
        mBtnListview.setOnItemClickListener( new OnSingleItemClickListener() {

            @Override
            public void doOnClick( AdapterView<?> parent, View view, int position, long id ) {
                // Valid because the adapter was built on this same list.
                BLRmButtonInfo buttonInfo = mBtnList.get( position );
                String extend = buttonInfo.getExtend();
                if ( !TextUtils.isEmpty( extend ) ) {
                    try {
                        // Example: "1|26|2" gives mode 1, temp 26 and wind 2, so the panel shows
                        // the cool icon, 26 and the middle wind icon; "4|30" has two parts, so
                        // wind is 0 and the default icon is used.
                        String[] modes = extend.split( "\\|" );
                        int currMode = Integer.parseInt( modes[0] );
                        int currTemp = Integer.parseInt( modes[1] );
                        int currWind = modes.length == 3 ? Integer.parseInt( modes[2] ) : 0;
                        mCloudAcInfo.setStatus( 1 );
                        mCloudAcInfo.setMode( currMode );
                        mCloudAcInfo.setTem( currTemp );
                        mCloudAcInfo.setWindSpeed( currWind );
                    } catch ( Exception e ) {
                        mCloudAcInfo.setStatus( 0 );
                    }
                } else {
                    mCloudAcInfo.setStatus( 0 );
                }

                // The codes are sent whether or not the extend string parsed.
                executeCode( buttonInfo.getCodeList() );
            }
        } );

        // Negative answer: leave without saving.
        mBtnTestNegative.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                back();
            }
        } );

        // Positive answer: move on to module creation.
        mBtnTestPositive.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                creatModule();
            }
        } );
    }

    private void executeCode( List<BLRmButtonCodeInfo> list ) {
        // Example: the first tap makes this 1 and shows no tip; the second makes it 2 and shows
        // the tip, which then stays visible.
        mClickTags++;
        if ( mClickTags >= 2 ) {
            mLlTestTip.setVisibility( View.VISIBLE );
        }

        // With no codes nothing is sent, for example power when no "off" entry has a code, but the
        // counter and panel still update.
        if ( list != null && list.size() > 0 ) {
            mRmSendIrCodeUtils.execute( mDeviceInfo.getDid(), list );
        }
        updateDisplayView();
    }

    private void setOfflineListener() {
        // onDevOnline triggers the room temperature query; going offline changes nothing on
        // screen.
        BLDevOfflineManager.getInstance( this ).setOnStateChangeListener( new BLDevOfflineManager.DevStateChangeListener() {

            @Override
            public void onDevOnline() {
                initRoomTempView();
            }

            @Override
            public void onDevOffline() {
            }
        } );
    }

    private void updateDisplayView() {
        if ( mCloudAcInfo.getStatus() == 1 ) {
            mTempDisplyView.setVisibility( View.VISIBLE );
            // Shows the target temperature as plain text.
            mCurrTempView.setText( mCloudAcInfo.getTem() + "" );
            int mode = mCloudAcInfo.getMode();
            // [0=>自动模式 1=>制冷模式 2=>除湿模式 3=>通风模式 4=>制热模式]
            switch ( mode ) {
                case 0:
                    mModeView.setImageDrawable( getResources().getDrawable( R.drawable.rm_ac_auto ) );
                    break;
                case 1:
                    mModeView.setImageDrawable( getResources().getDrawable( R.drawable.rm_mod_cool ) );
                    break;
                case 2:
                    mModeView.setImageDrawable( getResources().getDrawable( R.drawable.rm_mod_rain ) );
                    break;
                case 3:
                    mModeView.setImageDrawable( getResources().getDrawable( R.drawable.rm_mod_wind ) );
                    break;
                case 4:
                    mModeView.setImageDrawable( getResources().getDrawable( R.drawable.rm_mod_sun ) );
                    break;
            }

            int windSpeed = mCloudAcInfo.getWindSpeed();
            // [1:低风 2:中风 3:高风]
            switch ( windSpeed ) {
                case 1:
                    mWindView.setImageResource( R.drawable.rm_wind_1 );
                    break;
                case 2:
                    mWindView.setImageResource( R.drawable.rm_wind_3 );
                    break;
                case 3:
                    mWindView.setImageResource( R.drawable.rm_wind_5 );
                    break;
                default:
                    mWindView.setImageResource( R.drawable.rm_ac_auto );
                    break;
            }

        } else {
            mTempDisplyView.setVisibility( View.GONE );
        }

    }

    private void initRoomTempView() {
        // Without a profile for this pid, no query is made.
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid( mDeviceInfo.getPid() );
        if ( profileInfo != null ) {
            // Only the first SUID's interface list is checked.
            List<String> intfsList = ( (BLDevSuidInfo) profileInfo.getSuids().get( 0 ) ).getIntfsList();
            // The query is made only when the device supports the "envtemp" interface; the result
            // arrives in endQuery.
            if ( intfsList.contains( "envtemp" ) ) {
                mRMDevStatusQueryPresenter.queryDevStatus( mDeviceInfo.getDid() );
            }
        }
    }

    private void creatModule() {
        // The relation info carries the IR id and IR source and is sent on as a JSON string in
        // "INTENT_EXTEND".
        ModuleRelationInfo relationInfo = new ModuleRelationInfo();
        relationInfo.setIrid( mTvCodeInfoResult.getIrId() );
        relationInfo.setIrsource( mIrsource );

        Intent intent = new Intent();
        intent.putExtra( "INTENT_OBJECT", mTvCodeInfoResult );
        intent.putExtra( "INTENT_DEVICE", mDeviceInfo );
        intent.putExtra( "INTENT_EXTEND", JSON.toJSONString( relationInfo ) );
        intent.putExtra( "INTENT_NAME", mModuleName );
        intent.putExtra( "INTENT_ICON", mIconPath );
        // Marks the new module as a custom AC; this activity stays open under the started one.
        intent.putExtra( "INTENT_TYPE", BLModuleType.RM_CUSTOM_AC );
        intent.setClass( this, AddRmSubModuleActivity.class );
        startActivity( intent );
    }

    @Override
    public void startQuery() {

    }

    @Override
    public void endQuery( BLStdControlResult controlResult ) {
        // A null or failed result leaves the previous room temperature text unchanged.
        if ( controlResult != null && controlResult.succeed() ) {
            // rmTempParse turns the returned data into a number, which is shown as its string
            // form.
            String envTemp = String.valueOf( BLDevCtrDataUtils.rmTempParse( controlResult.getData() ) );
            mRoomTempView.setText( envTemp );
        }
    }

    private List<BLRmButtonInfo> getCustomBtnList() {
        List<BLRmButtonInfo> list = new ArrayList<BLRmButtonInfo>();
        // Each function entry is copied into a button; a non-null byte code becomes one hex-string
        // code entry.
        for ( RmTvCodeInfo codeInfo : mTvCodeInfoResult.getFunctionList() ) {
            BLRmButtonInfo buttonInfo = new BLRmButtonInfo();
            buttonInfo.setName( codeInfo.getName() );
            buttonInfo.setExtend( codeInfo.getExtend() );
            buttonInfo.setType( codeInfo.getType() );
            buttonInfo.setFunction( codeInfo.getFunction() );

            if ( codeInfo.getCode() != null ) {
                BLRmButtonCodeInfo codeInfo2 = new BLRmButtonCodeInfo();
                codeInfo2.setCode( BLCommonUtils.bytesToHexString( codeInfo.getCode() ) );
                buttonInfo.getCodeList().add( codeInfo2 );
            }
            // Only type-1 entries become list rows; other entries, such as a separate off
            // function, are still reachable through getOffCodeList.
            if ( buttonInfo.getType() == 1 ) {
                list.add( buttonInfo );
            }
        }
        return list;
    }

    private List<BLRmButtonCodeInfo> getOffCodeList() {
        List<BLRmButtonCodeInfo> list = new ArrayList<BLRmButtonCodeInfo>();
        for ( RmTvCodeInfo codeInfo : mTvCodeInfoResult.getFunctionList() ) {

            // Matches the function name exactly "off" regardless of type; every matching entry
            // with a code is added in list order, so all of them are sent together.
            if ( !TextUtils.isEmpty( codeInfo.getFunction() ) && codeInfo.getFunction().equals( "off" ) ) {
                if ( codeInfo.getCode() != null ) {
                    BLRmButtonCodeInfo codeInfo2 = new BLRmButtonCodeInfo();
                    codeInfo2.setCode( BLCommonUtils.bytesToHexString( codeInfo.getCode() ) );
                    list.add( codeInfo2 );
                }
            }
        }
        return list;
    }

    private class CustomBtnAdpter extends ArrayAdapter<BLRmButtonInfo> {

        public CustomBtnAdpter( Context context, List<BLRmButtonInfo> objects ) {
            // Resource id 0 is never inflated by the base class because getView inflates its own
            // row layout.
            super( context, 0, objects );
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            ViewHolder holder = null;
            View v = null;

            // Rows are recycled; the holder stored as the tag avoids repeated view lookups.
            if ( convertView == null ) {
                holder = new ViewHolder();
                v = getLayoutInflater().inflate( R.layout.rm_custom_ac_item_layout, null );
                holder.modeView = (TextView) v.findViewById( R.id.mode_view );
                holder.tempView = (TextView) v.findViewById( R.id.temp_view );
                holder.windView = (TextView) v.findViewById( R.id.wind_view );
                v.setTag( holder );
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            BLRmButtonInfo item = getItem( position );
            String extend = item.getExtend();
            // Parse errors are swallowed, so a row keeps whatever was set before the failure.
            try {
                if ( !TextUtils.isEmpty( extend ) ) {
                    String[] modes = extend.split( "\\|" );
                    // The temperature is set from the raw second part before any parsing, so it
                    // still shows when the mode or wind part is malformed.
                    holder.tempView.setText( modes[1] + getString( R.string.str_devices_celsius ) );

                    int mode = Integer.parseInt( modes[0] );
                    // A two-part extend gives wind 0, which is labelled with the auto string.
                    int wind = modes.length == 3 ? Integer.parseInt( modes[2] ) : 0;
                    switch ( mode ) {
                        case 0:
                            holder.modeView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ac_mode_auto_black, 0, 0, 0 );
                            holder.modeView.setText( R.string.str_devices_mode_auto );

                            break;
                        case 1:
                            holder.modeView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ac_mode_cool_black, 0, 0, 0 );
                            holder.modeView.setText( R.string.str_devices_mode_refrigeration );

                            break;
                        case 2:
                            holder.modeView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ac_mode_humidity_black, 0, 0, 0 );
                            holder.modeView.setText( R.string.str_devices_mode_dehumidification );
                            break;
                        case 3:
                            holder.modeView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ac_mode_wind_black, 0, 0, 0 );
                            holder.modeView.setText( R.string.str_devices_mode_ventilation );
                            break;
                        case 4:
                            holder.modeView.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ac_mode_heat_black, 0, 0, 0 );
                            holder.modeView.setText( R.string.str_devices_mode_heating );
                            break;
                    }

                    switch ( wind ) {
                        case 0:
                            holder.windView.setText( R.string.str_devices_mode_auto );
                            break;
                        case 1:
                            holder.windView.setText( R.string.str_common_wind_low );
                            break;
                        case 2:
                            holder.windView.setText( R.string.str_common_wind_middle );
                            break;
                        case 3:
                            holder.windView.setText( R.string.str_common_wind_high );
                            break;
                    }
                }

            } catch ( Exception e ) {

            }

            return v;
        }

        /**
         * Caches the three text views of one inflated row.
         */
        private class ViewHolder {
            private TextView modeView;

            private TextView tempView;

            private TextView windView;
        }

    }

	/**
	 * Supplies the device taken from the intent to the base activity.
	 */
	@Override
	protected BLDeviceInfo provideDevInfo() {
		return mDeviceInfo;
	}
}
