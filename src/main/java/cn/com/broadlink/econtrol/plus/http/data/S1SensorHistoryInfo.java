/*
 * Holds one history row as five strings: its time and value, plus the sensor's vendor, device and
 * product ids. The ids are kept as text, not as the long ids that rule conditions use.
 */
package cn.com.broadlink.econtrol.plus.http.data;

/**
 * One history row as the history screens list it.
 */
public class S1SensorHistoryInfo {

    /**
     * Stored as given; no time format is parsed or checked here.
     */
    private String time;

    private String value;

    /**
     * All fields start null, and the ids are never converted to numbers here.
     */
    private String vendor_id;

    private String device_id;

    private String product_id;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(String vendor_id) {
        this.vendor_id = vendor_id;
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
}
