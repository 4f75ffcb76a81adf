/*
 * Posts the ticket, together with the did of the activity's current device, to the cloud's
 * device-auth query, with the user's session, user id and family id in the header. It then parses
 * the reply as JSON, turning a missing reply or unparsable text into null. Unless the activity is
 * finishing, onPostExecute passes did and services from a reply with error 0 to success. Otherwise
 * it sends the error code to the error callback, using -1 for null.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.cordova.CallbackContext;

/**
 * Asks the cloud what an authorization ticket grants (checkDeviceAuth): answers the page with
 * {"status":0,"did":..,"services":[..]} when the ticket is valid for the page's device, else
 * with the cloud's error status.
 */
public class QueryAuthDevListTask extends AsyncTask<Void, Void, JSONObject> {

    private DeviceH5Activity mActivity;

    private String mTicket;

    private CallbackContext mCallbackContext;

    public QueryAuthDevListTask(DeviceH5Activity activity, String ticket, CallbackContext callbackContext) {
        mActivity = activity;
        mTicket = ticket;
        mCallbackContext = callbackContext;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject body = new JSONObject();
        body.put("ticket", mTicket);
        body.put("did", mActivity.mBlDeviceInfo.getDid());
        UserHeadParam headParam = new UserHeadParam();
        headParam.setLoginsession(AppContents.getUserInfo().getSession());
        headParam.setUserid(AppContents.getUserInfo().getUserId());
        headParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
        // The body goes as plain JSON text, and the reply is asked for as a raw String so this
        // task can pick out error, did and services itself.
        String answer = new BLHttpPostAccessor(mActivity).execute(BLApiUrls.DEVICE_AUTH_QUERY(), headParam, body.toJSONString(), String.class);
        try {
            return answer == null ? null : JSON.parseObject(answer);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        super.onPostExecute(result);
        if (mActivity.isFinishing()) {
            return;
        }
        JSONObject answer = new JSONObject();
        // getIntValue gives 0 for a missing error field, so a parsed reply without one counts as
        // success.
        if (result != null && result.getIntValue("error") == 0) {
            answer.put("status", 0);
            answer.put("did", result.getString("did"));
            answer.put("services", result.getJSONArray("services"));
            mCallbackContext.success(answer.toJSONString());
        } else {
            answer.put("status", result == null ? -1 : result.getIntValue("error"));
            mCallbackContext.error(answer.toJSONString());
        }
    }
}
