package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The drawer that slides up from the bottom of a page (its handle and content are given in
 * the layout, as for SlidingDrawer).
 */
public class SlidingBottomView extends SlidingDrawer {

    public SlidingBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
