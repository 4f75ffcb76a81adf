package cn.com.broadlink.econtrol.plus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One sub-unit of a device profile: its suid and the interfaces it offers, each interface name
 * with the descriptions of its values.
 */
public class BLDevSuidInfo implements Serializable {
    private static final long serialVersionUID = -1307391725660146823L;

    private String suid;
    private LinkedHashMap<String, List<BLDevProfileInftsValueInfo>> intfs = new LinkedHashMap<>();

    /**
     * The interface names, in profile order.
     */
    public List<String> getIntfsList() {
        return new ArrayList<>(intfs.keySet());
    }

    /**
     * The value descriptions of one interface; empty when the interface is not offered.
     */
    public List<BLDevProfileInftsValueInfo> getIntfValue(String intfName) {
        List<BLDevProfileInftsValueInfo> list = intfs.get(intfName);
        return list != null ? list : new ArrayList<BLDevProfileInftsValueInfo>();
    }

    public String getSuid() {
        return suid;
    }

    public void setSuid(String suid) {
        this.suid = suid;
    }

    public LinkedHashMap<String, List<BLDevProfileInftsValueInfo>> getIntfs() {
        return intfs;
    }

    public void setIntfs(LinkedHashMap<String, List<BLDevProfileInftsValueInfo>> intfs) {
        this.intfs = intfs;
    }
}
