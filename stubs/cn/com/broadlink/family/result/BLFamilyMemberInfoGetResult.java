/*
 * Stand-in for the maker's family SDK (not the real one): the members of a family (type 0 is its creator).
 */
package cn.com.broadlink.family.result;

import cn.com.broadlink.base.BLBaseResult;
import java.util.List;

public class BLFamilyMemberInfoGetResult extends BLBaseResult {
    private List<MemberInfo> memberInfos;

    public List<MemberInfo> getMemberInfos() {
        return memberInfos;
    }

    public void setMemberInfos(List<MemberInfo> memberInfos) {
        this.memberInfos = memberInfos;
    }

    public static class MemberInfo {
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
