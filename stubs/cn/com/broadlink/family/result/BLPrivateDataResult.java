/*
 * Stand-in for the maker's family SDK (not the real one): a family's private data.
 */
package cn.com.broadlink.family.result;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.family.params.BLPrivateData;
import java.util.List;

public class BLPrivateDataResult extends BLBaseResult {
    private List<BLPrivateData> dataList;

    public List<BLPrivateData> getDataList() {
        return dataList;
    }

    public void setDataList(List<BLPrivateData> dataList) {
        this.dataList = dataList;
    }
}
