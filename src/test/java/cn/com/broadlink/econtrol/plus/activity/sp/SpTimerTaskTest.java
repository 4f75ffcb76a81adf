/*
 * Exercises the plug's timer tab: each task kind is added through its editor, saved on the
 * simulated plug, listed again, toggled and deleted. setUp opens the plug screen on the timer tab.
 * add picks a kind from the add menu, and save finishes the editor and feeds its result back to
 * the plug screen. The list is read from the plug screen's task_listview. Editors run as separate
 * activities, so results reach the plug screen only through save's manual hand-back.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TimePicker;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.CircleProgressView;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.SpDevice;

/** The plug's timers: added in their editors, saved on the plug, listed again, toggled, deleted. */
@RunWith(RobolectricTestRunner.class)
public class SpTimerTaskTest {

    private BLDeviceInfo mPlug;
    private AppWalker mWalker;
    /**
     * Held so save can deliver results to it and list can read its task list after editors come
     * and go.
     */
    private SpMainActivity mMain;

    @Before
    public void setUp() throws Exception {
        SpTestSupport.start();
        mPlug = SpTestSupport.plug(SpDevice.SP2_PID, "Hall plug");
        mWalker = SpTestSupport.open(mPlug, SpTestSupport.module(mPlug, "Hall lamp"));
        mMain = (SpMainActivity) mWalker.current();
        // Every test starts on the timer tab.
        SpTestSupport.tap(mWalker, "timer_view");
    }

    @Test
    public void oneOffTimerIsSavedOnThePlugAndListed() throws Exception {
        add(R.string.str_sp_timing_once);
        // The same label is tapped once more before the one-off editor is on top, as the assertion
        // below requires.
        SpTestSupport.tap(mWalker, string(R.string.str_sp_timing_once));
        assertTrue(mWalker.current().getClass().getSimpleName(), mWalker.current() instanceof
                cn.com.broadlink.econtrol.plus.activity.alert.AlertEditTimerTaskActivity);
        // Changes the device state so the saved timer switches on, as the regex below shows.
        SpTestSupport.tap(mWalker, "btn_device_state");
        save();

        List<Object> timers = BLLet.Controller.simulatedValues(mPlug.getDid(), "tmrtsk");
        // The first entry is the plug's delay slot, unset; the timer follows, switching on.
        assertEquals(2, timers.size());
        // Entry 0 is always present even though only one timer was added.
        assertEquals("+0800@null|0@null|0", timers.get(0));
        // The one-off timer fills the first @ field with an 8-digit and 6-digit stamp and flag 1,
        // leaving the second as null|0.
        assertTrue(String.valueOf(timers.get(1)), String.valueOf(timers.get(1)).matches("\\+0800@\\d{8}-\\d{6}\\|1@null\\|0"));
        // The list shows both entries, the delay slot included.
        assertTrue(SpTestSupport.until(mWalker, 3000, () -> list().getAdapter().getCount() == 2));
    }

    @Test
    public void periodTaskIsAddedToggledAndDeleted() throws Exception {
        add(R.string.str_appliances_add_period);
        // Monday is chosen; the leading flag of the saved task is checked next.
        SpTestSupport.tap(mWalker, "week_monday_view");
        save();
        List<Object> periods = BLLet.Controller.simulatedValues(mPlug.getDid(), "pertsk");
        assertEquals(1, periods.size());
        // A leading 1 means enabled; the rest of the entry is not checked.
        assertTrue(String.valueOf(periods.get(0)), String.valueOf(periods.get(0)).startsWith("1|+0800-"));
        assertTrue(SpTestSupport.until(mWalker, 3000, () -> list().getAdapter().getCount() == 1));

        // The row's switch flips that leading flag to 0.
        SpTestSupport.tap(mWalker, "time_enable_button");
        assertTrue(SpTestSupport.until(mWalker, 3000, () -> String.valueOf(
                BLLet.Controller.simulatedValues(mPlug.getDid(), "pertsk").get(0)).startsWith("0|+0800-")));

        ListView list = list();
        // The long-click listener is called directly on row 0 to bring up the delete confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        SpTestSupport.tap(mWalker, string(R.string.str_common_sure));
        // Both the plug's list and the screen's list must empty after confirming.
        assertTrue(SpTestSupport.until(mWalker, 3000, () -> BLLet.Controller.simulatedValues(mPlug.getDid(), "pertsk").isEmpty()));
        assertTrue(SpTestSupport.until(mWalker, 3000, () -> list().getAdapter().getCount() == 0));
    }

