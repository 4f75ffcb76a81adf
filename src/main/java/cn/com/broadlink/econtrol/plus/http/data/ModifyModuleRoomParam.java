package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Body of the cloud's modify_module_room: moves one module (moduleid) to a room (roomid) of the
 * family, at the family version the caller holds.
 */
public class ModifyModuleRoomParam {

    private String familyid;

    private String moduleid;

    private String roomid;

    private String userid;

    private String version;

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getRoomid() {
        return roomid;
    }

    public void setRoomid(String roomid) {
        this.roomid = roomid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
