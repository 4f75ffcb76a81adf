/*
 * Holds a cached device row and turns it into the SDK's device object when a call needs one. Every
 * field except timeDiff is a column of the device table; cloneBLDNADevice copies the identity,
 * key, password, lock and extend fields across but leaves subDevice and timeDiff behind.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A device of the family as cached in the database, keyed by did. A sub-device keeps its
 * gateway's did in pdid.
 */
@DatabaseTable(tableName = "deviceTable", daoClass = BLDeviceInfoDao.class)
public class BLDeviceInfo implements Serializable {
    private static final long serialVersionUID = 3921774018763492250L;

    /**
     * Primary key, so each did names at most one row; the DAO's createOrUpdate relies on this to
     * overwrite a device instead of duplicating it.
     */
    @DatabaseField(id = true)
    private String did;
    /**
     * May be null; it is copied to the SDK object unchanged.
     */
    @DatabaseField(canBeNull = true)
    private String pdid;
    @DatabaseField
    private String pid;
    @DatabaseField
    private String name;
    @DatabaseField
    private String mac;
    @DatabaseField
    private int deviceType;
    @DatabaseField
    private int terminalId;
    @DatabaseField
    private String key;
    @DatabaseField
    private long password;
    @DatabaseField
    private boolean lock;
    @DatabaseField
    private int subDevice;
    @DatabaseField
    private String extend;
    /** Device clock minus phone clock, in milliseconds; measured at run time, not stored. */
    private long timeDiff;

    /**
     * A new SDK device object carrying this device's identity, for handing to the SDK.
     */
    public BLDNADevice cloneBLDNADevice() {
        // A fresh SDK object is built on every call, so changes made to it later don't reach this
        // object or the database.
        BLDNADevice device = new BLDNADevice();
        device.setDid(did);
        device.setpDid(pdid);
        device.setPid(pid);
        device.setName(name);
        device.setMac(mac);
        // deviceType becomes the SDK's type and terminalId becomes its id; the names differ on the
        // two sides, so keep this pairing when adding fields.
        device.setType(deviceType);
        device.setId(terminalId);
        device.setKey(key);
        device.setPassword(password);
        device.setLock(lock);
        // subDevice has no setter call here and timeDiff stays with this object, so neither is
        // carried into the SDK copy.
        device.setExtend(extend);
        return device;
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public int getSubDevice() {
        return subDevice;
    }

    public void setSubDevice(int subDevice) {
        this.subDevice = subDevice;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public long getTimeDiff() {
        return timeDiff;
    }

    /**
     * This changes the value only in memory; saving the row through the DAO does not write it.
     */
    public void setTimeDiff(long timeDiff) {
        this.timeDiff = timeDiff;
    }
}
