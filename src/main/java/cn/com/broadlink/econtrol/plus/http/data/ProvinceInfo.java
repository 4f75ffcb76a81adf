/*
 * Pairs a province id with its display name; ProvinceResult carries a list of these, and the id is
 * a long that reads 0 when unset.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class ProvinceInfo implements java.io.Serializable {

    private long provinceid;
    private String province;

    public long getProvinceid() {
        return provinceid;
    }

    public void setProvinceid(long provinceid) {
        this.provinceid = provinceid;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }
}
