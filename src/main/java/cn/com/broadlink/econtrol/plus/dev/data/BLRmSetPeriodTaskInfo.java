/*
 * Plain Serializable holder for one RM period task, not a database table. BLRmPeriodTaskInfo
 * extends it and orders tasks by hour * 60 + min, so 7:30 sorts as 450, ahead of 8:05 at 485.
 */
package cn.com.broadlink.econtrol.plus.dev.data;

import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An RM period task to set: at hour:min on the repeat days, send the codes in codeList.
 */
public class BLRmSetPeriodTaskInfo implements Serializable {
    private static final long serialVersionUID = 764197855317405471L;

    private int index;
    /**
     * An int, unlike the boolean enable of the smart plug task classes.
     */
    private int enable;
    private int hour;
    private int min;
    /**
     * Starts empty rather than null. The getter returns this same list, so callers that add to it
     * change the task.
     */
    private ArrayList<Integer> repeat = new ArrayList<>();
    private String name;
    /**
     * Same as repeat: the live list is returned, and the setter may replace it with null.
     */
    private ArrayList<BLRmButtonCodeInfo> codeList = new ArrayList<>();

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public ArrayList<Integer> getRepeat() {
        return repeat;
    }

    public void setRepeat(ArrayList<Integer> repeat) {
        this.repeat = repeat;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<BLRmButtonCodeInfo> getCodeList() {
        return codeList;
    }

    public void setCodeList(ArrayList<BLRmButtonCodeInfo> codeList) {
        this.codeList = codeList;
    }
}
