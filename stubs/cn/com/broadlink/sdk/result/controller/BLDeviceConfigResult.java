/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.result.controller.BLDeviceConfigResult: the answer to a Wi-Fi (smart) configuration: the device that joined and its address.
 */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLDeviceConfigResult extends BLBaseResult {

    private String did;

    private String devaddr;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getDevaddr() {
        return devaddr;
    }

    public void setDevaddr(String devaddr) {
        this.devaddr = devaddr;
    }
}
