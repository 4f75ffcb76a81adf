package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * All lists start empty rather than null. familyid and the inherited fields stay null until set.
 */
public class FamilyDataInfo extends FamilyBaseInfo {
    private String familyid;
    /**
     * -1 lies outside 0 to 2, so it marks a state that was never set.
     */
    private int familystate = -1;// 用户家庭状态 0-已添加，1-待同意，2-拒绝
    private List<RoomInfo> roominfo = new ArrayList<RoomInfo>();
    private List<DeviceInfoParam> devinfo = new ArrayList<DeviceInfoParam>();
    private List<DeviceInfoParam> subdevinfo = new ArrayList<DeviceInfoParam>();
    private List<ModuleInfo> moduleinfo = new ArrayList<ModuleInfo>();

    /**
     * @return the roominfo
     */
    public List<RoomInfo> getRoominfo() {
        return roominfo;
    }

    /**
     * @param roominfo the roominfo to set
     */
    public void setRoominfo(List<RoomInfo> roominfo) {
        this.roominfo = roominfo;
    }

    /**
     * @return the devinfo
     */
    public List<DeviceInfoParam> getDevinfo() {
        return devinfo;
    }

    /**
     * @param devinfo the devinfo to set
     */
    public void setDevinfo(List<DeviceInfoParam> devinfo) {
        this.devinfo = devinfo;
    }


    public List<ModuleInfo> getModuleinfo() {
        return moduleinfo;
    }


    public void setModuleinfo(List<ModuleInfo> moduleinfo) {
        this.moduleinfo = moduleinfo;
    }


    /**
     * @return the subdevinfo
     */
    public List<DeviceInfoParam> getSubdevinfo() {
        return subdevinfo;
    }


    /**
     * @param subdevinfo the subdevinfo to set
     */
    public void setSubdevinfo(List<DeviceInfoParam> subdevinfo) {
        this.subdevinfo = subdevinfo;
    }


    public String getFamilyid() {
        return familyid;
    }

    public void setFamilyid(String familyid) {
        this.familyid = familyid;
    }


    /**
     * @return the familystate
     */
    public int getFamilystate() {
        return familystate;
    }


    /**
     * @param familystate the familystate to set
     */
    public void setFamilystate(int familystate) {
        this.familystate = familystate;
    }
}
