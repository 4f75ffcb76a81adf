package cn.com.broadlink.econtrol.plus.http.data;

/**
 * One entry of a sensor's history: when ("yyyy-MM-dd HH:mm:ss") and the state's name.
 */
public class S1SingleSensorHistoryInfoResult {

    private String time;

    private String value;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
