/*
 * Gives every GestureDetector.OnGestureListener callback an empty body that returns false where a
 * result is needed, so a subclass overrides only the gestures it handles.
 */
package cn.com.broadlink.econtrol.plus.view.scrollview;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 手势监听适配器
 */
public abstract class GestureListenerAdapter implements GestureDetector.OnGestureListener {

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

}
