/*
 * Drives the plug screens under Robolectric against a simulated plug and checks what each one
 * writes to it: the night-light switch and its timer, the result the parameter chooser hands to a
 * linkage screen, the one-off and repeat shortcut screens, and the delay screen reading its
 * countdown back. setUp gives every test a fresh session, plug and module. Device writes only show
 * up after background work and looper time have run, so checks poll through SpTestSupport.until
 * rather than asserting at once.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertShortcutSetDelayActivity;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertShortcutSetRepeatActivity;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertShortcutSetTimerActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.SpDevice;

/** The plug's night light, its parameter choice for scenes and linkages, and the shortcut timer screens. */
@RunWith(RobolectricTestRunner.class)
public class SpLightAndShortcutTest {

    /**
     * Rebuilt for each test; its did is the key for every simulatedValues lookup.
     */
    private BLDeviceInfo mPlug;
    /**
     * The module bound to mPlug, sent as INTENT_MODEL to the screens.
     */
    private BLModuleInfo mModule;

    @Before
    public void setUp() throws Exception {
        // Must run first: plug and module both need the signed-in user, family and room that start
        // sets up.
        SpTestSupport.start();
        mPlug = SpTestSupport.plug(SpDevice.SP2_PID, "Night plug");
        // Besides the local database row, this also appends the module to the cloud family's
        // moduleinfo array.
        mModule = SpTestSupport.module(mPlug, "Nursery");
    }

    @Test
    public void nightLightSwitchesAndItsTimerIsEnabled() throws Exception {
        // open has already dismissed the firmware prompt, so later taps reach the plug screen
        // itself.
        AppWalker walker = SpTestSupport.open(mPlug, mModule);
        SpTestSupport.tap(walker, "nightlight_view");
        View light = null;
        // Searches the attached fragments for the light tab's view; if none is a SpLightFragment,
        // light stays null and the clicks below throw.
        for (android.support.v4.app.Fragment f : ((SpMainActivity) walker.current()).getSupportFragmentManager().getFragments()) {
            if (f instanceof SpLightFragment) {
                light = f.getView();
            }
        }
        // Moves the main clock past the half-second click guard before clicking the fragment's
        // button directly.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        light.findViewById(R.id.btn_switch).performClick();
        // Passes only when ntlight holds exactly one element, 1; the list equality rejects extra
        // entries.
        assertTrue(SpTestSupport.until(walker, 3000,
                () -> Collections.<Object>singletonList(1).equals(BLLet.Controller.simulatedValues(mPlug.getDid(), "ntlight"))));

        // The light's timer starts from 19:00 to 05:00, off; enabling saves it on the plug.
        walker.settle(300);
        // Checked before enabling, so this is the timer's starting value and not one read back
        // from a save.
        assertEquals("19:00:00", ((TextView) light.findViewById(R.id.open_time_view)).getText().toString());
        SpTestSupport.tap(walker, "btn_timer_enable");
        // Polls only until ntlightper exists; its content is checked on the next line.
        assertTrue(SpTestSupport.until(walker, 3000, () -> BLLet.Controller.simulatedValues(mPlug.getDid(), "ntlightper") != null));
        // The prefix fixes the leading 1, the +0800 field and the 190000@050000 window; whatever
        // follows the last bar is left unchecked.
        assertTrue(String.valueOf(BLLet.Controller.simulatedValues(mPlug.getDid(), "ntlightper").get(0)).startsWith("1|+0800-190000@050000|"));
    }

