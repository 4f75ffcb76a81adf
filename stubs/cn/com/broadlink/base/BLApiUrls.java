/*
 * Stand-in for the maker's SDK class cn.com.broadlink.base.BLApiUrls: the SDK's cloud addresses,
 * on the cloud stand-in at http://127.0.0.1:<cloud.port> (system property "cloud.port", else the
 * CLOUD_PORT environment variable).
 */
package cn.com.broadlink.base;

public class BLApiUrls {

    static String cloudBase() {
        String port = System.getProperty("cloud.port");
        if (port == null || port.length() == 0) {
            port = System.getenv("CLOUD_PORT");
        }
        return "http://127.0.0.1:" + (port == null || port.length() == 0 ? "0" : port);
    }

    public static class Family {

        /** The family service address of a path: "/ec4/v1/family/add" gives http://127.0.0.1:<port>/ec4/v1/family/add. */
        public static String getFamilyCommonUrl(String url) {
            return cloudBase() + (url.startsWith("/") ? "" : "/") + url;
        }
    }
}
