/*
 * Wraps a list of EditRoomInfo entries with the user, family and version they apply to, so several
 * room changes travel together. manageinfo starts as an empty ArrayList, so an untouched object
 * carries zero changes rather than null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class EditRoomParam {

    private String userid;
    private String version;
    private String familyid;
    private List<EditRoomInfo> manageinfo = new ArrayList<EditRoomInfo>();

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

    public List<EditRoomInfo> getManageinfo() {
        return manageinfo;
    }

    public void setManageinfo(List<EditRoomInfo> manageinfo) {
        this.manageinfo = manageinfo;
    }

    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }
}
