/*
 * Groups five strings, the user, device, family, target room and version, with plain accessors.
 * Nothing checks that roomid belongs to familyid or that any field is set, so an unset field
 * simply stays null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Moves a device of a family into another room; version is the family version the app holds.
 */
public class DevRoomMoveParam {

    private String userid;

    private String did;

    private String familyid;

    private String roomid;

    private String version;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
