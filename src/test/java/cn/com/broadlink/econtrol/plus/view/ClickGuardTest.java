/*
 * Checks the timing rules of the click-guard listeners on Robolectric's controllable clock.
 * ShadowSystemClock.advanceBy moves time between clicks by an exact amount, and clicks with no
 * advance count as instant. The single-click guards pass a first click and drop one that follows
 * within MIN_CLICK_DELAY_TIME. The double-click guard fires only for two clicks close together,
 * and a click after that fire does not fire again.
 */
package cn.com.broadlink.econtrol.plus.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.AdapterView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * The click guards every screen's buttons and lists rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClickGuardTest {
    /**
     * This counter is shared by the listeners. JUnit makes a new test-class instance for each
     * test, so it starts at 0 every time.
     */
    private final int[] mCount = new int[1];

    @Test
    public void singleClickIgnoresQuickSecondClick() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mCount[0]++;
            }
        });
        view.performClick();
        view.performClick();
        // The second click comes with no clock advance, so it falls inside the delay and is
        // dropped.
        assertEquals(1, mCount[0]);

        // Advancing by exactly MIN_CLICK_DELAY_TIME is already enough for the next click to pass.
        ShadowSystemClock.advanceBy(Duration.ofMillis(OnSingleClickListener.MIN_CLICK_DELAY_TIME));
        view.performClick();
        assertEquals(2, mCount[0]);
    }

    @Test
    public void singleItemClickIgnoresQuickSecondClick() {
        OnSingleItemClickListener listener = new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                mCount[0] += position;
            }
        };
        listener.onItemClick(null, null, 3, 3);
        listener.onItemClick(null, null, 4, 4);
        // The count goes from 0 to 3 for position 3. Position 4 right after it is dropped, and
        // once the delay has passed, position 4 brings the total to 7.
        assertEquals(3, mCount[0]);

        // The item guard is timed with OnSingleClickListener's MIN_CLICK_DELAY_TIME, the same
        // constant used above.
        ShadowSystemClock.advanceBy(Duration.ofMillis(OnSingleClickListener.MIN_CLICK_DELAY_TIME));
        listener.onItemClick(null, null, 4, 4);
        assertEquals(7, mCount[0]);
    }

    @Test
    public void doubleClickNeedsTwoQuickClicks() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new OnDoubleClickListener() {
            @Override
            public void doDoubleOnClick(View v) {
                mCount[0]++;
            }
        });
        view.performClick();
        // The two clicks are one millisecond more than DOUBLE_CLICK_TIME apart, so they do not
        // form a pair.
        ShadowSystemClock.advanceBy(Duration.ofMillis(OnDoubleClickListener.DOUBLE_CLICK_TIME + 1));
        view.performClick();
        assertEquals(0, mCount[0]);

        // A click 100 ms after the previous one is expected to complete a pair and run
        // doDoubleOnClick once.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        view.performClick();
        assertEquals(1, mCount[0]);

        // a third quick click starts a new pair
        view.performClick();
        assertEquals(1, mCount[0]);
    }
}
