package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The family's new version after an edit.
 */
public class FamilyEditResult extends BaseResult {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
