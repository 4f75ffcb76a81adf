package cn.com.broadlink.econtrol.plus.http.data.linkage;

import android.content.Context;

/**
 * One device property in a linkage: which device (idev_did) and key (ikey), the value it is
 * compared with (ref_value, shown as ref_value_name), how (trend_type) and how long (keeptime, ms).
 */
public class LinkageDevPropertyInfo implements java.io.Serializable {

    private int type;
    private String idev_did;
    private String dev_name;
    private String ikey;
    private int ref_value;
    private String ref_value_name;
    private int trend_type;
    private int keeptime;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIdev_did() {
        return idev_did;
    }

    public void setIdev_did(String idev_did) {
        this.idev_did = idev_did;
    }

    public String getDev_name() {
        return dev_name;
    }

    public void setDev_name(String dev_name) {
        this.dev_name = dev_name;
    }

    public String getIkey() {
        return ikey;
    }

    public void setIkey(String ikey) {
        this.ikey = ikey;
    }

    public int getRef_value() {
        return ref_value;
    }

    public void setRef_value(int ref_value) {
        this.ref_value = ref_value;
    }

    public String getRef_value_name() {
        return ref_value_name;
    }

    public void setRef_value_name(String ref_value_name) {
        this.ref_value_name = ref_value_name;
    }

    public int getTrend_type() {
        return trend_type;
    }

    public void setTrend_type(int trend_type) {
        this.trend_type = trend_type;
    }

    public int getKeeptime() {
        return keeptime;
    }

    public void setKeeptime(int keeptime) {
        this.keeptime = keeptime;
    }

   /** The property as the lists show it: the device's name and the value's name. */
   public String getString(Context context) {
       return (dev_name == null ? "" : dev_name) + " " + (ref_value_name == null ? "" : ref_value_name);
   }
}
