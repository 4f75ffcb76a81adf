/*
 * Holds one rule condition as a serializable bean of primitive fields, so every field is 0 until
 * set. The sub-sensor index, the trigger and the split value are stored exactly as given; no
 * setter checks a range or recomputes the encoding.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;

/**
 * One condition of a security kit rule: the sub-sensor (slot - 1) * 4 + its number, or 64 for any
 * alarm; the trigger (0 rises to, 1 falls to, 3 equals); the value as integer * 10 + decimal; and
 * the sensor's ids.
 */
public class S1IftttSensorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Example of the encoding: sub-sensor number 3 in slot 2 is stored as (2 - 1) * 4 + 3 = 7.
     */
    private int sensor;

    private int trigger;

    /**
     * Works together with decimal: a threshold of 25.5 is stored as integer 25 and decimal 5,
     * which combine to 25 * 10 + 5 = 255.
     */
    private int integer;

    private int decimal;

    private int valid;

    private long device_id;

    private long vendor_id;

    private long product_id;

    public int getSensor() {
        return sensor;
    }

    public void setSensor(int sensor) {
        this.sensor = sensor;
    }

    public int getTrigger() {
        return trigger;
    }

    public void setTrigger(int trigger) {
        this.trigger = trigger;
    }

    public int getInteger() {
        return integer;
    }

    public void setInteger(int integer) {
        this.integer = integer;
    }

    public int getDecimal() {
        return decimal;
    }

    public void setDecimal(int decimal) {
        this.decimal = decimal;
    }

    public int getValid() {
        return valid;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }

    public long getDevice_id() {
        return device_id;
    }

    public void setDevice_id(long device_id) {
        this.device_id = device_id;
    }

    public long getVendor_id() {
        return vendor_id;
    }

    public void setVendor_id(long vendor_id) {
        this.vendor_id = vendor_id;
    }

    public long getProduct_id() {
        return product_id;
    }

    public void setProduct_id(long product_id) {
        this.product_id = product_id;
    }
}
