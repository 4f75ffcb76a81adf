/*
 * Extends BaseResult with brand names held as bare strings in a list that starts empty. Duplicates
 * are kept as given.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class GetProductBrandListResult extends BaseResult {

    private List<String> brandnamelist = new ArrayList<String>();

    public List<String> getBrandnamelist() {
        return brandnamelist;
    }

    public void setBrandnamelist(List<String> brandnamelist) {
        this.brandnamelist = brandnamelist;
    }
}
