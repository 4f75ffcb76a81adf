/*
 * Models one device property used in a linkage, with plain accessors, a display label and Parcel
 * support. getString builds the label from the device name and the value name. writeToParcel and
 * the Parcel constructor handle the eight fields in one fixed order: an int, three strings, an
 * int, a string, then two ints.
 */
package cn.com.broadlink.econtrol.plus.http.data.linkage;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One device property in a linkage: which device (idev_did) and key (ikey), the value it is
 * compared with (ref_value, shown as ref_value_name), how (trend_type) and how long (keeptime, ms).
 */
public class LinkageDevPropertyInfo implements Parcelable {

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
       // A null part becomes empty text, so it shows as blank rather than "null". For dev_name
       // "Lamp" and a null ref_value_name, the label is "Lamp " with a trailing space; for both
       // null it is a single space.
       return (dev_name == null ? "" : dev_name) + " " + (ref_value_name == null ? "" : ref_value_name);
   }

   public LinkageDevPropertyInfo() {
   }

   /** Screens hand a property to each other in an Intent. */
   protected LinkageDevPropertyInfo(Parcel in) {
       // Reads the fields in the order writeToParcel writes them, with type first; changing the
       // order or kind of any read on either side misreads every later value.
       type = in.readInt();
       idev_did = in.readString();
       dev_name = in.readString();
       ikey = in.readString();
       ref_value = in.readInt();
       ref_value_name = in.readString();
       trend_type = in.readInt();
       keeptime = in.readInt();
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
       // Must mirror the constructor: writeInt for the four int fields and writeString for the
       // four strings, in the same positions.
       dest.writeInt(type);
       dest.writeString(idev_did);
       dest.writeString(dev_name);
       dest.writeString(ikey);
       dest.writeInt(ref_value);
       dest.writeString(ref_value_name);
       dest.writeInt(trend_type);
       dest.writeInt(keeptime);
   }

   @Override
   public int describeContents() {
       // Returns 0 because the parcel holds no file descriptors.
       return 0;
   }

   public static final Creator<LinkageDevPropertyInfo> CREATOR = new Creator<LinkageDevPropertyInfo>() {
       @Override
       public LinkageDevPropertyInfo createFromParcel(Parcel in) {
           return new LinkageDevPropertyInfo(in);
       }

       @Override
       public LinkageDevPropertyInfo[] newArray(int size) {
           // Gives an empty typed array of the requested size for the Parcel framework.
           return new LinkageDevPropertyInfo[size];
       }
   };
}
