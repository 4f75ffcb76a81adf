package cn.com.broadlink.econtrol.plus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A product profile as parsed from its JSON text (field names are the JSON keys):
 * srvs - the services, each "first.protocol.category" (see BLDevSrvConstans);
 * suids - the sub-units with their interfaces; groups - appliance param groups;
 * protocol - for a gateway, the sub-device protocols it takes; limits - per interface, limit
 * values such as the most timers; issubdev, wificonfigtype, scan2add - how the product is added.
 */
public class BLDevProfileInfo implements Serializable {
    private static final long serialVersionUID = -4417300787043964071L;

    private List<String> srvs = new ArrayList<>();
    private List<BLDevSuidInfo> suids = new ArrayList<>();
    private List<BLDevParamsGroupInfo> groups = new ArrayList<>();
    private List<String> protocol = new ArrayList<>();
    private HashMap<String, List<Integer>> limits = new HashMap<>();
    private int issubdev;
    private int wificonfigtype;
    private int scan2add;
    /** Prefix of the SSID of the Wi-Fi the device opens for AP configuration (none: the default). */
    private String apprefix;

    /**
     * The limit values of one interface, or null when the profile sets none.
     */
    public List<Integer> getLimitValue(String intfName) {
        List<Integer> values = limits.get(intfName);
        return (values == null || values.isEmpty()) ? null : values;
    }

    public List<String> getSrvs() {
        return srvs;
    }

    public void setSrvs(List<String> srvs) {
        this.srvs = srvs;
    }

    public List<BLDevSuidInfo> getSuids() {
        return suids;
    }

    public void setSuids(List<BLDevSuidInfo> suids) {
        this.suids = suids;
    }

    public List<BLDevParamsGroupInfo> getGroups() {
        return groups;
    }

    public void setGroups(List<BLDevParamsGroupInfo> groups) {
        this.groups = groups;
    }

    public List<String> getProtocol() {
        return protocol;
    }

    public void setProtocol(List<String> protocol) {
        this.protocol = protocol;
    }

    public HashMap<String, List<Integer>> getLimits() {
        return limits;
    }

    public void setLimits(HashMap<String, List<Integer>> limits) {
        this.limits = limits;
    }

    public int getIssubdev() {
        return issubdev;
    }

    public void setIssubdev(int issubdev) {
        this.issubdev = issubdev;
    }

    public int getWificonfigtype() {
        return wificonfigtype;
    }

    public void setWificonfigtype(int wificonfigtype) {
        this.wificonfigtype = wificonfigtype;
    }

    public int getScan2add() {
        return scan2add;
    }

    public void setScan2add(int scan2add) {
        this.scan2add = scan2add;
    }

    public String getApprefix() {
        return apprefix;
    }

    public void setApprefix(String apprefix) {
        this.apprefix = apprefix;
    }
}
