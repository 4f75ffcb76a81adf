/*
 * Stand-in for the maker's family SDK (not the real one): the user's families with their rooms.
 */
package cn.com.broadlink.family.result;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.family.params.BLFamilyInfo;
import cn.com.broadlink.family.params.BLFamilyRoomInfo;
import java.util.List;

public class BLFamilyBaseInfoListResult extends BLBaseResult {
    private List<FamilyBaseInfo> infoList;

    public List<FamilyBaseInfo> getInfoList() {
        return infoList;
    }

    public void setInfoList(List<FamilyBaseInfo> infoList) {
        this.infoList = infoList;
    }

    public static class FamilyBaseInfo {
        private BLFamilyInfo familyInfo;
        private String createUser;
        private List<BLFamilyRoomInfo> roomInfos;

        public BLFamilyInfo getFamilyInfo() {
            return familyInfo;
        }

        public void setFamilyInfo(BLFamilyInfo familyInfo) {
            this.familyInfo = familyInfo;
        }

        public String getCreateUser() {
            return createUser;
        }

        public void setCreateUser(String createUser) {
            this.createUser = createUser;
        }

        public List<BLFamilyRoomInfo> getRoomInfos() {
            return roomInfos;
        }

        public void setRoomInfos(List<BLFamilyRoomInfo> roomInfos) {
            this.roomInfos = roomInfos;
        }
    }
}
