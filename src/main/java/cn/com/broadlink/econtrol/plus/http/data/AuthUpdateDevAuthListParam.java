/*
 * A request object for one device: did names the device, and bizcodelist names the authorities it
 * should hold.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the whole list of authorities (bizcodes) one device holds.
 */
public class AuthUpdateDevAuthListParam {
    private String did;
    /**
     * The list starts empty, so a param with only its did set holds an empty list rather than
     * null.
     */
    private List<String> bizcodelist = new ArrayList<String>();

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public List<String> getBizcodelist() {
        return bizcodelist;
    }

    public void setBizcodelist(List<String> bizcodelist) {
        this.bizcodelist = bizcodelist;
    }
}
