/*
 * Lays out nine circles in a 3x3 grid sized to the view. onTouchEvent maps each touch sample to
 * the circle under it and records it in mSelected, in order, at most once. onDraw draws the
 * circles, the segments between the recorded points in order, and, while a finger is down, a
 * trailing segment from the last point to the finger. On ACTION_UP the recorded indices are joined
 * into a digit string and the list is cleared before OnEndDrawListener.drawEnd receives the
 * string. A cancelled gesture is dropped without any report.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The pattern pad: nine points in three rows. A finger drawn across them joins each point it
 * touches, once; lifting it ends the pattern, reported as the touched points' indices 0–8 in
 * order (row by row, e.g. "0258"), and the pad clears for the next try.
 */
public class NinePointLineView extends View {

    public interface OnEndDrawListener {
        void drawEnd(String value);
    }

    private final Paint         mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint         mLinePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final List<Integer> mSelected   = new ArrayList<Integer>();

    private OnEndDrawListener   mOnEndDrawListener;

    private float               mTouchX, mTouchY;

    private boolean             mDrawing;

    public NinePointLineView(Context context) {
        super(context);
        init();
    }

    public NinePointLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPointPaint.setColor(Color.WHITE);
        mPointPaint.setStyle(Paint.Style.STROKE);
        mPointPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        mLinePaint.setColor(Color.parseColor("#FFAA00"));
        mLinePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setOnEndDrawListener(OnEndDrawListener listener) {
        mOnEndDrawListener = listener;
    }

    /** Centre x of the point with this index. */
    public float pointX(int index) {
        // The columns sit at 1/6, 3/6 and 5/6 of the width. For index 5, the column is 5 % 3 = 2,
        // so x = width * 5 / 6.
        return getWidth() * (index % 3 * 2 + 1) / 6f;
    }

    /** Centre y of the point with this index. */
    public float pointY(int index) {
        // Integer division gives the row. For index 5, the row is 1, so y = height * 3 / 6.
        return getHeight() * (index / 3 * 2 + 1) / 6f;
    }

    private float radius() {
        // Centres are at least a third of the shorter side apart, and a ninth of that side is less
        // than half of that gap. So circles never overlap, and at most one circle matches a touch.
        return Math.min(getWidth(), getHeight()) / 9f;
    }

    /** The point under (x, y), or -1. */
    private int pointAt(float x, float y) {
        float r = radius();
        for (int i = 0; i < 9; i++) {
            float dx = x - pointX(i);
            float dy = y - pointY(i);
            // Squared distances are compared, so no square root is needed. A touch exactly on the
            // circle's edge still counts.
            if (dx * dx + dy * dy <= r * r) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The last finger position is kept for the trailing segment that onDraw draws.
        mTouchX = event.getX();
        mTouchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture drops any pattern left from a cancelled one.
                mSelected.clear();
                mDrawing = true;
                addPoint(pointAt(mTouchX, mTouchY));
                break;
            case MotionEvent.ACTION_MOVE:
                // A fast swipe can pass over a circle between two move events. The historical
                // samples catch those circles.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint(pointAt(event.getHistoricalX(i), event.getHistoricalY(i)));
                }
                addPoint(pointAt(mTouchX, mTouchY));
                break;
            case MotionEvent.ACTION_UP:
                addPoint(pointAt(mTouchX, mTouchY));
                mDrawing = false;
                // The string is built before mSelected is cleared. If no circle was touched, the
                // listener gets a string with no digits.
                StringBuilder value = new StringBuilder();
                for (int index : mSelected) {
                    value.append(index);
                }
                mSelected.clear();
                invalidate();
                if (mOnEndDrawListener != null) {
                    mOnEndDrawListener.drawEnd(value.toString());
                }
                // The early return skips the shared invalidate below, because the view has already
                // been invalidated here.
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDrawing = false;
                mSelected.clear();
                break;
            default:
                break;
        }
        invalidate();
        // Returning true for every event, including DOWN, keeps the MOVE and UP events of the
        // gesture coming to this view.
        return true;
    }

    private void addPoint(int index) {
        // This drops -1 (a touch between circles) and any point already in the pattern, so each
        // point appears at most once.
        if (index >= 0 && !mSelected.contains(index)) {
            mSelected.add(index);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = radius();
        for (int i = 0; i < 9; i++) {
            canvas.drawCircle(pointX(i), pointY(i), r, mPointPaint);
        }
        for (int i = 1; i < mSelected.size(); i++) {
            canvas.drawLine(pointX(mSelected.get(i - 1)), pointY(mSelected.get(i - 1)),
                    pointX(mSelected.get(i)), pointY(mSelected.get(i)), mLinePaint);
        }
        // The trailing segment is drawn only while a finger is down; after UP the pad shows only
        // the empty circles.
        if (mDrawing && !mSelected.isEmpty()) {
            int last = mSelected.get(mSelected.size() - 1);
            canvas.drawLine(pointX(last), pointY(last), mTouchX, mTouchY, mLinePaint);
        }
    }
}
