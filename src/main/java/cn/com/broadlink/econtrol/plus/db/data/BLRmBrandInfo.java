/*
 * Caches one entry of the cloud brand list in the brand table, with the cloud's ids, display
 * names, icon, ranking figures and a pinyin string, tagged with the language it was fetched in.
 * The row's own id is generated locally and is separate from brandid, so the table can hold the
 * same cloud brand once per language.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.BLRmBrandInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A remote brand (or a set-top box channel, by type) from the cloud list, cached per language with
 * the pinyin used to index it.
 */
@DatabaseTable(tableName = "rmBrandTable", daoClass = BLRmBrandInfoDao.class)
public class BLRmBrandInfo implements Serializable {
    private static final long serialVersionUID = 857686579489855265L;

    /**
     * Local primary key generated on insert; use brandid to match against cloud data.
     */
    @DatabaseField(generatedId = true)
    private long id;
    /**
     * Cloud id of the brand; it has no unique constraint, so a lookup by brandid alone can return
     * one row per cached language.
     */
    @DatabaseField
    private long brandid;
    @DatabaseField
    private String name;
    @DatabaseField
    private String brand;
    @DatabaseField
    private String model;
    @DatabaseField
    private String nickName;
    @DatabaseField
    private String icon;
    /**
     * Tells the kinds of entry apart; the values it takes are not defined in this class.
     */
    @DatabaseField
    private int type;
    @DatabaseField
    private int famousstatus;
    @DatabaseField
    private int serialnum;
    @DatabaseField
    private int channelid;
    @DatabaseField
    private int downloadnum;
    /**
     * Kept as a double, so fractional scores from the list are stored as given.
     */
    @DatabaseField
    private double averscore;
    /**
     * Stored with the row and not derived from name here, so it must be set when the row is built.
     */
    @DatabaseField
    private String pinyin;
    /**
     * Language the entry was fetched in; rows of different languages sit side by side in one
     * table, so queries need this column to avoid mixing them.
     */
    @DatabaseField
    private String language;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBrandid() {
        return brandid;
    }

    public void setBrandid(long brandid) {
        this.brandid = brandid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFamousstatus() {
        return famousstatus;
    }

    public void setFamousstatus(int famousstatus) {
        this.famousstatus = famousstatus;
    }

    public int getSerialnum() {
        return serialnum;
    }

    public void setSerialnum(int serialnum) {
        this.serialnum = serialnum;
    }

    public int getChannelid() {
        return channelid;
    }

    public void setChannelid(int channelid) {
        this.channelid = channelid;
    }

    public int getDownloadnum() {
        return downloadnum;
    }

    public void setDownloadnum(int downloadnum) {
        this.downloadnum = downloadnum;
    }

    public double getAverscore() {
        return averscore;
    }

    public void setAverscore(double averscore) {
        this.averscore = averscore;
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
