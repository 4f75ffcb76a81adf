/*
 * Draws each Line in mLines as a path over a grid. Each x value gets a column of width
 * getWidth()/(maxX+1) and sits at the centre of that column. y is scaled from the bottom padding
 * up to the top padding, with the largest y at the top. Each point gets a white dot and, if it has
 * one, a centred name under the plot area. The line at index mLineToFill is also closed down to
 * the baseline and filled translucent. All drawing uses the shared mPaint and mPath, which are
 * reset or restyled before each use.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Line chart of the energy screens: each point sits at its x (one column per x step) and its y on
 * a scale from 0 to the largest y, with its name written under it. The line chosen with
 * setLineToFill is filled down to the axis.
 */
public class LineGraph extends View {

    private ArrayList<Line> mLines = new ArrayList<Line>();

    private Paint mPaint = new Paint();

    private Path mPath = new Path();

    /**
     * This is an index into mLines; -1 matches no line, so nothing is filled.
     */
    private int mLineToFill = -1;

    private int mPadding;

    private int mTextSize;

    public LineGraph(Context context) {
        super(context);
        init(context);
    }

    public LineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 2, the padding is
        // 62 px and the text size is 24 px.
        mPadding = (int) (31 * density + 0.5f);
        mTextSize = (int) (12 * density + 0.5f);
    }

    /**
     * Clears the lines drawn before, so the graph shows this line only (as ScaleView does).
     */
    public void addLine(Line line) {
        mLines.clear();
        mLines.add(line);
        // postInvalidate lets a caller off the UI thread ask for a redraw.
        postInvalidate();
    }

    public ArrayList<Line> getLines() {
        return mLines;
    }

    public void setLineToFill(int line) {
        mLineToFill = line;
        postInvalidate();
    }

    private float maxY() {
        float max = 0;
        for (Line line : mLines) {
            for (LinePoint point : line.getPoints()) {
                max = Math.max(max, point.getY());
            }
        }
        // When no point has a positive y, the scale uses 1, so the division in onDraw never
        // divides by zero.
        return max == 0 ? 1 : max;
    }

    private float maxX() {
        float max = 0;
        for (Line line : mLines) {
            for (LinePoint point : line.getPoints()) {
                max = Math.max(max, point.getX());
            }
        }
        return max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight() - mPadding * 2;
        float bottom = getHeight() - mPadding;
        // For example, with a width of 700 and a largest x of 6, each column is 100 px wide, and a
        // point with x = 3 is drawn at 350.
        float step = getWidth() / (maxX() + 1);
        float maxY = maxY();

        mPaint.setAntiAlias(true);
        mPaint.setTextSize(mTextSize);
        for (int n = 0; n < mLines.size(); n++) {
            ArrayList<LinePoint> points = mLines.get(n).getPoints();
            mPath.reset();
            for (int i = 0; i < points.size(); i++) {
                LinePoint point = points.get(i);
                float x = step * point.getX() + step / 2;
                // With a 400 px view and 62 px padding, the plot is 276 px high and the bottom is
                // at 338. A point at half the largest y is drawn at 338 - 138 = 200.
                float y = bottom - height * point.getY() / maxY;
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(Color.WHITE);
                // Dots and names are drawn inside the point loop, so the stroke drawn after the
                // loop lies on top of them.
                canvas.drawCircle(x, y, mTextSize / 4f, mPaint);
                if (point.getName() != null) {
                    // The name is moved left by half its measured width, so it is centred under
                    // the point, 1.5 text sizes below the bottom of the plot.
                    canvas.drawText(point.getName(), x - mPaint.measureText(point.getName()) / 2,
                            bottom + mTextSize * 1.5f, mPaint);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2);
            // The path is stroked first; the fill below extends this same path afterward.
            canvas.drawPath(mPath, mPaint);
            if (n == mLineToFill && !points.isEmpty()) {
                // The path runs straight down from the last point to the baseline and then across
                // to below the first point. close() joins it back up to the first point.
                mPath.lineTo(step * points.get(points.size() - 1).getX() + step / 2, bottom);
                mPath.lineTo(step * points.get(0).getX() + step / 2, bottom);
                mPath.close();
                mPaint.setStyle(Paint.Style.FILL);
                // The fill is drawn at alpha 60, and the alpha is then set back to opaque for the
                // next line.
                mPaint.setAlpha(60);
                canvas.drawPath(mPath, mPaint);
                mPaint.setAlpha(255);
            }
        }
    }
}
