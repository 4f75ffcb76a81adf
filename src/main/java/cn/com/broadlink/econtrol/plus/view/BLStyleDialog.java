package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

/**
 * A dialog built step by step: Builder(context), then title, message or view, a cancel and a
 * confirm button, then show(). A button without text is hidden. Pressing a button calls its
 * listener and closes the dialog; the cancel button keeps it open while the dismiss listener's
 * cancelBtnDismiss() answers false.
 */
public class BLStyleDialog {
    private Dialog mDialog;
    private TextView mTitleView;
    private TextView mMsgView;
    private FrameLayout mContentLayout;
    private Button mCancelBtn;
    private Button mConfirmBtn;
    private BLDialogDismissListener mDismissListener;

    public interface OnBLDialogBtnListener {
        void onClick(Button btn);
    }

    public interface BLDialogDismissListener {
        /** Whether a cancel button press closes the dialog. */
        boolean cancelBtnDismiss();
    }

    private BLStyleDialog(Context context) {
        mDialog = new Dialog(context, R.style.BLTheme_Dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.bl_style_dialog_layout, null);
        mTitleView = (TextView) view.findViewById(R.id.bl_style_dialog_title);
        mMsgView = (TextView) view.findViewById(R.id.bl_style_dialog_msg);
        mContentLayout = (FrameLayout) view.findViewById(R.id.bl_style_dialog_content);
        mCancelBtn = (Button) view.findViewById(R.id.bl_style_dialog_cancel);
        mConfirmBtn = (Button) view.findViewById(R.id.bl_style_dialog_confirm);
        mTitleView.setVisibility(View.GONE);
        mMsgView.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.GONE);
        mConfirmBtn.setVisibility(View.GONE);
        mDialog.setContentView(view);
    }

    public static BLStyleDialog Builder(Context context) {
        return new BLStyleDialog(context);
    }

    public BLStyleDialog setTitle(String title) {
        mTitleView.setText(title);
        mTitleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public BLStyleDialog setMessage(String msg) {
        mMsgView.setText(msg);
        mMsgView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        return this;
    }

    public TextView getMsgView() {
        mMsgView.setVisibility(View.VISIBLE);
        return mMsgView;
    }

    public BLStyleDialog setView(View view) {
        mContentLayout.removeAllViews();
        mContentLayout.addView(view);
        return this;
    }

    public BLStyleDialog setCacelButton(String text, final OnBLDialogBtnListener listener) {
        setButton(mCancelBtn, text, listener, true);
        return this;
    }

    public BLStyleDialog setConfimButton(String text, final OnBLDialogBtnListener listener) {
        setButton(mConfirmBtn, text, listener, false);
        return this;
    }

    public BLStyleDialog setBLDialogDismissListener(BLDialogDismissListener listener) {
        mDismissListener = listener;
        return this;
    }

    public Dialog show() {
        mDialog.show();
        return mDialog;
    }

    private void setButton(final Button button, String text, final OnBLDialogBtnListener listener,
            final boolean cancel) {
        button.setText(text);
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(button);
                }
                if (!cancel || mDismissListener == null || mDismissListener.cancelBtnDismiss()) {
                    mDialog.dismiss();
                }
            }
        });
    }
}
