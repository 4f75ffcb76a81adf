/*
 * Stand-in for a data class of the maker's protocol library (cn.com.broadlink.econtrol.dataparse):
 * written from the app's callers; BLNetWorkDataParser reads and writes it in the frame layout
 * described at the top of that class.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * One sub-sensor (one measured quantity) of a security kit sensor: where its value sits in the
 * sensor's report (offset, len), whether it is the main one (master), when it alarms (alarm,
 * alarm_tread: 0 above / 1 below / 3 equal, alarm_value), its state change delay in seconds and
 * its current value.
 */
public class S1SubSensorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int alarm;

    private int alarm_tread;

    private int alarm_value;

    private int delay;

    private int len;

    private int master;

    private int offset;

    private int value;

    public int getAlarm() {
        return alarm;
    }

    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }

    public int getAlarm_tread() {
        return alarm_tread;
    }

    public void setAlarm_tread(int alarm_tread) {
        this.alarm_tread = alarm_tread;
    }

    public int getAlarm_value() {
        return alarm_value;
    }

    public void setAlarm_value(int alarm_value) {
        this.alarm_value = alarm_value;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public int getMaster() {
        return master;
    }

    public void setMaster(int master) {
        this.master = master;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
