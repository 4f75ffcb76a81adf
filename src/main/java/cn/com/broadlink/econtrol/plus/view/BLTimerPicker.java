/*
 * A TimePicker that each constructor switches to the 24 hour clock right after the platform
 * constructor runs, so hours show 0 to 23.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * A TimePicker in 24 hour form.
 */
public class BLTimerPicker extends TimePicker {

    public BLTimerPicker(Context context) {
        super(context);
        setIs24HourView(true);
    }

    public BLTimerPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIs24HourView(true);
    }
}
