/*
 * Stand-in for the maker's family SDK (not the real one): the room types the cloud defines.
 */
package cn.com.broadlink.family.result;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.family.params.BLFamilyRoomInfo;
import java.util.List;

public class BLDefineRoomTypeResult extends BLBaseResult {
    private List<BLFamilyRoomInfo> roomList;

    public List<BLFamilyRoomInfo> getRoomList() {
        return roomList;
    }

    public void setRoomList(List<BLFamilyRoomInfo> roomList) {
        this.roomList = roomList;
    }
}
