/*
 * Tests that switch an RM-controlled air conditioner's sleep curve on and off and check the sleep
 * timers the simulated RM then holds. turnSleepCurveOn opens the control screen, follows its sleep
 * button to the editor, toggles the curve and saves it. It returns the editor's intent so a test
 * can reopen the same editor. sleepTimers reads the device's "rmtimer" values, splits each on '|'
 * and keeps field 5 when it starts with ".sleep0". Each curve test expects six such timers. The
 * time span test checks the editor's 4- to 16-hour limit.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.RmAcTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmSetPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcSleepPresenter;
import cn.com.broadlink.sdk.BLLet;

/** An air conditioner's sleep curve: switched on from its control screen and kept as timers of the RM. */
@RunWith(RobolectricTestRunner.class)
public class RmAcSleepTest {

    @Test
    public void sleepCurveTurnedOnIsKeptAsTheRmsSleepTimers() throws Exception {
        BLFamilyInfo family = start("13800000341");
        BLDeviceInfo rm = rm(family, "RM pro");
        // Type 10 with a code url gives the module a stored relation to code set 3011.
        BLModuleInfo module = module(family, rm, "ac5", 10, codeUrl(3011));
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        turnSleepCurveOn(intent);

        List<String> sleepTimers = sleepTimers(rm);
        // The list itself is the failure message, so a wrong count shows the names found.
        assertEquals(String.valueOf(sleepTimers), 6, sleepTimers.size());
        // Sleep timer names end with the module id, so this ties the first timer to module ac5.
        assertTrue(sleepTimers.get(0), sleepTimers.get(0).endsWith("-ac5"));
    }

    /** Opens the AC's control screen, its sleep editor, switches the curve on and saves it; returns the editor's intent. */
    private static Intent turnSleepCurveOn(Intent intent) {
        RMCloudAcControlActivity control = open(RMCloudAcControlActivity.class, intent);
        // The control screen loads its code set in the background, so taps wait for it.
        settle(1500);

        tap(control, "btn_sleep");
        // The editor's intent is read here and then opened by hand, because the support's open
        // does not follow started screens.
        Intent edit = nextStarted(control);
        assertNotNull("the sleep editor did not open", edit);
        assertEquals(RmAcEditSleepActivity.class.getName(), edit.getComponent().getClassName());
        Activity sleep = open(RmAcEditSleepActivity.class, edit);
        settle(1000);

        tap(sleep, "iv_sleep_toggle");
        tapText(sleep, sleep.getString(R.string.save));
        // The long settle lets the save write all six timers to the RM before anything reads them.
        settle(3000);
        return edit;
    }

    /** The names of the sleep timers on the RM. */
    private static List<String> sleepTimers(BLDeviceInfo rm) {
        // Each timer value is a '|'-separated string, and the name is field 5.
        List<Object> timers = BLLet.Controller.simulatedValues(rm.getDid(), "rmtimer");
        assertNotNull(timers);
        List<String> sleepTimers = new ArrayList<>();
        for (Object timer : timers) {
            String name = String.valueOf(timer).split("\\|")[5];
            // Only names with this prefix count, so timers the user made are not counted.
            if (name.startsWith(".sleep0")) {
                sleepTimers.add(name);
            }
        }
        return sleepTimers;
    }

    @Test
    public void theSixthSleepNodeStaysOnTheRmWhenItsTimerListOpens() throws Exception {
        BLFamilyInfo family = start("13800000344");
        BLDeviceInfo rm = rm(family, "RM pro");
        BLModuleInfo module = module(family, rm, "ac7", 10, codeUrl(3011));
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        turnSleepCurveOn(intent);

        // The timer list is opened with the same module intent used for the control screen.
        Activity timerList = open(RMTimerListActivity.class, intent);
        settle(1500);
        // The list shows its empty state, because sleep timers are not listed among the AC's own
        // timers.
        assertEquals(View.VISIBLE, view(timerList, "ll_no_data").getVisibility());
        List<String> sleepTimers = sleepTimers(rm);
        // Opening the list must not remove any of the six sleep timers from the RM.
        assertEquals(String.valueOf(sleepTimers), 6, sleepTimers.size());
    }

    @Test
    public void savingTheCurveGoesBackToTheOpenControlScreen() throws Exception {
        BLFamilyInfo family = start("13800000343");
        // the code set was downloaded when the AC was matched
        assertTrue(BLCloudAcPrensenter.init(app(), codeUrl(3011)).downLoadIrCodeSyn());
        Intent intent = new Intent(app(), RMCloudAcControlActivity.class);
        intent.putExtra("INTENT_MODEL", module(family, rm(family, "RM pro"), "ac6", 10, codeUrl(3011)));
        // AppWalker drives the app as a person would and follows each screen it opens, unlike the
        // support's open.
        AppWalker walker = new AppWalker().asSystem().open(RMCloudAcControlActivity.class, intent);
        Activity control = walker.current();
        walker.settle(1500).tap("btn_sleep").settle(1000).tap("iv_sleep_toggle").settle(1000);
        walker.tap(control.getString(R.string.save)).settle(3000);
        // The same control instance must be current after saving, so the editor returned to it
        // instead of starting a new control screen.
        assertSame(walker.describe(), control, walker.current());
    }

