/*
 * Computes a duration for an idle close-up from current and final scroll Y.
 */
package cn.com.broadlink.econtrol.plus.view.scrollview;

public interface CloseUpIdleAnimationTime {

    long compute(ScrollableLayout scrollableLayout, int scrollY, int finalY,
                       int topOfTabs);
}
