/*
 * Plain Serializable holder for one smart plug random task. It is shaped like the cycle task but
 * without the on and off spans, and its start and end times are unchecked strings.
 */
package cn.com.broadlink.econtrol.plus.dev.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A smart plug random task: switches at random between starttime and endtime on the repeat days.
 */
public class BLSPRandTaskInfo implements Serializable {
    private static final long serialVersionUID = 188233981519429024L;

    private boolean enable;
    private String starttime;
    private String endtime;
    /**
     * Starts empty; the getter returns this same list, so edits through it change the task.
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

    public ArrayList<Integer> getRepeat() {
        return repeat;
    }

    public void setRepeat(ArrayList<Integer> repeat) {
        this.repeat = repeat;
    }
}
