package cn.com.broadlink.econtrol.plus.http.data.s1;

import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;

public class S1ApiUrls {

    /**
     * The paths of the sensor database and rule services on the cloud (BLApiUrls.cloudBase()).
     */
    public static String S1_BASE_DB_URL = "/clouddb";
    public static String S1_BASE_IFTTT_URL = "/ifttt";


    public static void init(String env) {
        S1_BASE_DB_URL = String.format("/%sclouddb", env);
        S1_BASE_IFTTT_URL = String.format("/%sifttt", env);
    }


    /**
     * The URL is built on every call, so these getters always reflect the latest init and cloud port.
     */
    public static String S1_GET_SENSOR_INFO() {
        return BLApiUrls.cloudBase() + S1_BASE_DB_URL + "/sensor/getinfo";
    }
    public static String S1_ADD_IFTTT() {
        return BLApiUrls.cloudBase() + S1_BASE_IFTTT_URL +"/sensor/tasklist/upload";
    }
    public static String S1_EDIT_IFTTT() {
        return BLApiUrls.cloudBase() + S1_BASE_IFTTT_URL +"/sensor/tasklist/modify";
    }
    public static String S1_GET_IFTTT_INFO() {
        return BLApiUrls.cloudBase() + S1_BASE_IFTTT_URL +"/sensor/tasklist/downapp";
    }
    public static String S1_FIR_GET_IFTTT_INFO() {
        return BLApiUrls.cloudBase() + S1_BASE_IFTTT_URL +"/sensor/tasklist/download";
    }


    public static String S1_GET_HISTORY_INFO2() {
        return BLApiUrls.cloudBase() + S1_BASE_DB_URL +"/sensor/history/query";
    }
    public static String S1_GET_ALL_SENSOR_HISTORY_INFO() {
        return BLApiUrls.cloudBase() + S1_BASE_DB_URL +"/sensor/history/allstatus";
    }


}
