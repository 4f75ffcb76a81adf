package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

/**
 * The body of a batch product query: the user's brand and the products wanted, each with the
 * version already kept (empty for none).
 */
public class BatchQueryProductModel {

    private String brandid;
    private List<ProductversionlistBean> productversionlist;

    public String getBrandid() {
        return brandid;
    }

    public void setBrandid(String brandid) {
        this.brandid = brandid;
    }

    public List<ProductversionlistBean> getProductversionlist() {
        return productversionlist;
    }

    public void setProductversionlist(List<ProductversionlistBean> productversionlist) {
        this.productversionlist = productversionlist;
    }

    public static class ProductversionlistBean {

        private String pid;
        private String productversion;

        public String getPid() {
            return pid;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public String getProductversion() {
            return productversion;
        }

        public void setProductversion(String productversion) {
            this.productversion = productversion;
        }
    }
}
