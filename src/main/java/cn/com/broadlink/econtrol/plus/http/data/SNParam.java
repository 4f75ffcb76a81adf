package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The body of a product lookup by a device's serial number (the text after "sn://" on its label).
 */
public class SNParam {

    private String sn;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }
}
