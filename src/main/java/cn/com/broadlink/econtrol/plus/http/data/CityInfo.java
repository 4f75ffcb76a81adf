/*
 * Serializable bean pairing a numeric city id, held as a long, with the city name; both are plain
 * fields.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class CityInfo implements java.io.Serializable {

    private long cityid;
    private String city;

    public long getCityid() {
        return cityid;
    }

    public void setCityid(long cityid) {
        this.cityid = cityid;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
