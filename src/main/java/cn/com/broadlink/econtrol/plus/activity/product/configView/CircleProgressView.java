/*
 * Draws a configuration's progress as a ring: a grey full circle, an orange arc from the top
 * running clockwise for the part done, and the percentage centred inside. setProgress clamps the
 * value and asks for a redraw.
 */
package cn.com.broadlink.econtrol.plus.activity.product.configView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress of a device configuration: a grey ring, the part done drawn over it, and the
 * percentage in the middle.
 */
public class CircleProgressView extends View {

    private static final int MAX = 100;

    private int mProgress;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mDonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF mOval = new RectF();

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Widths and text size are given in dp and scaled by density; with density 2 the ring is
        // 12 px wide and the text 56 px.
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(6 * density);
        mRingPaint.setColor(Color.parseColor("#E5E5E5"));
        mDonePaint.setStyle(Paint.Style.STROKE);
        mDonePaint.setStrokeWidth(6 * density);
        mDonePaint.setColor(Color.parseColor("#FFAA00"));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(28 * density);
        mTextPaint.setColor(Color.parseColor("#333333"));
    }

    /** Progress from 0 to 100; values outside are held at the ends. */
    public void setProgress(int progress) {
        // For example, 150 becomes 100 and -5 becomes 0, so the arc never sweeps more than a full
        // turn.
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is the largest centred square, inset by half the stroke so the ring is not
        // clipped. For a 200×300 view with a 12 px stroke, size is 200 and the oval runs from (6,
        // 56) to (194, 244).
        float half = mRingPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        mOval.set(left, top, left + size - 2 * half, top + size - 2 * half);
        canvas.drawArc(mOval, 0, 360, false, mRingPaint);
        // The sweep starts at -90 degrees, the top, and grows with progress; 25 gives 90 degrees,
        // a quarter turn.
        canvas.drawArc(mOval, -90, 360f * mProgress / MAX, false, mDonePaint);
        // ascent is negative, so moving the baseline down by half of minus (ascent + descent)
        // centres the text's height on the view's middle.
        float textY = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(mProgress + "%", getWidth() / 2f, textY, mTextPaint);
    }
}
