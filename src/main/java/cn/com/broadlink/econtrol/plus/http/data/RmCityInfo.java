package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Names of a province and its city, as the IR service tells them by id.
 */
public class RmCityInfo implements java.io.Serializable {

    private String province;
    private String city;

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
