/*
 * Draws a ring: a light grey full circle, with a blue arc over it from the top, sweeping clockwise
 * by progress / max of a turn. max comes from android:max in the layout, or 100 when it is not
 * given; setMainProgress clamps the value and redraws.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top in proportion to progress / max (android:max, 100 when
 * not given).
 */
public class CircleProgress extends View {
    private static final int[] ATTRS = {android.R.attr.max};

    private int mMax = 100;
    private int mMainProgress;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            mMax = a.getInt(0, mMax);
            a.recycle();
        }
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 dp, turned into pixels by the screen density.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setMainProgress(int progress) {
        // Clamped to 0..max so the arc never passes a full turn; with max 100, 150 becomes 100 and
        // -5 becomes 0.
        mMainProgress = Math.max(0, Math.min(mMax, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mPaint.getStrokeWidth() / 2;
        // The oval is inset by half the stroke, so the thick line is not clipped at the view's
        // padding edges.
        mOval.set(getPaddingLeft() + half, getPaddingTop() + half, getWidth() - getPaddingRight() - half,
                getHeight() - getPaddingBottom() - half);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(Color.rgb(0x33, 0x99, 0xff));
        // The sweep is 360 * progress / max, so 25 of 100 gives 90 degrees; a max of 0 draws no
        // arc instead of dividing by zero.
        canvas.drawArc(mOval, -90, mMax == 0 ? 0 : 360f * mMainProgress / mMax, false, mPaint);
    }
}
