/*
 * Checks the screens of one sensor paired to a hub: the info screen's two warning switches and
 * state-change delay, its more-info screen, and the rename screen. Each test pairs one sensor on
 * the hub made in setUp. It then opens a screen with the hub under INTENT_DEVICE and the sensor
 * under INTENT_ACTION, and taps through it. Afterwards it polls the simulated hub's sensor list
 * with until, so writes that land after a tap returns are still caught. The helper info builds the
 * intent that three of the tests share.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.S1A1Device;

/** One sensor's screens: its info (warnings, delay), more info, and renaming it. */
@RunWith(RobolectricTestRunner.class)
public class S1SensorTest {

    /**
     * Hub that every test pairs its sensor on; the assertions read index 0 of its sensor list, the
     * one sensor that test paired.
     */
    private BLDeviceInfo mHub;

    @Before
    public void setUp() {
        S1A1TestSupport.start();
        mHub = S1A1TestSupport.device(S1A1TestSupport.S1_PID, "Guard");
    }

    /**
     * Opens the info screen for the given sensor on mHub.
     */
    private AppWalker info(S1SensorInfo sensor) {
        Intent intent = new Intent(S1A1TestSupport.app(), S1SensorInfoActivity.class);
        intent.putExtra("INTENT_DEVICE", mHub);
        intent.putExtra("INTENT_ACTION", sensor);
        return S1A1TestSupport.open(S1SensorInfoActivity.class, intent);
    }

    @Test
    public void infoSwitchesTheAtHomeWarningAndSetsTheDelay() throws Exception {
        // The last argument to pair is the starting protect value: 2 is away only, so turning the
        // at-home warning on should give 3.
        S1SensorInfo motion = S1A1TestSupport.pair(mHub, S1A1TestSupport.MOTION_CODE, 2);
        AppWalker walker = info(motion);
        assertEquals("Motion sensor", S1A1TestSupport.text(walker, "sensor_name_view"));

        S1A1TestSupport.tap(walker, "btn_at_home_warning");
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> S1A1Device.s1Sensors(mHub.getDid()).get(0).getProtect() == 3));

        S1A1TestSupport.tap(walker, "state_change_delay_layout");
        S1A1TestSupport.tap(walker, "6 minutes");
        // The delay is stored in seconds on the hub's first sub entry: 6 minutes × 60 = 360.
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> S1A1Device.s1Sensors(mHub.getDid()).get(0).getSub().get(0).getDelay() == 360));
        assertEquals("6 minutes", S1A1TestSupport.text(walker, "state_change_delay_view"));
    }

    /** Each switch turns only its own warning on or off: protect 2 is away, 1 at home, 3 both. */
    @Test
    public void eachWarningSwitchLeavesTheOtherWarningAsItWas() throws Exception {
        // Starts at 3, both warnings on. Turning away off gives 1, turning at home off gives 0,
        // and turning at home on again gives 1, so away stays off throughout.
        S1SensorInfo door = S1A1TestSupport.pair(mHub, S1A1TestSupport.DOOR_CODE, 3);
        AppWalker walker = info(door);

        S1A1TestSupport.tap(walker, "btn_out_home_warning");
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> S1A1Device.s1Sensors(mHub.getDid()).get(0).getProtect() == 1));
        S1A1TestSupport.tap(walker, "btn_at_home_warning");
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> S1A1Device.s1Sensors(mHub.getDid()).get(0).getProtect() == 0));
        S1A1TestSupport.tap(walker, "btn_at_home_warning");
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> S1A1Device.s1Sensors(mHub.getDid()).get(0).getProtect() == 1));
    }

    @Test
    public void moreInfoShowsTheOtherReadings() throws Exception {
        S1SensorInfo door = S1A1TestSupport.pair(mHub, S1A1TestSupport.DOOR_CODE, 2);
        AppWalker walker = info(door);
        S1A1TestSupport.tap(walker, "more_info_layout");
        assertTrue(walker.current() instanceof S1SensorMoreInfoActivity);
        // The more-info rows appear after loading, so the Battery row and its 0% reading are
        // polled for rather than checked at once.
        assertTrue(S1A1TestSupport.until(walker, 3000, () -> walker.find("Battery") != null && walker.find("0%") != null));
    }

    @Test
    public void renameWritesTheNameToTheHubAndLongNamesAreRefused() throws Exception {
        S1SensorInfo door = S1A1TestSupport.pair(mHub, S1A1TestSupport.DOOR_CODE, 2);
        Intent intent = new Intent(S1A1TestSupport.app(), S1EditSensorNameActivity.class);
        intent.putExtra("INTENT_DEVICE", mHub);
        intent.putExtra("INTENT_ACTION", door);
        AppWalker walker = S1A1TestSupport.open(S1EditSensorNameActivity.class, intent);
        String save = S1A1TestSupport.app().getString(R.string.str_common_save);

        // This 23-character name fails the length check: the length-error toast is shown and
        // nothing is written.
        walker.type("sensor_name", "A very long sensor name");
        S1A1TestSupport.tap(walker, save);
        assertEquals(S1A1TestSupport.app().getString(R.string.error_s1_name_length), ShadowToast.getTextOfLatestToast());

        walker.type("sensor_name", "Back door");
        S1A1TestSupport.tap(walker, save);
        // The hub keeps names as bytes, so they are decoded as UTF-8 before comparing.
        assertTrue(S1A1TestSupport.until(walker, 3000,
                () -> "Back door".equals(new String(S1A1Device.s1Sensors(mHub.getDid()).get(0).getName(), "utf-8"))));
    }
}
