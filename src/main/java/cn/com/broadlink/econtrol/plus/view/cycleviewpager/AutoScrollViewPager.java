/*
 * Auto scroll is a task on a main-looper Handler that posts itself again: startAutoScroll posts
 * mScrollTask after mInterval, and each run turns one page and re-posts while mAutoScroll is set.
 * stopAutoScroll and detaching from the window clear the flag and the pending post. The
 * constructor puts a DurationScroller into ViewPager's private fields by reflection, so
 * setAutoScrollDurationFactor can stretch each page animation.
 */
package cn.com.broadlink.econtrol.plus.view.cycleviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that moves on to the next page every interval while auto scroll is on. The
 * duration factor stretches the page change animation.
 */
public class AutoScrollViewPager extends ViewPager {

    private long mInterval = 1500;
    private boolean mAutoScroll;
    private DurationScroller mScroller;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mScrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            // The flag is checked on each run, so once stopAutoScroll clears it no further post
            // follows.
            if (mAutoScroll) {
                mHandler.postDelayed(this, mInterval);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
        setViewPagerScroller();
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setViewPagerScroller();
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void startAutoScroll() {
        mAutoScroll = true;
        // Removing first keeps at most one task pending, so calling start twice does not double
        // the pace.
        mHandler.removeCallbacks(mScrollTask);
        mHandler.postDelayed(mScrollTask, mInterval);
    }

    public void stopAutoScroll() {
        mAutoScroll = false;
        mHandler.removeCallbacks(mScrollTask);
    }

    public void setAutoScrollDurationFactor(double factor) {
        if (mScroller != null) {
            mScroller.mFactor = factor;
        }
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        // With no adapter or a single page there is no other page to turn to.
        if (adapter == null || adapter.getCount() <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        // After the last page it wraps to page 0; with 3 pages the order is 0, 1, 2, 0.
        setCurrentItem(next < adapter.getCount() ? next : 0, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    /** Puts in ViewPager's private scroller a scroller that stretches each scroll by a factor. */
    private void setViewPagerScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            // The new scroller reuses ViewPager's own interpolator, so only the duration differs.
            mScroller = new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, mScroller);
        } catch (Exception e) {
            // If the fields cannot be reached, mScroller stays null and the duration factor is
            // ignored.
            mScroller = null;
        }
    }

    private static class DurationScroller extends Scroller {

        private double mFactor = 1;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Example: factor 2 turns a 250 ms scroll into 500 ms; the product is cast to int.
            super.startScroll(startX, startY, dx, dy, (int) (duration * mFactor));
        }
    }
}
