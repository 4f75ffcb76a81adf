/*
 * Stand-in for the maker's family SDK (not the real one): one device entry of a module made on several devices.
 */
package cn.com.broadlink.family.params;

public class BLGroupDeviceInfo {
    private String did;
    private String sdid;
    private String content;
    private int order;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getSdid() {
        return sdid;
    }

    public void setSdid(String sdid) {
        this.sdid = sdid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
