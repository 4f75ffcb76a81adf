/*
 * Holds a plug history answer: a status code, a message and the list of switches.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A plug's on/off history; code 200 is success. The switches come oldest first.
 */
public class SpMiniHistoryStatusResult {
    private int code;
    private String msg;
    /**
     * Starts as an empty list, so a caller can loop over getList without a null check unless
     * setList(null) has replaced it.
     */
    private List<SpMiniHistoryStatusInfo> list = new ArrayList<SpMiniHistoryStatusInfo>();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<SpMiniHistoryStatusInfo> getList() {
        return list;
    }

    public void setList(List<SpMiniHistoryStatusInfo> list) {
        this.list = list;
    }
}
