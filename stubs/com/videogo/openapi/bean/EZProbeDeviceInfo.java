/* Stand-in for the camera SDK's com.videogo.openapi.bean.EZProbeDeviceInfo (not served by any registry): what probing a camera's serial found. */
package com.videogo.openapi.bean;

public class EZProbeDeviceInfo {

    private final String mSerial;

    private final String mModel;

    public EZProbeDeviceInfo(String serial, String model) {
        mSerial = serial;
        mModel = model;
    }

    public String getSubSerial() {
        return mSerial;
    }

    public String getModel() {
        return mModel;
    }
}
