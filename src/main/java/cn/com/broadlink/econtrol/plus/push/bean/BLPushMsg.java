package cn.com.broadlink.econtrol.plus.push.bean;

/**
 * A pushed message as the messaging service passes it on: the text to show, and its data (JSON
 * text holding the "action" link the message opens).
 */
public class BLPushMsg {

    private String msg;

    private String data;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
