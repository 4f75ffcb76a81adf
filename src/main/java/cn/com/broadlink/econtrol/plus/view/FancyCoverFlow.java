/*
 * A Gallery with static transformations enabled, so each child is drawn through
 * getChildStaticTransformation. That method fades, shrinks and turns the child in proportion to
 * how far its centre lies from the gallery's centre. The distance is divided by the action
 * distance, or by half the width when none is set, and clamped to -1..1.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A cover flow: a Gallery whose items away from the centre are faded, scaled down and turned, the
 * more the farther they are (full effect at the action distance).
 */
@SuppressWarnings("deprecation")
public class FancyCoverFlow extends Gallery {

    private float mUnselectedAlpha = 1.0f;

    private float mUnselectedSaturation = 1.0f;

    private float mUnselectedScale = 1.0f;

    private int   mMaxRotation;

    private float mScaleDownGravity = 0.5f;

    private int   mActionDistance = 0;

    public FancyCoverFlow(Context context) {
        this(context, null);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.galleryStyle);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without this, the gallery never asks getChildStaticTransformation for a child's
        // transformation.
        setStaticTransformationsEnabled(true);
    }

    public void setUnselectedAlpha(float unselectedAlpha) {
        super.setUnselectedAlpha(unselectedAlpha);
        // Also kept here, because the transformation sets each child's alpha itself from this
        // value.
        mUnselectedAlpha = unselectedAlpha;
    }

    public void setUnselectedSaturation(float unselectedSaturation) {
        mUnselectedSaturation = unselectedSaturation;
    }

    public void setUnselectedScale(float unselectedScale) {
        mUnselectedScale = unselectedScale;
    }

    public void setMaxRotation(int maxRotation) {
        mMaxRotation = maxRotation;
    }

    public void setScaleDownGravity(float scaleDownGravity) {
        mScaleDownGravity = scaleDownGravity;
    }

    public void setActionDistance(int actionDistance) {
        mActionDistance = actionDistance;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int centre = getWidth() / 2;
        int childCentre = child.getLeft() + child.getWidth() / 2;
        // A zero or negative action distance falls back to half the width, at least 1, so the
        // division below is defined.
        int distance = mActionDistance > 0 ? mActionDistance : Math.max(1, centre);
        // The result is 0 at the centre and ±1 at or beyond the distance: with width 600, child
        // centre 450 and no action distance, (450 - 300) / 300 = 0.5.
        float effect = Math.max(-1f, Math.min(1f, (childCentre - centre) / (float) distance));

        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);
        // With an unselected alpha of 0.4 and effect 0.5, the alpha is 1 - 0.6 * 0.5 = 0.7; scale
        // blends the same way.
        t.setAlpha(1 - (1 - mUnselectedAlpha) * Math.abs(effect));

        Matrix matrix = t.getMatrix();
        float scale = 1 - (1 - mUnselectedScale) * Math.abs(effect);
        // Scales around the horizontal centre and around mScaleDownGravity of the height, so 0.5
        // shrinks about the middle and 1 keeps the bottom edge in place.
        matrix.postScale(scale, scale, child.getWidth() / 2f, child.getHeight() * mScaleDownGravity);
        if (mMaxRotation != 0) {
            // Children right of centre turn by a negative angle and those left of it by a positive
            // one, at most mMaxRotation degrees.
            matrix.postRotate(-effect * mMaxRotation, child.getWidth() / 2f, child.getHeight() / 2f);
        }
        return true;
    }

    /** The size of one item of the cover flow. */
    public static class LayoutParams extends Gallery.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
