/*
 * Row in familyDeviceRelationTable that links a family id, and optionally a room id, to a device.
 * The device is kept as a foreign BLDeviceInfo in the did column, and id is generated on insert.
 * Unlike most of the record classes here, this one is not Serializable.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "familyDeviceRelationTable", daoClass = FamilyDeviceRelationDao.class)
public class FamilyDeviceRelation {

    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String familyId;
    @DatabaseField(canBeNull = true)
    private String roomId;
    /**
     * Plain foreign field without auto-refresh, so on a row loaded from a query deviceInfo holds
     * only its key value until it is refreshed through the device DAO.
     */
    @DatabaseField(columnName = "did", foreign = true)
    private BLDeviceInfo deviceInfo;
    @DatabaseField
    private String sdid;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public BLDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(BLDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getSdid() {
        return sdid;
    }

    public void setSdid(String sdid) {
        this.sdid = sdid;
    }
}
