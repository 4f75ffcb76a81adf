/*
 * Robolectric tests that open each picker activity through an AppWalker with an intent carrying
 * its starting value. Each test then changes the picker as a user would and checks both the
 * screen's labels and the result intent the activity set. The helpers work together: open fills in
 * the component so a test only builds extras, text reads a named TextView, and result demands
 * RESULT_OK before handing back the data. Tests keep a reference to the picker activity before
 * going back, because the walker moves on once the picker finishes.
 */
package cn.com.broadlink.econtrol.plus.home;

import static cn.com.broadlink.econtrol.plus.home.HomeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import cloud.CloudServer;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.SelectHourActivity;
import cn.com.broadlink.econtrol.plus.activity.SelectTimeActivity;
import cn.com.broadlink.econtrol.plus.activity.SelectWeeksActivity;

/**
 * The pickers other screens open for a result (timers, linkage conditions, night mode): a time
 * range as "HH:mm-HH:mm", a start and an end hour, and weekdays 1 (Monday) to 7.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Before
    public void setUp() {
        CloudServer.start();
    }

    private static AppWalker open(Class<? extends Activity> picker, Intent intent) {
        // Setting the class on the caller's intent lets each test pass a bare Intent holding only
        // extras, and the same intent object is what AppWalker.open receives.
        intent.setClass(app(), picker);
        return new AppWalker().open(picker, intent);
    }

    private static String text(AppWalker walker, String name) {
        return ((TextView) find(walker, name)).getText().toString();
    }

    private static Intent result(Activity activity) {
        // The result code is checked first, so a picker that cancelled or never called setResult
        // fails here instead of handing back missing data.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void timeRangeKeepsTheStartAndReturnsTheNewEnd() {
        // The range is split at the dash, giving "07:05" for the start label and "22:30" for the
        // end label.
        AppWalker walker = open(SelectTimeActivity.class, new Intent().putExtra("INTENT_TASK", "07:05-22:30")
                .putExtra("INTENT_NAME", "Night"));
        assertEquals("07:05", text(walker, "start_time"));
        assertEquals("22:30", text(walker, "end_time"));

        // Tapping the end row switches the picker to the end time, so the picker must now show
        // hour 22 from the given range and not the start hour.
        walker.tap("set_endtime_layout");
        TimePicker picker = (TimePicker) find(walker, "timer_picker");
        assertEquals(22, (int) picker.getCurrentHour());
        picker.setCurrentHour(23);
        picker.setCurrentMinute(15);
        await(100, 1);
        assertEquals("23:15", text(walker, "end_time"));

        // The picker activity is kept before going back because afterwards the walker's current
        // screen is no longer the picker, yet its result must still be read.
        Activity activity = walker.current();
        walker.run("back");
        // Only the end is replaced: the start "07:05" stays and the new end "23:15" is joined to
        // it with the dash.
        assertEquals("07:05-23:15", result(activity).getStringExtra("INTENT_TASK"));
    }

    @Test
    public void aNewStartMinuteKeepsTheGivenStartHour() {
        // an hour that the phone's clock is not on
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        AppWalker walker = open(SelectTimeActivity.class, new Intent()
                .putExtra("INTENT_TASK", String.format("%02d:05-22:30", hour)).putExtra("INTENT_NAME", "Night"));
        ((TimePicker) find(walker, "timer_picker")).setCurrentMinute(20);
        await(100, 1);

        Activity activity = walker.current();
        walker.run("back");
        assertEquals(String.format("%02d:20-22:30", hour), result(activity).getStringExtra("INTENT_TASK"));
    }

    @Test
    public void hoursMustStartBeforeTheyEndWhenTheCallerAsks() {
        // Start and end are equal, and INTENT_ACTION true asks that the start come before the end,
        // so saving must be refused.
        AppWalker walker = open(SelectHourActivity.class, new Intent().putExtra("INTENT_START_TIME", "08:30")
                .putExtra("INTENT_END_TIME", "08:30").putExtra("INTENT_ACTION", true));
        Activity activity = walker.current();
        walker.tap(string(R.string.str_common_save));
        assertEquals(string(R.string.str_main_set_wrong_time), ShadowToast.getTextOfLatestToast());
        // A refused save shows the wrong-time toast and leaves the screen open rather than
        // finishing it.
        assertFalse(activity.isFinishing());

        walker.tap("set_end_time_layout");
        ((TimePicker) find(walker, "data_picker")).setCurrentHour(21);
        // Changing only the hour keeps the end's minutes, so 08:30 becomes "21:30", and the label
        // updates at once without a wait.
        assertEquals("21:30", text(walker, "end_time"));
        pause(walker).tap(string(R.string.str_common_save));
        Intent data = result(activity);
        assertEquals("08:30", data.getStringExtra("INTENT_START_TIME"));
        assertEquals("21:30", data.getStringExtra("INTENT_END_TIME"));
    }

    @Test
    public void weekdaysToggleAndEveryDayReturnSortedDays() {
        // The days are passed unsorted as 5 then 1, and because only two are chosen the every-day
        // mark stays hidden.
        AppWalker walker = open(SelectWeeksActivity.class,
                new Intent().putIntegerArrayListExtra("INTENT_ARRAY", new ArrayList<>(Arrays.asList(5, 1))));
        assertEquals(View.GONE, view(walker, "every_day_select").getVisibility());

        walker.tap(string(R.string.str_common_monday_fullname));
        walker.tap(string(R.string.str_common_wednesday_fullname));
        Activity activity = walker.current();
        walker.run("back");
        // Monday (1) is toggled off and Wednesday (3) on, leaving 3 and 5, which come back sorted.
        assertEquals(Arrays.asList(3, 5), result(activity).getIntegerArrayListExtra("INTENT_ARRAY"));

        // With no INTENT_ARRAY extra the picker starts with no days; the every-day row then
        // selects all seven.
        walker = open(SelectWeeksActivity.class, new Intent());
        walker.tap("every_day_layout");
        assertEquals(View.VISIBLE, view(walker, "every_day_select").getVisibility());
        walker.tap(string(R.string.str_common_sunday_fullname));
        // Unticking Sunday (7) leaves days 1 to 6, so the every-day mark is hidden again.
        assertEquals(View.GONE, view(walker, "every_day_select").getVisibility());
        activity = walker.current();
        walker.run("back");
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), result(activity).getIntegerArrayListExtra("INTENT_ARRAY"));
        assertTrue(activity.isFinishing());
    }
}
