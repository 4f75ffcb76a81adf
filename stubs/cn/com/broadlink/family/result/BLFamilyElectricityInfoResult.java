/*
 * Stand-in for the maker's family SDK (not the real one): a family's electricity prices.
 */
package cn.com.broadlink.family.result;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.family.params.BLFamilyElectricityInfo;

public class BLFamilyElectricityInfoResult extends BLBaseResult {
    private BLFamilyElectricityInfo info;

    public BLFamilyElectricityInfo getInfo() {
        return info;
    }

    public void setInfo(BLFamilyElectricityInfo info) {
        this.info = info;
    }
}
