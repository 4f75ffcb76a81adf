/*
 * Drives adding a sensor through the screens. The home screen's add button opens the capture
 * screen, the code is handed to it, and its result is passed back to the home screen, which then
 * opens the add screen with the sensor's cloud description. Going on from there pairs the sensor
 * with the simulated hub, and the module screen that follows renames it on the hub. A code the
 * flow rejects leaves the app on the home screen with an error toast and nothing paired.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.S1A1Device;

/** Adding a sensor: its code scanned (or typed), its description from the cloud, paired, named as a module. */
@RunWith(RobolectricTestRunner.class)
public class S1AddSensorTest {

    private BLDeviceInfo mHub;

    @Before
    public void setUp() {
        S1A1TestSupport.start();
        mHub = S1A1TestSupport.device(S1A1TestSupport.S1_PID, "Guard");
    }

    /**
     * Returns the walker once the home screen holds the capture result. The home screen is kept
     * before the tap because the walker's current screen becomes the capture screen.
     */
    private AppWalker scan(String code) throws Exception {
        Intent intent = new Intent(S1A1TestSupport.app(), S1HomeActivity.class);
        intent.putExtra("INTENT_DEVICE", mHub);
        intent.putExtra("INTENT_ACTION", "home");
        intent.putExtra("INTENT_OBJECT", new ArrayList<>());
        AppWalker walker = S1A1TestSupport.open(S1HomeActivity.class, intent);
        Activity home = walker.current();
        S1A1TestSupport.tap(walker, "btn_add_sensor");
        assertTrue(walker.current() instanceof S1CaptureActivity);
        S1CaptureActivity capture = (S1CaptureActivity) walker.current();
        capture.OnDealQR(code);
        // The capture screen's result reaches the home screen only through this hand-over, so
        // without it the add screen would never open.
        S1A1TestSupport.deliverResult(home, capture);
        return walker;
    }

    @Test
    public void scannedSensorIsPairedAndNamed() throws Exception {
        AppWalker walker = scan(S1A1TestSupport.DOOR_CODE);
        assertTrue(S1A1TestSupport.until(walker, 5000, () -> walker.current() instanceof S1AddSensorActivity));
        assertTrue(S1A1TestSupport.until(walker, 2000, () -> walker.find("Door sensor") != null && walker.find("Home Security") != null));

        S1A1TestSupport.tap(walker, S1A1TestSupport.app().getString(R.string.str_common_next));
        assertTrue(ShadowToast.getTextOfLatestToast() + walker.describe(), S1A1TestSupport.until(walker, 5000, () -> walker.current() instanceof S1AddModuleActivity));
        // The hub itself now lists one sensor, with product 49 from the door code.
        assertEquals(1, S1A1Device.s1Sensors(mHub.getDid()).size());
        assertEquals(49, S1A1Device.s1Sensors(mHub.getDid()).get(0).getProduct_id());

        walker.type("module_name_view", "Front door");
        S1A1TestSupport.tap(walker, S1A1TestSupport.app().getString(R.string.str_common_save));
        // This uses idleUntil rather than until, so no screen started by the save is opened while
        // waiting. The hub keeps the name as UTF-8 bytes.
        assertTrue(S1A1TestSupport.idleUntil(5000,
                () -> "Front door".equals(new String(S1A1Device.s1Sensors(mHub.getDid()).get(0).getName(), "utf-8"))));
    }

    @Test
    public void unknownCodeIsRefused() throws Exception {
        AppWalker walker = scan("BL0101EE00000001");
        assertTrue(S1A1TestSupport.until(walker, 5000,
                () -> S1A1TestSupport.app().getString(R.string.err_qr).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(walker.current() instanceof S1HomeActivity);
        assertEquals(0, S1A1Device.s1Sensors(mHub.getDid()).size());
    }
}
