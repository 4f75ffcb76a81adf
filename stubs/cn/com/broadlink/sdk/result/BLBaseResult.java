/*
 * Stand-in for the maker's SDK class cn.com.broadlink.sdk.result.BLBaseResult (the SDK can't be
 * had): the common result of every SDK call and cloud answer. "error" and "status" are one code
 * (0 is success); msg is its text. cn.com.broadlink.base.BLBaseResult builds on it.
 */
package cn.com.broadlink.sdk.result;

public class BLBaseResult {

    private int status;

    private String msg;

    public BLBaseResult() {
    }

    public BLBaseResult(int status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getError() {
        return status;
    }

    public void setError(int error) {
        this.status = error;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean succeed() {
        return status == 0;
    }
}
