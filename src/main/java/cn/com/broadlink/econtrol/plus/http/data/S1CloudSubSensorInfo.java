package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.List;

/**
 * The cloud's description of one sub-sensor (one measured quantity) of a security kit sensor:
 * its name, whether it is the sensor's main one (master "1"), its kind ("cont": a number with a
 * unit between min and max; otherwise named states in data), where its value sits in the
 * sensor's report (s1_offset, s1_len), when it alarms (s1_alarm, s1_alarm_trend, s1_alarm_value),
 * its state change delay (s1_delay, seconds) and whether it always guards (protect_set "1").
 * Numbers come as text.
 */
public class S1CloudSubSensorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One named state: its name and value. */
    public static class DataInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String name;

        private String value;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    private String sub_name;

    private String master;

    private String type;

    private String unit;

    private String min;

    private String max;

    private List<DataInfo> data;

    private String s1_offset;

    private String s1_len;

    private String s1_alarm;

    private String s1_alarm_trend;

    private String s1_alarm_value;

    private String s1_delay;

    private String protect_set;

    public String getSub_name() {
        return sub_name;
    }

    public void setSub_name(String sub_name) {
        this.sub_name = sub_name;
    }

    public String getMaster() {
        return master;
    }

    public void setMaster(String master) {
        this.master = master;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public List<DataInfo> getData() {
        return data;
    }

    public void setData(List<DataInfo> data) {
        this.data = data;
    }

    public String getS1_offset() {
        return s1_offset;
    }

    public void setS1_offset(String s1_offset) {
        this.s1_offset = s1_offset;
    }

    public String getS1_len() {
        return s1_len;
    }

    public void setS1_len(String s1_len) {
        this.s1_len = s1_len;
    }

    public String getS1_alarm() {
        return s1_alarm;
    }

    public void setS1_alarm(String s1_alarm) {
        this.s1_alarm = s1_alarm;
    }

    public String getS1_alarm_trend() {
        return s1_alarm_trend;
    }

    public void setS1_alarm_trend(String s1_alarm_trend) {
        this.s1_alarm_trend = s1_alarm_trend;
    }

    public String getS1_alarm_value() {
        return s1_alarm_value;
    }

    public void setS1_alarm_value(String s1_alarm_value) {
        this.s1_alarm_value = s1_alarm_value;
    }

    public String getS1_delay() {
        return s1_delay;
    }

    public void setS1_delay(String s1_delay) {
        this.s1_delay = s1_delay;
    }

    public String getProtect_set() {
        return protect_set;
    }

    public void setProtect_set(String protect_set) {
        this.protect_set = protect_set;
    }
}
