/*
 * Checks refresh bookkeeping on frames placed in a real activity. A counter in the handler records
 * each onRefreshBegin, and it is read only after the main looper is idled, so any begin posted
 * there has run. The first setRefreshing is made before any handler exists, and the counts show it
 * adds nothing to the later handler's begins. A second test checks that a bare view at the top of
 * a PtrFrameLayout can be pulled down.
 */
package cn.com.broadlink.econtrol.plus.pull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * setRefreshing, as screens call it (often before setting the handler), starts one refresh;
 * refreshComplete ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PtrFrameLayoutTest {

    @Test
    public void setRefreshingStartsOneRefreshUntilComplete() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PtrClassicFrameLayout frame = new PtrClassicFrameLayout(activity);
        frame.addView(new ListView(activity));
        activity.setContentView(frame);
        // A one-element array lets the anonymous handler bump a counter that the test can read.
        final int[] begins = new int[1];

        // No handler is set yet. The count of 1 asserted after the idle shows this call reaches
        // nothing in the handler set next.
        frame.setRefreshing();
        frame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout f) {
                begins[0]++;
            }
        });
        frame.setRefreshing();
        assertTrue(frame.isRefreshing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, begins[0]);

        // After refreshComplete the frame is no longer refreshing, so the next setRefreshing
        // begins again and the count goes to 2.
        frame.refreshComplete();
        assertFalse(frame.isRefreshing());
        frame.setRefreshing();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, begins[0]);
    }

    @Test
    public void contentAtTopCanBePulled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PtrFrameLayout frame = new PtrFrameLayout(activity);
        View content = new View(activity);
        frame.addView(content);
        // The header argument is null. A plain View that has not scrolled counts as being at its
        // top.
        assertTrue(PtrDefaultHandler.checkContentCanBePulledDown(frame, content, null));
    }
}
