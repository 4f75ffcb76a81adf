package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * modulelist starts empty. version is null until set.
 */
public class CreateModuleListResultInfo {
    private List<CreateModuleListInfo> modulelist = new ArrayList<CreateModuleListInfo>();
    private String version;

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the modulelist
     */
    public List<CreateModuleListInfo> getModulelist() {
        return modulelist;
    }

    /**
     * @param modulelist the modulelist to set
     */
    public void setModulelist(List<CreateModuleListInfo> modulelist) {
        this.modulelist = modulelist;
    }
}
