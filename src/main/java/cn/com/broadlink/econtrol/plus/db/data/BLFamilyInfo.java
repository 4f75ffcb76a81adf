/*
 * Caches one family's details as a database row and adds two helpers on top of the plain
 * accessors. pasteFamily refreshes an existing object from a newer copy field by field, so
 * references held elsewhere stay valid, and getLocationObject turns the stored JSON text back into
 * a FamilyLocation with fastjson. The address parts and coordinates are separate columns next to
 * that JSON text, and pasteFamily copies both.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.BLFamilyInfoDao;
import cn.com.broadlink.econtrol.plus.http.data.FamilyLocation;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A family as cached in the database, keyed by familyId. The location is kept as the JSON text
 * of a FamilyLocation.
 */
@DatabaseTable(tableName = "familyTable", daoClass = BLFamilyInfoDao.class)
public class BLFamilyInfo implements Serializable {
    private static final long serialVersionUID = 6624418310750412265L;
    /**
     * Primary key: a familyId can be stored only once, and changing it on a loaded object makes
     * the next update address a different row.
     */
    @DatabaseField(id = true)
    private String familyId;
    /**
     * Both getVersion and getFamilyVersion return this field, so setting it changes what either
     * reports.
     */
    @DatabaseField
    private String version;
    @DatabaseField
    private String name;
    @DatabaseField
    private String description;
    @DatabaseField
    private String iconPath;
    @DatabaseField
    private String adminId;
    @DatabaseField
    private int permissions;
    @DatabaseField
    private int orderIndex;
    @DatabaseField
    private String address;
    @DatabaseField
    private String postcode;
    /**
     * Doubles default to 0.0, so a family saved without coordinates reads back as 0,0 rather than
     * as missing.
     */
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    @DatabaseField
    private String country;
    @DatabaseField
    private String province;
    @DatabaseField
    private String city;
    @DatabaseField
    private String area;
    /**
     * JSON text of a FamilyLocation; getLocationObject parses it on every call, so repeated calls
     * return separate objects.
     */
    @DatabaseField
    private String location;

    /**
     * Copies every stored value of the other family into this one, so objects held elsewhere see
     * the new values.
     */
    public void pasteFamily(BLFamilyInfo info) {
        // familyId is copied too, so after pasting, this object stands for the other family's row
        // even if the ids differed before.
        this.familyId = info.familyId;
        this.version = info.version;
        this.name = info.name;
        this.description = info.description;
        this.iconPath = info.iconPath;
        this.adminId = info.adminId;
        this.permissions = info.permissions;
        this.orderIndex = info.orderIndex;
        this.address = info.address;
        this.postcode = info.postcode;
        this.latitude = info.latitude;
        this.longitude = info.longitude;
        this.country = info.country;
        this.province = info.province;
        this.city = info.city;
        this.area = info.area;
        // Only instance fields are copied; the argument must not be null, because each line reads
        // its fields directly.
        this.location = info.location;
    }

    /**
     * The stored location parsed into a FamilyLocation, or null when none is stored.
     */
    public FamilyLocation getLocationObject() {
        // An empty string is treated like null, so a cleared location gives null without calling
        // the parser; for example, "" returns null here.
        if (location == null || location.length() == 0) {
            return null;
        }
        // fastjson throws on text that is not valid JSON, so a damaged column shows up as an
        // exception from this getter rather than as null.
        return JSON.parseObject(location, FamilyLocation.class);
    }

    /**
     * The family's data version, the same value as getVersion.
     */
    public String getFamilyVersion() {
        return version;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
