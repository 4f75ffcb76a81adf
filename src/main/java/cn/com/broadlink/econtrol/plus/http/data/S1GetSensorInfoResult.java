package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud's answer to a sensor description query: code 200 and one description a sensor asked.
 */
public class S1GetSensorInfoResult {

    private int code;

    private List<S1CloudSensorInfo> list;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<S1CloudSensorInfo> getList() {
        return list;
    }

    public void setList(List<S1CloudSensorInfo> list) {
        this.list = list;
    }
}
