/*
 * Request body bean for creating one module: user id and version, a move type, the module's info,
 * a device and a sub-device record of the same parameter type, and a new room id.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class CreateModuleParam {

    private String userid;
    private String version;
    /**
     * A plain int that defaults to 0; this class gives no meaning to its values.
     */
    private int movetype;
    private ModuleInfo moduleinfo;
    private DeviceInfoParam devinfo;
    /**
     * Shares the DeviceInfoParam type with devinfo, so the two records are told apart only by
     * which field holds them; both stay null unless set.
     */
    private DeviceInfoParam subdevinfo;
    private String newroomid;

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

    public int getMovetype() {
        return movetype;
    }

    public void setMovetype(int movetype) {
        this.movetype = movetype;
    }

    public ModuleInfo getModuleinfo() {
        return moduleinfo;
    }

    public void setModuleinfo(ModuleInfo moduleinfo) {
        this.moduleinfo = moduleinfo;
    }

    public DeviceInfoParam getDevinfo() {
        return devinfo;
    }

    public void setDevinfo(DeviceInfoParam devinfo) {
        this.devinfo = devinfo;
    }

    public DeviceInfoParam getSubdevinfo() {
        return subdevinfo;
    }

    public void setSubdevinfo(DeviceInfoParam subdevinfo) {
        this.subdevinfo = subdevinfo;
    }

    public String getNewroomid() {
        return newroomid;
    }

    public void setNewroomid(String newroomid) {
        this.newroomid = newroomid;
    }
}
