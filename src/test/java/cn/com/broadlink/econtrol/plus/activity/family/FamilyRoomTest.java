package cn.com.broadlink.econtrol.plus.activity.family;

import static cn.com.broadlink.econtrol.plus.activity.family.FamilyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.com.broadlink.econtrol.plus.AppWalker;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.rm.RoomNameEditActivity;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;

/** Rooms: my families -> a family -> Rooms; add a room, edit the list, delete one, save. */
@RunWith(RobolectricTestRunner.class)
public class FamilyRoomTest {

    private BLFamilyInfo mFamily;

    @Before
    public void setUp() throws Exception {
        start("13800000001");
        mFamily = family("Home");
    }

    @After
    public void tearDown() {
        stop();
    }

    private List<String> dbRooms() throws Exception {
        List<String> names = new ArrayList<>();
        for (BLRoomInfo room : new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(mFamily.getFamilyId())) {
            names.add(room.getName());
        }
        return names;
    }

    private List<String> cloudRooms() {
        List<String> names = new ArrayList<>();
        JSONArray rooms = cloudFamily(mFamily.getFamilyId()).getJSONArray("roominfo");
        for (Object room : rooms) {
            names.add(((JSONObject) room).getString("name"));
        }
        return names;
    }

    @Test
    public void addedRoomIsListedAndDeletedRoomIsGone() throws Exception {
        AppWalker walker = open(FamilyRoomListActivity.class, mFamily.getFamilyId());
        assertNotNull(walker.describe(), walker.find("Kitchen"));

        walker.tap(string(R.string.str_settings_add_a_room));
        assertTrue(walker.describe(), walker.current() instanceof RoomNameEditActivity);
        type(walker, "module_name_view", "Garage");
        walker.tap(string(R.string.str_common_save));
        until(walker, () -> walker.current() instanceof FamilyRoomListActivity && walker.find("Garage") != null);
        assertTrue(walker.describe(), walker.current() instanceof FamilyRoomListActivity);
        assertNotNull(walker.describe(), walker.find("Garage"));
        assertTrue(dbRooms().contains("Garage"));
        assertTrue(cloudRooms().contains("Garage"));

        walker.tap(string(R.string.str_common_edit));
        walker.tap("delete_view").tap(string(R.string.str_common_delete));
        assertNull(walker.describe(), walker.find("Living room"));
        pause(walker).tap(string(R.string.str_common_save));
        until(walker, () -> cloudRooms().size() == 3);

        assertEquals(3, dbRooms().size());
        assertTrue(!dbRooms().contains("Living room") && dbRooms().contains("Garage"));
        assertEquals(dbRooms(), cloudRooms());
        assertNotNull(walker.find(string(R.string.str_common_edit)));
    }

    /** A device's room list -> the last row ("other rooms"): a room of a type the cloud offers. */
    @Test
    public void roomOfAnOfferedTypeIsAdded() throws Exception {
        AppWalker walker = open(CloudRoomListActivity.class, mFamily.getFamilyId());
        until(walker, () -> walker.find("Study") != null);
        walker.tap("Study");
        until(walker, () -> walker.current().isFinishing());

        assertTrue(dbRooms().contains("Study"));
        assertTrue(cloudRooms().contains("Study"));
        String roomId = shadowOf(walker.current()).getResultIntent().getStringExtra("INTENT_ID");
        assertEquals(roomId, cloudFamily(mFamily.getFamilyId()).getJSONArray("roominfo").getJSONObject(3).getString("roomid"));
    }
}
