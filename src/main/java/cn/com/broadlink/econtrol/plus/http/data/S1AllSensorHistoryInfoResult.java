/*
 * Ties one sensor's three ids, kept as text, to its list of S1SensorHistoryInfoResult records.
 * data is null until set, which is different from an empty list of records. The underscored field
 * names are the names the getters and setters follow. Renaming a field changes the property name
 * that name-based binding sees.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The history of one sensor in the all-sensors history answer.
 */
public class S1AllSensorHistoryInfoResult {

    private String device_id;

    private String vendor_id;

    private String product_id;

    private List<S1SensorHistoryInfoResult> data;

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(String vendor_id) {
        this.vendor_id = vendor_id;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public List<S1SensorHistoryInfoResult> getData() {
        return data;
    }

    public void setData(List<S1SensorHistoryInfoResult> data) {
        this.data = data;
    }
}
