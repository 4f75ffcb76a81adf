package cn.com.broadlink.econtrol.plus.http.data.s1;

public class S1ApiUrls {

    /**
     * Until init runs, both bases still hold the raw template with a literal %s in the host.
     */
    public static String S1_BASE_DB_URL = "http://%scn-clouddb.example";
    public static String S1_BASE_IFTTT_URL = "http://%scn-ifttt.example";


    public static void init(String env) {
        S1_BASE_DB_URL = String.format("http://%scn-clouddb.example", env);
        S1_BASE_IFTTT_URL = String.format("http://%scn-ifttt.example", env);
    }


    /**
     * The URL is built on every call, so these getters always reflect the latest init.
     */
    public static String S1_GET_SENSOR_INFO() {
        return S1_BASE_DB_URL + "/sensor/getinfo";
    }
    public static String S1_ADD_IFTTT() {
        return S1_BASE_IFTTT_URL +"/sensor/tasklist/upload";
    }
    public static String S1_EDIT_IFTTT() {
        return S1_BASE_IFTTT_URL +"/sensor/tasklist/modify";
    }
    public static String S1_GET_IFTTT_INFO() {
        return S1_BASE_IFTTT_URL +"/sensor/tasklist/downapp";
    }
    public static String S1_FIR_GET_IFTTT_INFO() {
        return S1_BASE_IFTTT_URL +"/sensor/tasklist/download";
    }


    public static String S1_GET_HISTORY_INFO2() {
        return S1_BASE_DB_URL +"/sensor/history/query";
    }
    public static String S1_GET_ALL_SENSOR_HISTORY_INFO() {
        return S1_BASE_DB_URL +"/sensor/history/allstatus";
    }


}
