/*
 * Looks up a device's state through the SDK controller in the background and always answers on the
 * success callback, even when no did is known; in that case status is -1. The answer is skipped if
 * the activity is finishing.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.BLLet;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells an H5 page a device's state (devStatusQuery): the did named in the params ({"did":..}),
 * else the page's own device. Answers {"did":..,"status":state}.
 */
public class QueryDeviceStatusTask extends AsyncTask<String, Void, String> {

    private Activity mActivity;

    private BLDeviceInfo mDeviceInfo;

    private CallbackContext mCallbackContext;

    public QueryDeviceStatusTask(Activity activity, BLDeviceInfo deviceInfo, CallbackContext callbackContext) {
        mActivity = activity;
        mDeviceInfo = deviceInfo;
        mCallbackContext = callbackContext;
    }

    @Override
    protected String doInBackground(String... params) {
        String did = null;
        try {
            // optString gives an empty string when did is absent, and unparsable params leave did
            // null. Both cases fall back to the page's device below.
            did = new JSONObject(params[0]).optString("did");
        } catch (JSONException e) {
            did = null;
        }
        if (TextUtils.isEmpty(did) && mDeviceInfo != null) {
            did = mDeviceInfo.getDid();
        }
        JSONObject result = new JSONObject();
        try {
            result.put("did", did);
            // With neither a named did nor a page device, the SDK is not called and status is -1.
            // did is then put as null, which org.json leaves out of the answer.
            result.put("status", TextUtils.isEmpty(did) ? -1 : BLLet.Controller.queryDeviceState(did));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (!mActivity.isFinishing()) {
            mCallbackContext.success(result);
        }
    }
}
