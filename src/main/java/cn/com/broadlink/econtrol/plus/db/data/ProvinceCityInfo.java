/*
 * Maps a row of provinceCityTable through ORMLite under a generated key. myId is the place's own
 * id, and pId links a city row to its province. Because language is a column, the same myId can
 * appear in several rows, one per language, and a lookup needs both values.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.ProvinceCityInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A province, or a city of province pId (by type), cached per language with its pinyin.
 */
@DatabaseTable(tableName = "provinceCityTable", daoClass = ProvinceCityInfoDao.class)
public class ProvinceCityInfo implements Serializable {
    private static final long serialVersionUID = 740278738076384553L;

    /**
     * Database row key, which is separate from myId.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private long myId;
    /**
     * The column is named pId after the field, while its accessors are getpId and setpId.
     */
    @DatabaseField
    private long pId;
    @DatabaseField
    private int type;
    @DatabaseField
    private String name;
    @DatabaseField
    private String pinyin;
    @DatabaseField
    private String language;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMyId() {
        return myId;
    }

    public void setMyId(long myId) {
        this.myId = myId;
    }

    public long getpId() {
        return pId;
    }

    public void setpId(long pId) {
        this.pId = pId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
