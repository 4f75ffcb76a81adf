/*
 * Runs BLAccount.sendFastLoginVCode off the main thread and reports the result to the page's
 * Cordova callback as JSON.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.os.AsyncTask;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.sdk.result.BLBaseResult;

import com.alibaba.fastjson.JSONObject;

import org.apache.cordova.CallbackContext;

/**
 * Sends a verification code to an account for an H5 page (accountSendVCode). Params: the account
 * and its country code. Answers {"status":..,"msg":..}.
 */
public class AccountSendVCodeTask extends AsyncTask<String, Void, BLBaseResult> {

    private CallbackContext mCallbackContext;

    public AccountSendVCodeTask(CallbackContext callbackContext) {
        mCallbackContext = callbackContext;
    }

    @Override
    protected BLBaseResult doInBackground(String... params) {
        // params must hold at least two entries: the account, then the country code.
        return BLAccount.sendFastLoginVCode(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(BLBaseResult result) {
        super.onPostExecute(result);
        JSONObject answer = new JSONObject();
        // A null result is reported as status -1 with a null msg.
        answer.put("status", result == null ? -1 : result.getStatus());
        answer.put("msg", result == null ? null : result.getMsg());
        // Both outcomes carry the same JSON shape; only succeed() decides whether the page's
        // success or error callback gets it.
        if (result != null && result.succeed()) {
            mCallbackContext.success(answer.toJSONString());
        } else {
            mCallbackContext.error(answer.toJSONString());
        }
    }
}
