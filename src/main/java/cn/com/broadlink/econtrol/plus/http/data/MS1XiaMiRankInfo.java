/*
 * Carries one rank's object id, title, type and logo, and is Parcelable so Android can pass it
 * between components. The Parcel constructor reads a long, then three strings, in the same order
 * writeToParcel writes them.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A rank of the Xiami music service; its type names the rank to the music box.
 */
public class MS1XiaMiRankInfo implements Parcelable {

    /**
     * A long, unlike the int id of MS1XiaMiRadioInfo. It is written with writeLong, so the read
     * side must use readLong, or every later field shifts.
     */
    private long object_id;
    private String title;
    private String type;
    private String logo;

    public MS1XiaMiRankInfo() {
    }

    /**
     * This order must match writeToParcel field for field. Swapping title and type on one side
     * only would quietly exchange their values.
     */
    protected MS1XiaMiRankInfo(Parcel in) {
        object_id = in.readLong();
        title = in.readString();
        type = in.readString();
        logo = in.readString();
    }

    /**
     * Android finds this field by the name CREATOR when it rebuilds a MS1XiaMiRankInfo from a
     * Parcel. newArray returns an array of nulls.
     */
    public static final Creator<MS1XiaMiRankInfo> CREATOR = new Creator<MS1XiaMiRankInfo>() {
        @Override
        public MS1XiaMiRankInfo createFromParcel(Parcel in) {
            return new MS1XiaMiRankInfo(in);
        }

        @Override
        public MS1XiaMiRankInfo[] newArray(int size) {
            return new MS1XiaMiRankInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(object_id);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(logo);
    }

    public long getObject_id() {
        return object_id;
    }

    public void setObject_id(long object_id) {
        this.object_id = object_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
