/*
 * Computes a final scroll Y for a ScrollableLayout, either after a fling with direction and
 * velocity or when idle.
 */
package cn.com.broadlink.econtrol.plus.view.scrollview;

public interface CloseUpAlgorithm {

    int getFlingFinalY(ScrollableLayout scrollableLayout, boolean slideUp,
                              int scrollY, int yVelocity, int topOfTabs);

    int getIdleFinalY(ScrollableLayout scrollableLayout, int scrollY,
                             int topOfTabs);
}
