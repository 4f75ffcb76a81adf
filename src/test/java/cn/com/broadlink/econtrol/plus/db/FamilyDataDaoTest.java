/*
 * Checks how the DAOs store and link families, rooms, modules, devices and remote buttons, against
 * a real database that DatabaseHelper builds under Robolectric. Each test writes rows through one
 * DAO and reads them back through another, so each assertion covers the link between two tables.
 * The small factory methods build unsaved rows for those writes. The cloud test instead goes
 * through BLFamilyManager: it parses a JSON family list with fastjson, saves it in one call, and
 * checks the rows each part of it lands in.
 */
package cn.com.broadlink.econtrol.plus.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.broadlink.econtrol.plus.common.app.BLFamilyManager;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLFamilyInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.UserFamilyRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;
import cn.com.broadlink.econtrol.plus.http.data.FamilyDataInfo;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The family, room, device and remote-button rules of the database that the app's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FamilyDataDaoTest {

    /**
     * Opened before each test and closed after it. Every DAO in a test is built on this one
     * helper, so they all see the same data.
     */
    private DatabaseHelper mHelper;

    @Before
    public void setUp() {
        mHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mHelper.close();
    }

    /**
     * Builds an unsaved room. The first test expects rooms read back in ascending order of this
     * index.
     */
    private static BLRoomInfo room(String id, String name, int order) {
        BLRoomInfo room = new BLRoomInfo();
        room.setRoomId(id);
        room.setName(name);
        room.setOrderIndex(order);
        return room;
    }

    /**
     * Builds an unsaved family named after its id. A null version stands for a family sent again
     * without one.
     */
    private static BLFamilyInfo family(String id, String version) {
        BLFamilyInfo family = new BLFamilyInfo();
        family.setFamilyId(id);
        family.setName("Home " + id);
        family.setVersion(version);
        return family;
    }

    private static BLDeviceInfo device(String did, String pid) {
        BLDeviceInfo device = new BLDeviceInfo();
        device.setDid(did);
        device.setPid(pid);
        device.setName("Device " + did);
        return device;
    }

    /**
     * Writes only the family-device link row; the device itself is saved separately. roomId may be
     * null, as for a device kept in a family but in no room.
     */
    private void relate(String familyId, String roomId, BLDeviceInfo device) throws Exception {
        FamilyDeviceRelation relation = new FamilyDeviceRelation();
        relation.setFamilyId(familyId);
        relation.setRoomId(roomId);
        relation.setDeviceInfo(device);
        new FamilyDeviceRelationDao(mHelper).create(relation);
    }

    @Test
    public void familyRoomsAreSavedOnceAndReadBackInOrder() throws Exception {
        BLRoomInfoDao roomDao = new BLRoomInfoDao(mHelper);
        // Two rooms for f1, then r1 again for f1, then r3 for f2. Three links are expected, not
        // four, so resending a room to the same family adds no second link.
        roomDao.createRoomList(Arrays.asList(room("r1", "Kitchen", 2), room("r2", "Bedroom", 1)), "f1");
        roomDao.createRoomList(Collections.singletonList(room("r1", "Kitchen", 2)), "f1");
        roomDao.createRoomList(Collections.singletonList(room("r3", "Office", 0)), "f2");

        FamilyRoomRelationDao relationDao = new FamilyRoomRelationDao(mHelper);
        // Read back by orderIndex, so Bedroom (1) comes before Kitchen (2).
        List<BLRoomInfo> rooms = relationDao.queryFamilyAllRoomList("f1");
        assertEquals(2, rooms.size());
        assertEquals("Bedroom", rooms.get(0).getName());
        assertEquals("Kitchen", rooms.get(1).getName());
        assertEquals(3, relationDao.queryForAll().size());
    }

    @Test
    public void deletingFamilyRemovesItsRoomsModulesAndDeviceLinksOnly() throws Exception {
        new BLRoomInfoDao(mHelper).createRoomList(Collections.singletonList(room("r1", "Kitchen", 0)), "f1");
        new BLRoomInfoDao(mHelper).createRoomList(Collections.singletonList(room("r9", "Garage", 0)), "f2");
        BLFamilyInfoDao familyDao = new BLFamilyInfoDao(mHelper);
        // Both families are tied to user u1, so after f1 is deleted the user should still list f2.
        familyDao.createFamilyList(Arrays.asList(family("f1", "1"), family("f2", "1")), "u1");
        BLDeviceInfo plug = device("d1", "00000000000000000000000011270000");
        new BLDeviceInfoDao(mHelper).insertData(Collections.singletonList(plug));
        relate("f1", "r1", plug);
        BLModuleInfo module = new BLModuleInfo();
        module.setModuleId("m1");
        module.setFamilyId("f1");
        module.setRoomId("r1");
        BLModuleInfoDao moduleDao = new BLModuleInfoDao(mHelper);
        moduleDao.createOrUpdate(module);

        // One call is expected to remove the family row, its room r1, its module m1 and its device
        // links, while f2's room and f2's user link stay.
        familyDao.deleteFamilyById("f1");

        assertNull(familyDao.queryForId("f1"));
        assertNull(new BLRoomInfoDao(mHelper).queryForId("r1"));
        assertTrue(moduleDao.queryAllModuleListByFamilyId("f1").isEmpty());
        assertTrue(new FamilyDeviceRelationDao(mHelper).queryDeviceAllListByFamilyId("f1").isEmpty());
        assertEquals(1, new FamilyRoomRelationDao(mHelper).queryFamilyAllRoomList("f2").size());
        assertEquals("f2", new UserFamilyRelationDao(mHelper).queryFamilyList("u1").get(0).getFamilyId());
    }

    @Test
    public void familyResentWithoutVersionKeepsTheStoredOne() throws Exception {
        BLFamilyInfoDao familyDao = new BLFamilyInfoDao(mHelper);
        familyDao.createFamilyList(Collections.singletonList(family("f1", "v7")), "u1");
        // The same id is sent again with a null version. The stored v7 must survive, and the user
        // keeps one family link, not two.
        familyDao.createFamilyList(Collections.singletonList(family("f1", null)), "u1");
        assertEquals("v7", familyDao.queryForId("f1").getVersion());
        assertEquals(1, new UserFamilyRelationDao(mHelper).queryFamilyList("u1").size());
    }

    @Test
    public void cloudFamilyDataIsStoredAndFoundAtStart() throws Exception {
        // A cloud reply with one family, one room and one remote module. The module's extend and
        // its device content are JSON strings nested inside the JSON, carrying the IR data and a
        // button with one code.
        String cloud = "[{\"createuser\":\"u1\",\"familyinfo\":{\"familyid\":\"f1\",\"name\":\"Home\","
                + "\"version\":\"3\",\"familylimit\":1,\"location\":{\"country\":\"GB\"}},"
                + "\"roominfo\":[{\"roomid\":\"r1\",\"name\":\"Living\",\"order\":1}],"
                + "\"moduleinfo\":[{\"moduleid\":\"m1\",\"familyid\":\"f1\",\"roomid\":\"r1\",\"name\":\"TV\","
                + "\"moduletype\":11,\"extend\":\"{\\\"irid\\\":5,\\\"brandid\\\":9}\",\"moduledev\":[{\"did\":\"d1\","
                + "\"content\":\"[{\\\"name\\\":\\\"Power\\\",\\\"function\\\":\\\"pwr\\\",\\\"codeList\\\":[{\\\"code\\\":\\\"2600aa\\\"}]}]\"}]}]}]";
        BLFamilyManager manager = BLFamilyManager.getInstance(RuntimeEnvironment.getApplication());
        // Calling init before any save shows that the database holds no family for u1 yet.
        manager.init(mHelper, "u1");
        assertFalse(manager.hasLocalFamilyData());

        // Parsed into FamilyDataInfo objects and saved in one call, which reports success.
        assertTrue(manager.createOrUpdateFamilyDate(mHelper, JSON.parseArray(cloud, FamilyDataInfo.class)));

        assertTrue(manager.hasLocalFamilyData());
        // A second init reads the stored families back. The creator u1 becomes the admin, and the
        // location object is parsed from the stored text.
        BLFamilyInfo stored = manager.init(mHelper, "u1").get(0);
        assertEquals("u1", stored.getAdminId());
        assertEquals("GB", stored.getLocationObject().getCountry());
        assertEquals("Living", new FamilyRoomRelationDao(mHelper).queryFamilyAllRoomList("f1").get(0).getName());
        BLModuleInfo module = new BLModuleInfoDao(mHelper).queryForId("m1");
        // The module's did comes from its moduledev entry, the irid from the extend string, and
        // the Power button's code from that entry's content.
        assertEquals("d1", module.getDid());
        assertEquals(5, new ModuleRelationInfoDao(mHelper).queryForId("m1").getIrid());
        assertEquals("2600aa", new BLRmButtonInfoDao(mHelper).queryBtnIrCodeListByFuncation("m1", "pwr").get(0).getCode());
    }

    @Test
    public void familyDevicesLeaveOutHmProductsAndDeletedDevices() throws Exception {
        BLDeviceInfoDao deviceDao = new BLDeviceInfoDao(mHelper);
        BLDeviceInfo plug = device("d1", "00000000000000000000000011270000");
        // This pid starts with HM, the case the family device list is expected to leave out.
        BLDeviceInfo hm = device("d2", "HM000000000000000000000000000000");
        BLDeviceInfo rm = device("d3", "00000000000000000000000012270000");
        deviceDao.insertData(Arrays.asList(plug, hm, rm));
        // d1 goes in room r1; d2 and d3 are linked to f1 with no room.
        relate("f1", "r1", plug);
        relate("f1", null, hm);
        relate("f1", null, rm);

        FamilyDeviceRelationDao relationDao = new FamilyDeviceRelationDao(mHelper);
        // There are three links but only 2 devices are expected, because the HM product d2 is left
        // out.
        assertEquals(2, relationDao.queryDeviceAllListByFamilyId("f1").size());
        // The narrower per-family list is expected to start with d3.
        assertEquals("d3", relationDao.queryDeviceListByFamilyId("f1").get(0).getDid());

        // Deleting a device is expected to remove its family link too. After it, no room is found
        // for d1 and f1 counts 1 device.
        deviceDao.deleteDevice(plug);
        assertNull(deviceDao.queryForId("d1"));
        assertNull(relationDao.queryDeviceRoom("d1"));
        assertEquals(1, relationDao.queryDeviceAllListByFamilyId("f1").size());
    }

    @Test
    public void remoteButtonsKeepTheirCodesInOrder() throws Exception {
        BLRmButtonInfo power = new BLRmButtonInfo();
        power.setName("Power");
        power.setFunction("pwr");
        // Two codes for one button, in this order; reading them back must keep 2600aa first.
        for (String code : new String[] {"2600aa", "2600bb"}) {
            BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
            codeInfo.setCode(code);
            power.getCodeList().add(codeInfo);
        }
        // Buttons are keyed by module id.
        HashMap<String, List<BLRmButtonInfo>> buttons = new HashMap<>();
        buttons.put("m1", Collections.singletonList(power));
        BLRmButtonInfoDao buttonDao = new BLRmButtonInfoDao(mHelper);
        buttonDao.create(buttons);

        List<BLRmButtonCodeInfo> codes = buttonDao.queryBtnIrCodeListByFuncation("m1", "pwr");
        assertEquals(2, codes.size());
        assertEquals("2600aa", codes.get(0).getCode());
        // A function the module has no button for gives null, not an empty list.
        assertNull(buttonDao.queryBtnIrCodeListByFuncation("m1", "mute"));
        // The module's button list carries each button's codes with it, here both of them.
        assertEquals(2, buttonDao.queryBtnlistWithCode("m1").get(0).getCodeList().size());
    }
}
