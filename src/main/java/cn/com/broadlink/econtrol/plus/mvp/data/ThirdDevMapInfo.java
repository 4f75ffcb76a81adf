/*
 * Plain holder for one product mapping entry: device type, MAC, product serial id and an integer
 * check status, with only getters and setters.
 */
package cn.com.broadlink.econtrol.plus.mvp.data;

public class ThirdDevMapInfo {

    private String devtype;
    /**
     * A primitive int, so it reads 0 until set; the meaning of each value is left to the code that
     * fills it.
     */
    private int    checkstatus;
    private String mac;
    /**
     * ThirdDevValidityCheckModel.getSerialidMapInfo takes a value of this kind to pick an entry
     * out of a list.
     */
    private String productserialid;

    public String getDevtype() {
        return devtype;
    }

    public void setDevtype(String devtype) {
        this.devtype = devtype;
    }

    public int getCheckstatus() {
        return checkstatus;
    }

    public void setCheckstatus(int checkstatus) {
        this.checkstatus = checkstatus;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getProductserialid() {
        return productserialid;
    }

    public void setProductserialid(String productserialid) {
        this.productserialid = productserialid;
    }
}
