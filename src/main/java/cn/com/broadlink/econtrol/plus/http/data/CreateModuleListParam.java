/*
 * Request body bean holding a user id and version plus a list of module entries to create, passed
 * along as given.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

public class CreateModuleListParam {

    private String userid;
    private String version;
    /**
     * Has no default, so the list is null until setModulelist is called.
     */
    private List<CreateModuleInfo> modulelist;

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

    public List<CreateModuleInfo> getModulelist() {
        return modulelist;
    }

    public void setModulelist(List<CreateModuleInfo> modulelist) {
        this.modulelist = modulelist;
    }
}
