/*
 * Stand-in for the maker's family SDK (not the real one): the ids and versions of the user's families.
 */
package cn.com.broadlink.family.result;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.family.params.BLFamilyInfo;
import java.util.List;

public class BLFamilyIdListGetResult extends BLBaseResult {
    private List<BLFamilyInfo> idInfoList;

    public List<BLFamilyInfo> getIdInfoList() {
        return idInfoList;
    }

    public void setIdInfoList(List<BLFamilyInfo> idInfoList) {
        this.idInfoList = idInfoList;
    }
}
