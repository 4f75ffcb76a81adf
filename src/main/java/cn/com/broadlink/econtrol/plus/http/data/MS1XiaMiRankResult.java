/*
 * Wraps the rank categories two levels deep. user_get_response holds a RankResponse, whose data
 * lists MS1XiaMiRankTypeInfo, each with its own ranks. The outer field is null until set.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rank categories of the Xiami music service, each with its ranks.
 */
public class MS1XiaMiRankResult {

    private RankResponse user_get_response;

    public RankResponse getUser_get_response() {
        return user_get_response;
    }

    public void setUser_get_response(RankResponse user_get_response) {
        this.user_get_response = user_get_response;
    }

    /** The service's answer. */
    public static class RankResponse implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Starts empty, so a reply without data still yields a list. setData keeps the given list
         * itself, not a copy.
         */
        private List<MS1XiaMiRankTypeInfo> data = new ArrayList<MS1XiaMiRankTypeInfo>();

        public List<MS1XiaMiRankTypeInfo> getData() {
            return data;
        }

        public void setData(List<MS1XiaMiRankTypeInfo> data) {
            this.data = data;
        }
    }
}
