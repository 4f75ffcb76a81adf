/*
 * Drives the rule time screen and checks the rule it returns. It opens S1SelectTimeActivity with a
 * hub and an empty rule and turns the time window on. It then picks Monday and Wednesday on the
 * weekday screen, turns keep time on from its own screen, and saves. After each child screen
 * finishes, deliverResult passes its result to the time screen. Only then does the next check or
 * step run. The final checks read the rule out of the time screen's result intent.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudIftttInfo;

/** A rule's time: its window enabled, its weekdays chosen and how long it holds. */
@RunWith(RobolectricTestRunner.class)
public class S1RuleTimeTest {

    @Before
    public void setUp() {
        // Runs before each test, ahead of the device, app and open calls the test makes through
        // the same support class.
        S1A1TestSupport.start();
    }

    @Test
    public void weekdaysAndKeepTimeGoIntoTheRule() throws Exception {
        BLDeviceInfo hub = S1A1TestSupport.device(S1A1TestSupport.S1_PID, "Guard");
        Intent intent = new Intent(S1A1TestSupport.app(), S1SelectTimeActivity.class);
        intent.putExtra("INTENT_DEVICE", hub);
        // The empty rule goes in under INTENT_ACTION, the same key the result is read from at the
        // end, so the screen fills in this object and returns it.
        intent.putExtra("INTENT_ACTION", new S1CloudIftttInfo());
        AppWalker walker = S1A1TestSupport.open(S1SelectTimeActivity.class, intent);
        Activity time = walker.current();
        // The save label comes from resources so the lookup matches the text the screen shows in
        // the current locale.
        String save = S1A1TestSupport.app().getString(R.string.str_common_save);

        S1A1TestSupport.tap(walker, "btn_time_enable");
        S1A1TestSupport.tap(walker, "set_weeks_layout");
        S1A1TestSupport.tap(walker, "Mon");
        S1A1TestSupport.tap(walker, "Wed");
        Activity weeks = walker.current();
        // Backing out finishes the weekday screen with its result, and deliverResult hands that
        // result to the time screen so the weekday label updates.
        weeks.onBackPressed();
        S1A1TestSupport.deliverResult(time, weeks);
        walker.settle(300);
        // The chosen days show comma-joined in weekday order.
        assertEquals("Mon,Wed", S1A1TestSupport.text(walker, "weeks"));

        S1A1TestSupport.tap(walker, "delay_layout");
        S1A1TestSupport.tap(walker, "btn_delay_enable");
        Activity delay = walker.current();
        // Runs 600 ms of pending main-looper work on the delay screen before its save is pressed.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        walker.find(save).performClick();
        S1A1TestSupport.deliverResult(time, delay);
        walker.settle(300);

        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        walker.find(save).performClick();
        S1CloudIftttInfo rule = (S1CloudIftttInfo) shadowOf(time).getResultIntent().getSerializableExtra("INTENT_ACTION");
        assertEquals(1, rule.getTimerEnable());
        // Index 1 is Monday and index 3 is Wednesday, the two days tapped, so the array starts at
        // Sunday.
        assertArrayEquals(new int[] {0, 1, 0, 1, 0, 0, 0}, rule.getWeek());
        assertEquals(1, rule.getKeepEnable());
        // Saving sets the result and then ends the time screen.
        assertTrue(time.isFinishing());
    }
}
