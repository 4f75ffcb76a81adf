package cn.com.broadlink.econtrol.plus.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.R;

/**
 * A list of choices with a cancel button; the chosen item's index is called back.
 */
public class BLListAlert {
    private BLListAlert() {
    }

    public interface OnItemClickLister {
        void onClick(int index);
    }

    public static Dialog showAlert(Context context, String title, String[] items, OnItemClickLister listener) {
        return showAlert(context, title, items, context.getString(R.string.str_common_cancel), listener, null);
    }

    /**
     * @param cancel the cancel button's text; an empty text leaves the button out
     * @param cancelListener called when the dialog is cancelled, may be null
     */
    public static Dialog showAlert(Context context, String title, String[] items, String cancel,
            final OnItemClickLister listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(which);
                }
            }
        });
        if (!TextUtils.isEmpty(cancel)) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
