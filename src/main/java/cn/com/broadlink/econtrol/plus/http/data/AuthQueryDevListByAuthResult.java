package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.base.BLBaseResult;
import java.util.ArrayList;
import java.util.List;

/**
 * The dids of the devices granted one authority (bizcode).
 */
public class AuthQueryDevListByAuthResult extends BLBaseResult {
    private List<String> result = new ArrayList<String>();

    public List<String> getResult() {
        return result;
    }

    public void setResult(List<String> result) {
        this.result = result;
    }
}
