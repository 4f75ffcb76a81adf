/*
 * Builds an IR air-conditioner module on a simulated RM and walks the scene editor to add it as a
 * command set to heating at 26 degrees. It then saves the scene, runs it from the family's scene
 * list, and decodes the last code the RM received. The module reaches the app through two database
 * rows: the module itself, and a relation whose code URL asks the cloud for remote 3012.
 * RmAcEndpoints answers that request once addRmProfiles has run. The script download is checked
 * before the simulated device is added, and loadDevices is called only after both rows are
 * written.
 */
package cn.com.broadlink.econtrol.plus.activity.scene;

import static cn.com.broadlink.econtrol.plus.activity.linkage.LinkageSceneSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloud.RmAcEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.FamilySceneListActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.Screens;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.RmDevice;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * A scene with an air-conditioner command: the IR AC module picked on the scene editor, its mode and
 * temperature set on the AC parameter screen (from the module's code file), the scene saved and run:
 * the code computed from that state reaches the RM.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneRmAcTest {

    /**
     * Product id of the simulated RM, used both for the script download and for adding the device.
     */
    private static final String RM_PID = "0000000000000000000000002a270000";

    @Test
    public void acCommandOfASceneReachesTheRm() throws Exception {
        // start returns the family that the room, the RM and the module below are placed in.
        BLFamilyInfo family = start("13800000193");
        RmAcEndpoints.addRmProfiles();
        BLRoomInfo room = room(family, "Living room");
        // The test goes on only if the RM's script download reports status 0.
        assertEquals(0, BLLet.Controller.downloadScript(RM_PID).getStatus());
        BLDNADevice rm = BLLet.Controller.addSimulatedDevice(RM_PID, "RM pro");
        // The simulated RM is recorded in the app's device store under this room and family.
        app().mBLDeviceManager.insterDevice(rm, room.getRoomId(), family.getFamilyId());
        // a cloud AC module of the RM, matched to remote 3012 (modes cool and heat, 17-30 degrees)
        BLModuleInfo ac = new BLModuleInfo();
        ac.setModuleId("ac-scene");
        ac.setFamilyId(family.getFamilyId());
        ac.setRoomId(room.getRoomId());
        ac.setDid(rm.getDid());
        ac.setName("Bedroom AC");
        ac.setType(10);
        new BLModuleInfoDao(helper()).createOrUpdate(ac);
        ModuleRelationInfo relation = new ModuleRelationInfo();
        relation.setModuleId("ac-scene");
        // The fixedid is computed as 3012 × 3012 + 7 = 9072151 and appended to the cloud AC query
        // for remote 3012.
        relation.setCodeUrl(BLApiUrls.IrdaAPI.CLOUD_GET_AC_IR_BY_IRID() + 3012 + "&fixedid=" + (3012 * 3012 + 7));
        new ModuleRelationInfoDao(helper()).createOrUpdate(relation);
        loadDevices();

        Screens screens = new Screens().open(SceneEditActivity.class, new Intent());
        screens.tap("name_layout");
        ((cn.com.broadlink.econtrol.plus.view.InputTextView) screens.find("nick_name_text")).getEditText().setText("Warm night");
        screens.tap(string(R.string.str_common_save));
        String add = string(R.string.str_add_scene_add_appliances);
        // Either add label may be on the editor, so the one found is tapped.
        screens.tap(screens.find(add) != null ? add : string(R.string.str_add_scene_add_command));
        // settle(1500) gives the AC screen time to read the module's code file before its power
        // and temperature labels are checked.
        screens.tap("Bedroom AC").settle(1500);
        assertTrue(screens.describe(), screens.current() instanceof SceneRmAcSetActivity);
        // once the code file is read the screen shows the AC on at the middle of its range
        assertEquals(string(R.string.str_scene_batch_switch_open), ((TextView) screens.find("power_view")).getText().toString());
        assertEquals("23" + string(R.string.str_devices_celsius), ((TextView) screens.find("btn_temp")).getText().toString());
        screens.tap("btn_mode").tap(string(R.string.str_devices_mode_heating));
        // the temperature wheel starts at 17 degrees: step 9 is 26
        screens.tap("btn_temp");
        ((NumberPicker) screens.find("wheelview")).setValue(9);
        screens.tap("btn_sure");
        // The AC screen's save returns to the scene editor.
        screens.tap(string(R.string.str_common_save)).settle(500);
        assertTrue(screens.describe(), screens.current() instanceof SceneEditActivity);
        // This second save stores the scene itself.
        screens.tap(string(R.string.str_common_save)).settle(1500);

        screens = new Screens().open(FamilySceneListActivity.class, new Intent());
        screens.tap("Warm night").settle(1500);
        // Running the scene from the list sends codes to the RM; the test takes the last one sent.
        List<String> sent = RmDevice.sentCodes(rm.getDid());
        assertFalse(screens.describe(), sent.isEmpty());
        // decodeAcCode turns the hex code back into a state array; index 3 must hold the chosen 26
        // degrees.
        int[] state = RmAcEndpoints.decodeAcCode(BLCommonUtils.hexStringToByte(sent.get(sent.size() - 1)));
        assertEquals(1, state[1]);
        assertEquals(4, state[2]);
        assertEquals(26, state[3]);
    }
}
