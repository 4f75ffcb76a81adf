/*
 * Robolectric tests of RMModuleMoreActivity, the settings screen of an RM sub-module. Each test
 * seeds a TC switch module with tcModule and opens the screen with it under "INTENT_MODEL". It
 * then picks the room at position 1, confirms the move dialog, and taps the save text that
 * findText locates. The first test reads the result back from the local database and from the fake
 * cloud's families table. The second test sends the screen through an icon picker round trip
 * (pause and stop, a delivered result, restart and resume) before saving, and checks that the room
 * chosen beforehand is still what gets saved.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import static cn.com.broadlink.econtrol.plus.activity.rm.RmAcTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cloud.CloudState;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.view.InputTextView;

/** A wall switch remote's settings screen: renamed and moved to another room, in the cloud and here. */
@RunWith(RobolectricTestRunner.class)
public class RmModuleMoreTest {

    /** A TC wall switch module of an RM pro, with an icon and its first line named "Hall". */
    private static BLModuleInfo tcModule(BLFamilyInfo family, String id) throws Exception {
        BLDeviceInfo rm = rm(family, "RM pro");
        // The module is stored under the id the caller passes, so each test can later reload it
        // with queryForId("tc1") or queryForId("tc2").
        BLModuleInfo module = module(family, rm, id, 15, null);
        // The icon path is set and the module is written again, so the stored row carries an icon
        // before the settings screen reads it.
        module.setIconPath("switch.png");
        new BLModuleInfoDao(helper()).createOrUpdate(module);
        // This line_1_on button's name is what the screen shows in line_1_view, which the first
        // test checks is "Hall".
        BLRmButtonInfo on = new BLRmButtonInfo();
        on.setModuleId(id);
        on.setFunction("line_1_on");
        on.setName("Hall");
        new BLRmButtonInfoDao(helper()).createOrUpdateBtn(on, id);
        return module;
    }

    @Test
    public void moduleIsRenamedAndMovedToAnotherRoom() throws Exception {
        BLFamilyInfo family = start("13800000361");
        BLModuleInfo module = tcModule(family, "tc1");
        List<BLRoomInfo> rooms = new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(family.getFamilyId());
        // The move targets rooms.get(1), so the family needs at least two rooms.
        assertTrue(rooms.size() > 1);

        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", module);
        RMModuleMoreActivity more = open(RMModuleMoreActivity.class, intent);
        settle(500);
        assertEquals("Hall", ((EditText) view(more, "line_1_view")).getText().toString());

        ((InputTextView) view(more, "module_name_view")).getEditText().setText("Hall switch");
        ListView roomList = (ListView) view(more, "room_listview");
        pause();
        // Position 1 of the room list is expected to be rooms.get(1), which holds only if the list
        // shows rooms in the DAO's query order.
        roomList.performItemClick(null, 1, 1);
        settle(300);
        // The move is only kept once its confirmation dialog is accepted.
        tapInDialog(more.getString(R.string.str_device_move));
        pause();
        // Save is found by its visible text anywhere in the window, not by an id.
        RmAcTestSupport.click(findText(more.getWindow().getDecorView(), more.getString(R.string.str_common_save)));
        settle(2500);

        BLModuleInfo saved = new BLModuleInfoDao(helper()).queryForId("tc1");
        assertEquals("Hall switch", saved.getName());
        assertEquals(rooms.get(1).getRoomId(), saved.getRoomId());
        // Each entry of the family's cloud moduleinfo array is scanned for moduleid "tc1". The
        // last match wins, and the value stays null if none is found, which assertNotNull then
        // reports.
        JSONObject cloudModule = null;
        for (Object o : CloudState.<JSONObject>table("families").get(family.getFamilyId()).getJSONArray("moduleinfo")) {
            if ("tc1".equals(((JSONObject) o).getString("moduleid"))) {
                cloudModule = (JSONObject) o;
            }
        }
        assertNotNull(cloudModule);
        assertEquals("Hall switch", cloudModule.getString("name"));
        assertEquals(rooms.get(1).getRoomId(), cloudModule.getString("roomid"));
    }

    @Test
    public void theChosenRoomIsKeptAfterTheIconPickerReturns() throws Exception {
        BLFamilyInfo family = start("13800000362");
        BLModuleInfo module = tcModule(family, "tc2");
        List<BLRoomInfo> rooms = new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(family.getFamilyId());

        Intent intent = new Intent(app(), RMModuleMoreActivity.class);
        intent.putExtra("INTENT_MODEL", module);
        // buildActivity(...).setup() runs create, start and resume, and keeps the controller so
        // the lifecycle can be driven by hand below.
        org.robolectric.android.controller.ActivityController<RMModuleMoreActivity> controller =
                org.robolectric.Robolectric.buildActivity(RMModuleMoreActivity.class, intent).setup();
        settle(500);
        RMModuleMoreActivity more = controller.get();
        pause();
        ((ListView) view(more, "room_listview")).performItemClick(null, 1, 1);
        settle(300);
        tapInDialog(more.getString(R.string.str_device_move));
        tap(more, "module_icon_content");
        Intent picker = nextStarted(more);
        // The activity is paused and stopped while the picker is open, as it would be when another
        // screen covers it.
        controller.pause().stop();
        Intent picked = new Intent();
        picked.putExtra("INTENT_PHONE", "switch.png");
        // The picker's result carries the chosen icon file name under "INTENT_PHONE".
        org.robolectric.Shadows.shadowOf(more).receiveResult(picker, android.app.Activity.RESULT_OK, picked);
        // After restart and resume, the room picked before the picker opened must still be the one
        // that is saved.
        controller.restart().resume();
        settle(300);
        pause();
        RmAcTestSupport.click(findText(more.getWindow().getDecorView(), more.getString(R.string.str_common_save)));
        settle(2500);

        assertEquals(rooms.get(1).getRoomId(), new BLModuleInfoDao(helper()).queryForId("tc2").getRoomId());
    }

    /**
     * Depth-first search, in child order, for the first shown TextView (buttons included) whose
     * text equals the string exactly. isShown skips views that are hidden directly or through a
     * parent, and the method returns null when nothing matches.
     */
    private static android.view.View findText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && view.isShown() && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
