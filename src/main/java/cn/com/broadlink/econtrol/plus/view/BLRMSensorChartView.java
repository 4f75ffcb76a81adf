/*
 * Draws a line chart of labelled float readings. setData copies the points and records their
 * smallest and largest value. onDraw spaces the points evenly across the width and writes each
 * label along the bottom under a dashed guide. Unless the chart is hidden, it maps each value into
 * a vertical band, joins neighbours with a line over a faint fill, and marks each point with a
 * circle and its value plus the unit suffix. Heights depend on the range that setData found.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 传感器数据折线图
 * 
 */
public class BLRMSensorChartView extends View {
    
    private Context mContext;
    
    /**
     * Distance from the left edge to the first point's x; the right padding does the same for the
     * last point.
     */
    private int     mLeftPadding            = 80;
    
    private int     mRightPadding           = 80;
    
    /**
     * Labels are drawn with their baseline at the view height minus this.
     */
    private int     mBottomPadding          = 20;
    
    /**
     * Gap between the label baseline and the bottom of the plot, where the guides and the filled
     * area stop.
     */
    private int     mAbsciassaChartDistance = 60;
    
    /**
     * Share of the plot height that the value range fills; the rest is split evenly above and
     * below it.
     */
    private float     mChartScale             = 1 / 3F;
    
    private int     mPointTextDistance      = 30;
    
    /**
     * Largest and smallest value of the current data, kept by setData and used by onDraw to scale
     * heights.
     */
    private float     mMaxValue;
    
    private float     mMinValue;
    
    /**
     * When false, onDraw still draws labels and guides but no line, fill, circles or values.
     */
    private boolean showChart              = true;
    
    private TextPaint mChartTextPaint;
    
    private TextPaint mAbscissaTextPaint;
    
    private String    mChartTextUnit          = "";
    
    /**
     * Refilled by setData with clear and addAll, so adding to or removing from the caller's list
     * afterwards does not change what is drawn.
     */
    private List<ChartPoint> mData                   = new ArrayList<ChartPoint>();
    
    private Paint    mDashedPaint;
    
    private Paint    mLinePaint;
    
    private Paint    mCirclePaint;
    
    private Paint    mShadowPaint;
    
    public BLRMSensorChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public BLRMSensorChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public BLRMSensorChartView(Context context) {
        super(context);
        init(context);
    }
    
