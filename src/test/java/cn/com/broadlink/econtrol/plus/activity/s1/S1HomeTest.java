/*
 * Drives the security kit's home screen against a simulated hub with one paired door sensor. The
 * first test picks each arming mode from the warning-type menu and polls slot 0 of the hub's
 * system config for it: 2 for away, 1 for at home, 0 for disarmed. The second test arms the hub
 * directly and opens the door to raise an alarm. It then checks that the screen's clear button
 * resets the hub's alarm state.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.S1A1Device;

/** The security kit's home screen: arming away, at home, disarming, and clearing an alarm. */
@RunWith(RobolectricTestRunner.class)
public class S1HomeTest {

    @Before
    public void setUp() {
        S1A1TestSupport.start();
    }

    @Test
    public void armsAtHomeAwayAndDisarmsTheHub() throws Exception {
        BLDeviceInfo hub = S1A1TestSupport.device(S1A1TestSupport.S1_PID, "Guard");
        S1A1TestSupport.pair(hub, S1A1TestSupport.DOOR_CODE, 2);
        Intent intent = new Intent(S1A1TestSupport.app(), S1HomeActivity.class);
        intent.putExtra("INTENT_DEVICE", hub);
        intent.putExtra("INTENT_ACTION", "home");
        // The screen takes the hub's current sensor list, read straight from the hub, as its
        // object.
        intent.putExtra("INTENT_OBJECT", S1A1TestSupport.sensors(hub));
        AppWalker walker = S1A1TestSupport.open(S1HomeActivity.class, intent);
        assertTrue(walker.describe(), S1A1TestSupport.until(walker, 3000, () -> walker.find("Door sensor") != null));

        // Each mode change opens the menu first, then taps the mode by its label.
        S1A1TestSupport.tap(walker, "set_s1_warning_type_view");
        S1A1TestSupport.tap(walker, "Arm away");
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> S1A1Device.s1Config(hub.getDid())[0] == 2));

        S1A1TestSupport.tap(walker, "set_s1_warning_type_view");
        S1A1TestSupport.tap(walker, "Arm at home");
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> S1A1Device.s1Config(hub.getDid())[0] == 1));

        S1A1TestSupport.tap(walker, "set_s1_warning_type_view");
        S1A1TestSupport.tap(walker, "Disarm");
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> S1A1Device.s1Config(hub.getDid())[0] == 0));
    }

    @Test
    public void listsTheSensorsAndClearsAnAlarm() throws Exception {
        BLDeviceInfo hub = S1A1TestSupport.device(S1A1TestSupport.S1_PID, "Guard");
        int door = (int) S1A1TestSupport.pair(hub, S1A1TestSupport.DOOR_CODE, 2).getIndex();
        // Arming away is written straight to the hub by changing only slot 0 of its current
        // config, so the other settings keep their values.
        int[] config = S1A1Device.s1Config(hub.getDid());
        config[0] = 2;
        cn.com.broadlink.sdk.BLLet.Controller.dnaPassthrough(hub.getDid(), null,
                cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser.getInstace().s1SetSystemConfig(config));
        // With the hub armed away, opening the door raises an alarm and the trigger returns true.
        assertTrue(S1A1Device.triggerSensor(hub.getDid(), door, 1));
        Intent intent = new Intent(S1A1TestSupport.app(), S1HomeActivity.class);
        intent.putExtra("INTENT_DEVICE", hub);
        intent.putExtra("INTENT_ACTION", "home");
        intent.putExtra("INTENT_OBJECT", S1A1TestSupport.sensors(hub));
        AppWalker walker = S1A1TestSupport.open(S1HomeActivity.class, intent);
        // The alarm shows on the screen as the door sensor's Open state.
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> walker.find("Door sensor") != null && walker.find("Open") != null));

        // Clearing is checked on the hub itself, by polling until the first sensor's alarm status
        // reads 0.
        S1A1TestSupport.tap(walker, "check_safe_data_img");
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser.getInstace()
                .s1ParseGetSensorAlarmState(cn.com.broadlink.sdk.BLLet.Controller.dnaPassthrough(hub.getDid(), null,
                        cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser.getInstace().s1GetSensorAlarmState()).getData())
                .getStatusList().get(0).getStatus() == 0));
    }
}
