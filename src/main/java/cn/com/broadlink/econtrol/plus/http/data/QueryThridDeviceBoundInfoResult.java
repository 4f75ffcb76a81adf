package cn.com.broadlink.econtrol.plus.http.data;

import java.util.List;

/**
 * Data part of the family's third-party service list: each service the family quotes.
 */
public class QueryThridDeviceBoundInfoResult {

    private List<ThridDeviceBoundInfo> quotelist;

    public List<ThridDeviceBoundInfo> getQuotelist() {
        return quotelist;
    }

    public void setQuotelist(List<ThridDeviceBoundInfo> quotelist) {
        this.quotelist = quotelist;
    }
}
