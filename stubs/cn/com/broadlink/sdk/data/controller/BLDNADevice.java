/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.data.controller.BLDNADevice: one device
 * as the SDK knows it (ids, product, name, keys from pairing, its address on the local network).
 * The did is 32 hex digits that end with the MAC; the pid is 32 hex digits that hold the device
 * type at digits 24..28.
 */
package cn.com.broadlink.sdk.data.controller;

import android.os.Parcel;
import android.os.Parcelable;


/**
 * Holds one device's ids, product, name, pairing values and local address as plain fields, and
 * carries them through an Android Parcel: writeToParcel writes all thirteen fields in a fixed
 * order, booleans as 1 or 0, and the Parcel constructor, reached through CREATOR, reads them back
 * in that same order, so a field added or moved must change in both.
 */
public class BLDNADevice implements Parcelable {

    private String did;

    private String pDid;

    private String pid;

    private String mac;

    private String name;

    private int type;

    private boolean lock;

    private long password;

    private int id;

    private String key;

    private String extend;

    private boolean newconfig;

    private String lanaddr;

    public BLDNADevice() {
    }

    protected BLDNADevice(Parcel in) {
        did = in.readString();
        pDid = in.readString();
        pid = in.readString();
        mac = in.readString();
        name = in.readString();
        type = in.readInt();
        lock = in.readInt() != 0;
        password = in.readLong();
        id = in.readInt();
        key = in.readString();
        extend = in.readString();
        newconfig = in.readInt() != 0;
        lanaddr = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(did);
        dest.writeString(pDid);
        dest.writeString(pid);
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeInt(lock ? 1 : 0);
        dest.writeLong(password);
        dest.writeInt(id);
        dest.writeString(key);
        dest.writeString(extend);
        dest.writeInt(newconfig ? 1 : 0);
        dest.writeString(lanaddr);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BLDNADevice> CREATOR = new Creator<BLDNADevice>() {
        @Override
        public BLDNADevice createFromParcel(Parcel in) {
            return new BLDNADevice(in);
        }

        @Override
        public BLDNADevice[] newArray(int size) {
            return new BLDNADevice[size];
        }
    };

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getpDid() {
        return pDid;
    }

    public void setpDid(String pDid) {
        this.pDid = pDid;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public long getPassword() {
        return password;
    }

    public void setPassword(long password) {
        this.password = password;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public boolean isNewconfig() {
        return newconfig;
    }

    public void setNewconfig(boolean newconfig) {
        this.newconfig = newconfig;
    }

    public String getLanaddr() {
        return lanaddr;
    }

    public void setLanaddr(String lanaddr) {
        this.lanaddr = lanaddr;
    }
}
