/*
 * Checks the family room screens against the local database and the simulated cloud. setUp creates
 * a family, and tearDown calls stop. Rooms are read three ways: from the database, from the cloud
 * in array order, and from the cloud sorted by each room's order field. The tests add a room,
 * delete one, reorder the list by calling the drop listener and add an offered room type. Each
 * then compares the three readings.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import static cn.com.broadlink.econtrol.plus.activity.family.FamilyTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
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

    /**
     * Room names in the order the database query returns them.
     */
    private List<String> dbRooms() throws Exception {
        List<String> names = new ArrayList<>();
        for (BLRoomInfo room : new FamilyRoomRelationDao(helper()).queryFamilyAllRoomList(mFamily.getFamilyId())) {
            names.add(room.getName());
        }
        return names;
    }

    /**
     * Room names in the cloud's array order. Comparing this list with dbRooms for equality
     * requires both to list the rooms in the same order.
     */
    private List<String> cloudRooms() {
        List<String> names = new ArrayList<>();
        JSONArray rooms = cloudFamily(mFamily.getFamilyId()).getJSONArray("roominfo");
        for (Object room : rooms) {
            names.add(((JSONObject) room).getString("name"));
        }
        return names;
    }

    /**
     * Sorts by the order field, so a saved reordering shows here even if the array order is
     * unchanged.
     */
    private List<String> cloudRoomsInOrder() {
        List<JSONObject> rooms = cloudFamily(mFamily.getFamilyId()).getJSONArray("roominfo").toJavaList(JSONObject.class);
        rooms.sort((a, b) -> a.getIntValue("order") - b.getIntValue("order"));
        List<String> names = new ArrayList<>();
        for (JSONObject room : rooms) {
            names.add(room.getString("name"));
        }
        return names;
    }

    @Test
    public void addedRoomIsListedAndDeletedRoomIsGone() throws Exception {
        AppWalker walker = open(FamilyRoomListActivity.class, mFamily.getFamilyId());
        // The new family starts with three rooms, including "Kitchen" and "Living room". Adding
        // "Garage" makes four and deleting one brings the count back to three, which the later
        // wait expects.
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
        // In edit mode the delete control is tapped and the deletion confirmed. "Living room" must
        // leave the screen before anything is saved.
        walker.tap("delete_view").tap(string(R.string.str_common_delete));
        assertNull(walker.describe(), walker.find("Living room"));
        walker.tap(string(R.string.str_common_save));
        until(walker, () -> cloudRooms().size() == 3);

        assertEquals(3, dbRooms().size());
        assertTrue(!dbRooms().contains("Living room") && dbRooms().contains("Garage"));
        assertEquals(dbRooms(), cloudRooms());
        // A visible Edit button shows the list has left edit mode after saving.
        assertNotNull(walker.find(string(R.string.str_common_edit)));
    }


    /** Edit -> drag a room to another place (the list's drop) -> Save; re-opened, the rooms keep that order. */
    @Test
    public void roomsDraggedToANewOrderAreSavedAndShownSo() throws Exception {
        List<String> order = dbRooms();
        AppWalker walker = open(FamilyRoomListActivity.class, mFamily.getFamilyId());
        walker.tap(string(R.string.str_common_edit));
        // The drag gesture itself is not simulated. Instead, the list's private drop listener is
        // read by reflection and called with drop(0, 2), as if a drag had ended there.
        Field drop = DragSortListView.class.getDeclaredField("mDropListener");
        drop.setAccessible(true);
        ((DragSortListView.DropListener) drop.get(walker.current().findViewById(R.id.room_listview))).drop(0, 2);
        pause(walker).tap(string(R.string.str_common_save));
        // Mirrors the move: the first room is removed and inserted at index 2. For example, [A, B,
        // C] becomes [B, C, A].
        order.add(2, order.remove(0));
        until(walker, () -> cloudRoomsInOrder().equals(order));
        assertEquals(order, cloudRoomsInOrder());

        // A freshly opened list must show the rows in the saved order, checked row by row.
        AppWalker again = open(FamilyRoomListActivity.class, mFamily.getFamilyId());
        ListView list = (ListView) again.current().findViewById(R.id.room_listview);
        for (int i = 0; i < order.size(); i++) {
            assertEquals(order.get(i), ((TextView) list.getChildAt(i).findViewById(R.id.room_name_view)).getText().toString());
        }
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
        // The page's result carries the new room's id. It must match the fourth cloud entry, index
        // 3, which follows the three starting rooms.
        String roomId = shadowOf(walker.current()).getResultIntent().getStringExtra("INTENT_ID");
        assertEquals(roomId, cloudFamily(mFamily.getFamilyId()).getJSONArray("roominfo").getJSONObject(3).getString("roomid"));
    }
}
