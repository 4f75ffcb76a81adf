/*
 * Intercepts a touch only when it starts near the left edge and then moves right. It then follows
 * the finger with translationX and, on release, either finishes the activity or springs back.
 */
package cn.com.broadlink.econtrol.plus.view.lib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A layout that closes its activity when swiped to the right from its left edge past a third
 * of its width.
 */
public class SwipeBackLayout extends FrameLayout {
    private static final int EDGE_DP = 20;

    private float mDownX;
    private boolean mFromEdge;

    public SwipeBackLayout(Context context) {
        super(context);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            // The edge is 20 dp, for example 60 px at density 3; mFromEdge stays set for the whole
            // gesture.
            mFromEdge = mDownX <= EDGE_DP * getResources().getDisplayMetrics().density;
        }
        return mFromEdge && ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getX() - mDownX > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return mFromEdge;
            case MotionEvent.ACTION_MOVE:
                // getX is relative to the moved view, so adding the translation gives the finger's
                // distance from the down point; the translation never goes below 0.
                setTranslationX(Math.max(0, ev.getX() + getTranslationX() - mDownX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Example: in a 1080 px wide layout, a release more than 360 px right of the down
                // point finishes the activity; a shorter one resets the translation.
                if (mFromEdge && ev.getX() + getTranslationX() - mDownX > getWidth() / 3f && getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                } else {
                    setTranslationX(0);
                }
                mFromEdge = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
