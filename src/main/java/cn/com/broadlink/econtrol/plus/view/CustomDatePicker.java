/*
 * A DatePicker that can recolour the dividers of its wheels. setDividerColor walks the view tree
 * depth first and passes each NumberPicker it finds to BLNumberPicker.setDividerColor.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;

/**
 * A DatePicker whose wheels' divider colour can be set.
 */
public class CustomDatePicker extends DatePicker {

    public CustomDatePicker(Context context) {
        super(context);
    }

    public CustomDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDividerColor(int color) {
        setDividerColor(this, color);
    }

    /**
     * The search stops at a NumberPicker without looking inside it; views that are neither pickers
     * nor groups are skipped.
     */
    private static void setDividerColor(View view, int color) {
        if (view instanceof NumberPicker) {
            BLNumberPicker.setDividerColor((NumberPicker) view, color);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setDividerColor(group.getChildAt(i), color);
            }
        }
    }
}
