/*
 * Wraps the Xiami collection answer three levels deep. user_get_response holds a CollectResponse,
 * whose data holds a CollectData, whose collects list holds the MS1XiaMiCollectInfo entries. A
 * reader walks getUser_get_response().getData().getCollects(), and the first two steps can return
 * null.
 */
package cn.com.broadlink.econtrol.plus.http.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Song collections of the Xiami music service (recommended, or found by a search).
 */
public class MS1XiaMiCollectResult {

    /**
     * Has no initializer, so it stays null until a setter fills it.
     */
    private CollectResponse user_get_response;

    public CollectResponse getUser_get_response() {
        return user_get_response;
    }

    public void setUser_get_response(CollectResponse user_get_response) {
        this.user_get_response = user_get_response;
    }

    /** The service's answer. */
    public static class CollectResponse implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Has no default, unlike the list below, so check it for null before reading collects.
         */
        private CollectData data;

        public CollectData getData() {
            return data;
        }

        public void setData(CollectData data) {
            this.data = data;
        }
    }

    /** The collections. */
    public static class CollectData implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<MS1XiaMiCollectInfo> collects = new ArrayList<MS1XiaMiCollectInfo>();

        public List<MS1XiaMiCollectInfo> getCollects() {
            return collects;
        }

        public void setCollects(List<MS1XiaMiCollectInfo> collects) {
            this.collects = collects;
        }
    }
}
