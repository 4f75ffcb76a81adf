/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.result.controller.BLAPConfigResult: the answer to an AP-mode configuration (the device that joined the Wi-Fi).
 */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLAPConfigResult extends BLBaseResult {

    private String did;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }
}
