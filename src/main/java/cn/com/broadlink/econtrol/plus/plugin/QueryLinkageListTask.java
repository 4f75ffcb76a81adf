/*
 * Fetches the linkages of the family held by HomePageActivity in the background, through the
 * linkage presenter. Unless the activity is finishing, it sends them to the page as status 0 with
 * the list converted to JSON. Otherwise it sends the cloud's error code to the error callback,
 * using -1 when there was no reply.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.app.Activity;
import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.http.data.linkage.QueryLinkageListResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLLinkagePrensenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.cordova.CallbackContext;

/**
 * The current family's linkages for an H5 page (getLinkageList): {"status":0,"linkages":[..]} or
 * the cloud's error.
 */
public class QueryLinkageListTask extends AsyncTask<Void, Void, QueryLinkageListResult> {

    private Activity mActivity;

    private CallbackContext mCallbackContext;

    public QueryLinkageListTask(Activity activity, CallbackContext callbackContext) {
        mActivity = activity;
        mCallbackContext = callbackContext;
    }

    @Override
    protected QueryLinkageListResult doInBackground(Void... params) {
        // The family id is read when the task runs, so it is whichever family is current at that
        // moment, not at construction.
        return new BLLinkagePrensenter(mActivity).queryLinkageList(HomePageActivity.mBlFamilyInfo.getFamilyId());
    }

    @Override
    protected void onPostExecute(QueryLinkageListResult result) {
        super.onPostExecute(result);
        if (mActivity.isFinishing()) {
            return;
        }
        JSONObject answer = new JSONObject();
        if (result != null && result.getError() == 0) {
            answer.put("status", 0);
            // JSON.toJSON turns the result objects into a JSON tree, so they are written as nested
            // arrays and objects rather than as one string.
            answer.put("linkages", JSON.toJSON(result.getLinkages()));
            mCallbackContext.success(answer.toJSONString());
        } else {
            answer.put("status", result == null ? -1 : result.getError());
            mCallbackContext.error(answer.toJSONString());
        }
    }
}
