/*
 * Bundles a country, a province and a city into one Parcelable pick. writeToParcel nests each part
 * with writeParcelable, which records the part's class name. The Parcel constructor reads the
 * parts back in the same order, using each part's class loader.
 */
package cn.com.broadlink.econtrol.plus.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked location: the country, and the province and city when there are any.
 */
public class MatchCountryProvinceInfo implements Parcelable {

    private CountryInfo countryInfo;

    private ProvincesInfo provincesInfo;

    private CityInfo cityInfo;

    public MatchCountryProvinceInfo() {
    }

    protected MatchCountryProvinceInfo(Parcel in) {
        // readParcelable needs a class loader to find each part's class. A part written as null
        // comes back null, which is how a pick with no province or city travels.
        countryInfo = in.readParcelable(CountryInfo.class.getClassLoader());
        provincesInfo = in.readParcelable(ProvincesInfo.class.getClassLoader());
        cityInfo = in.readParcelable(CityInfo.class.getClassLoader());
    }

    /**
     * A new holder of the same three parts, so setting a part on the copy leaves this one as it is.
     */
    public MatchCountryProvinceInfo copy() {
        MatchCountryProvinceInfo info = new MatchCountryProvinceInfo();
        // Parts are shared, not cloned: changing a field of the CountryInfo through either holder
        // shows in both.
        info.setCountryInfo(countryInfo);
        info.setProvincesInfo(provincesInfo);
        info.setCityInfo(cityInfo);
        return info;
    }

    public CountryInfo getCountryInfo() {
        return countryInfo;
    }

    public void setCountryInfo(CountryInfo countryInfo) {
        this.countryInfo = countryInfo;
    }

    public ProvincesInfo getProvincesInfo() {
        return provincesInfo;
    }

    public void setProvincesInfo(ProvincesInfo provincesInfo) {
        this.provincesInfo = provincesInfo;
    }

    public CityInfo getCityInfo() {
        return cityInfo;
    }

    public void setCityInfo(CityInfo cityInfo) {
        this.cityInfo = cityInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // flags pass through to each part's own writeToParcel.
        dest.writeParcelable(countryInfo, flags);
        dest.writeParcelable(provincesInfo, flags);
        dest.writeParcelable(cityInfo, flags);
    }

    public static final Creator<MatchCountryProvinceInfo> CREATOR = new Creator<MatchCountryProvinceInfo>() {
        @Override
        public MatchCountryProvinceInfo createFromParcel(Parcel in) {
            return new MatchCountryProvinceInfo(in);
        }

        @Override
        public MatchCountryProvinceInfo[] newArray(int size) {
            return new MatchCountryProvinceInfo[size];
        }
    };
}
