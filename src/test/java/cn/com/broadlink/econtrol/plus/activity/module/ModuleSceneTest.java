/*
 * Builds scene modules over the kitchen's plug modules on the scene screen, from the cloud's scene
 * detail for scenetype 1. It checks what is saved: the module row, its device links, its shown
 * actions and the cloud entry. It runs the scene's actions from its control menu and edits its
 * device set through the menu's "add more". Setup adds two plug modules, "Kettle" and "Toaster",
 * so the scene screen has two devices to tick. Scenes are found afterwards by the name "Leave
 * home", since the screen does not hand the module back.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import static cn.com.broadlink.econtrol.plus.activity.module.ModuleTestSupport.*;
import static cn.com.broadlink.econtrol.plus.TestSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.ModuleControlActivity;
import cn.com.broadlink.econtrol.plus.db.dao.BLActionsInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpGetAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.SceneDetailInfo;
import cn.com.broadlink.econtrol.plus.http.data.SceneDetailInfoResult;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * Scene modules: one made from the cloud's "Leave home" scene over the plugs of a room, its
 * actions run from its control menu, and its devices edited from the menu's "add more".
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleSceneTest {

    private BLFamilyInfo mFamily;
    private BLRoomInfo mKitchen;
    private BLDNADevice mKettle;
    private BLDNADevice mToaster;

    @Before
    public void setUp() throws Exception {
        mFamily = start("13800000015");
        mKitchen = room(mFamily, "Kitchen");
        mKettle = plug("Plug 1");
        addPlugModule(mKettle, mKitchen, "Kettle");
        mToaster = plug("Plug 2");
        addPlugModule(mToaster, mKitchen, "Toaster");
    }

    /** The scene as the cloud describes it, fetched as the control menu fetches it. */
    private SceneDetailInfo leaveHome() {
        // The same GET accessor and the scene-detail URL with scenetype=1 are used here as in the
        // menu.
        SceneDetailInfoResult result = new BLHttpGetAccessor(app()).execute(BLApiUrls.AppManager.GET_SCENE_DETAIL() + "?scenetype=1",
                null, null, SceneDetailInfoResult.class);
        // An error of 0 is required, so a failed fetch stops the test here rather than at a later,
        // less clear assertion.
        assertEquals(0, result.getError());
        return result.getScenedetail();
    }

    /** Makes the scene module on the scene screen, with the devices given ticked. */
    private BLModuleInfo addScene(String... devices) throws Exception {
        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", mKitchen);
        intent.putExtra("INTENT_SCENE", leaveHome());
        // The 500 ms settle lets the device list fill before rows are tapped by name.
        AppWalker walker = open(AddModuleSceneActivity.class, intent).settle(500);
        for (String device : devices) {
            // Each tap toggles one device row.
            walker.tap(device);
        }
        walker.tap(string(R.string.str_common_finish)).settle(1500);
        // A null result means the finish tap saved nothing.
        BLModuleInfo scene = moduleNamed(mFamily.getFamilyId(), "Leave home");
        assertNotNull(walker.describe(), scene);
        // After a wait for pending work, the screens started on finish are dropped, so later
        // walkers do not open them.
        await(500);
        dropStartedScreens();
        return scene;
    }

    private List<BLModuleDevInfo> devices(BLModuleInfo scene) throws Exception {
        // These are the module-to-device link rows from the local database, not the cloud's copy.
        return new BLModuleDevTableDao(helper()).queryModuleDevList(scene.getModuleId());
    }

    /** The scene's control menu, as a module card opens it. */
    private AppWalker openMenu(BLModuleInfo scene) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", scene);
        intent.putExtra("INTENT_ROOM", mKitchen);
        intent.putExtra("INTENT_WIDTH", 100);
        intent.putExtra("INTENT_HEIGH", 100);
        AppWalker walker = open(ModuleControlActivity.class, intent);
        await(300);
        return walker.settle(300);
    }

    @Test
    public void sceneModuleIsSavedWithItsDevicesAndActions() throws Exception {
        BLModuleInfo scene = addScene("Kettle", "Toaster");

        // A scene module is saved with type 0 and scene type "1" as a string, and the cloud's
        // "moduletype" is 0 too.
        assertEquals(0, scene.getType());
        assertEquals("1", scene.getSceneType());
        assertEquals(2, devices(scene).size());
        // Two shown actions are kept; the menu test below taps "All on" and "All off".
        assertEquals(2, new BLActionsInfoDao(helper()).queryActionsShowByModule(scene.getModuleId()).size());
        JSONObject cloud = cloudModule(mFamily.getFamilyId(), scene.getModuleId());
        assertEquals(0, cloud.getIntValue("moduletype"));
        assertEquals(2, cloud.getJSONArray("moduledev").size());
    }

    @Test
    public void sceneWithoutDevicesIsNotSaved() throws Exception {
        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", mKitchen);
        intent.putExtra("INTENT_SCENE", leaveHome());
        AppWalker walker = open(AddModuleSceneActivity.class, intent);
        // With nothing ticked, finish leaves the screen open and no "Leave home" module exists.
        walker.tap(string(R.string.str_common_finish)).settle(800);
        assertTrue(walker.current() instanceof AddModuleSceneActivity);
        assertNull(moduleNamed(mFamily.getFamilyId(), "Leave home"));
    }

    @Test
    public void sceneActionSwitchesEveryDeviceOfTheScene() throws Exception {
        AppWalker walker = openMenu(addScene("Kettle", "Toaster"));
        assertNotNull(walker.describe(), walker.find("All on"));
        walker.tap("All on").settle(1500);

        // Each plug must hold exactly one recorded "pwr" value of 1, so a single action reached
        // both devices.
        assertEquals(Collections.<Object>singletonList(1), BLLet.Controller.simulatedValues(mKettle.getDid(), "pwr"));
        assertEquals(Collections.<Object>singletonList(1), BLLet.Controller.simulatedValues(mToaster.getDid(), "pwr"));
        walker.tap("All off").settle(1500);
        // After "All off", the kettle's recorded value reads 0.
        assertEquals(Collections.<Object>singletonList(0), BLLet.Controller.simulatedValues(mKettle.getDid(), "pwr"));
    }

    @Test
    public void addMoreOfTheMenuEditsTheSceneDevices() throws Exception {
        BLModuleInfo scene = addScene("Kettle");
        AppWalker walker = openMenu(scene);
        walker.tap(string(R.string.str_add_more)).settle(1000);
        assertTrue(walker.describe(), walker.current() instanceof AddModuleSceneActivity);
        // The result keeps only the toaster, so the screen opens with the scene's current "Kettle"
        // ticked; the second tap clears it.
        walker.tap("Toaster").tap("Kettle");
        walker.tap(string(R.string.str_common_finish)).settle(1500);

        List<BLModuleDevInfo> devices = devices(scene);
        assertEquals(1, devices.size());
        assertEquals(mToaster.getDid(), devices.get(0).getDid());
        // The cloud's "moduledev" list must match the local links, holding one entry with the
        // toaster's did.
        JSONArray cloudDevices = cloudModule(mFamily.getFamilyId(), scene.getModuleId()).getJSONArray("moduledev");
        assertEquals(1, cloudDevices.size());
        assertEquals(mToaster.getDid(), cloudDevices.getJSONObject(0).getString("did"));
    }
}
