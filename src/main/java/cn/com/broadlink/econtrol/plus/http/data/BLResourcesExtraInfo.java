/*
 * Mutable bean with two string fields, platform and uiid, both null until set; it has no logic.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class BLResourcesExtraInfo {

    private String platform;
    private String uiid;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getUiid() {
        return uiid;
    }

    public void setUiid(String uiid) {
        this.uiid = uiid;
    }
}