    @Test
    public void cycleAndRandomTasksAreSavedOnceEach() throws Exception {
        add(R.string.str_appliances_add_cycle);
        // Friday, which shows up as the trailing 5 in the cyctsk regex; Sunday gives the 7 in
        // randtsk below.
        SpTestSupport.tap(mWalker, "week_friday_view");
        save();
        String cycle = String.valueOf(BLLet.Controller.simulatedValues(mPlug.getDid(), "cyctsk").get(0));
        assertTrue(cycle, cycle.matches("1\\|\\+0800-\\d{6}@\\d{6}\\|\\d+\\|\\d+\\|5"));

        add(R.string.str_appliances_add_security);
        SpTestSupport.tap(mWalker, "week_sunday_view");
        // A random window shorter than 20 minutes (here start = end = now) is refused.
        SpTestSupport.tap(mWalker, "btn_finish");
        assertEquals(string(R.string.str_appliances_security_interval_more_than_twenty_minutes), ShadowToast.getTextOfLatestToast());
        assertTrue(!mWalker.current().isFinishing());
        // Opens the end-time picker so the window can be widened.
        SpTestSupport.tap(mWalker, "chose_end_time_layout");
        TimePicker picker = (TimePicker) mWalker.find("timer_picker");
        // Moves the end hour two later, wrapping with % 24 so that 23 becomes 1.
        picker.setCurrentHour((picker.getCurrentHour() + 2) % 24);
        save();
        String rand = String.valueOf(BLLet.Controller.simulatedValues(mPlug.getDid(), "randtsk").get(0));
        assertTrue(rand, rand.matches("1\\|\\+0800-\\d{6}@\\d{6}\\|7"));
        // One cycle and one random task are now listed.
        assertTrue(SpTestSupport.until(mWalker, 3000, () -> list().getAdapter().getCount() == 2));

        // One cycle task at most: the menu refuses a second and opens no editor.
        add(R.string.str_appliances_add_cycle);
        // The second cycle request left the plug screen on top.
        assertTrue(mWalker.current() instanceof SpMainActivity);
    }

    @Test
    public void deletedDelayIsSavedUnset() throws Exception {
        add(R.string.str_sp_timing_once);
        SpTestSupport.tap(mWalker, string(R.string.str_appliances_add_delay));
        // A touch inside the dial asks to delete the delay; confirming saves it.
        ReflectionHelpers.<CircleProgressView.OnTouchCicleListener>getField(mWalker.find("time_touch_view"),
                "mOnTouchCicleListener").onTouchDown();
        mWalker.settle(300);
        SpTestSupport.tap(mWalker, string(R.string.str_common_sure));
        assertTrue(SpTestSupport.until(mWalker, 3000, () -> BLLet.Controller.simulatedValues(mPlug.getDid(), "tmrtsk") != null));
        // The saved delay slot has the same unset form as in a fresh timer list.
        assertEquals("+0800@null|0@null|0", BLLet.Controller.simulatedValues(mPlug.getDid(), "tmrtsk").get(0));
    }

    private void add(int kind) {
        // Each tap waits out the click guard, so the menu and its item open in turn.
        SpTestSupport.tap(mWalker, "btn_add_task");
        SpTestSupport.tap(mWalker, string(kind));
    }

    /** Saves in the editor shown and hands its result back to the plug screen, as Android does. */
    private void save() throws Exception {
        // Captured before finishing, because current() no longer returns the editor afterwards.
        Activity editor = mWalker.current();
        SpTestSupport.tap(mWalker, "btn_finish");
        // Polls the editor's isFinishing, so the save has been accepted before the result is read.
        assertTrue(SpTestSupport.until(mWalker, 3000, editor::isFinishing));
        ShadowActivity main = shadowOf(mMain);
        // The request the plug screen made to open the editor; its intent is paired with the
        // editor's result code and data.
        ShadowActivity.IntentForResult request = main.getNextStartedActivityForResult();
        main.receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // Lets the plug screen handle the result and refresh its list.
        mWalker.settle(300);
    }

    private ListView list() {
        return (ListView) mMain.findViewById(R.id.task_listview);
    }

    private static String string(int id) {
        return SpTestSupport.app().getString(id);
    }
}
