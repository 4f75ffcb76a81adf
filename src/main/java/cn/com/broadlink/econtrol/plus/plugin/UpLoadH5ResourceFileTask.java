/*
 * Checks that the path names a regular file and uploads it under its own name. It then rewrites
 * the reply, parses it into HttpResponse and, on status 0, builds the file's lookup address from
 * the returned id. Each failure along the way yields null, which onPostExecute turns into status
 * -1 on the error callback.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.ImageUrl;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.HttpResponse;
import cn.com.broadlink.econtrol.plus.activity.imagelib.service.PicHttpMethod;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import org.apache.cordova.CallbackContext;

import java.io.File;

/**
 * Uploads a file an H5 page names (resourceUpload) to the user's image library; answers
 * {"status":0,"url":..} with the file's address, else {"status":-1}.
 */
public class UpLoadH5ResourceFileTask extends AsyncTask<Void, Void, String> {

    private BaseCordovaActivity mActivity;

    private CallbackContext mCallbackContext;

    private String mFilePath;

    public UpLoadH5ResourceFileTask(BaseCordovaActivity activity, CallbackContext callbackContext, String filePath) {
        mActivity = activity;
        mCallbackContext = callbackContext;
        mFilePath = filePath;
    }

    @Override
    protected String doInBackground(Void... params) {
        File file = new File(mFilePath);
        // A path that does not exist or names a directory ends here, without any network call.
        if (!file.isFile()) {
            return null;
        }
        String response = PicHttpMethod.uploadImage(mActivity, ImageUrl.getAddImgFileUrl(false), file, file.getName());
        if (response == null) {
            return null;
        }
        // replace already changes every occurrence; the loop repeats it until none is left, so _id
        // keys are read by HttpResponse as id.
        while (response.contains("_id")) {
            response = response.replace("_id", "id");
        }
        HttpResponse result;
        try {
            result = JSON.parseObject(response, HttpResponse.class);
        } catch (JSONException e) {
            return null;
        }
        // A non-zero status from the library is reported only as -1, the same as a parse failure.
        // The library's own code is not passed on.
        return result != null && result.getStatus() == 0 ? ImageUrl.getFindImgFileUrlByKey(false, result.getId()) : null;
    }

    @Override
    protected void onPostExecute(String url) {
        super.onPostExecute(url);
        JSONObject answer = new JSONObject();
        answer.put("status", url == null ? -1 : 0);
        if (url != null) {
            answer.put("url", url);
            mCallbackContext.success(answer.toJSONString());
        } else {
            mCallbackContext.error(answer.toJSONString());
        }
    }
}
