/*
 * Stand-in for anet.channel.util.Logger of the outside network library that
 * anet/channel/session/PingTimeoutTask.java belongs to: a debug log of a message and
 * name/value pairs.
 */
package anet.channel.util;

import android.util.Log;

public class Logger {

    public static void d(String tag, String msg, String seq, Object... kvs) {
        StringBuilder text = new StringBuilder();
        text.append('[').append(seq).append("] ").append(msg);
        for (Object kv : kvs) {
            text.append(' ').append(kv);
        }
        Log.d(tag, text.toString());
    }
}
