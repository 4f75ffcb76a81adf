/*
 * Extends BaseResult with a list of members, each a user id and an int type; the list starts empty
 * rather than null. The result and its nested member class are both Serializable. This code does
 * not interpret type, so callers compare it with 0 themselves.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A family's members; type 0 marks an administrator.
 */
public class FamilyNumResult extends BaseResult implements Serializable {
    private List<FamilyNumInfo> familymember = new ArrayList<FamilyNumInfo>();

    public List<FamilyNumInfo> getFamilymember() {
        return familymember;
    }

    public void setFamilymember(List<FamilyNumInfo> familymember) {
        this.familymember = familymember;
    }

    public static class FamilyNumInfo implements Serializable {

        private String userid;
        private int type;

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
