/*
 * Drives the nine-point pattern view directly with touch events and records each string it hands
 * to its end-of-draw listener, one entry per finished stroke.
 */
package cn.com.broadlink.econtrol.plus.home;

import static cn.com.broadlink.econtrol.plus.home.HomeTestSupport.draw;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.econtrol.plus.view.NinePointLineView;

/** The pattern pad's rules: each point counts once, in the order touched; a stroke touching none gives "". */
@RunWith(RobolectricTestRunner.class)
public class GesturePadTest {

    private NinePointLineView mPad;

    private final List<String> mDrawn = new ArrayList<>();

    @Before
    public void setUp() {
        mPad = new NinePointLineView(RuntimeEnvironment.getApplication());
        // Measured and laid out at 900x900 so that pointX and pointY give real positions for the
        // touches.
        mPad.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        mPad.layout(0, 0, 900, 900);
        // Each finished stroke appends one string, so mDrawn.get(n) holds the result of stroke n.
        mPad.setOnEndDrawListener(value -> mDrawn.add(value));
    }

    @Test
    public void pointsCountOnceInTheOrderTouched() {
        // The stroke goes through 4, 0, 4, 8, 2. The return to 4 is not counted again, giving
        // 4082.
        draw(mPad, 4, 0, 4, 8, 2);
        assertEquals("4082", mDrawn.get(0));
        draw(mPad, 6);
        assertEquals("6", mDrawn.get(1));
    }

    @Test
    public void strokeBetweenThePointsGivesNothing() {
        long t = SystemClock.uptimeMillis();
        // Halfway across between points 0 and 1, with the same value used for y. The test expects
        // this spot to touch no point.
        float gap = (mPad.pointX(0) + mPad.pointX(1)) / 2;
        mPad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, gap, gap, 0));
        mPad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, gap, gap, 0));
        assertEquals("", mDrawn.get(0));
    }
}
