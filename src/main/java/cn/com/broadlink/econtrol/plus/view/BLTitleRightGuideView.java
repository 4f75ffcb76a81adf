/*
 * Overlays a content view with a dimmed layer that has a transparent circle cut around a target
 * view, and places an arrow, a tip text and an OK button below that target. Callers set the
 * content view, the target and the children, then call show. The first layout pass in which the
 * target has a non-zero size records its size and screen position, and both onDraw and addTipView
 * work from those numbers. hide reverses show.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

public class BLTitleRightGuideView extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    private FrameLayout       mContentView;
    private View              mBtnView;
    private View              mTargetView;
    private View              mImagArrowView;
    private TextView          mTvGuidView;

    /**
     * Set once the target reports a non-zero size; it gates both drawing the mask and handling
     * later layout callbacks.
     */
    private boolean           mIsMeatured;
    /**
     * The target's on-screen top-left corner, x then y.
     */
    private int[]             mLocation      = new int[2];
    private int               mTargetViewWidth;
    private int               mTargetViewHeight;

    private Context           mContext;

    public BLTitleRightGuideView(Context context){
        super(context);
        mContext = context;
    }

    public void setContentView(FrameLayout view) {
        mContentView = view;
    }

    public void setTargetView(View view) {
        mTargetView = view;
    }

    public void setImgArrowView(View imgArrowView){
        mImagArrowView = imgArrowView;
    }

    public void setGuidTipView(TextView tipView){
        mTvGuidView = tipView;
    }

    public void setBtnOk(View btnOk){
        mBtnView = btnOk;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mIsMeatured) {
            return;
        }
        if (mTargetView == null) {
            return;
        }
        drawBackground(canvas);
    }

    // 绘制半透明遮罩，并在目标控件处挖出圆形透明区域
    private void drawBackground(Canvas canvas) {
        // A new bitmap is allocated on every draw and filled with the guide colour. The CLEAR
        // xfermode then makes the circle fully transparent, and the bitmap is drawn onto the
        // canvas and recycled.
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas temp = new Canvas(bitmap);
        Paint bgPaint = new Paint();
        bgPaint.setColor(getResources().getColor(R.color.guide_bg_color));
        temp.drawRect(0, 0, temp.getWidth(), temp.getHeight(), bgPaint);

        Paint eraser = new Paint();
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraser.setAntiAlias(true);

        // The centre and radius use integer halves. For example, a 40x40 target at (300, 50) gives
        // a centre of (320, 70) and a radius of sqrt(20*20 + 20*20) / 2 = 14.14, plus 2dp.
        float cir_x = mLocation[0] + mTargetViewWidth / 2;
        float cir_y = mLocation[1] + mTargetViewHeight / 2;
        float circle_radius = (float) Math.sqrt(mTargetViewWidth / 2 * (mTargetViewWidth / 2) + mTargetViewHeight / 2 * (mTargetViewHeight / 2)) / 2 + BLCommonUtils.dip2px(mContext, 2f);
        temp.drawCircle(cir_x, cir_y, circle_radius, eraser);

        canvas.drawBitmap(bitmap, 0, 0, null);
        bitmap.recycle();
    }

    @Override
    public void onGlobalLayout() {
        if (mIsMeatured) {
            return;
        }
        // If the target still has zero size, the flag stays false and the next layout pass tries
        // again; the location and tip views are still refreshed on this pass.
        if (mTargetView.getHeight() > 0 && mTargetView.getWidth() > 0) {
            mIsMeatured = true;
            mTargetViewWidth = mTargetView.getWidth();
            mTargetViewHeight = mTargetView.getHeight();
        }
        mTargetView.getLocationOnScreen(mLocation);
        addTipView();
    }

    private void addTipView() {
        // Clearing first stops repeated calls from adding the same children twice.
        removeAllViews();
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The arrow's left edge sits half a target width left of the target, with its top just
        // under the target. The 173dp-wide text ends on that same x and sits 40dp lower.
        int marginLeft = mLocation[0] - mTargetViewWidth / 2;
        int marginTop = mLocation[1] + mTargetViewHeight;
        params.setMargins(marginLeft, marginTop, 0, 0);
        if (mImagArrowView != null) {
            addView(mImagArrowView, params);
        }

        LayoutParams tvParams = new LayoutParams(BLCommonUtils.dip2px(mContext,173F), LayoutParams.WRAP_CONTENT);
        tvParams.setMargins(marginLeft - BLCommonUtils.dip2px(mContext,173F),  marginTop + BLCommonUtils.dip2px(mContext,40F), 0, 0);
        if (mTvGuidView != null) {
            addView(mTvGuidView, tvParams);
        }

        // 提示文本测量完成后，再把按钮放在其下方
        mTvGuidView.post(new Runnable() {
            @Override
            public void run() {
                LayoutParams btnParams = new LayoutParams(BLCommonUtils.dip2px(getContext(),90F), BLCommonUtils.dip2px(getContext(),28F));
                // This runs after the text has been laid out, so getHeight is known. The 90x28dp
                // button goes 60dp plus the text height below the target and 50dp right of the
                // text's left edge. removeView stops addView from throwing if the button is still
                // attached.
                btnParams.setMargins(mLocation[0] - mTargetViewWidth/2 - BLCommonUtils.dip2px(mContext,123F), mLocation[1] + mTargetViewHeight + BLCommonUtils.dip2px(mContext,60F) + mTvGuidView.getHeight(), 0, 0);
                removeView(mBtnView);
                addView(mBtnView, btnParams);
            }
        });
    }

    public void show() {
        if (mTargetView != null) {
            mTargetView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        // A background, even a transparent one, makes the view group run onDraw.
        setBackgroundColor(Color.TRANSPARENT);
        mContentView.addView(this);
    }

    public void hide() {
        mTargetView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        removeAllViews();
        mContentView.removeView(this);
        // Resetting the flag makes the next show measure and place everything again.
        mIsMeatured = false;
    }
}
