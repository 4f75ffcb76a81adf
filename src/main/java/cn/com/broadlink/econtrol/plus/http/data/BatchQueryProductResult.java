package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

/**
 * The products of a batch query that are newer than the versions sent.
 */
public class BatchQueryProductResult extends BaseResult {

    private List<ProductInfoResult.ProductDninfo> allproductinfo;

    public List<ProductInfoResult.ProductDninfo> getAllproductinfo() {
        return allproductinfo;
    }

    public void setAllproductinfo(List<ProductInfoResult.ProductDninfo> allproductinfo) {
        this.allproductinfo = allproductinfo;
    }
}
