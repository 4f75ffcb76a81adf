/*
 * Holds the string constants used as event names and parameter-map keys for UI interaction reports
 * covering home-screen modules, the left menu and its settings entries, device setup and voice
 * control. It also offers static methods to report click, slide, long-press and voice events. A
 * report is made by passing an event-name constant and, optionally, a map whose keys are the KEY_
 * constants. The single-argument click and slide methods pass a null map to their two-argument
 * forms, so those forms must accept null.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import java.util.Map;

public class BLAppStatsticUtils {

    /**
     * Event names need not be unique: CLICK and LONGPRESS below share "module", and LEFT_CLICK and
     * LEFT_SCROLL share "l_menu", so the string alone does not say which gesture happened; only
     * the method that reports it differs.
     */
    public final static String BLDRT_HOME_MODULE_CLICK           = "module";
    public final static String BLDRT_HOME_MODULE_LONGPRESS       = "module";
    public final static String BLDRT_HOME_MODULE_SHORTCUT        = "module_shortcut";
    public final static String BLDRT_HOME_MODULE_MORE            = "module_more";
    public final static String BLDRT_HOME_MODULE_MORE_OPTION     = "dev_more_option";
    public final static String BLDRT_HOME_MODULE_MORE_OPTION_FW  = "dev_fw";
    public final static String BLDRT_HOME_MODULE_MORE_OPTION_WECHAT  = "wechat";
    public final static String BLDRT_HOME_MODULE_COLLAPSE        = "module_collapse";
    public final static String BLDRT_HOME_MODULE_MORE_OPTION_ICON = "set_dev_icon";
    public final static String BLDRT_HOME_MODULE_MORE_OPTION_ROOM = "set_dev_room";
    public final static String BLDRT_HOME_MODULE_DELETE           = "module_del";
    public final static String BLDRT_HOME_ADD                    = "add_more";
    public final static String BLDRT_HOME_VOICE_CONTROL          = "voice_control";
    public final static String BLDRT_VOICECONTROL_FAILED         = "voice_ctl_failed";
    public final static String BLDRT_VOICECONTROL_SUCCESS        = "voice_ctl_success";

    public final static String BLDRT_DEV_CONFIG                  = "dev_config_time";

    /**
     * Left-menu entries use an "l_" prefix, while the settings screen reached from it uses
     * unprefixed names such as "family" and "account".
     */
    public final static String BLDRT_LEFT_CLICK                  = "l_menu";
    public final static String BLDRT_LEFT_SCROLL                 = "l_menu";
    public final static String BLDRT_LC_AVATOR                   = "l_avator";
    public final static String BLDRT_LC_PLACE                    = "l_place";
    public final static String BLDRT_LC_PLACE_ADD                = "l_add_family";
    public final static String BLDRT_LC_SETTINGS                 = "l_setting";
    public final static String BLDRT_LC_SETTINGS_AVATOR          = "set_avator";
    public final static String BLDRT_LC_SETTINGS_PLACE           = "family";
    public final static String BLDRT_LC_SETTINGS_ACCOUNT         = "account";
    public final static String BLDRT_LC_SETTINGS_GESTURE         = "gesture";
    public final static String BLDRT_LC_SETTINGS_IMAGE           = "image";
    public final static String BLDRT_LC_SETTINGS_EPRICE          = "eprice";
    public final static String BLDRT_LC_SETTINGS_CHECKVERSION    = "check_version";
    public final static String BLDRT_LC_SETTINGS_ABOUT           = "about";
    public final static String BLDRT_LC_HELP                     = "l_help";

    public final static String BLDRT_LC_DEVICELIST               = "l_dev_list";

    public static final String BLDRT_LC_ENTER_CONFIG_DEV         = "config_dev";

    public static final String BLDRT_LC_DL_CLICK_DEVICE          = "click_dev";

    //第三方平台绑定
    public final static String BLDRT_LC_SETTINGS_THIRD_PLATFORM  = "third_platform";


    /**
     * Keys for the optional args map passed to the two-argument report methods; values in that map
     * are strings, so ids and times have to be converted to text by the caller.
     */
    public static final String KEY_TIME = "time";
    public static final String KEY_VAL = "val";

    public static final String KEY_MODULE_ID = "moduleId";
    public static final String KEY_FAMILY_ID = "familyId";
    public static final String KEY_ROOM_ID = "roomId";

    public static final String KEY_DID = "did";
    public static final String KEY_ACTION_ID = "actionId";

    public static final String KEY_START_TIME = "startTime";
    public static final String KEY_END_TIME = "endTime";

    public static final String KEY_USER_ID = "userId";

    /**
     * Private gesture type names, not reachable by callers; the public methods choose the gesture
     * by which method is called.
     */
    private static final String EVENT_ON_CLICK = "onClick";
    private static final String EVENT_LONG_PRESS = "longPress";
    private static final String EVENT_DOUBLE_CLICK = "doubleClink";
    private static final String EVENT_SLIDE = "slide";
    private static final String EVENT_VOICE_CONTRL = "voiceControl";

    /**
     * Same as the two-argument form with no parameters: args is passed as null.
     */
    public static void setEventOnClick(String eventName){
        setEventOnClick(eventName, null);
    }

    public static void setEventOnClick(String eventName, Map<String,String> args){

    }

    /**
     * Same as the two-argument form with no parameters: args is passed as null.
     */
    public static void setEventOnSlide(String eventName){
        setEventOnSlide(eventName, null);
    }

    public static void setEventOnSlide(String eventName, Map<String,String> args){

    }
    /**
     * Takes the recognised voice text as a plain string instead of a parameter map.
     */
    public static void setEventVoiceContrl(String eventName,String voice){

    }

    /**
     * Long press has no single-argument overload, so callers with no parameters pass null
     * themselves.
     */
    public static void setEventLongPress(String eventName, Map<String,String> args){

    }
}
