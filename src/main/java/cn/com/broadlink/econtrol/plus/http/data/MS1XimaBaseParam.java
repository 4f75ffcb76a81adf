package cn.com.broadlink.econtrol.plus.http.data;

/**
 * What every request to the Ximalaya service carries: the phone's device id.
 */
public class MS1XimaBaseParam {

    private String device_id;

    public MS1XimaBaseParam(String deviceId) {
        this.device_id = deviceId;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }
}
