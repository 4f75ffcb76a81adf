/*
 * Stand-in for a data class of the maker's protocol library (cn.com.broadlink.econtrol.dataparse):
 * written from the app's callers; BLNetWorkDataParser reads and writes it in the frame layout
 * described at the top of that class.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/** Whether the sensor in one slot of the hub is alarming (status 1) or not (0). */
public class S1SensorAlarmState implements Serializable {

    private static final long serialVersionUID = 1L;

    private long index;

    private int status;

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
