package cn.com.broadlink.econtrol.plus.mvp.model;

import cn.com.broadlink.econtrol.plus.mvp.data.CityInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.CountryInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.ProvincesInfo;
import cn.com.broadlink.econtrol.plus.mvp.itfs.OnCountryDataDownLoadListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The country, province and city data the family screens pick a location from. The loaded lists
 * are kept here, shared by every implementation.
 */
public interface CountryDataModel {

    /**
     * Countries of the current language, in the order of the loaded data.
     */
    List<CountryInfo> mCountryList = new ArrayList<CountryInfo>();

    /**
     * Provinces by country code; a country without provinces has no entry.
     */
    HashMap<String, List<ProvincesInfo>> mCountryProvincesMap = new HashMap<String, List<ProvincesInfo>>();

    void initData(OnCountryDataDownLoadListener listener);

    List<CountryInfo> queryCountrylist();

    List<ProvincesInfo> queryProvinceList(String countryCode);

    List<CityInfo> queryCityList(String countryCode, String provinceCode);

    MatchCountryProvinceInfo matchCountryProvinceByName(String country, String province, String city);

    MatchCountryProvinceInfo matchCountryProvinceByCode(String country, String province, String city);
}
