/*
 * Response payload that adds a list of ThirdDevMapInfo entries to the fields inherited from
 * BaseResult.
 */
package cn.com.broadlink.econtrol.plus.mvp.data;

import cn.com.broadlink.econtrol.plus.http.data.BaseResult;

import java.util.ArrayList;
import java.util.List;

public class ThirdDevCheckResult extends BaseResult {

    /**
     * Starts as an empty list, so readers see no null unless setProductlist is passed null.
     */
    private List<ThirdDevMapInfo> productlist = new ArrayList<ThirdDevMapInfo>();

    public List<ThirdDevMapInfo> getProductlist() {
        return productlist;
    }

    public void setProductlist(List<ThirdDevMapInfo> productlist) {
        this.productlist = productlist;
    }

}
