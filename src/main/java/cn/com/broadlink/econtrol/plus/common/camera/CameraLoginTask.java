/*
 * Finds a camera's serial number, asks the video cloud SDK for that device and, on success, opens
 * the camera home screen, with the lookups run off the UI thread. doInBackground reads the static
 * BLCameraInfo.deviceInfo, which has to be set before execute. Failures reach onPostExecute two
 * ways: as the returned Integer, or through mErrorCode, which is set only by the network check and
 * by SDK exceptions and which wins when nonzero. onPostExecute then dismisses the progress dialog
 * and either starts an activity, shows a toast or hands the code to onError.
 */
package cn.com.broadlink.econtrol.plus.common.camera;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.camera.EZUtils;
import cn.com.broadlink.econtrol.plus.activity.camera.IPCHomeActivity;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureCommActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.fragment.CameraHomeFragment;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.util.ConnectionDetector;

public class CameraLoginTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Local result codes that doInBackground returns and onPostExecute matches; they never pass
     * through mErrorCode.
     */
    private final int NO_CAMERA_LIST          = -10000;
    private final int NO_SERIAL_NUM           = -10001;
    private BLProgressDialog myProgressDialog;
    private EZCameraInfo   mCameraInfo;
    private EZDeviceInfo   mEZDeviceInfo;
    private Context        mContext;
    /**
     * Nonzero only after the network check fails or the SDK throws. onPostExecute then ignores the
     * returned value and calls onError.
     */
    private int            mErrorCode         = 0;
    private EZOpenSDK      mEZOpenSDK         = null;
    /**
     * When false no progress dialog is created, and onPostExecute skips the dismissal.
     */
    private boolean        mIsShowDialog      = true;
    
    public CameraLoginTask(Context mContext, boolean isShow) {
        super();
        this.mContext = mContext;
        this.mIsShowDialog = isShow;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mIsShowDialog) {
            myProgressDialog = BLProgressDialog.createDialog(mContext, null);
            myProgressDialog.show();
        }
    }
    
    @Override
    protected Integer doInBackground(Void... params) {
        String serial_number = "";
        // Get serial number
        if (BLCameraInfo.deviceInfo.getPid().equals("00000000000000000000000021270000")) {
            BLPassthroughResult result = null;
            // Makes up to three attempts and stops at the first success. After three failures,
            // result holds the third failure.
            for (int i = 0; i < 3; i++) {
                result = BLLet.Controller.dnaPassthrough(BLCameraInfo.deviceInfo.getDid(), null, CameraAccessTokenHelper.getInstance().getSerialNum());
                if (result != null && result.succeed()) {
                    break;
                }
            }
            if (result == null) {
                return NO_SERIAL_NUM;
            }

            // A failed passthrough returns its SDK status as the task result, and onPostExecute
            // shows it through codeMessage.
            if (!result.succeed()) {
                return result.getStatus();
            }

            CameraHomeFragment.SerialNumberInfo serialInfo = CameraAccessTokenHelper.getInstance().getSerialNum(result.getData());
            // A reply that doesn't parse, or parses with a nonzero code, becomes NO_SERIAL_NUM.
            if (serialInfo == null || serialInfo.getCode() != 0) {
                return NO_SERIAL_NUM;
            } else {
                serial_number = serialInfo.getSerial_number();
            }
        } else {
            serial_number = BLConstants.EZCameraConstants.getExtendSn(BLCameraInfo.deviceInfo.getDid(), BLCameraInfo.deviceInfo.getExtend());
        }

        // Checked after the serial step, so the passthrough still runs while offline. Code 120006
        // falls to onError's default branch and is shown as the bare number.
        if (!ConnectionDetector.isNetworkAvailable(mContext)) {
            // No network available
            mErrorCode = 120006;
            return mErrorCode;
        }
        
        try {
            mEZOpenSDK = EZOpenSDK.getInstance();
            EZDeviceInfo deviceInfo = mEZOpenSDK.getDeviceInfo(serial_number);
            if (deviceInfo != null) {
                // The device's first camera, at index 0, is the one that gets opened.
                mCameraInfo = EZUtils.getCameraInfoFromDevice(deviceInfo, 0);
                mEZDeviceInfo = deviceInfo;
                return 0;
            }else {
                return NO_CAMERA_LIST;
            }
        } catch (BaseException e) {
            mErrorCode = e.getErrorCode();
            e.printStackTrace();
            return mErrorCode;
        }
    }
    
    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        if (mIsShowDialog && myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
        
        if (mErrorCode != 0) {
            onError(mErrorCode);
        } else {
            if (result == null) {
                BLCommonUtils.toastShow(mContext, R.string.str_err_network);
                return;
            } else if (result == 0 && mCameraInfo != null) {
                // The login time is stored only on the first switch to logged-in, so later
                // successful runs keep the earlier time.
                if (!AppContents.getSettingInfo().hikLogin()) {
                    AppContents.getSettingInfo().setHikLoginTime(System.currentTimeMillis());
                }
                AppContents.getSettingInfo().setHikLogin(true);
                BLCameraInfo.toType = null;
                Intent intent = new Intent(mContext, IPCHomeActivity.class);
                intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
                intent.putExtra("INTENT_DEVICE", mEZDeviceInfo);
                // Needed for startActivity to work when mContext is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else if (result == NO_CAMERA_LIST || result == 0) {
                // No cameras in this account,now scan qrcode.
                Intent scanintent = new Intent(mContext, CaptureCommActivity.class);
                // Reached for NO_CAMERA_LIST, or for result 0 when no camera info was built. Opens
                // the QR scanner in camera-scan mode.
                scanintent.putExtra("isIPCScan", true);
                scanintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(scanintent);
            } else if (result == NO_SERIAL_NUM) {
                // Get camera serial number failed.
                BLCommonUtils.toastShow(mContext, R.string.get_serial_nul_fail);
            } else {
                // Any other result, such as a passthrough status, is turned into a message by
                // codeMessage.
                BLCommonUtils.toastShow(mContext, BLNetworkErrorMsgUtils.codeMessage(mContext, result));
            }
        }
    }
    
    /**
     * Maps SDK error codes to actions. For example, 110031 or 120018 prompts an unbind, while an
     * unlisted code such as 120006 is toasted as its digits.
     */
    protected void onError(int errorCode) {
        switch (errorCode) {
            case 110002:
            case 110003:
            case 120004:
                // 会话过期跳到登录界面
                EzvizAPI.getInstance().gotoLoginPage(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case 110031:
            case 120018:
                CameraAccessTokenHelper.getInstance().showCameraNeedUnbind(mContext, null);
                break;
            default:
                BLCommonUtils.toastShow(mContext, String.valueOf(errorCode));
                break;
        }
    }
}
