/*
 * Request for a family's invitation code, naming the asking user and the family; both strings are
 * null until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class RequestQrParam {
    private String userid;
    private String familyid;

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
}
