/*
 * Tests the module settings screen, opened the way a device page opens it, with the cached device
 * and the module row as extras. It covers renaming, moving to another room, hiding from the home
 * page and deleting. Each change is checked both in the local module row, read fresh by id, and in
 * the cloud family's "moduleinfo" entry. Every test starts with a "Kettle" plug module in the
 * kitchen, and some add a second module or a bedroom to set up a name clash.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import static cn.com.broadlink.econtrol.plus.activity.module.ModuleTestSupport.*;
import static cn.com.broadlink.econtrol.plus.TestSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/** A module's settings screen (opened by a device page's "more"): rename, move to a room, hide, delete. */
@RunWith(RobolectricTestRunner.class)
public class ModuleEditTest {

    private BLFamilyInfo mFamily;
    private BLRoomInfo mKitchen;
    private BLDNADevice mPlug;
    private BLModuleInfo mModule;

    @Before
    public void setUp() throws Exception {
        mFamily = start("13800000013");
        mKitchen = room(mFamily, "Kitchen");
        mPlug = plug("Plug 1");
        mModule = addPlugModule(mPlug, mKitchen, "Kettle");
    }

    /** The settings screen as a device page opens it: the device and its module. */
    private AppWalker openMore() {
        Intent intent = new Intent();
        // The device extra comes from the device manager's cache, not the simulated device object,
        // matching what a device page passes.
        intent.putExtra("INTENT_DEVICE", app().mBLDeviceManager.queryDeivceFromCache(mPlug.getDid()));
        intent.putExtra("INTENT_MODEL", mModule);
        return open(CommonModuleMoreActivity.class, intent);
    }

    private BLModuleInfo stored() throws Exception {
        // The row is re-read on each call, so assertions see what the screen saved; queryForId
        // gives null once the row is deleted.
        return new BLModuleInfoDao(helper()).queryForId(mModule.getModuleId());
    }

    /**
     * A device page whose device has no module row (its lookup found none) opens the screen with the
     * device alone: the screen closes, as it has no module to show.
     */
    @Test
    public void deviceWithoutModuleClosesTheScreen() throws Exception {
        // The module row is removed first and the intent carries no "INTENT_MODEL", so the screen
        // has only a device.
        new BLModuleInfoDao(helper()).deleteById(mModule.getModuleId());
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", app().mBLDeviceManager.queryDeivceFromCache(mPlug.getDid()));
        AppWalker walker = open(CommonModuleMoreActivity.class, intent);
        // The walker still points at the screen that closed itself, so the test checks isFinishing
        // rather than which screen is current.
        assertTrue(walker.describe(), walker.current().isFinishing());
    }

    @Test
    public void renamedModuleIsSavedAndShown() throws Exception {
        AppWalker walker = openMore();
        assertEquals("Kettle", text(walker, "tv_name"));
        // Tapping the name row opens the name editor.
        walker.tap("ll_name");
        assertTrue(walker.describe(), walker.current() instanceof CommonModuleEditNameActivity);
        type(walker, "itv_name", "Tea kettle");
        // The 1500 ms settle lets the save reach the database and the cloud and return to the
        // settings screen.
        walker.tap(string(R.string.str_common_save)).settle(1500);

        assertTrue(walker.describe(), walker.current() instanceof CommonModuleMoreActivity);
        assertEquals("Tea kettle", text(walker, "tv_name"));
        assertEquals("Tea kettle", stored().getName());
        assertEquals("Tea kettle", cloudModule(mFamily.getFamilyId(), mModule.getModuleId()).getString("name"));
    }

    @Test
    public void nameOfAnotherModuleInTheRoomOrEmptyNameIsRefused() throws Exception {
        // A second module named "Toaster" in the same room makes "Toaster" a clashing name.
        addPlugModule(plug("Plug 2"), mKitchen, "Toaster");
        AppWalker walker = openMore().tap("ll_name");
        type(walker, "itv_name", "Toaster");
        walker.tap(string(R.string.str_common_save)).settle(800);
        // A refused name shows as the editor staying open.
        assertTrue(walker.current() instanceof CommonModuleEditNameActivity);
        type(walker, "itv_name", "");
        pause(walker).tap(string(R.string.str_common_save)).settle(800);
        assertTrue(walker.current() instanceof CommonModuleEditNameActivity);
        // Neither the database nor the cloud took either refused name.
        assertEquals("Kettle", stored().getName());
        assertEquals("Kettle", cloudModule(mFamily.getFamilyId(), mModule.getModuleId()).getString("name"));
    }

    @Test
    public void movedModuleIsInTheNewRoom() throws Exception {
        BLRoomInfo bedroom = room(mFamily, "Bedroom");
        AppWalker walker = openMore();
        assertEquals("Kitchen", text(walker, "tv_room"));
        walker.tap("ll_room");
        assertTrue(walker.describe(), walker.current() instanceof EditModuleRoomActivity);
        walker.tap("Bedroom").settle(1500);

        assertTrue(walker.describe(), walker.current() instanceof CommonModuleMoreActivity);
        assertEquals("Bedroom", text(walker, "tv_room"));
        assertEquals(bedroom.getRoomId(), stored().getRoomId());
        // The cloud keeps the room id under "roomid".
        assertEquals(bedroom.getRoomId(), cloudModule(mFamily.getFamilyId(), mModule.getModuleId()).getString("roomid"));
    }

    @Test
    public void moveIntoRoomHoldingTheSameNameAsksForANewName() throws Exception {
        BLRoomInfo bedroom = room(mFamily, "Bedroom");
        // The bedroom already holds a "Kettle", so moving this module there clashes by name.
        addPlugModule(plug("Plug 2"), bedroom, "Kettle");
        AppWalker walker = openMore().tap("ll_room");
        walker.tap("Bedroom");
        // The rename prompt appears right after the tap, with no settle needed.
        assertNotNull(walker.describe(), walker.find(string(R.string.str_device_rename)));
        walker.tap(string(R.string.str_device_rename));
        assertTrue(walker.describe(), walker.current() instanceof CommonModuleEditNameActivity);
        // While the rename is pending, the module stays in the kitchen.
        assertEquals(mKitchen.getRoomId(), stored().getRoomId());
    }

    @Test
    public void hiddenFromHomePageKeepsFlagTwo() throws Exception {
        AppWalker walker = openMore();
        // In both the database and the cloud, hiding the module is recorded as flag 2.
        walker.tap("iv_homepage_enable").settle(1500);
        assertEquals(2, stored().getFlag());
        assertEquals(2, cloudModule(mFamily.getFamilyId(), mModule.getModuleId()).getIntValue("flag"));
    }

    @Test
    public void deletedModuleIsGoneAndHomePageOpens() throws Exception {
        AppWalker walker = openMore();
        // Deleting asks for confirmation, and the confirm button carries the delete label.
        walker.tap("btn_delete");
        walker.tap(string(R.string.str_common_delete)).settle(1500);

        assertNull(stored());
        // cloudModule gives null once no "moduleinfo" entry has the module id.
        assertNull(cloudModule(mFamily.getFamilyId(), mModule.getModuleId()));
        assertTrue(walker.describe(), walker.current() instanceof HomePageActivity);
    }
}
