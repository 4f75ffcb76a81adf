/*
 * Adds a camera to the account through CameraAccessTokenHelper on a background thread, trying up
 * to five times, and on success reads the device's first camera from EZOpenSDK. onPreExecute
 * captures the SDK instance and the start time. doInBackground returns 200 or an error code, and
 * onPostExecute may build a BLDNADevice from the virtual MAC before handing the device and the
 * code to TaskLisener. Error codes carry over between loop passes in mErrorCode, which decides
 * whether the next pass adds the device again or waits.
 */
package cn.com.broadlink.econtrol.plus.common.camera;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.com.broadlink.econtrol.plus.activity.camera.EZUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.ezcam.EZBaseHttpResult;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AddEzvizDevTask extends AsyncTask<Void, Void, Integer> {

    private static final String         TAG = "AddEzvizDevTask";
    /**
     * Supplied by the first constructor; when non-null, onPostExecute passes it through unchanged
     * instead of building one from mVirtualMac.
     */
    private BLDNADevice mConfigDeviceInfo = null;
    private Context      mContext;
    private String       mVirtualMac,mDeviceSerial,mValidateCode;
    private TaskLisener  mTaskLisener;
    /**
     * Set in onPreExecute; doInBackground stops retrying a 120007 exception once more than 40
     * seconds have passed since this time.
     */
    private long         mStartTime;
    /**
     * Last code seen by doInBackground, kept across loop passes: 120007 or 120029 makes the next
     * pass sleep instead of calling the server.
     */
    private int          mErrorCode;
    private EZCameraInfo mCameraInfo;
    private EZOpenSDK    mEZOpenSDK;

    /**
     * Used when the caller already has a device record; mVirtualMac stays null, so no record is
     * generated.
     */
    public AddEzvizDevTask(Context context, TaskLisener lisener, String deviceSerial, String validateCode, BLDNADevice configDeviceInfo) {
        super();
        this.mDeviceSerial = deviceSerial;
        this.mValidateCode = validateCode;
        this.mTaskLisener = lisener;
        this.mContext = context;
        this.mConfigDeviceInfo = configDeviceInfo;
    }

    /**
     * Used when a record should be generated on success; mConfigDeviceInfo stays null until
     * onPostExecute fills it from virtualMac.
     */
    public AddEzvizDevTask(Context context, TaskLisener lisener, String virtualMac, String deviceSerial, String validateCode) {
        super();
        this.mDeviceSerial = deviceSerial;
        this.mValidateCode = validateCode;
        this.mVirtualMac = virtualMac;
        this.mTaskLisener = lisener;
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Set here, before doInBackground runs, because the background loop dereferences it.
        mEZOpenSDK = EZOpenSDK.getInstance();

        mStartTime = System.currentTimeMillis();
        if(mTaskLisener!=null){
            mTaskLisener.onPreExecute();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int errorCode = 0;
        // At most five passes. A pass falls through to the next one when it gets null device or
        // camera info, swallows a generic exception, deletes the device for 20017, or waits after
        // 120007.
        for (int i = 0; i < 5; i++) {
            try {
                if (mErrorCode != 120007 && mErrorCode != 120029) {
                    EZBaseHttpResult result = CameraAccessTokenHelper.getInstance().addDevSync(mContext,mDeviceSerial,mValidateCode);
                    if(CameraAccessTokenHelper.getInstance().isHttpReqSucc(result)){
                        EZDeviceInfo info = mEZOpenSDK.getDeviceInfo(mDeviceSerial);
                        if (info == null) {
                            Log.e(TAG, "EZOpenSDK.getDeviceInfo() return null");
                        } else {
                            // Only camera index 0 is used, so a device with several cameras yields
                            // its first one.
                            this.mCameraInfo = EZUtils.getCameraInfoFromDevice(info, 0);
                            if (this.mCameraInfo != null) {
                                // Skipped when no verify code was given; otherwise the code is
                                // stored under the serial and set on a player that is released
                                // straight away.
                                if(!TextUtils.isEmpty(mValidateCode)){
                                    AppContents.getSettingInfo().setHikVerifyCode(mCameraInfo.getDeviceSerial(), mValidateCode);
                                    EZPlayer player = mEZOpenSDK.createPlayer(mDeviceSerial, mCameraInfo.getCameraNo());
                                    player.setPlayVerifyCode(mValidateCode);
                                    mEZOpenSDK.releasePlayer(player);
                                }
                                // 200 is the success marker that onPostExecute checks for.
                                return 200;
                            } else {
                                Log.e(TAG, "mCameraInfo null");
                            }
                        }
                    }else{
                        try {
                            // An empty or unparsable code leaves mErrorCode at its previous value,
                            // so that value is what gets returned below.
                            if(result != null && !TextUtils.isEmpty(result.code)){
                                mErrorCode = Integer.parseInt(result.code);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // For 20017 the device is deleted from the account and the next pass tries
                        // to add it again; any other code ends the task.
                        if(20017 == mErrorCode ){
                            CameraAccessTokenHelper.getInstance().delDevSync(mContext,mDeviceSerial);
                        }else{
                            return mErrorCode;
                        }
                    }
                } else {
                    // Saves the code so it is returned if the passes run out, then clears it so
                    // the next pass calls addDevSync again. For example: a 120007 exception on
                    // pass 0, a 4 s wait on pass 1, and a fresh add on pass 2.
                    errorCode = mErrorCode;
                    mErrorCode = 0;
                    Thread.sleep(4000);
                    Log.w(TAG, "offline or info==null, continue: " + i);
                }
            } catch (BaseException e) {
                e.printStackTrace();
                mErrorCode = e.getErrorCode();
                if(20017 == mErrorCode ){
                    CameraAccessTokenHelper.getInstance().delDevSync(mContext,mDeviceSerial);
                }
                // Only 120007 within 40 s of the start keeps looping; any other exception code, or
                // 120007 after 40 s, is returned at once.
                if (mErrorCode != 120007
                        || System.currentTimeMillis() - mStartTime > 40 * 1000) {
                    return errorCode = e.getErrorCode();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when all five passes end without returning: the last code saved by the wait
        // branch, or 0.
        return errorCode;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // A generated record needs both a successful add and camera info. An empty virtual MAC
        // with no supplied record leaves the listener with null.
        if(result != null && result == 200 && mCameraInfo!=null){
            if(mConfigDeviceInfo == null && !TextUtils.isEmpty(mVirtualMac)) {
                mConfigDeviceInfo = new BLDNADevice();
                mConfigDeviceInfo.setMac(mVirtualMac);
                mConfigDeviceInfo.setDid(genDidByMac());
                mConfigDeviceInfo.setPid("0000000000000000000000008d270000");
                mConfigDeviceInfo.setType(10125);
                mConfigDeviceInfo.setName(mCameraInfo.getCameraName());
                mConfigDeviceInfo.setKey(getkey());

                JSONObject extendJson = new JSONObject();
                try {
                    extendJson.put("ezCameraSn", mDeviceSerial);
                    // The extend JSON links the record to the camera serial; "protocol" is stored
                    // as the number 8.
                    extendJson.put("protocol", Integer.parseInt("8"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mConfigDeviceInfo.setExtend(extendJson.toString());
            }
            if(mConfigDeviceInfo!=null){
                BLLog.i("ezcam", String.format("devinfo[%s, %s]", mConfigDeviceInfo.getDid(), mConfigDeviceInfo.getExtend()));
            }
        }
        if(mTaskLisener!=null){
            // Called for every outcome, so the listener must handle a null device and a non-200
            // code.
            mTaskLisener.onPostExecute(mConfigDeviceInfo, result);
        }
    }

    /**
     * Strips colons and spaces and left-pads with zeros to 32 characters. For example,
     * "AA:BB:CC:DD:EE:FF" becomes 20 zeros followed by "AABBCCDDEEFF". Strings of 32 or more
     * characters are returned unchanged, and an empty MAC gives null.
     */
    private String genDidByMac(){
        if(TextUtils.isEmpty(mVirtualMac)){
            return null;
        }
        String mac = mVirtualMac.replace(":", "").replace(" ", "").trim();
        int length = mac.length();
        if(mac.length() < 32){
            for(int i=0;i<32-length;i++){
                mac = "0" + mac;
            }
        }
        return mac;
    }

    private String getkey(){
        return BLCommonUtils.bytesToHexString(new byte[16]);
    }

    /**
     * Both callbacks are invoked from the AsyncTask pre- and post-execute steps.
     */
    public interface TaskLisener{
        public void onPreExecute();
        public void onPostExecute(BLDNADevice resultDev, int errorCode);
    }
}
