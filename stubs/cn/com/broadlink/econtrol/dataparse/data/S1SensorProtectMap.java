/*
 * Stand-in for a data class of the maker's protocol library (cn.com.broadlink.econtrol.dataparse):
 * written from the app's callers; BLNetWorkDataParser reads and writes it in the frame layout
 * described at the top of that class.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The hub's guard settings written at once: the arming type (config byte 0), the arming delay
 * (minutes and seconds) and when each sensor guards.
 */
public class S1SensorProtectMap {

    private int type;

    private int delayMin;

    private int delaySec;

    private List<S1SensorProtect> map = new ArrayList<S1SensorProtect>();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDelayMin() {
        return delayMin;
    }

    public void setDelayMin(int delayMin) {
        this.delayMin = delayMin;
    }

    public int getDelaySec() {
        return delaySec;
    }

    public void setDelaySec(int delaySec) {
        this.delaySec = delaySec;
    }

    public List<S1SensorProtect> getMap() {
        return map;
    }

    public void setMap(List<S1SensorProtect> map) {
        this.map = map;
    }
}
