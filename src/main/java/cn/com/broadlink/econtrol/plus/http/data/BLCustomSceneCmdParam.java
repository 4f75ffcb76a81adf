/*
 * Plain bean for one custom-scene command step: a delay plus a list of strings and a list of value
 * lists, with no check tying the two list sizes together.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.sdk.data.controller.BLStdData;
import java.util.ArrayList;
import java.util.List;

public class BLCustomSceneCmdParam {

    private int delay;
    /**
     * Both lists start empty, not null; the getters return the live lists, so edits made through
     * them change this object.
     */
    private List<String> params = new ArrayList<String>();
    private List<ArrayList<BLStdData.Value>> vals = new ArrayList<ArrayList<BLStdData.Value>>();

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public List<String> getParams() {
        return params;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public List<ArrayList<BLStdData.Value>> getVals() {
        return vals;
    }

    public void setVals(List<ArrayList<BLStdData.Value>> vals) {
        this.vals = vals;
    }
}
