/*
 * Maps a row of roomTable through ORMLite. The key is a roomId the caller supplies rather than one
 * the database generates. deviceAndModuleCount is carried only in memory.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A room as cached in the database, keyed by roomId. The family it belongs to is kept in
 * FamilyRoomRelation.
 */
@DatabaseTable(tableName = "roomTable", daoClass = BLRoomInfoDao.class)
public class BLRoomInfo implements Serializable {
    /**
     * Changing this value stops previously serialized rooms from being read back.
     */
    private static final long serialVersionUID = -5170318712361845320L;

    /**
     * Primary key set by the caller, so a second row with the same roomId cannot be created. A
     * changed room has to be written through update or createOrUpdate on its existing key.
     */
    @DatabaseField(id = true)
    private String roomId;
    @DatabaseField
    private String name;
    @DatabaseField
    private int orderIndex;
    @DatabaseField
    private int type;
    /** Devices and modules counted for display; not stored. */
    private int deviceAndModuleCount;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDeviceAndModuleCount() {
        return deviceAndModuleCount;
    }

    public void setDeviceAndModuleCount(int deviceAndModuleCount) {
        this.deviceAndModuleCount = deviceAndModuleCount;
    }
}
