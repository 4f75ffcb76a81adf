/*
 * Plain Serializable holder for one smart plug cycle task, not stored by ORMLite. The start and
 * end times are strings whose format this class neither sets nor checks. The on and off spans are
 * int seconds.
 */
package cn.com.broadlink.econtrol.plus.dev.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A smart plug cycle task: between starttime and endtime, on for onsec and off for offsec in turn,
 * on the repeat days.
 */
public class BLSPCycleTaskInfo implements Serializable {
    private static final long serialVersionUID = 462318093459485369L;

    private boolean enable;
    private String starttime;
    private String endtime;
    /**
     * No check is made here; zero or negative spans are stored as given.
     */
    private int onsec;
    private int offsec;
    /**
     * Starts empty rather than null, and the getter hands out this same list, so adding to it
     * edits the task.
     */
    private ArrayList<Integer> repeat = new ArrayList<>();

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public int getOnsec() {
        return onsec;
    }

    public void setOnsec(int onsec) {
        this.onsec = onsec;
    }

    public int getOffsec() {
        return offsec;
    }

    public void setOffsec(int offsec) {
        this.offsec = offsec;
    }

    public ArrayList<Integer> getRepeat() {
        return repeat;
    }

    public void setRepeat(ArrayList<Integer> repeat) {
        this.repeat = repeat;
    }
}
