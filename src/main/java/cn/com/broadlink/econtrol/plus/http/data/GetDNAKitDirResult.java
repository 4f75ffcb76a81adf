/*
 * Extends BaseResult with a list of DNAKitDirInfo entries. Unlike GetDNAKitProductListResult, the
 * list starts as null, so check it before iterating.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.db.data.DNAKitDirInfo;
import java.util.List;

/**
 * The sub-categories of a product category (categorylist).
 */
public class GetDNAKitDirResult extends BaseResult {

    private List<DNAKitDirInfo> categorylist;

    public List<DNAKitDirInfo> getCategorylist() {
        return categorylist;
    }

    public void setCategorylist(List<DNAKitDirInfo> categorylist) {
        this.categorylist = categorylist;
    }
}
