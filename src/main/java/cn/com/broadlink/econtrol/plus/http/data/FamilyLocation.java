package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A family's region as codes from the country data: country, then province and city when known.
 */
public class FamilyLocation {
    private String country;
    private String province;
    private String city;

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
