/*
 * Result of adding a linkage: the base result plus the ruleid of the added rule.
 */
package cn.com.broadlink.econtrol.plus.http.data.linkage;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

public class LinkageAddResult extends BaseResult {

    private String ruleid;

    public String getRuleid() {
        return ruleid;
    }

    public void setRuleid(String ruleid) {
        this.ruleid = ruleid;
    }
}
