package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A music box's firmware version (parsed from the device's data).
 */
public class MS1VersionInfoResult {

    private int code;
    private String value;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
