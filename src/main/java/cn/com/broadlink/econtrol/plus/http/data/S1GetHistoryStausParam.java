package cn.com.broadlink.econtrol.plus.http.data;

import android.content.Context;

/**
 * One sensor's history query, sent as "name=value&.." text: the sensor's ids, the hub's mac, which
 * history ("main": its main state, "more": its other readings) and the time window.
 */
public class S1GetHistoryStausParam extends S1BaseHeader {

    private String device_id;

    private String product_id;

    private String vendor_id;

    private String mac;

    private String msgtype;

    public S1GetHistoryStausParam(Context context) {
        super(context);
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(String vendor_id) {
        this.vendor_id = vendor_id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }
}
