/*
 * Checks that one save on the at-home warning screen writes the arming delay, the siren setting
 * and the sensors' guard flags to the hub. Two sensors are paired with protect 2, and the screen
 * lists them in both its away and at-home lists. The taps change each setting, and then the hub is
 * read back directly rather than through the screen.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.S1A1Device;

/** The at-home warning settings: arming delay, siren and which sensors guard, written at once. */
@RunWith(RobolectricTestRunner.class)
public class S1AtHomeWarningTest {

    @Before
    public void setUp() {
        S1A1TestSupport.start();
    }

    @Test
    public void savesDelaySirenAndGuards() throws Exception {
        BLDeviceInfo hub = S1A1TestSupport.device(S1A1TestSupport.S1_PID, "Guard");
        S1A1TestSupport.pair(hub, S1A1TestSupport.DOOR_CODE, 2);
        S1A1TestSupport.pair(hub, S1A1TestSupport.MOTION_CODE, 2);
        Intent intent = new Intent(S1A1TestSupport.app(), S1SetAtHomeWarningActivity.class);
        intent.putExtra("INTENT_DEVICE", hub);
        AppWalker walker = S1A1TestSupport.open(S1SetAtHomeWarningActivity.class, intent);
        // The sensor names load after the screen opens, so this waits for them before reading the
        // list.
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> walker.find("Door sensor") != null));
        // the at-home list (below the away list) shows the hub's sensors too
        ListView atHome = (ListView) walker.current().findViewById(R.id.at_home_sensor_list);
        assertTrue(atHome.getChildCount() > 0);
        // The door sensor was paired first and is the first row.
        assertEquals("Door sensor", ((TextView) atHome.getChildAt(0).findViewById(R.id.item_name)).getText().toString());

        S1A1TestSupport.tap(walker, "btn_s1_warning_delay");
        // One tap on the delay button shows 05:00, which reaches the hub as 5 in config slot 4.
        assertEquals("05:00", S1A1TestSupport.text(walker, "delay_time_view"));
        S1A1TestSupport.tap(walker, "btn_s1_alarm_time");
        S1A1TestSupport.tap(walker, "btn_switch");
        S1A1TestSupport.tap(walker, S1A1TestSupport.app().getString(R.string.str_common_save));

        // The save finishes off the main thread, so this polls. After these taps, the first
        // sensor's protect reads 0 and the siren reports disable 1.
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> S1A1Device.s1Config(hub.getDid())[4] == 5));
        assertEquals(0, S1A1Device.s1Sensors(hub.getDid()).get(0).getProtect());
        byte[] siren = BLLet.Controller.dnaPassthrough(hub.getDid(), null, BLNetWorkDataParser.getInstace().s1GetAlarmNoticeTime()).getData();
        assertEquals(1, BLNetWorkDataParser.getInstace().s1ParseGetAlarmNoticeTime(siren).getDisable());
    }
}
