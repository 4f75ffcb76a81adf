/*
 * Holds six Strings for moving a module: who asks, the family, the module, the family version, and
 * the target device and room. No field has a default, so unset ones stay null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Moves a module to another device (newdid) and room (newroom) of the family.
 */
public class ModuleRelationEditParam {

    private String userid;
    private String familyid;
    private String moduleid;
    /**
     * Held as a String, so nothing here parses it or compares it with other versions.
     */
    private String version;
    /**
     * newdid and newroom are separate fields. Setting one does not fill the other.
     */
    private String newdid;
    private String newroom;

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

    public String getNewdid() {
        return newdid;
    }

    public void setNewdid(String newdid) {
        this.newdid = newdid;
    }

    public String getNewroom() {
        return newroom;
    }

    public void setNewroom(String newroom) {
        this.newroom = newroom;
    }
}
