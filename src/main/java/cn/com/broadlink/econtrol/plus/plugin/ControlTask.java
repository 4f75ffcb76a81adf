package cn.com.broadlink.econtrol.plus.plugin;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.cordova.CallbackContext;

/**
 * Sends an H5 page's control to the device through the SDK. Params: the device's did, the did the
 * page names, the sub-device's did and the control JSON. The SDK's answer goes back to the page
 * as it is: as success when its status is 0, else as error.
 */
public class ControlTask extends AsyncTask<String, Void, String> {

    private static final String DEFAULT_CTRL_KEY = "dev_ctrl";

    private Activity mActivity;

    private String mControlType;

    private CallbackContext mCallbackContext;

    public ControlTask(Activity activity, String controlType, CallbackContext callbackContext) {
        mActivity = activity;
        mControlType = controlType;
        mCallbackContext = callbackContext;
    }

    @Override
    protected String doInBackground(String... params) {
        String did = params[0];
        String subDid = TextUtils.isEmpty(params[2]) ? null : params[2];
        String ctrlKey = TextUtils.isEmpty(mControlType) ? DEFAULT_CTRL_KEY : mControlType;
        return BLLetWrapperUtil.dnaCtrl("h5_devicecontrol", did, subDid, ctrlKey, params[3], null);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mActivity.isFinishing()) {
            return;
        }
        JSONObject json = null;
        try {
            json = JSON.parseObject(result);
        } catch (Exception e) {
            json = null;
        }
        if (json != null && json.getIntValue("status") == 0) {
            mCallbackContext.success(result);
        } else {
            BLJsBaseResult error = new BLJsBaseResult();
            error.setCode(json == null ? -1 : json.getIntValue("status"));
            error.setMsg(json == null ? result : json.getString("msg"));
            mCallbackContext.error(JSON.toJSONString(error));
        }
    }
}
