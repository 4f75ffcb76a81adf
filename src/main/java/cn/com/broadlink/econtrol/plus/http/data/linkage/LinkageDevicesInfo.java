package cn.com.broadlink.econtrol.plus.http.data.linkage;

import java.io.Serializable;

/**
 * The device a linkage acts on: its did, the kind of linkage (linkagetype, e.g. "notify") and
 * what to do (extern, Base64 of a LinkageDeviceExtend's JSON).
 */
public class LinkageDevicesInfo implements Serializable {

    private String did;

    private String linkagetype;

    private String extern;

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getLinkagetype() {
        return linkagetype;
    }

    public void setLinkagetype(String linkagetype) {
        this.linkagetype = linkagetype;
    }

    public String getExtern() {
        return extern;
    }

    public void setExtern(String extern) {
        this.extern = extern;
    }
}
