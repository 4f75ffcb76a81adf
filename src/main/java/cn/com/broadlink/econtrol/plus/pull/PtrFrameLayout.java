/*
 * Status moves from INIT to PREPARE when a downward drag passes the touch slop and the PtrHandler
 * allows it. It moves to LOADING when released past the refresh offset or on setRefreshing, and
 * through COMPLETE back to INIT on refreshComplete. Each status change is sent to every registered
 * PtrUIHandler, and so is each new offset from moveTo, which then requests a layout. onMeasure
 * records the header height in the PtrIndicator, and onLayout places the header just above the
 * offset and the content at it. Without a PtrHandler no pull starts.
 */
package cn.com.broadlink.econtrol.plus.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A container that holds a header above its content. Pulling the content down, while the
 * handler allows it, moves it down; released past the header's height it starts a refresh
 * (PtrHandler.onRefreshBegin) and stays there until refreshComplete().
 */
public class PtrFrameLayout extends ViewGroup {
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    /** A pull moves the content by the finger's distance divided by this. */
    private static final float RESISTANCE = 1.7f;

    private View mHeaderView;
    private PtrHandler mPtrHandler;
    /**
     * Handlers are kept in order of adding, without duplicates. The loops below iterate over
     * copies, so a handler may add others while being notified.
     */
    private final List<PtrUIHandler> mUIHandlers = new ArrayList<>();
    /**
     * Holds the current offset, the number of pixels the content is pushed down, and the header
     * height; the header is fully shown when the two are equal.
     */
    private final PtrIndicator mPtrIndicator = new PtrIndicator();
    private byte mStatus = PTR_STATUS_INIT;

    private final int mTouchSlop;
    /**
     * Y of the last ACTION_DOWN. Each pull distance is measured from it, so once a pull starts the
     * content already sits at the slop distance divided by RESISTANCE.
     */
    private float mDownY;
    /**
     * True from the move that starts a pull until the finger is lifted. While it is set, moves are
     * handled here and not passed to children.
     */
    private boolean mPulling;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPtrHandler(PtrHandler ptrHandler) {
        mPtrHandler = ptrHandler;
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        if (handler != null && !mUIHandlers.contains(handler)) {
            mUIHandlers.add(handler);
        }
    }

    public void setHeaderView(View header) {
        // Replacing a header removes the old one first, so the frame holds a single header child.
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        mHeaderView = header;
        addView(header, 0);
    }

