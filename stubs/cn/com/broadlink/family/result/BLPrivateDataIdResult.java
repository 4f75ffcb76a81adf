/*
 * Stand-in for the maker's family SDK (not the real one): a new id for a piece of private data.
 */
package cn.com.broadlink.family.result;

import cn.com.broadlink.base.BLBaseResult;

public class BLPrivateDataIdResult extends BLBaseResult {
    private String dataId;

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }
}
