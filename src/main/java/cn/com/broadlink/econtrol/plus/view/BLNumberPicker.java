package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

/**
 * A NumberPicker whose divider colour can be set.
 */
public class BLNumberPicker extends NumberPicker {

    public BLNumberPicker(Context context) {
        super(context);
    }

    public BLNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDividerColor(int color) {
        setDividerColor(this, color);
    }

    /**
     * Sets the colour of a NumberPicker's selection divider, which the framework offers no
     * setter for; left as it is if the field can't be reached.
     */
    static void setDividerColor(NumberPicker picker, int color) {
        try {
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(picker, new ColorDrawable(color));
            picker.invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
