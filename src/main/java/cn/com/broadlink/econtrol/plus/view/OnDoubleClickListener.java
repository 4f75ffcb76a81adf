package cn.com.broadlink.econtrol.plus.view;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that acts on a double click: a second click within DOUBLE_CLICK_TIME of the
 * first one. A lone click does nothing.
 */
public abstract class OnDoubleClickListener implements View.OnClickListener {
    public static final long DOUBLE_CLICK_TIME = 300;

    private long mLastClickTime = -DOUBLE_CLICK_TIME - 1;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime <= DOUBLE_CLICK_TIME) {
            mLastClickTime = -DOUBLE_CLICK_TIME - 1;
            doDoubleOnClick(v);
        } else {
            mLastClickTime = now;
        }
    }

    public abstract void doDoubleOnClick(View v);
}
