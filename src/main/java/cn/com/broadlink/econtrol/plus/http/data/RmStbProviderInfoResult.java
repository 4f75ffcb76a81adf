package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

/**
 * The set-top box providers (TV operators) of a city.
 */
public class RmStbProviderInfoResult extends BaseResult {

    private List<RmStbProviderInfo> providerinfo;

    public List<RmStbProviderInfo> getProviderinfo() {
        return providerinfo;
    }

    public void setProviderinfo(List<RmStbProviderInfo> providerinfo) {
        this.providerinfo = providerinfo;
    }
}
