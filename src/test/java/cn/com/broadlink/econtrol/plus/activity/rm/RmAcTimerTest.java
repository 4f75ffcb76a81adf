/*
 * Tests for an AC's timer screens. In the first test the list leads to the set screen, the set
 * screen to the AC settings and repeat screens, and each result is handed back. Saving writes a
 * timer to the simulated RM, and the test reads its '|'-separated fields and then deletes it from
 * the list. follow opens the screen another one started, and returnResult hands its result back,
 * because the screens are never followed on their own. The second test checks the weekday picker's
 * order and the repeat screen's text.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.RmAcTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.broadlink.sdk.BLLet;

/** An air conditioner's timers: added with its settings and weekdays, kept by the RM, listed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class RmAcTimerTest {

    /**
     * The screen class comes from the component of the started intent, and it is opened with that
     * same intent so its extras arrive.
     */
    private static Activity follow(Activity from) {
        Intent next = nextStarted(from);
        assertNotNull("nothing opened from " + from.getClass().getSimpleName(), next);
        try {
            return open((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test, not the helper.
            throw new AssertionError(e);
        }
    }

    /** Hands the result a screen finished with back to the screen that opened it. */
    private static void returnResult(Activity from, Activity to) {
        // The screen must already be finishing, and its result code and data are delivered to the
        // opener's result handling.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(new Intent(app(), from.getClass()), shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
        // A settle lets the opener finish handling the result before the next tap.
        settle(300);
    }

    private static View text(Activity activity, String text) {
        // This search has no isShown check, unlike the sleep test's, so hidden views with the same
        // text also match.
        return findText(activity.getWindow().getDecorView(), text);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<Object> deviceTimers(BLDeviceInfo rm) {
        List<Object> timers = BLLet.Controller.simulatedValues(rm.getDid(), "rmtimer");
        // A device with no timer values gives an empty list, which lets the deletion check use
        // isEmpty.
        return timers == null ? new ArrayList<Object>() : timers;
    }

    @Test
    public void aTimerIsAddedWithAcSettingsAndWorkdaysListedAndDeleted() throws Exception {
        BLFamilyInfo family = start("13800000321");
        BLDeviceInfo rm = rm(family, "RM pro");
        BLModuleInfo module = module(family, rm, "ac3", 10, codeUrl(3011));
        // The code set is downloaded first so the AC settings screen has its code file.
        assertTrue(BLCloudAcPrensenter.init(app(), codeUrl(3011)).downLoadIrCodeSyn());
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        Activity list = open(RMTimerListActivity.class, intent);
        settle(800);
        assertEquals(View.VISIBLE, view(list, "ll_no_data").getVisibility());

        tap(list, "btn_no_data");
        Activity set = follow(list);

        // the action: the AC on, cooling at 23 degrees (the middle of 16-30), automatic fan
        tap(set, "ll_action");
        Activity acSet = follow(set);
        tap(acSet, "btn_mode");
        // The mode dialog is answered with the refrigeration label.
        RmAcTestSupport.tapInDialog(app().getString(R.string.str_devices_mode_refrigeration));
        pause();
        // The save text is clicked directly, with a pause and a settle around it as tap does.
        text(acSet, app().getString(R.string.str_common_save)).performClick();
        settle(300);
        returnResult(acSet, set);
        String action = ((TextView) view(set, "tv_action")).getText().toString();
        // The action text starts with the module's name, which the module helper sets to "Bedroom
        // AC".
        assertTrue(action, action.startsWith("Bedroom AC"));

        // repeat on workdays
        tap(set, "ll_repeat");
        Activity repeat = follow(set);
        // The workday row finishes the repeat screen at once, which returnResult requires.
        tap(repeat, "ll_workday");
        returnResult(repeat, set);

        tap(set, "btn_save");
        settle(1000);
        List<Object> timers = deviceTimers(rm);
        assertEquals(1, timers.size());
        String[] fields = String.valueOf(timers.get(0)).split("\\|");
        // Days are numbered from 1 for Monday, as the weekday test shows, so "12345" is Monday to
        // Friday.
        assertEquals("12345", fields[4]);
        // The action field starts with the module id ac3, followed by the chosen AC settings.
        assertEquals("ac3.1.23.1.0", fields[5]);
        assertTrue(set.isFinishing());

        // listed again, then selected with a long press and deleted
        Activity again = open(RMTimerListActivity.class, intent);
        settle(800);
        ListView timerList = (ListView) view(again, "load_more_small_image_list_view");
        assertEquals(1, timerList.getAdapter().getCount());
        pause();
        View row = timerList.getAdapter().getView(0, null, timerList);
        // The long-press listener is called with a row built from the adapter, which enters
        // selection mode.
        timerList.getOnItemLongClickListener().onItemLongClick(timerList, row, 0, 0);
        settle(300);
        // The bottom bar deletes the selected timer once the dialog is confirmed.
        tap(again, "ll_bottom");
        RmAcTestSupport.tapInDialog(app().getString(R.string.str_common_delete));
        settle(1000);
        assertTrue(deviceTimers(rm).isEmpty());
        assertEquals(View.VISIBLE, view(again, "ll_no_data").getVisibility());
    }

    @Test
    public void customWeekdaysNeedOneDayAndKeepTheTapOrder() throws Exception {
        start("13800000322");
        Intent intent = new Intent();
        // With no days given, confirm starts disabled, so at least one day is needed.
        intent.putIntegerArrayListExtra("INTENT_ARRAY", new ArrayList<Integer>());
        Activity weeks = open(RMTimerSelectWeeksActivity.class, intent);
        assertFalse(view(weeks, "btn_confirm").isEnabled());

        ListView days = (ListView) view(weeks, "lv_weeks");
        // Rows 4, 0 and 2 are tapped, and row 2 is tapped twice, which unselects it again.
        days.performItemClick(null, 4, 4);
        days.performItemClick(null, 0, 0);
        days.performItemClick(null, 2, 2);
        days.performItemClick(null, 2, 2);
        settle(100);
        assertTrue(view(weeks, "btn_confirm").isEnabled());
        tap(weeks, "btn_confirm");
        // The result keeps tap order and numbers each day by row position plus one, so rows 4 and
        // 0 give 5 and 1.
        assertEquals(Arrays.asList(5, 1), shadowOf(weeks).getResultIntent().getIntegerArrayListExtra("INTENT_ARRAY"));

        Intent back = new Intent();
        back.putIntegerArrayListExtra("INTENT_ARRAY", new ArrayList<>(Arrays.asList(5, 1)));
        Activity repeat = open(RMTimerRepeatSetActivity.class, back);
        assertEquals(View.VISIBLE, view(repeat, "iv_custom").getVisibility());
        // The repeat screen marks the custom choice and lists the days in the order given, joined
        // by commas.
        assertEquals(app().getString(R.string.str_common_friday_fullname) + "," + app().getString(R.string.str_common_monday_fullname),
                ((TextView) view(repeat, "tv_custom")).getText().toString());
    }
}
