/*
 * The bitmap given to setImageBitmap is kept in mSrcBitmap, and the crop window mCropRect is held
 * in that bitmap's pixels. resetCropRect re-centres the window whenever the bitmap, the ratio or
 * the fixed flag changes. Touch moves turn view pixels into bitmap pixels through viewScale, which
 * assumes the FIT_CENTER scaling set in init, and onDraw maps the window back the same way.
 * rotateImage replaces the bitmap with a rotated copy, so the window is reset as well.
 */
package cn.com.broadlink.econtrol.plus.view.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture with a crop window over it. The window is the largest one of the chosen ratio
 * (when fixed) centred in the picture; dragging moves it within the picture. getCroppedImage()
 * cuts the window out of the (possibly rotated) picture at its full resolution.
 */
public class CropImageView extends ImageView {

    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Bitmap      mSrcBitmap;

    private boolean     mFixedAspectRatio;

    private int         mAspectRatioX = 1;

    private int         mAspectRatioY = 1;

    /** The crop window in the bitmap's own pixels. */
    private RectF       mCropRect     = new RectF();

    private float       mLastX, mLastY;

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStyle(Paint.Style.STROKE);
        // The frame is 2 dp wide, for example 6 px at density 3.
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        mFixedAspectRatio = fixedAspectRatio;
        resetCropRect();
    }

    /** A ratio part of 0 or less leaves the window square. */
    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        mAspectRatioX = aspectRatioX > 0 ? aspectRatioX : 1;
        mAspectRatioY = aspectRatioY > 0 ? aspectRatioY : 1;
        resetCropRect();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mSrcBitmap = bm;
        super.setImageBitmap(bm);
        // The window is recomputed for each new bitmap, so a window never carries over to a
        // picture of another size.
        resetCropRect();
    }

    public Bitmap getSrcBitmap() {
        return mSrcBitmap;
    }

    public RectF getCropRect() {
        return new RectF(mCropRect);
    }

    public void rotateImage(int degrees) {
        if (mSrcBitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The rotated copy goes through setImageBitmap, which makes it the new source and
        // re-centres the window; a 90-degree turn of a 400x300 picture gives 300x400.
        setImageBitmap(Bitmap.createBitmap(mSrcBitmap, 0, 0, mSrcBitmap.getWidth(), mSrcBitmap.getHeight(), matrix, true));
    }

    public Bitmap getCroppedImage() {
        if (mSrcBitmap == null) {
            return null;
        }
        // Rounding and clamping keep the cut inside the bitmap: left and top are at least 0, and
        // width and height are at least 1 and at most what lies right of left or below top.
        int left = Math.max(0, Math.round(mCropRect.left));
        int top = Math.max(0, Math.round(mCropRect.top));
        int width = Math.min(mSrcBitmap.getWidth() - left, Math.max(1, Math.round(mCropRect.width())));
        int height = Math.min(mSrcBitmap.getHeight() - top, Math.max(1, Math.round(mCropRect.height())));
        return Bitmap.createBitmap(mSrcBitmap, left, top, width, height);
    }

    private void resetCropRect() {
        if (mSrcBitmap == null) {
            mCropRect.setEmpty();
            return;
        }
        float w = mSrcBitmap.getWidth();
        float h = mSrcBitmap.getHeight();
        float cw = w;
        float ch = h;
        if (mFixedAspectRatio) {
            // Example: a 400x300 picture with ratio 1:1 has w/h 1.33 > 1, so the width is cut to
            // 300 and the window is (50, 0, 350, 300); a 300x400 picture gets height 300 at (0,
            // 50, 300, 350).
            float ratio = mAspectRatioX / (float) mAspectRatioY;
            if (w / h > ratio) {
                cw = h * ratio;
            } else {
                ch = w / ratio;
            }
        }
        mCropRect.set((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSrcBitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float scale = viewScale();
                // Finger movement is divided by the view scale to get bitmap pixels; the clamps
                // then stop the window at the picture's edges, so it stays inside the bitmap and
                // keeps its size.
                float dx = (event.getX() - mLastX) / scale;
                float dy = (event.getY() - mLastY) / scale;
                dx = Math.max(-mCropRect.left, Math.min(dx, mSrcBitmap.getWidth() - mCropRect.right));
                dy = Math.max(-mCropRect.top, Math.min(dy, mSrcBitmap.getHeight() - mCropRect.bottom));
                mCropRect.offset(dx, dy);
                mLastX = event.getX();
                mLastY = event.getY();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /** View pixels per bitmap pixel with the picture fitted in the view. */
    private float viewScale() {
        // Before layout the view size is 0; returning 1 avoids a zero scale and a division by zero
        // in onTouchEvent.
        if (mSrcBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        return Math.min(getWidth() / (float) mSrcBitmap.getWidth(), getHeight() / (float) mSrcBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSrcBitmap == null || mCropRect.isEmpty()) {
            return;
        }
        float scale = viewScale();
        // The fitted picture is centred, so the leftover space is split evenly on both sides; each
        // window edge maps to offset plus bitmap coordinate times scale.
        float offsetX = (getWidth() - mSrcBitmap.getWidth() * scale) / 2;
        float offsetY = (getHeight() - mSrcBitmap.getHeight() * scale) / 2;
        canvas.drawRect(offsetX + mCropRect.left * scale, offsetY + mCropRect.top * scale,
                offsetX + mCropRect.right * scale, offsetY + mCropRect.bottom * scale, mFramePaint);
    }
}
