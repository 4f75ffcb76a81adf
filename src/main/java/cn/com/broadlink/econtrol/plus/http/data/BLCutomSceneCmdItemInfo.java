/*
 * Plain bean for a named scene command item with its own delay and an ordered list of command
 * steps of the parameter type.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class BLCutomSceneCmdItemInfo {

    private String name;
    private int delay;
    /**
     * Starts empty rather than null; the getter returns this live list, and setCmdParamList can
     * swap in any list, null included.
     */
    private List<BLCustomSceneCmdParam> cmdParamList = new ArrayList<BLCustomSceneCmdParam>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public List<BLCustomSceneCmdParam> getCmdParamList() {
        return cmdParamList;
    }

    public void setCmdParamList(List<BLCustomSceneCmdParam> cmdParamList) {
        this.cmdParamList = cmdParamList;
    }
}
