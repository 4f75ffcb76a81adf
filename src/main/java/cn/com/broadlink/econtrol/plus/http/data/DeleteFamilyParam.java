/*
 * Holds the family id, the user id and the family version string that together identify a family
 * to delete, each a bare field with a getter and setter.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class DeleteFamilyParam {
    private String familyid;
    private String userid;
    private String version;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
