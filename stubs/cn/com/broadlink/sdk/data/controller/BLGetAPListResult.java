/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.data.controller.BLGetAPListResult: the
 * Wi-Fi networks a device in AP mode sees.
 */
package cn.com.broadlink.sdk.data.controller;

import cn.com.broadlink.base.BLBaseResult;

import java.util.ArrayList;
import java.util.List;

public class BLGetAPListResult extends BLBaseResult {

    private List<BLAPInfo> list = new ArrayList<BLAPInfo>();

    public List<BLAPInfo> getList() {
        return list;
    }

    public void setList(List<BLAPInfo> list) {
        this.list = list;
    }
}
