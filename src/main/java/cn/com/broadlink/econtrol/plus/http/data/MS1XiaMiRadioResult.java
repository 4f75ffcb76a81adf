/*
 * Wraps the radio-type list two levels deep. user_get_response holds a RadioResponse, whose data
 * is the list of MS1XiaMiRadioTypeInfo. The wrapper field can be null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The radio types of the Xiami music service, each with its radios.
 */
public class MS1XiaMiRadioResult {

    /**
     * Stays null until set.
     */
    private RadioResponse user_get_response;

    public RadioResponse getUser_get_response() {
        return user_get_response;
    }

    public void setUser_get_response(RadioResponse user_get_response) {
        this.user_get_response = user_get_response;
    }

    /** The service's answer. */
    public static class RadioResponse implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Starts as an empty list, so an answer with no data still gives a list to iterate.
         * setData stores the caller's list itself.
         */
        private List<MS1XiaMiRadioTypeInfo> data = new ArrayList<MS1XiaMiRadioTypeInfo>();

        public List<MS1XiaMiRadioTypeInfo> getData() {
            return data;
        }

        public void setData(List<MS1XiaMiRadioTypeInfo> data) {
            this.data = data;
        }
    }
}
