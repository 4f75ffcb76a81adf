/*
 * Result object that adds two lists of BLRmPeriodTaskInfo to BLBaseResult, one for sleep timers
 * and one for ordinary timers, each set and read through plain accessors.
 */
package cn.com.broadlink.econtrol.plus.dev.data;

import cn.com.broadlink.base.BLBaseResult;

import java.util.List;

public class BLRmQueryTimeListResult extends BLBaseResult {

    /**
     * Stays null until its setter runs, and the getter hands back the stored list itself rather
     * than a copy.
     */
    private List<BLRmPeriodTaskInfo> sleepTimerList;
    
    private List<BLRmPeriodTaskInfo> timerList;

    public List<BLRmPeriodTaskInfo> getSleepTimerList() {
        return sleepTimerList;
    }

    public void setSleepTimerList( List<BLRmPeriodTaskInfo> sleepTimerList ) {
        this.sleepTimerList = sleepTimerList;
    }

    public List<BLRmPeriodTaskInfo> getTimerList() {
        return timerList;
    }

    public void setTimerList( List<BLRmPeriodTaskInfo> timerList ) {
        this.timerList = timerList;
    }
}
