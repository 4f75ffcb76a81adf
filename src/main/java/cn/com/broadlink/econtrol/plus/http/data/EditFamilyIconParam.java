/*
 * Holds the user id, the family id and the family version string for an icon change. The icon data
 * itself is not a field of this class.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class EditFamilyIconParam {

    private String userid;
    private String familyid;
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
