package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * Bottom sheets to pick a length of time: minutes and seconds, or a number of minutes with a
 * "never ends" choice.
 */
public class BLTimeSetAlert {
    private BLTimeSetAlert() {
    }

    public interface OnSelectListener {
        /**
         * @param mode true when "never ends" was chosen (second sheet only)
         */
        void onSure(boolean mode, int minute, int sec);
    }

    /**
     * Minutes (0 to maxMinute) and seconds (0-59).
     */
    public static Dialog showAlert(Context context, int maxMinute, int minute, int sec, final OnSelectListener listener) {
        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        final BLNumberPicker minPicker = BLPickerSheet.addPicker(pickers, 0, maxMinute, minute);
        final BLNumberPicker secPicker = BLPickerSheet.addPicker(pickers, 0, 59, sec);

        return BLPickerSheet.show(context, pickers, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSure(false, minPicker.getValue(), secPicker.getValue());
                }
            }
        });
    }

    /**
     * Minutes from 1 to maxMinute, starting at index (0 for 1 minute), and a check box with the
     * neverStrId text; the sheet calls back the box's state and the minutes.
     */
    public static Dialog showAlert(Context context, int neverStrId, int maxMinute, boolean never, int index,
            final OnSelectListener listener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        final CheckBox neverBox = new CheckBox(context);
        neverBox.setText(neverStrId);
        neverBox.setChecked(never);
        layout.addView(neverBox);
        final BLNumberPicker minPicker = BLPickerSheet.addPicker(layout, 1, maxMinute, index + 1);

        return BLPickerSheet.show(context, layout, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSure(neverBox.isChecked(), minPicker.getValue(), 0);
                }
            }
        });
    }
}
