/*
 * Places its children evenly on a circle. onMeasure makes the layout a square and caps each child
 * at a quarter of its side. onLayout then centres each child on a circle, child i at angle
 * 2πi/count minus 90 degrees, so the first sits at the top and the rest follow clockwise on
 * screen.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out evenly on a circle, the first one at the top, going clockwise.
 */
public class CircleMenuLayout extends ViewGroup {

    public CircleMenuLayout(Context context) {
        super(context);
    }

    public CircleMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When the height is unbounded, as in a scroll view, the width alone sets the side of the
        // square.
        int size = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? width : Math.min(width, height);
        int childSpec = MeasureSpec.makeMeasureSpec(size / 4, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childSpec, childSpec);
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int size = Math.min(r - l, b - t);
        float centerX = (r - l) / 2f;
        float centerY = (b - t) / 2f;
        // The radius is 3/8 of the side: with size 400 it is 200 - 50 = 150, so a child at most
        // 100 wide reaches the square's edge but does not pass it.
        float radius = size / 2f - size / 8f;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            double angle = Math.PI * 2 * i / count - Math.PI / 2;
            int x = (int) (centerX + radius * Math.cos(angle));
            int y = (int) (centerY + radius * Math.sin(angle));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
        }
    }
}
