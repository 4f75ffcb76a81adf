/*
 * Checks a plug whose history the app reads from the cloud, run in the zh-rCN locale set by the
 * class's Config. Each test records usage on the simulated plug with SpDevice.addUsage. It then
 * opens the plug's screen with a module, taps history, and taps the chart or list under test.
 * Chart values are read through SpEnergyTest.chart and sum, which take the line from the chart
 * fragment on screen.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.Line;
import cn.com.broadlink.sdk.SpDevice;

/**
 * A plug whose history the cloud keeps (shown in Chinese, where the on/off list is offered): its
 * switches of a day and its energy of last year.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SpCloudEnergyTest {

    @Before
    public void setUp() {
        SpTestSupport.start();
    }

    @Test
    public void onOffHistoryListsTheDaysSwitchesNewestFirst() throws Exception {
        BLDeviceInfo plug = SpTestSupport.plug(SpDevice.SP_MINI_PID, "Kettle plug");
        // Midnight of today in the default time zone; milliseconds keep their current value.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // Start time is 10 s after midnight or 2 h ago, whichever is later, so the 30 s run falls
        // on today. For example, at 09:00 it picks 07:00, and at 00:30 it picks 00:00:10.
        long from = Math.max(midnight.getTimeInMillis() + 10000, System.currentTimeMillis() - 2 * 3600000L);
        // One on-off pair, on at from and off 30 s later, which gives the two history rows
        // expected below.
        SpDevice.addUsage(SpTestSupport.sLastDevice, from, from + 30000);
        AppWalker walker = SpTestSupport.open(plug, SpTestSupport.module(plug, "Kettle"));

        SpTestSupport.tap(walker, "history_view");
        SpTestSupport.tap(walker, "btn_on_off");
        ListView list = (ListView) walker.find("history_listview");
        // The list fills once the cloud history loads, so it is polled until both rows are in.
        assertTrue(SpTestSupport.until(walker, 3000, () -> list.getAdapter().getCount() == 2));
        walker.settle(100);
        String close = SpTestSupport.app().getString(R.string.str_place_close);
        String open = SpTestSupport.app().getString(R.string.str_common_start);
        // Newest first: row 0 is the off at from + 30 s and row 1 the on at from. Each label is
        // the module name followed by the state word.
        assertEquals("Kettle" + close, ((TextView) list.getChildAt(0).findViewById(R.id.operate_status_view)).getText().toString());
        assertEquals("Kettle" + open, ((TextView) list.getChildAt(1).findViewById(R.id.operate_status_view)).getText().toString());
    }

    @Test
    public void todaysChartShowsTheCloudsHalfHourMeans() throws Exception {
        BLDeviceInfo plug = SpTestSupport.plug(SpDevice.SP_MINI_PID, "Heater plug");
        SpDevice.setLoad(plug.getDid(), 400000);
        long now = System.currentTimeMillis();
        // 400 W for 15 minutes: half-hour means adding up to 200 W.
        SpDevice.addUsage(SpTestSupport.sLastDevice, now - 20 * 60000L, now - 5 * 60000L);
        AppWalker walker = SpTestSupport.open(plug, SpTestSupport.module(plug, "Heater"));

        SpTestSupport.tap(walker, "history_view");
        // The poll's result is ignored; the assertion that follows repeats the check so a timeout
        // reports the sum actually seen. 15 min at 400 W is 100 Wh, and a half hour's mean in
        // watts is twice its Wh, so the means add to 200.
        SpTestSupport.until(walker, 5000, () -> Math.abs(SpEnergyTest.sum(SpEnergyTest.chart(walker, SpEnergyTodayFragment.class)) - 200) < 0.5);
        assertEquals(200, SpEnergyTest.sum(SpEnergyTest.chart(walker, SpEnergyTodayFragment.class)), 0.5);
    }

    @Test
    public void lastYearsChartComesFromTheCloudsReadings() throws Exception {
        BLDeviceInfo plug = SpTestSupport.plug(SpDevice.SP_MINI_PID, "Fridge plug");
        Calendar june = Calendar.getInstance();
        // June 1 of last year at 12:00:00.
        june.set(june.get(Calendar.YEAR) - 1, Calendar.JUNE, 1, 12, 0, 0);
        // 60 W for two hours in the day's peak: 0.12 kWh.
        SpDevice.addUsage(SpTestSupport.sLastDevice, june.getTimeInMillis(), june.getTimeInMillis() + 2 * 3600000L);
        AppWalker walker = SpTestSupport.open(plug, SpTestSupport.module(plug, "Fridge"));

        SpTestSupport.tap(walker, "history_view");
        SpTestSupport.tap(walker, "btn_year");
        ((ViewPager) walker.find("viewpager")).setCurrentItem(0);
        // Twelve points, one per month, show the year's data has loaded; setCurrentItem(0) moves
        // to the pager's first page, expected to be last year.
        assertTrue(SpTestSupport.until(walker, 8000, () -> SpEnergyTest.chart(walker, SpEnergyYearItemFragment.class).getPoints().size() == 12));
        Line year = SpEnergyTest.chart(walker, SpEnergyYearItemFragment.class);
        // Calendar.JUNE is 5, so point 5 is June. 60 W × 2 h = 120 Wh = 0.12 kWh, and the equal
        // total shows no other month got any.
        assertEquals(0.12, year.getPoint(Calendar.JUNE).getY(), 0.001);
        assertEquals(0.12, SpEnergyTest.sum(year), 0.001);
    }
}
