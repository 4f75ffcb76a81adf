/*
 * Stores one participant of a module as a row of the module device table: the module it belongs
 * to, the device did with an optional sdid, the device-side module id, and its place in the
 * module's order.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One device (or, for a scene, one device module) taking part in a module, in the module's order.
 */
@DatabaseTable(tableName = "moduleDevTable", daoClass = BLModuleDevTableDao.class)
public class BLModuleDevInfo implements Serializable {
    private static final long serialVersionUID = 566182534279975656L;

    /**
     * Generated on insert, so leave it 0 on new objects; it is an int, while the other generated
     * ids in this package are long.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String moduleId;
    @DatabaseField
    private String did;
    /**
     * A nullable column; rows without it still carry did.
     */
    @DatabaseField(canBeNull = true)
    private String sdid;
    @DatabaseField
    private String devModuleId;
    /**
     * Sort key within moduleId; nothing prevents two rows from sharing a value.
     */
    @DatabaseField
    private int orderIndex;
    @DatabaseField
    private String extend;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getSdid() {
        return sdid;
    }

    public void setSdid(String sdid) {
        this.sdid = sdid;
    }

    public String getDevModuleId() {
        return devModuleId;
    }

    public void setDevModuleId(String devModuleId) {
        this.devModuleId = devModuleId;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
