/*
 * Gives the idle snap animation a fixed length: compute ignores the layout and the positions and
 * returns the duration passed to the constructor.
 */
package cn.com.broadlink.econtrol.plus.view.scrollview;

/**
 * 静止时简单贴合动画的持续时长
 */
public class SimpleCloseUpIdleAnimationTime implements CloseUpIdleAnimationTime {

    /**
     * 持续时长
     */
    private final long mDuration;

    public SimpleCloseUpIdleAnimationTime(long duration) {
        mDuration = duration;
    }

    @Override
    public long compute(ScrollableLayout sl, int destY, int y, int maxHeadHeight) {
        return mDuration;
    }

    public long getDuration() {
        return mDuration;
    }

}
