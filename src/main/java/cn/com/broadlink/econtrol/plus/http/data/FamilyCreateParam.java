/*
 * Adds the creating user's id to the fields of FamilyInfo.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class FamilyCreateParam extends FamilyInfo {

    private String userid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
