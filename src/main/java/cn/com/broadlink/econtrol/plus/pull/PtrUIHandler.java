/*
 * Receives a pull-to-refresh frame's UI stage changes (reset, prepare, begin, complete) and
 * position updates with touch state, a status byte and the indicator.
 */
package cn.com.broadlink.econtrol.plus.pull;

public interface PtrUIHandler {
    public void onUIReset(PtrFrameLayout frame);

    public void onUIRefreshPrepare(PtrFrameLayout frame);

    public void onUIRefreshBegin(PtrFrameLayout frame);

    public void onUIRefreshComplete(PtrFrameLayout frame);

    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator);
}
