/*
 * Extends BaseResult with three plain string fields and their accessors. All three stay null until
 * set, for example when the answer leaves a field out.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The cloud's answer to creating a family: its id, icon path and version.
 */
public class FamilyCreateResult extends BaseResult {

    private String familyid;

    private String iconpath;

    private String version;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getIconpath() {
        return iconpath;
    }

    public void setIconpath(String iconpath) {
        this.iconpath = iconpath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