    @Test
    public void aCurveThatFindsTooFewFreeTimersLeavesTheRmsCurveInPlace() throws Exception {
        BLFamilyInfo family = start("13800000344");
        BLDeviceInfo rm = rm(family, "RM pro");
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module(family, rm, "ac7", 10, codeUrl(3011)));
        Intent edit = turnSleepCurveOn(intent);

        // eleven timers of the user's own fill the RM, so a curve's six no longer fit
        for (int i = 0; i < 11; i++) {
            BLRmSetPeriodTaskInfo timer = new BLRmSetPeriodTaskInfo();
            timer.setName("Timer " + i);
            timer.setEnable(1);
            timer.setHour(8);
            timer.setMin(i);
            timer.getRepeat().add(1);
            assertTrue(BLLetWrapperUtil.dnaCtrl(null, rm.getDid(), null, BLDevCtrDataUtils.rmPeriodTaskSet(timer)).succeed());
        }
        // The saved editor intent reopens the same module's editor, and the curve is toggled and
        // saved again.
        Activity again = open(RmAcEditSleepActivity.class, edit);
        settle(1000);
        tap(again, "iv_sleep_toggle");
        tapText(again, again.getString(R.string.save));
        settle(3000);

        // The six timers the first save wrote are still the only sleep timers on the RM.
        assertEquals(6, sleepTimers(rm).size());
    }

    @Test
    public void closingTheCurveWithNoLocalCopyTakesItOffTheRm() throws Exception {
        BLFamilyInfo family = start("13800000345");
        BLDeviceInfo rm = rm(family, "RM pro");
        BLModuleInfo module = module(family, rm, "ac8", 10, codeUrl(3011));
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        Intent edit = turnSleepCurveOn(intent);
        assertEquals(6, sleepTimers(rm).size());

        RmAcEditSleepActivity sleep = open(RmAcEditSleepActivity.class, edit);
        settle(1000);
        // delSleep is called on a new presenter directly rather than through the editor's
        // controls, with null passed as its fourth argument.
        new BLCloudAcSleepPresenter(sleep, rm, module, null, BLCloudAcPrensenter.init(app(), codeUrl(3011))).delSleep();
        settle(3000);

        // No ".sleep0" timer may be left on the RM after the deletion.
        assertEquals(String.valueOf(sleepTimers(rm)), 0, sleepTimers(rm).size());
    }

    private static void tapText(Activity activity, String text) {
        // The search starts from the decor view, so text anywhere in the window is found.
        android.view.View view = findText(activity.getWindow().getDecorView(), text);
        assertNotNull("no " + text, view);
        pause();
        view.performClick();
        settle(300);
    }

    private static android.view.View findText(android.view.View view, String text) {
        // Only a shown TextView whose whole text equals the target matches, so hidden copies of
        // the same label are skipped.
        if (view instanceof android.widget.TextView && view.isShown() && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            // The search is depth-first in child order and returns the first match found, or null
            // if none matches.
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Activity span(int startHour, int startMin, int endHour, int endMin) {
        Intent intent = new Intent();
        // The screen always opens with 23:00 to 7:00, and the pickers then set the span being
        // tested.
        intent.putExtra("INTENT_ARRAY", new int[] {23, 0, 7, 0});
        Activity screen = open(RmAcSelectTimeSpanActivity.class, intent);
        ((TimePicker) view(screen, "start_picker")).setCurrentHour(startHour);
        ((TimePicker) view(screen, "start_picker")).setCurrentMinute(startMin);
        ((TimePicker) view(screen, "end_picker")).setCurrentHour(endHour);
        ((TimePicker) view(screen, "end_picker")).setCurrentMinute(endMin);
        tap(screen, "bt_commit");
        // The screen is returned so callers can check whether the commit was accepted, which
        // closes the screen.
        return screen;
    }

    @Test
    public void sleepSpanMustLastFourToSixteenHoursAcrossMidnight() throws Exception {
        start("13800000342");
        // A span with the same start and end is refused, the screen stays open and a dialog shows
        // why.
        Activity same = span(22, 30, 22, 30);
        assertFalse(same.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // 23:00 to 2:59 crosses midnight and lasts 3 h 59 min, one minute under four hours, so it
        // is refused.
        assertFalse(span(23, 0, 2, 59).isFinishing());
        // 6:00 to 22:01 lasts 16 h 1 min, one minute over sixteen hours, so it is refused.
        assertFalse(span(6, 0, 22, 1).isFinishing());

        // 22:30 to 6:45 lasts 8 h 15 min across midnight and is accepted.
        Activity ok = span(22, 30, 6, 45);
        assertTrue(ok.isFinishing());
        // The result returns the four values in the order start hour, start minute, end hour, end
        // minute.
        assertArrayEquals(new int[] {22, 30, 6, 45}, shadowOf(ok).getResultIntent().getIntArrayExtra("INTENT_ARRAY"));

        // a span that is not four values closes the screen at once
        Intent bad = new Intent();
        bad.putExtra("INTENT_ARRAY", new int[] {23, 0});
        assertTrue(open(RmAcSelectTimeSpanActivity.class, bad).isFinishing());
    }
}
