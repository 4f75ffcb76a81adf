/*
 * Plain Serializable holder for one smart plug period task. ontime and offtime are strings in a
 * format this class does not check. start and done are two further flags that have no logic here.
 */
package cn.com.broadlink.econtrol.plus.dev.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A smart plug period task: switch on at ontime and off at offtime on the repeat days (empty
 * repeat: once).
 */
public class BLSPPeriodTaskInfo implements Serializable {
    private static final long serialVersionUID = 378647908243522810L;

    private boolean enable;
    private String ontime;
    private String offtime;
    /**
     * Empty means a one-time task. The list starts empty, so a new task is one-time until days are
     * added.
     */
    private ArrayList<Integer> repeat = new ArrayList<>();
    /**
     * Both flags default to false, and nothing here ties them to enable.
     */
    private boolean start;
    private boolean done;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getOntime() {
        return ontime;
    }

    public void setOntime(String ontime) {
        this.ontime = ontime;
    }

    public String getOfftime() {
        return offtime;
    }

    public void setOfftime(String offtime) {
        this.offtime = offtime;
    }

    public ArrayList<Integer> getRepeat() {
        return repeat;
    }

    public void setRepeat(ArrayList<Integer> repeat) {
        this.repeat = repeat;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
