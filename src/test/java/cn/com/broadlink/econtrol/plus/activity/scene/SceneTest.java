/*
 * Exercises custom scenes end to end. setUp creates a family whose living room holds two plugs,
 * each with its own module. makeEveningScene drives the scene editor to build the two-command
 * scene that most tests start from. The tests read results from three places: the local module
 * tables through moduleNamed and commands, the cloud's family record through CloudState, and the
 * simulated plugs' pwr values after a run. Editing and deleting go through the same screens a user
 * taps. Each settle call gives the app's posted work time to finish before its effects are
 * checked.
 */
package cn.com.broadlink.econtrol.plus.activity.scene;

import static cn.com.broadlink.econtrol.plus.activity.linkage.LinkageSceneSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.NumberPicker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.FamilySceneListActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.Screens;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.http.data.BLCustomSceneCmdParam;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * Custom scenes: made on the scene editor (name, commands chosen on the devices' screens, delays),
 * listed on the family's scene screen, run from it (the commands reach the devices in order) and
 * deleted from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    /**
     * Made in setUp; the plugs' dids tell which command was meant for which device.
     */
    private BLFamilyInfo mFamily;
    private BLDNADevice mLampPlug;
    private BLDNADevice mFanPlug;

    @Before
    public void setUp() throws Exception {
        // The room, both plugs and their modules are added before loadDevices is called.
        mFamily = start("13800000191");
        BLRoomInfo living = room(mFamily, "Living room");
        mLampPlug = plug("Plug 1");
        addPlugModule(mLampPlug, living, "Lamp");
        mFanPlug = plug("Plug 2");
        addPlugModule(mFanPlug, living, "Fan");
        loadDevices();
    }

    /** On the scene editor: picks the module, sets its switch on the plug's screen, saves it. */
    private void addCommand(Screens screens, String module, String state) {
        String add = string(R.string.str_add_scene_add_appliances);
        // Either add label may be shown, so whichever is present is tapped.
        screens.tap(screens.find(add) != null ? add : string(R.string.str_add_scene_add_command));
        assertTrue(screens.describe(), screens.current() instanceof SceneSelectDevListActivity);
        screens.tap(module);
        // state is the label of the switch option to pick, on or off, once the power chooser is
        // open.
        screens.tap("btn_power").tap(state);
        screens.tap(string(R.string.str_common_save)).settle(300);
        assertTrue(screens.describe(), screens.current() instanceof SceneEditActivity);
    }

    /** Makes the scene "Evening": lamp on, then 2 s later fan off. */
    private Screens makeEveningScene() throws Exception {
        Screens screens = new Screens().open(SceneEditActivity.class, new Intent());
        screens.tap("name_layout");
        ((cn.com.broadlink.econtrol.plus.view.InputTextView) screens.find("nick_name_text")).getEditText().setText("Evening");
        // This save closes the name dialog; the scene is saved at the end.
        screens.tap(string(R.string.str_common_save));
        addCommand(screens, "Lamp", string(R.string.str_scene_batch_switch_open));
        addCommand(screens, "Fan", string(R.string.str_scene_batch_switch_close));
        // the second command waits: 4 steps of half a second
        screens.tap("0.0s");
        ((NumberPicker) screens.find("wheelview")).setValue(4);
        screens.tap("btn_sure");
        // settle(1500) lets the local and cloud writes finish before callers query either store.
        screens.tap(string(R.string.str_common_save)).settle(1500);
        return screens;
    }

    private List<BLModuleDevInfo> commands(BLModuleInfo scene) throws Exception {
        // A scene's commands are its rows in the module-device table, found by the scene's module
        // id; the tests expect them in the order they were added.
        return new BLModuleDevTableDao(helper()).queryModuleDevList(scene.getModuleId());
    }

    @Test
    public void sceneIsSavedWithItsCommandsInOrder() throws Exception {
        Screens screens = makeEveningScene();

        BLModuleInfo scene = moduleNamed(mFamily.getFamilyId(), "Evening");
        assertNotNull(screens.describe(), scene);
        // The local type and the cloud's moduletype are both checked as 5.
        assertEquals(5, scene.getType());
        List<BLModuleDevInfo> commands = commands(scene);
        assertEquals(2, commands.size());
        assertEquals(mLampPlug.getDid(), commands.get(0).getDid());
        BLCutomSceneCmdItemInfo second = JSON.parseObject(commands.get(1).getExtend(), BLCutomSceneCmdItemInfo.class);
        assertEquals(mFanPlug.getDid(), commands.get(1).getDid());
        // The delay is stored in milliseconds in the second command's extend JSON: 4 wheel steps ×
        // 0.5 s = 2 s = 2000.
        assertEquals(2000, second.getDelay());
        // pwr is the parameter the plug's power switch sets.
        assertEquals("pwr", second.getCmdParamList().get(0).getParams().get(0));
        // the cloud keeps the scene with the same commands
        JSONArray cloudModules = CloudState.<JSONObject>table("families").get(mFamily.getFamilyId()).getJSONArray("moduleinfo");
        JSONObject cloudScene = null;
        // Walks every module in the family's cloud record; if several are named Evening, the last
        // one found is kept.
        for (Object o : cloudModules) {
            if ("Evening".equals(((JSONObject) o).getString("name"))) {
                cloudScene = (JSONObject) o;
            }
        }
        assertNotNull(cloudScene);
        assertEquals(5, cloudScene.getIntValue("moduletype"));
        assertEquals(2, cloudScene.getJSONArray("moduledev").size());
    }

    @Test
    public void sceneWithoutNameOrCommandsIsNotSaved() throws Exception {
        Screens screens = new Screens().open(SceneEditActivity.class, new Intent());
        // With no name and no commands, save leaves the editor open.
        screens.tap(string(R.string.str_common_save)).settle(500);
        assertTrue(screens.current() instanceof SceneEditActivity);

        screens.tap("name_layout");
        ((cn.com.broadlink.econtrol.plus.view.InputTextView) screens.find("nick_name_text")).getEditText().setText("Empty");
        screens.tap(string(R.string.str_common_save));
        // With a name but still no command, the scene save again leaves the editor open, and no
        // module named Empty is stored.
        screens.tap(string(R.string.str_common_save)).settle(500);
        assertTrue(screens.current() instanceof SceneEditActivity);
        assertNull(moduleNamed(mFamily.getFamilyId(), "Empty"));
    }

    @Test
    public void tappingSceneRunsItsCommandsOnTheDevices() throws Exception {
        makeEveningScene();
        // the fan is on before the scene runs
        BLCustomSceneCmdParam on = new BLCustomSceneCmdParam();
        on.getParams().add("pwr");
        // The command keeps one list of values per parameter; pwr gets the single value 1.
        on.getVals().add(new ArrayList<BLStdData.Value>(Collections.singletonList(new BLStdData.Value<Object>(1, 1))));
        BLLet.Controller.dnaControl(mFanPlug.getDid(), null, BLDevCtrDataUtils.setDevStatus(on));

        Screens screens = new Screens().open(FamilySceneListActivity.class, new Intent());
        // The lamp is checked at 1 s, before the fan's 2 s delay is up.
        screens.tap("Evening").settle(1000);
        assertEquals(Collections.<Object>singletonList(1), BLLet.Controller.simulatedValues(mLampPlug.getDid(), "pwr"));
        // A further 2.5 s (3.5 s in all) is past the 2 s delay, so the fan's off command has
        // arrived.
        screens.settle(2500);
        assertEquals(Collections.<Object>singletonList(0), BLLet.Controller.simulatedValues(mFanPlug.getDid(), "pwr"));
    }

    @Test
    public void editedSceneKeepsItsIdAndNewCommands() throws Exception {
        makeEveningScene();
        BLModuleInfo scene = moduleNamed(mFamily.getFamilyId(), "Evening");
        Intent intent = new Intent();
        // Passing the stored scene as INTENT_MODEL opens the editor on it rather than on a new
        // scene.
        intent.putExtra("INTENT_MODEL", scene);
        Screens screens = new Screens().open(SceneEditActivity.class, intent);
        // the first command is deleted from its menu
        screens.tap("cmd_name_view").tap(getArray()[2]);
        screens.tap(string(R.string.str_common_save)).settle(1500);

        List<BLModuleDevInfo> commands = commands(moduleNamed(mFamily.getFamilyId(), "Evening"));
        assertEquals(1, commands.size());
        assertEquals(mFanPlug.getDid(), commands.get(0).getDid());
        // Comparing module ids shows the edit updated the same scene instead of creating another.
        assertEquals(Arrays.asList(scene.getModuleId()), Arrays.asList(moduleNamed(mFamily.getFamilyId(), "Evening").getModuleId()));
    }

    /**
     * Labels of the scene action menu; the edit test taps index 2, the delete entry.
     */
    private static String[] getArray() {
        return app().getResources().getStringArray(R.array.scene_more_action_array);
    }

    @Test
    public void deletedSceneLeavesTheListAndTheCloud() throws Exception {
        makeEveningScene();
        Screens screens = new Screens().open(FamilySceneListActivity.class, new Intent());
        // Deleting goes through the list's edit mode, then the scene's delete icon, then the
        // confirm dialog.
        screens.tap("edit_view").tap("sene_delete_view").tap(string(R.string.str_common_sure)).settle(1500);

        assertNull(moduleNamed(mFamily.getFamilyId(), "Evening"));
        // Every module left in the cloud's family record is checked, so no entry named Evening may
        // remain.
        for (Object o : CloudState.<JSONObject>table("families").get(mFamily.getFamilyId()).getJSONArray("moduleinfo")) {
            assertTrue(!"Evening".equals(((JSONObject) o).getString("name")));
        }
    }
}
