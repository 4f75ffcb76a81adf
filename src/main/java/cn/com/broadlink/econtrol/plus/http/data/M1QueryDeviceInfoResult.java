/*
 * Holds a device state record as twelve fields, eleven ints and one status string. The getters and
 * setters store and return values unchanged. No range checks are made, so any int, zero or
 * negative included, passes through as given. The fields' own spelling is kept in the accessor
 * names, such as getTFShare, getVoiceRemaind and getList_change.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
/**
 * A music box's settings and state (parsed from the device's data).
 */
public class M1QueryDeviceInfoResult implements Serializable {

    /**
     * Each int field reads 0 until its setter is called, so an object that was never filled shows
     * every numeric value as 0.
     */
    private int code;
    private int sd;
    /**
     * The capitalised name shows up as getTFShare and setTFShare, so renaming the field means
     * renaming both accessors to match.
     */
    private int TFShare;
    private int sleepMode;
    private int voiceRemaind;
    private int connectionPlay;
    private int adapter;
    private int mute;
    private int vol;
    private int battery;
    /**
     * The underscore is carried into getList_change and setList_change, unlike the camel-case
     * names of the other fields.
     */
    private int list_change;
    /**
     * The only non-numeric field. It stays null until set.
     */
    private String status;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getSd() {
        return sd;
    }

    public void setSd(int sd) {
        this.sd = sd;
    }

    public int getTFShare() {
        return TFShare;
    }

    public void setTFShare(int TFShare) {
        this.TFShare = TFShare;
    }

    public int getSleepMode() {
        return sleepMode;
    }

    public void setSleepMode(int sleepMode) {
        this.sleepMode = sleepMode;
    }

    public int getVoiceRemaind() {
        return voiceRemaind;
    }

    public void setVoiceRemaind(int voiceRemaind) {
        this.voiceRemaind = voiceRemaind;
    }

    public int getConnectionPlay() {
        return connectionPlay;
    }

    public void setConnectionPlay(int connectionPlay) {
        this.connectionPlay = connectionPlay;
    }

    public int getAdapter() {
        return adapter;
    }

    public void setAdapter(int adapter) {
        this.adapter = adapter;
    }

    public int getMute() {
        return mute;
    }

    public void setMute(int mute) {
        this.mute = mute;
    }

    public int getVol() {
        return vol;
    }

    public void setVol(int vol) {
        this.vol = vol;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getList_change() {
        return list_change;
    }

    public void setList_change(int list_change) {
        this.list_change = list_change;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
