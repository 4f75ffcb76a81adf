package cn.com.broadlink.econtrol.plus.http.data;

import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import java.io.Serializable;
import java.util.List;

/**
 * The TV channels of an area and provider: respbody.tvchannel, each with its name, number (serialnum), channelid and icon.
 */
public class RmTvChannelResponse extends BaseResult {

    private RespBody respbody;

    public RespBody getRespbody() {
        return respbody;
    }

    public void setRespbody(RespBody respbody) {
        this.respbody = respbody;
    }

    public static class RespBody implements Serializable {

        private List<BLRmBrandInfo> tvchannel;

        public List<BLRmBrandInfo> getTvchannel() {
            return tvchannel;
        }

        public void setTvchannel(List<BLRmBrandInfo> tvchannel) {
            this.tvchannel = tvchannel;
        }
    }
}
