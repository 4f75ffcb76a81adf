/*
 * Bundles the fields of a module rename: user, family and module ids, the new name and the family
 * version. All are Strings that stay null until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A plain holder with no checks. A null or empty newname is kept exactly as given.
 */
public class ModuleNameEditParam {

    private String userid;
    private String moduleid;
    private String newname;
    /**
     * The family version the caller holds, kept as an opaque String.
     */
    private String version;
    private String familyid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getNewname() {
        return newname;
    }

    public void setNewname(String newname) {
        this.newname = newname;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }
}
