/*
 * Items are child views, rebuilt from scratch by rebuildItems whenever the adapter, the visible
 * count, the current item or the adapter data changes. setCurrentItem updates mCurrentItem, tells
 * the changing listeners and rebuilds; rebuildItems also clamps the current item into range and
 * reports the change if the clamp moved it. Touches are intercepted only after a drag of half an
 * item, so shorter taps reach the items' click listeners.
 */
package cn.com.broadlink.econtrol.plus.view.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of items from a WheelViewAdapter: it shows visibleItems items with the
 * current one in the middle. Dragging by an item's height moves the current item by one; a
 * tap on an item makes it current. Changing listeners hear every change of the current item.
 */
public class WheelView extends LinearLayout {
    private WheelViewAdapter mViewAdapter;
    private int mCurrentItem;
    private int mVisibleItems = 5;
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();

    private float mLastTouchY;

    /**
     * The adapter's notifyDataChangedEvent reaches the wheel here, so new data rebuilds the rows
     * at once.
     */
    private final DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuildItems();
        }

        @Override
        public void onInvalidated() {
            rebuildItems();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        // The old adapter is unregistered so that its later changes no longer rebuild this wheel.
        if (mViewAdapter != null) {
            mViewAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mViewAdapter = viewAdapter;
        if (mViewAdapter != null) {
            mViewAdapter.registerDataSetObserver(mDataObserver);
        }
        rebuildItems();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        rebuildItems();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /**
     * Makes the item at index current; an index outside the items is ignored.
     */
    public void setCurrentItem(int index) {
        if (mViewAdapter == null || mViewAdapter.getItemsCount() == 0) {
            return;
        }
        // An unchanged index is ignored as well, so listeners hear only real changes.
        if (index < 0 || index >= mViewAdapter.getItemsCount() || index == mCurrentItem) {
            return;
        }
        int old = mCurrentItem;
        mCurrentItem = index;
        // Listeners run on a copy, so one may add a listener while being called; they are told
        // before the rows are rebuilt.
        for (OnWheelChangedListener listener : new ArrayList<>(mChangingListeners)) {
            listener.onChanged(this, old, index);
        }
        rebuildItems();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    private void rebuildItems() {
        removeAllViews();
        if (mViewAdapter == null) {
            return;
        }
        int old = mCurrentItem;
        // Clamps into 0..count-1, with 0 when there are no items; for example, current 7 with 5
        // items becomes 4.
        mCurrentItem = Math.max(0, Math.min(mCurrentItem, mViewAdapter.getItemsCount() - 1));
        int half = mVisibleItems / 2;
        // The window covers mVisibleItems rows starting half of them above the current one; with 5
        // rows and current 0 it runs from -2 to 2, so two empty items come first; with an even
        // count such as 4, the current item sits just below the middle.
        for (int i = mCurrentItem - half; i < mCurrentItem - half + mVisibleItems; i++) {
            View view;
            if (i >= 0 && i < mViewAdapter.getItemsCount()) {
                view = mViewAdapter.getItem(i, null, this);
                final int index = i;
                // A tap on any shown item makes it current, which rebuilds the wheel.
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCurrentItem(index);
                    }
                });
            } else {
                view = mViewAdapter.getEmptyItem(null, this);
            }
            if (view != null) {
                addView(view);
            }
        }
        if (old != mCurrentItem) {
            for (OnWheelChangedListener listener : new ArrayList<>(mChangingListeners)) {
                listener.onChanged(this, old, mCurrentItem);
            }
        }
    }

    private int getItemHeight() {
        if (getChildCount() > 0 && getChildAt(0).getHeight() > 0) {
            return getChildAt(0).getHeight();
        }
        // Before the first child is laid out, the wheel's height is divided among the visible
        // rows; the max with 1 avoids dividing by zero.
        return getHeight() / Math.max(mVisibleItems, 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastTouchY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int itemHeight = getItemHeight();
            // Half an item's height must be dragged before the wheel takes the gesture, for
            // example 20 px for 40 px items.
            return itemHeight > 0 && Math.abs(ev.getY() - mLastTouchY) >= itemHeight / 2;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                int itemHeight = getItemHeight();
                if (itemHeight <= 0) {
                    return true;
                }
                // Steps truncate toward zero: dragging up 90 px with 40 px items gives 2 steps
                // forward, and mLastTouchY moves by 80, so the 10 px left over count toward the
                // next step.
                int steps = (int) ((mLastTouchY - event.getY()) / itemHeight);
                if (steps != 0) {
                    int count = mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
                    // The target is clamped into range; with no items it becomes 0, which
                    // setCurrentItem ignores.
                    setCurrentItem(Math.max(0, Math.min(count - 1, mCurrentItem + steps)));
                    mLastTouchY -= steps * itemHeight;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
