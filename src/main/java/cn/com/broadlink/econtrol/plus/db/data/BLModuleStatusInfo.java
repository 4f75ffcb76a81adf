/*
 * Stores, per module, which icon to show for a state value; a module's rows are told apart by
 * value.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.BLModuleStatusInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The icon a module shows for one state value (for example 1 on, 0 off).
 */
@DatabaseTable(tableName = "moduleStatusTable", daoClass = BLModuleStatusInfoDao.class)
public class BLModuleStatusInfo implements Serializable {
    private static final long serialVersionUID = 366419196863491964L;

    /**
     * Generated by the database on insert; a new object holds 0 until it is saved.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String moduleId;
    /**
     * No unique constraint covers moduleId together with value, so the same state can be stored
     * twice, and which icon is used then depends on the code reading the rows.
     */
    @DatabaseField
    private int value;
    @DatabaseField
    private String iconPath;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }
}
