/*
 * Extends BaseResult with a list of DNAKitProductInfo items that starts empty, so reading it
 * before any setter runs gives zero products, not null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class GetDNAKitProductListResult extends BaseResult {

    private List<DNAKitProductInfo> productlist = new ArrayList<DNAKitProductInfo>();

    public List<DNAKitProductInfo> getProductlist() {
        return productlist;
    }

    public void setProductlist(List<DNAKitProductInfo> productlist) {
        this.productlist = productlist;
    }
}
