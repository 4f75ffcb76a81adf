/*
 * Lists and commandInfo start empty rather than null, so a new rule can be filled by adding to
 * them directly. The setters put in the given objects as they are, null included. All int flags
 * and times read 0 until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A security kit rule as the cloud keeps it and the hub downloads it: when the conditions in
 * sensorList hold, within the time window (timerEnable; hours and minutes on the device's clock;
 * week: 7 flags, Sunday first), for keepHour:keepMin if keepEnable, the commands in commandInfo run.
 */
public class S1CloudIftttInfo implements Serializable {

    /**
     * The stream id stays 1 across changes to the class, so Java serialization does not reject a
     * stored rule on the id alone.
     */
    private static final long serialVersionUID = 1L;

    /** The device commands and scenes a rule runs. */
    public static class CommandInfo implements Serializable {

        /**
         * Pins the serial id of the nested command holder for the same reason as the outer class.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Starts empty rather than null, so getDeviceCommandList().add works on a fresh
         * CommandInfo without a null check.
         */
        private List<S1CommandDevicelInfo> deviceCommandList = new ArrayList<S1CommandDevicelInfo>();

        private List<S1CommandSceneInfo> sceneCommandList = new ArrayList<S1CommandSceneInfo>();

        public List<S1CommandDevicelInfo> getDeviceCommandList() {
            return deviceCommandList;
        }

        public void setDeviceCommandList(List<S1CommandDevicelInfo> deviceCommandList) {
            this.deviceCommandList = deviceCommandList;
        }

        public List<S1CommandSceneInfo> getSceneCommandList() {
            return sceneCommandList;
        }

        public void setSceneCommandList(List<S1CommandSceneInfo> sceneCommandList) {
            this.sceneCommandList = sceneCommandList;
        }
    }

    /**
     * The enable flags iftttEnable, timerEnable and keepEnable are ints, not booleans, and read 0
     * when never set.
     */
    private int iftttEnable;

    private int timerEnable;

    /**
     * The window is kept as four separate ints. Nothing here checks hours against 0 to 23, minutes
     * against 0 to 59, or how start relates to end.
     */
    private int startTimerHour;

    private int startTimerMin;

    private int endTimerHour;

    private int endTimerMin;

    /**
     * There is one slot per day, Sunday at index 0, so Saturday is index 6. All slots start at 0.
     */
    private int[] week = new int[7];

    private int keepEnable;

    /**
     * keepHour and keepMin give the hold time together: 1 and 30 mean one hour and thirty minutes.
     */
    private int keepHour;

    private int keepMin;

    /**
     * The getter returns this live list, so adding a condition through it changes the rule itself.
     */
    private List<S1IftttSensorInfo> sensorList = new ArrayList<S1IftttSensorInfo>();

    private CommandInfo commandInfo = new CommandInfo();

    public int getIftttEnable() {
        return iftttEnable;
    }

    public void setIftttEnable(int iftttEnable) {
        this.iftttEnable = iftttEnable;
    }

    public int getTimerEnable() {
        return timerEnable;
    }

    public void setTimerEnable(int timerEnable) {
        this.timerEnable = timerEnable;
    }

    public int getStartTimerHour() {
        return startTimerHour;
    }

    public void setStartTimerHour(int startTimerHour) {
        this.startTimerHour = startTimerHour;
    }

    public int getStartTimerMin() {
        return startTimerMin;
    }

    public void setStartTimerMin(int startTimerMin) {
        this.startTimerMin = startTimerMin;
    }

    public int getEndTimerHour() {
        return endTimerHour;
    }

    public void setEndTimerHour(int endTimerHour) {
        this.endTimerHour = endTimerHour;
    }

    public int getEndTimerMin() {
        return endTimerMin;
    }

    public void setEndTimerMin(int endTimerMin) {
        this.endTimerMin = endTimerMin;
    }

    /**
     * Returns the stored array itself, so writing a slot changes this rule's days.
     */
    public int[] getWeek() {
        return week;
    }

    /**
     * Stores the given array as it is, not a copy, and accepts any length, so a reader that
     * expects seven slots relies on the caller.
     */
    public void setWeek(int[] week) {
        this.week = week;
    }

    public int getKeepEnable() {
        return keepEnable;
    }

    public void setKeepEnable(int keepEnable) {
        this.keepEnable = keepEnable;
    }

    public int getKeepHour() {
        return keepHour;
    }

    public void setKeepHour(int keepHour) {
        this.keepHour = keepHour;
    }

    public int getKeepMin() {
        return keepMin;
    }

    public void setKeepMin(int keepMin) {
        this.keepMin = keepMin;
    }

    public List<S1IftttSensorInfo> getSensorList() {
        return sensorList;
    }

    public void setSensorList(List<S1IftttSensorInfo> sensorList) {
        this.sensorList = sensorList;
    }

    public CommandInfo getCommandInfo() {
        return commandInfo;
    }

    public void setCommandInfo(CommandInfo commandInfo) {
        this.commandInfo = commandInfo;
    }
}
