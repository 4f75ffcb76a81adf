package cn.com.broadlink.econtrol.plus.http.data;

import android.content.Context;

/**
 * Headers of a rule upload: the hub's mac without separators.
 */
public class S1AddIftttParam extends S1BaseHeader {

    private String deviceid;

    public S1AddIftttParam(Context context) {
        super(context);
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }
}
