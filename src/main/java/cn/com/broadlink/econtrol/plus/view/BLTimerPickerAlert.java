package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A bottom sheet to pick a time of day: hour (0-23), minute (0-59) and, when asked for,
 * second (0-59). Sure calls back the time picked; cancel just closes it.
 */
public class BLTimerPickerAlert {
    private BLTimerPickerAlert() {
    }

    public interface OnSelectListener {
        void onSure(int hour, int min, int sec);
    }

    public static Dialog showAlert(Context context, int hour, int min, int sec, boolean showSecond,
            final OnSelectListener listener) {
        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        final BLNumberPicker hourPicker = BLPickerSheet.addPicker(pickers, 0, 23, hour);
        final BLNumberPicker minPicker = BLPickerSheet.addPicker(pickers, 0, 59, min);
        final BLNumberPicker secPicker = BLPickerSheet.addPicker(pickers, 0, 59, sec);
        secPicker.setVisibility(showSecond ? View.VISIBLE : View.GONE);

        return BLPickerSheet.show(context, pickers, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSure(hourPicker.getValue(), minPicker.getValue(), secPicker.getValue());
                }
            }
        });
    }
}
