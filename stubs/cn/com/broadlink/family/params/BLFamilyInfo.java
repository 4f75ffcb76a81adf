/*
 * Stand-in for the maker's family SDK (not the real one): a family's base info, as the cloud keeps it.
 */
package cn.com.broadlink.family.params;

public class BLFamilyInfo {
    private String familyid;
    private String version;
    private String name;
    private String icon;
    private String description;
    private int familylimit;
    private String country;
    private String province;
    private String city;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getFamilylimit() {
        return familylimit;
    }

    public void setFamilylimit(int familylimit) {
        this.familylimit = familylimit;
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
}
