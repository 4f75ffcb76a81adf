package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The answer of a lookup by serial number: the product (pid) and the device (did) the serial
 * belongs to.
 */
public class SNResult extends BaseResult {

    private SNProductInfo productinfo;

    public SNProductInfo getProductinfo() {
        return productinfo;
    }

    public void setProductinfo(SNProductInfo productinfo) {
        this.productinfo = productinfo;
    }

    public static class SNProductInfo {

        private String pid;
        private String did;

        public String getPid() {
            return pid;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public String getDid() {
            return did;
        }

        public void setDid(String did) {
            this.did = did;
        }
    }
}
