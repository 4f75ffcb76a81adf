/*
 * Holds a country's name and code and moves them through a Parcel, where MatchCountryProvinceInfo
 * carries it as one of its three parts. writeToParcel writes country then code, and the Parcel
 * constructor reads them back in that order.
 */
package cn.com.broadlink.econtrol.plus.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One country in the country data: its display name and its code.
 */
public class CountryInfo implements Parcelable {

    private String country;

    private String code;

    public CountryInfo() {
    }

    /**
     * Both values are strings, so a swapped read order would not fail; it would silently exchange
     * name and code.
     */
    protected CountryInfo(Parcel in) {
        country = in.readString();
        code = in.readString();
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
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
        dest.writeString(country);
        dest.writeString(code);
    }

    public static final Creator<CountryInfo> CREATOR = new Creator<CountryInfo>() {
        @Override
        public CountryInfo createFromParcel(Parcel in) {
            return new CountryInfo(in);
        }

        @Override
        public CountryInfo[] newArray(int size) {
            return new CountryInfo[size];
        }
    };
}
