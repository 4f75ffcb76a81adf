package cn.com.broadlink.econtrol.plus.view;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * Item click listener that passes on one click and ignores the item clicks that follow it
 * within OnSingleClickListener.MIN_CLICK_DELAY_TIME.
 */
public abstract class OnSingleItemClickListener implements AdapterView.OnItemClickListener {
    private long mLastClickTime = -OnSingleClickListener.MIN_CLICK_DELAY_TIME;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime >= OnSingleClickListener.MIN_CLICK_DELAY_TIME) {
            mLastClickTime = now;
            doOnClick(parent, view, position, id);
        }
    }

    public abstract void doOnClick(AdapterView<?> parent, View view, int position, long id);
}
