/*
 * Places two Normal tiles in a MetroLayout inside a ScrollView on a real activity. It then feeds
 * raw MotionEvents to the layout: a press on the first tile, a drag onto the second tile, and a
 * lift there. The main looper is advanced a full second while the finger is down, so a timed long
 * press has time to fire before the move arrives. Afterwards the item order is read back by index
 * to confirm the two tiles swapped places.
 */
package cn.com.broadlink.econtrol.plus.view;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * Tiles in rows, reordered by a long press and a drag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MetroLayoutTest {

    @Test
    public void aLongPressedTileDraggedOntoAnotherTakesItsPlace() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollView scroll = new ScrollView(activity);
        MetroLayout metro = new MetroLayout(activity);
        View first = new View(activity);
        View second = new View(activity);
        metro.addItemView(first, MetroLayout.Normal);
        metro.addItemView(second, MetroLayout.Normal);
        scroll.addView(metro);
        activity.setContentView(scroll);
        // Idling lets layout run, so the tiles have the positions and sizes the touch coordinates
        // are taken from.
        shadowOf(Looper.getMainLooper()).idle();

        // a finger held on the first tile for a second, then moved onto the second and lifted there
        float y = first.getTop() + first.getHeight() / 2f;
        // The drag moves only along x, to the centre of the second tile, which assumes both Normal
        // tiles sit in one row.
        float to = second.getLeft() + second.getWidth() / 2f;
        // The event times are 0, 1000 and 1100 ms, matching the idle steps between the events, and
        // meta state is 0.
        metro.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, first.getLeft() + first.getWidth() / 2f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        metro.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_MOVE, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        metro.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // After the drop, index 0 holds the second tile and index 1 holds the first.
        assertSame(second, metro.getItemView(0).view);
        assertSame(first, metro.getItemView(1).view);
    }
}
