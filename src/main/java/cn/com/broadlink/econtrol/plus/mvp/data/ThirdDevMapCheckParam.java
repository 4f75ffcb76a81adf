/*
 * Plain request holder pairing a device type with a product serial id; it has no logic, and both
 * fields stay null until set.
 */
package cn.com.broadlink.econtrol.plus.mvp.data;

public class ThirdDevMapCheckParam {
    private String devtype;
    private String productserialid;

    public String getDevtype() {
        return devtype;
    }

    public void setDevtype(String devtype) {
        this.devtype = devtype;
    }

    public String getProductserialid() {
        return productserialid;
    }

    public void setProductserialid(String productserialid) {
        this.productserialid = productserialid;
    }
}
