/*
 * Holds what is needed to reach a subscribed device: its ids, mac, name, key, password, device
 * type and terminal id. LinkageInfo.insertDevInfo fills it, and LinkageInfo's parcel methods carry
 * lists of it as fastjson text, which is read and written through these accessors.
 */
package cn.com.broadlink.econtrol.plus.http.data.linkage;

/**
 * A device a linkage listens to; a sub-device is reached through its gateway (pdid).
 */
public class LinkageSubscribeDevBaseInfo {

    private String did;
    /**
     * Null for a device with no gateway; then mac, aeskey, password and terminalid are the
     * device's own rather than the gateway's.
     */
    private String pdid;
    private String pid;
    private String mac;
    private String name;
    private String aeskey;
    /**
     * A long, copied unchanged from the device record.
     */
    private long password;
    private int devtype;
    private int terminalid;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getPdid() {
        return pdid;
    }

    public void setPdid(String pdid) {
        this.pdid = pdid;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAeskey() {
        return aeskey;
    }

    public void setAeskey(String aeskey) {
        this.aeskey = aeskey;
    }

    public long getPassword() {
        return password;
    }

    public void setPassword(long password) {
        this.password = password;
    }

    public int getDevtype() {
        return devtype;
    }

    public void setDevtype(int devtype) {
        this.devtype = devtype;
    }

    public int getTerminalid() {
        return terminalid;
    }

    public void setTerminalid(int terminalid) {
        this.terminalid = terminalid;
    }
}
