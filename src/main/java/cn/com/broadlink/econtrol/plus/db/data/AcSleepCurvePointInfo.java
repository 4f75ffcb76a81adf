/*
 * Plain serializable holder, not an ORMLite table, for one point of an air-conditioner sleep
 * curve. Its public fields carry the point's position in a timer list and in the curve, a module
 * id and name, the tem, mode and wind ints, an hour and minute, raw data bytes and an enabled
 * flag.
 */
package cn.com.broadlink.econtrol.plus.db.data;

import java.io.Serializable;
import java.util.Arrays;

public class AcSleepCurvePointInfo implements Serializable {
    private static final long serialVersionUID = 5417231731467500474L;

    public int            indexInTimerList;
    public int            indexInSleepCurve;
    public String         moduleId;
    public String         name;
    public int            tem;
    public int            mode;
    public int            wind;
    public int            hour;
    public int            min;
    public byte[]         data;
    public boolean        enable;

    @Override
    public String toString() {
        // Prints every field. Arrays.toString lists data element by element and prints "null" for
        // a null array instead of throwing.
        return "AcSleepCurvePointInfo{" +
                "name='" + name + '\'' +
                ", indexInTimerList=" + indexInTimerList +
                ", indexInSleepCurve=" + indexInSleepCurve +
                ", moduleId='" + moduleId + '\'' +
                ", tem=" + tem +
                ", mode=" + mode +
                ", wind=" + wind +
                ", hour=" + hour +
                ", min=" + min +
                ", data=" + Arrays.toString(data) +
                ", enable=" + enable +
                '}';
    }
}
