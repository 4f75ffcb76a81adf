/*
 * Builds request URLs from two mutable base templates whose %s is filled in by init with a product
 * id. Each getter joins a base with a fixed path when called, so calls made before init return
 * text that still holds the literal %s.
 */
package cn.com.broadlink.econtrol.plus.http.data;

public class BLNeutralApiUrls {

    public static String BASE_APP_MANAGE = "http://%sapps.example";
    public static String BASE_FAMILY_URL = "http://%shome.example";

    public static void init(String productId) {
        BASE_FAMILY_URL = String.format(BASE_FAMILY_URL, productId);
        BASE_APP_MANAGE = String.format(BASE_APP_MANAGE, productId);
    }

    public static class AppManager {

        public static final String GET_USER_BRAND_INFO() {
            return BASE_APP_MANAGE + "/ec4/v1/system/neutralapp/brandversion/detail";
        }

        public static final String QUERY_BRAND() {
            return BASE_APP_MANAGE + "/ec4/v1/system/neutralapp/brand/query";
        }

        /**
         * BIND_BRAND and GET_USER_BRAND_ID build on the family base even though they sit in
         * AppManager.
         */
        public static final String BIND_BRAND() {
            return BASE_FAMILY_URL + "/ec4/v1/neutralapp/user/bindbrand";
        }

        public static final String GET_USER_BRAND_ID() {
            return BASE_FAMILY_URL + "/ec4/v1/neutralapp/user/getbrand";
        }
    }

    public static class Family {
        public static final String NEUTRAL_APP_VERSION_URL() {
            return BASE_FAMILY_URL + "/ec4appsysinfo/app/smarthome_update";
        }
    }
}
