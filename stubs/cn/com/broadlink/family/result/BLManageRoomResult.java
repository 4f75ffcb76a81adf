/*
 * Stand-in for the maker's family SDK (not the real one): the rooms of a family after a change.
 */
package cn.com.broadlink.family.result;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.family.params.BLFamilyRoomInfo;
import java.util.List;

public class BLManageRoomResult extends BLBaseResult {
    private List<BLFamilyRoomInfo> roomInfos;
    private String version;

    public List<BLFamilyRoomInfo> getRoomInfos() {
        return roomInfos;
    }

    public void setRoomInfos(List<BLFamilyRoomInfo> roomInfos) {
        this.roomInfos = roomInfos;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
