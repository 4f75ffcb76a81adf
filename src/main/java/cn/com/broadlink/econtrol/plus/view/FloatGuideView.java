package cn.com.broadlink.econtrol.plus.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A guide laid over a whole screen: a shade with a text next to the view it points at. A tap
 * on that view's place calls onClick, a tap elsewhere onFloatShadowClick; either closes it.
 */
public class FloatGuideView extends FrameLayout {
    private final TextView mGuideTextView;
    private final Rect mTargetRect = new Rect();
    private OnFloatViewClickListener mListener;

    public interface OnFloatViewClickListener {
        void onClick();

        void onFloatShadowClick();
    }

    public FloatGuideView(Context context) {
        super(context);
        setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        setClickable(true);
        mGuideTextView = new TextView(context);
        mGuideTextView.setTextColor(Color.WHITE);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        mGuideTextView.setPadding(padding, padding, padding, padding);
        addView(mGuideTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Lays the guide over the activity, its text below the target view (above it when the
     * target is in the lower half of the screen).
     */
    public void show(Activity activity, View targetView, String guideText, OnFloatViewClickListener listener) {
        mListener = listener;
        mGuideTextView.setText(guideText);
        targetView.getGlobalVisibleRect(mTargetRect);
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        LayoutParams textParams = (LayoutParams) mGuideTextView.getLayoutParams();
        int screenHeight = decorView.getHeight() > 0 ? decorView.getHeight()
                : getResources().getDisplayMetrics().heightPixels;
        if (mTargetRect.centerY() > screenHeight / 2) {
            textParams.topMargin = 0;
            textParams.bottomMargin = screenHeight - mTargetRect.top;
            textParams.gravity = Gravity.BOTTOM;
        } else {
            textParams.gravity = Gravity.TOP;
            textParams.topMargin = mTargetRect.bottom;
        }
        mGuideTextView.setLayoutParams(textParams);
        decorView.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            dismiss();
            if (mListener != null) {
                if (mTargetRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    mListener.onClick();
                } else {
                    mListener.onFloatShadowClick();
                }
            }
        }
        return true;
    }
}
