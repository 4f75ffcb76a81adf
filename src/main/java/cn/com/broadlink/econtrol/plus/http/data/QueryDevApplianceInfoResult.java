package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.data.BLDevApplianceInfo;

import java.util.List;

/**
 * The appliances a device group can stand for (a socket's lamp, fan, heater...).
 */
public class QueryDevApplianceInfoResult extends BaseResult {

    private List<BLDevApplianceInfo> loadlist;

    public List<BLDevApplianceInfo> getLoadlist() {
        return loadlist;
    }

    public void setLoadlist(List<BLDevApplianceInfo> loadlist) {
        this.loadlist = loadlist;
    }
}
