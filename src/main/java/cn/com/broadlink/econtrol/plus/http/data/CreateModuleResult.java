/*
 * Carries a module id and a version on top of what BaseResult holds, as plain string fields with a
 * getter and setter each.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class CreateModuleResult extends BaseResult {

    private String moduleid;
    private String version;

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
