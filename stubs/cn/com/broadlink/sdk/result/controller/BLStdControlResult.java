/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.result.controller.BLStdControlResult:
 * the answer to a standard control, the device's attributes and values.
 */
package cn.com.broadlink.sdk.result.controller;

import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.base.BLBaseResult;

public class BLStdControlResult extends BLBaseResult {

    private BLStdData data;

    public BLStdData getData() {
        return data;
    }

    public void setData(BLStdData data) {
        this.data = data;
    }
}
