/*
 * Checks that moving a family's device to another room updates both the cloud and the local
 * database. setUp creates a family with one device, and tearDown calls stop. The test opens
 * EditDevRoomActivity with the device and its current room, saves a new room and waits for the
 * page to finish. It then compares the cloud record's roomid and the local relation table with
 * that room.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import static cn.com.broadlink.econtrol.plus.activity.family.FamilyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;

/** A family's devices: moving one to another room (device settings -> room). */
@RunWith(RobolectricTestRunner.class)
public class FamilyDeviceTest {

    /**
     * Must match the id the device was created with in setUp, because the test loads the device
     * back from the local database by this id.
     */
    private static final String DID = "00000000000000000000b4430d000001";

    private BLFamilyInfo mFamily;

    @Before
    public void setUp() {
        start("13800000001");
        mFamily = family("Home");
        device(mFamily, DID, "Desk plug");
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Looks a room up by name among the family's rooms in the local database. A missing name
     * throws an AssertionError naming the room, so the test fails clearly instead of with a null
     * reference.
     */
    private BLRoomInfo room(String name) throws Exception {
        for (BLRoomInfo room : new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(mFamily.getFamilyId())) {
            if (room.getName().equals(name)) {
                return room;
            }
        }
        throw new AssertionError("no room " + name);
    }

    @Test
    public void deviceMovesToTheChosenRoom() throws Exception {
        // Both extras come from the local database: the device record and its current room,
        // "Living room".
        BLDeviceInfo device = new BLDeviceInfoDao(helper()).queryForId(DID);
        Intent intent = new Intent(app(), EditDevRoomActivity.class);
        intent.putExtra("INTENT_ROOM", room("Living room"));
        intent.putExtra("INTENT_DEVICE", device);
        AppWalker walker = new AppWalker().open(EditDevRoomActivity.class, intent).settle(500);

        walker.tap("Kitchen").tap(string(R.string.str_common_save));
        // The page finishing marks the end of the save.
        until(walker, () -> walker.current().isFinishing());

        // The room id is read after the save. The family's single device must carry it in the
        // cloud, and the local relations must list exactly one device in that room.
        String kitchen = room("Kitchen").getRoomId();
        JSONObject dev = cloudFamily(mFamily.getFamilyId()).getJSONArray("devinfo").getJSONObject(0);
        assertEquals(kitchen, dev.getString("roomid"));
        assertEquals(1, new FamilyDeviceRelationDao(helper()).queryDeviceListByRoomId(kitchen).size());
        assertTrue(walker.describe(), walker.current().isFinishing());
    }

}
