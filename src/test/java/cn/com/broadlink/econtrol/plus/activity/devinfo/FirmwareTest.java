/*
 * Covers a device's firmware screens opened from its settings screen: the list of versions the
 * cloud offers, updating to one, and the advanced update from a typed URL. Each test signs in and
 * adds an SP_PID Plug; openVersions waits until the current version is shown. Success is checked
 * by the update hint text and by the version the SDK controller then reads from the device.
 */
package cn.com.broadlink.econtrol.plus.activity.devinfo;

import static cn.com.broadlink.econtrol.plus.activity.devinfo.DevInfoTestSupport.*;
import static cn.com.broadlink.econtrol.plus.TestSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DevFirmwareAdvancedUpdateActivity;
import cn.com.broadlink.econtrol.plus.activity.DevFirmwareVersionActivity;
import cn.com.broadlink.econtrol.plus.activity.DevFirmwareVersionInfoActivity;
import cn.com.broadlink.econtrol.plus.activity.module.CommonModuleMoreActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.BLLet;

/** A device's firmware: the versions the cloud offers, an update, and the advanced update from a URL. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    private BLDeviceInfo mPlug;

    @Before
    public void setUp() throws Exception {
        start("13800000112");
        mPlug = device(SP_PID, "Plug");
    }

    /** The firmware screen as the device's settings screen opens it ("software upgrade"). */
    private AppWalker openVersions() throws Exception {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mPlug);
        intent.putExtra("INTENT_MODEL", module(mPlug));
        AppWalker walker = open(CommonModuleMoreActivity.class, intent).tap("ll_update");
        assertTrue(walker.describe(), walker.current() instanceof DevFirmwareVersionActivity);
        // The device starts at version 10000, shown with a v prefix as v10000; waiting up to 5 s
        // lets the version load.
        assertEquals("v10000", waitText(walker, "fw_version_view", "v10000", 5000));
        return walker;
    }

    @Test
    public void offeredVersionIsInstalledAndReadBackFromTheDevice() throws Exception {
        AppWalker walker = openVersions();
        // The offer list includes v10020 and v10045; tapping v10045 opens its info screen, whose
        // force update installs it.
        assertNotNull(walker.describe(), walker.find("v10020"));
        walker.tap("v10045");
        assertTrue(walker.describe(), walker.current() instanceof DevFirmwareVersionInfoActivity);
        walker.tap("btn_force_update");

        // The hint is polled for up to 9 s, then the device must report 10045.
        assertEquals(string(R.string.str_common_upgrade_succeed),
                waitText(walker, "btn_update_hint", string(R.string.str_common_upgrade_succeed), 9000));
        assertEquals("10045", BLLet.Controller.queryFirmwareVersion(mPlug.getDid()).getVersion());
    }

    @Test
    public void advancedUpdateTakesATypedFirmwareUrl() throws Exception {
        AppWalker walker = openVersions().tap(string(R.string.pro_setting));
        assertTrue(walker.describe(), walker.current() instanceof DevFirmwareAdvancedUpdateActivity);
        // The URL points at the test cloud's firmware file on the port from the cloud.port system
        // property; the version read back, 10077, matches the number in the file name
        // fw_10077.bin.
        type(walker, "force_update_url", "http://127.0.0.1:" + System.getProperty("cloud.port") + "/firmware/fw_10077.bin");
        walker.tap("btn_force_update");

        assertEquals(string(R.string.str_common_upgrade_succeed),
                waitText(walker, "btn_update_hint", string(R.string.str_common_upgrade_succeed), 9000));
        assertEquals("10077", BLLet.Controller.queryFirmwareVersion(mPlug.getDid()).getVersion());
    }

    @Test
    public void advancedUpdateRefusesAnEmptyUrlAndOneThatIsNoFirmwareFile() throws Exception {
        AppWalker walker = openVersions().tap(string(R.string.pro_setting));
        walker.tap("btn_force_update");
        // Tapping with no URL gives the url toast; a .zip file is refused with err_url; the device
        // stays on 10000 after both.
        assertEquals(string(R.string.url), ShadowToast.getTextOfLatestToast());
        type(walker, "force_update_url", "http://127.0.0.1:" + System.getProperty("cloud.port") + "/firmware/fw_10077.zip");
        pause(walker).tap("btn_force_update");
        assertEquals(string(R.string.err_url), ShadowToast.getTextOfLatestToast());
        assertEquals("10000", BLLet.Controller.queryFirmwareVersion(mPlug.getDid()).getVersion());
    }
}
