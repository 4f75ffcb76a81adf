/*
 * Exercises screens tied to the RM itself. These are the quick-control ring of an AC module, the
 * sensor chart fed by status samples or by readings the RM's page asks for, and the RM's module
 * list. Sent AC codes are decoded back into numbers with RmAcEndpoints.decodeAcCode, so single
 * values can be compared. The reflective field helper reads the chart's data lists straight from
 * the activity. Samples are added to the status history before the chart opens, so the chart's
 * first query finds them.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.RmAcTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cloud.RmAcEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.broadlink.sdk.RmDevice;

/** The RM's own screens: a module's quick-control ring, and the chart of the RM's sensor readings. */
@RunWith(RobolectricTestRunner.class)
public class RmDeviceScreensTest {

    @Test
    public void quickControlRingTurnsTheAcOnAndWarmer() throws Exception {
        BLFamilyInfo family = start("13800000351");
        BLDeviceInfo rm = rm(family, "RM pro");
        // The module points at code set 3021, which is downloaded first so the ring has its codes
        // when it opens.
        BLModuleInfo module = module(family, rm, "ac6", 10, codeUrl(3021));
        assertTrue(BLCloudAcPrensenter.init(app(), codeUrl(3021)).downLoadIrCodeSyn());
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        // The width and height extras give the ring a size to lay itself out in.
        intent.putExtra("INTENT_WIDTH", 100);
        intent.putExtra("INTENT_HEIGH", 100);
        RMModuleControlActivity ring = open(RMModuleControlActivity.class, intent);
        // Three rounds of pause and settle let the ring finish setting up before any item is
        // tapped.
        for (int i = 0; i < 3; i++) {
            pause();
            settle(300);
        }

        tapRing(ring, app().getString(R.string.str_scene_batch_switch_open));
        int[] state = lastSent(rm);
        // After switching on, the decoded value at index 1 is 1 and the value at index 3 is 28.
        assertEquals(1, state[1]);
        assertEquals(28, state[3]);

        tapRing(ring, app().getString(R.string.str_devices_temperature_up));
        state = lastSent(rm);
        assertEquals(2, state[0]);
        // Temperature up moves index 3 from 28 to 29, and index 0 then reads 2.
        assertEquals(29, state[3]);
    }

    private static int[] lastSent(BLDeviceInfo rm) {
        List<String> sent = RmDevice.sentCodes(rm.getDid());
        assertFalse("nothing sent", sent.isEmpty());
        // The newest sent hex string is turned into bytes and decoded; an empty list fails with a
        // message instead.
        return RmAcEndpoints.decodeAcCode(BLCommonUtils.hexStringToByte(sent.get(sent.size() - 1)));
    }

