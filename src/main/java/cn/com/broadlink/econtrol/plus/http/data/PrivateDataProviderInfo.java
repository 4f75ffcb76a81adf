/*
 * Carries one province id, one city id and the providers chosen under them; the ids are plain
 * longs, so an unset one reads as 0.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Providers the user added for one province and city, kept in the family's private data.
 */
public class PrivateDataProviderInfo implements java.io.Serializable {

    private long provinceInfoId;
    private long cityInfoId;
    /**
     * Starts as an empty ArrayList, so a new instance has a list to add to; setProviderList swaps
     * in the caller's list itself, not a copy.
     */
    private List<RmStbProviderInfo> providerList = new ArrayList<RmStbProviderInfo>();

    public long getProvinceInfoId() {
        return provinceInfoId;
    }

    public void setProvinceInfoId(long provinceInfoId) {
        this.provinceInfoId = provinceInfoId;
    }

    public long getCityInfoId() {
        return cityInfoId;
    }

    public void setCityInfoId(long cityInfoId) {
        this.cityInfoId = cityInfoId;
    }

    public List<RmStbProviderInfo> getProviderList() {
        return providerList;
    }

    public void setProviderList(List<RmStbProviderInfo> providerList) {
        this.providerList = providerList;
    }
}
