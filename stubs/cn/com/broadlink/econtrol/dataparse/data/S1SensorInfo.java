/*
 * Stand-in for a data class of the maker's protocol library (cn.com.broadlink.econtrol.dataparse):
 * written from the app's callers; BLNetWorkDataParser reads and writes it in the frame layout
 * described at the top of that class.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One sensor paired with the security kit's hub: its slot on the hub, its name (UTF-8 bytes as
 * the hub keeps it), the ids that identify its product, whether the hub watches it (protect),
 * and its sub-sensors.
 */
public class S1SensorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long              index;

    private byte[]            name;

    private long              vendor_id;

    private long              product_id;

    private long              device_id;

    private int               protect;

    private long              private_key;

    private int               alarm;

    private List<S1SubSensorInfo> sub = new ArrayList<S1SubSensorInfo>();

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public byte[] getName() {
        return name;
    }

    public void setName(byte[] name) {
        this.name = name;
    }

    public long getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(long vendor_id) {
        this.vendor_id = vendor_id;
    }

    public long getProduct_id() {
        return product_id;
    }

    public void setProduct_id(long product_id) {
        this.product_id = product_id;
    }

    public long getDevice_id() {
        return device_id;
    }

    public void setDevice_id(long device_id) {
        this.device_id = device_id;
    }

    public int getProtect() {
        return protect;
    }

    public void setProtect(int protect) {
        this.protect = protect;
    }

    public long getPrivate_key() {
        return private_key;
    }

    public void setPrivate_key(long private_key) {
        this.private_key = private_key;
    }

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public List<S1SubSensorInfo> getSub() {
        return sub;
    }

    public void setSub(List<S1SubSensorInfo> sub) {
        this.sub = sub;
    }
}
