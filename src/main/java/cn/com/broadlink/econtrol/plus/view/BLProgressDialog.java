package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

/**
 * A waiting dialog: a spinner with an optional message. toastShow swaps the spinner for an
 * icon and a message, and closes the dialog after TOAST_TIME.
 */
public class BLProgressDialog extends Dialog {
    public static final long TOAST_TIME = 1500;

    private ProgressBar mProgressBar;
    private ImageView mIconView;
    private TextView mMsgView;

    private BLProgressDialog(Context context) {
        super(context, R.style.BLTheme_Dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.bl_progress_dialog_layout, null);
        mProgressBar = (ProgressBar) view.findViewById(R.id.bl_progress_dialog_bar);
        mIconView = (ImageView) view.findViewById(R.id.bl_progress_dialog_icon);
        mMsgView = (TextView) view.findViewById(R.id.bl_progress_dialog_msg);
        setContentView(view);
        setCanceledOnTouchOutside(false);
    }

    public static BLProgressDialog createDialog(Context context) {
        return createDialog(context, null);
    }

    public static BLProgressDialog createDialog(Context context, int msgId) {
        return createDialog(context, context.getString(msgId));
    }

    public static BLProgressDialog createDialog(Context context, String msg) {
        BLProgressDialog dialog = new BLProgressDialog(context);
        dialog.setMessage(msg);
        return dialog;
    }

    public void setMessage(int msgId) {
        setMessage(getContext().getString(msgId));
    }

    public void setMessage(String msg) {
        mMsgView.setText(msg);
        mMsgView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the message with the icon in place of the spinner, then closes the dialog.
     */
    public void toastShow(String msg, int iconId) {
        mProgressBar.setVisibility(View.GONE);
        mIconView.setImageResource(iconId);
        mIconView.setVisibility(View.VISIBLE);
        setMessage(msg);
        if (!isShowing()) {
            show();
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                }
            }
        }, TOAST_TIME);
    }
}
