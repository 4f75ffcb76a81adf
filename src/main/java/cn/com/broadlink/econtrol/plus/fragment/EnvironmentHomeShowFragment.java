/*
 * Shows live readings from one environment-sensor device in the current room and lets the user
 * open its detail screen or pick which device the room shows by default. On each resume, initData
 * rebuilds the room's list of supported devices from the database and picks the shown device, then
 * a Timer polls that device every three seconds. The timer thread sends a passthrough refresh
 * request, parses the reply into mA1Info, and posts refreshView to the UI thread. The More button
 * opens either a device chooser or, with one device, a background status query that launches
 * A1HomeActivity.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.A1Info;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.a1.A1HomeActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.HomeSettingInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.HomeSettingInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListChooseAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EnvironmentHomeShowFragment extends  BaseFragment{
    
    
    /**
     * Room whose devices are listed; null when the fragment got no "INTENT_ID" argument, and then
     * initData loads no devices.
     */
    private String              mRoomId;
    
    /**
     * Cleared and refilled by initData on every resume; chooser positions index straight into this
     * list, so its order must not change while a chooser is open.
     */
    private List<BLDeviceInfo>  mDevList = new ArrayList<BLDeviceInfo>();
    
    /**
     * Labels indexed by A1Info level values; all three arrays are filled once in intStrArray and
     * have four entries each.
     */
    private String[]            mAirValues;
    
    private String[]            mLightValues;
    
    private String[]            mVoicesValues;
    
    private BLNetWorkDataParser mBLNetWorkDataParser;
    
    /**
     * Non-null only while polling, so start and stop can each be called more than once.
     */
    private Timer               mA1RefreshTimer = null;
    
    /**
     * Written on the timer thread and read by refreshView on the UI thread; keeps the last good
     * reading when a reply fails to parse.
     */
    private A1Info              mA1Info;
    
    /**
     * Device whose readings are polled and shown; null when the room has no supported device.
     */
    private BLDeviceInfo        mShowDevInfo;
    
    private TextView            mEairView;
    
    private TextView            mTemView;
    
    private TextView            mHumidityView;
    
    private TextView            mVocieView;
    
    private TextView            mLightView;
    
    private ImageButton         mMoreBtn;
    
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Bundle args = getArguments();
        if ( args != null ) {
            mRoomId = args.getString( "INTENT_ID" );
        }
    }
    
    @Override
    public View setContentView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        
        View view = inflater.inflate( R.layout.a1_home_show_layout, container, false );
        
        // The parser is set before the strings and views, and setListener runs after findView
        // because it uses mMoreBtn.
        mBLNetWorkDataParser = BLNetWorkDataParser.getInstace();
        intStrArray();
        findView( view );
        setListener();
        return view;
    }
    
    private void findView( View v ) {
        
        mEairView = (TextView) v.findViewById( R.id.eair_view );
        mTemView = (TextView) v.findViewById( R.id.temp_view );
        mHumidityView = (TextView) v.findViewById( R.id.humidity_view );
        mVocieView = (TextView) v.findViewById( R.id.voice_view );
        mLightView = (TextView) v.findViewById( R.id.light_view );
        mMoreBtn = (ImageButton) v.findViewById( R.id.btn_more );
    }
    
    private void setListener() {
        
        mMoreBtn.setOnClickListener( new OnSingleClickListener() {
            
            @Override
            public void doOnClick( View v ) {
                
                // With two or more devices the user picks one; with one or none, the shown device,
                // if any, is queried directly.
                if ( mDevList.size() > 1 ) {
                    devSelectAlert();
                } else {
                    if ( mShowDevInfo != null )
                        new QueryDevStatusTask().execute( mShowDevInfo );
                }
            }
        } );
    }
    
    private void devSelectAlert() {
        String[] items = new String[mDevList.size()];
        // Preselects the shown device's row, or row 0 when it is null or no longer listed.
        int index = 0;
        for ( int i = 0; i < mDevList.size(); i++ ) {
            items[i] = mDevList.get( i ).getName();
            if ( mShowDevInfo != null && mDevList.get( i ).getDid().equals( mShowDevInfo.getDid() ) ) {
                index = i;
            }
        }
        BLListChooseAlert.showAlert( getActivity(), items, index, new BLListChooseAlert.OnItemClickLister() {
            
            @Override
            public void onClick( Dialog dialog, int position ) {
                
                // A tap queries the chosen device and opens its detail screen.
                BLDeviceInfo deviceInfo = mDevList.get( position );
                new QueryDevStatusTask().execute( deviceInfo );
            }
            
            @Override
            public void onSelect( Dialog dialog, int position ) {
                
                // A select asks whether this device should become the room's default display.
                BLDeviceInfo deviceInfo = mDevList.get( position );
                setOnHomeShowAlert( dialog, deviceInfo );
            }
        } );
    }
    
    /**
     * Fetches one device's current reading in the background, showing a progress dialog meanwhile,
     * and opens A1HomeActivity with the parsed info and the device.
     */
    private class QueryDevStatusTask extends AsyncTask<BLDeviceInfo, Void, BLPassthroughResult> {
        
        BLProgressDialog progressDialog;
        
        BLDeviceInfo     deviceInfo;
        
        @Override
        protected void onPreExecute() {
            
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog( getActivity(), null );
            progressDialog.show();
        }
        
        protected BLPassthroughResult doInBackground( BLDeviceInfo... params ) {
            
            // Kept in a field so onPostExecute can pass the same device to the detail screen.
            deviceInfo = params[0];
            
            byte[] data = mBLNetWorkDataParser.a1RefreshBytes();
            return BLLet.Controller.dnaPassthrough( deviceInfo.getDid(), null, data );
        }
        
        @Override
        protected void onPostExecute( BLPassthroughResult result ) {
            
            super.onPostExecute( result );
            progressDialog.dismiss();
            
            // The dialog is dismissed first so it closes even if the fragment has lost its
            // activity.
            if ( getActivity() == null ) {
                return;
            }
            
            // A null result is shown as a network error and a failed result as the message for its
            // status code; a success with no data does nothing.
            if ( null == result ) {
                BLCommonUtils.toastShow( getActivity(), R.string.str_err_network );
            } else if ( !result.succeed() ) {
                BLCommonUtils.toastShow( getActivity(), BLNetworkErrorMsgUtils.codeMessage( getActivity(), result.getStatus() ) );
            } else {
                if ( result.getData() != null ) {
                    
                    A1Info info = mBLNetWorkDataParser.a1RefreshBytesParse( result.getData() );
                    
                    Intent intent = new Intent();
                    intent.putExtra( "INTENT_OBJECT", info );
                    intent.putExtra( "INTENT_DEVICE", deviceInfo );
                    
                    intent.setClass( getActivity(), A1HomeActivity.class );
                    
                    startActivity( intent );
                    
                }
            }
        }
    }
    
    private void setOnHomeShowAlert( final Dialog dialog, final BLDeviceInfo deviceInfo ) {
        
        BLAlert.showDilog( getActivity(), getString( R.string.str_main_device_default_display ), getString( R.string.str_main_confirm_display, deviceInfo.getName() ), getString( R.string.str_common_sure ), getString( R.string.str_common_cancel ), new BLDialogOnClickListener() {
            
            @Override
            public void onPositiveClick() {
                
                super.onPositiveClick();
                // Closes the device chooser that opened this confirmation.
                dialog.dismiss();
                
                try {
                    // Switched in memory before the database write, so if the write throws,
                    // polling still moves to this device until initData reloads the saved choice
                    // on the next resume.
                    mShowDevInfo = deviceInfo;
                    HomeSettingInfoDao dao = new HomeSettingInfoDao( getHelper() );
                    dao.putA1HomeShow( HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, deviceInfo.getDid() );
                } catch ( SQLException e ) {
                    e.printStackTrace();
                }
            }
        } );
    }
    
    private void intStrArray() {
        
        mAirValues = new String[] { getString( R.string.str_main_optimal ), getString( R.string.str_main_fine ), getString( R.string.str_main_normal ), getString( R.string.str_main_bad ), };
        
        mLightValues = new String[] { getString( R.string.str_main_dark ), getString( R.string.str_main_dim ), getString( R.string.str_main_normal ), getString( R.string.str_main_bright ), };
        
        mVoicesValues = new String[] { getString( R.string.str_main_quiet ), getString( R.string.str_main_normal ), getString( R.string.str_main_noise ), getString( R.string.str_main_noisy ), };
        
    }
    

    private void initData() {
        
        // Without a current family there is no saved default to look up, so the previous list and
        // shown device are left as they are.
        if ( HomePageActivity.mBlFamilyInfo == null ) {
            return;
        }
        
        mDevList.clear();
        
        try {
            
            FamilyDeviceRelationDao arDao = new FamilyDeviceRelationDao( getHelper() );
            
            BLDeviceInfo mLastDevInfo = null;
            List<BLDeviceInfo> devList = new ArrayList<BLDeviceInfo>();
            HomeSettingInfoDao dao = new HomeSettingInfoDao( getHelper() );
            // Saved default for this family and room; null when none has been stored.
            HomeSettingInfo info = dao.queryA1HomeShowInfo( HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId );
            
            if ( mRoomId != null ) {
                devList.addAll( arDao.queryDeviceListByRoomId( mRoomId ) );
            }
            
            for ( int i = 0; i < devList.size(); i++ ) {
                BLDeviceInfo deviceInfo = devList.get( i );
                
                // keep only devices with one of the two supported product ids
                if ( deviceInfo.getPid().equals( "00000000000000000000000014270000" ) || deviceInfo.getPid().equals( "000000000000000000000000a3270000" ) ) {
                    mDevList.add( deviceInfo );
                    // Without a saved default each match overwrites the last, so the last
                    // supported device wins; with one, only the device with the saved did is
                    // chosen.
                    if ( info == null || info.getDid().equals( deviceInfo.getDid() ) ) {
                        mLastDevInfo = deviceInfo;
                    }
                }
            }
            
            // Example: devices A, B, C all supported. No saved default gives C; saved did B gives
            // B; a saved did not in the room gives A. An empty list leaves null.
            if ( mLastDevInfo == null && !mDevList.isEmpty() ) {
                mShowDevInfo = mDevList.get( 0 );
            } else {
                mShowDevInfo = mLastDevInfo;
            }
            
        } catch ( SQLException e ) {
          
            e.printStackTrace();
        }
    }
    
    @Override
    public void onHiddenChanged( boolean hidden ) {
        
        super.onHiddenChanged( hidden );
        
        // Polling follows visibility, so a hidden fragment sends no device traffic.
        if ( !hidden ) {
            
            startRefreshTimer();
        } else {
            stopRefreshTimer();
        }
    }
    
    @Override
    public void onResume() {
        
        super.onResume();
        
        // The list is reloaded before polling starts so the timer reads the device chosen for this
        // room.
        initData();
        startRefreshTimer();
        
    }
    
    @Override
    public void onPause() {
        
        super.onPause();
        stopRefreshTimer();
    }
    
    private void startRefreshTimer() {
        
        if ( mA1RefreshTimer == null ) {
            // The request bytes are built once per timer and reused on every tick.
            byte[] refreshData = mBLNetWorkDataParser.a1RefreshBytes();
            mA1RefreshTimer = new Timer();
            // First tick at once, then every 3000 ms on the Timer's own thread, so the passthrough
            // calls below block that thread and not the UI.
            mA1RefreshTimer.schedule( new TimerTask() {
                
                @Override
                public void run() {
                    
                    if ( mShowDevInfo != null ) {
                        
                        int devStatus = BLLet.Controller.queryDeviceState( mShowDevInfo.getDid() );
                        // A request is sent only when the SDK reports a state other than 3 for the
                        // device.
                        if ( devStatus != 3 ) {
                            refreshEnviormentStatus( refreshData );
                        }
                        
                    }
                    
                }
            }, 0, 3000 );
        }
    }
    
    private void stopRefreshTimer() {
        
        if ( mA1RefreshTimer != null ) {
            // A cancelled Timer cannot be rescheduled, so the field is cleared and the next start
            // builds a new one.
            mA1RefreshTimer.cancel();
            mA1RefreshTimer = null;
        }
    }
    
    private void refreshEnviormentStatus( byte[] data ) {
        
        // mShowDevInfo is read again here on the timer thread, after the null check made by the
        // caller.
        BLPassthroughResult result = BLLet.Controller.dnaPassthrough( mShowDevInfo.getDid(), null, data );
        
        if ( result != null && result.getData() != null ) {
            
            BLLog.i( "a1 home status result :", BLCommonUtils.bytesToHexString( result.getData() ) + "" );
            
            A1Info info = mBLNetWorkDataParser.a1RefreshBytesParse( result.getData() );
            // A null parse keeps the previous reading, and the view is still redrawn from it.
            if ( info != null ) {
                mA1Info = info;
            }
            // UI updates must run on the main thread; with no activity the reading is stored but
            // not shown.
            if ( getActivity() != null ) {
                getActivity().runOnUiThread( new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        refreshView();
                    }
                } );
            }
        }
        
    }
    
    private void refreshView() {
        
        // Also checks isAdded because this runs later from a posted Runnable, after the fragment
        // may have been detached.
        if ( mA1Info != null && getActivity() != null && isAdded() ) {
            mTemView.setText( mA1Info.temperature + getString( R.string.str_devices_celsius ) );
            mHumidityView.setText( mA1Info.humidity + "%" );
            // voice, light and air_condition must each be 0 to 3 to index these four-entry arrays.
            mVocieView.setText( mVoicesValues[mA1Info.voice] );
            mLightView.setText( mLightValues[mA1Info.light] );
            mEairView.setText( mAirValues[mA1Info.air_condition] );
        }
    }
}
