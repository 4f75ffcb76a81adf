/*
 * Carries one sensor as the cloud describes it, plus addState, the one field the app itself
 * changes while adding the sensor. The other fields change only through their setters. sensor is
 * null until set, unlike the lists in a rule, which start empty.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.List;

/**
 * The cloud's description of one security kit sensor: its ids (as text), vendor and product names,
 * photo, pairing key (s1_pwd, hex) and sub-sensors. addState is kept by the app while it adds the
 * sensor: -1 waiting, 0 adding, 1 added, 2 failed.
 */
public class S1CloudSensorInfo implements Serializable {

    /**
     * The stream id stays 1 across changes to the class, so serialization does not reject a stored
     * sensor on the id alone.
     */
    private static final long serialVersionUID = 1L;

    private String vendor_id;

    private String product_id;

    private String device_id;

    private String vendor_name;

    private String product_name;

    private String photo;

    /**
     * Kept as hex text exactly as set; nothing here checks its length or its digits.
     */
    private String s1_pwd;

    /**
     * Null until set, so a caller must check it before walking the sub-sensors.
     */
    private List<S1CloudSubSensorInfo> sensor;

    /**
     * Starts at -1, the waiting state, so a sensor just read from the cloud shows as not yet
     * added. The field is not transient, so a serialized copy keeps its current state.
     */
    private int addState = -1;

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

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getVendor_name() {
        return vendor_name;
    }

    public void setVendor_name(String vendor_name) {
        this.vendor_name = vendor_name;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getS1_pwd() {
        return s1_pwd;
    }

    public void setS1_pwd(String s1_pwd) {
        this.s1_pwd = s1_pwd;
    }

    public List<S1CloudSubSensorInfo> getSensor() {
        return sensor;
    }

    public void setSensor(List<S1CloudSubSensorInfo> sensor) {
        this.sensor = sensor;
    }

    public int getAddState() {
        return addState;
    }

    /**
     * Takes any int. Values outside -1 to 2 have no meaning given in the class comment.
     */
    public void setAddState(int addState) {
        this.addState = addState;
    }
}
