/*
 * Stand-in for a data class of the maker's protocol library (cn.com.broadlink.econtrol.dataparse):
 * written from the app's callers; BLNetWorkDataParser reads and writes it in the frame layout
 * described at the top of that class.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/**
 * How the hub sounds an alarm: disable 0 sounds it, 1 keeps quiet; period is how many minutes it
 * sounds, 0 until it is cleared.
 */
public class S1AlarmNoticeTime implements Serializable {

    private static final long serialVersionUID = 1L;

    private int disable;

    private int period;

    public int getDisable() {
        return disable;
    }

    public void setDisable(int disable) {
        this.disable = disable;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
