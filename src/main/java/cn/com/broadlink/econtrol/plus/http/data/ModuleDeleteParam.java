/*
 * Carries what a module delete needs: who asks (userid), the family, the module and the version.
 * All four are Strings with no defaults, so any that are left unset stay null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Body of the cloud's delete_module: the module and the family version the caller holds.
 */
public class ModuleDeleteParam {

    private String userid;

    private String familyid;

    private String moduleid;

    /**
     * The family version the caller last read. It is held as a String, so nothing here compares it
     * or does arithmetic on it.
     */
    private String version;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
