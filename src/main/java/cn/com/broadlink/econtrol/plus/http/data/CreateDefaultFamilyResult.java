/*
 * Extends BaseResult, so one object carries the result code and message alongside the family id,
 * version and room list; this class adds no logic of its own.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

/**
 * The cloud's answer to creating the default family: its id, version and rooms.
 */
public class CreateDefaultFamilyResult extends BaseResult {

    private String         familyid;

    private String         version;

    /**
     * Has no default, so it is null until set, unlike the lists in the scene beans.
     */
    private List<RoomInfo> roominfo;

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

    public List<RoomInfo> getRoominfo() {
        return roominfo;
    }

    public void setRoominfo(List<RoomInfo> roominfo) {
        this.roominfo = roominfo;
    }
}
