/*
 * Draws a progress ring on a square view and lets the user change its value by dragging along the
 * ring. onMeasure sizes the view and derives the ring radius and the center offset. onDraw moves
 * the canvas origin to that center and paints a dark disc, a background ring and a gradient arc
 * starting at the top. onTouchEvent turns the finger position into the arc's sweep in degrees.
 * mLastAngle is the shared state: touches and setProgress write it, onDraw clamps and draws it,
 * and listeners receive it as a percent of the 306-degree maximum.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.com.broadlink.econtrol.plus.R;

/**
 * Circular progress ring whose value can be changed by dragging along the ring.
 */
public class CircleProgressView extends View {

	/**
	 * View center, refreshed on each onDraw; the touch angle and the inside/outside test measure
	 * from here, so they rely on the view having drawn once.
	 */
	private int mPointX = 0;
	private int mPointY = 0;

	private int mColorWheelThickness;
	private int mColorWheelRadius;
	private int mPreferredColorWheelRadius;
	/**
	 * Extra margin kept around the ring when measuring; it is also the half-size of the box in
	 * which a touch down grabs the ring.
	 */
	private int mColorPointerHaloRadius;

	private RectF mColorWheelRectangle = new RectF();
	private RectF mColorInLineRectangle = new RectF();
	private Paint mColorWheelPaint;

	private Paint mCenterHaloPaint;
	private Paint mWeelBgPoint;

	/**
	 * Current sweep of the progress arc in degrees, clockwise from the top.
	 */
	private float mLastAngle;
	/**
	 * Half the measured side, used to move the canvas origin to the view center.
	 */
	private float mTranslationOffset;

	private static final int[] COLORS = new int[] { 0xffb4ee27, 0xff255a08 };

	private boolean mUserIsMovingPointer = false;
	private int mLineWidth;
	private OutCircleListener mOutCircleListener;
	private final int START_ANGLE = -90;

	public CircleProgressView(Context context) {
		super(context);
		init(null, 0);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgressView, defStyle, 0);

		Resources b = getContext().getResources();
		mColorWheelThickness = a.getDimensionPixelSize(R.styleable.CircleProgressView_cpvWheelThickness, b.getDimensionPixelSize(R.dimen.color_wheel_thickness));
		mColorWheelRadius = a.getDimensionPixelSize(R.styleable.CircleProgressView_cpvWheelRadius, b.getDimensionPixelSize(R.dimen.color_wheel_radius));
		mPreferredColorWheelRadius = mColorWheelRadius;
		mColorPointerHaloRadius = a.getDimensionPixelSize(R.styleable.CircleProgressView_cpvPointerHaloRadius, b.getDimensionPixelSize(R.dimen.color_pointer_halo_radius));

		a.recycle();

		// The gradient is centered on the canvas origin, which onDraw moves to the view center;
		// the -93 degree rotation puts its seam three degrees before the arc's top start.
		Shader s = new SweepGradient(0, 0, COLORS, null);

		Matrix matrix = new Matrix();
		matrix.setRotate(START_ANGLE - 3);

		s.setLocalMatrix(matrix);

		mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mColorWheelPaint.setShader(s);
		mColorWheelPaint.setStyle(Paint.Style.STROKE);
		mColorWheelPaint.setStrokeWidth(mColorWheelThickness);
		mColorWheelPaint.setStrokeCap(Paint.Cap.ROUND);

		mCenterHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Black at alpha 0xBF fills the inner disc, since this paint keeps the default fill style.
		mCenterHaloPaint.setColor(0xff000000);
		mCenterHaloPaint.setAlpha(0xBF);

		mWeelBgPoint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mWeelBgPoint.setStyle(Paint.Style.STROKE);
		mWeelBgPoint.setColor(0xff142201);
		mWeelBgPoint.setStrokeWidth(mColorWheelThickness);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		mPointX = getWidth() / 2;
		mPointY = getHeight() / 2;

		canvas.translate(mTranslationOffset, mTranslationOffset);

		canvas.drawArc(mColorInLineRectangle, 0, 360, false, mCenterHaloPaint);

		canvas.drawArc(mColorWheelRectangle, 0, 360, false, mWeelBgPoint);

		// Example: setProgress(0) gives 0, which is drawn as a 1-degree sweep.
		mLastAngle = mLastAngle <= 2 ? 1 : mLastAngle;// 坐标至少是1

		mLastAngle = mLastAngle >= mMaxAngle ? mMaxAngle : mLastAngle;// 坐标至多是mMaxAngle

