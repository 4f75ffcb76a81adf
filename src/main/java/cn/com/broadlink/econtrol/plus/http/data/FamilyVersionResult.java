package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The family's current version on the cloud.
 */
public class FamilyVersionResult extends BaseResult {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
