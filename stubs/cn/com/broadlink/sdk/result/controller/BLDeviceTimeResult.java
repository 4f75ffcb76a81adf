/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.result.controller.BLDeviceTimeResult: the device clock, as "<zone>-yyyyMMdd-HHmmss", and its offset in seconds.
 */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLDeviceTimeResult extends BLBaseResult {

    private String time;

    private int difftime;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getDifftime() {
        return difftime;
    }

    public void setDifftime(int difftime) {
        this.difftime = difftime;
    }
}
