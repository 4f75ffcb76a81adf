/*
 * Describes a time condition of a linkage: a timezone int, a weekdays string and a list of period
 * strings. It is Parcelable so it can be passed in an Intent; the Parcel constructor reads an int,
 * a string, then a string list, the order in which writeToParcel writes them.
 */
package cn.com.broadlink.econtrol.plus.http.data.linkage;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LinkageConditionTimeInfo implements Parcelable {

    private int timezone;
    private String weekdays;
    /**
     * Starts empty so callers can add periods without a null check.
     */
    private ArrayList<String> validperiod = new ArrayList<String>();

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(int timezone) {
        this.timezone = timezone;
    }

    public String getWeekdays() {
        return weekdays;
    }

    public void setWeekdays(String weekdays) {
        this.weekdays = weekdays;
    }

    public ArrayList<String> getValidperiod() {
        return validperiod;
    }

    public void setValidperiod(ArrayList<String> validperiod) {
        this.validperiod = validperiod;
    }

    public LinkageConditionTimeInfo() {
    }

    protected LinkageConditionTimeInfo(Parcel in) {
        timezone = in.readInt();
        weekdays = in.readString();
        // createStringArrayList builds a fresh ArrayList, so the empty list from the field
        // initializer is replaced, not filled.
        validperiod = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(timezone);
        dest.writeString(weekdays);
        // writeStringList keeps null apart from empty: a null list comes back null from
        // createStringArrayList.
        dest.writeStringList(validperiod);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LinkageConditionTimeInfo> CREATOR = new Creator<LinkageConditionTimeInfo>() {
        @Override
        public LinkageConditionTimeInfo createFromParcel(Parcel in) {
            return new LinkageConditionTimeInfo(in);
        }

        @Override
        public LinkageConditionTimeInfo[] newArray(int size) {
            return new LinkageConditionTimeInfo[size];
        }
    };
}
