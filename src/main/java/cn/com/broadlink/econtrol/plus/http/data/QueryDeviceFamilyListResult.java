/*
 * Holds the families found for a list of device ids, as sent in QueryDeviceFamilyListParam.
 * familylist starts empty and holds one FamilyInfo per family, with its id, name, icon, a user id
 * and the join limit.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The families that hold any of the asked devices; familylimit 0 means anyone may join.
 */
public class QueryDeviceFamilyListResult extends BaseResult {
    /**
     * setFamilylist replaces this outright with the caller's own list, which may be null.
     */
    private List<FamilyInfo> familylist = new ArrayList<FamilyInfo>();

    public List<FamilyInfo> getFamilylist() {
        return familylist;
    }

    public void setFamilylist(List<FamilyInfo> familylist) {
        this.familylist = familylist;
    }

    public static class FamilyInfo {

        private String familyid;
        private String name;
        private String icon;
        private String userid;
        /**
         * Primitive int, so a missing value reads as 0, the same value the class comment gives for
         * open joining; an answer that leaves this field out therefore looks open.
         */
        private int familylimit;

        public String getFamilyid() {
            return familyid;
        }

        public void setFamilyid(String familyid) {
            this.familyid = familyid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getUserid() {
            return userid;
        }

        public void setUserid(String userid) {
            this.userid = userid;
        }

        public int getFamilylimit() {
            return familylimit;
        }

        public void setFamilylimit(int familylimit) {
            this.familylimit = familylimit;
        }
    }
}
