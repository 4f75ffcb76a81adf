/*
 * Wraps the camera cloud calls that go through the family server: fetching a sub-account access
 * token, adding and deleting a camera by serial, checking an account's camera policy, and deleting
 * every camera in the family. Every family call funnels into doFamilyHttpRequest, which signs and
 * encrypts the JSON body with a fresh timestamp key plus the logged-in user's session and family.
 * The async variants run private BaseEzTask subclasses on EControlApplication.FULL_TASK_EXECUTOR,
 * showing a progress dialog when asked and reporting through BLCommonCallback, while the Sync
 * variants block the caller. A fetched token is pushed into EZOpenSDK and saved in the settings.
 */
package cn.com.broadlink.econtrol.plus.common.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ConfigStepActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonCallback;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.data.ezcam.EZBaseHttpParam;
import cn.com.broadlink.econtrol.plus.data.ezcam.EZBaseHttpResult;
import cn.com.broadlink.econtrol.plus.data.ezcam.ZEAccountCamListParam;
import cn.com.broadlink.econtrol.plus.data.ezcam.ZEAccountCamListResult;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.fragment.CameraHomeFragment;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLStyleDialog;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.videogo.openapi.EZOpenSDK;

public class CameraAccessTokenHelper {
    private static final String TAG = "CameraAccessTokenHelper";

    /**
     * volatile makes the instance written inside the lock visible, fully constructed, to threads
     * that read it outside the lock.
     */
    private static volatile CameraAccessTokenHelper instance;

