/*
 * Native bridge exposed to a JavaScriptCore context as a function object, answering the
 * JsBridgeApi calls with a fixed name and version, forwarding log calls to Android's debug log,
 * and unpacking a JSON argument string plus boxed bytes.
 */
package cn.com.broadlink.jsbridge;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSFunction;

import cn.com.broadlink.jsbridge.api.JsBridgeApi;

public final class JsBridge extends JSFunction implements JsBridgeApi {

    public JsBridge(final JSContext context, final String name) {
        super(context, name);
    }

    @Override
    public final void log(final String tag, final String msg) {
        Log.d(tag, msg);
    }

    @Override
    public final String parseArguments(final String jsonobj, final Byte[] data) {
        if (!TextUtils.isEmpty(jsonobj)) {
            try {
                JSONObject jsonObject = new JSONObject(jsonobj);
                Map<String, String> params = new HashMap<>();
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // String.valueOf turns every value into text, so numbers, booleans and nested
                    // objects or arrays all land in the map as their string form.
                    String value = String.valueOf(jsonObject.get(key));
                    params.put(key, value);
                }
            } catch (JSONException e) {
                // Malformed JSON is only printed; the byte handling below still runs.
                e.printStackTrace();
            }

        }

        if (data != null) {
            byte[] bytes = new byte[data.length];

            for (int i = 0; i < data.length; i++) {
                // Unboxing throws NullPointerException if any element of data is null.
                bytes[i] = data[i];
            }
        }

        return null;
    }

    @Override
    public final String getVersion() {
        return "1.2.3.4.5";
    }

    @Override
    public final String getName() {
        return "nativeControl";
    }
}
