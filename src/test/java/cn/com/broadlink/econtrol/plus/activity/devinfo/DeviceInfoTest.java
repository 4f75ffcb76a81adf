/*
 * Checks the device info screen reached from a device's settings screen and the name screen opened
 * by device id. setUp signs in and adds a Plug device of SP_PID, whose product script device()
 * writes from SP_PROFILE, with a module in the database and the cloud family. Results are read
 * from the screens' views, the module in the database and the module as the cloud keeps it.
 */
package cn.com.broadlink.econtrol.plus.activity.devinfo;

import static cn.com.broadlink.econtrol.plus.activity.devinfo.DevInfoTestSupport.*;
import static cn.com.broadlink.econtrol.plus.TestSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceInfoActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceNameEditActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.module.CommonModuleMoreActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/** A device's info screen (from its settings screen) and the device name screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private BLDeviceInfo mPlug;

    @Before
    public void setUp() throws Exception {
        start("13800000111");
        mPlug = device(SP_PID, "Plug");
    }

    @Test
    public void infoScreenShowsTheDevicesPropertiesVersionAndCloudAddresses() throws Exception {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mPlug);
        intent.putExtra("INTENT_MODEL", module(mPlug));
        AppWalker walker = open(CommonModuleMoreActivity.class, intent).tap("ll_device_info");
        assertTrue(walker.describe(), walker.current() instanceof DeviceInfoActivity);

        // The firmware version arrives later than the other fields, so it is polled for up to 5 s;
        // the rest are read once it shows 10000.
        assertEquals("10000", waitText(walker, "tv_firmware", "10000", 5000));
        assertEquals(mPlug.getPid(), text(walker, "tv_pid"));
        assertEquals(mPlug.getMac(), text(walker, "tv_mac"));
        assertEquals(mPlug.getDid(), text(walker, "tv_did"));
        // Status is the local-online string, and both the cloud and SDK address rows read "Local
        // network".
        assertEquals(string(R.string.str_local_online), text(walker, "connect_status"));
        assertEquals("Local network", text(walker, "device_cloud"));
        assertEquals("Local network", text(walker, "device_sdk"));
    }

    @Test
    public void renamedDeviceIsSavedInTheCloudAndTheDatabase() throws Exception {
        Intent intent = new Intent();
        // The name screen is given only the did under INTENT_ID, and shows the module's current
        // name.
        intent.putExtra("INTENT_ID", mPlug.getDid());
        AppWalker walker = open(DeviceNameEditActivity.class, intent);
        assertEquals("Plug", ((cn.com.broadlink.econtrol.plus.view.InputTextView) walker.find("device_name")).getTextString());
        type(walker, "device_name", "Desk lamp");
        walker.tap(string(R.string.str_common_save)).settle(1500);

        // The new name reaches both the database module and the cloud's module record; the screen
        // then finishes or gives way.
        assertEquals("Desk lamp", module(mPlug).getName());
        assertEquals("Desk lamp", cloudModule(module(mPlug).getModuleId()).getString("name"));
        assertTrue(walker.current().isFinishing() || !(walker.current() instanceof DeviceNameEditActivity));
    }

    @Test
    public void deviceWithoutAModuleOpensTheNameScreen() throws Exception {
        // Added to the app's device list as device() does, but with no module in the database or
        // the cloud.
        BLDNADevice bare = BLLet.Controller.addSimulatedDevice(SP_PID, "Bare plug");
        app().mBLDeviceManager.insterDevice(bare, null, HomePageActivity.mBlFamilyInfo.getFamilyId());
        AppWalker walker = open(DeviceNameEditActivity.class, new Intent().putExtra("INTENT_ID", bare.getDid()));
        assertTrue(walker.describe(), walker.current() instanceof DeviceNameEditActivity);
    }

    @Test
    public void emptyNameIsRefusedAndNothingChanges() throws Exception {
        Intent intent = new Intent();
        intent.putExtra("INTENT_ID", mPlug.getDid());
        AppWalker walker = open(DeviceNameEditActivity.class, intent);
        // An empty name must bring the enter-name toast, keep the screen open and leave the
        // cloud's name as "Plug".
        type(walker, "device_name", "");
        walker.tap(string(R.string.str_common_save)).settle(500);

        assertEquals(string(R.string.str_settings_enter_place_name), ShadowToast.getTextOfLatestToast());
        assertTrue(walker.current() instanceof DeviceNameEditActivity);
        assertEquals("Plug", cloudModule(module(mPlug).getModuleId()).getString("name"));
    }
}
