/* Stand-in for the camera Wi-Fi library's com.hikvision.wifi.configuration.DeviceInfo (not served by any registry): a camera found on the network. */
package com.hikvision.wifi.configuration;

public class DeviceInfo {

    /** What is known of the camera; a camera made from its serial number has been found. */
    public enum State {
        FOUND
    }

    private String mSerialNo;

    private State mState = State.FOUND;

    public String getSerialNo() {
        return mSerialNo;
    }

    public void setSerialNo(String serialNo) {
        mSerialNo = serialNo;
    }

    public State getState() {
        return mState;
    }
}
