/*
 * Holds a province's name, code and city list and moves it between Android components as a
 * Parcelable. writeToParcel writes the three fields in order, and CREATOR rebuilds an instance
 * through the protected Parcel constructor, which reads them back in that same order.
 */
package cn.com.broadlink.econtrol.plus.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One province of a country in the country data: its display name, its code and its cities.
 */
public class ProvincesInfo implements Parcelable {

    private String province;

    private String code;

    /**
     * Starts empty so a new instance never hands out null, but setCitys and unparcelling can
     * replace it with null.
     */
    private List<CityInfo> citys = new ArrayList<>();

    public ProvincesInfo() {
    }

    protected ProvincesInfo(Parcel in) {
        province = in.readString();
        code = in.readString();
        // Must stay third, matching writeToParcel; a null list written there reads back as null,
        // not empty.
        citys = in.createTypedArrayList(CityInfo.CREATOR);
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<CityInfo> getCitys() {
        return citys;
    }

    public void setCitys(List<CityInfo> citys) {
        this.citys = citys;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(province);
        dest.writeString(code);
        dest.writeTypedList(citys);
    }

    public static final Creator<ProvincesInfo> CREATOR = new Creator<ProvincesInfo>() {
        @Override
        public ProvincesInfo createFromParcel(Parcel in) {
            return new ProvincesInfo(in);
        }

        @Override
        public ProvincesInfo[] newArray(int size) {
            return new ProvincesInfo[size];
        }
    };
}
