/*
 * A frame layout that measures as a square, with each side equal to the width it is given, and
 * then lays out its children at that exact size.
 */
package cn.com.broadlink.econtrol.plus.activity.imagelib.view.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FrameLayoutSquare extends FrameLayout {

    public FrameLayoutSquare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FrameLayoutSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutSquare(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 takes the parent's size for AT_MOST and EXACTLY specs and 0 for
        // UNSPECIFIED, so an unconstrained width gives a 0×0 square.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        // square: height follows the measured width
        int spec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        super.onMeasure(spec, spec);
    }
}
