/*
 * Lets a pull-to-refresh frame ask whether a refresh may start, then tells the handler to start
 * it.
 */
package cn.com.broadlink.econtrol.plus.pull;

import android.view.View;

public interface PtrHandler {
    public void onRefreshBegin(PtrFrameLayout frame);

    public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header);
}
