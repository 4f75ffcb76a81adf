/*
 * Builds a centered, themed dialog that shows one message line. Both constructors are private, so
 * instances come only from the static createDialog factories. setMessage lets callers change the
 * text after creation.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

/**
 * 声音控制弹出进度条窗口
 */
public class BLVoiceControlDialog extends Dialog {

    /**
     * Holds the most recently created dialog; each createDialog call replaces it.
     */
    private static BLVoiceControlDialog customProgressDialog = null;

    private TextView messageView = null;

    private BLVoiceControlDialog(Context context) {
        super(context);
    }

    private BLVoiceControlDialog(Context context, int theme) {
        super(context, theme);
    }

    public static BLVoiceControlDialog createDialog(Context context, int resid) {
        return createDialog(context, context.getString(resid));
    }

    /**
     * Each call inflates a new dialog and forces the message view visible before setting its text;
     * the resource-id overload resolves the string and delegates here.
     */
    public static BLVoiceControlDialog createDialog(Context context, String message) {
        customProgressDialog = new BLVoiceControlDialog(context, R.style.CustomProgressDialog);
        customProgressDialog.setContentView(R.layout.voice_control_seek_bar_layout);
        customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

        customProgressDialog.messageView = (TextView) customProgressDialog.findViewById(R.id.message);

        customProgressDialog.messageView.setVisibility(View.VISIBLE);
        customProgressDialog.messageView.setText(message);

        return customProgressDialog;
    }

    /**
     * Writes to the dialog it is called on.
     * Does nothing if the message view is absent.
     */
    public BLVoiceControlDialog setMessage(String msg) {
        TextView messageView = (TextView) findViewById(R.id.message);
        if (messageView != null) {
            messageView.setText(msg);
        }
        return this;
    }
}
