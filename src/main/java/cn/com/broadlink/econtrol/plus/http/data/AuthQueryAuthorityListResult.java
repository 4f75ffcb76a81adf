/*
 * Result bean extending BLBaseResult that adds a list of AuthorityInfo entries. The list starts
 * empty, so getResult returns null only after setResult is passed null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.base.BLBaseResult;

import java.util.ArrayList;
import java.util.List;

public class AuthQueryAuthorityListResult extends BLBaseResult {
    private List<AuthorityInfo> result = new ArrayList<AuthorityInfo>();

    /**
     * @return the result
     */
    public List<AuthorityInfo> getResult() {
        return result;
    }

    /**
     * @param result the result to set
     */
    public void setResult(List<AuthorityInfo> result) {
        this.result = result;
    }
}
