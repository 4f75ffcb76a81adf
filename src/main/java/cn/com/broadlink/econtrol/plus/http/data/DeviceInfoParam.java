/*
 * Describes one device within a family: its place (family and room), its identity (did, sdid, mac,
 * pid), its display name, the connection data an SDK device object carries (aeskey, devtype,
 * terminalid, password, lock, extend) and a count of sub-devices. It can be built empty and filled
 * by setters, or filled in one step from a BLDNADevice. That constructor copies every field except
 * familyid, roomid and subdevicenum, which stay null or 0 and must be set afterwards.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.sdk.data.controller.BLDNADevice;

public class DeviceInfoParam {

    private String familyid;
    private String roomid;
    private String did;
    private String sdid;
    private String mac;
    private String pid;
    private String name;
    private String aeskey;
    private int devtype;
    private int terminalid;
    private long password;
    private boolean lock;
    private String extend;
    private int subdevicenum;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getSdid() {
        return sdid;
    }

    public void setSdid(String sdid) {
        this.sdid = sdid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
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

    public long getPassword() {
        return password;
    }

    public void setPassword(long password) {
        this.password = password;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

   public DeviceInfoParam() {
   }

   /** A sub-device (one with a parent did) is kept under its gateway: did is the gateway's, sdid its own. */
   public DeviceInfoParam(BLDNADevice device) {
       // The null test comes first, so length() is never called on null; a parent did of length
       // zero counts the same as having no parent.
       boolean sub = device.getpDid() != null && device.getpDid().length() > 0;
       this.did = sub ? device.getpDid() : device.getDid();
       // For a top-level device sdid stays null instead of repeating the device's own did.
       this.sdid = sub ? device.getDid() : null;
       this.mac = device.getMac();
       this.pid = device.getPid();
       this.name = device.getName();
       this.aeskey = device.getKey();
       this.devtype = device.getType();
       // terminalid takes the SDK object's getId(), not any did.
       this.terminalid = device.getId();
       this.password = device.getPassword();
       this.lock = device.isLock();
       this.extend = device.getExtend();
   }

    /**
     * The BLDNADevice constructor does not set this, so it stays 0 there.
     */
    public int getSubdevicenum() {
        return subdevicenum;
    }

    public void setSubdevicenum(int subdevicenum) {
        this.subdevicenum = subdevicenum;
    }
}
