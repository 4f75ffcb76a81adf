/*
 * Draws a vertical value scale for a chart. It shows six labels from zero at the bottom to the
 * largest Y in the stored lines at the top, spaced over the view height inside the padding, plus
 * an optional unit string at the top-left. addLine, removeAllLines and setLineToFill set
 * shouldUpdate and post an invalidate so onDraw runs again. setUnit, setColor and setPrecision
 * only store values, which take effect on the next draw.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class ScaleView extends View {
	
    private ArrayList<Line> lines = new ArrayList<Line>();
    private Paint paint = new Paint();
    private Bitmap fullImage;
    private float maxY = 0;
    private boolean isMaxYUserSet = false;
    private int lineToFill = -1;
    
    private boolean shouldUpdate = false;

    private String unit;
    private int textSize;
    private int padding;
    private int textColor = 0x7dffffff;
    private String mPrecision = "%.2f";

    public ScaleView(Context context) {
        super(context);
        init(context);
    }

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    private void init (Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Converts 31dp and 12dp to pixels, rounding to the nearest by adding 0.5 before
        // truncating; density 2 gives 62 and 24.
        padding = (int) (31 * density + 0.5f);
        textSize = (int) (12 * density + 0.5f);
    }

    public void setUnit (String unit) {
        this.unit = unit;
    }

    public void removeAllLines() {
        while (lines.size() > 0) {
        	lines.remove(0);
        }
        shouldUpdate = true;
        postInvalidate();
    }
    public void addLine(Line line) {
        // Clears first, so after this call the list holds just this one line.
        removeAllLines();
        lines.add(line);
        shouldUpdate = true;
        postInvalidate();
    }

    public ArrayList<Line> getLines() {
        return lines;
    }
   
    public void setLineToFill(int line) {
        lineToFill = line;
        shouldUpdate = true;
        postInvalidate();
    }
    public int getLineToFill() {
        return lineToFill;
   }
    
    public void setLines(ArrayList<Line> _lines) {
        // Keeps the passed list itself and neither sets shouldUpdate nor invalidates.
        lines = _lines;
    }

    public Line getLine(int index) {
        return lines.get(index);
    }

    public int getSize() {
    	return lines.size();
    }
    
    public void init() {
        postInvalidate();
    }
    
    public void setColor(int color) {
        textColor = color;
    }

    public float getMaxY() {
        // Otherwise maxY becomes the largest Y over all points, seeded from the first point of the
        // first line; when that line has no points, the previous maxY is returned.
        if (isMaxYUserSet) {
            return maxY;
        }
        if  ( lines.size() > 0 && lines.get(0).getPoints().size() > 0) {
	        maxY = lines.get(0).getPoint(0).getY();
	        for (Line line : lines) {
				for (LinePoint linePoint : line.getPoints()) {
					if (linePoint.getY() > maxY)
						maxY = linePoint.getY();
				}
			}
        }
        return maxY;
    }
    
    public void setPrecision(String precision) {
    	mPrecision = precision;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        if (fullImage == null || shouldUpdate) {
            paint.setColor(textColor);
            paint.setStrokeWidth(1);
            paint.setTextSize(textSize);

            int i, margin;
            float y;
            margin = padding;
            float height = (float) (getHeight() - margin - margin);

            float maxY = getMaxY();

            if (unit != null) {
            	canvas.drawText(unit, 5, textSize, paint);
            }

            // Six evenly spaced scale labels from 0 up to maxY
            for (i=0; i<=5; i++) {
            	// Label i sits i fifths up the padded area and shows maxY times i/5; with maxY 50
            	// the labels run 0.00, 10.00 … 50.00, each drawn 4px above its position.
            	y = getHeight() - margin - (height * (i / 5f));
            	canvas.drawText(String.format(mPrecision, maxY * (i / 5f)), 0, y-4, paint);
            }
        }
    }

    }
