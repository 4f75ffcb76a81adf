/*
 * Serializable holder for one camera linkage rule; every member is a plain getter and setter pair
 * with no validation, so ranges and consistency between fields are left to the code that fills and
 * sends the rule.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * One linkage rule kept in a camera: when its trigger (main class, sub class, value) fires inside
 * the daily time window, the camera sends the stored control data to the device of the mac. The
 * interval is the cooling time in seconds, 0 when off. A new rule covers the whole day.
 */
public class CameraIFTTT implements Serializable {

    /**
     * Pinning the version stops Java serialization from deriving one from the class shape, so
     * adding a field does not by itself stop older serialized rules from being read back.
     */
    private static final long serialVersionUID = 1L;

    private String mac;
    private int index;
    private int terminalId;
    private String aesKey;
    private int interval;
    private int startHour;
    private int startMin;
    /**
     * With the start fields left at their default of 0, these defaults give a window of 00:00
     * through 23:59; nothing here checks that hours stay in 0..23, that minutes stay in 0..59, or
     * that the start comes before the end.
     */
    private int endHour = 23;
    private int endMin = 59;
    private int mainClass;
    private int subClass;
    private int value;
    private int deviceType;
    private String cmd;
    private int msgType;
    /**
     * The getter and setter pass this same array rather than a copy, so changing the array after
     * setData, or through getData, changes the stored rule.
     */
    private byte[] data;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMin() {
        return startMin;
    }

    public void setStartMin(int startMin) {
        this.startMin = startMin;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMin() {
        return endMin;
    }

    public void setEndMin(int endMin) {
        this.endMin = endMin;
    }

    public int getMainClass() {
        return mainClass;
    }

    public void setMainClass(int mainClass) {
        this.mainClass = mainClass;
    }

    public int getSubClass() {
        return subClass;
    }

    public void setSubClass(int subClass) {
        this.subClass = subClass;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
