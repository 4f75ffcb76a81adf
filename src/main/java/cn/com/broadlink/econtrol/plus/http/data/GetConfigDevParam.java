package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

/**
 * Asks which of these devices and sub-devices are already in a family.
 */
public class GetConfigDevParam {

    private List<String> dids;

    private List<String> sdids;

    public List<String> getDids() {
        return dids;
    }

    public void setDids(List<String> dids) {
        this.dids = dids;
    }

    public List<String> getSdids() {
        return sdids;
    }

    public void setSdids(List<String> sdids) {
        this.sdids = sdids;
    }
}
