package cn.com.broadlink.econtrol.plus.plugin;

import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLLinkagePrensenter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.cordova.CallbackContext;

/**
 * A call of the app's cloud for an H5 page (cloudServices). Params:
 * {"interfaceName":"/path","httpBody":{..}}; the path goes to the cloud's data service
 * (BLApiUrls.BASE_LINKAGE), the body signed and encrypted as the app's own family calls, and the
 * cloud's answer goes back to the page.
 */
public class DataServiceTask extends AsyncTask<String, Void, String> {

    private BaseCordovaActivity mActivity;

    private CallbackContext mCallbackContext;

    public DataServiceTask(BaseCordovaActivity activity, CallbackContext callbackContext) {
        mActivity = activity;
        mCallbackContext = callbackContext;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            JSONObject request = JSON.parseObject(params[0]);
            String interfaceName = request.getString("interfaceName");
            Object body = request.get("httpBody");
            String bodyText = body == null ? "{}" : (body instanceof String ? (String) body : JSON.toJSONString(body));
            String path = interfaceName.startsWith("/") ? interfaceName : "/" + interfaceName;
            return new BLLinkagePrensenter(mActivity).linkageService(path, bodyText);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (mActivity.isFinishing()) {
            return;
        }
        if (result != null) {
            mCallbackContext.success(result);
        } else {
            BLJsBaseResult error = new BLJsBaseResult();
            error.setCode(-1);
            mCallbackContext.error(JSON.toJSONString(error));
        }
    }
}
