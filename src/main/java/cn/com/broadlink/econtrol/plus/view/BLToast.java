/*
 * Shows short toasts; the resource-id form looks the text up through the context and hands it to
 * the string form.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toast messages.
 */
public class BLToast {
    private BLToast() {
    }

    public static void show(Context context, int msgId) {
        show(context, context.getString(msgId));
    }

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
