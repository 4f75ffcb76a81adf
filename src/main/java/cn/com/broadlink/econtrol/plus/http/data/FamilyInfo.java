/*
 * Holds a family's full record. It covers identity and display data (familyid, name, description,
 * icon, version, order, familylimit), postal data (mailaddress, postcode), coordinates as doubles,
 * and the region stored twice: as four flat strings and as a nested FamilyLocation. Each field is
 * a bare value with a getter and setter, and nothing keeps the two region forms in step, so code
 * that changes country, province or city in one must change the other itself. Numbers default to
 * 0, so an unset latitude and longitude read as 0.0, 0.0 and cannot be told apart from a real
 * point there.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class FamilyInfo {

    private String familyid;
    private String name;
    private String description;
    private String icon;
    private String version;
    private int order;
    private int familylimit;
    private String mailaddress;
    private String postcode;
    private double latitude;
    private double longitude;
    private String country;
    private String province;
    private String city;
    /**
     * area has no counterpart in FamilyLocation, which stops at city.
     */
    private String area;
    /**
     * Null until set, even when the flat region strings are filled, so check it before use.
     */
    private FamilyLocation location;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getFamilylimit() {
        return familylimit;
    }

    public void setFamilylimit(int familylimit) {
        this.familylimit = familylimit;
    }

    public String getMailaddress() {
        return mailaddress;
    }

    public void setMailaddress(String mailaddress) {
        this.mailaddress = mailaddress;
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

    public FamilyLocation getLocation() {
        return location;
    }

    public void setLocation(FamilyLocation location) {
        this.location = location;
    }
}
