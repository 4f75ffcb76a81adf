/*
 * Models a radio list reply: one user_get_response whose data list starts empty rather than null.
 * RadioResponse is a non-static inner class, so creating one needs an enclosing BLXiaMiRadioResult
 * instance.
 */
package cn.com.broadlink.econtrol.plus.data;

import java.util.ArrayList;
import java.util.List;

public class BLXiaMiRadioResult {
    private RadioResponse user_get_response;

    public RadioResponse getUser_get_response() {
        return user_get_response;
    }

    public void setUser_get_response(RadioResponse user_get_response) {
        this.user_get_response = user_get_response;
    }

    public class RadioResponse {
        private List<BLXiaMiRadioTypeInfo> data = new ArrayList<>();

        public List<BLXiaMiRadioTypeInfo> getData() {
            return data;
        }

        public void setData(List<BLXiaMiRadioTypeInfo> data) {
            this.data = data;
        }
    }
}
