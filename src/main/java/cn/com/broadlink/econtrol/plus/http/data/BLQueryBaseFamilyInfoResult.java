/*
 * BLBaseResult carrying a list of FamilyDataInfo. A new instance holds an empty list, so
 * getFamilies returns null only after setFamilies is passed null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.base.BLBaseResult;

import java.util.ArrayList;
import java.util.List;

public class BLQueryBaseFamilyInfoResult extends BLBaseResult {
    private List<FamilyDataInfo> families = new ArrayList<FamilyDataInfo>();

    /**
     * @return the families
     */
    public List<FamilyDataInfo> getFamilies() {
        return families;
    }

    /**
     * @param families the families to set
     */
    public void setFamilies(List<FamilyDataInfo> families) {
        this.families = families;
    }
}
