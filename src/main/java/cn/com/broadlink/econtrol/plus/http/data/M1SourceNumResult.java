package cn.com.broadlink.econtrol.plus.http.data;

/**
 * How many sources a music box has bound (parsed from the device's data).
 */
public class M1SourceNumResult {

    private int code;
    private int value;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
