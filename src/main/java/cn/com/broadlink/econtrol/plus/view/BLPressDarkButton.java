package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that darkens while it is pressed.
 */
public class BLPressDarkButton extends Button {

    public BLPressDarkButton(Context context) {
        super(context);
    }

    public BLPressDarkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (getBackground() != null) {
            if (isPressed()) {
                getBackground().setColorFilter(Color.argb(80, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
            } else {
                getBackground().clearColorFilter();
            }
            invalidate();
        }
    }
}
