package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
/**
 * The common part of the app cloud's answers: one result code, sent as "error" or "status"
 * (0 is success), and its text "msg".
 */
public class BaseResult implements Serializable {

    private int error;

    private String msg;

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public int getStatus() {
        return error;
    }

    public void setStatus(int status) {
        this.error = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return error == 0;
    }
}
