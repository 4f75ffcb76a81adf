/*
 * Plain bean carrying one module id, which stays null until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class BLModuleSceneContent {

    private String moduleId;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }
}
