/*
 * Runs a device screen that polls the device in mBlDeviceInfo every 3 seconds while the activity
 * is resumed, and opens DeviceAuthActivity when the device reports no auth_ticket value. The value
 * returned from that screen is written back to the device together with the current family id and
 * user id by AuthTask. CleanAuthTask sends magicstick_action=1 and, on success, clears mToActivity
 * so that polling may open the auth screen again. mToActivity is shared between the timer thread,
 * the UI thread and the tasks, and it guards against opening the auth screen more than once.
 * onCreate must fill mBlDeviceInfo before onResume starts the timer that reads it.
 */
package cn.com.broadlink.econtrol.plus.activity.vartual;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceAuthActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.BLBaseResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MagicActivity extends TitleActivity {


    public BLDeviceInfo       mBlDeviceInfo;
    public BLModuleInfo       mModuleInfo;
    /**
     * Set to true on the UI thread just before auth is launched from polling, and reset only by a
     * successful CleanAuthTask; volatile because the timer thread reads it.
     */
    private volatile boolean  mToActivity;
    /**
     * Non-null only between onResume and onPause; queued UI callbacks test it for null to drop
     * work that arrives after a pause.
     */
    private Timer             mGetA1InfoTimer;


    public MagicActivity(){
        mToActivity = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.magic_layout);

        setBackWhiteVisible();

        mBlDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");

        // With no module passed in, it is looked up in the database: a device with a pdid is
        // queried as (pdid, did), and one without as (did, null), e.g. pdid "" and did "abc" gives
        // ("abc", null).
        if (mModuleInfo == null) {
            try {
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                String prid = TextUtils.isEmpty(mBlDeviceInfo.getPdid()) ? mBlDeviceInfo.getDid() : mBlDeviceInfo.getPdid();
                String did = TextUtils.isEmpty(mBlDeviceInfo.getPdid()) ? null : mBlDeviceInfo.getDid();
                mModuleInfo = moduleInfoDao.queryModuleInfoByDeviceId(prid, did);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        setTitle(mModuleInfo.getName());
    }

    /**
     * Builds {"servicelist": {key: {title, desc}, ...}} with three service entries and passes it
     * as INTENT_VALUE; if JSON building throws, appInfo stays null and the screen still opens. The
     * view is not read, so polling calls this with null.
     */
    public void auth(View view){

        String appInfo = null;
        try {
            JSONObject appObject = new JSONObject();
            JSONObject servicelist = new JSONObject();

            JSONObject family = new JSONObject();
            family.put("title", "获取家庭信息");
            family.put("desc", "允许设备获取当前家庭的所有设备信息");
            servicelist.put("ec4family.getallinfo", family);

            JSONObject scene = new JSONObject();
            scene.put("title", "获取场景信息");
            scene.put("desc", "允许设备获取当前家庭的所有设备信息");
            servicelist.put("ec4family.apigetscene", scene);

            JSONObject device = new JSONObject();
            device.put("title", "获取设备信息");
            device.put("desc", "允许设备获取当前家庭的所有设备信息");
            servicelist.put("ec4family.apigetdev", device);

            appObject.put("servicelist", servicelist);
            appInfo = appObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_DEVICE", mBlDeviceInfo);
        intent.putExtra("INTENT_VALUE", appInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, DeviceAuthActivity.class);

        // Request code 10 is the one onActivityResult checks before running AuthTask.
        startActivityForResult(intent, 10);
    }


    public void cleanAuth(View view){
        new CleanAuthTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 10 that carries a non-null INTENT_VALUE is sent to the
        // device.
        if(resultCode == RESULT_OK){
            if(requestCode == 10){
                String authTicket = data.getStringExtra("INTENT_VALUE");
                if(authTicket != null){
                    new AuthTask().execute(authTicket);
                }
            }
        }
    }

    private class AuthTask extends AsyncTask<String, Void, BLBaseResult>{

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(MagicActivity.this, R.string.str_common_saving);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {

            BLStdControlParam controlParam = new BLStdControlParam();

            // Names and values pair by index: getParams().get(i) matches getVals().get(i), so the
            // three value lists below must be added in this same order, each holding one value.
            controlParam.getParams().add("auth_ticket");
            controlParam.getParams().add("familyid");
            controlParam.getParams().add("userid");

            // 设备参数
            BLStdData.Value controlValueInfo = new BLStdData.Value<>();
            controlValueInfo.setVal(params[0]);

            BLStdData.Value familyid = new BLStdData.Value<>();
            // Reads the family from a static field on HomePageActivity, so a family must already
            // be loaded there.
            familyid.setVal(HomePageActivity.mBlFamilyInfo.getFamilyId());

            BLStdData.Value userid = new BLStdData.Value<>();
            userid.setVal(AppContents.getUserInfo().getUserId());

            ArrayList<BLStdData.Value> pwrValList = new ArrayList<>();
            pwrValList.add(controlValueInfo);

            controlParam.getVals().add(pwrValList);

            ArrayList<BLStdData.Value> pwrValListFamily = new ArrayList<>();
            pwrValListFamily.add(familyid);
            controlParam.getVals().add(pwrValListFamily);

            ArrayList<BLStdData.Value> pwrValListUserid = new ArrayList<>();
            pwrValListUserid.add(userid);
            controlParam.getVals().add(pwrValListUserid);

            // Blocking SDK call on the background thread; its result only reaches onPostExecute,
            // which closes the dialog.
            return BLLet.Controller.dnaControl(mBlDeviceInfo.getDid(), null, controlParam);
        }

        @Override
        protected void onPostExecute(BLBaseResult blBaseResult) {
            super.onPostExecute(blBaseResult);
            progressDialog.dismiss();
        }
    }


    private class CleanAuthTask extends AsyncTask<Void, Void, BLBaseResult>{

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(MagicActivity.this, R.string.str_common_saving);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {

            BLStdControlParam controlParam = new BLStdControlParam();

            controlParam.getParams().add("magicstick_action");

            // 设备参数
            BLStdData.Value controlValueInfo = new BLStdData.Value<>();
            controlValueInfo.setVal(1);
            ArrayList<BLStdData.Value> pwrValList = new ArrayList<>();
            pwrValList.add(controlValueInfo);

            controlParam.getVals().add(pwrValList);
            return BLLet.Controller.dnaControl(mBlDeviceInfo.getDid(), null, controlParam);
        }

        @Override
        protected void onPostExecute(BLBaseResult blBaseResult) {
            super.onPostExecute(blBaseResult);
            // The guard is cleared only when the device confirms, so a failed call still keeps
            // polling from reopening the auth screen.
            if(blBaseResult != null && blBaseResult.succeed()){
                mToActivity = false;
            }
            progressDialog.dismiss();
        }
    }


    @Override
    public void onResume(){
        super.onResume();
        // The null check keeps a single timer; onPause sets the field back to null so the next
        // resume creates a fresh one.
        if(mGetA1InfoTimer == null){
            mGetA1InfoTimer = new Timer();
            // Period 0/3000: the first poll runs at once, then every 3000 ms, on the Timer's own
            // thread rather than the UI thread.
            mGetA1InfoTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    BLStdControlParam controlParam = new BLStdControlParam();
                    // Act "get" with no params reads the device's current state instead of setting
                    // values.
                    controlParam.setAct("get");

                    BLStdControlResult result = BLLet.Controller.dnaControl(mBlDeviceInfo.getDid(),null, controlParam);

                    if(result != null && result.succeed()){

                        Object auth_ticket = BLDevCtrDataUtils.checkOutItfValue(result.getData(), "auth_ticket");
                        // The auth screen is wanted only when auth_ticket is missing or an empty
                        // string and no launch is already pending.
                        if(!mToActivity && (auth_ticket == null || TextUtils.isEmpty((String) auth_ticket))){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because several polls can
                                    // queue runnables before the flag is set, and the activity may
                                    // have paused since the poll.
                                    if(mToActivity || mGetA1InfoTimer == null){
                                        return;
                                    }
                                    mToActivity = true;
                                    auth(null);
                                }
                            });
                        }
                    }
                }
            }, 0, 3000);

        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if(mGetA1InfoTimer != null){
            // cancel stops future polls, but a poll already running can still post a runnable; the
            // null check above then drops it.
            mGetA1InfoTimer.cancel();
            mGetA1InfoTimer = null;
        }
    }
}
