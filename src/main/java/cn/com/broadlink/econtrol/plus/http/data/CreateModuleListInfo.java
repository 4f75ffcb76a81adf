/*
 * Plain bean pairing a module id with a name; both strings stay null until set and are never
 * checked.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class CreateModuleListInfo {

    private String moduleid;
    private String name;

    public String getModuleid() {
        return moduleid;
    }

    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
