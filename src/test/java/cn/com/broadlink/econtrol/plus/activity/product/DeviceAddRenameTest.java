/*
 * Checks the naming and room placement of added devices against the family's database. One test
 * adds a simulated hub and door sensor and sends the sensor through the rename list. The naming
 * screen's choice comes back as an activity result, and the module made for the sub-device is then
 * looked up. Another test starts the naming screen from the scan list. The last one tries a name
 * already in use, padded with spaces, and counts the modules. Each test starts from a fresh
 * signed-in user and family.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import cloud.ProductEndpoints;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

/**
 * The devices found, named and put in rooms: sub-devices a gateway added are renamed and moved
 * before their modules are made; a device found on the network is added from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddRenameTest {

    /**
     * Returns the family's room whose name equals name exactly, the first match in the DAO's
     * order; a missing room fails the test with an AssertionError instead of returning null.
     */
    private static BLRoomInfo room(BLFamilyInfo family, String name) throws Exception {
        for (BLRoomInfo room : new FamilyRoomRelationDao(DeviceAddTestSupport.helper()).queryFamilyAllRoomList(family.getFamilyId())) {
            if (room.getName().equals(name)) {
                return room;
            }
        }
        throw new AssertionError("no room " + name);
    }

    @Test
    public void aSubDeviceIsRenamedAndMovedBeforeItsModuleIsMade() throws Exception {
        BLFamilyInfo family = DeviceAddTestSupport.start("add-rename@example.com");
        BLDNADevice hub = BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_HUB, "Hub");
        // The hub joins the family through the add-module screen before the sensor is simulated
        // under it.
        DeviceAddTestSupport.addToFamily(hub);
        // The door sensor is simulated under the hub's did and then added to the hub as a
        // sub-device.
        BLDNADevice door = BLLet.Controller.addSimulatedSubDevice(hub.getDid(), ProductEndpoints.PID_DOOR_SENSOR, "Door");
        BLLet.Controller.subDevAdd(hub.getDid(), door);
        // The sensor's product info and UI script are fetched ahead; their results are not checked
        // here.
        BLProductManager.getInstance().queryProducInfo(DeviceAddTestSupport.app(), ProductEndpoints.PID_DOOR_SENSOR);
        DeviceAddTestSupport.app().mBLSDKUtils.downLoadDevUiScriptSync(ProductEndpoints.PID_DOOR_SENSOR);

        List<BLDNADevice> added = new ArrayList<>();
        added.add(door);
        Intent intent = new Intent(DeviceAddTestSupport.app(), RenameDevListActivity.class);
        // The list goes in as Serializable, with Bedroom as the room and Front door as the name,
        // the text tapped below.
        intent.putExtra("INTENT_ARRAY", (Serializable) added);
        intent.putExtra("INTENT_ROOM", room(family, "Bedroom"));
        intent.putExtra("INTENT_NAME", "Front door");
        RenameDevListActivity rename = Robolectric.buildActivity(RenameDevListActivity.class, intent).setup().get();
        // Tapping the row starts the naming screen for a result, and the request is read back from
        // the shadow.
        DeviceAddTestSupport.tapText(rename, "Front door");
        ShadowActivity.IntentForResult forResult = shadowOf(rename).getNextStartedActivityForResult();
        assertNotNull(forResult);

        // The naming screen hands back the new name and room instead of saving.
        AddModuleCommActivity edit = Robolectric.buildActivity(AddModuleCommActivity.class, forResult.intent).setup().get();
        ((EditText) edit.findViewById(R.id.name_input)).setText("Back door");
        // Kitchen is picked on the naming screen, unlike the Bedroom passed in, so the room
        // checked below must come from the result.
        DeviceAddTestSupport.tapText(edit, "Kitchen");
        edit.findViewById(R.id.done_btn).performClick();
        // Robolectric does not carry results between activities by itself, so the naming screen's
        // code and intent are passed to the rename list by hand.
        shadowOf(rename).receiveResult(forResult.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());

        // Next makes the modules; 1.5 s of idling lets the background saving finish before the
        // database is read.
        rename.findViewById(R.id.btn_next).performClick();
        DeviceAddTestSupport.idle(1500);
        List<BLModuleInfo> modules = DeviceAddTestSupport.modules(family);
        BLModuleInfo module = null;
        // The module made for the sensor is the one whose sub-device id is the door's did; if
        // several match, the last one is kept.
        for (BLModuleInfo m : modules) {
            if (door.getDid().equals(m.getSubDevId())) {
                module = m;
            }
        }
        assertNotNull(module);
        assertEquals("Back door", module.getName());
        assertEquals("Kitchen", new BLRoomInfoDao(DeviceAddTestSupport.helper()).queryForId(module.getRoomId()).getName());
    }

    @Test
    public void aDeviceFromTheListFoundIsAdded() throws Exception {
        DeviceAddTestSupport.start("add-found@example.com");
        BLDNADevice remote = BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_REMOTE, "Remote");
        ArrayList<BLDNADevice> found = new ArrayList<>();
        found.add(remote);
        Intent intent = new Intent(DeviceAddTestSupport.app(), ScanDevListActivity.class);
        // One simulated remote goes in as a parcelable list, together with the remote's product
        // info.
        intent.putParcelableArrayListExtra("INTENT_ARRAY", found);
        intent.putExtra("INTENT_OBJECT", BLProductManager.getInstance()
                .queryProducInfo(DeviceAddTestSupport.app(), ProductEndpoints.PID_REMOTE).getProductinfo());
        ScanDevListActivity list = Robolectric.buildActivity(ScanDevListActivity.class, intent).setup().get();
        // The row is found by the text RM Pro shown for the remote.
        DeviceAddTestSupport.tapText(list, "RM Pro");
        DeviceAddTestSupport.idle(1500);
        // The naming screen is expected to have been started, with the chosen device under
        // INTENT_DEVICE.
        Intent next = DeviceAddTestSupport.nextStarted();
        assertEquals(AddModuleCommActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(remote.getDid(), ((BLDNADevice) next.getParcelableExtra("INTENT_DEVICE")).getDid());
    }

    @Test
    public void aNameTakenInTheRoomIsRefusedWithSpacesAroundIt() throws Exception {
        BLFamilyInfo family = DeviceAddTestSupport.start("add-spaces@example.com");
        DeviceAddTestSupport.addToFamily(BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_REMOTE, "Remote"));
        // The family's only module is the remote added just above, and its saved name is the one
        // to collide with.
        String taken = DeviceAddTestSupport.modules(family).get(0).getName();
        Intent intent = new Intent(DeviceAddTestSupport.app(), AddModuleCommActivity.class);
        // A second remote is named on the add-module screen directly.
        intent.putExtra("INTENT_DEVICE", BLLet.Controller.addSimulatedDevice(ProductEndpoints.PID_REMOTE, "Remote 2"));
        intent.putExtra("INTENT_MODEL", BLProductManager.getInstance()
                .queryProducInfo(DeviceAddTestSupport.app(), ProductEndpoints.PID_REMOTE).getProductinfo());
        AddModuleCommActivity add = Robolectric.buildActivity(AddModuleCommActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.name_input)).setText(" " + taken + " ");
        // Done is pressed with the taken name wrapped in spaces; after 1.5 s the family must still
        // hold one module.
        add.findViewById(R.id.done_btn).performClick();
        DeviceAddTestSupport.idle(1500);
        // The name is saved trimmed, so the room would hold it twice.
        assertEquals(1, DeviceAddTestSupport.modules(family).size());
    }
}
