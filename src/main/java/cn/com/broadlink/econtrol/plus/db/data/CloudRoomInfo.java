/*
 * Maps a row of cloudRoomTable through ORMLite: a name and an int type under a key that the
 * database generates.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.CloudRoomInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A room kind offered by the cloud for new rooms.
 */
@DatabaseTable(tableName = "cloudRoomTable", daoClass = CloudRoomInfoDao.class)
public class CloudRoomInfo implements Serializable {
    private static final long serialVersionUID = 124211535120622514L;

    /**
     * Generated on create, so storing the same cloud list again with create adds new rows unless
     * the old ones are removed first.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String name;
    @DatabaseField
    private int type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
