/*
 * Maps a row of homeSettingTable through ORMLite: a family, an optional room, a device id and an
 * int type, under a generated key.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.HomeSettingInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The device chosen for one home page setting (by type) of a family, or of one of its rooms.
 */
@DatabaseTable(tableName = "homeSettingTable", daoClass = HomeSettingInfoDao.class)
public class HomeSettingInfo implements Serializable {
    private static final long serialVersionUID = 507913811167460918L;

    /**
     * Generated by the database on create; it is zero until then.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String familyId;
    /**
     * Null for a setting of the family as a whole rather than of one of its rooms.
     */
    @DatabaseField(canBeNull = true)
    private String roomId;
    @DatabaseField
    private String did;
    @DatabaseField
    private int type;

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

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
