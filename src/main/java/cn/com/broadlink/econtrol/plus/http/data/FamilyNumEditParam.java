/*
 * Pairs the acting user and family with a list of member user ids. The list starts as an empty
 * ArrayList and the getter returns it itself, so callers can add ids in place. Duplicate ids are
 * not filtered.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the listed members (user ids) from a family.
 */
public class FamilyNumEditParam {
    private String userid;
    private String familyid;
    private List<String> familymember = new ArrayList<String>();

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

    public List<String> getFamilymember() {
        return familymember;
    }

    public void setFamilymember(List<String> familymember) {
        this.familymember = familymember;
    }
}
