/*
 * Draws a bar chart: base bars spread evenly across the width with their names underneath,
 * optional up bars on a fixed stride, and six faint guide lines. Both sets are scaled against the
 * tallest base bar. For each drawn bar, a path and region 4 px larger than the bar are stored back
 * on its Bar, so touch code can hit-test bars after a draw. The setters swap the lists and post an
 * invalidate.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

public class BarGraph extends View {
    
    private int padding;
    
    private int leftPadding;
    
    private int            barWidth;
    
    private ArrayList<Bar> mBasePoints = new ArrayList<Bar>();
    
    private ArrayList<Bar> mUpPoints = new ArrayList<Bar>();
    
    private Paint          p           = new Paint();
    
    private Bitmap         fullImage;
    
    private Rect           r;
    
    private boolean        shouldUpdate = false;
    
    private Path           path = new Path();

    private int             mBaseColor = Color.WHITE;
    private int             mUpColor   = Color.WHITE;
    
    private int textSize;

    public BarGraph(Context context) {
        super(context);
        init(context);
    }
    
    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Converts dp sizes to pixels with rounding; at density 3, 31 dp gives (int)(93 + 0.5) = 93 px
     * of padding and 15 dp gives 45 px bars.
     */
    private void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        leftPadding = (int) (40 * density + 0.5f);
        padding = (int) (31 * density + 0.5f);
        barWidth = (int) (15 * density + 0.5f);
        textSize = (int) (14 * density + 0.5f);
    }
    
    public synchronized void removeAllBar() {
        if (!mBasePoints.isEmpty()) {
            mBasePoints.clear();
        }
        if (!mUpPoints.isEmpty()) {
            mUpPoints.clear();
        }
        shouldUpdate = true;
        postInvalidate();
    }
    
    /**
     * Keeps the caller's list object itself, so later changes to it appear on the next draw.
     */
    public void setBaseBars(ArrayList<Bar> baseBars) {
        this.mBasePoints = baseBars;
        postInvalidate();
    }
    
    public void setUpBars(ArrayList<Bar> upBars) {
        this.mUpPoints = upBars;
        postInvalidate();
    }
    
    public ArrayList<Bar> getBars() {
        return this.mBasePoints;
    }
    
    public synchronized void onDraw(Canvas canvas) {
        // fullImage is not assigned in this class, so every draw takes this branch.
        if ((fullImage == null) || shouldUpdate) {
            canvas.drawColor(0);
            // 没有柱子时间隔为0，避免除0
            float gap = mBasePoints.isEmpty() ? 0
                    : (getWidth() - (barWidth * mBasePoints.size())) / mBasePoints.size();
            //Y轴距离下方像素
            float paddingSize = padding;
            //Y轴距离上方像素
            float paddingSizeTop = padding;
            //Y轴包括标识的实际高度
            float allHeight = getHeight() - paddingSize - paddingSizeTop;
            p.setColor(Color.WHITE);
            p.setStrokeWidth(2);
            p.setAlpha(50);
            p.setAntiAlias(true);
            r = new Rect();
            path.reset();
            
            // Six guide lines run from the bottom baseline (i = 0, at height minus padding) up to
            // the top padding (i = 5), spaced by a fifth of the usable height.
            for (int i = 0; i <= 5; i++) {
                float y = getHeight() - paddingSizeTop - i / (float)5 * allHeight;
                canvas.drawLine(0, y, getWidth(), y, p);
            }
            
            // The tallest base bar maps to the full usable height; up bars are scaled by this same
            // maximum.
            float maxValue = 0;
            for (Bar b: this.mBasePoints) {
                if (b.getValue() > maxValue) {
                    maxValue = b.getValue();
                }
            }
            
            // 防止除0错误
            if (maxValue == 0) {
                maxValue = 1;
            }
            int i = 0;
            for (Bar b: this.mBasePoints) {
                // Bar i starts at padding + i * (gap + barWidth), where gap is the integer share
                // of leftover width. With width 1080, barWidth 45 and 6 bars, gap is (1080 - 270)
                // / 6 = 135, so bar 1 spans 273..318. Its top is height - padding - value/max *
                // allHeight: height 600 and padding 93 give allHeight 414, and value 5 of max 10
                // gives top 300.
                r.set((int) (padding + gap * i + barWidth * i), (int) (getHeight() - paddingSize - (b.getValue() / maxValue) * allHeight),
                        (int) (gap * i + padding + barWidth * (i + 1)), (int) (getHeight() - paddingSize));
                Path barPath = new Path();
                barPath.addRect(new RectF(r.left - 4, r.top - 4, r.right + 4, r.bottom + 4), Path.Direction.CW);
                b.setPath(barPath);
                b.setRegion(new Region(r.left - 4, r.top - 4, r.right + 4, r.bottom + 4));
                p.setColor(mBaseColor);
                p.setAlpha(255);
                canvas.drawRect(r, p);
                p.setTextSize(textSize);
                // The name is centered under its bar and drawn 5 px above the view's bottom edge.
                canvas.drawText(b.getName(), (int) ((r.left + r.right) / 2 - p.measureText(b.getName()) / 2), getHeight() - 5, p);
                i++;
            }
            
            i = 0;
            for (Bar b: this.mUpPoints) {
                // Up bars ignore gap and step by 2 * padding + barWidth, so with padding 93 and
                // barWidth 45 they start at 93, 324 and 555 px.
                r.set(padding + (2 * padding * i) + (barWidth * i),
                		(int) (getHeight() - paddingSize - (b.getValue() / maxValue) * allHeight),
                        padding + (2 * padding * i) + (barWidth * (i + 1)),
                        (int) (getHeight() - paddingSize));
                Path barPath = new Path();
                barPath.addRect(new RectF(r.left - 4, r.top - 4, r.right + 4, r.bottom + 4), Path.Direction.CW);
                b.setPath(barPath);
                b.setRegion(new Region(r.left - 4, r.top - 4, r.right + 4, r.bottom + 4));
                p.setColor(mUpColor);
                p.setAlpha(255);
                canvas.drawRect(r, p);
                
                i++;
            }
            
            shouldUpdate = false;
        }
    }
}
