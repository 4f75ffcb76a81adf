/*
 * Implements Parcelable so an alarm can be passed between Android components. writeToParcel writes
 * the seven fields in a fixed order, and the protected Parcel constructor, reached through
 * CREATOR, reads them back in that same order. Any field that is added or moved must be changed
 * the same way in both places, or later values are read into the wrong fields. weeks starts as a
 * seven-slot array of zeros, so a new alarm repeats on no day.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One alarm of the music box: on or off, the time (device time), the weekdays it repeats on
 * (weeks[i] is 1 for day i), whether it repeats, the slot it plays and its mode (1 wakes up).
 */
public class M1AlarmInfo implements Parcelable {

    private int enable;
    private int hour;
    private int min;
    private int[] weeks = new int[7];
    private int recycle;
    private String url;
    private int mode;

    public M1AlarmInfo() {
    }

    protected M1AlarmInfo(Parcel in) {
        enable = in.readInt();
        hour = in.readInt();
        min = in.readInt();
        // createIntArray reads the length that writeIntArray stored, so a weeks array of any
        // length comes back as written, and a null one comes back null. Seven slots are not
        // enforced here.
        weeks = in.createIntArray();
        recycle = in.readInt();
        url = in.readString();
        mode = in.readInt();
    }

    public static final Creator<M1AlarmInfo> CREATOR = new Creator<M1AlarmInfo>() {
        @Override
        public M1AlarmInfo createFromParcel(Parcel in) {
            return new M1AlarmInfo(in);
        }

        @Override
        public M1AlarmInfo[] newArray(int size) {
            return new M1AlarmInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(enable);
        dest.writeInt(hour);
        dest.writeInt(min);
        dest.writeIntArray(weeks);
        dest.writeInt(recycle);
        dest.writeString(url);
        dest.writeInt(mode);
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int[] getWeeks() {
        return weeks;
    }

    public void setWeeks(int[] weeks) {
        this.weeks = weeks;
    }

    public int getRecycle() {
        return recycle;
    }

    public void setRecycle(int recycle) {
        this.recycle = recycle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
