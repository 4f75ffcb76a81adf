/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.result.controller.BLFirmwareVersionResult: a device's firmware version (decimal digits).
 */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLFirmwareVersionResult extends BLBaseResult {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
