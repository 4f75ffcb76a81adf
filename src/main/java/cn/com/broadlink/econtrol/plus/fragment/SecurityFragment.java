/*
 * Shows the live state of five kinds of sensor (gas, smoke, security, infrared, door) for one
 * room, using modules read from the local database. onResume reloads the modules, shows or hides
 * each sensor row and collects their distinct device IDs. It then starts a timer that polls each
 * module's device every few seconds by passthrough and matches the reply to the module's
 * sub-device. The cloud description for each matched sensor is fetched once and cached, and is
 * used to turn the master sub-sensor's value into text on the UI thread. The more button opens one
 * device (or a chooser for several) through a passthrough task that launches the S1 home screen.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.s1.S1HomeActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.s1.S1SensorUnit;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudSensorInfo;
import cn.com.broadlink.econtrol.plus.view.BLListChooseAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polling runs only while the fragment is resumed and not hidden; views are bound in
 * setContentView, and the module list is rebuilt in every onResume.
 */
public class SecurityFragment extends BaseFragment {

    /**
     * Each sensor type has a row layout, made INVISIBLE when the room has no module of that type,
     * and a text view that shows its current state.
     */
    private LinearLayout mGasLayout;
    private LinearLayout mSmokeDetectorLayout;
    private LinearLayout mSecurityLayout;
    private LinearLayout mIrLayout;
    private LinearLayout mDoorSensorLayout;
    private TextView     mGasView;
    private TextView     mSmokeDetectorView;
    private TextView     mSecurityView;
    private TextView     mIrView;
    private TextView     mDoorSensorView;
    private ImageButton  mMoreBtn;

    /**
     * Distinct, non-empty device IDs of the room's modules, in module order; rebuilt by initData
     * and read by the more button.
     */
    private List<String> mDevDidiList       = new ArrayList<String>();

    /**
     * Modules of all five types combined; its own monitor guards it, because the timer thread
     * copies it while onResume replaces its contents.
     */
    private List<BLModuleInfo> mModuleList   = new ArrayList<BLModuleInfo>();
    /**
     * Cloud descriptions keyed by parsed sensor; a later tick reuses an entry only when its newly
     * parsed sensor equals the stored key under S1SensorInfo's equals and hashCode.
     */
    private HashMap<S1SensorInfo, S1CloudSensorInfo> mSensorCloudInfoMap = new HashMap<S1SensorInfo, S1CloudSensorInfo>();

    /**
     * Room filter for the module queries, taken from the "INTENT_ID" argument; stays null when the
     * fragment has no arguments.
     */
    private String                     mRoomId;
    private BLNetWorkDataParser        mBLNetWorkDataParser;

    private S1SensorUnit mS1DowLoadSensorUnit;

