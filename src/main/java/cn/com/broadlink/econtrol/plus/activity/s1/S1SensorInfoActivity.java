/*
 * Shows one sensor attached to an S1 hub and lets the user rename it, switch its two warning
 * modes, set its state-change delay, open its module and detail pages, and delete it. Every device
 * command is a byte payload built by BLNetWorkDataParser and sent with dnaPassthrough on a
 * background AsyncTask. Each task shows a progress dialog and reports a null result, success or an
 * error code on the UI thread. All tasks share mS1SensorInfo, which is updated from replies and
 * child screens and then redrawn by initView. Deletion runs two tasks in order: an automation
 * check first, then a cloud and device delete.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorDelayInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorProtect;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.BLAesHttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleDeleteParam;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudIftttInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1GetIftttInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.S1GetIftttInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.S1IftttSensorInfo;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.http.data.s1.S1ApiUrls;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The sensor arrives in the "INTENT_ACTION" extra and its hub in "INTENT_DEVICE", and every
 * command is addressed by the hub's did plus the sensor's index. back() returns the possibly
 * edited sensor to the caller under the same "INTENT_ACTION" key.
 */
public class S1SensorInfoActivity extends TitleActivity {
    private RelativeLayout mSensorNameLayout;

    private TextView mSensorNameView;

    private LinearLayout mWarningLayout;

    private ImageView mBtnOutHomeWarning;

    private ImageView mBtnAtHomeWarning;

    private RelativeLayout mSetSensorStateChangeDelayLayout;

    private TextView mSensorStateChangeDelayView;

    private RelativeLayout mMoreInfoLayout;

    private RelativeLayout mDeviceInfoLayout;

    private Button mDeleteButton;

    /**
     * Working copy of the sensor. It is replaced by the name editor's result and by protect
     * replies, and its protect value and name drive initView.
     */
    private S1SensorInfo mS1SensorInfo;

    /**
     * Hub through which all passthrough commands go; its did is also the key for the local module
     * lookup.
     */
    private BLDeviceInfo mDeviceInfo;
    
    private BLNetWorkDataParser      mBlNetworkDataParse;
    
    /**
     * Set by GetIftttInfoTask once any cloud automation lists a sensor whose product, device and
     * vendor ids all equal this one's.
     */
    private boolean isExist = false;
    
