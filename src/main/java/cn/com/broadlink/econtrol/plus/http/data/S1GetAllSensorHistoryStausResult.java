/*
 * Carries a parsed all-sensors history answer: a status code and a list of per-sensor entries,
 * both filled through plain setters.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud's answer to the all-sensors history query.
 */
public class S1GetAllSensorHistoryStausResult {

    private int code;

    /**
     * Has no default value, so it stays null when the answer has no list.
     */
    private List<S1AllSensorHistoryInfoResult> list;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<S1AllSensorHistoryInfoResult> getList() {
        return list;
    }

    public void setList(List<S1AllSensorHistoryInfoResult> list) {
        this.list = list;
    }
}
