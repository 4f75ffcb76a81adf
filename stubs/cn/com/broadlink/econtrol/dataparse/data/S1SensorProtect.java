/*
 * Stand-in for a data class of the maker's protocol library (cn.com.broadlink.econtrol.dataparse):
 * written from the app's callers; BLNetWorkDataParser reads and writes it in the frame layout
 * described at the top of that class.
 */
package cn.com.broadlink.econtrol.dataparse.data;

import java.io.Serializable;

/** When the sensor in one slot guards: attr 0 never, 1 at home, 2 away, 3 both. */
public class S1SensorProtect implements Serializable {

    private static final long serialVersionUID = 1L;

    private int index;

    private int attr;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getAttr() {
        return attr;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }
}
