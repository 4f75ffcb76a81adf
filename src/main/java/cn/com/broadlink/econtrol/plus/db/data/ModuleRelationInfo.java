/*
 * Maps a row of moduleRelationTable through ORMLite. There is one row per remote module, because
 * moduleId is the primary key. The numeric ids are primitive longs, so any match that never set
 * one reads back as zero rather than null. The code set, the brand and the set-top box location
 * are all flat columns on the same row.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * What a remote module was matched to: its IR code set (irid, codeUrl), brand and source, for a
 * set-top box the province, city and provider, and the id of a related module (relationId).
 * The cloud keeps it as the JSON of the module's extend.
 */
@DatabaseTable(tableName = "moduleRelationTable", daoClass = ModuleRelationInfoDao.class)
public class ModuleRelationInfo implements Serializable {
    /**
     * Changing this value stops previously serialized relations from being read back.
     */
    private static final long serialVersionUID = 321693860336007467L;

    /**
     * Supplied by the caller. A module's relation is replaced through update or createOrUpdate,
     * not by a second create.
     */
    @DatabaseField(id = true)
    private String moduleId;
    /**
     * Another module's id as a string; it is null when none was set.
     */
    @DatabaseField
    private String relationId;
    @DatabaseField
    private String pid;
    @DatabaseField
    private long irid;
    @DatabaseField
    private long brandid;
    @DatabaseField
    private String irsource;
    /**
     * Kept as a plain string column; nothing here checks its form.
     */
    @DatabaseField
    private String codeUrl;
    @DatabaseField
    private long provinceid;
    @DatabaseField
    private long cityid;
    @DatabaseField
    private long providerid;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getRelationId() {
        return relationId;
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public long getIrid() {
        return irid;
    }

    public void setIrid(long irid) {
        this.irid = irid;
    }

    public long getBrandid() {
        return brandid;
    }

    public void setBrandid(long brandid) {
        this.brandid = brandid;
    }

    public String getIrsource() {
        return irsource;
    }

    public void setIrsource(String irsource) {
        this.irsource = irsource;
    }

    public String getCodeUrl() {
        return codeUrl;
    }

    public void setCodeUrl(String codeUrl) {
        this.codeUrl = codeUrl;
    }

    public long getProvinceid() {
        return provinceid;
    }

    public void setProvinceid(long provinceid) {
        this.provinceid = provinceid;
    }

    public long getCityid() {
        return cityid;
    }

    public void setCityid(long cityid) {
        this.cityid = cityid;
    }

    public long getProviderid() {
        return providerid;
    }

    public void setProviderid(long providerid) {
        this.providerid = providerid;
    }
}
