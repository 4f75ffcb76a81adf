package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The cloud's answer to a rule upload or change: code 200 and the rule's id (hex).
 */
public class S1AddIftttResult {

    private int code;

    private String id;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
