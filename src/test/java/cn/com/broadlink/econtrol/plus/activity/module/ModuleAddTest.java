/*
 * Adds modules to a family through the app's add screens and checks what ends up in the local
 * database, the device cache and the cloud copy. setUp starts a session and makes a Kitchen room.
 * Each test then builds simulated devices, opens one add screen with the extras that screen reads,
 * and drives it by id names and visible texts. Plugs go through addPlugModule or openAddPlug,
 * remotes through the RM that rm() places in the family, and gateway sub-devices through a hub and
 * sensorIntent. The refusal tests check that neither the database nor the cloud received a module.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import static cn.com.broadlink.econtrol.plus.activity.module.ModuleTestSupport.*;
import static cn.com.broadlink.econtrol.plus.TestSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLActionsInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLActionsInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * Adding modules: a plug joined to an appliance, a remote (RM sub-module) learnt on an RM, a
 * gateway's sub-device, and an energy statistics module over the plugs of a room.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleAddTest {

    /**
     * The family every test reads modules and cloud data by, through its id.
     */
    private BLFamilyInfo mFamily;
    /**
     * The room handed to the add screens as the starting pick. Tests that pick another room check
     * the saved room id against that room instead.
     */
    private BLRoomInfo mKitchen;

    @Before
    public void setUp() throws Exception {
        mFamily = start("13800000011");
        mKitchen = room(mFamily, "Kitchen");
    }

    @Test
    public void plugModuleIsSavedInCloudAndDatabaseWithItsActions() throws Exception {
        BLDNADevice plug = plug("Plug 1");
        // addPlugModule runs the whole add flow and returns the saved module, which is then
        // compared field by field.
        BLModuleInfo module = addPlugModule(plug, mKitchen, "Desk lamp");

        // The module keeps the plug's did and the kitchen's room id. The cloud copy is looked up
        // by family id and module id and must carry the same name and room.
        assertEquals(1, module.getType());
        assertEquals(plug.getDid(), module.getDid());
        assertEquals(mKitchen.getRoomId(), module.getRoomId());
        JSONObject cloud = cloudModule(mFamily.getFamilyId(), module.getModuleId());
        assertEquals("Desk lamp", cloud.getString("name"));
        assertEquals(mKitchen.getRoomId(), cloud.getString("roomid"));
        List<BLActionsInfo> actions = new BLActionsInfoDao(helper()).queryActionsShowByModule(module.getModuleId());
        // Exactly three shown actions are expected in the local table for this module.
        assertEquals(3, actions.size());
        // After saving, the plug must also be in the device manager's cache.
        assertNotNull(app().mBLDeviceManager.queryDeivceFromCache(plug.getDid()));
    }

    @Test
    public void plugModuleWithoutNameIsNotSaved() throws Exception {
        AppWalker walker = openAddPlug(plug("Plug 2"), mKitchen);
        // With the name cleared, saving must leave the add screen open. Settling for 800 ms gives
        // any save time to reach both stores before the empty checks run.
        type(walker, "module_name_view", "");
        walker.tap(string(R.string.str_common_save)).settle(800);
        assertTrue(walker.current() instanceof AddModuleSpActivity);
        assertTrue(new BLModuleInfoDao(helper()).queryFamilyAllModuleList(mFamily.getFamilyId()).isEmpty());
        assertTrue(cloudFamilyModules(mFamily.getFamilyId()).isEmpty());
    }

    /** The room list's "+ New room" -> a room the cloud offers: the plug is saved in that room. */
    @Test
    public void plugIsSavedInTheRoomMadeFromTheRoomList() throws Exception {
        Intent intent = new Intent(app(), AddModuleSpActivity.class);
        // The extras the add screen reads: the appliance, the plug and the starting room.
        intent.putExtra("INTENT_ACTION", lamp());
        intent.putExtra("INTENT_DEVICE", plug("Plug 3"));
        intent.putExtra("INTENT_ROOM", mKitchen);
        String newRoom = string(R.string.str_settings_place_add_new_room);
        AppWalker walker = new AppWalker().asSystem().open(AddModuleSpActivity.class, intent).settle(300);
        // until waits up to 20 s for a text. After Balcony is tapped, the new-room entry showing
        // again marks the return to the add screen.
        walker.tap(newRoom).until("Balcony", 20000).tap("Balcony").until(newRoom, 20000);
        walker.tap(string(R.string.str_common_save)).settle(1500);
        // No name is typed, so the module is found under the name the screen filled in, Lamp.
        assertEquals(room(mFamily, "Balcony").getRoomId(), moduleNamed(mFamily.getFamilyId(), "Lamp").getRoomId());
    }

    /** A room picked by hand stays picked when the screen shows again (back from the phone's settings). */
    @Test
    public void plugIsSavedInTheRoomPickedBeforeTheScreenShowsAgain() throws Exception {
        AppWalker walker = openAddPlug(plug("Plug 4"), mKitchen);
        // Bedroom is tapped before the screen is left. The saved room then shows that the pick
        // outlived the return.
        walker.tap("Bedroom").wifiBack("HomeNet");
        walker.tap(string(R.string.str_common_save)).settle(1500);
        assertEquals(room(mFamily, "Bedroom").getRoomId(), moduleNamed(mFamily.getFamilyId(), "Lamp").getRoomId());
    }

    /**
     * Product ids the simulated RM and door sensor are created under.
     */
    private static final String RM_PID = "000000000000000000000000aa270000";
    private static final String SENSOR_PID = "000000000000000000000000bb270000";

    /** An RM in the kitchen, as the add-device screens leave it in the family. */
    private BLDeviceInfo rm() throws Exception {
        // The profile is written to the script path the SDK gives for RM_PID before the device is
        // created, so the device has a script to load.
        write(BLLet.Controller.queryScriptPath(RM_PID), "-- profile: {\"srvs\":[\"2.1.2\"],\"suids\":[{\"suid\":\"00\","
                + "\"intfs\":{\"irda\":[{\"idx\":1,\"act\":2}]}}]}\n");
        BLDNADevice rm = BLLet.Controller.addSimulatedDevice(RM_PID, "RM");
        // The device is put in the kitchen and read back from the cache as the BLDeviceInfo the
        // remote screen takes.
        app().mBLDeviceManager.insterDevice(rm, mKitchen.getRoomId(), mFamily.getFamilyId());
        return app().mBLDeviceManager.queryDeivceFromCache(rm.getDid());
    }

    /** The screen a remote's matching screens open to name the new remote and pick its room. */
    private AppWalker openAddRemote(BLDeviceInfo rm, String name) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", rm);
        intent.putExtra("INTENT_NAME", name);
        // The type and icon are what the screen saves the new remote with; the first remote test
        // checks type 26 on the saved Fan.
        intent.putExtra("INTENT_TYPE", 26);
        intent.putExtra("INTENT_ICON", "fan.png");
        return open(AddRmSubModuleActivity.class, intent);
    }

    @Test
    public void remoteIsSavedInTheRoomPicked() throws Exception {
        BLDeviceInfo rm = rm();
        AppWalker walker = openAddRemote(rm, "Fan");
        // Bedroom picks the room and done_btn saves. Waiting 1.5 s lets the save reach the cloud
        // before the checks.
        walker.tap("Bedroom").tap("done_btn").settle(1500);

        BLModuleInfo fan = moduleNamed(mFamily.getFamilyId(), "Fan");
        assertNotNull(fan);
        assertEquals(26, fan.getType());
        assertEquals(rm.getDid(), fan.getDid());
        assertEquals(room(mFamily, "Bedroom").getRoomId(), fan.getRoomId());
        assertEquals(room(mFamily, "Bedroom").getRoomId(), cloudModule(mFamily.getFamilyId(), fan.getModuleId()).getString("roomid"));
    }

    @Test
    public void remoteNamedAsAModuleOfTheRoomIsRefused() throws Exception {
        // A plug module named Fan in the Kitchen creates the clash for the remote.
        addPlugModule(plug("Plug 1"), mKitchen, "Fan");
        AppWalker walker = openAddRemote(rm(), "Fan");
        // Picking Kitchen, the room that already has a Fan, must show the duplicate hint. done
        // must then save nothing, so each store keeps only the plug's module.
        walker.tap("Kitchen");
        assertNotNull(walker.describe(), walker.find("tv_duplicate_name_hint"));
        walker.tap("done_btn").settle(800);
        assertEquals(1, new BLModuleInfoDao(helper()).queryFamilyAllModuleList(mFamily.getFamilyId()).size());
        assertEquals(1, cloudFamilyModules(mFamily.getFamilyId()).size());
    }

    @Test
    public void subDeviceOfAGatewayIsSavedAsAModule() throws Exception {
        BLDNADevice hub = BLLet.Controller.addSimulatedDevice("000000000000000000000000cc270000", "Hub");
        app().mBLDeviceManager.insterDevice(hub, mKitchen.getRoomId(), mFamily.getFamilyId());
        // The sensor is created under the hub's did. The saved module therefore carries the hub as
        // its did and the sensor as its sub-device.
        BLDNADevice sensor = BLLet.Controller.addSimulatedSubDevice(hub.getDid(), SENSOR_PID, "Door sensor");
        Intent intent = sensorIntent(sensor);
        intent.putExtra("INTENT_ROOM", mKitchen);
        AppWalker walker = open(AddSubDevModuleActivity.class, intent);
        // The name field starts with the model from sensorIntent, DS-1, before it is replaced.
        assertEquals("DS-1", text(walker, "name_input"));
        type(walker, "name_input", "Front door");
        walker.tap("done_btn").settle(1500);

        BLModuleInfo door = moduleNamed(mFamily.getFamilyId(), "Front door");
        assertNotNull(door);
        assertEquals(3, door.getType());
        assertEquals(hub.getDid(), door.getDid());
        assertEquals(sensor.getDid(), door.getSubDevId());
        assertNotNull(cloudModule(mFamily.getFamilyId(), door.getModuleId()));
        assertNotNull(app().mBLDeviceManager.queryDeivceFromCache(sensor.getDid()));
    }

    /** A family whose rooms were all deleted: the name is typed and done tapped, and a room is asked for. */
    @Test
    public void subDeviceInAFamilyWithoutRoomsAsksForARoom() throws Exception {
        // With every room of the family deleted and no INTENT_ROOM passed, the screen has no room
        // to preselect.
        new BLRoomInfoDao(helper()).deleteRoomList(new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(mFamily.getFamilyId()),
                mFamily.getFamilyId());
        BLDNADevice hub = BLLet.Controller.addSimulatedDevice("000000000000000000000000cc270000", "Hub");
        Intent intent = sensorIntent(BLLet.Controller.addSimulatedSubDevice(hub.getDid(), SENSOR_PID, "Door sensor"));
        AppWalker walker = open(AddSubDevModuleActivity.class, intent);
        type(walker, "name_input", "Front door");
        walker.tap("done_btn").settle(800);

        // done must keep the screen open and use the duplicate-name hint to ask for a room, with
        // no module saved.
        assertTrue(walker.describe(), walker.current() instanceof AddSubDevModuleActivity);
        assertEquals(string(R.string.str_appliances_choose_room_please), text(walker, "tv_duplicate_name_hint"));
        assertNull(moduleNamed(mFamily.getFamilyId(), "Front door"));
    }

    /** The screen's intent for a door sensor found under a hub (model DS-1). */
    private static Intent sensorIntent(BLDNADevice sensor) {
        // The product record carries the pid, name and model, and the list carries the one device
        // found, both under the keys the screen reads.
        ProductInfoResult.ProductDninfo product = new ProductInfoResult.ProductDninfo();
        product.setPid(SENSOR_PID);
        product.setName("Door sensor");
        product.setModel("DS-1");
        ArrayList<BLDNADevice> found = new ArrayList<>();
        found.add(sensor);
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", product);
        intent.putExtra("INTENT_ARRAY", found);
        return intent;
    }

    @Test
    public void statisticsModuleCountsThePlugsPicked() throws Exception {
        // Two plug modules sit in the kitchen, but only Kettle is tapped. The statistics module
        // must therefore list one device, and it must be the kettle's.
        BLDNADevice kettle = plug("Plug 1");
        addPlugModule(kettle, mKitchen, "Kettle");
        addPlugModule(plug("Plug 2"), mKitchen, "Toaster");
        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", mKitchen);
        AppWalker walker = open(AddModuleStatisticsActivity.class, intent);
        type(walker, "module_name_view", "Kitchen energy");
        walker.tap("Kettle");
        walker.tap(string(R.string.str_common_finish)).settle(1500);

        BLModuleInfo energy = moduleNamed(mFamily.getFamilyId(), "Kitchen energy");
        assertNotNull(walker.describe(), energy);
        // The local device table and the cloud moduledev array must each hold exactly that one
        // entry.
        assertEquals(2, energy.getType());
        List<BLModuleDevInfo> devices = new BLModuleDevTableDao(helper()).queryModuleDevList(energy.getModuleId());
        assertEquals(1, devices.size());
        assertEquals(kettle.getDid(), devices.get(0).getDid());
        assertEquals(1, cloudModule(mFamily.getFamilyId(), energy.getModuleId()).getJSONArray("moduledev").size());
    }
}
