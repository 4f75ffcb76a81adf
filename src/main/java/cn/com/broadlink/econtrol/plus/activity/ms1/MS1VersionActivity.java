/*
 * Shows an MS1's installed firmware version beside the newest published one and offers an upgrade
 * when the published one is higher. Both versions may arrive as intent extras. If either is
 * missing, two AsyncTasks fetch the installed version from the device and the published one over
 * HTTP, and each calls initView again when it gets a result. initView writes the version texts,
 * then initUpdateButton compares them, so the update panel can appear only once both texts are
 * set. Confirming the upgrade sends the published URL to the device and, on success, starts
 * MS1UpdateUnit's firmware update.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1UpdateUnit;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.MS1RemoteVersionResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1UpdateStartParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1VersionInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.google.gson.Gson;

public class MS1VersionActivity extends TitleActivity {

    /**
     * Installed version from the device's "rqversion" reply; only its text before the first "-" is
     * shown.
     */
    private MS1VersionInfoResult   mFirmwareVersionResult;
    /**
     * Published version record; its version text, update notes and download URL feed initView and
     * forceUpdateTask.
     */
    private MS1RemoteVersionResult mM1RemoteVersionResult;

    private TextView mFirmwareVersion;
    private TextView mRemoteVersion;
    private TextView mUpdateTitleVersion;
    private TextView mUpdateContentVersion;

    private LinearLayout mUpdateLayout;
    private Button       mForceUpdateButton;
    public BLDeviceInfo  mDeviceInfo             = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.ms1_version_layout );
        setTitle( R.string.version_info );
        setBackWhiteVisible();
        mFirmwareVersionResult = (MS1VersionInfoResult)getIntent().getSerializableExtra( "INTENT_ACTION" );
        mM1RemoteVersionResult = (MS1RemoteVersionResult)getIntent().getSerializableExtra( "INTENT_UPDATE" );
        String mID = getIntent().getStringExtra("INTENT_ID");
        // The device is taken from the device manager cache by the INTENT_ID extra; setListener,
        // the tasks and the update check all read it.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mID);
        findView();
        setListener();

        // Both tasks start when either extra is missing, so a version passed by extra can be
        // replaced by a fetched one. initView also runs at once and shows whatever is already
        // known.
        if ( mFirmwareVersionResult == null || mM1RemoteVersionResult == null ) {
            new GetM1FirmwareVersionTask().execute();
            new GetRemoteVersionTask().execute();
        }
        initView();
    }
    
    private void findView(){
        mFirmwareVersion = (TextView)findViewById( R.id.firmware_version );
        mRemoteVersion = (TextView)findViewById( R.id.remote_version );

        mUpdateTitleVersion = (TextView)findViewById( R.id.format_update_content );
        mUpdateContentVersion = (TextView)findViewById( R.id.update_content );
        mUpdateLayout = (LinearLayout)findViewById( R.id.update_layout );
        mForceUpdateButton = (Button)findViewById(R.id.btn_force_update);
    }
    
    private void setListener(){
        mForceUpdateButton.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                BLAlert.showDilog( MS1VersionActivity.this, R.string.str_common_hint, R.string.update_hint, R.string.str_common_sure, R.string.str_common_cancel,
                    new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            // With no published version there is no URL to send, so confirming
                            // does nothing.
                            if ( mM1RemoteVersionResult != null ) {
                                forceUpdateTask();
                            }
                        }
                    } );
            }
        } );
        // The advanced settings button is added only when the SDK reports state 1 for the device
        // as the screen opens.
        if(BLLet.Controller.queryDeviceState(mDeviceInfo.getDid()) == 1) {
            setRightButtonOnClickListener(R.string.pro_setting, getResources().getColor(R.color.bl_green_nor_color),
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_ID", mDeviceInfo.getDid());
                        intent.setClass(MS1VersionActivity.this, MS1AdvancedUpdateActivity.class);
                        startActivity(intent);
                    }
                });
        }
    }

    private void forceUpdateTask() {
        // The "upgrade-start" command carries the published firmware URL as its value.
        MS1UpdateStartParam mUpdateStartParam = new MS1UpdateStartParam();
        mUpdateStartParam.setCommand( "upgrade-start" );
        mUpdateStartParam.setValue( mM1RemoteVersionResult.getUrl() );

        MS1BoundUnit.getInstance( MS1VersionActivity.this ).forceUpdate(MS1VersionActivity.this, mDeviceInfo.getDid(),  mUpdateStartParam,
            new MS1BoundUnit.MS1ControlCallBack() {
                @Override
                public <T> void success( T result ) {
                    // MS1UpdateUnit is started for this device only after the device accepts the
                    // command; a rejection shows the send-failed toast instead.
                    new MS1UpdateUnit( MS1VersionActivity.this, mDeviceInfo ).updateM1Firmware();
                    BLCommonUtils.toastShow( MS1VersionActivity.this, R.string.send_success );
                }

                @Override
                public <T> void onfailed( T result ) {
                    BLCommonUtils.toastShow( MS1VersionActivity.this, R.string.send_fail );
                }
            } );
    }

    private void initView() {
        if ( mM1RemoteVersionResult != null ) {
            // Text before the first "-" is the dotted version that gets compared; the rest is left
            // out of the view.
            String[] version = mM1RemoteVersionResult.getVersion().split( "-" );
            mRemoteVersion.setText( version[0] );
            mUpdateTitleVersion.setText( getString( R.string.format_update_content, version[0] ) );
            mUpdateContentVersion.setText( mM1RemoteVersionResult.getUpdate() );
        }

        if ( mFirmwareVersionResult != null ) {
            String[] value = mFirmwareVersionResult.getValue().split( "-" );
            mFirmwareVersion.setText( value[0] );
        }

        initUpdateButton();
    }

    /**
     * Reads both versions back from the TextViews, so it works from whatever initView has shown;
     * until both are set the panel stays hidden.
     */
    private void initUpdateButton() {
        try {
            String remote = mRemoteVersion.getText().toString();
            String firmware = mFirmwareVersion.getText().toString();
            if ( TextUtils.isEmpty( remote ) || TextUtils.isEmpty( firmware ) ) {
                mUpdateLayout.setVisibility( View.GONE );
                return;
            }
            // Both strings need at least four dot-separated numeric parts; fewer parts or a
            // non-number throws, gets logged, and leaves the panel as it was.
            String[] fwName = firmware.split( "\\." );
            String[] rmName = remote.split( "\\." );
            // Parts are compared one by one; the most significant differing part decides.
            int cmp = 0;
            for ( int i = 3; i >= 0; i-- ) {
                int firm = Integer.parseInt( fwName[i] );
                int remotel = Integer.parseInt( rmName[i] );
                if ( remotel != firm ) {
                    cmp = remotel > firm ? 1 : -1;
                }
            }

            // The panel shows only when the published version is higher and the SDK reports state
            // 1 for the device.
            if ( cmp > 0 && BLLet.Controller.queryDeviceState(mDeviceInfo.getDid()) == 1 ) {
                mUpdateLayout.setVisibility( View.VISIBLE );
            } else {
                mUpdateLayout.setVisibility( View.GONE );
            }

        } catch ( Exception e ) {
            BLLog.e( "Broadlink M1 Home Page", e.getMessage(), e );
        }

    }

    /**
     * Fetches the published version record over HTTP on a background thread; a null reply leaves
     * the screen unchanged.
     */
    class GetRemoteVersionTask extends AsyncTask<Void, Void, MS1RemoteVersionResult> {
        @Override
        protected MS1RemoteVersionResult doInBackground( Void... params ) {
            HttpAccessor testHttpAccessor = new HttpAccessor( MS1VersionActivity.this, 2 );
            MS1RemoteVersionResult mM1RemoteVersionResult = (MS1RemoteVersionResult)testHttpAccessor
                    .execute( BLApiUrls.MS1_VERSION_URL, null, MS1RemoteVersionResult.class );
            return mM1RemoteVersionResult;

        }

        @Override
        protected void onPostExecute( MS1RemoteVersionResult mRemoteVersionResult ) {
            super.onPostExecute( mRemoteVersionResult );
            // onPostExecute runs on the main thread, so it can store the result and redraw through
            // initView.
            if ( mRemoteVersionResult != null ) {
                mM1RemoteVersionResult = mRemoteVersionResult;
                initView();
            }
        }
    }

    class GetM1FirmwareVersionTask extends AsyncTask<Void, Void, MS1VersionInfoResult> {
        @Override
        protected MS1VersionInfoResult doInBackground( Void... params ) {
            // Same "rqversion" query as the source list screen, sent on the background thread; it
            // returns null when the call fails or has no data.
            BLStdControlParam controlParam = BLDevCtrDataUtils.getDevStatus( "rqversion" );
            BLStdControlResult controlResult = BLLetWrapperUtil.dnaCtrl( mDeviceInfo.getPid(), mDeviceInfo.getDid(), null, controlParam );
            if ( controlResult != null && controlResult.getData() != null && controlResult.succeed() ) {
                Gson gson = new Gson();
                MS1VersionInfoResult mFirmwareVersionResult = gson.fromJson(controlResult.getData().getVals()
                        .get( 0 ).get( 0 ).getVal().toString(), MS1VersionInfoResult.class );
                return mFirmwareVersionResult;
            }
            return null;

        }

        @Override
        protected void onPostExecute( MS1VersionInfoResult mFirmwareVersionResult ) {
            super.onPostExecute( mFirmwareVersionResult );
            // A null result keeps any version that came with the intent extra.
            if ( mFirmwareVersionResult != null ) {
                MS1VersionActivity.this.mFirmwareVersionResult = mFirmwareVersionResult;
                initView();
            }
        }
    }

}
