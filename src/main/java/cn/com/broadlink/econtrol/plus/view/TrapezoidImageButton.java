package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A key of the remote's direction pad (up, down, left, right, ok), drawn by its background; the
 * remote screens swap that background for the learned or the unlearned look.
 */
public class TrapezoidImageButton extends View {

    public TrapezoidImageButton(Context context) {
        this(context, null);
    }

    public TrapezoidImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
}
