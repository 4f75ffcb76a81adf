package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The getter returns the live list, so adding to it changes this param directly.
 */
public class AuthUpdateAuthDevListParam {
    private String bizcode;
    private List<String> didlist = new ArrayList<String>();

    /**
     * @return the bizcode
     */
    public String getBizcode() {
        return bizcode;
    }

    /**
     * @param bizcode the bizcode to set
     */
    public void setBizcode(String bizcode) {
        this.bizcode = bizcode;
    }

    /**
     * @return the didlist
     */
    public List<String> getDidlist() {
        return didlist;
    }

    /**
     * @param didlist the didlist to set
     */
    public void setDidlist(List<String> didlist) {
        this.didlist = didlist;
    }
}
