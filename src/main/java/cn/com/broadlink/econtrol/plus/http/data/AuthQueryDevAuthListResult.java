package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.base.BLBaseResult;
import java.util.ArrayList;

/**
 * The authorities one device holds. An ArrayList, so the list can travel in an intent.
 */
public class AuthQueryDevAuthListResult extends BLBaseResult {
    private ArrayList<AuthorityInfo> result = new ArrayList<AuthorityInfo>();

    public ArrayList<AuthorityInfo> getResult() {
        return result;
    }

    public void setResult(ArrayList<AuthorityInfo> result) {
        this.result = result;
    }
}
