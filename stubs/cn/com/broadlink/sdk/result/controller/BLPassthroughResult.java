/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.result.controller.BLPassthroughResult:
 * the device's raw answer to raw bytes sent through.
 */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.base.BLBaseResult;

public class BLPassthroughResult extends BLBaseResult {

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
