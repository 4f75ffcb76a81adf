package cn.com.broadlink.econtrol.plus.http.data;

import android.content.Context;

/**
 * Headers of a rule change: the hub's mac without separators and the id (hex) of the rule replaced.
 */
public class S1UpdateIftttParam extends S1BaseHeader {

    private String deviceid;

    private String md5;

    public S1UpdateIftttParam(Context context) {
        super(context);
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}
