/*
 * Drives one metered plug through its four energy charts, and provides chart and sum, which
 * SpCloudEnergyTest also calls. chart finds the shown fragment of the requested class on the
 * current SpMainActivity and returns the first line of its scale view. sum adds up a line's y
 * values. The same 100 Wh of usage is expected to read 200 on today's chart and 0.1 on the week,
 * month and year charts.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.Line;
import cn.com.broadlink.econtrol.plus.view.LinePoint;
import cn.com.broadlink.econtrol.plus.view.ScaleView;
import cn.com.broadlink.sdk.SpDevice;

/** The plug's energy charts: today, the week, the month and the year, from what the plug metered. */
@RunWith(RobolectricTestRunner.class)
public class SpEnergyTest {

    @Before
    public void setUp() {
        SpTestSupport.start();
    }

    @Test
    public void chartsShowWhatThePlugMetered() throws Exception {
        BLDeviceInfo plug = SpTestSupport.plug(SpDevice.SP2_PID, "Heater plug");
        SpDevice.setLoad(plug.getDid(), 400000);
        long now = System.currentTimeMillis();
        // 400 W for 15 minutes: 100 Wh.
        SpDevice.addUsage(SpTestSupport.sLastDevice, now - 20 * 60000L, now - 5 * 60000L);
        AppWalker walker = SpTestSupport.open(plug, SpTestSupport.module(plug, "Heater"));

        SpTestSupport.tap(walker, "history_view");
        // Today: half-hour means in W, adding up to 200 (100 Wh over half hours).
        SpTestSupport.until(walker, 5000, () -> Math.abs(sum(chart(walker, SpEnergyTodayFragment.class)) - 200) < 0.5);
        assertEquals(200, sum(chart(walker, SpEnergyTodayFragment.class)), 0.5);

        SpTestSupport.tap(walker, "btn_week");
        // 0.1 is the same 100 Wh in kWh, the unit of the week, month and year charts.
        assertTrue(SpTestSupport.until(walker, 5000, () -> Math.abs(sum(chart(walker, SpEnergyWeekItemFragment.class)) - 0.1) < 0.001));
        assertEquals(7, chart(walker, SpEnergyWeekItemFragment.class).getPoints().size());

        SpTestSupport.tap(walker, "btn_month");
        assertTrue(SpTestSupport.until(walker, 5000, () -> Math.abs(sum(chart(walker, SpEnergyMonthItemFragment.class)) - 0.1) < 0.001));

        SpTestSupport.tap(walker, "btn_year");
        assertTrue(SpTestSupport.until(walker, 5000, () -> Math.abs(sum(chart(walker, SpEnergyYearItemFragment.class)) - 0.1) < 0.001));
        // One point per month.
        assertEquals(12, chart(walker, SpEnergyYearItemFragment.class).getPoints().size());
    }

    /** The line the shown chart of that kind draws (the pager's current page), or an empty one. */
    static Line chart(AppWalker walker, Class<? extends Fragment> kind) {
        // A fragment counts only if it has a view, is resumed and has its user-visible hint set. A
        // pager can keep several pages of one kind alive at once, and the hint marks the page on
        // screen.
        for (Fragment f : ((SpMainActivity) walker.current()).getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f) && f.getView() != null && f.isResumed() && f.getUserVisibleHint()) {
                ScaleView scale = (ScaleView) f.getView().findViewById(R.id.scale_view);
                // A scale view with no line yet is skipped. The search may then end in an empty
                // Line whose sum is 0, which keeps callers' polling going.
                if (scale.getSize() > 0) {
                    return scale.getLine(0);
                }
            }
        }
        return new Line();
    }

    static float sum(Line line) {
        // Float total; callers compare it within tolerances such as 0.5 or 0.001.
        float sum = 0;
        for (LinePoint p : line.getPoints()) {
            sum += p.getY();
        }
        return sum;
    }
}