		canvas.drawArc(mColorWheelRectangle, START_ANGLE, mLastAngle, false, mColorWheelPaint);
	}

	/**
	 * 100 percent maps to 306°, so a full arc still leaves a gap at the upper left of the ring.
	 */
	private int mMaxAngle = 306;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Preferred side when the parent leaves the choice: the ring diameter plus the halo margin
		// on both sides.
		final int intrinsicSize = 2 * (mPreferredColorWheelRadius + mColorPointerHaloRadius);

		int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		int finalWidth, finalHeight;

		switch (wSpecMode) {
		case MeasureSpec.EXACTLY:
			finalWidth = wSpecSize;
			break;

		case MeasureSpec.AT_MOST:
			finalWidth = Math.min(intrinsicSize, wSpecSize);
			break;

		case MeasureSpec.UNSPECIFIED:

			finalWidth = intrinsicSize;
			break;

		default: // can't get here
			finalWidth = intrinsicSize;
			break;
		}

		switch (hSpecMode) {
		case MeasureSpec.EXACTLY:
			finalHeight = hSpecSize;
			break;

		case MeasureSpec.AT_MOST:
			finalHeight = Math.min(intrinsicSize, hSpecSize);
			break;

		case MeasureSpec.UNSPECIFIED:
			finalHeight = intrinsicSize;
			break;
		default: // can't get here
			finalHeight = intrinsicSize;
			break;
		}

		// The view is always square, sized by the smaller side
		final int min = Math.min(finalWidth, finalHeight);

		setMeasuredDimension(min, min);

		// The view is square, so this is the center on both axes.
		mTranslationOffset = min * 0.5f;

		int circleDrawRadius = min / 2;
		// Example: a 400 px side with 20 px thickness and a 15 px halo gives a ring radius of 200
		// - 20 - 15 = 165.
		mColorWheelRadius = circleDrawRadius - mColorWheelThickness - mColorPointerHaloRadius;

		// Inner disc lies inside the ring, minus the line width
		int inLineRadius = mColorWheelRadius - (mColorWheelThickness / 2) - mLineWidth;

		mColorInLineRectangle.set(-inLineRadius, //
				-inLineRadius, //
				inLineRadius, //
				inLineRadius);

		mColorWheelRectangle.set(-mColorWheelRadius, //
				-mColorWheelRadius, //
				mColorWheelRadius, //
				mColorWheelRadius);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Every event first claims the gesture from scrolling parents; each branch that declines
		// the touch hands it back.
		getParent().requestDisallowInterceptTouchEvent(true);

		float x = event.getX() - mTranslationOffset;
		float y = event.getY() - mTranslationOffset;

		float angle;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// Angle of the touch in radians, used only to find the ring point on the same ray.
			angle = (float) Math.atan2(y, x);
			float[] pointerPosition = calculatePointerPosition(angle);

			// The ring point lies on the ray through the touch, so this box test holds only for
			// touches close to the ring; only those start a drag.
			if (x >= pointerPosition[0] - mColorPointerHaloRadius && x <= pointerPosition[0] + mColorPointerHaloRadius && y >= pointerPosition[1] - mColorPointerHaloRadius && y <= pointerPosition[1] + mColorPointerHaloRadius) {
				mLastAngle = computeMigrationAngle(event.getX(), event.getY());
				mUserIsMovingPointer = true;
				invalidate();
			} else if (outOfCirle(event.getX(), event.getY()) && mOutCircleListener != null) {
				mOutCircleListener.down();
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			} else if (!outOfCirle(event.getX(), event.getY()) && mOnTouchCicleListener != null) {
				mOnTouchCicleListener.onTouchDown();
				return false;
			}

			else {
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}

			break;

		case MotionEvent.ACTION_MOVE:

			if (mUserIsMovingPointer) {

				mLastAngle = computeMigrationAngle(event.getX(), event.getY());

				if (mOnTouchCicleListener != null) {
					// Example: a drag to the bottom of the ring gives 180°, and 180 / 306 × 100 =
					// 58.8 truncates to 58.
					int percent = (int) ((mLastAngle / mMaxAngle) * 100);
					percent = percent >= 102 ? 102 : percent;

					mOnTouchCicleListener.onTouchMove(percent);
				}

				invalidate();
			} else {
				getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}

			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:

			if (mOnTouchCicleListener != null && mUserIsMovingPointer) {
				int percent = (int) ((mLastAngle / mMaxAngle) * 100);
				// The release value is capped at 100, while moves are capped at 102.
				percent = percent >= 100 ? 100 : percent;

				mOnTouchCicleListener.onTouchUp(percent);
			}

			mUserIsMovingPointer = false;
			invalidate();
			break;
		}

		return true;
	}

	/**
	 * 设置百分比进度
	 */
	public void setProgress(int percent) {
		// percent / 100 × 306 degrees, so 50 gives 153°. No range check here; onDraw clamps the
		// result to 1..306.
		mLastAngle = mMaxAngle * ((float) percent / 100);
		invalidate();
	}

	private float[] calculatePointerPosition(float angle) {
		// Point on the ring at the given angle, relative to the center.
		float x = (float) (mColorWheelRadius * Math.cos(angle));
		float y = (float) (mColorWheelRadius * Math.sin(angle));

		return new float[] { x, y };
	}

	private boolean outOfCirle(float x, float y) {
		// Only a distance strictly beyond the ring radius counts as outside.
		float d = (float) Math.sqrt((x - mPointX) * (x - mPointX) + (y - mPointY) * (y - mPointY));

		if (d > mColorWheelRadius) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the touch angle in degrees, 0 at the top and growing clockwise. acos of the
	 * horizontal offset over the distance is negated above the center, wrapped into 0..360 and
	 * turned by 90. Examples: right of center gives 90, below gives 180, left gives 270, and above
	 * gives -90 → 270 → 360 → 0.
	 */
	private float computeMigrationAngle(float x, float y) {
		float d = (float) Math.sqrt((x - mPointX) * (x - mPointX) + (y - mPointY) * (y - mPointY));
		float m = (float) ((Math.acos(((x - mPointX) / d))) * 180 / Math.PI);

		m = y < mPointY ? -m : m;

		m = m < 0 ? 360 + m : m;

		m = m + 90;

		return m >= 360 ? m - 360 : m;
	}

	public interface OutCircleListener {
		public void down();

	}

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	private OnTouchCicleListener mOnTouchCicleListener;

	public void setOnTouchCicleListener(OnTouchCicleListener onTouchCicleListener) {
		this.mOnTouchCicleListener = onTouchCicleListener;
	}

	/**
	 * Progress values are percents of the 306-degree maximum.
	 */
	public interface OnTouchCicleListener {
		public void onTouchUp(int progress);

		public void onTouchMove(int progress);

		public void onTouchDown();
	}

	public void setOutCircleListener(OutCircleListener outCircleListener) {
		this.mOutCircleListener = outCircleListener;
	}
}