    @Test
    public void parameterChoiceHandsOnPowerAndLight() throws Exception {
        // Built directly rather than through a walker; INTENT_ACTION carries a linkage screen's
        // class name as a plain string.
        Intent intent = new Intent(SpTestSupport.app(), SpParamSelectActivity.class);
        intent.putExtra("INTENT_MODEL", mModule);
        intent.putExtra("INTENT_ACTION", "cn.com.broadlink.econtrol.plus.activity.linkage.AddLinkageByAttrActivity");
        // setup() runs create, start and resume, so the views exist for the lookups below.
        SpParamSelectActivity screen = Robolectric.buildActivity(SpParamSelectActivity.class, intent).setup().get();
        // The plug has a night light, so its row is offered too; both start as "open".
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nlight_layout).getVisibility());
        // Waits past the click guard; without it the power click could be ignored.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        screen.findViewById(R.id.btn_power).performClick();
        // The power button opens a list dialog; clicking position 1 is what turns pwr into 0 in
        // the params checked below.
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The title's right button confirms, and the screen starts its next activity with the
        // chosen values.
        screen.findViewById(R.id.title_right_btn).performClick();

        // Robolectric records the started intent instead of launching it, so its extras can be
        // read here.
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        HashMap<?, ?> params = (HashMap<?, ?>) next.getSerializableExtra("INTENT_PARAM");
        // pwr went from open to 0 through the dialog choice, while ntlight keeps its starting 1
        // because it was never touched.
        assertEquals(0, params.get("pwr"));
        assertEquals(1, params.get("ntlight"));
        String close = SpTestSupport.app().getString(R.string.str_scene_batch_switch_close);
        // Only the prefix is checked: the name begins with the close label because power was set
        // to close.
        assertTrue(next.getStringExtra("INTENT_NAME").startsWith(close));
    }

    @Test
    public void shortcutScreensSaveOnThePlug() throws Exception {
        Intent intent = new Intent(SpTestSupport.app(), AlertShortcutSetTimerActivity.class);
        // The same intent is reused for both shortcut screens, so the plug and module extras carry
        // over.
        intent.putExtra("INTENT_DEVICE", mPlug);
        intent.putExtra("INTENT_MODEL", mModule);
        AppWalker walker = new AppWalker().open(AlertShortcutSetTimerActivity.class, intent);
        // Finishing with the editor's defaults is enough to write tmrtsk.
        SpTestSupport.tap(walker, "btn_finish");
        assertTrue(SpTestSupport.until(walker, 3000, () -> BLLet.Controller.simulatedValues(mPlug.getDid(), "tmrtsk") != null));
        List<Object> timers = BLLet.Controller.simulatedValues(mPlug.getDid(), "tmrtsk");
        // Two entries; as in the timer tests, entry 0 is the plug's delay slot.
        assertEquals(2, timers.size());
        // The second entry leaves the first @ field as null|0 and fills the later one with an
        // 8-digit and 6-digit stamp and flag 1; the message argument prints the value if the match
        // fails.
        assertTrue(String.valueOf(timers.get(1)), String.valueOf(timers.get(1)).matches("\\+0800@null\\|0@\\d{8}-\\d{6}\\|1"));

        // setClass retargets the intent and keeps its extras.
        intent.setClass(SpTestSupport.app(), AlertShortcutSetRepeatActivity.class);
        walker = new AppWalker().open(AlertShortcutSetRepeatActivity.class, intent);
        // Saturday is picked, and it shows up as the 6 in the pertsk regex below.
        SpTestSupport.tap(walker, "week_saturday_view");
        SpTestSupport.tap(walker, "btn_finish");
        assertTrue(SpTestSupport.until(walker, 3000, () -> BLLet.Controller.simulatedValues(mPlug.getDid(), "pertsk") != null));
        String period = String.valueOf(BLLet.Controller.simulatedValues(mPlug.getDid(), "pertsk").get(0));
        // Either time may be six digits or the word null, so the pattern allows both before
        // |6|0|0.
        assertTrue(period, period.matches("1\\|\\+0800-(\\d{6}|null)@(\\d{6}|null)\\|6\\|0\\|0"));
    }

    @Test
    public void delayReadBeforeTheScreenResumesCountsDown() throws Exception {
        Intent intent = new Intent(SpTestSupport.app(), AlertShortcutSetDelayActivity.class);
        intent.putExtra("INTENT_DEVICE", mPlug);
        intent.putExtra("INTENT_MODEL", mModule);
        // Asserted right after without polling, so the walker's drag must already have let the
        // write finish.
        new AppWalker().open(AlertShortcutSetDelayActivity.class, intent).drag("time_touch_view", 50);
        assertTrue(BLLet.Controller.simulatedValues(mPlug.getDid(), "tmrtsk") != null);

        // Re-opened, the plug answers the timer query before the screen resumes.
        ActivityController<AlertShortcutSetDelayActivity> again =
                Robolectric.buildActivity(AlertShortcutSetDelayActivity.class, intent).create();
        // A real sleep lets the background reply arrive before start and resume run, which is the
        // order under test.
        Thread.sleep(500);
        again.start().resume();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        String shown = ((TextView) again.get().findViewById(R.id.deley_timer_view)).getText().toString();
        // The countdown from the earlier drag shows; only hours and minutes are fixed, and the
        // seconds are left free.
        assertTrue(shown, shown.startsWith("02:09:"));
    }
}