    private static void tapRing(RMModuleControlActivity ring, String name) {
        ViewGroup menu = (ViewGroup) view(ring, "menu_layout");
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            TextView label = (TextView) item.findViewById(R.id.menu_name_view);
            // contentEquals compares against the label's CharSequence, which need not be a String.
            if (name.contentEquals(label.getText())) {
                pause();
                item.performClick();
                settle(1000);
                return;
            }
        }
        // The child count in the message shows whether the ring had items at all.
        throw new AssertionError("no ring item " + name + " among " + menu.getChildCount());
    }

    @Test
    public void sensorChartShowsTheReportedTemperatureAndHumidity() throws Exception {
        BLFamilyInfo family = start("13800000352");
        BLDeviceInfo rm = rm(family, "RM pro");
        long now = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) {
            Map<String, Object> values = new HashMap<>();
            values.put("lb_online1", 1);
            // The four samples read 2400, 2450, 2500 and 2550, taken 120, 90, 60 and 30 minutes
            // before now.
            values.put("tempsensor", 2400 + i * 50);
            values.put("humsensor", 5500);
            RmAcEndpoints.addStatusSample(rm.getDid(), new Date(now - (4 - i) * 30 * 60 * 1000L), values);
        }
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", rm);
        RMSensorChartActivity chart = open(RMSensorChartActivity.class, intent);
        settle(1500);

        assertEquals(View.GONE, view(chart, "tv_no_data").getVisibility());
        assertEquals(View.GONE, view(chart, "ll_fail").getVisibility());
        // the live point is the last of the half-hour points and takes the latest reading
        List<?> temps = field(chart, "mTempData");
        // The chart is expected to hold at least 49 points, the live one being the last.
        assertTrue(temps.size() >= 49);
        // The last point carries the newest sample, 2550, shown as 25.5.
        assertEquals(25.5f, (Float) field(temps.get(temps.size() - 1), "data"), 0.01f);

        // Switching to humidity shows 5500 as 55.0 and makes the humidity line visible.
        tap(chart, "rl_hum");
        List<?> hums = field(chart, "mHumData");
        assertEquals(55.0f, (Float) field(hums.get(hums.size() - 1), "data"), 0.01f);
        assertEquals(View.VISIBLE, view(chart, "v_hum").getVisibility());
    }

    @Test
    public void sensorChartWithoutReadingsSaysSoAndAFailedQueryOffersAReload() throws Exception {
        BLFamilyInfo family = start("13800000353");
        BLDeviceInfo rm = rm(family, "RM pro");
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", rm);
        RMSensorChartActivity chart = open(RMSensorChartActivity.class, intent);
        settle(1500);
        // This RM has no samples, so the no-data label shows.
        assertEquals(View.VISIBLE, view(chart, "tv_no_data").getVisibility());

        // signed out meanwhile: the data service refuses and the reload button shows
        cn.com.broadlink.econtrol.plus.common.app.AppContents.getUserInfo().login("nobody", "x", "x", "x", null, null,
                null, "bad-session", 0, "+86");
        RMSensorChartActivity again = open(RMSensorChartActivity.class, intent);
        settle(1500);
        assertEquals(View.VISIBLE, view(again, "ll_fail").getVisibility());
    }


    /** The remote's page (tapped on home): its modules listed, the first row without a divider above. */
    @Test
    public void remotesPageListsItsModules() throws Exception {
        BLFamilyInfo family = start("13800000354");
        BLDeviceInfo rm = rm(family, "RM pro");
        BLModuleInfo ac = module(family, rm, "ac1", 10, null);
        RmModuleListActivity list = rmPage(rm, ac);
        settle(1000);

        ViewGroup rows = (ViewGroup) view(list, "listview");
        // The AC module's row is the list's last child; it shows the module's name and hides its
        // divider as the first module row.
        View row = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("Bedroom AC", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.v_divider).getVisibility());
    }

    /** The readings the RM reports when its page asks for them reach the chart's history. */
    @Test
    public void readingsTheRmReportsAreCharted() throws Exception {
        BLFamilyInfo family = start("13800000355");
        BLDeviceInfo rm = rm(family, "RM pro");
        BLModuleInfo ac = module(family, rm, "ac1", 10, null);
        // The RM reports 234, which its page shows as 23.4.
        RmDevice.setRoomTemperature(rm.getDid(), 234);
        RmModuleListActivity list = rmPage(rm, ac);
        settle(1500);
        assertTrue(((TextView) view(list, "tv_temp")).getText().toString().startsWith("23.4"));

        // The temperature tile opens the chart, whose last point must be the reading the page
        // asked for.
        tap(list, "rl_temp");
        RMSensorChartActivity chart = open(RMSensorChartActivity.class, nextStarted(list));
        settle(1500);
        List<?> temps = field(chart, "mTempData");
        assertEquals(23.4f, (Float) field(temps.get(temps.size() - 1), "data"), 0.01f);
        List<?> hums = field(chart, "mHumData");
        assertEquals(55.0f, (Float) field(hums.get(hums.size() - 1), "data"), 0.01f);
    }

    /** An RM whose time difference is already known (its page opened before) shows its readings too. */
    @Test
    public void readingsShowWhenTheRmsTimeDifferenceIsKnown() throws Exception {
        BLFamilyInfo family = start("13800000356");
        BLDeviceInfo rm = rm(family, "RM pro");
        BLModuleInfo ac = module(family, rm, "ac1", 10, null);
        RmDevice.setRoomTemperature(rm.getDid(), 234);
        // 3600000 ms is one hour; with a time difference already set, the page must still show
        // 23.4.
        rm.setTimeDiff(3600000L);
        RmModuleListActivity list = rmPage(rm, ac);
        settle(1500);
        assertTrue(((TextView) view(list, "tv_temp")).getText().toString().startsWith("23.4"));
    }

    /** Opens the RM's page (its module list) from the module {@code ac}. */
    private static RmModuleListActivity rmPage(BLDeviceInfo rm, BLModuleInfo ac) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", rm);
        intent.putExtra("INTENT_MODEL", ac);
        return open(RmModuleListActivity.class, intent);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return (T) f.get(owner);
                }
            }
        }
        // No class in the chain declares a field with this name.
        throw new AssertionError("no field " + name);
    }
}