    /**
     * Labels for the delay choices. The picker's chosen index both selects the seconds sent in
     * setDelay and picks the label shown after success.
     */
    private String[] mDelayArray;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.s1_sensor_info_layout );
        setBackWhiteVisible();

        mBlNetworkDataParse = BLNetWorkDataParser.getInstace();

        mS1SensorInfo = (S1SensorInfo) getIntent().getSerializableExtra( "INTENT_ACTION" );
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra( "INTENT_DEVICE" );
        mDelayArray = getResources().getStringArray( R.array.s1_sensor_state_change_delay_array );
        // Views must be bound before queryDelay starts, because its onPostExecute writes to
        // mSensorStateChangeDelayView.
        findView();
        setListener();
        // The delay query runs for every sensor, including ones whose delay row initView hides.
        queryDelay();
        initView();
    }

    private void findView() {
        mSensorNameLayout = (RelativeLayout) findViewById( R.id.sensor_name_layout );
        mSensorNameView = (TextView) findViewById( R.id.sensor_name_view );

        mWarningLayout = (LinearLayout) findViewById( R.id.warning_layout );
        mBtnOutHomeWarning = (ImageView) findViewById( R.id.btn_out_home_warning );
        mBtnAtHomeWarning = (ImageView) findViewById( R.id.btn_at_home_warning );

        mSetSensorStateChangeDelayLayout = (RelativeLayout) findViewById( R.id.state_change_delay_layout );
        mSensorStateChangeDelayView = (TextView) findViewById( R.id.state_change_delay_view );

        mMoreInfoLayout = (RelativeLayout) findViewById( R.id.more_info_layout );

        mDeviceInfoLayout = (RelativeLayout) findViewById( R.id.device_info_layout );
        mDeleteButton = (Button) findViewById( R.id.btn_delete );

    }

    private void setListener() {
        // Opens the name editor with request code 1; onActivityResult reads the edited sensor back
        // from the same "INTENT_ACTION" key.
        mSensorNameLayout.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                Intent intent = new Intent();
                intent.putExtra( "INTENT_DEVICE", mDeviceInfo );
                intent.putExtra( "INTENT_ACTION", mS1SensorInfo );
                intent.setClass( S1SensorInfoActivity.this, S1EditSensorNameActivity.class );
                startActivityForResult( intent, 1 );
            }
        } );

        // Protect holds two flags: 2 is the away-from-home flag and 1 is the at-home flag, so 3
        // means both. This click flips only the 2 flag and keeps the other, e.g. 3 becomes 1 and 0
        // becomes 2. The new value is sent, and the UI changes only after the hub echoes it back.
        mBtnOutHomeWarning.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                if (mS1SensorInfo != null) {
                    if (mS1SensorInfo.getProtect() == 3) {
                        setProtect(mS1SensorInfo.getIndex(), 1);
                    } else if (mS1SensorInfo.getProtect() == 2) {
                        setProtect(mS1SensorInfo.getIndex(), 0);
                    } else if (mS1SensorInfo.getProtect() == 1) {
                        setProtect(mS1SensorInfo.getIndex(), 3);
                    } else {
                        setProtect(mS1SensorInfo.getIndex(), 2);
                    }
                }
            }
        } );

        // Flips only the at-home flag (value 1) and keeps the away flag, e.g. 3 becomes 2 and 2
        // becomes 3.
        mBtnAtHomeWarning.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                if (mS1SensorInfo != null) {
                    if (mS1SensorInfo.getProtect() == 3) {
                        setProtect(mS1SensorInfo.getIndex(), 2);
                    } else if (mS1SensorInfo.getProtect() == 1) {
                        setProtect(mS1SensorInfo.getIndex(), 0);
                    } else if (mS1SensorInfo.getProtect() == 2) {
                        setProtect(mS1SensorInfo.getIndex(), 3);
                    } else {
                        setProtect(mS1SensorInfo.getIndex(), 1);
                    }
                }
            }
        } );

        mSetSensorStateChangeDelayLayout.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                // The chosen list index decides the delay sent to the hub: 0 gives 30 seconds, and
                // any other choice gives 360 seconds.
                BLListAlert.showAlert(S1SensorInfoActivity.this, getString(R.string.please_choose), mDelayArray, new BLListAlert.OnItemClickLister() {
                    
                    @Override
                    public void onClick(int index) {
                        // One slot per entry in getSub() by position. Only entries whose master is
                        // 1 get the chosen delay, and the rest stay 0.
                        int[] delays = new int[4];
                        for (int i = 0; i < mS1SensorInfo.getSub().size(); i++) {
                            if (mS1SensorInfo.getSub().get(i).getMaster() == 1) {
                                if (index == 0) {
                                    delays[i] = 30;
                                } else {
                                    delays[i] = 360;
                                }
                            }
                        }
                        // The UI label is set only after the hub accepts the command, so the index
                        // is passed along to setDelay.
                        byte[] data = mBlNetworkDataParse.s1SetSensorDelay((int) mS1SensorInfo.getIndex(), delays);
                        setDelay(data, index);
                    }
                });
            }
        } );

        mDeviceInfoLayout.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                // A failed lookup only logs the error. The module page still opens, just without
                // the "INTENT_MODULE" extra, as it also does when no record exists.
                BLModuleInfo moduleInfo = null;
                try {
                    BLModuleInfoDao dao = new BLModuleInfoDao( getHelper() );
                    moduleInfo = dao.queryModuleInfoByDeviceId( mDeviceInfo.getDid(), String.valueOf( mS1SensorInfo.getIndex() ) );
                } catch ( SQLException e ) {
                    e.printStackTrace();
                }
                Intent intent = new Intent( S1SensorInfoActivity.this, S1AddModuleActivity.class );
                intent.putExtra( "INTENT_DEVICE", mDeviceInfo );
                if ( moduleInfo != null ) {
                    intent.putExtra( "INTENT_MODULE", moduleInfo );
                }
                // The sensor is sent under "INTENT_INDEX" here, not "INTENT_ACTION" as for the
                // other pages.
                intent.putExtra( "INTENT_INDEX", mS1SensorInfo );
                startActivity( intent );
            }
        } );

        mMoreInfoLayout.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                Intent intent = new Intent();
                intent.putExtra( "INTENT_ACTION", mS1SensorInfo );
                intent.setClass( S1SensorInfoActivity.this, S1SensorMoreInfoActivity.class );
                startActivity( intent );
            }
        } );

        mDeleteButton.setOnClickListener( new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                // Deletion always starts with the automation check; deleteSensor runs only from
                // that task's result.
                checkIsIftttContainsThisSensor();
            }
        } );
    }
    
    private void checkIsIftttContainsThisSensor() {
        new GetIftttInfoTask().execute();
    }
    
    /**
     * Asks the hub for its automation list, then fetches each entry's cloud details by its hex
     * task id to see whether any of them uses this sensor. The result is null on a failed cloud
     * fetch, and otherwise it is the hub's list reply.
     */
    private class GetIftttInfoTask extends AsyncTask<Void, Void, BLPassthroughResult>{
        
        BLProgressDialog myProgressDialog;

        @Override
        public void onPreExecute() {
            myProgressDialog = BLProgressDialog.createDialog( S1SensorInfoActivity.this, R.string.str_loading );
            myProgressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {
            // The hub's list reply is parsed into entries whose byte ids become the cloud task
            // ids.
            byte[] msg = mBlNetworkDataParse.s1GetIfttt();
            BLPassthroughResult iftttListResult = BLLet.Controller.dnaPassthrough( mDeviceInfo.getDid(), null, msg );
            if (iftttListResult != null && iftttListResult.succeed()) {
                ArrayList<S1IFTTT> iftttList = mBlNetworkDataParse.s1ParseIftttList( iftttListResult.getData() );
                if (iftttList != null) {
                    for (int i=0; i<iftttList.size(); i++) {
                        final S1GetIftttInfoParam iftttInfoParam = new S1GetIftttInfoParam( S1SensorInfoActivity.this );
                        iftttInfoParam.setTaskid( BLCommonUtils.bytesToHexString( iftttList.get( i ).getId() ) );
                        S1GetIftttInfoResult iftttInfo = new BLAesHttpAccessor( S1SensorInfoActivity.this ).execute( S1ApiUrls.S1_GET_IFTTT_INFO(), iftttInfoParam, null, S1GetIftttInfoResult.class );
                        if (iftttInfo != null && iftttInfo.getCode() == 200) {
                            S1CloudIftttInfo info = iftttInfo.getData();
                            if (info != null) {
                                for ( S1IftttSensorInfo sensorinfo : info.getSensorList() ) {
                                    // A sensor matches only if product, device and vendor ids all
                                    // match. The break leaves only the sensor loop, so later
                                    // automations are still fetched.
                                    if (sensorinfo.getProduct_id() == mS1SensorInfo.getProduct_id() && sensorinfo.getDevice_id() == mS1SensorInfo.getDevice_id() && sensorinfo.getVendor_id() == mS1SensorInfo.getVendor_id()) {
                                        isExist = true;
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Any cloud call that fails or returns a code other than 200 ends the
                            // whole scan with null. isExist may already be true from an earlier
                            // entry.
                            return null;
                        }
                    }
                }
            }
            // If the hub list call itself failed, this returns that failed result unchanged, and
            // no cloud lookup is made.
            return iftttListResult;
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute( result );
            myProgressDialog.dismiss();
            // isExist is checked before the result, so a sensor found in an automation always gets
            // the confirm dialog, even if a later cloud call failed. Only on confirm is the sensor
            // deleted.
            if (isExist) {
                BLAlert.showDilog( S1SensorInfoActivity.this, 0, R.string.error_delete_sensor, R.string.str_common_sure, R.string.str_common_cancel, new BLAlert.DialogOnClickListener() {
                    
                    @Override
                    public void onPositiveClick() {
                        deleteSensor();
                    }
                    
                    @Override
                    public void onNegativeClick() {
                    }
                } );
            } else {
                // Null here means a cloud lookup failed. A non-null, unsuccessful result is the
                // hub's own status for the list request.
                if ( result == null ) {
                    BLCommonUtils.toastShow( S1SensorInfoActivity.this, R.string.err_network );
                } else if ( result.succeed() ) {
                    deleteSensor();
                } else {
                    BLCommonUtils.toastShow( S1SensorInfoActivity.this, BLNetworkErrorMsgUtils.codeMessage( S1SensorInfoActivity.this, result.getStatus() ) );
                }
            }
        }
    }

    /**
     * Removes the sensor in two stages. If a local module record exists, it is first deleted from
     * the family on the cloud and then locally. Then the hub is told to drop the sensor. A failed
     * cloud stage stops everything before the hub is touched.
     */
    private void deleteSensor() {
        new AsyncTask<Void, Void, BLPassthroughResult>() {

            BLProgressDialog myProgressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                myProgressDialog = BLProgressDialog.createDialog( S1SensorInfoActivity.this, R.string.str_loading );
                myProgressDialog.show();
            }
            
            @Override
            protected BLPassthroughResult doInBackground( Void... params ) {
                // Stays null if the lookup throws or finds no record. In either case the cloud
                // stage is skipped and only the hub command is sent.
                BLModuleInfo mBlModuleInfo = null;
                FamilyEditResult familyresult = null;
                try {
                    BLModuleInfoDao dao = new BLModuleInfoDao( getHelper() );
                    mBlModuleInfo = dao.queryModuleInfoByDeviceId( mDeviceInfo.getDid(), String.valueOf( mS1SensorInfo.getIndex() ) );
                    if (mBlModuleInfo != null) {
                        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp( S1SensorInfoActivity.this );
                        // The timestamp reply supplies both the AES key and the timestamp used to
                        // sign this request, so without it the delete cannot be built.
                        if (timestampResult == null || timestampResult.getError() != 0) {
                            return null;
                        }
                        ModuleDeleteParam param = new ModuleDeleteParam();
                        param.setUserid( AppContents.getUserInfo().getUserId() );
                        param.setFamilyid( mBlModuleInfo.getFamilyId() );
                        param.setModuleid( mBlModuleInfo.getModuleId() );
                        param.setVersion( HomePageActivity.mBlFamilyInfo.getVersion() );
                        
                        // The same JSON string is both encrypted as the body and hashed into the
                        // signature, so the two must not be built from different values.
                        String encryptjson = JSON.toJSONString( param );
                        byte[] aesData = BLEncryptUtils.aesNoPadding( timestampResult.getKey(), encryptjson );

                        // The signature is the MD5 of the JSON, a fixed string, the timestamp and
                        // the user id, joined in that order.
                        UserHeadParam headparam = new UserHeadParam( timestampResult.getTimestamp(), BLEncryptUtils
                                .MD5String( encryptjson + "YOUR_SIGN_SALT" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId() ) );
                        headparam.setLoginsession( AppContents.getUserInfo().getSession() );
                        headparam.setUserid( AppContents.getUserInfo().getUserId() );
                        headparam.setFamilyid( HomePageActivity.mBlFamilyInfo.getFamilyId() );

                        familyresult = new FamilyHttpPostAccesser( S1SensorInfoActivity.this ).execute( BLApiUrls.Family.DELETE_MODULE(), mBlModuleInfo.getFamilyId(),
                                headparam, aesData, FamilyEditResult.class );
                        // Only after a cloud success are the local record removed and the family
                        // version advanced to the one the server returned, then saved through the
                        // family manager.
                        if (familyresult != null && familyresult.getError() == 0) {
                            dao.deleteModule( mBlModuleInfo );
                            HomePageActivity.mBlFamilyInfo.setVersion( familyresult.getVersion() );
                            mApplication.mBLFamilyManager.updateFamilyInfo( getHelper(), HomePageActivity.mBlFamilyInfo );
                        }
                    }
                } catch ( SQLException e ) {
                    e.printStackTrace();
                }
                // Returning null here makes onPostExecute show a network error, even when the
                // cloud answered with an error code.
                if (mBlModuleInfo != null && (familyresult == null || familyresult.getError() != 0)) {
                    return null;
                }
                
                BLPassthroughResult result = null;
                // The hub delete is tried up to three times and stops at the first success. If all
                // three fail, the last result is returned, which may be null.
                for (int i = 0; i<3; i++) {
                    result = BLLet.Controller.dnaPassthrough( mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1DeleteOldSensor(mS1SensorInfo.getIndex()));
                    if (result != null && result.succeed()) {
                        return result;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute( BLPassthroughResult result ) {
                super.onPostExecute( result );
                // On success the app goes to S1HomeActivity and this screen is finished, because
                // the sensor no longer exists.
                if ( result == null ) {
                    BLCommonUtils.toastShow( S1SensorInfoActivity.this, R.string.err_network );
                } else if ( result.succeed() ) {
                    Intent intent = new Intent();
                    intent.setClass( S1SensorInfoActivity.this, S1HomeActivity.class );
                    startActivity( intent );
                    S1SensorInfoActivity.this.finish();
                } else {
                    BLCommonUtils.toastShow( S1SensorInfoActivity.this, BLNetworkErrorMsgUtils.codeMessage( S1SensorInfoActivity.this, result.getStatus() ) );
                }
                myProgressDialog.dismiss();
            }
        }.executeOnExecutor( EControlApplication.FULL_TASK_EXECUTOR );
    }
    
    /**
     * Sends a payload already built from the chosen delay. The index only picks the mDelayArray
     * label to show once the hub accepts it.
     */
    private void setDelay(final byte[] data, final int index) {
        new AsyncTask<Void, Void, BLPassthroughResult>(){
            
            BLProgressDialog myProgressDialog;
            
            @Override protected void onPreExecute() {
                super.onPreExecute();
                myProgressDialog = BLProgressDialog.createDialog( S1SensorInfoActivity.this, R.string.str_loading );
                myProgressDialog.show();
            }
            
            @Override
            protected BLPassthroughResult doInBackground( Void... params ) {
                return BLLet.Controller.dnaPassthrough( mDeviceInfo.getDid(), null, data );
            }
            
            @Override
            protected void onPostExecute( BLPassthroughResult result ) {
                super.onPostExecute( result );
                if ( result == null ) {
                    BLCommonUtils.toastShow( S1SensorInfoActivity.this, R.string.err_network );
                } else if ( result.succeed() ) {
                    BLCommonUtils.toastShow( S1SensorInfoActivity.this, R.string.set_success );
                    // The label comes from the picker list, not from the hub's reply.
                    mSensorStateChangeDelayView.setText(mDelayArray[index]);
                } else {
                    BLCommonUtils.toastShow( S1SensorInfoActivity.this, BLNetworkErrorMsgUtils.codeMessage( S1SensorInfoActivity.this, result.getStatus() ) );
                }
                myProgressDialog.dismiss();
            }
        }.executeOnExecutor( EControlApplication.FULL_TASK_EXECUTOR );
    }
    
    /**
     * Reads the sensor's delay slots from the hub and shows the slot of each master sub entry. If
     * several subs are masters, the last one written wins.
     */
    private void queryDelay() {
        new AsyncTask<Void, Void, BLPassthroughResult>(){
            
            BLProgressDialog myProgressDialog;
            
            @Override protected void onPreExecute() {
                super.onPreExecute();
                myProgressDialog = BLProgressDialog.createDialog( S1SensorInfoActivity.this, R.string.str_loading );
                myProgressDialog.show();
            }
            
            @Override
            protected BLPassthroughResult doInBackground( Void... params ) {
                // The sensor index is cast to int for the payload, as in the set commands.
                return BLLet.Controller.dnaPassthrough( mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1QuerySensorDelayInfo((int) mS1SensorInfo.getIndex()) );
            }
            
            @Override
            protected void onPostExecute( BLPassthroughResult result ) {
                super.onPostExecute( result );
                if ( result == null ) {
                    BLCommonUtils.toastShow( S1SensorInfoActivity.this, R.string.err_network );
                } else if ( result.succeed() ) {
                    S1SensorDelayInfo delayInfo = mBlNetworkDataParse.s1SensorDelayParse( result.getData() );
                    if (delayInfo != null) {
                        for (int i = 0; i < mS1SensorInfo.getSub().size(); i++) {
                            if (mS1SensorInfo.getSub().get( i ).getMaster() == 1) {
                                int time = delayInfo.getDelays()[i];
                                // Whole minutes are shown in minute form and anything else in
                                // seconds, e.g. 360 becomes 6 minutes and 30 stays 30 seconds. A
                                // value of 0 passes the minute branch and shows 0 minutes.
                                if (time%60!=0) {
                                    mSensorStateChangeDelayView.setText(String.format(getString(R.string.format_second), delayInfo.getDelays()[i]));
                                } else {
                                    mSensorStateChangeDelayView.setText(String.format(getString(R.string.format_minute), delayInfo.getDelays()[i]/60));
                                }
                            }
                        }
                    }
                    
                } else {
                    BLCommonUtils.toastShow( S1SensorInfoActivity.this, BLNetworkErrorMsgUtils.codeMessage( S1SensorInfoActivity.this, result.getStatus() ) );
                }
                myProgressDialog.dismiss();
            }
        }.executeOnExecutor( EControlApplication.FULL_TASK_EXECUTOR );
    }

    /**
     * Only a RESULT_OK return changes anything. Request codes 1 and 2 carry a replacement sensor,
     * and any OK result redraws the view.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        if ( resultCode == RESULT_OK ) {
            if ( requestCode == 1 || requestCode == 2 ) {
                mS1SensorInfo = (S1SensorInfo) data.getSerializableExtra( "INTENT_ACTION" );
            }
            initView();
        }
    }

    /**
     * Puts the current sensor into the result before closing, so the caller sees renames and
     * protect changes made here.
     */
    @Override
    public void back() {
        Intent intent = new Intent();
        intent.putExtra( "INTENT_ACTION", mS1SensorInfo);
        setResult(RESULT_OK, intent);
        super.back();
    };

    /**
     * Sends the new protect value for the sensor at this index. The local copy takes the value
     * parsed from the hub's reply, not the value requested, so the switches show what the hub
     * accepted.
     */
    private void setProtect( final long index, final int attr ) {
        new AsyncTask<Void, Void, BLPassthroughResult>() {

            BLProgressDialog myProgressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                myProgressDialog = BLProgressDialog.createDialog( S1SensorInfoActivity.this, R.string.str_loading );
                myProgressDialog.show();
            }

            @Override
            protected BLPassthroughResult doInBackground( Void... params ) {
                return BLLet.Controller.dnaPassthrough( mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1SetSensorProtect( (int) index, attr ) );
            }

            @Override
            protected void onPostExecute( BLPassthroughResult result ) {
                super.onPostExecute( result );
                if ( result == null ) {
                    BLCommonUtils.toastShow( S1SensorInfoActivity.this, R.string.err_network );
                } else if ( result.succeed() ) {
                    // If the reply can't be parsed, the local state and switches are left
                    // unchanged with no message shown.
                    S1SensorProtect protect = mBlNetworkDataParse.s1ParseSensorProtect( result.getData() );
                    if (protect != null) {
                        mS1SensorInfo.setProtect(protect.getAttr());
                        initView();
                    }
                } else {
                    BLCommonUtils.toastShow( S1SensorInfoActivity.this, BLNetworkErrorMsgUtils.codeMessage( S1SensorInfoActivity.this, result.getStatus() ) );
                }
                myProgressDialog.dismiss();
            }
        }.executeOnExecutor( EControlApplication.FULL_TASK_EXECUTOR );
    }
    
    /**
     * Redraws from mS1SensorInfo alone. It does nothing if no sensor was passed in.
     */
    private void initView() {
        if (mS1SensorInfo != null) {
            // only these product ids offer a state change delay setting
            if (mS1SensorInfo.getProduct_id() == 33L || mS1SensorInfo.getProduct_id() == 35L) {
                mSetSensorStateChangeDelayLayout.setVisibility( View.VISIBLE );
            } else {
                mSetSensorStateChangeDelayLayout.setVisibility( View.GONE );
            }
            // these product ids have no warning switches and no more-info page
            if (mS1SensorInfo.getProduct_id() == 145L || mS1SensorInfo.getProduct_id() == 81L) {
                mWarningLayout.setVisibility( View.GONE );
                mMoreInfoLayout.setVisibility( View.GONE );
            } else {
                // The away switch is on when the 2 flag is set (protect 2 or 3).
                if (mS1SensorInfo.getProtect() == 2 || mS1SensorInfo.getProtect() == 3) {
                    mBtnOutHomeWarning.setBackgroundResource( R.drawable.switch_on );
                } else {
                    mBtnOutHomeWarning.setBackgroundResource( R.drawable.switch_off );
                }
                
                // The at-home switch is on when the 1 flag is set (protect 1 or 3).
                if (mS1SensorInfo.getProtect() == 1 || mS1SensorInfo.getProtect() == 3) {
                    mBtnAtHomeWarning.setBackgroundResource( R.drawable.switch_on );
                } else {
                    mBtnAtHomeWarning.setBackgroundResource( R.drawable.switch_off );
                }
            }
            
            try {
                // The name is stored as raw bytes and decoded as UTF-8, then shown both in the
                // title bar and in the name row.
                String name = new String(mS1SensorInfo.getName(), "utf-8");
                setTitle(name, getResources().getColor( R.color.bl_white ));
                mSensorNameView.setText(name);
            } catch ( UnsupportedEncodingException e ) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
