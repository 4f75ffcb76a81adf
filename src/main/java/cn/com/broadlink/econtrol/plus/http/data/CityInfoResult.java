package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

/**
 * The cities of a province from the IR service.
 */
public class CityInfoResult extends BaseResult {

    private List<CityInfo> cityinfo;

    public List<CityInfo> getCityinfo() {
        return cityinfo;
    }

    public void setCityinfo(List<CityInfo> cityinfo) {
        this.cityinfo = cityinfo;
    }
}
