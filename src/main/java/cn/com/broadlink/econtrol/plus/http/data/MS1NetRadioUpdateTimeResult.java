/*
 * Holds a result code and a time string, with plain accessors.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * When the net radio catalogue was last changed.
 */
public class MS1NetRadioUpdateTimeResult {

    private int code;
    /**
     * Kept as text. No parsing or format check happens here.
     */
    private String updatetime;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }
}
