package cn.com.broadlink.econtrol.plus.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Common alert dialogs: a title and message with up to two buttons, a text input, a custom
 * view. A null or empty text leaves out its title or button; the pressed button is called
 * back after the dialog closes.
 */
public class BLAlert {
    private BLAlert() {
    }

    public interface DialogOnClickListener {
        void onPositiveClick();

        void onNegativeClick();
    }

    public interface BLEditDialogOnClickListener {
        /** Sure pressed, with the text typed. */
        void onClink(String text);

        /** Cancel pressed, with the text typed. */
        void onClinkCacel(String text);
    }

    /**
     * Resource id form of showDilog; an id of 0 stands for no text.
     */
    public static AlertDialog showDilog(Context context, int titleId, int msgId, int positiveId, int negativeId,
            DialogOnClickListener listener) {
        return showDilog(context, getString(context, titleId), getString(context, msgId),
                getString(context, positiveId), getString(context, negativeId), listener);
    }

    public static AlertDialog showDilog(Context context, String title, String msg, String positive, String negative,
            final DialogOnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        return show(builder, positive, negative, listener);
    }

    /**
     * A dialog holding the given view; buttons as in showDilog.
     */
    public static AlertDialog showCustomViewDilog(Context context, View view, String positive, String negative,
            final DialogOnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        return show(builder, positive, negative, listener);
    }

    /**
     * A text input dialog: tip above the field, message as its starting text, hint as its hint.
     */
    public static AlertDialog showEditDilog(Context context, String title, String tip, String message, String hint,
            String sure, String cancel, BLEditDialogOnClickListener listener) {
        return showEditDialog(context, title, tip, message, hint, sure, cancel, false, listener);
    }

    /**
     * showEditDilog with a hidden password field.
     */
    public static AlertDialog showPwdEditDilog(Context context, String title, String tip, String message, String hint,
            String sure, String cancel, BLEditDialogOnClickListener listener) {
        return showEditDialog(context, title, tip, message, hint, sure, cancel, true, listener);
    }

    /**
     * A styled dialog with a confirm and a cancel button, each with its own listener.
     */
    public static Dialog showAlert(Context context, String title, String msg, String confirm,
            BLStyleDialog.OnBLDialogBtnListener confirmListener, String cancel,
            BLStyleDialog.OnBLDialogBtnListener cancelListener) {
        return BLStyleDialog.Builder(context).setTitle(title).setMessage(msg)
                .setConfimButton(confirm, confirmListener).setCacelButton(cancel, cancelListener).show();
    }

    /** Adds the buttons that are named (each tells the listener, if any) and shows the dialog. */
    private static AlertDialog show(AlertDialog.Builder builder, String positive, String negative,
            final DialogOnClickListener listener) {
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositiveClick();
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeClick();
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    private static AlertDialog showEditDialog(Context context, String title, String tip, String message, String hint,
            String sure, String cancel, boolean password, final BLEditDialogOnClickListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        if (!TextUtils.isEmpty(tip)) {
            TextView tipView = new TextView(context);
            tipView.setText(tip);
            layout.addView(tipView);
        }
        final EditText editText = new EditText(context);
        editText.setSingleLine(true);
        if (password) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        editText.setHint(hint);
        if (message != null) {
            editText.setText(message);
            editText.setSelection(message.length());
        }
        layout.addView(editText);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setView(layout);
        builder.setPositiveButton(sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClink(editText.getText().toString());
                }
            }
        });
        if (!TextUtils.isEmpty(cancel)) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onClinkCacel(editText.getText().toString());
                    }
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    private static String getString(Context context, int id) {
        return id == 0 ? null : context.getString(id);
    }
}
