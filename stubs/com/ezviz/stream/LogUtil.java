/* Stand-in for the camera SDK's com.ezviz.stream.LogUtil (not served by any registry): writes to the Android log. */
package com.ezviz.stream;

import android.util.Log;

public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
