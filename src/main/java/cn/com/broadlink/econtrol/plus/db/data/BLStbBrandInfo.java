/*
 * Maps a row of stbBrandTable through ORMLite. The row key is generated, while brandid and cityId
 * are plain columns, so the same brandid can be stored under several cityId values.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.BLStbBrandInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A set-top box provider of one city, with the pinyin used to index it.
 */
@DatabaseTable(tableName = "stbBrandTable", daoClass = BLStbBrandInfoDao.class)
public class BLStbBrandInfo implements Serializable {
    private static final long serialVersionUID = 884324469742537087L;

    /**
     * Assigned by the database on create; it is a separate value from brandid.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private long brandid;
    @DatabaseField
    private long cityId;
    @DatabaseField
    private String name;
    /**
     * Filled by the caller alongside name; nothing in this class derives it from name.
     */
    @DatabaseField
    private String pinyin;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getBrandid() {
        return brandid;
    }

    public void setBrandid(long brandid) {
        this.brandid = brandid;
    }

    public long getCityId() {
        return cityId;
    }

    public void setCityId(long cityId) {
        this.cityId = cityId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }
}
