package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import java.util.List;

/**
 * The channel list of a set-top box with the version it was read at.
 */
public class RmTvChannelResult extends BaseResult {

    private String verision;
    private List<BLRmBrandInfo> data;

    public String getVerision() {
        return verision;
    }

    public void setVerision(String verision) {
        this.verision = verision;
    }

    public List<BLRmBrandInfo> getData() {
        return data;
    }

    public void setData(List<BLRmBrandInfo> data) {
        this.data = data;
    }
}
