/*
 * Row in familyRoomRelationTable that links a room, stored as a foreign BLRoomInfo in the roomId
 * column, to a family id string. id is generated on insert.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "familyRoomRelationTable", daoClass = FamilyRoomRelationDao.class)
public class FamilyRoomRelation {

    @DatabaseField(generatedId = true)
    private long id;
    /**
     * Without auto-refresh, a loaded row's roomInfo carries only its key value until it is
     * refreshed.
     */
    @DatabaseField(columnName = "roomId", foreign = true)
    private BLRoomInfo roomInfo;
    @DatabaseField
    private String familyId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public BLRoomInfo getRoomInfo() {
        return roomInfo;
    }

    public void setRoomInfo(BLRoomInfo roomInfo) {
        this.roomInfo = roomInfo;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

}
