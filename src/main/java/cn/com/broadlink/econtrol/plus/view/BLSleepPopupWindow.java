/*
 * Shows a small floating panel for a BLSleepChartView. The chart pushes a point's temperature,
 * mode, wind, time and on/off state into onChange, which fills the labels, slides the pointer
 * arrow and restarts a 1.5 second auto-dismiss timer. The left and right arrow buttons send mode
 * and wind steps back to the chart, so the panel also edits the selected point. When the timer
 * fires, the popup closes itself and asks the chart to reset its index. The Handler is bound to
 * the Looper of the thread that builds the window, so that thread must have one, normally the UI
 * thread.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

public class BLSleepPopupWindow extends PopupWindow {
    
    /**
     * Chart that owns this popup; it receives the button callbacks and the reset when the popup
     * times out.
     */
    private BLSleepChartView mSleepView;
    
    private Handler     mHandler;
    
    private View        conentView;
    
    private Context     mContext;
    
    private TextView    mTvTime;
    
    private TextView    mTvTemp;
    
    private ImageView   mIvArrow;
    
    private PercentRelativeLayout mRlOn;
    
    private TextView    mTvMode;
    
    private ImageView   mIvModeLeft;
    
    private ImageView   mIvModeRight;
    
    private TextView    mTvWind;
    
    private ImageView   mIvWindLeft;
    
    private ImageView   mIvWindRight;
    
    private TextView    mTvOff;
    
    public BLSleepPopupWindow(Context context, BLSleepChartView sleepView) {
        super(context);
        init(context, sleepView);
    }
    
    private void init(Context context, BLSleepChartView sleepView) {
        mContext = context;
        mSleepView = sleepView;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        conentView = inflater.inflate(R.layout.view_sleep_popwindow, null);
        initView();
        setListeners();
        // Any message on this handler both dismisses the popup and tells the chart to clear its
        // selection, so chart and popup stay in step after a timeout.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                dismiss();
                if (mSleepView != null) {
                    mSleepView.onIndexReset();
                }
            }
        };
        
        setContentView(conentView);
        // Fixed 168 x 150 dp size converted to pixels for the current screen density.
        setWidth(BLCommonUtils.dip2px(context, 168));
        setHeight(BLCommonUtils.dip2px(context, 150));
        setFocusable(true);
        setOutsideTouchable(true);
        // A transparent background drawable is what lets the outside-touchable setting dismiss the
        // window on a tap elsewhere.
        setBackgroundDrawable(new ColorDrawable(0));
        setAnimationStyle(R.style.popwindowFadeAnim);
        update();
    }
    
    private void startPopUpDismissTimer() {
        // Clearing any pending message first means repeated onChange calls push the dismiss back
        // 1500 ms from the latest update instead of queueing several.
        cancelPopUpDismissTimer();
        mHandler.sendEmptyMessageDelayed(0, 1500);
    }
    
    private void cancelPopUpDismissTimer() {
        mHandler.removeMessages(0);
    }

    private void setListeners() {
        mIvModeLeft.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mSleepView.onModeChange(false);
            }
        });
        mIvModeRight.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mSleepView.onModeChange(true);
            }
        });
        mIvWindLeft.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mSleepView.onWindChange(false);
            }
        });
        mIvWindRight.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mSleepView.onWindChange(true);
            }
        });
    }

    /**
     * arrowPos is a pixel left margin for the arrow; when off is true only the off label is shown,
     * though all texts are still updated.
     */
    public void onChange(int arrowPos, String temp, String mode, String wind, String time, boolean off) {
        setOffView(off);
        
        mTvTime.setText(time);
        mTvMode.setText(mode);
        mTvWind.setText(wind);
        mTvTemp.setText(temp);
        
        modifyArrowPos(arrowPos);
        startPopUpDismissTimer();
    }
    
    private void modifyArrowPos(int arrowPos) {
        // The arrow's parent must hand out RelativeLayout parameters for this cast; setMargins
        // also zeroes the top, right and bottom margins.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIvArrow.getLayoutParams();
        params.setMargins(arrowPos, 0, 0, 0);
        mIvArrow.setLayoutParams(params);
    }

    public void setOffView(boolean off) {
        mRlOn.setVisibility(off ? View.GONE : View.VISIBLE);
        mTvOff.setVisibility(off ? View.VISIBLE : View.GONE);
    }

    private void initView() {
        mTvTime = (TextView) conentView.findViewById(R.id.tv_time);
        mTvTemp = (TextView) conentView.findViewById(R.id.tv_temp);
        mIvArrow = (ImageView) conentView.findViewById(R.id.iv_arrow);
        
        mTvMode = (TextView) conentView.findViewById(R.id.tv_mode);
        mIvModeLeft = (ImageView) conentView.findViewById(R.id.iv_mode_left);
        mIvModeRight = (ImageView) conentView.findViewById(R.id.iv_mode_right);
        
        mTvWind = (TextView) conentView.findViewById(R.id.tv_wind);
        mIvWindLeft = (ImageView) conentView.findViewById(R.id.iv_wind_left);
        mIvWindRight = (ImageView) conentView.findViewById(R.id.iv_wind_right);
        
        mRlOn = (PercentRelativeLayout) conentView.findViewById(R.id.rl_on);
        mTvOff = (TextView) conentView.findViewById(R.id.tv_off);
    }
    
}
