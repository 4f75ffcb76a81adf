/*
 * BLBaseResult carrying one GetLocationInfo that groups a city, a province and a country.
 * locateinfo and all three nested fields start null, so callers must check each level before
 * reading further.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.mvp.data.CountryInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.ProvincesInfo;

public class GetLocationResult extends BLBaseResult {

    private GetLocationInfo locateinfo;

    /**
     * @return the locateinfo
     */
    public GetLocationInfo getLocateinfo() {
        return locateinfo;
    }

    /**
     * @param locateinfo the locateinfo to set
     */
    public void setLocateinfo(GetLocationInfo locateinfo) {
        this.locateinfo = locateinfo;
    }

    /**
     * Static, so instances can exist without an enclosing GetLocationResult; it only stores the
     * three references it is given.
     */
    public static class GetLocationInfo {
        /**
         * City is typed by its full mvp.data CityInfo name, while province and country use the
         * imported types.
         */
        private cn.com.broadlink.econtrol.plus.mvp.data.CityInfo city;
        private ProvincesInfo province;
        private CountryInfo country;

        public cn.com.broadlink.econtrol.plus.mvp.data.CityInfo getCity() {
            return city;
        }

        public void setCity(cn.com.broadlink.econtrol.plus.mvp.data.CityInfo city) {
            this.city = city;
        }

        public CountryInfo getCountry() {
            return country;
        }

        public void setCountry(CountryInfo country) {
            this.country = country;
        }

        public ProvincesInfo getProvince() {
            return province;
        }

        public void setProvince(ProvincesInfo province) {
            this.province = province;
        }
    }
}
