/*
 * Groups a user's id with the list of corrected channel entries that are sent together.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel numbers a user corrected.
 */
public class StbChannelModifyParam {

    private String userid;
    /**
     * Starts empty, so entries can be added through getData; setData replaces the list without
     * copying it.
     */
    private List<StbChannelModifyInfo> data = new ArrayList<StbChannelModifyInfo>();

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public List<StbChannelModifyInfo> getData() {
        return data;
    }

    public void setData(List<StbChannelModifyInfo> data) {
        this.data = data;
    }
}
