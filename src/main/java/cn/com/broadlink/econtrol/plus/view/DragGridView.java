/*
 * Drag mode is the mDrag flag: inToDrag sets it, existDrag clears it, and each tells the drag
 * listener. In drag mode, a touch down on a draggable item starts a drag. Outside it, a long press
 * starts one when long drag is enabled. While mDragPosition holds a position, the grid takes the
 * whole touch stream. Each move over another draggable item makes the adapter reorder from the
 * dragged position to that one and keep the item hidden at its new place. Lifting or cancelling
 * ends the drag, and with auto-exit on it also ends drag mode.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose items can be moved by dragging. In drag mode (inToDrag, or a long press while
 * long drag is enabled) a pressed item follows the finger: each time it passes over another
 * item the adapter (a DragGridViewBaseAdapter) reorders them, the dragged one hidden in its new
 * place until the finger lifts. The last item stays in place unless last-item drag is enabled.
 */
public class DragGridView extends GridView {
    private boolean mDrag;
    private boolean mLongDragEnable;
    private boolean mLastBtDragEnable;
    private boolean mAutoExitDrag;
    /**
     * The position of the item being dragged, or INVALID_POSITION when no drag is under way; when
     * it is set, the grid claims all touch events.
     */
    private int mDragPosition = INVALID_POSITION;
    private OnDragListener mOnDragListener;
    private OnSingleItemClickListener mOnSingleItemClickListener;

    public interface OnDragListener {
        void onDrage(boolean isDrag);
    }

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false lets the long press act as usual when long drag is off or the
                // item may not be dragged.
                if (!mLongDragEnable || !canDrag(position)) {
                    return false;
                }
                if (!mDrag) {
                    // A long press first enters drag mode, so the listener hears of it, and then
                    // starts dragging the pressed item.
                    inToDrag(0);
                }
                startDrag(position);
                return true;
            }
        });
    }

    public void setOnDragListener(OnDragListener listener) {
        mOnDragListener = listener;
    }

    public void setLongDragEnable(boolean enable) {
        mLongDragEnable = enable;
    }

    public void setLastBtDragEnable(boolean enable) {
        mLastBtDragEnable = enable;
    }

    /** Whether drag mode ends by itself when a drag finishes. */
    public void setAutoExitDrag(boolean autoExitDrag) {
        mAutoExitDrag = autoExitDrag;
    }

    /**
     * Item clicks that reach the listener only outside drag mode.
     */
    public void setOnSingleItemClickListener(OnSingleItemClickListener listener) {
        mOnSingleItemClickListener = listener;
        // Replaces any item click listener the grid had with one that drops clicks while in drag
        // mode.
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mDrag && mOnSingleItemClickListener != null) {
                    mOnSingleItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    public boolean isDrag() {
        return mDrag;
    }

    /**
     * Enters drag mode. The number the callers pass has no effect here.
     */
    public void inToDrag(int flag) {
        mDrag = true;
        if (mOnDragListener != null) {
            mOnDragListener.onDrage(true);
        }
    }

    /**
     * Leaves drag mode. The number the callers pass has no effect here.
     */
    public void existDrag(int flag) {
        // Ends any drag before clearing the mode flag, so the hidden item is released first.
        stopDrag();
        mDrag = false;
        if (mOnDragListener != null) {
            mOnDragListener.onDrage(false);
        }
    }

    public void notifyDataSetChanged() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    private DragGridViewBaseAdapter getDragAdapter() {
        ListAdapter adapter = getAdapter();
        return adapter instanceof DragGridViewBaseAdapter ? (DragGridViewBaseAdapter) adapter : null;
    }

    private boolean canDrag(int position) {
        DragGridViewBaseAdapter adapter = getDragAdapter();
        if (adapter == null || position == INVALID_POSITION) {
            return false;
        }
        // The last item (count - 1) stays fixed unless last-item drag is on; with 5 items,
        // position 4 is refused.
        return mLastBtDragEnable || position != adapter.getCount() - 1;
    }

    private void startDrag(int position) {
        mDragPosition = position;
        // Callers check canDrag first, which guarantees the adapter is a DragGridViewBaseAdapter
        // here.
        getDragAdapter().setHideItem(position);
    }

    private void stopDrag() {
        if (mDragPosition != INVALID_POSITION) {
            mDragPosition = INVALID_POSITION;
            DragGridViewBaseAdapter adapter = getDragAdapter();
            if (adapter != null) {
                adapter.setHideItem(-1);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && mDrag) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (canDrag(position)) {
                startDrag(position);
            }
        }
        // Once a drag has started, every event is intercepted, so this grid's onTouchEvent gets
        // the moves instead of its children.
        return mDragPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPosition == INVALID_POSITION) {
            // With no drag, the grid's own scrolling and click handling apply.
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                // A move inside the dragged item, over a gap between items (INVALID_POSITION) or
                // over a fixed last item changes nothing.
                if (position != mDragPosition && canDrag(position)) {
                    DragGridViewBaseAdapter adapter = getDragAdapter();
                    adapter.reorderItems(mDragPosition, position);
                    // The dragged item now sits at the target, so the position follows it:
                    // dragging item 2 over item 5 reorders 2 to 5 and then hides position 5.
                    mDragPosition = position;
                    adapter.setHideItem(position);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                if (mAutoExitDrag) {
                    existDrag(0);
                }
                return true;
            default:
                // Other actions are taken too, so none of them reach the grid's own handling in
                // the middle of a drag.
                return true;
        }
    }
}
