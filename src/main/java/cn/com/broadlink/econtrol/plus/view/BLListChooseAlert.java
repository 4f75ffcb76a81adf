package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

/**
 * A list of items, each with a choose mark; the item at selectIndex is marked (-1 for none).
 * Tapping an item's name closes the list and calls onClick; tapping its mark calls onSelect
 * and leaves the list open, for the listener to close.
 */
public class BLListChooseAlert {
    private BLListChooseAlert() {
    }

    public interface OnItemClickLister {
        void onClick(Dialog dialog, int which);

        void onSelect(Dialog dialog, int which);
    }

    public static Dialog showAlert(Context context, String[] items, int selectIndex, final OnItemClickLister listener) {
        final Dialog dialog = new Dialog(context, R.style.BLTheme_Dialog);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        final LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        for (int i = 0; i < items.length; i++) {
            final int which = i;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, 0, padding, 0);

            TextView nameView = new TextView(context);
            nameView.setText(items[i]);
            nameView.setPadding(0, padding, 0, padding);
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
            row.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            RadioButton chooseView = new RadioButton(context);
            chooseView.setChecked(i == selectIndex);
            chooseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int j = 0; j < list.getChildCount(); j++) {
                        ((RadioButton) ((ViewGroup) list.getChildAt(j)).getChildAt(1)).setChecked(j == which);
                    }
                    if (listener != null) {
                        listener.onSelect(dialog, which);
                    }
                }
            });
            row.addView(chooseView);
            list.addView(row);
        }

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(list);
        scrollView.setMinimumWidth(10000);
        dialog.setContentView(scrollView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }
}
