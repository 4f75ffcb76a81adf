/*
 * Builds a row of five star check boxes and keeps the chosen count in mStarChoose; every tap goes
 * through setStarChoose, which checks the first count stars and passes the count to the listener.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/**
 * A row of five stars; tapping the n-th star chooses n stars, tapping the only chosen star
 * again chooses none.
 */
public class RatingBar extends LinearLayout {
    private static final int STAR_COUNT = 5;

    private int mStarChoose;
    private OnRatingChangeListener mOnRatingChangeListener;

    public interface OnRatingChangeListener {
        void onRatingChange(float ratingCount);
    }

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < STAR_COUNT; i++) {
            // count is the star's number starting at 1, captured on each loop turn so each click
            // listener sets its own count.
            final int count = i + 1;
            CheckBox star = new CheckBox(context, null, android.R.attr.starStyle);
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first star toggles: when exactly one star is chosen, tapping it
                    // gives 0, while tapping star 3 with 3 chosen keeps 3.
                    setStarChoose(count == 1 && mStarChoose == 1 ? 0 : count);
                }
            });
            addView(star);
        }
    }

    public int getStarChoose() {
        return mStarChoose;
    }

    /**
     * Star i is checked when i < count, so count 2 checks stars 0 and 1; the listener is called
     * with the count even when it did not change.
     */
    private void setStarChoose(int count) {
        mStarChoose = count;
        for (int i = 0; i < getChildCount(); i++) {
            ((CheckBox) getChildAt(i)).setChecked(i < count);
        }
        if (mOnRatingChangeListener != null) {
            mOnRatingChangeListener.onRatingChange(count);
        }
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        mOnRatingChangeListener = listener;
    }
}
