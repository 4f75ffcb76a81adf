/*
 * Holds one sensor's history answer as a status code and its entries, filled through plain
 * setters.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud's answer to one sensor's history query, oldest first.
 */
public class S1GetSingleHistoryStausResult {

    private int code;

    /**
     * Has no default value, so it stays null when the answer has no list; check it before looping.
     */
    private List<S1SingleSensorHistoryInfoResult> list;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<S1SingleSensorHistoryInfoResult> getList() {
        return list;
    }

    public void setList(List<S1SingleSensorHistoryInfoResult> list) {
        this.list = list;
    }
}
