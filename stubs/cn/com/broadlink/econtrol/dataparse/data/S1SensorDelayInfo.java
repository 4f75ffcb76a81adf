/*
 * Stand-in for a data class of the maker's protocol library (cn.com.broadlink.econtrol.dataparse):
 * written from the app's callers; BLNetWorkDataParser reads and writes it in the frame layout
 * described at the top of that class.
 */
package cn.com.broadlink.econtrol.dataparse.data;

/** The state change delays (seconds) of one sensor's sub-sensors, in sub-sensor order. */
public class S1SensorDelayInfo {

    private int index;

    private int[] delays = new int[4];

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int[] getDelays() {
        return delays;
    }

    public void setDelays(int[] delays) {
        this.delays = delays;
    }
}
