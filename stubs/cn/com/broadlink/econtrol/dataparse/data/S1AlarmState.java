/*
 * Stand-in for a data class of the maker's protocol library (cn.com.broadlink.econtrol.dataparse):
 * written from the app's callers; BLNetWorkDataParser reads and writes it in the frame layout
 * described at the top of that class.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The alarm state of every sensor on the hub. */
public class S1AlarmState implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<S1SensorAlarmState> statusList = new ArrayList<S1SensorAlarmState>();

    public List<S1SensorAlarmState> getStatusList() {
        return statusList;
    }

    public void setStatusList(List<S1SensorAlarmState> statusList) {
        this.statusList = statusList;
    }
}
