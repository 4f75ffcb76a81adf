package cn.com.broadlink.econtrol.plus.plugin;

/**
 * A result sent back to an H5 page: a code (0 success) and a message.
 */
public class BLJsBaseResult {

    private int code;

    private String msg;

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
}
