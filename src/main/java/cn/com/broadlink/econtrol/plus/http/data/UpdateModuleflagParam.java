/*
 * Carries a user, a module, a family and a version together with a new flag value. It is a plain
 * bean with setters and getters, and no field is checked or derived.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class UpdateModuleflagParam {

    private String userid;
    private String moduleid;
    /**
     * An int, so it is 0 until set; the four String fields stay null until set.
     */
    private int newflag;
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

    public int getNewflag() {
        return newflag;
    }

    public void setNewflag(int newflag) {
        this.newflag = newflag;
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
