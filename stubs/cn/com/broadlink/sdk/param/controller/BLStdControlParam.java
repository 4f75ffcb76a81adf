/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.param.controller.BLStdControlParam: a
 * standard control request, an action ("get" or "set") with the attributes and values of BLStdData.
 */
package cn.com.broadlink.sdk.param.controller;

import cn.com.broadlink.sdk.data.controller.BLStdData;

public class BLStdControlParam extends BLStdData {

    private String act;

    public String getAct() {
        return act;
    }

    public void setAct(String act) {
        this.act = act;
    }
}
