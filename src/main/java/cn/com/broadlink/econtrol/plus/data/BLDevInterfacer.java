/*
 * Gathers string keys used as device interface and parameter names, plus two integer bounds, so
 * callers share one spelling of each key. The only logic, supportStatistics, checks a device's
 * interface list for either of two power keys. Keys are plain strings, so constants with equal
 * values cannot be told apart once a key is received.
 */
package cn.com.broadlink.econtrol.plus.data;

import java.util.List;

public class BLDevInterfacer {
    public static final String ITF_DEV_TIME = "devtime";

    public static final String ITF_DAY_PWR = "daypower";
    public static final String ITF_WEEK_PWR = "wkpower";
    public static final String ITF_MONTHPWR = "monpower";
    public static final String ITF_YEAR_PWR = "yrpower";

    public static final String ITF_TIMER_TASK = "tmrtsk";
    public static final String ITF_PERIOD_TASK = "pertsk";
    public static final String ITF_RAND_ATSK = "randtsk";
    public static final String ITF_NTLIGHT_PWR = "ntlight";
    public static final String ITF_NTLIGHT_PERIOD_TASK = "ntlightper";
    public static final String ITF_CHARGE_PROTECT = "chargeprotect";
    public static final String ITF_CYCLE_TASK = "cyctsk";

    public static final String ITF_POWER = "power";

    public static final String ITF_IRDA = "irda";
    public static final String ITF_IRDA_STUDY = "irdastudy";

    public static final String ITF_RF_SEND = "rfsend";
    public static final String ITF_RF_SCAN = "rfscan";
    public static final String ITF_RF_SCAN_STUDY = "rfscanstudy";
    public static final String ITF_CANCEL_STUDY = "rfcancelstudy";

    public static final String ITF_RM_TIMER = "rmtimer";
    public static final String ITF_RM_TIMER_DEL = "delrmtimer";

    public static final String ITF_ENV_TEMP = "envtemp";

    public static final String RM_SENSOR_HUM = "humsensor";
    public static final String RM_SENSOR_TEMP = "tempsensor";
    public static final String RM_SENSOR_ONLINE = "lb_online1";

    /**
     * These two bounds enclose the range 30 to 60. Whether the ends count as inside is decided
     * where they are used.
     */
    public static final int MIN_IR_FREQ = 30;
    public static final int MAX_IR_FREQ = 60;

    public static final String ITF_MS1_QUERY_MUSIC_LIST = "musicquery";
    /**
     * Same value, "playsource", as MS1_PLAY_SOURCE.
     */
    public static final String ITF_MS1_PLAY_SOURCE="playsource";
    /**
     * Same value, "devstate", as MS1_STATUS, so a key that matches one matches both.
     */
    public static final String ITF_MS1_DEV_STATE="devstate";
    public static final String ITF_MS1_PLAY_STATE="pbstate";
    public static final String ITF_MS1_SLEEP_MODE="setsleepmode";

    public static final String ITF_MS1_SOURE_INFO="rqsource";
    public static final String ITF_MS1_SOURE_NUM="rqsourcenum";

    public static final String ITF_MS1_SET_VOL="setvol";
    public static final String ITF_MS1_SET_MUTE="setmute";

    public static final String ITF_MS1_PLAY_TYPE="pbtype";
    public static final String ITF_MS1_PLAY_CUR_SOURCE="playcursource";
    public static final String ITF_MS1_PLAY_MUSIC="playmusicsource";

    public static final String ITF_MS1_PLAY_PREV ="playprev";
    public static final String ITF_MS1_PLAY_NEXT ="playnext";
    public static final String ITF_MS1_PAUSE_PLAY="pausesource";
    public static final String ITF_MS1_POWER_OFF="poweroff";

    /**
     * "pwr" is a separate key from ITF_POWER ("power"). Only "power" and ITF_CUR_PWR count in
     * supportStatistics.
     */
    public static final String ITF_PWR = "pwr";
    public static final String ITF_STANDBY_PWR = "standbypower";

    public static final String ITF_CUR_PWR = "crtpower";

    public static final String ITF_PEAK_TIME = "peaktime";

    public static final String ITF_PWR_HISTORY = "pwrhistory";

    public static final String MS1_SD_PARAMS="querysdcard";
    public static final String MS1_TF_SHARE="tfshare";
    public static final String MS1_BIND_RES="bindsource";
    public static final String MS1_SET_TIMER="setalarm";
    /**
     * Shares its value with ITF_MS1_DEV_STATE.
     */
    public static final String MS1_STATUS="devstate";
    public static final String MS1_VOICE="voreamind";
    public static final String MS1_SEND_UPDATE="sendupgcmd";
    public static final String MS1_CANCEL_UPDATE="cancelupgcmd";
    public static final String MS1_UPDATE_STATUS="rqupgstatus";
    public static final String MS1_TIMER_LIST="queryalarm";
    public static final String MS1_SET_TIME="setalarmtime";
    public static final String MS1_GET_SSID="ssidlist";
    public static final String MS1_LOCAL_VERSION="rqversion";
    /**
     * Shares its value with ITF_MS1_PLAY_SOURCE.
     */
    public static final String MS1_PLAY_SOURCE="playsource";
    public static final String MS1_CONNECTIONPLAY="connectionplay";
    public static final String MS1_UPDATE="firmwareupdate";

    //some param
    public static final String ACT_SET="set";
    public static final String ACT_GET="get";

    public static final String BATTERY = "battery";
    public static final String BATTERY_LEVEL = "batterylevel";
    public static final String BATTERY_CHARGE_STATE = "chargingstate";

    /**
     * Returns true when the list contains exactly "crtpower" or "power". For ["pwr", "daypower"]
     * it returns false, because matching is whole-string equality. An empty list skips the loop
     * and returns false, and a null list throws NullPointerException at size().
     */
    public static boolean supportStatistics(List<String> modelItf) {
        for (int i = 0; i < modelItf.size(); i++) {
            // The test is on the whole list, not on element i, so when either key is present the
            // first pass returns true.
            if (modelItf.contains(ITF_CUR_PWR) || modelItf.contains(ITF_POWER)) {
                return true;
            }
        }
        return false;
    }


}