    /**
     * 双检锁单例模式
     */
    public static final CameraAccessTokenHelper getInstance() {
        if (instance == null) {
            synchronized (CameraAccessTokenHelper.class) {
                if (instance == null) {
                    instance= new CameraAccessTokenHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Package-private, so code outside the package reaches the class only through getInstance.
     */
    CameraAccessTokenHelper() {}

    public void loginCamera(final Context context){
        loginCamera(context, true);
    }

    /**
     * The login task starts only after a token has been fetched and stored; on failure the error
     * text, which may be empty, is shown as a toast.
     */
    public void loginCamera(final Context context, boolean isShowDlg){
        getAccessTokenAsync(context, isShowDlg, new BLCommonCallback<String>() {
            @Override
            public void onSucc(String msg) {
                new CameraLoginTask(context,isShowDlg).execute();
            }

            @Override
            public void onFail(String error) {
                BLCommonUtils.toastShow(context,error);
            }
        });
    }
    public void configCamera(final Context context, boolean isShowDlg){
        getAccessTokenAsync(context, isShowDlg, new BLCommonCallback<String>() {
            @Override
            public void onSucc(String msg) {
                // Clears the static target type before starting the configuration flow.
                BLCameraInfo.toType = null;
                Intent intent = new Intent();
                // Needed because context may not be an Activity, and starting an activity from a
                // non-Activity context requires a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(context,ConfigStepActivity.class);
                context.startActivity(intent);
            }

            @Override
            public void onFail(String error) {
                BLCommonUtils.toastShow(context,error);
            }
        });
    }

    public void getAccessTokenAsync(Context context,boolean isShowDialog, BLCommonCallback<String> callback){
        new GetTokenTask(context, isShowDialog, callback).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Blocking counterpart of getAccessTokenAsync, with the same request and the same token
     * storage. The raw result is returned even on failure, and it is null when the timestamp
     * request fails.
     */
    public EZBaseHttpResult getAccessTokenSync(Context context){
        EZBaseHttpResult result = doFamilyHttpRequest(context, BLApiUrls.EzCameraUrl.URL_SUB_ACCOUNT_TOKEN, JSON.toJSONString(new EZBaseHttpParam()));
        if(result != null){
            BLLog.d(TAG, "getAccessTokenSync ->" + result.toString());
        }
        if(result != null && result.isSuccess() && result.accountinfo!=null){
            EZOpenSDK.getInstance().setAccessToken(result.accountinfo.accesstoken);
            AppContents.getSettingInfo().setHikTokenExpire(result.accountinfo.expiretime);
            AppContents.getSettingInfo().setHikToken(result.accountinfo.accesstoken);
        }
        return result;
    }

    public void addDevAsync(Context context, BLCommonCallback<String> callback, String deviceSerial, String validateCode){
        new AddDevTask(context, callback, deviceSerial, validateCode).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Blocking; callers judge success themselves. AddEzvizDevTask, for example, uses
     * isHttpReqSucc, which checks only the error field.
     */
    public EZBaseHttpResult addDevSync(Context context,String deviceSerial, String validateCode){
        return doFamilyHttpRequest(context, BLApiUrls.EzCameraUrl.URL_ADD_DEV, JSON.toJSONString(new EZBaseHttpParam(deviceSerial, validateCode)));
    }

    public void delDevAsync(Context context, BLCommonCallback<String> callback, boolean isShowDialog, String deviceSerial){
        new DelDevTask(context, callback, isShowDialog, deviceSerial).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * showErrorToast is passed to the HTTP accessor; the bulk delete turns it off so repeated
     * failures stay silent.
     */
    public EZBaseHttpResult delDevSync(Context context, String deviceSerial, Boolean showErrorToast){
        return doFamilyHttpRequest(context, BLApiUrls.EzCameraUrl.URL_DEL_DEV, JSON.toJSONString(new EZBaseHttpParam(deviceSerial, null)), showErrorToast);
    }

    public EZBaseHttpResult delDevSync(Context context, String deviceSerial){
        return delDevSync(context, deviceSerial, true);
    }

    /**
     * Frames the passthrough command as "LEN:", the JSON length, a newline, then the JSON. For
     * {"command":"get_serial_number"} that gives "LEN:31\n" followed by the 31-character body. The
     * length counts characters, which equals bytes here because the JSON is ASCII.
     */
    public byte[] getSerialNum() {
        JsonObject json = new JsonObject();
        json.addProperty("command", "get_serial_number");
        String send = "LEN:" + json.toString().length() + "\n" + json.toString();
        return send.getBytes();
    }

    /**
     * Decodes the device reply with the default charset, trims surrounding whitespace and parses
     * it with Gson; malformed JSON is logged and yields null.
     */
    public CameraHomeFragment.SerialNumberInfo getSerialNum(byte[] data) {
        String str = new String(data).trim();
        CameraHomeFragment.SerialNumberInfo info = null;
        Gson gson = new Gson();
        try {
            info = gson.fromJson(str, CameraHomeFragment.SerialNumberInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Success here means only a non-null result with error 0, checked independently of
     * result.isSuccess().
     */
    public boolean isHttpReqSucc(EZBaseHttpResult result){
        return result != null && result.getError() == 0;
    }

    public void handleErr(Context mContext, EZBaseHttpResult result){
        if(result != null && result.getError() != 0){
            BLCommonUtils.toastShow(mContext,parseErrMsg(result));
        }
    }

    /**
     * Builds "msg[error]" or, when desc is present, "msg[error] - desc[code]". For example, msg
     * "fail", error -1, desc "busy" and code "20017" give "fail[-1] - busy[20017]". Null or
     * successful results give an empty string.
     */
    public String parseErrMsg(EZBaseHttpResult result){
        if(result != null && result.getError() != 0){
            if (TextUtils.isEmpty(result.desc)) {
                return String.format("%s[%d]", result.getMsg(),result.getError());
            }else{
                return String.format("%s[%d] - %s[%s]", result.getMsg(),result.getError(),result.desc,result.code);
            }
        }
        return "";
    }

    public void showCameraNeedUnbind(Context mContext, BLStyleDialog.OnBLDialogBtnListener listener){
        BLAlert.showAlert(mContext, null, mContext.getString(R.string.tip_ezccamera_need_unbind), mContext.getString(R.string.str_common_sure), listener, null, null);
    }

    public void showCameraNeedUnbindFromFamily(Context mContext, BLStyleDialog.OnBLDialogBtnListener listener){
        BLAlert.showAlert(mContext, null, mContext.getString(R.string.tip_ezccamera_need_unbind_from_family), mContext.getString(R.string.str_common_sure), listener, null, null);
    }

    private EZBaseHttpResult doFamilyHttpRequest(Context context,String url, String json){
        return doFamilyHttpRequest(context, url, json, true);
    }

    /**
     * Fetches a server timestamp and key first; if that fails, no request is sent and null is
     * returned.
     */
    private EZBaseHttpResult doFamilyHttpRequest(Context context,String url, String json, Boolean showErrorToast){
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(context);

        if (timestampResult != null && timestampResult.getError() == 0) {
            // The header signature is the MD5 of the JSON body, the salt literal, the timestamp
            // and the user id, concatenated in that order.
            UserHeadParam param = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json+"REQUEST_SIGN_SALT"+ timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            param.setLoginsession(AppContents.getUserInfo().getSession());
            param.setUserid(AppContents.getUserInfo().getUserId());
            // HomePageActivity.mBlFamilyInfo must already be set, because it is dereferenced
            // without a null check.
            param.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            // The body is AES-encrypted without padding, using the key that came with the
            // timestamp after it is parsed from its string form.
            byte[] postBytes = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()), json);

            BLHttpPostAccessor httpAccessor =  new BLHttpPostAccessor(context);
            httpAccessor.enableJsonLog(true);
            httpAccessor.setToastError(showErrorToast);
            EZBaseHttpResult result = httpAccessor.execute(url, param, postBytes, EZBaseHttpResult.class);
            if(result != null){
                BLLog.d(TAG, String.format("%s [ %s ] -> %s", url, json, result));
            }
            return result;
        }
        return null;
    }

    /**
     * Posts the access token without family headers and reports whether any policy statement's
     * Resource contains "dev:" plus the serial; the match is by substring. A missing data, policy
     * or Statement level gives false.
     */
    public boolean isAccountHasCamSync(Context context, String accessToken, String sn){
        String url = BLApiUrls.EzCameraUrl.URL_RAM_ACCOUNT_GET;
        BLHttpPostAccessor httpAccessor =  new BLHttpPostAccessor(context);
        httpAccessor.enableJsonLog(true);
        ZEAccountCamListResult result = httpAccessor.execute(url, null, new ZEAccountCamListParam(accessToken), ZEAccountCamListResult.class);
        if(result != null){
            BLLog.d(TAG, "snStr -> " + sn);
            BLLog.d(TAG, "isAccountHasCamSync -> " + JSON.toJSONString(result, true));
            if(result.data != null && result.data.policy != null && result.data.policy.Statement != null){
                for(ZEAccountCamListResult.DataBean.PolicyBean.StatementBean bean : result.data.policy.Statement){
                    if(bean.Resource.contains("dev:"+sn)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Works through the device list in order on the calling thread and handles only the two camera
     * product ids; other devices are skipped.
     */
    public void delAllCamInFamilySync(EControlApplication application){
        for(BLDeviceInfo devInfo : application.mBLDeviceManager.getDevList()){
            String snStr = "";
            if(!devInfo.getPid().equals("00000000000000000000000021270000")
                    &&
                    !devInfo.getPid().equals("0000000000000000000000008d270000")
                    ){
                continue;
            }

            if(devInfo.getPid().equals("00000000000000000000000021270000")){
                // Reads the serial from the device itself with up to three passthrough attempts,
                // stopping at the first reply whose code is 0. If all three fail, snStr stays
                // empty and no delete is sent.
                for(int i=0;i<3;i++){
                    BLPassthroughResult passRet = BLLet.Controller.dnaPassthrough(devInfo.getDid(), null, CameraAccessTokenHelper.getInstance().getSerialNum());
                    if(passRet != null && passRet.succeed()){
                        CameraHomeFragment.SerialNumberInfo serialNumberInfo = CameraAccessTokenHelper.getInstance().getSerialNum(passRet.getData());
                        if(serialNumberInfo != null && serialNumberInfo.getCode() == 0){
                            snStr = serialNumberInfo.getSerial_number();
                            break;
                        }
                    }
                }
            }else if(devInfo.getPid().equals("0000000000000000000000008d270000")){
                // For this product the serial is derived from the device's did and extend data
                // rather than asked of the device.
                snStr = BLConstants.EZCameraConstants.getExtendSn(devInfo.getDid(), devInfo.getExtend());
            }

            if(!TextUtils.isEmpty(snStr)){
                // Up to three delete attempts, without error toasts, stopping at the first
                // success.
                for(int i=0;i<3;i++){
                    EZBaseHttpResult result = delDevSync(application, snStr, false);
                    if(result != null && result.isSuccess()){
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shared lifecycle for the async calls: an optional progress dialog around the request, then a
     * callback with the result message. Subclasses override doInBackground; the base version
     * returns null, which is reported as onFail("").
     */
    private class BaseEzTask extends AsyncTask<Void, Void, EZBaseHttpResult> {

        protected boolean mIsShowDialog = false;
        protected Context mContext;
        protected BLCommonCallback<String> mCallBack;
        protected BLProgressDialog mProgressDlg;

        public BaseEzTask(Context context, BLCommonCallback<String> callBack){
            this.mContext = context;
            this.mCallBack = callBack;
        }

        public BaseEzTask(Context context,boolean isShowDialog,BLCommonCallback<String> callBack){
            this.mContext = context;
            this.mCallBack = callBack;
            this.mIsShowDialog = isShowDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown only when it was asked for and the context is an Activity.
            if(mIsShowDialog && mContext instanceof Activity){
                mProgressDlg = BLProgressDialog.createDialog(mContext);
                mProgressDlg.show();
            }
        }

        @Override
        protected EZBaseHttpResult doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(EZBaseHttpResult result) {
            super.onPostExecute(result);
            // Dismissed under the same condition it was shown, then cleared so a second dismissal
            // does nothing.
            if(mIsShowDialog && mContext instanceof Activity){
                if(mProgressDlg != null) {
                    mProgressDlg.dismiss();
                    mProgressDlg = null;
                }
            }
            if(result != null){
                BLLog.d(TAG, getClass().getSimpleName() + " ->" + result.toString());
            }
            if(result != null && result.isSuccess()){
                if(mCallBack != null) {
                    mCallBack.onSucc(result.getMsg());
                }
            }else{
                if(mCallBack != null) {
                    // A null result, such as one from a failed timestamp request, is reported as
                    // an empty message.
                    mCallBack.onFail(result == null ? "" : result.getMsg());
                }
            }
        }
    }
    private class GetTokenTask extends BaseEzTask {

        public GetTokenTask(Context context, boolean isShowDialog, BLCommonCallback<String> callBack) {
            super(context, isShowDialog, callBack);
        }

        @Override
        protected EZBaseHttpResult doInBackground(Void... params) {
            return doFamilyHttpRequest(mContext, BLApiUrls.EzCameraUrl.URL_SUB_ACCOUNT_TOKEN, JSON.toJSONString(new EZBaseHttpParam()));
        }

        /**
         * Replaces the base handling without calling super. On success it stores the token in
         * EZOpenSDK and the settings and passes the token itself, not the message, to onSucc. A
         * successful result without accountinfo is treated as a failure.
         */
        @Override
        protected void onPostExecute(EZBaseHttpResult result) {
            if(mIsShowDialog && mContext instanceof Activity){
                if(mProgressDlg != null) {
                    mProgressDlg.dismiss();
                    mProgressDlg = null;
                }
            }
            if(result != null){
                BLLog.d(TAG, "GetTokenTask ->" + result.toString());
            }
            if(result != null && result.isSuccess() &&result.accountinfo != null){
                EZOpenSDK.getInstance().setAccessToken(result.accountinfo.accesstoken);
                AppContents.getSettingInfo().setHikTokenExpire(result.accountinfo.expiretime);
                AppContents.getSettingInfo().setHikToken(result.accountinfo.accesstoken);
                if(mCallBack != null){
                    mCallBack.onSucc(result.accountinfo.accesstoken);
                }
            }else{
                if(mCallBack != null){
                    mCallBack.onFail(result == null?"":result.getMsg());
                }
            }
        }

    }

    /**
     * Uses the base constructor without a dialog flag, so no progress dialog is shown.
     */
    private class AddDevTask extends BaseEzTask {

        private String deviceSerial;
        private String validateCode;

        public AddDevTask(Context context, BLCommonCallback<String> callBack, String deviceSerial, String validateCode) {
            super(context, callBack);
            this.deviceSerial = deviceSerial;
            this.validateCode = validateCode;
        }

        @Override
        protected EZBaseHttpResult doInBackground(Void... params) {
            return doFamilyHttpRequest(mContext, BLApiUrls.EzCameraUrl.URL_ADD_DEV, JSON.toJSONString(new EZBaseHttpParam(deviceSerial, validateCode)));
        }

    }

    private class DelDevTask extends BaseEzTask {

        private String deviceSerial;

        /**
         * Setting the dialog flag after the two-argument base constructor has the same effect as
         * using the three-argument one.
         */
        public DelDevTask(Context context, BLCommonCallback<String> callBack, boolean isShowDialog, String deviceSerial) {
            super(context, callBack);
            this.deviceSerial = deviceSerial;
            this.mIsShowDialog = isShowDialog;
        }

        @Override
        protected EZBaseHttpResult doInBackground(Void... params) {
            return doFamilyHttpRequest(mContext, BLApiUrls.EzCameraUrl.URL_DEL_DEV, JSON.toJSONString(new EZBaseHttpParam(deviceSerial, null)));
        }
    }
}
