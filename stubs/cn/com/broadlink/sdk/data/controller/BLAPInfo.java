/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.data.controller.BLAPInfo: one Wi-Fi
 * network a device in AP mode sees (name, security type, signal).
 */
package cn.com.broadlink.sdk.data.controller;

public class BLAPInfo {

    private String ssid;

    private int type;

    private int rssi;

    public BLAPInfo() {
    }

    public BLAPInfo(String ssid, int type, int rssi) {
        this.ssid = ssid;
        this.type = type;
        this.rssi = rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
