/*
 * Draws a ring of 60 tick marks around the view's center and lets the user drag a pointer around
 * it; ticks from the top clockwise up to the current angle are white and the rest translucent.
 * onDraw derives the radius and center from the view size, and onTouchEvent depends on those
 * values, so touches before the first draw see zeros. A drag must start on the ring; it then
 * updates mCurrentAngle, redraws, and reports the angle (0 up to 360, clockwise from the top) to
 * OnTouchCicleListener, and a turning direction to OnTouchCicleDirectionListener after every 46 or
 * more degrees of net turning. setAngle takes the same scale for updates made in code.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.com.broadlink.econtrol.plus.R;

public class TempTouchView extends View {

    /**
     * Outer radius is half the width and the inner radius is that minus the tick length, so ticks
     * run inward from the edge.
     */
    private int endRadius, startRadius;

    /**
     * Center, reset on each draw to half the width and height; outOfCirle and
     * computeMigrationAngle measure from it.
     */
    private int mPointX = 0, mPointY = 0;
    private OnTouchCicleListener      mOnTouchCicleListener;         //监听温度变化
    private OnTouchCicleDirectionListener mOnTouchCicleDirectionListener; //监听温度变化方向
    private Paint                     mWeelBarPoint;
    private boolean                   mUserIsMovingPointer = false;
    /**
     * Previous drag angle in screen degrees, the baseline angleDifference compares against; set
     * when a drag starts.
     */
    public int                        mLastAngle;
    /**
     * Running sum of angle changes since the last direction event or touch down.
     */
    private int                       mAngleDiff;
    private final int                 mProgressCount   = 60; //进度个数
    /**
     * Default only; init replaces it with a dimension resource. It serves both as the tick length
     * and as the hit tolerance for starting a drag.
     */
    private int                       mProgressLength  = 28; //进度长度
    /**
     * In screen degrees -90 points straight up, because y grows downward.
     */
    private final int                 mStartAngle      = -90;
    private OutCircleListener         mOutCircleListener;
    /**
     * Kept in screen degrees, which is the public angle minus 90, so -90 means nothing is filled;
     * a public angle of 180 is stored as 90.
     */
    private int                       mCurrentAngle    = -90;
    private boolean                   mCanTouch        = true;

    public TempTouchView(Context context) {
        super(context);
        init(null, 0);
    }

    public TempTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public TempTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        mProgressLength = getResources().getDimensionPixelSize(R.dimen.ac_temp_touc_length);
        mWeelBarPoint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mWeelBarPoint.setColor(Color.WHITE);
        mWeelBarPoint.setStrokeWidth(3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 画刻度
        endRadius = getWidth() / 2;
        startRadius = endRadius - mProgressLength;

        mPointX = getWidth() / 2;
        mPointY = getHeight() / 2;

        // Steps 6 degrees (360 / 60) per tick, and the tick at angle a is white only if a + 6 is
        // at most mCurrentAngle; with mCurrentAngle 90 the ticks at -90 through 84 qualify, giving
        // 30 white ticks on the right half.
        int currentProgress = mStartAngle;
        int currentCount = 0;
        while (currentCount < mProgressCount) {

            currentProgress = currentProgress % 360;
            // Both coordinates are offset by endRadius, so the ring is centered at (width/2,
            // width/2).
            int endXPoint = endRadius + (int) Math.round(endRadius * Math.cos(Math.toRadians(currentProgress)));
            int endYPoint = endRadius + (int) Math.round(endRadius * Math.sin(Math.toRadians(currentProgress)));
            float progressStartX = endRadius + (int) Math.round(startRadius * Math.cos(Math.toRadians(currentProgress)));
            float progressStartY = endRadius + (int) Math.round(startRadius * Math.sin(Math.toRadians(currentProgress)));

            currentProgress += 360 / mProgressCount;
            if (currentProgress > mCurrentAngle)
                mWeelBarPoint.setColor(0x51FFFFFF);
            else
                mWeelBarPoint.setColor(Color.WHITE);

            canvas.drawLine(progressStartX, progressStartY, endXPoint, endYPoint, mWeelBarPoint);
            currentCount++;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claims the gesture first so a parent cannot intercept the drag; each path that declines
        // the event gives the claim back.
        getParent().requestDisallowInterceptTouchEvent(true);
        if(!mCanTouch){
            getParent().requestDisallowInterceptTouchEvent(false);
            return false;
        }
        // Offsets from the ring's center, used by the ring hit test below.
        float dx = event.getX() - endRadius;
        float dy = event.getY() - endRadius;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mAngleDiff = 0;
                // Finds the point on the outer circle in the touch's direction; the touch must lie
                // within mProgressLength of it on both axes, roughly on the tick band.
                float[] pointerXY = calculatePointerPosition((float) Math.atan2(dy, dx));
                if (dx >= pointerXY[0] - mProgressLength && dx <= pointerXY[0] + mProgressLength && dy >= pointerXY[1] - mProgressLength && dy <= pointerXY[1]
                        + mProgressLength) {
                    mCurrentAngle = (int) computeMigrationAngle(event.getX(), event.getY()) - 90;
                    mUserIsMovingPointer = true;
                    invalidate();
                    // Seeds direction tracking so the first move compares against the grab point.
                    mLastAngle = mCurrentAngle;
                    if (mOnTouchCicleDirectionListener != null)
                        mOnTouchCicleDirectionListener.onTouchDown();
                } else {
                    // Returning false from ACTION_DOWN stops further events of this gesture
                    // reaching the view, whether or not OutCircleListener is told.
                    if (outOfCirle(event.getX(), event.getY())) {
                        if (mOutCircleListener != null) {
                            mOutCircleListener.down();
                            getParent().requestDisallowInterceptTouchEvent(false);
                            return false;
                        }
                    }
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (mUserIsMovingPointer) {
                    // angle is 0 at the top and grows clockwise; listeners get this scale while
                    // mCurrentAngle keeps the 90-degree shifted one.
                    int angle = (int) computeMigrationAngle(event.getX(), event.getY());
                    mCurrentAngle = angle - 90;
                    if (mOnTouchCicleListener != null)
                        mOnTouchCicleListener.onTouchMove(angle);

                    Boolean direction = angleDifference(mCurrentAngle);// true 升温，false 降温
                    // direction stays null until the accumulated turning passes 45 degrees either
                    // way.
                    if (mOnTouchCicleDirectionListener != null && direction != null) {
                        mOnTouchCicleDirectionListener.onTouch(direction);
                    }
                    invalidate();
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Up or cancel reports the final angle only if this gesture started a drag; the
                // flag is cleared afterwards either way.
                if (mOnTouchCicleListener != null && mUserIsMovingPointer) {
                    mOnTouchCicleListener.onTouchUp(mCurrentAngle + 90);
                }
                if (mOnTouchCicleDirectionListener != null && mUserIsMovingPointer) {
                    mOnTouchCicleDirectionListener.onTouchUp();
                }
                mUserIsMovingPointer = false;
                invalidate();
                break;
        }

        return true;
    }

    public void setAngle(int angle){
        mCurrentAngle =  angle - 90;
        invalidate();
    }

    public Boolean angleDifference(int curAngle) {
        // A jump of more than 180 degrees means the pointer crossed the top, as from 265 to -89
        // giving -354, so it counts as a 1-degree step in the crossing direction.
        int diff = curAngle - mLastAngle;
        if (diff < -180)
            diff = 1;
        else if (diff > 180)
            diff = -1;
        mLastAngle = curAngle;
        mAngleDiff += diff;
        // Example: turning clockwise in 10-degree steps makes the sum 10, 20, 30, 40, 50; at 50 it
        // returns true and the sum restarts at 0.
        if (mAngleDiff > 45) {
            mAngleDiff = 0;
            return true;
        }

        if (mAngleDiff < -45) {
            mAngleDiff = 0;
            return false;

        }
        return null;

    }

    /**
     * Takes radians from atan2 and returns the matching point on the outer circle, relative to the
     * center, as {x, y}.
     */
    private float[] calculatePointerPosition(float angle) {
        float pointerX1 = (float) (endRadius * Math.cos(angle));
        float pointerY1 = (float) (endRadius * Math.sin(angle));
        float[] pointerXY = new float[] { pointerX1, pointerY1 };
        return pointerXY;
    }

    private boolean outOfCirle(float x, float y) {
        // True when the distance from the center exceeds the outer radius; the parameter x is
        // reused to hold that distance.
        x = (float) Math.sqrt((x - mPointX) * (x - mPointX) + (y - mPointY) * (y - mPointY));
        return x > endRadius;
    }

    /**
     * When false, onTouchEvent gives the parent back its interception and ignores every event.
     */
    public void setCanTouch(boolean can) {
        this.mCanTouch = can;
    }

    public void setOutCircleListener(OutCircleListener l) {
        this.mOutCircleListener = l;
    }

    private float computeMigrationAngle(float x, float y) {
        float distance = (float) Math.sqrt((x - mPointX) * (x - mPointX) + (y - mPointY) * (y - mPointY));
        // acos gives 0 to 180 from the x offset over the distance, negated above the center and
        // then shifted to 0 to 360, and adding 90 makes the top 0: right gives 90, bottom 180,
        // left 270. A touch exactly at the center gives 0/0, so acos returns NaN, and the int
        // casts in onTouchEvent turn that into 0.
        float angle = (float) (Math.acos((x - mPointX) / distance) * 180 / Math.PI);
        if (y < mPointY)
            angle = -angle;
        if (angle < 0)
            angle += 360;
        angle += 90;

        if (angle >= 360)
            angle -= 360;
        return angle;
    }

    public void setOnTouchCicleListener(OnTouchCicleListener l) {
        this.mOnTouchCicleListener = l;
    }

    public void setOnTouchCicleDirectionListener(OnTouchCicleDirectionListener l) {
        this.mOnTouchCicleDirectionListener = l;
    }

    /**
     * Angles are on computeMigrationAngle's scale, 0 at the top and increasing clockwise.
     */
    public interface OnTouchCicleListener {

        public void onTouchMove(int angle);

        public void onTouchUp(int angle);

    }

    /**
     * onTouchDown fires only when a drag starts on the ring, and onTouch fires once each time the
     * accumulated turning passes 45 degrees, with true for clockwise.
     */
    public interface OnTouchCicleDirectionListener {

        public void onTouch(boolean add); // true: 升温 false:降温

        public void onTouchUp();

        public void onTouchDown();

    }

    /**
     * Called when a touch goes down outside the outer circle; the view then declines that gesture.
     */
    public interface OutCircleListener {
        public void down();
    }

}
