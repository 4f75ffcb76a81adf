/*
 * Snaps the header fully open or fully closed: at rest by which half y is in, after a fling by its
 * direction.
 */
package cn.com.broadlink.econtrol.plus.view.scrollview;

/**
 * 默认贴合算法
 */
public class DefaultCloseUpAlgorithm implements CloseUpAlgorithm {

    @Override
    public int getIdleFinalY(ScrollableLayout sl, int y, int maxHeadHeight) {
        // With maxHeadHeight 300 the cut is 150, so y 149 goes to 0 and y 150 goes to 300.
        return y < maxHeadHeight / 2 ? 0 : maxHeadHeight;
    }

    @Override
    public int getFlingFinalY(ScrollableLayout sl, boolean decrease, int y, int currentVelocity, int maxHeadHeight) {
        return decrease ? 0 : maxHeadHeight;
    }

}
