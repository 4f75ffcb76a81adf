package cn.com.broadlink.econtrol.plus.http.data;

/**
 * A province and city looked up by their ids.
 */
public class QueryRmCityInfoResult extends BaseResult {

    private RmCityInfo data;

    public RmCityInfo getData() {
        return data;
    }

    public void setData(RmCityInfo data) {
        this.data = data;
    }
}
