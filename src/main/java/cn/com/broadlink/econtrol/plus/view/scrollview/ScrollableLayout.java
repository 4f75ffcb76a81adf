/*
 * The layout moves by its own scrollY, which scrollTo clamps to 0..mMaxScrollY, and onMeasure
 * makes the children taller by mMaxScrollY so the collapsed state still fills it.
 * onInterceptTouchEvent uses the down point and the drag direction to decide whether the layout
 * takes the gesture. onTouchEvent then scrolls by each move and, on release, asks
 * mCloseUpAlgorithm for the final scroll. Every scroll change is reported to the
 * PullScrollListener as minus the scroll.
 */
package cn.com.broadlink.econtrol.plus.view.scrollview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A layout whose content scrolls up by at most maxScrollY before the inner content scrolls:
 * a drag up collapses it, a drag down, once the inner content (asked through the
 * CanScrollVerticallyDelegate) is back at its top, opens it. A drag that starts on the
 * draggable view always moves the layout. On release it settles fully open or fully collapsed.
 */
public class ScrollableLayout extends FrameLayout {
    private int mMaxScrollY;
    private View mDraggableView;
    private CanScrollVerticallyDelegate mCanScrollVerticallyDelegate;
    private PullScrollListener mPullScrollListener;
    private final CloseUpAlgorithm mCloseUpAlgorithm = new DefaultCloseUpAlgorithm();

    private final int mTouchSlop;
    private float mLastY;
    private boolean mDragging;
    private boolean mDownOnDraggableView;

    public interface PullScrollListener {
        /** currentY is minus the scroll: 0 open, -maxScrollY collapsed. */
        void onScroll(int currentY);
    }

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMaxScrollY(int maxScrollY) {
        // A negative maximum counts as 0, which leaves the layout unable to scroll; scrollTo with
        // the current scroll re-clamps it under the new maximum.
        mMaxScrollY = Math.max(0, maxScrollY);
        scrollTo(0, getScrollY());
        requestLayout();
    }

    public void setDraggableView(View view) {
        mDraggableView = view;
    }

    public void setCanScrollVerticallyDelegate(CanScrollVerticallyDelegate delegate) {
        mCanScrollVerticallyDelegate = delegate;
    }

    public void setOnPullScrollListener(PullScrollListener listener) {
        mPullScrollListener = listener;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Every scroll passes through this clamp; with maximum 300, a request for 350 gives 300
        // and a request for -20 gives 0.
        super.scrollTo(x, Math.max(0, Math.min(mMaxScrollY, y)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mPullScrollListener != null) {
            mPullScrollListener.onScroll(-t);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the content is taller by maxScrollY so that it fills the layout when collapsed
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY && mMaxScrollY > 0) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Example: a 600 px tall layout with maximum 200 measures its children 800 px tall but
            // reports 600 for itself.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + mMaxScrollY, MeasureSpec.EXACTLY));
            setMeasuredDimension(getMeasuredWidth(), height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private boolean isOnDraggableView(MotionEvent ev) {
        if (mDraggableView == null || mDraggableView.getVisibility() != VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        mDraggableView.getGlobalVisibleRect(rect);
        // Raw screen coordinates are compared with the global visible rect, so the test works
        // wherever the draggable view sits among the descendants.
        return rect.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    private boolean canInnerScrollUp() {
        return mCanScrollVerticallyDelegate != null && mCanScrollVerticallyDelegate.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                mDragging = false;
                mDownOnDraggableView = isOnDraggableView(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // dy is positive when the finger moves up; mLastY stays at the down point until
                // the slop is passed, so the distance adds up over moves.
                float dy = mLastY - ev.getY();
                if (Math.abs(dy) > mTouchSlop) {
                    boolean up = dy > 0;
                    // A drag up is taken only while not fully collapsed; a drag down only while
                    // not fully open and the inner content has nothing left to scroll toward its
                    // top.
                    if (mDownOnDraggableView
                            || (up && getScrollY() < mMaxScrollY)
                            || (!up && getScrollY() > 0 && !canInnerScrollUp())) {
                        mDragging = true;
                        // Restarting from here keeps the slop distance from jumping the layout on
                        // the first move.
                        mLastY = ev.getY();
                    }
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up by 10 px raises the scroll by 10; the clamp in scrollTo
                // stops it at 0 and at mMaxScrollY.
                scrollTo(0, getScrollY() + (int) (mLastY - ev.getY()));
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                scrollTo(0, mCloseUpAlgorithm.getIdleFinalY(this, getScrollY(), mMaxScrollY));
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
