/*
 * Request body listing device ids; dids starts as an empty ArrayList, so it is sent empty rather
 * than null until filled.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.util.ArrayList;
import java.util.List;

public class QueryDeviceFamilyListParam {
    private List<String> dids = new ArrayList<String>();

    public List<String> getDids() {
        return dids;
    }

    public void setDids(List<String> dids) {
        this.dids = dids;
    }
}
