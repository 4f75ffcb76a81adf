/*
 * Holds a city's name and code and moves them through a Parcel. The Parcel constructor reads city
 * then code, the order in which writeToParcel writes them, and CREATOR calls that constructor.
 */
package cn.com.broadlink.econtrol.plus.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One city of a province in the country data: its display name and its code.
 */
public class CityInfo implements Parcelable {

    private String city;

    private String code;

    public CityInfo() {
    }

    /**
     * Reads in write order; swapping the two reads would put the code in city and the name in
     * code, since both are strings and nothing checks them.
     */
    protected CityInfo(Parcel in) {
        city = in.readString();
        code = in.readString();
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(city);
        dest.writeString(code);
    }

    public static final Creator<CityInfo> CREATOR = new Creator<CityInfo>() {
        @Override
        public CityInfo createFromParcel(Parcel in) {
            return new CityInfo(in);
        }

        @Override
        public CityInfo[] newArray(int size) {
            return new CityInfo[size];
        }
    };
}
