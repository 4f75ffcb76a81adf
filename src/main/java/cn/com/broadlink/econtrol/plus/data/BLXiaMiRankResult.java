/*
 * Models a rank list reply: one user_get_response whose data list starts empty rather than null.
 * XiaMiRankResponse is a non-static inner class, so creating one needs an enclosing
 * BLXiaMiRankResult.
 */
package cn.com.broadlink.econtrol.plus.data;

import java.util.ArrayList;
import java.util.List;

public class BLXiaMiRankResult {
    private XiaMiRankResponse user_get_response;

    public XiaMiRankResponse getUser_get_response() {
        return user_get_response;
    }

    public void setUser_get_response(XiaMiRankResponse user_get_response) {
        this.user_get_response = user_get_response;
    }

    public class XiaMiRankResponse {
        private List<BLXiaMiRankTypeInfo> data = new ArrayList<BLXiaMiRankTypeInfo>();

        public List<BLXiaMiRankTypeInfo> getData() {
            return data;
        }

        public void setData(List<BLXiaMiRankTypeInfo> data) {
            this.data = data;
        }
    }
}
