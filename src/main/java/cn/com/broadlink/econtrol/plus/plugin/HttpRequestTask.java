/*
 * Performs, off the UI thread, an HTTP call described by a JSON string from the page, and hands
 * the result back through the Cordova callback. doInBackground returns a pair: the body text or
 * null, and the status code as text. Any exception, such as bad JSON, a missing url or a network
 * failure, gives -1. onPostExecute sends the body on success or a BLJsBaseResult carrying that
 * code on error, and sends nothing if the activity is finishing.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.app.Activity;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.cordova.CallbackContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP request an H5 page asks the app to make (httpRequest). Params:
 * {"method":"get"|"post","url":..,"headerJson":{name:value},"bodys":text}. The answer text goes
 * back as success on HTTP 200; else an error with the code.
 */
public class HttpRequestTask extends AsyncTask<String, Void, String[]> {

    /**
     * Ten seconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 10 * 1000;

    private Activity mActivity;

    private CallbackContext mCallbackContext;

    public HttpRequestTask(Activity activity, CallbackContext callbackContext) {
        mActivity = activity;
        mCallbackContext = callbackContext;
    }

    @Override
    protected String[] doInBackground(String... params) {
        try {
            JSONObject request = JSON.parseObject(params[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getString("url")).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                JSONObject headers = request.getJSONObject("headerJson");
                if (headers != null) {
                    for (String name : headers.keySet()) {
                        // Header values are read as strings, so a numeric value such as 5 is sent
                        // as "5".
                        connection.setRequestProperty(name, headers.getString(name));
                    }
                }
                // Any method other than post, including a missing one, leaves the connection's
                // default GET.
                if ("post".equalsIgnoreCase(request.getString("method"))) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    String body = request.getString("bodys");
                    OutputStream out = connection.getOutputStream();
                    // A missing body writes zero bytes, so the POST is still sent with an empty
                    // body.
                    out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
                    out.close();
                }
                int code = connection.getResponseCode();
                // Only 200 counts as success. A 201 or 204 is reported as an error with that code,
                // and its body is not read.
                if (code != HttpURLConnection.HTTP_OK) {
                    return new String[]{null, String.valueOf(code)};
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads until read returns -1 at end of stream. The bytes are decoded as UTF-8
                // only once all are collected, so a multi-byte character split between two buffers
                // stays intact.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    data.write(buffer, 0, n);
                }
                in.close();
                return new String[]{new String(data.toByteArray(), StandardCharsets.UTF_8), String.valueOf(code)};
            } finally {
                // Runs on every path out of the inner block, including the early non-200 return.
                connection.disconnect();
            }
        } catch (Exception e) {
            return new String[]{null, "-1"};
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        super.onPostExecute(result);
        if (mActivity.isFinishing()) {
            return;
        }
        if (result[0] != null) {
            mCallbackContext.success(result[0]);
        } else {
            BLJsBaseResult error = new BLJsBaseResult();
            // result[1] is a decimal integer string here, since each return above builds it from
            // an int code or "-1".
            error.setCode(Integer.parseInt(result[1]));
            mCallbackContext.error(JSON.toJSONString(error));
        }
    }
}
