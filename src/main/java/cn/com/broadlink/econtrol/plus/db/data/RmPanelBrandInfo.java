/*
 * Maps a row of rmPanelBrandTable through ORMLite and also implements Parcelable, so a brand can
 * travel in an Intent or Bundle. The Parcel constructor and writeToParcel must stay in step: each
 * field is written and read in the same order and with the same type. CREATOR is what the platform
 * calls to rebuild instances from a Parcel.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.broadlink.econtrol.plus.db.dao.RmPanelBrandInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A panel remote brand of one product category, cached per language with its pinyin.
 */
@DatabaseTable(tableName = "rmPanelBrandTable", daoClass = RmPanelBrandInfoDao.class)
public class RmPanelBrandInfo implements Parcelable {
    /**
     * Generated on create. It also travels through the Parcel, so a rebuilt copy still refers to
     * its row.
     */
    @DatabaseField(generatedId = true)
    private long id;
    @DatabaseField
    private String categoryId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String brand;
    @DatabaseField
    private String model;
    @DatabaseField
    private String nickName;
    @DatabaseField
    private int downloadnum;
    @DatabaseField
    private double averscore;
    @DatabaseField
    private String pinyin;
    @DatabaseField
    private String language;

    /**
     * ORMLite builds rows through a no-argument constructor. Declaring the Parcel constructor
     * removes Java's default one, so this constructor must stay.
     */
    public RmPanelBrandInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Adding a field means adding
     * it at the same position in both methods; otherwise every later field is read from the wrong
     * bytes.
     */
    protected RmPanelBrandInfo(Parcel in) {
        this.id = in.readLong();
        this.categoryId = in.readString();
        this.name = in.readString();
        this.brand = in.readString();
        this.model = in.readString();
        this.nickName = in.readString();
        this.downloadnum = in.readInt();
        this.averscore = in.readDouble();
        this.pinyin = in.readString();
        this.language = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.categoryId);
        dest.writeString(this.name);
        dest.writeString(this.brand);
        dest.writeString(this.model);
        dest.writeString(this.nickName);
        dest.writeInt(this.downloadnum);
        dest.writeDouble(this.averscore);
        dest.writeString(this.pinyin);
        // writeString accepts null and readString returns it, so null strings survive the round
        // trip, while the int and double fields always come back as numbers.
        dest.writeString(this.language);
    }

    @Override
    public int describeContents() {
        // Zero because the Parcel holds no file descriptors.
        return 0;
    }

    /**
     * Must be public, static and named CREATOR for the platform to find it when unparcelling.
     */
    public static final Creator<RmPanelBrandInfo> CREATOR = new Creator<RmPanelBrandInfo>() {
        @Override
        public RmPanelBrandInfo createFromParcel(Parcel source) {
            return new RmPanelBrandInfo(source);
        }

        @Override
        public RmPanelBrandInfo[] newArray(int size) {
            // Used for arrays of brands; every slot starts null.
            return new RmPanelBrandInfo[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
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
