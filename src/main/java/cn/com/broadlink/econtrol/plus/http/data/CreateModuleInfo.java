package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Groups module info with its device and sub-device. Any of the three may be null until set.
 */
public class CreateModuleInfo {

    private ModuleInfo 	    moduleinfo;
    private DeviceInfoParam devinfo;
    private DeviceInfoParam subdevinfo;


    /**
     * @return the moduleinfo
     */
    public ModuleInfo getModuleinfo() {
        return moduleinfo;
    }

    /**
     * @param moduleinfo the moduleinfo to set
     */
    public void setModuleinfo(ModuleInfo moduleinfo) {
        this.moduleinfo = moduleinfo;
    }

    /**
     * @return the devinfo
     */
    public DeviceInfoParam getDevinfo() {
        return devinfo;
    }

    /**
     * @param devinfo the devinfo to set
     */
    public void setDevinfo(DeviceInfoParam devinfo) {
        this.devinfo = devinfo;
    }

    /**
     * @return the subdevinfo
     */
    public DeviceInfoParam getSubdevinfo() {
        return subdevinfo;
    }

    /**
     * @param subdevinfo the subdevinfo to set
     */
    public void setSubdevinfo(DeviceInfoParam subdevinfo) {
        this.subdevinfo = subdevinfo;
    }

}
