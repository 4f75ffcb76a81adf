package cn.com.broadlink.econtrol.plus.view;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes on one click and ignores the clicks that follow it within
 * MIN_CLICK_DELAY_TIME, so a quick second tap does not run the action twice.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
    public static final long MIN_CLICK_DELAY_TIME = 500;

    private long mLastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime >= MIN_CLICK_DELAY_TIME) {
            mLastClickTime = now;
            doOnClick(v);
        }
    }

    public abstract void doOnClick(View v);
}
