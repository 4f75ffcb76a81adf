package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view of the energy charts. Told the width of the screen it sits in, it keeps
 * horizontal drags to itself while its content is wider than that, so the pager around it does
 * not turn the page mid-chart; a chart that fits leaves the drags to the pager.
 */
public class BLHorizontalScrollView extends HorizontalScrollView {

    private int mParentWidth;

    public BLHorizontalScrollView(Context context) {
        super(context);
    }

    public BLHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParentWhidth(int width) {
        mParentWidth = width;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean wider = getChildCount() > 0 && getChildAt(0).getWidth() > mParentWidth;
        if (wider && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }
}
