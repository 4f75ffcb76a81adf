/*
 * Holds one radio's id, name and logo, and makes it Parcelable so Android can write it into a
 * Parcel and rebuild it. The Parcel constructor reads the fields in the order writeToParcel writes
 * them, and that shared order is the only thing that keeps the fields matched.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A radio of the Xiami music service.
 */
public class MS1XiaMiRadioInfo implements Parcelable {

    private int id;
    private String name;
    private String logo;

    public MS1XiaMiRadioInfo() {
    }

    /**
     * Reads an int, then two strings. A Parcel carries no field names, so a change here needs the
     * same change in writeToParcel, or values land in the wrong fields.
     */
    protected MS1XiaMiRadioInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        logo = in.readString();
    }

    /**
     * Android looks this field up by the name CREATOR to rebuild instances. newArray only
     * allocates the array, so every slot starts null.
     */
    public static final Creator<MS1XiaMiRadioInfo> CREATOR = new Creator<MS1XiaMiRadioInfo>() {
        @Override
        public MS1XiaMiRadioInfo createFromParcel(Parcel in) {
            return new MS1XiaMiRadioInfo(in);
        }

        @Override
        public MS1XiaMiRadioInfo[] newArray(int size) {
            return new MS1XiaMiRadioInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no file descriptors are among the written contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(logo);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
