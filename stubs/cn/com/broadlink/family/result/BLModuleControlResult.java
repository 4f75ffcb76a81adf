/*
 * Stand-in for the maker's family SDK (not the real one): a module added or changed, and the family's new version.
 */
package cn.com.broadlink.family.result;

import cn.com.broadlink.base.BLBaseResult;

public class BLModuleControlResult extends BLBaseResult {
    private String moduleId;
    private String version;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
