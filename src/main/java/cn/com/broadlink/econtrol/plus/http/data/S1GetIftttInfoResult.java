package cn.com.broadlink.econtrol.plus.http.data;

/**
 * The cloud's answer to a rule query: code 200 and the rule.
 */
public class S1GetIftttInfoResult {

    private int code;

    private S1CloudIftttInfo data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public S1CloudIftttInfo getData() {
        return data;
    }

    public void setData(S1CloudIftttInfo data) {
        this.data = data;
    }
}