    /** The first child that is not the header. */
    public View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeaderView) {
                return child;
            }
        }
        return null;
    }

    public boolean isRefreshing() {
        return mStatus == PTR_STATUS_LOADING;
    }

    /**
     * Starts a refresh as if the content had been pulled: the header shows and the handler's
     * onRefreshBegin runs once the current message is done (the handler may be set after this).
     */
    public void setRefreshing() {
        if (mStatus == PTR_STATUS_LOADING) {
            return;
        }
        // Going through PREPARE first gives UI handlers the same sequence of calls as a real pull.
        if (mStatus != PTR_STATUS_PREPARE) {
            changeStatus(PTR_STATUS_PREPARE);
        }
        changeStatus(PTR_STATUS_LOADING);
        // Before the first measure the header height is 0; onLayout moves the offset to the real
        // height once it is known.
        moveTo(mPtrIndicator.getHeaderHeight());
        // Posting lets a caller set the handler after this call and still receive onRefreshBegin.
        // If refreshComplete runs first, the status check skips the call.
        post(new Runnable() {
            @Override
            public void run() {
                if (mStatus == PTR_STATUS_LOADING && mPtrHandler != null) {
                    mPtrHandler.onRefreshBegin(PtrFrameLayout.this);
                }
            }
        });
    }

    /**
     * Ends the refresh: the header hides and the layout is ready for the next pull.
     */
    public void refreshComplete() {
        if (mStatus == PTR_STATUS_INIT) {
            return;
        }
        // Handlers see COMPLETE, then the offset dropping to 0, then INIT.
        changeStatus(PTR_STATUS_COMPLETE);
        moveTo(0);
        changeStatus(PTR_STATUS_INIT);
    }

    private void startRefresh() {
        // Unlike setRefreshing, this calls the handler at once, from within the release event.
        changeStatus(PTR_STATUS_LOADING);
        moveTo(mPtrIndicator.getHeaderHeight());
        if (mPtrHandler != null) {
            mPtrHandler.onRefreshBegin(this);
        }
    }

    private void changeStatus(byte status) {
        mStatus = status;
        // COMPLETE, the only status not named in the switch, maps to onUIRefreshComplete.
        for (PtrUIHandler handler : new ArrayList<>(mUIHandlers)) {
            switch (status) {
                case PTR_STATUS_INIT:
                    handler.onUIReset(this);
                    break;
                case PTR_STATUS_PREPARE:
                    handler.onUIRefreshPrepare(this);
                    break;
                case PTR_STATUS_LOADING:
                    handler.onUIRefreshBegin(this);
                    break;
                default:
                    handler.onUIRefreshComplete(this);
                    break;
            }
        }
    }

    private void moveTo(int pos) {
        // Negative offsets, from dragging back above the start point, clamp to 0. An unchanged
        // offset notifies no one and causes no relayout.
        if (pos < 0) {
            pos = 0;
        }
        if (pos == mPtrIndicator.getCurrentPosY()) {
            return;
        }
        mPtrIndicator.setCurrentPos(pos);
        for (PtrUIHandler handler : new ArrayList<>(mUIHandlers)) {
            handler.onUIPositionChange(this, mPulling, mStatus, mPtrIndicator);
        }
        requestLayout();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mPulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                // A pull starts only from rest (INIT), moving down by more than the touch slop,
                // with a handler that allows it. For example, with a slop of 24 px, a 30 px drag
                // starts a pull and a 20 px drag does not.
                if (!mPulling && dy > mTouchSlop && mStatus == PTR_STATUS_INIT && mPtrHandler != null
                        && mPtrHandler.checkCanDoRefresh(this, getContentView(), mHeaderView)) {
                    mPulling = true;
                    changeStatus(PTR_STATUS_PREPARE);
                    // Children get a cancel so that a button or list that saw the down event drops
                    // its press or scroll before the frame takes over the gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mPulling) {
                    // For example, a 170 px drag moves the content 100 px.
                    moveTo((int) (dy / RESISTANCE));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    // Released past the refresh offset, loading starts. Otherwise the content
                    // jumps straight back to 0, without animation, and the frame returns to INIT.
                    if (mPtrIndicator.getHeaderHeight() > 0 && mPtrIndicator.isOverOffsetToRefresh()) {
                        startRefresh();
                    } else {
                        moveTo(0);
                        changeStatus(PTR_STATUS_INIT);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child == mHeaderView) {
                // The header is measured with no height limit, so its natural height decides how
                // far a refresh holds the content down.
                measureChild(child, widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                mPtrIndicator.setHeaderHeight(child.getMeasuredHeight());
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
        }
        // The header's height is left out, since the header sits above the visible area when the
        // offset is 0.
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = mPtrIndicator.getCurrentPosY();
        if (mStatus == PTR_STATUS_LOADING && offset != mPtrIndicator.getHeaderHeight()) {
            // the header height is known only after measuring
            mPtrIndicator.setCurrentPos(mPtrIndicator.getHeaderHeight());
            offset = mPtrIndicator.getCurrentPosY();
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // For example, with a 120 px header and a 60 px offset, the header spans -60 to 60 and
            // the content starts at 60, so half the header shows.
            int top = child == mHeaderView ? offset - child.getMeasuredHeight() : offset;
            child.layout(getPaddingLeft(), top + getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                    top + getPaddingTop() + child.getMeasuredHeight());
        }
    }
}