    /**
     * Non-null only while polling; both start and stop test it, so a second start does not create
     * a second timer.
     */
    private Timer mRefreshTimer;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Bundle mBundle = getArguments();
        if ( mBundle != null ) {
            mRoomId = mBundle.getString( "INTENT_ID" );
        }
    }

    @Override
    public View setContentView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater
                .inflate( R.layout.security_home_show_layout, container, false );

        // The parser and sensor unit are created here because startRefreshTimer, reached from
        // onResume after this, needs them.
        mBLNetWorkDataParser = BLNetWorkDataParser.getInstace();
        mS1DowLoadSensorUnit = new S1SensorUnit(getActivity());
        findView( view );
        setListener();
        return view;
    }

    private void findView( View view ) {
        mGasLayout = (LinearLayout) view.findViewById( R.id.gas_layout );
        mSmokeDetectorLayout = (LinearLayout) view.findViewById( R.id.smoke_detector_layout );
        mSecurityLayout = (LinearLayout) view.findViewById( R.id.security_layout );
        mIrLayout = (LinearLayout) view.findViewById( R.id.ir_layout );
        mDoorSensorLayout = (LinearLayout) view.findViewById( R.id.doorsensor_layout );
        mGasView = (TextView) view.findViewById( R.id.gas_view );
        mSmokeDetectorView = (TextView) view.findViewById( R.id.smoke_detector_view );
        mSecurityView = (TextView) view.findViewById( R.id.security_view );
        mIrView = (TextView) view.findViewById( R.id.ir_view );
        mDoorSensorView = (TextView) view.findViewById( R.id.doorsensor_view );
        mMoreBtn = (ImageButton) view.findViewById( R.id.btn_more );
    }

    private void setListener() {
        mMoreBtn.setOnClickListener( new OnSingleClickListener() {
            @Override
            public void doOnClick( View v ) {
                // Several devices open a chooser, one opens directly, and with none the click does
                // nothing.
                if ( mDevDidiList.size() > 1 ) {
                    devSelectAlert();
                } else if ( mDevDidiList.size() == 1 ) {
                    toDevInfoActivty( mDevDidiList.get( 0 ) );
                }
            }
        } );
    }


    private void devSelectAlert(){
        // Slot i of items belongs to mDevDidiList entry i, so the chosen position maps back to its
        // device ID; a slot stays null when no database row exists or a SQLException ends the
        // loop.
        String[] items = new String[mDevDidiList.size()];
        try {
            BLDeviceInfoDao blDeviceInfoDao = new BLDeviceInfoDao(getHelper());
            for ( int i = 0; i < mDevDidiList.size(); i++ ) {
                BLDeviceInfo info = blDeviceInfoDao.queryForId(mDevDidiList.get(i));
                if(info != null){
                    items[i] = info.getName();
                }
            }
        } catch ( SQLException e ) {
            e.printStackTrace();
        }
        BLListChooseAlert.showAlert(getActivity(), items ,-1,new BLListChooseAlert.OnItemClickLister() {
            @Override
            public void onClick(Dialog dialog, int which) {
                // which is the position in items, and so also in mDevDidiList.
                toDevInfoActivty( mDevDidiList.get( which ) );
            }

            @Override
            public void onSelect(Dialog dialog, int which) {

            }
        });
    }

    private void toDevInfoActivty( String didi ) {
        if (didi == null) {
            return;
        }
        BLDeviceInfoDao devDao = null;
        try {
            devDao = new BLDeviceInfoDao( getHelper() );

            BLDeviceInfo deviceInfo = devDao.queryForId( didi );
            if ( deviceInfo != null ) {
                // Only a device that has a database row is opened; the passthrough runs in the
                // task's background step, not on the UI thread.
                new QueryS1StatusTask().execute(deviceInfo);
            }
        } catch ( java.sql.SQLException e ) {
            e.printStackTrace();
        }
    }

    // Module types 100..104: gas, smoke detector, security, infrared, door sensor
    private void initData() {
        BLModuleInfoDao moduleInfoDao = null;
        try {
            moduleInfoDao = new BLModuleInfoDao( getHelper() );
            List<BLModuleInfo> listModuleInfo = new ArrayList<BLModuleInfo>();
            // Every query filters by the family held in HomePageActivity's static field and by
            // this room; INVISIBLE hides an empty row but keeps its space in the layout.
            List<BLModuleInfo> listGasModuleInfo = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, BLModuleType.SENSOR_GAS);
            // The order of these addAll calls sets the order in which modules are polled.
            listModuleInfo.addAll(listGasModuleInfo);
            mGasLayout.setVisibility(listGasModuleInfo.isEmpty()?View.INVISIBLE:View.VISIBLE);

            List<BLModuleInfo> listSmokeDetectorModuleInfo = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, BLModuleType.SENSOR_SMOKE_DETECTOR);
            listModuleInfo.addAll(listSmokeDetectorModuleInfo);
            mSmokeDetectorLayout.setVisibility(listSmokeDetectorModuleInfo.isEmpty()?View.INVISIBLE:View.VISIBLE);

            List<BLModuleInfo> listSecurityModuleInfo = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, BLModuleType.SENSOR_SECURITY);
            listModuleInfo.addAll(listSecurityModuleInfo);
            mSecurityLayout.setVisibility(listSecurityModuleInfo.isEmpty()?View.INVISIBLE:View.VISIBLE);

            List<BLModuleInfo> listIrModuleInfo = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, BLModuleType.SENSOR_IR);
            listModuleInfo.addAll(listIrModuleInfo);
            mIrLayout.setVisibility(listIrModuleInfo.isEmpty()?View.INVISIBLE:View.VISIBLE);

            List<BLModuleInfo> listDoorSensorModuleInfo = moduleInfoDao.queryModuleListByType(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, BLModuleType.SENSOR_DOOR);
            listModuleInfo.addAll(listDoorSensorModuleInfo);
            mDoorSensorLayout.setVisibility(listDoorSensorModuleInfo.isEmpty()?View.INVISIBLE:View.VISIBLE);

            // The list is swapped under the lock so a timer snapshot sees either the old contents
            // or the new ones as a whole.
            synchronized (mModuleList) {
                mModuleList.clear();
                mModuleList.addAll(listModuleInfo);
            }

            mDevDidiList.clear();
            for ( BLModuleInfo moduleInfo : mModuleList ) {
                if ( !TextUtils.isEmpty( moduleInfo.getDid() )&&
                        !mDevDidiList.contains(moduleInfo.getDid())) {
                    mDevDidiList.add(moduleInfo.getDid());
                }
            }

        } catch ( SQLException ex ) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged( boolean hidden ) {
        super.onHiddenChanged( hidden );
        // Becoming visible resumes polling and becoming hidden stops it, on top of the onResume
        // and onPause handling.
        if (!hidden) {
            startRefreshTimer();
        }else {
            stopRefreshTimer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Modules are reloaded before polling restarts, so the first tick already polls the fresh
        // list.
        initData();
        startRefreshTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefreshTimer();
    }

    private void startRefreshTimer() {
        if (mRefreshTimer == null) {
            mRefreshTimer = new Timer();
            // The request bytes are built once per timer start and reused on every tick.
            final byte[] refresSensorInfoBytes = mBLNetWorkDataParser.s1GetSensorList();
            mRefreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshSensorStatus(refresSensorInfoBytes);
                }
            }, 0, 3 * 1000);
        }
    }

    private void stopRefreshTimer() {
        if (mRefreshTimer != null) {
            // cancel stops future runs but lets a run already in progress finish; clearing the
            // field lets the next start create a new timer.
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    private void refreshSensorStatus(byte[] sensorData){
        List<BLModuleInfo> moduleList;
        synchronized (mModuleList) {
            // The loop works on a copy, so the slow network calls below run without holding the
            // lock.
            moduleList = new ArrayList<BLModuleInfo>(mModuleList);
        }
        for ( int i = 0; i < moduleList.size(); i++ ) {
            final BLModuleInfo moduleInfo = moduleList.get(i);
            // A blocking call per module; a module whose sensor is not found keeps its previous
            // text.
            final S1SensorInfo sensorInfo = queryS1SensorInfo(moduleInfo,sensorData);
            if (sensorInfo != null) {
                // With a cached description the UI is updated at once; otherwise the description
                // is fetched and the UI is updated from its callback.
                final S1CloudSensorInfo cloudSensorInfo = mSensorCloudInfoMap.get(sensorInfo);
                if (cloudSensorInfo != null) {
                    // getActivity is null once the fragment is detached; the update is then
                    // dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshSensorInfoUI(moduleInfo, sensorInfo, cloudSensorInfo);
                            }
                        });
                    }
                }
                else {
                    queryCloudeSensorInfo(moduleInfo,sensorInfo);
                }
            }
        }
    }

    private void queryCloudeSensorInfo(final BLModuleInfo moduleInfo, final S1SensorInfo sensorInfo) {
        // Only a non-null result is cached and shown, so a failed load is tried again on the next
        // tick.
        mS1DowLoadSensorUnit.getS1CloudSensorInfo(sensorInfo.getVendor_id(), sensorInfo.getProduct_id(), sensorInfo.getDevice_id(), new S1SensorUnit.OnLoadSensorInfoListener() {
            @Override
            public void onLoad(final S1CloudSensorInfo cloudSensorInfo) {
                if (cloudSensorInfo != null) {
                    mSensorCloudInfoMap.put(sensorInfo,cloudSensorInfo);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshSensorInfoUI(moduleInfo, sensorInfo, cloudSensorInfo);
                            }
                        });
                    }
                }
            }
        });
    }

    private void refreshSensorInfoUI(BLModuleInfo moduleInfo,S1SensorInfo sensorInfo,S1CloudSensorInfo cloudSensorInfo){
        // When no sub-sensor is the master, stateTxt stays null and the view's text is cleared.
        S1SubSensorInfo masterSubInfo = queryS1SubMasterSensorInfo(sensorInfo.getSub());

        String stateTxt = null;
        if(masterSubInfo != null){
            stateTxt = mS1DowLoadSensorUnit.getMasterSensorState(cloudSensorInfo.getSensor(), masterSubInfo.getValue());
        }
        // Several modules of one type write to the same view, so whichever update runs last is
        // shown.
        switch (moduleInfo.getType()){
            case BLModuleType.SENSOR_GAS:
                mGasView.setText(stateTxt);
                break;
            case BLModuleType.SENSOR_SMOKE_DETECTOR:
                mSmokeDetectorView.setText(stateTxt);
                break;
            case BLModuleType.SENSOR_SECURITY:
                mSecurityView.setText(stateTxt);
                break;
            case BLModuleType.SENSOR_IR:
                mIrView.setText(stateTxt);
                break;
            case BLModuleType.SENSOR_DOOR:
                mDoorSensorView.setText(stateTxt);
                break;
            default:
                break;
        }
    }

    // Passthrough is attempted up to three times until a matching sensor is found
    private S1SensorInfo queryS1SensorInfo(BLModuleInfo moduleInfo, byte[] data){
        // Both the device ID and the sub-device ID are needed; without either, null is returned
        // and no call is made.
        if (!TextUtils.isEmpty(moduleInfo.getDid()) && !TextUtils.isEmpty(moduleInfo.getSubDevId())) {
            // A successful reply that does not contain the index still uses up one of the
            // attempts.
            for (int i = 0; i < 3; i++) {
                BLPassthroughResult passthroughResult = BLLet.Controller.dnaPassthrough(moduleInfo.getDid(), null, data);
                if (passthroughResult != null && passthroughResult.succeed()) {
                    ArrayList<S1SensorInfo> arrayList = mBLNetWorkDataParser.s1ParseSensorList(passthroughResult.getData());
                    if (arrayList != null && !arrayList.isEmpty()) {
                        for (int j = 0; j < arrayList.size(); j++) {
                            S1SensorInfo sensorInfo = arrayList.get(j);
                            // The sub-device ID string is read as a decimal long and compared with
                            // each sensor's index; e.g. "3" matches the sensor with index 3.
                            Long subDevId = Long.parseLong(moduleInfo.getSubDevId());
                            if (sensorInfo.getIndex() == subDevId.longValue()) {
                                return sensorInfo;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    private S1SubSensorInfo queryS1SubMasterSensorInfo(List<S1SubSensorInfo> subSensorInfos){
        for(S1SubSensorInfo subSensorInfo : subSensorInfos){
            // Returns the first sub-sensor whose master flag is 1, or null when there is none or
            // the list is empty.
            if(subSensorInfo.getMaster() == 1){
                return subSensorInfo;
            }
        }
        return null;
    }

    /**
     * Opens one device: shows a progress dialog, sends one sensor-list passthrough in the
     * background, then starts S1HomeActivity with the parsed sensors.
     */
    private class QueryS1StatusTask extends AsyncTask<BLDeviceInfo, Void, BLPassthroughResult> {
        BLDeviceInfo deviceInfo;
        BLNetWorkDataParser blNetWorkDataParser;
        BLProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blNetWorkDataParser = BLNetWorkDataParser.getInstace();
            // The dialog is created and shown on the UI thread before the background step starts.
            progressDialog = BLProgressDialog.createDialog(getActivity(), null);
            progressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(BLDeviceInfo... params) {
            // Only the first parameter is used; it is kept in a field so onPostExecute can attach
            // it to the intent.
            deviceInfo = params[0];
            byte[] sendData = blNetWorkDataParser.s1GetSensorList();

            return BLLet.Controller.dnaPassthrough(deviceInfo.getDid(),null, sendData);
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the activity check, so it does not stay open after
            // the fragment detaches.
            progressDialog.dismiss();
            if (getActivity() == null) {
                return;
            }
            // A null result shows a generic network error and a failed one shows the message for
            // its status; a successful reply that parses to null opens nothing.
            if ( result == null ) {
                BLCommonUtils.toastShow( getActivity(), R.string.str_err_network );
            } else if ( !result.succeed() ) {
                BLCommonUtils.toastShow( getActivity(), BLNetworkErrorMsgUtils.codeMessage(getActivity(), result.getStatus()) );
            } else {
                ArrayList<S1SensorInfo> sensorInfos = blNetWorkDataParser.s1ParseSensorList(result.getData());
                if (sensorInfos != null) {
                    Intent s1HomeIntent = new Intent(getActivity(), S1HomeActivity.class);
                    // The device travels under "INTENT_DEVICE" and the sensor list under
                    // "INTENT_OBJECT".
                    s1HomeIntent.putExtra("INTENT_DEVICE", deviceInfo);
                    s1HomeIntent.putExtra("INTENT_OBJECT", sensorInfos);
                    startActivity(s1HomeIntent);
                }
            }
        }


    }

}