    public void init(Context context) {
        this.mContext = context;
        mDashedPaint = new Paint();
        mDashedPaint.setStyle(Paint.Style.STROKE);
        mDashedPaint.setAntiAlias(true);
        mDashedPaint.setStrokeWidth(2);
        mDashedPaint.setColor(Color.parseColor("#D2D2D2"));
        PathEffect effects = new DashPathEffect(new float[] { 6, 12 }, 0);
        mDashedPaint.setPathEffect(effects);
        mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setStrokeWidth(4);
        mLinePaint.setColor(Color.parseColor("#57A7FF"));
        
        mCirclePaint = new Paint();
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setColor(Color.parseColor("#57A7FF"));
        
        mShadowPaint = new Paint();
        mShadowPaint.setStyle(Paint.Style.FILL);
        mShadowPaint.setAntiAlias(true);
        mShadowPaint.setColor(Color.parseColor("#58A7FF"));
        // Alpha 13 of 255 keeps the fill under the line nearly transparent.
        mShadowPaint.setAlpha(13);
        
        // Both text paints are centred, so labels and values sit centred on their point's x.
        mChartTextPaint = new TextPaint();
        mChartTextPaint.setAntiAlias(true);
        mChartTextPaint.setTextSize(BLCommonUtils.sp2px(mContext, 13));
        mChartTextPaint.setColor(Color.parseColor("#555555"));
        mChartTextPaint.setTextAlign(Paint.Align.CENTER);
        
        mAbscissaTextPaint = new TextPaint();
        mAbscissaTextPaint.setAntiAlias(true);
        mAbscissaTextPaint.setTextSize(BLCommonUtils.sp2px(mContext, 13));
        mAbscissaTextPaint.setColor(Color.parseColor("#555555"));
        mAbscissaTextPaint.setTextAlign(Paint.Align.CENTER);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Points are spaced evenly over the width between the side paddings, one cell per gap, and
        // a single point still counts as one cell. With width 1000 and 5 points, (1000 - 80 - 80) / 4 =
        // 210 px per cell. Integer division leaves any remainder unused at the right.
        int cellWidth = (getWidth() - mLeftPadding - mRightPadding) / Math.max(1, mData.size() - 1);
        // The plot runs from the top down to the height minus the bottom padding and label gap,
        // and values use its middle third. With height 500: 500 - 60 - 20 = 420, so chartHeight is
        // 140 and paddingHeight is 140, and values lie between y 140 and y 280.
        float chartHeight = (getHeight() - mAbsciassaChartDistance - mBottomPadding) * mChartScale;
        float paddingHeight = (getHeight() - mAbsciassaChartDistance - mBottomPadding - chartHeight) / 2;
        // Value range; it is zero when every value is equal, and that case cannot be scaled, so it
        // is handled on its own below.
        float antiAlias = mMaxValue - mMinValue;
        for (int i = 0; i < mData.size(); i++) {
            ChartPoint point = mData.get(i);
            canvas.drawText(point.getDescribe(),
                    mLeftPadding + i * cellWidth,
                    getHeight() - mBottomPadding,
                    mAbscissaTextPaint);
            canvas.drawLine(mLeftPadding + i * cellWidth,
                    0,
                    mLeftPadding + i * cellWidth,
                    getHeight() - mBottomPadding - mAbsciassaChartDistance,
                    mDashedPaint);
            if (showChart) {
                // 图表高度
                float cellChartHeight = 0;

                if (antiAlias != 0) {
                    // Larger values sit higher: the maximum maps to paddingHeight and the minimum
                    // to paddingHeight + chartHeight. With min 10, max 30 and the sizes above, a
                    // value of 20 gives 140 + 140 * (1 - 0.5) = 210.
                    cellChartHeight = paddingHeight + chartHeight * (1 - (point.getData() - mMinValue) / antiAlias);
                } else {
                    // With all values equal, they are drawn along the middle of the band.
                    cellChartHeight = paddingHeight + chartHeight / 2;
                }
                // Each segment runs from a point to the next, so the last point gets only its
                // circle and value.
                if (i < mData.size() - 1) {
                    float cellchartHeight2 = 0;
                    if (antiAlias != 0) {
                        cellchartHeight2 = paddingHeight + chartHeight
                                * (1 - (mData.get(i + 1).getData() - mMinValue) / antiAlias);
                    } else {
                        cellchartHeight2 = paddingHeight + chartHeight / 2;
                    }
                    // Closed shape under the segment, down to the plot bottom. It is filled before
                    // the line is drawn, so the line lies on top.
                    Path linePath = new Path();
                    linePath.moveTo(mLeftPadding + i * cellWidth, getHeight() - mBottomPadding
                            - mAbsciassaChartDistance);
                    linePath.lineTo(mLeftPadding + i * cellWidth, cellChartHeight);
                    linePath.lineTo(mLeftPadding + (i + 1) * cellWidth, cellchartHeight2);
                    linePath.lineTo(mLeftPadding + (i + 1) * cellWidth, getHeight() - mBottomPadding
                            - mAbsciassaChartDistance);
                    linePath.lineTo(mLeftPadding + i * cellWidth, getHeight() - mBottomPadding - mAbsciassaChartDistance);
                    canvas.drawPath(linePath, mShadowPaint);
                    canvas.drawLine(mLeftPadding + i * cellWidth,
                            cellChartHeight,
                            mLeftPadding + (i + 1) * cellWidth,
                            cellchartHeight2,
                            mLinePaint);
                }
                // Circle of radius 12, drawn after the segment so it covers the line's end.
                canvas.drawCircle(mLeftPadding + i * cellWidth, cellChartHeight, 12, mCirclePaint);
                // Shows the float's string with the unit appended; 23.5 with a unit of "%" gives
                // "23.5%".
                canvas.drawText(point.getData() + mChartTextUnit,
                        mLeftPadding + i * cellWidth,
                        cellChartHeight - mPointTextDistance,
                        mChartTextPaint);
            }
        }
    }
    
    /**
     * Scans once for the smallest and largest value; for example 3, 7, 5 gives max 7 and min 3. A
     * null or empty list keeps the previous points and range, but the visibility check and the
     * redraw still run.
     */
    public void setData(List<ChartPoint> data) {
        if (data != null && data.size() > 0) {
            mMaxValue = data.get(0).getData();
            mMinValue = data.get(0).getData();
            for (ChartPoint point : data) {
                if (point.getData() > mMaxValue) {
                    mMaxValue = point.getData();
                }
                if (point.getData() < mMinValue) {
                    mMinValue = point.getData();
                }
            }
            mData.clear();
            mData.addAll(data);
        }
        // Hides the chart only when max and min are both 0, meaning every value is 0, or before
        // any data has arrived. Equal non-zero values are still drawn, centred.
        if (mMaxValue == 0 && mMaxValue == mMinValue) {
            showChart = false;
        } else {
            showChart = true;
        }
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }
    
    public void setChartTextUnit(String text) {
        this.mChartTextUnit = text;
        postInvalidate();
    }
    
    /**
     * One reading: the value that is scaled in the chart and the label drawn under it.
     */
    public static class ChartPoint {
        
        public ChartPoint() {
        }
        
        public ChartPoint(float data, String desc) {
            this.data = data;
            this.describe = desc;
        }
        
        private float data;
        
        private String describe;
        
        public float getData() {
            return data;
        }
        
        public void setData(float data) {
            this.data = data;
        }
        
        public String getDescribe() {
            return describe;
        }
        
        public void setDescribe(String describe) {
            this.describe = describe;
        }
        
    }
}
