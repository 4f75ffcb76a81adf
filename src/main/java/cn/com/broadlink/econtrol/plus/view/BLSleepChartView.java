/*
 * A custom Android view that draws and edits a five-point air-conditioner sleep curve: temperature
 * over time, plus a wind and mode setting per point. initView loads the points and the product's
 * limits, and refreshTime spreads the time axis between a start and a stop time. onDraw turns each
 * point's time and temperature into pixels and caches the scale factors that onTouchEvent and getX
 * later read back, so a draw must happen before touch input is handled. Dragging a point changes
 * its temperature and, for the three inner points, its time. Changes go out through
 * OnPointChangeListener, and popup placement goes through OnPointPopListener; a Handler message
 * clears the selection after a delay.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.rm.RMSleepCurveTool;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurve;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurvePointInfo;

import java.util.ArrayList;

public class BLSleepChartView extends View {

    /**
     * Number of curve points; every per-point array and mPoints is indexed 0..POINT_CNT-1, with
     * point 0 the start time and point 4 the stop time.
     */
    private final int  POINT_CNT       = 5;
    /**
     * Last touch position used by shouldReportMoveEvent; -1 means no touch has been seen yet, and
     * the first event of any kind fills it in.
     */
    private float      mCachedX        = -1;
    private float      mCachedY        = -1;
    /**
     * Static, so every instance shares the screen density set by the latest init call, and the
     * static dip2px gives wrong results until a constructor has run.
     */
    private static float mDensity;
    /**
     * 判定阈值
     */
    private int        mThreshold      = 20;
    private Drawable   mSelectedPointDrawable, mNormalPointDrawable, mPopArrowUpDrawable, mPopArrowDownDrawable, mWindLeftDrawable, mWindRightDrawable, mModeLeftDrawable, mModeRightDrawable, mPopDrawable;

    /**
     * 各条线的路径
     */
    private Path               path;
    /**
     * Rebuilt on every onDraw for the grid lines; it holds no state between frames.
     */
    private Path               mPathDashline;

    /**
     * 温度
     */
    private int                MAX             = 32;
    /**
     * MAX and MIN are replaced by the product's range in initView, but the drawing rows still
     * count degrees from a fixed 16.
     */
    private int                MIN             = 16;

    /**
     * 各点的温度、风速、模式、时间
     */
    private int[]              pointsTemp      = {25, 25, 25, 25, 25};
    /**
     * Parallel to pointsTemp: wind code, mode code and clock time (hour 0-23, minute) of each
     * point.
     */
    private int[]              pointsWind      = {1, 1, 1, 1, 1};
    private int[]              pointsMode      = {1, 1, 1, 1, 1};
    private int[]              pointsHour      = {23, 1, 2, 5, 7};
    private int[]              pointsMin       = {0, 0, 0, 0, 0};

    /**
     * 横坐标点值数组
     */
    private int[]              axis_x          = {1380, 60, 180, 300, 420};
    /**
     * 纵坐标点值数组
     */
    private int[]              axis_y          = {16, 20, 24, 28, 32};

    /**
     * 横坐标之间的间隔
     */
    private float              step            = 60 * 2f;

    private Paint              paintLine, paintDashline, paintArea;
    private TextPaint          paintText;

    /**
     * 各点的绘制坐标
     */
    private Point[]            mPoints;

    /**
     * Index of the selected point, or -1 when none; it is set on ACTION_DOWN and cleared by
     * onIndexReset.
     */
    private int                mIndex          = -1;
    /**
     * Point hit by the last ACTION_DOWN, or -1; ACTION_MOVE drags nothing unless both this and
     * mIndex are set.
     */
    private int                mPressDownIndex = -1;

    /**
     * 按下时，接近的点
     */
    private Point              mCachedCurrentPoint = null;

    private int                mRightWidth     = 25;      // 右边距

    private int                pointRadius     = 14;      // 点的半径
    private int                pointSelectedRadius = 18;
    // 其余参数都采用像素表示.

    private Handler            mHandler;

    /**
     * These sizes are given in dp here and converted to pixels in place by init, so they hold
     * pixels after construction.
     */
    private int                mTextSize       = 10;
    private int                mTimeTextSize   = 12;
    private int                mTemTextSize    = 16;
    private int                mHLineWidth     = 10;
    private int                mTextPadding    = 10;
    private int                mPopupWidth     = 168;
    private int                mPopArrowHeigh     = 6;
    private int                mPopArrowWidth     = 11;
    private int                mPopupHeigh     = 150;
    /**
     * Pixel height of one grid row; the plot is split into 18 rows, recomputed on each draw from
     * the view height.
     */
    private float             mPerHeight;
    private int                mWindLeftRightHeigh = 24;
    private int                mWindLeftRightWidth = 24;
    private int                mPopPaddingPoint = 2;

    /**
     * Converted to pixels in init; mPaddingBottom and mTextPadding together fix the baseline used
     * by both drawing and touch mapping.
     */
    private int                mPaddingTop     = 80;
    private int                mPaddingBottom  = 60;
    private int                mPaddingLeft    = 15;
    /**
     * Receives the popup position and texts from calcPopWindowPos; without it the popup is never
     * shown.
     */
    private OnPointPopListener mPopListener;

    // 左边框的标尺宽度
    private int                mLeftWidth;
    // 每分钟对应的像素宽度
    private float              density;

    /**
     * Half of one column width in pixels; an inner point must stay at least this far from each
     * neighbour while dragged.
     */
    private float mMinPointSpan;
    /**
     * Pixel x-range an inner point may be dragged within, computed from its neighbours on touch
     * and shaded in onDraw.
     */
    private float mDragAreaLeft;
    private float mDragAreaRight;
    /**
     * Curve object shared with the caller: refreshTime writes the start and stop times into it,
     * and getAcSleepPointList reads it back.
     */
    private AcSleepCurve mAcSleepCurve;
    private BLIrdaConProduct        mBLIrdaConProduct;

    /**
     * True hides both the shaded drag area and the popup even while mIndex is still set.
     */
    private boolean mShouldHideFloatWindow = false;

    /**
     * All three constructors run init, which converts sizes and builds the paints, drawables and
     * the reset Handler.
     */
    public BLSleepChartView(Context context) {
        super(context);
        init(context);
    }

    public BLSleepChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BLSleepChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Minutes of the day to HH:mm.
     */
    private String getTimeStr(int index) {
        // Splits minutes-of-day into hours and minutes, e.g. 1380 gives "23:00" and 60 gives
        // "01:00".
        return String.format("%02d:%02d", index / 60, index % 60);
    }

    private int[] mWindValues;
    /**
     * Builds the list of wind codes that onWindChange cycles through, in the product's order; only
     * codes 0-3 are copied, and a slot holding any other code stays 0.
     */
    private void initWinds(Context context) {
        mWindValues = new int[mBLIrdaConProduct.windspeed_count];
        for (int i = 0; i < mBLIrdaConProduct.windspeed_count; i++) {
            switch (mBLIrdaConProduct.windspeed[i]) {
                case 0:
                    mWindValues[i] = 0;
                    break;
                case 3:
                    mWindValues[i] = 3;
                    break;
                case 2:
                    mWindValues[i] = 2;
                    break;
                case 1:
                    mWindValues[i] = 1;
                    break;
                default:
                    break;
            }
        }
    }
    
    private int[] mModeValues;
    /**
     * Builds the list of mode codes that onModeChange cycles through, in product order; codes 0-4
     * are copied, and others leave the slot at 0.
     */
    private void initModes(Context context) {
        mModeValues = new int[mBLIrdaConProduct.mode_count];
        for (int i = 0; i < mBLIrdaConProduct.mode_count; i++) {
            switch (mBLIrdaConProduct.mode[i]) {
                case 0:
                    mModeValues[i] = 0;
                    break;
                case 4:
                    mModeValues[i] = 4;
                    break;
                case 3:
                    mModeValues[i] = 3;
                    break;
                case 2:
                    mModeValues[i] = 2;
                    break;
                case 1:
                    mModeValues[i] = 1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any pending reset is dropped first, so while the user keeps dragging the selection survives;
     * 1.5 s after the last reported move, onIndexReset clears it.
     */
    private void startPopUpMoveDismissTimer() {
        cancelPopUpDismissTimer();
        mHandler.sendEmptyMessageDelayed(0, 1500);
    }

    private void startPopUpSelectDismissTimer() {
        cancelPopUpDismissTimer();
        mHandler.sendEmptyMessageDelayed(0, 2000);
    }
    /**
     * Both timers post message 0, so this one removal cancels either of them.
     */
    private void cancelPopUpDismissTimer() {
        mHandler.removeMessages(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the pending reset keeps the Handler from invalidating a view that is no longer
        // attached.
        cancelPopUpDismissTimer();
    }

    private int getX(int i) {
        // Minutes from point 0 to point i, wrapped past midnight: with point 0 at 23:00 and point
        // i at 01:00, 60 - 1380 = -1320, plus 1440 gives 120 minutes, which is then scaled by
        // density and rounded.
        int timespan = pointsHour[i] * 60 + pointsMin[i] - (pointsHour[0] * 60 + pointsMin[0]);
        timespan = timespan < 0 ? timespan + 24 * 60 : timespan;
        double timeConvertToDox = mLeftWidth + timespan * density;
        return (int) (timeConvertToDox + 0.5);
    }

    public void initView(AcSleepCurve acSleepCurve, BLIrdaConProduct product) {
        // Takes the temperature limits from the product before the points are copied, so later
        // drags clamp to the product's range.
        mAcSleepCurve = acSleepCurve;
        mBLIrdaConProduct = product;
        MAX = mBLIrdaConProduct.max_temperature;
        MIN = mBLIrdaConProduct.min_temperature;
        initWinds(getContext());
        initModes(getContext());
        ArrayList<AcSleepCurvePointInfo> infos = RMSleepCurveTool.parseSleepCurveToPoint(acSleepCurve);
        // Expects parseSleepCurveToPoint to return at least five entries; only the first five are
        // used.
        for (int i = 0; i < 5; i++) {
            pointsTemp[i] = infos.get(i).tem;
            pointsWind[i] = infos.get(i).wind;
            pointsMode[i] = infos.get(i).mode;
            pointsHour[i] = infos.get(i).hour;
            pointsMin[i] = infos.get(i).min;
        }
        int[] val = new int[]{
            acSleepCurve.getHourStart(), acSleepCurve.getMinStart(), 
            acSleepCurve.getHourStop(), acSleepCurve.getMinStop()
        };
        // Passes the curve's own start and stop; when these already match points 0 and 4, only the
        // axis labels are recomputed.
        refreshTime(val);
    }

    /**
     * 计算指定点到第一个数据点的时间间隔
     * @param i
     * @return
     */
    private int getPintTimeSpan(int i) {
        // Same midnight wrap as getX but in minutes: start 23:00 (1380) and point at 02:00 (120)
        // give 120 + 1440 - 1380 = 180.
        int cur = pointsHour[i] * 60 + pointsMin[i];
        int start = pointsHour[0] * 60 + pointsMin[0];
        cur = cur < start ? cur + 1440 : cur;
        return cur - start;
    }

    public void refreshTime(int[] val) {
        // val is {startHour, startMin, stopHour, stopMin}, turned into minutes of the day.
        int start = val[0] * 60 + val[1];
        int stop = val[2] * 60 + val[3];

        int first = pointsHour[0] * 60 + pointsMin[0];
        int last = pointsHour[4] * 60 + pointsMin[4];
        // The curve is updated before any rescaling, so getAcSleepPointList sees the new range.
        mAcSleepCurve.setHourStart(val[0]);
        mAcSleepCurve.setMinStart(val[1]);
        mAcSleepCurve.setHourStop(val[2]);
        mAcSleepCurve.setMinStop(val[3]);

        // 开始结束时间变动了， 则计算各点的比例
        if(start != first || stop != last) {
            // 计算各点占比
            int span = last < first ? last + 1440 - first: last - first;
            // Each inner point keeps its relative position within the old span: with 23:00-07:00
            // (480 min), a point at 01:00 keeps 120/480 = 0.25.
            float[] spands = new float[3];
            spands[0] = getPintTimeSpan(1) / (float)span;
            spands[1] = getPintTimeSpan(2) / (float)span;
            spands[2] = getPintTimeSpan(3) / (float)span;

            //各点时间进行重新计算
            pointsHour[0] = val[0]; pointsMin[0] = val[1];
            pointsHour[4] = val[2]; pointsMin[4] = val[3];
            // New span in minutes, wrapping when stop is earlier than start in the day.
            span = stop < start ? (stop + 1440 - start)  : (stop - start);

            for (int i = 0; i < spands.length; i++) {
                // Continuing the example, a new range 22:00-06:00 places that point at 1320 + 480
                // * 0.25 = 1440 minutes.
                int pinttime = (int) (start + span * spands[i]);
                int hour = pinttime / 60;
                // Takes hours past midnight back into 0-23: 1440 minutes gives hour 24, shown as
                // 0, with minute 0.
                pointsHour[i + 1] = hour >= 24 ? hour - 24 : hour;
                pointsMin[i + 1] = pinttime % 60;
            }

            // All five points are reported, because the two ends and the three inner points may
            // all have moved.
            if(mChangeListener != null) {
                for (int i = 0; i < POINT_CNT; i++) {
                    reportPointChange(i);
                }
            }
        }

        // Minutes per column between the five labels; when start equals stop the else branch
        // treats the range as a full 1440-minute day.
        if (start < stop) {
            step = (stop - start) / ((float) axis_x.length - 1);
        } else {
            step = (stop - start + 1440) / ((float) axis_x.length - 1);
        }
        for (int i = 0; i < axis_x.length; i++) {
            // Label times are wrapped into one day: 23:00-07:00 gives step 120 and labels 1380,
            // 60, 180, 300, 420.
            int t = (int) (start + i * step);
            if (t >= 1440) {
                t -= 1440;
            }
            axis_x[i] = t;
        }
        invalidate();
    }

    public ArrayList<AcSleepCurvePointInfo> getAcSleepPointList() {
        // Parsing the stored curve supplies the objects; the view's five points then overwrite
        // their fields, and extra entries are dropped.
        ArrayList<AcSleepCurvePointInfo> result = RMSleepCurveTool.parseSleepCurveToPoint(mAcSleepCurve);
        for (int i = 0; i < POINT_CNT ; i++) {
            result.get(i).tem = pointsTemp[i];
            result.get(i).hour = pointsHour[i];
            result.get(i).min = pointsMin[i];
            result.get(i).wind = pointsWind[i];
            result.get(i).mode = pointsMode[i];
        }
        if (result.size() > POINT_CNT) {
            while (result.size() > POINT_CNT) {
                result.remove(POINT_CNT);
            }
        }
        return result;
    }

    private void init(Context context) {

        // Must be assigned before any dip2px call below, since dip2px reads this static field.
        mDensity = context.getResources().getDisplayMetrics().density;
        mTextSize = dip2px(context, mTextSize);
        mTemTextSize = dip2px(context, mTemTextSize);
        mTimeTextSize = dip2px(context, mTimeTextSize);
        mHLineWidth = dip2px(context, mHLineWidth);
        mTextPadding = dip2px(context, mTextPadding);
        pointRadius = dip2px(context, pointRadius);
        pointSelectedRadius = dip2px(context, pointSelectedRadius);
        // Width of the left ruler: label text, padding and tick length; x pixel positions start
        // here.
        mLeftWidth = mTextSize + mTextPadding + mHLineWidth;
        mPopupHeigh = dip2px(context, mPopupHeigh);
        mPopArrowHeigh = dip2px(context, mPopArrowHeigh);
        mPopArrowWidth = dip2px(context, mPopArrowWidth);
        mPopupWidth = dip2px(context, mPopupWidth);
        mRightWidth = dip2px(context, mRightWidth);
        mPaddingTop = dip2px(context, mPaddingTop);
        mPaddingBottom = dip2px(context, mPaddingBottom);
        mPaddingLeft = dip2px(context, mPaddingLeft);
        mWindLeftRightHeigh = dip2px(context, mWindLeftRightHeigh);
        mWindLeftRightWidth = dip2px(context, mWindLeftRightWidth);
        mPopPaddingPoint = dip2px(context, mPopPaddingPoint);
        // Touch radius in pixels within which a press selects a point.
        mThreshold = dip2px(context, mThreshold);

        paintText = new TextPaint();
        paintText.setAntiAlias(true);
        paintText.setStrokeWidth(1);
        paintText.setColor(getResources().getColor(R.color.ac_sleep_toggle));
        paintText.setTextSize(mTextSize);

        paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(2);
        paintLine.setColor(getResources().getColor(R.color.sleep_blue));

        paintArea = new Paint();
        paintArea.setStyle(Paint.Style.FILL);
        paintArea.setColor(getResources().getColor(R.color.sleep_blue_alpha));

        paintDashline = new Paint();
        paintDashline.setAntiAlias(true);
        paintDashline.setStyle(Paint.Style.STROKE);
        paintDashline.setStrokeWidth(1);
        paintDashline.setColor(getResources().getColor(R.color.sleep_dash_line));

        mPoints = new Point[POINT_CNT];

        mPopArrowUpDrawable = getResources().getDrawable(R.drawable.pic_sleep_triangle_up);
        mPopArrowDownDrawable = getResources().getDrawable(R.drawable.pic_sleep_triangle);
        mPopDrawable = getResources().getDrawable(R.drawable.pic_sleep_bg_rectangle);
        mSelectedPointDrawable = getResources().getDrawable(R.drawable.btn_point_selected);
        mNormalPointDrawable = getResources().getDrawable(R.drawable.btn_point_normal);
        mWindLeftDrawable = getResources().getDrawable(R.drawable.icon_sleep_arrow_left);
        mWindRightDrawable = getResources().getDrawable(R.drawable.icon_sleep_arrow_right);
        mModeLeftDrawable = getResources().getDrawable(R.drawable.icon_sleep_arrow_left);
        mModeRightDrawable = getResources().getDrawable(R.drawable.icon_sleep_arrow_right);
        // Created on the constructing thread; any message it receives clears the selection.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                onIndexReset();
            }
        };
    }

    public void onIndexReset() {
        // Clears the selection and hides the popup and drag area on the next draw.
        mShouldHideFloatWindow = true;
        mIndex = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        BLLog.i("debug", "onDraw");

        // Title and bottom hint are drawn first with their own colour and size, so paintText is
        // reset for the labels below.
        paintText.setColor(getResources().getColor(R.color.color_555));
        paintText.setTextSize(mTemTextSize);
        String text = getResources().getString(R.string.tip_sleep_temp_wind);
        canvas.drawText(text , mPaddingLeft, mPaddingLeft * 2, paintText);
        
        paintText.setColor(getResources().getColor(R.color.copy_right));
        paintText.setTextSize(mTimeTextSize);
        int textWidth = (int) Layout.getDesiredWidth(getContext().getString(R.string.tip_bottom_modify_wind), paintText);
        canvas.drawText(getResources().getString(R.string.tip_bottom_modify_wind), (getWidth() - textWidth) / 2, getHeight() - mPaddingBottom / 3,  paintText);
        
        int width = getWidth();
        int height = getHeight();

        // 18 rows: rows 0-1 sit below the 16-degree line, and row 2 + (t - 16) holds temperature
        // t, so 32 lands on row 18 at the top.
        mPerHeight = (float) (height - mPaddingTop - mPaddingBottom - mTextPadding) / 18;

        // X坐标点偏下
        int endY = height - mPaddingBottom;

        // u is one column in pixels; density is pixels per minute, so the whole width spans 4 *
        // step minutes from point 0.
        int u = (width - mLeftWidth - mRightWidth) / (axis_x.length - 1);
        density = (width - mLeftWidth - mRightWidth) / ((axis_x.length - 1) * step);
        // step * density is roughly one column, so this equals half a column.
        mMinPointSpan = step * density / 2;

        paintText.setTextSize(mTextSize);
        int itemLen = (int) Layout.getDesiredWidth("00:00", paintText);
        paintText.setColor(getResources().getColor(R.color.ac_sleep_toggle));
        // 时间刻度文字与刻度线之间预留 mTextPadding
        for (int i = 0; i < axis_x.length; i++) {
            text = getTimeStr(axis_x[i]);
            // Labels are centred on each column line, with the text baseline mTextPadding below
            // endY.
            canvas.drawText(text, mLeftWidth + u * i - itemLen / 2, mTextPadding + endY, paintText);
        }
        paintText.setColor(getResources().getColor(R.color.ac_sleep_toggle));
        int textLen = (int) Layout.getDesiredWidth(getContext().getString(R.string.str_rm_ac_sleep_off), paintText);
        int itemTmpLen = (int) Layout.getDesiredWidth("(℃)", paintText);

        // The "off" label sits in the left ruler at the baseline, where points with temperature
        // below MIN are drawn.
        canvas.drawText(getContext().getString(R.string.str_rm_ac_sleep_off), mTextPadding + mHLineWidth / 2 - textLen / 2, endY - mTextPadding, paintText);

        canvas.drawText("(℃)", mTextPadding + mHLineWidth / 2 - itemTmpLen / 2, mPaddingTop - 30, paintText);

        int height1 = getFontHeight(mTextSize);
        // -------------Y坐标轴---------------
        // 写数字刻度
        for (int i = 0; i < axis_y.length; i++) {
            // Labels 16, 20, 24, 28, 32 on rows 2, 6, 10, 14, 18.
            text = String.format("%d", 16 + i * 4);
            canvas.drawText(text, mTextPadding, endY - mTextPadding - mPerHeight * (2 + i * 4) + height1 / 4, paintText);
        }
        // 画竖向虚线
        mPathDashline = new Path();
        // One vertical line per axis label, from the baseline up to row 18.
        for (int i = 0; i < axis_x.length; i++) {
            mPathDashline.moveTo(mLeftWidth + u * i, endY - mTextPadding);
            mPathDashline.lineTo(mLeftWidth + u * i, endY - mTextPadding - mPerHeight * 18);
            canvas.drawPath(mPathDashline, paintDashline);
        }
        mPathDashline = new Path();
        mPathDashline.moveTo(mLeftWidth, endY - mTextPadding);
        mPathDashline.lineTo(mLeftWidth + (axis_x.length - 1) * u, endY - mTextPadding);
        canvas.drawPath(mPathDashline, paintDashline);
        // 画横向虚线
        for (int i = 0; i < axis_y.length; i++) {
            mPathDashline.moveTo(mLeftWidth, endY - mTextPadding - mPerHeight * (2 + 4 * i));
            mPathDashline.lineTo(mLeftWidth + (axis_x.length - 1) * u, endY - mTextPadding - mPerHeight * (2 + 4 * i));
            canvas.drawPath(mPathDashline, paintDashline);
        }

        // 画区域
        if (mIndex != 0 && !mShouldHideFloatWindow && mIndex != pointsTemp.length - 1) {
            // The band is shaded only for an inner point whose popup is shown, from the baseline
            // up to the row of MAX.
            canvas.drawRect(mDragAreaLeft, (int) (endY - mTextPadding - mPerHeight * (2 + MAX - 16)), mDragAreaRight, endY - mTextPadding, paintArea);
        }
        // 画点的位置
        for (int i = 0; i < POINT_CNT; i++) {
            // mPoints is rebuilt on every frame; getPointIndex and calcPopWindowPos read these
            // positions.
            mPoints[i] = new Point();
            // 拖动的时候，选中的点随着拖动的位置移动
            if (i == mIndex && mCachedCurrentPoint != null) {
                // While dragging, the selected point follows the clamped finger position instead
                // of its rounded temperature, so it moves smoothly.
                mPoints[i].x = mCachedCurrentPoint.x;
                if (pointsTemp[i] < MIN) {
                    mPoints[i].y = endY - mTextPadding;
                    continue;
                } else {
                    mPoints[i].y = mCachedCurrentPoint.y;
                    continue;
                }
            }

            mPoints[i].x = getX(i);
            // A temperature below MIN, such as 0 set by dragging to the bottom rows, is drawn on
            // the baseline.
            if (pointsTemp[i] < MIN) {
                mPoints[i].y = endY - mTextPadding;
            } else {
                // For example, 24 degrees with mPerHeight 10 sits 10 rows up: endY - mTextPadding
                // - 100.
                mPoints[i].y = (int) (endY - mTextPadding - mPerHeight * (2 + pointsTemp[i] - 16));
            }
        }

        // 画折线
        path = new Path();
        // The polyline joins the five points in index order, which is time order.
        path.moveTo(mPoints[0].x, mPoints[0].y);

        for (int i = 0; i < POINT_CNT; i++) {
            path.lineTo(mPoints[i].x, mPoints[i].y);

        }
        paintLine.setPathEffect(null);
        canvas.drawPath(path, paintLine);

        // 画点
        for (int i = 0; i < POINT_CNT; i++) {
            // Both drawables get bounds for every point; only the one matching the selection state
            // is drawn.
            mSelectedPointDrawable.setBounds(mPoints[i].x - pointSelectedRadius, (mPoints[i].y - pointSelectedRadius),
                    (mPoints[i].x + pointSelectedRadius), (mPoints[i].y + pointSelectedRadius));

            mNormalPointDrawable.setBounds(mPoints[i].x - pointRadius, (mPoints[i].y - pointRadius),
                    (mPoints[i].x + pointRadius), (mPoints[i].y + pointRadius));

            if (mIndex == i) {
                mSelectedPointDrawable.draw(canvas);
            } else {
                mNormalPointDrawable.draw(canvas);
            }
        }

        // Runs only after mPoints is filled above, since it reads the selected point's position.
        if (mIndex >= 0 && !mShouldHideFloatWindow) {
            calcPopWindowPos();
        }

        canvas.restore();
    }

    /**
     * Sends the point's current values; a temperature of 0 marks the point as off.
     */
    private void reportPointChange(int index) {
        if (mChangeListener != null) {
            mChangeListener.onChange(index, pointsTemp[index], pointsMode[index], pointsWind[index], pointsHour[index], pointsMin[index]);
        }
    }

    private void calcPopWindowPos() {

        // Fraction of the popup width where the arrow sits: 1/7 for the first point, 6/7 for the
        // last and 1/2 otherwise, keeping edge popups inside the chart.
        float midx = 1;
        if (mIndex == 0) {
            midx = 1f / 7;
        } else if (mIndex == 4) {
            midx = 6f / 7;
        } else {
            midx = 1f / 2;
        }
        // Places the popup above the point, clearing the arrow, the point radius and a small gap.
        int top = mPoints[mIndex].y - mPopupHeigh - mPopArrowHeigh - pointRadius - mPopPaddingPoint;
        if (mPopListener != null) {
            String windStr = getWindStr(pointsWind[mIndex]);
            // left = point x - popup width * midx; the arrow offset is width * midx less 5 dp;
            // isClose is true when the temperature is 0.
            mPopListener.onChange((int) (mPoints[mIndex].x - mPopupWidth * midx),
                    top,
                    (int) (mPopupWidth * midx - BLCommonUtils.dip2px(getContext(), 5)),
                    String.format("%d℃", pointsTemp[mIndex]),
                    getModeStr(pointsMode[mIndex]),
                    windStr,
                    getTimeStr(pointsHour[mIndex] * 60 + pointsMin[mIndex]), pointsTemp[mIndex] == 0);
        }
    }

    /**
     * Strict test: a point exactly on an edge of the drawable's bounds counts as outside.
     */
    private boolean isInRangeOfView(Point p, Drawable v) {
        Rect bounds = v.getBounds();
        BLLog.d("debug", "isInRangeOfView." + "p" + p.toString());
        BLLog.d("debug", "isInRangeOfView." + "v" + bounds.toString());
        return p.y < bounds.bottom && p.y > bounds.top && p.x < bounds.right && p.x > bounds.left;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Point p = new Point();
        // Cached only while unset, so a later ACTION_DOWN does not reset it.
        if (mCachedX < 0 || mCachedY < 0) {
            mCachedX = event.getX();
            mCachedY = event.getY();
        }
        p.x = (int) event.getX();
        p.y = (int) event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Selecting relies on mPoints from the last onDraw.
            mPressDownIndex = getPointIndex(p);
            if (mPressDownIndex >= 0) {
                mIndex = mPressDownIndex;
                mShouldHideFloatWindow = false;
                mCachedCurrentPoint = mPoints[mPressDownIndex];
                invalidate();
                // Pressing a point shows it selected and starts the 1.5 s reset timer.
                startPopUpMoveDismissTimer();

                // End points have fixed times; only inner points get a drag range, and a press
                // inside it also sets the time from the press x.
                if (mIndex != 0 && mIndex != pointsTemp.length -1) {
                    mDragAreaLeft = getX(mIndex - 1) + mMinPointSpan;
                    mDragAreaRight = getX(mIndex + 1) - mMinPointSpan;
                    if (p.x  > mDragAreaLeft && p.x < mDragAreaRight) {
                        calcTimeByPonit(p);
                        BLLog.d("debug", String.format("mDragAreaLeft=%f, mDragAreaRight=%f, pointX=[%d]", mDragAreaLeft, mDragAreaRight, p.x));
                    }
                }
            } else if (!mShouldHideFloatWindow && !isInRangeOfView(p, mPopDrawable)) {
                // A press away from every point hides the popup unless it falls inside the popup
                // drawable's bounds.
                mShouldHideFloatWindow = true;
                invalidate();
            }
            BLLog.i("debug", String.format("ACTION_DOWN: mindex=%d, index=%d", mIndex, mPressDownIndex));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            BLLog.i("debug", "ACTION_UP");
            // Returning false when nothing is selected leaves the gesture unconsumed; otherwise
            // the method returns true.
            if (mIndex < 0) {
                // 忽略未点击到点区域的操作
                return false;
            }
    
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int height = getHeight();
            BLLog.i("debug", String.format("ACTION_MOVE: mindex=%d, index=%d, p.y=%d", mIndex, mPressDownIndex, p.y));

            // A move only edits a point when the press hit one and the selection has not been
            // cleared by the timer.
            if (mPressDownIndex < 0 || mIndex < 0) {
                return false;
            }
            // Row index measured up from the baseline: with height 800, bottom padding 60, text
            // padding 10 and mPerHeight 20, y = 530 gives (800 - 530 - 70) / 20 = 10.
            int index = (int) ((height - p.y - mPaddingBottom - mTextPadding) / mPerHeight);

            // Rows 0-1 mean off (0); above the MAX row the value clamps to MAX; otherwise row 10
            // with MIN 16 gives 24 degrees.
            if (index < 2) {
                pointsTemp[mIndex] = 0;
            } else if (index > MAX + 2 - MIN) {
                pointsTemp[mIndex] = MAX;
            } else {
                pointsTemp[mIndex] = MIN + index - 2;
            }

            // Inner points are held inside their drag range and their time follows x; end points
            // keep their x, so only their temperature changes.
            if (mIndex != 0 && mIndex != pointsTemp.length -1) {
                mDragAreaLeft = getX(mIndex - 1) + mMinPointSpan;
                mDragAreaRight = getX(mIndex + 1) - mMinPointSpan;
                if (p.x < mDragAreaLeft) {
                    p.x = (int) mDragAreaLeft;
                } else if (p.x > mDragAreaRight) {
                    p.x = (int) mDragAreaRight;
                }
                calcTimeByPonit(p);
            } else {
                p.x = mPoints[mIndex].x;
            }
            // The drawn y is held between the MAX row and the baseline.
            int top = (int) (height - mPaddingBottom - mTextPadding - mPerHeight * (2 + MAX - 16));
            int bottom = (height - mPaddingBottom - mTextPadding);
            if (p.y < top) {
                p.y = top;
            } else if (p.y > bottom) {
                p.y = bottom;
            }
            
            // onDraw draws the selected point at this clamped position instead of its computed
            // one.
            mCachedCurrentPoint = p;
            BLLog.i("debug", String.format("pointsTemp[%d]=%d, index=%d", mIndex, pointsTemp[mIndex], index));
            // Small jitter under the threshold neither redraws nor reports the change nor restarts
            // the timer.
            if (shouldReportMoveEvent(p)) {
                mShouldHideFloatWindow = false;
                invalidate();
                startPopUpMoveDismissTimer();
                reportPointChange(mIndex);
            }
            // Updated on every move, so the threshold compares each event with the previous one,
            // not with the press.
            mCachedX = p.x;
            mCachedY = p.y;
        }
        return true;

    }

    private boolean shouldReportMoveEvent(Point p) {
        BLLog.i("debug", String.format("shouldReportMoveEvent---- p.y[%d] mCachedY[%.2f]", p.y, mCachedY));
        // Counts as movement when either axis changed by more than 2 pixels.
        return Math.abs(p.y - mCachedY) > 2 || Math.abs(p.x - mCachedX) > 2;
    }

    /**
     * Binary insertion sort, ascending: each a[i] is placed by binary search among the already
     * sorted a[0..i-1].
     */
    private void sort(double[] a) {
        for (int i = 0; i < a.length; i++) {
            // i前面的数都已经是排好序的
            double temp = a[i];
            int low = 0;
            int high = i - 1;
            while (low <= high) {
                int middle = (low + high) / 2;
                if (temp < a[middle]) {
                    high = middle - 1;
                } else {
                    low = middle + 1;
                }
            }
            // Shifts the larger elements right one slot to open a[low].
            for (int j = i - 1; j >= low; j--) {
                a[j + 1] = a[j]; // 元素后移
            }
            // 插入正确位置
            if (low != i) {
                a[low] = temp;
            }
        }
    }

    private int getPointIndex(Point p) {

        // Euclidean distance from the touch to each drawn point; only the smallest value of the
        // sorted copy is used.
        double[] d = new double[POINT_CNT];
        for (int i = 0; i < POINT_CNT; i++) {
            d[i] = Math.sqrt(Math.pow(mPoints[i].x - p.x, 2) + Math.pow(mPoints[i].y - p.y, 2));
        }
        double[] dd = d.clone();
        sort(dd);
        for (int i = 0; i < dd.length; i++) {
            // Returns the lowest index holding the minimum distance, but only if it is under
            // mThreshold; otherwise -1.
            if (d[i] == dd[0] && d[i] < mThreshold) {
                return i;
            }
        }
        return -1;
    }

    private void calcTimeByPonit(Point p){
        // Inverse of getX: the pixel offset from mLeftWidth becomes minutes after point 0, rounded
        // to the nearest minute.
        double temp = (p.x - mLeftWidth) / density;
        int time = pointsHour[0] * 60 + pointsMin[0] + (int)(temp + 0.5);
        time = time >= 1440 ? time - 1440 : time;
        pointsHour[mIndex] = time / 60;
        // Minutes are rounded down to a multiple of 5: with start 23:00 and 253 minutes, 1633 -
        // 1440 = 193 gives 03:13, stored as 03:10.
        pointsMin[mIndex] = time % 60 / 5 * 5;
    }
    /***
     * 获取字体高度
     *
     */
    public int getFontHeight(float fontSize) {
        // Height from the top of the font to its descent, rounded up, plus 2 pixels.
        Paint paint = new Paint();
        // 设置字体大小
        paint.setTextSize(fontSize);
        // 获取字体的测量尺寸信息
        Paint.FontMetrics fm = paint.getFontMetrics();
        // 返回计算后的字体高度
        return (int) Math.ceil(fm.descent - fm.top) + 2;
    }

    public static int dip2px(Context context, float dip) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives (int) 15.5 = 15.
        return (int) (dip * mDensity + 0.5f);
    }

    private OnPointChangeListener mChangeListener;

    public OnPointChangeListener getOnChangeListener() {
        return mChangeListener;
    }

    public void setOnChangeListener(OnPointChangeListener mChangeListener) {
        this.mChangeListener = mChangeListener;
    }

    public void setPopListener(OnPointPopListener mPopListener) {
        this.mPopListener = mPopListener;
    }

    public void onWindChange(boolean isAdd) {
        // Does nothing without a selected point.
        if (mIndex == -1) {
            return;
        }

        // Position of the current wind code in mWindValues, or -1 if absent, which the steps below
        // treat as the start of the list.
        int index = getArrayIndex(mWindValues, pointsWind[mIndex]);

        // Cycles with wrap-around: with values {0,1,2,3} and current 3, adding gives 0, and
        // subtracting from 0 gives 3.
        if (!isAdd) {
            if (index > 0) {
                pointsWind[mIndex] = mWindValues[index - 1];
            } else {
                pointsWind[mIndex] = mWindValues[mWindValues.length - 1];
            }
        } else {
            if (index < mWindValues.length - 1) {
                pointsWind[mIndex] = mWindValues[index + 1];
            } else {
                pointsWind[mIndex] = mWindValues[0];
            }
        }
        // The reset timer is cancelled, so after a wind change the popup stays until the next
        // touch clears it.
        cancelPopUpDismissTimer();
        calcPopWindowPos();
        reportPointChange(mIndex);
    }
    public void onModeChange(boolean isAdd) {
        if (mIndex == -1) {
            return;
        }

        // Same cycling as onWindChange, over mModeValues.
        int index = getArrayIndex(mModeValues, pointsMode[mIndex]);

        if (!isAdd) {
            if (index > 0) {
                pointsMode[mIndex] = mModeValues[index - 1];
            } else {
                pointsMode[mIndex] = mModeValues[mModeValues.length - 1];
            }
        } else {
            if (index < mModeValues.length - 1) {
                pointsMode[mIndex] = mModeValues[index + 1];
            } else {
                pointsMode[mIndex] = mModeValues[0];
            }
        }
        cancelPopUpDismissTimer();
        calcPopWindowPos();
        reportPointChange(mIndex);
    }

    private int getArrayIndex(int[] values, int target) {
        // Returns the last index matching target, or -1 if none.
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == target) {
                index = i;
            }
        }
        return index;
    }

    private String getModeStr(int mode) {
        // Unknown mode codes fall back to the cool label.
        String modeStr = getContext().getString(R.string.str_ac_mode_cool);

        switch (mode) {
            case 4:
                modeStr = getContext().getString(R.string.str_ac_mode_hot);
                break;
            case 3:
                modeStr = getContext().getString(R.string.str_ac_mode_ventilate);
                break;
            case 2:
                modeStr = getContext().getString(R.string.str_ac_mode_arefaction);
                break;
            case 1:
                modeStr = getContext().getString(R.string.str_ac_mode_cool);
                break;
            case 0:
                modeStr = getContext().getString(R.string.str_ac_mode_auto);
                break;
        }
        return modeStr;
    }

    private String getWindStr(int wind) {
        // Unknown wind codes fall back to the auto label.
        String modeStr = getContext().getString(R.string.str_rm_ac_sleep_wind_auto);
        switch (wind) {
            case 3:
                modeStr = getContext().getString(R.string.str_rm_ac_sleep_wind_high);
                break;
            case 2:
                modeStr = getContext().getString(R.string.str_rm_ac_sleep_wind_mid);
                break;
            case 1:
                modeStr = getContext().getString(R.string.str_rm_ac_sleep_wind_low);
                break;
            case 0:
                modeStr = getContext().getString(R.string.str_rm_ac_sleep_wind_auto);
                break;
        }
        return modeStr;
    }
    
    /**
     * Called once per changed point, and for all five points when refreshTime rescales the curve.
     */
    public interface OnPointChangeListener {
        void onChange(int index, int temp, int mode, int wind, int hour, int min);
    }
    
    /**
     * left and top are popup pixel coordinates in this view; arrowLeft is the arrow offset inside
     * the popup.
     */
    public interface OnPointPopListener {
        void onChange(int left, int top, int arrowLeft, String temp, String mode, String wind, String time, boolean isClose);
    }
}
