/*
 * Holds the string keys that name remote button functions, grouped key lists for device panels,
 * and helpers that turn a key into a display label or a list-row view. A key, for example one read
 * from BLRmButtonInfo.getFunction(), goes to getRmBtnNameByFuncation, which walks one long chain
 * of equality tests and resolves a string resource through the Context, or returns null when
 * nothing matches. getCurtainBtnNameByFunction swaps in curtain labels for three keys and passes
 * every other key to that chain. isCurtain compares a product id with the static PID_CURTAIN
 * field, which is not final, so the comparison uses whatever value the field holds at call time.
 * showItemView picks an icon or a text label for a button row, and it keeps the ImageView's
 * original background in the view tag so the same view can be reused for other keys.
 */
package cn.com.broadlink.econtrol.plus.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;

/**
 * Holds only static members, so callers use it directly and never create an instance. The key
 * lookups are exact and case-sensitive String.equals tests, so a key must match a constant's value
 * letter for letter.
 */
public class BLRMConstants {

    /**
     * The lookups compare only a constant's string value, never its Java name. Renaming a field
     * changes nothing at run time, but editing a value changes which stored key it matches.
     */
    public static final String PICTURE_MODE = "picture_mode";
    public static final String TV_SERIES = "tv_series";
    public static final String SOUND_EFFECTS = "sound_effects";
    public static final String AUDIO_MODE = "audio_mode";
    public static final String ANION = "anion";
    public static final String DISPALY_INF = "display_information";
    public static final String HOMA_PAGE = "home_page";
    public static final String RESERVE = "reserve";
    public static final String CHARGE = "charge";
    public static final String WIND_TYPE = "wind_type";
    /**
     * WINDTYPE ("windtype"), WIND_TYPE ("wind_type") and WIND_CLASS ("wind_class") are three
     * spellings of one key. The name lookup maps all three to the same wind-class label.
     */
    public static final String WINDTYPE = "windtype";
    public static final String MODE = "mode";
    public static final String AUTO = "auto";
    public static final String INPUT = "input";
    public static final String GUDIE = "guide";
    public static final String TIMING = "timing";
    public static final String VARIETY = "variety";
    public static final String ANIME = "anime";
    public static final String MOVIE = "movie";
    public static final String MOUSE = "mouse";
    public static final String M = "m";
    public static final String COMPUTER = "computer";
    /**
     * SET ("set") and SETTING ("settings") share one branch in the lookup, so both keys resolve to
     * str_function_setting.
     */
    public static final String SET = "set";
    public static final String SETTING = "settings";
    public static final String DOT = "dot";
    /**
     * SUBTITLES and SUB are aliases. Either key resolves to str_function_subtitles.
     */
    public static final String SUBTITLES = "subtitles";
    public static final String SUB = "sub";
    /**
     * The value is "source", and the lookup tests the value, so a stored key "source" gets
     * str_function_source.
     */
    public static final String SOURECE = "source";
    public static final String AUDIO = "audio";
    public static final String SLEEP = "sleep";
    public static final String TIMER = "timer";
    /**
     * The value is "tuner_input", written with an underscore, while the Java name has none. The
     * lookup matches the underscored value.
     */
    public static final String TUNERINPUT = "tuner_input";
    public static final String RISE = "rise";
    public static final String DECLINE = "decline";
    public static final String PHOTOGRAPH = "photograph";
    public static final String REWIND = "rewind";
    public static final String ZOOM = "zoom";
    public static final String SURROUND_SOUND = "surround_sound";
    public static final String MP3 = "mp3";
    public static final String VOCALS = "vocals";
    public static final String OPTIONS = "options";
    public static final String SCFEEN_ENLARGE = "screen_enlargement";
    public static final String ILLUMINATION = "illumination";
    public static final String STERILIZATION = "sterilization";
    public static final String ATTRIBUTE = "attribute";
    public static final String DRYING = "drying";
    /**
     * DRYING/DRY and AIR_DRIED/DRY_AIR form two alias pairs. Each pair shares one label:
     * str_function_drying for the first pair and str_function_air_dried for the second.
     */
    public static final String DRY = "dry";
    public static final String AIR_DRIED = "air_dried";
    public static final String DRY_AIR = "dry_air";
    /**
     * The temperature keys come in alias pairs: UP and INCREASE give one label, DOWN and DECREASE
     * give another, and MEDIUM_TEMPERATURE and KEEPING give a third.
     */
    public static final String TEMPERATURE_KEEPING = "temperature_keeping";
    public static final String MEDIUM_TEMPERATURE = "medium_temperature";
    public static final String TEMPERATURE_DOWN = "temperature_down";
    public static final String TEMPERATURE_DECREASE = "temperature_decrease";
    public static final String TEMPERATURE_UP = "temperature_up";
    public static final String TEMPERATURE_INCREASE = "temperature_increase";
    public static final String CONFIREM = "confirm";
    public static final String RESERVATION = "reservation";
    public static final String GEAR_POSTTION = "gear_position";
    public static final String SKIPBACk = "skip_back";
    public static final String SKIPFORWARD = "skip_forward";
    /**
     * The plain "hdmi" key and each numbered variant have a separate label resource, so "hdmi2"
     * does not fall back to the plain HDMI label.
     */
    public static final String HDMI = "hdmi";
    public static final String HDMI1 = "hdmi1";
    public static final String HDMI2 = "hdmi2";
    public static final String HDMI3 = "hdmi3";
    public static final String HDMI4 = "hdmi4";
    /**
     * CLOSE ("close") is a different key from BTN_OFF ("off") and resolves to its own label,
     * str_function_close.
     */
    public static final String CLOSE = "close";
    public static final String START = "start";
    /**
     * STOP has the same value, "stop", as BTN_STOP. In getRmBtnNameByFuncation the STOP test comes
     * first, so "stop" resolves to str_devices_stop there. getCurtainBtnNameByFunction catches
     * "stop" itself before falling back.
     */
    public static final String STOP = "stop";
    public static final String USB_DRIVE = "usb_flash_drive";
    public static final String USB = "usb";
    public static final String FAV = "fav";
    public static final String NETWORK = "network";
    /**
     * LIGHT ("light") is tested near the end of the lookup chain and resolves to
     * str_function_light. It is a different key from the light colour and brightness keys.
     */
    public static final String LIGHT = "light";
    /**
     * 扩展输入源中的AUX输入源
     */
    public static final String AUX = "aux";
    public static final String BROADCAST = "broadcast";
    public static final String DISC = "disc";
    public static final String RECORDING = "recording";
    public static final String REPEAT = "repeat";
    /**
     * NEW_WIND_SPEED has the value "wind_speed", with an underscore. WIND_SPEED further down has
     * the value "windspeed", without one. The lookup treats both as one key and gives the
     * wind-speed label.
     */
    public static final String NEW_WIND_SPEED = "wind_speed";
    public static final String NEGATIVE_ION = "negative_ion";
    public static final String WIND_CLASS = "wind_class";
    public static final String CHILD_LOCK = "child_lock";
    public static final String KARAOKE = "karaoke";
    public static final String LOCK = "lock";
    public static final String FAST_FORWARD = "fast_forward";
    public static final String FAST_BACKWARD = "fast_backward";
    public static final String PLAY = "play";
    public static final String PREVIOUS = "previous";
    public static final String PAUSE = "pause";
    public static final String NEXT = "next";
    public static final String POSITION = "position";

    /**
     * VOLUME ("volume") is a single key with its own label, separate from the
     * volume_up/volume_down pair used on TV panels.
     */
    public static final String VOLUME = "volume";
    public static final String UPPER_TRAPEZOID = "upper_trapezoid";
    public static final String LOWER_TRAPEZOID = "lower_trapezoid";

    /**
     * ALL_ON/ALL_OFF ("allon"/"alloff") and TC_LINE_ALL_ON_INDEX/TC_LINE_ALL_OFF_INDEX
     * ("all_on"/"all_off") are two spellings per action. Each branch resolves both spellings to
     * the same str_audio_all_open or str_audio_all_close resource.
     */
    public static final String ALL_ON = "allon";
    public static final String ALL_OFF = "alloff";

    /**
     * The Java name VOLUEM_DOWN_MIR differs in spelling from its value "volume_down_mir". Only the
     * value is matched, and it resolves to str_function_volume_down_mir.
     */
    public static final String VOLUEM_DOWN_MIR = "volume_down_mir";
    public static final String VOLUME_UP_MIR = "volume_up_mir";
    public static final String LINGHT_DECREASE = "light_decrease";
    public static final String LINGHT_INCREASE = "light_increase";
    public static final String SHUTTER = "shutter";
    public static final String ZOOM_OUT = "zoom_out";
    public static final String ZOOM_IN = "zoom_in";
    public static final String KEYSTONE_CORRECT = "keystone_correct";
    public static final String FOCUS_INCREASE = "focus_increase";
    public static final String FOCUS_DECREASE = "focus_decrease";
    public static final String SOUND_SOURCE = "sound_source";

    /**
     * Six per-way switch keys, one on and one off key for each of three ways. Each has its own
     * str_btn_name_* label in the lookup.
     */
    public static final String OFF1ST = "off1st";
    public static final String OFF2ND = "off2nd";
    public static final String OFF3RD = "off3rd";
    public static final String ON1ST = "on1st";
    public static final String ON2ND = "on2nd";
    public static final String ON3RD = "on3rd";

    /**
     * WIND_SPEED1 to WIND_SPEED4 and TIMER1 to TIMER4 each map to a separate numbered label, so
     * adding a fifth step needs both a constant and a new branch.
     */
    public static final String WIND_SPEED = "windspeed";
    public static final String WIND_SPEED1 = "wind_speed1";
    public static final String WIND_SPEED2 = "wind_speed2";
    public static final String WIND_SPEED3 = "wind_speed3";
    public static final String WIND_SPEED4 = "wind_speed4";
    public static final String TIMER1 = "timer1";
    public static final String TIMER2 = "timer2";
    public static final String TIMER3 = "timer3";
    public static final String TIMER4 = "timer4";
    /**
     * TIMER_POWER, TIMER_ON, TIMER_OFF and TIMER_CANCEL are separate keys with separate labels,
     * distinct from the plain TIMER ("timer") key.
     */
    public static final String TIMER_POWER = "timer_power";
    public static final String TIMER_ON = "timer_on";
    public static final String TIMER_OFF = "timer_off";
    public static final String TIMER_CANCEL = "timer_cancel";

    /**
     * ZOOM_UP/ZOOM_DOWN ("zoom_up"/"zoom_down") are different keys from ZOOM_IN/ZOOM_OUT and from
     * plain ZOOM. Each of them resolves to its own resource.
     */
    public static final String ZOOM_UP = "zoom_up";
    public static final String ZOOM_DOWN = "zoom_down";
    public static final String SCALE = "scale";
    public static final String AUTO_ADJUSTMENT = "auto_adjustment";

    /**
     * No branch of getRmBtnNameByFuncation tests "num", so this key gets a null label there.
     */
    public static final String BIN_NUM = "num";

    /**
     * BTN_KEY_POWER is the first test in the lookup chain, so "power" always resolves to
     * str_devices_box_test_power.
     */
    public static final String BTN_KEY_POWER = "power";

    public static final String BTN_KEY_MUTE = "mute";

    public static final String BTN_KEY_VOLUME_UP = "volume_up";

    public static final String BTN_KEY_VOLUME_DOWN = "volume_down";

    public static final String BTN_KEY_CHANNEL_UP = "channel_up";

    /**
     * This key gets the fixed text "-/--" rather than a string resource, so its label is the same
     * in every locale.
     */
    public static final String BTN_KEY_CHANNEL_LENGTH = "channel_length";

    public static final String BTN_KEY_CHANNEL_DOWN = "channel_down";

    public static final String BTN_KEY_UP = "up";

    public static final String BTN_KEY_RIGHT = "right";

    public static final String BTN_KEY_LEFT = "left";

    public static final String BTN_KEY_DOWN = "down";
    /**
     * The digit keys are the bare characters "0" to "9". NUM_DIGIT_FUNCTION and NUM__DOT_FUNCTION
     * repeat these same values as literals.
     */
    public static final String BTN_KEY_NUM_0 = "0";
    public static final String BTN_KEY_NUM_1 = "1";
    public static final String BTN_KEY_NUM_2 = "2";
    public static final String BTN_KEY_NUM_3 = "3";
    public static final String BTN_KEY_NUM_4 = "4";
    public static final String BTN_KEY_NUM_5 = "5";
    public static final String BTN_KEY_NUM_6 = "6";
    public static final String BTN_KEY_NUM_7 = "7";
    public static final String BTN_KEY_NUM_8 = "8";
    public static final String BTN_KEY_NUM_9 = "9";
    /**
     * BACK ("back") and EXIT ("exit") are separate keys. BACK resolves to str_common_back and EXIT
     * to str_devices_quit.
     */
    public static final String BTN_KEY_BACK = "back";
    public static final String BTN_KEY_EXIT = "exit";

    public static final String BTN_KEY_MENU = "menu";

    public static final String BTN_KEY_OK = "ok";

    public static final String BTN_KEY_HOME = "home";
    /**
     * The value is "tv_av", the reverse of the Java name. It resolves to str_devices_change_mode.
     */
    public static final String BTN_KEY_AV_TV = "tv_av";

    /**
     * "playback" resolves to str_devices_return in the lookup. The separate RETURN key ("return")
     * gets str_function_return instead.
     */
    public static final String BTN_KEY_NUM_PLAYBACK = "playback";

    /**
     * "shake" has its own label, str_btn_name_shake, and is not part of any key array here.
     */
    public static final String BTN_KEY_SHAKE = "shake";

    /**
     * The six core keys, power, mute and the volume and channel pairs, in that order. STB_FUNCTION
     * and TV_FUNCTION both begin with these same six.
     */
    public static final String[] MAIN_FUNCTIONS = new String[]{BTN_KEY_POWER, BTN_KEY_MUTE, BTN_KEY_VOLUME_UP, BTN_KEY_VOLUME_DOWN, BTN_KEY_CHANNEL_UP, BTN_KEY_CHANNEL_DOWN};

    /**
     * Set-top box key list of 34 entries: the six core keys, then back, menu and home, the five
     * DIR_FUNCUIN keys, the twelve NUM_FUNCTION keys, the seven MEDIA_FUNCTION keys in their
     * order, and exit last.
     */
    public static final String[] STB_FUNCTION = new String[]{BTN_KEY_POWER, BTN_KEY_MUTE, BTN_KEY_VOLUME_UP, BTN_KEY_VOLUME_DOWN, BTN_KEY_CHANNEL_UP, BTN_KEY_CHANNEL_DOWN,
            BTN_KEY_BACK, BTN_KEY_MENU, BTN_KEY_HOME, BTN_KEY_UP, BTN_KEY_DOWN, BTN_KEY_LEFT, BTN_KEY_RIGHT, BTN_KEY_OK, BTN_KEY_NUM_0, BTN_KEY_NUM_1, BTN_KEY_NUM_2, BTN_KEY_NUM_3, BTN_KEY_NUM_4,
            BTN_KEY_NUM_5, BTN_KEY_NUM_6, BTN_KEY_NUM_7, BTN_KEY_NUM_8, BTN_KEY_NUM_9, DOT, BTN_KEY_NUM_PLAYBACK, FAST_BACKWARD, PLAY, FAST_FORWARD, PREVIOUS, PAUSE, NEXT, STOP, BTN_KEY_EXIT};
    /**
     * TV key list of 33 entries. Compared with STB_FUNCTION, it adds tv_av after the core keys,
     * moves exit forward, lacks menu and home, and ends with back.
     */
    public static final String[] TV_FUNCTION = new String[]{BTN_KEY_POWER, BTN_KEY_MUTE, BTN_KEY_VOLUME_UP, BTN_KEY_VOLUME_DOWN, BTN_KEY_CHANNEL_UP, BTN_KEY_CHANNEL_DOWN, BTN_KEY_AV_TV, BTN_KEY_EXIT,
            BTN_KEY_UP, BTN_KEY_DOWN, BTN_KEY_LEFT, BTN_KEY_RIGHT, BTN_KEY_OK, BTN_KEY_NUM_0, BTN_KEY_NUM_1, BTN_KEY_NUM_2, BTN_KEY_NUM_3, BTN_KEY_NUM_4, BTN_KEY_NUM_5, BTN_KEY_NUM_6, BTN_KEY_NUM_7,
            BTN_KEY_NUM_8, BTN_KEY_NUM_9, DOT, BTN_KEY_NUM_PLAYBACK, FAST_BACKWARD, PLAY, FAST_FORWARD, PREVIOUS, PAUSE, NEXT, STOP, BTN_KEY_BACK};

    /**
     * SCREEN ("screen") resolves to str_function_screen.
     */
    public static final String SCREEN = "screen";

    // 台灯
    public static final String BTN_ON = "on";

    /**
     * BTN_ON/BTN_OFF hold "on"/"off". The lookup tests these literals early, giving the
     * batch-switch open/close labels. The curtain lookup replaces both with curtain labels.
     */
    public static final String BTN_OFF = "off";

    /**
     * The Java names say up/down, but the values are "bright" and "dim". Those values are what the
     * lookup and LAMP_FUNCTION use.
     */
    public static final String BTN_LIGHT_UP = "bright";
    public static final String BTN_LIGHT_DOWN = "dim";

    /**
     * Each colour key resolves to its own str_function_light_* label. The white key's Java name is
     * spelled BTN_LIGTH_WHITE, and its value is "white".
     */
    public static final String BTN_LIGTH_WHITE = "white";
    public static final String BTN_LIGHT_RED = "red";
    public static final String BTN_LIGHT_BLUE = "blue";
    public static final String BTN_LIGHT_GREEN = "green";
    public static final String BTN_LIGHT_YELLOW = "yellow";
    public static final String BTN_LIGHT_ORANGE = "orange";
    public static final String BTN_LIGHT_PURPLE = "purple";
    public static final String BTN_LIGHT_CYAN = "cyan";
    /**
     * No branch of the label lookup tests "media", so it returns null for this key.
     */
    public static final String BTN_MEDIA = "media";
    /**
     * Three distinct int codes. Nothing in this class reads them, so their meaning is set by their
     * callers.
     */
    public static final int BTN_TYPE_CUSTOM = 1;
    public static final int BTN_TYPE_SCENE = 2;
    public static final int BTN_TYPE_CHANNEL = 3;
    public static final String BTN_STOP = "stop";
    /**
     * The per-line on/off keys have no branch in the label lookup and resolve to null. Only the
     * all_on/all_off keys in this group get a label.
     */
    public static final String TC_LINE_1_ON_INDEX = "line_1_on";
    public static final String TC_LINE_1_OFF_INDEX = "line_1_off";
    public static final String TC_LINE_2_ON_INDEX = "line_2_on";
    public static final String TC_LINE_2_OFF_INDEX = "line_2_off";
    public static final String TC_LINE_3_ON_INDEX = "line_3_on";
    public static final String TC_LINE_3_OFF_INDEX = "line_3_off";
    public static final String TC_LINE_ALL_ON_INDEX = "all_on";
    public static final String TC_LINE_ALL_OFF_INDEX = "all_off";

    /**
     * Lamp panel keys, in the order on, dim, bright, off.
     */
    public static final String[] LAMP_FUNCTION = new String[]{BTN_ON, BTN_LIGHT_DOWN, BTN_LIGHT_UP, BTN_OFF};
    /**
     * The three curtain keys. They are exactly the keys that getCurtainBtnNameByFunction relabels
     * before falling back to the general lookup.
     */
    public static final String[] CURTAIN_FUNCTION = new String[]{BTN_ON, BTN_OFF, BTN_STOP};

    /**
     * "oscillating" resolves to str_function_oscillating. It is a different key from "swivel"
     * (BTN_KEY_TIMER_SWINGS), which gets str_fan_swing.
     */
    public static final String BTN_KEY_OSCILLATING = "oscillating";
    /**
     * "timer_60_min" and "timer_120_min" differ from TIMER_60 ("timer_60") and TIMER_120
     * ("timer_120"). Each spelling maps to a different label resource (str_fan_* versus
     * str_function_*).
     */
    public static final String BTN_KEY_TIMER_60 = "timer_60_min";
    public static final String BTN_KEY_TIMER_SWINGS = "swivel";

    public static final String BTN_KEY_TIMER_120 = "timer_120_min";
    /**
     * Wind speed step keys. The increase key gets str_wind_sppen_add and the decrease key gets
     * str_wind_sppen_sub.
     */
    public static final String BTN_KEY_WIND_ADD = "wind_speed_increase";
    public static final String BTN_KEY_WIND_SUB = "wind_speed_decrease";

    /**
     * Twelve entries: the digits 0 to 9, then dot and playback. The trailing comma is legal in a
     * Java array initializer and adds no empty element.
     */
    public static final String[] NUM_FUNCTION = new String[]{BTN_KEY_NUM_0, BTN_KEY_NUM_1, BTN_KEY_NUM_2, BTN_KEY_NUM_3, BTN_KEY_NUM_4, BTN_KEY_NUM_5, BTN_KEY_NUM_6, BTN_KEY_NUM_7, BTN_KEY_NUM_8, BTN_KEY_NUM_9, DOT, BTN_KEY_NUM_PLAYBACK,};
    /**
     * Seven media keys, in the same order they take inside STB_FUNCTION and TV_FUNCTION.
     */
    public static final String[] MEDIA_FUNCTION = new String[]{FAST_BACKWARD, PLAY, FAST_FORWARD, PREVIOUS, PAUSE, NEXT, STOP};

    /**
     * Five navigation keys: the four arrows, then ok.
     */
    public static final String[] DIR_FUNCUIN = new String[]{BTN_KEY_UP, BTN_KEY_DOWN, BTN_KEY_LEFT, BTN_KEY_RIGHT, BTN_KEY_OK};

    /**
     * Returns the localized label for a function key, or null when no branch matches. Tests run
     * top to bottom and the first equal constant wins, so the order of the branches decides each
     * label. For example, "stop" meets the STOP test before any later "stop" test and yields
     * str_devices_stop. A null key throws NullPointerException at the first key.equals call.
     * Context is used only to resolve resources for matched keys.
     */
    public static String getRmBtnNameByFuncation(Context context, String key) {
        // Every matching branch overwrites this value and the no-match branch returns null, so the
        // caller never receives the empty string.
        String btnName = "";
        if (key.equals(BTN_KEY_POWER)) {
            btnName = context.getString(R.string.str_devices_box_test_power);
        } else if (key.equals(BTN_KEY_MUTE)) {
            btnName = context.getString(R.string.str_devices_mute);
        } else if (key.equals(BTN_KEY_AV_TV)) {
            btnName = context.getString(R.string.str_devices_change_mode);
        } else if (key.equals(BTN_KEY_VOLUME_UP)) {
            btnName = context.getString(R.string.str_devices_volume_up);
        } else if (key.equals(BTN_KEY_VOLUME_DOWN)) {
            btnName = context.getString(R.string.str_devices_volume_down);
        } else if (key.equals(BTN_KEY_EXIT)) {
            btnName = context.getString(R.string.str_devices_quit);
        } else if (key.equals(BTN_KEY_CHANNEL_UP)) {
            btnName = context.getString(R.string.str_devices_channel_up);
        } else if (key.equals(BTN_KEY_CHANNEL_DOWN)) {
            btnName = context.getString(R.string.str_devices_channel_down);
        } else if (key.equals(BTN_KEY_UP)) {
            btnName = context.getString(R.string.str_devices_tv_test_up_button);
        } else if (key.equals(BTN_KEY_DOWN)) {
            btnName = context.getString(R.string.str_devices_test_down_button);
        } else if (key.equals(BTN_KEY_LEFT)) {
            btnName = context.getString(R.string.str_devices_test_left_button);
        } else if (key.equals(BTN_KEY_RIGHT)) {
            btnName = context.getString(R.string.str_devices_test_right_button);
        } else if (key.equals(BTN_KEY_OK)) {
            btnName = context.getString(R.string.str_devices_ok);
        } else if (key.equals(BTN_KEY_NUM_0)) {
            btnName = context.getString(R.string.str_devices_test_number_zero);
        } else if (key.equals(BTN_KEY_NUM_1)) {
            btnName = context.getString(R.string.str_devices_test_number_one);
        } else if (key.equals(BTN_KEY_NUM_2)) {
            btnName = context.getString(R.string.str_devices_test_number_two);
        } else if (key.equals(BTN_KEY_NUM_3)) {
            btnName = context.getString(R.string.str_devices_test_number_three);
        } else if (key.equals(BTN_KEY_NUM_4)) {
            btnName = context.getString(R.string.str_devices_test_number_four);
        } else if (key.equals(BTN_KEY_NUM_5)) {
            btnName = context.getString(R.string.str_devices_test_number_five);
        } else if (key.equals(BTN_KEY_NUM_6)) {
            btnName = context.getString(R.string.str_devices_test_number_six);
        } else if (key.equals(BTN_KEY_NUM_7)) {
            btnName = context.getString(R.string.str_devices_test_number_seven);
        } else if (key.equals(BTN_KEY_NUM_8)) {
            btnName = context.getString(R.string.str_devices_test_number_eight);
        } else if (key.equals(BTN_KEY_NUM_9)) {
            btnName = context.getString(R.string.str_devices_test_number_nine);
        } else if (key.equals(BTN_KEY_NUM_PLAYBACK)) {
            btnName = context.getString(R.string.str_devices_return);
        } else if (key.equals(BTN_KEY_BACK)) {
            btnName = context.getString(R.string.str_common_back);
        } else if (key.equals(BTN_KEY_MENU)) {
            btnName = context.getString(R.string.str_devices_menu);
        } else if (key.equals(BTN_KEY_HOME)) {
            btnName = context.getString(R.string.str_devices_home);
        } else if (key.equals(PREVIOUS)) {
            btnName = context.getString(R.string.str_devices_previous);
        } else if (key.equals(NEXT)) {
            btnName = context.getString(R.string.str_devices_next);
        } else if (key.equals(PAUSE)) {
            btnName = context.getString(R.string.str_devices_pause);
        } else if (key.equals(PLAY)) {
            btnName = context.getString(R.string.str_devices_play);
        } else if (key.equals(STOP)) {
            btnName = context.getString(R.string.str_devices_stop);
        } else if (key.equals(FAST_FORWARD)) {
            btnName = context.getString(R.string.str_devices_fast_forward);
        } else if (key.equals(FAST_BACKWARD)) {
            btnName = context.getString(R.string.str_devices_fast_backward);
        } else if (key.equals(DOT)) {
            btnName = context.getString(R.string.str_rm_function_dash_dot);
        } else if (key.equals("channel_length")) {
            btnName = "-/--";
        } else if (key.equals("on")) {
            btnName = context.getString(R.string.str_scene_batch_switch_open);
        } else if (key.equals("off")) {
            btnName = context.getString(R.string.str_scene_batch_switch_close);
        } else if (key.equals("stop")) {
            btnName = context.getString(R.string.str_common_pause);
        } else if (key.equals("bright")) {
            btnName = context.getString(R.string.str_lamp_light);
        } else if (key.equals("dim")) {
            btnName = context.getString(R.string.str_lamp_dark);
        } else if (key.equals(BTN_KEY_SHAKE)) {
            btnName = context.getString(R.string.str_btn_name_shake);
        } else if (key.equals(WIND_SPEED) || key.equals(NEW_WIND_SPEED)) {
            btnName = context.getString(R.string.str_btn_name_wind_speed);
        } else if (key.equals(WIND_CLASS) || key.equals(WINDTYPE) || key.equals(WIND_TYPE)) {
            btnName = context.getString(R.string.str_btn_name_wind_class);
        } else if (key.equals(TIMER)) {
            btnName = context.getString(R.string.str_timer_cmd_dingshi);
        } else if (key.equals(ON1ST)) {
            btnName = context.getString(R.string.str_btn_name_ONE_WAY_ON);
        } else if (key.equals(OFF1ST)) {
            btnName = context.getString(R.string.str_btn_name_ONE_WAY_OFF);
        } else if (key.equals(ON2ND)) {
            btnName = context.getString(R.string.str_btn_name_TWO_WAY_ON);
        } else if (key.equals(OFF2ND)) {
            btnName = context.getString(R.string.str_btn_name_TWO_WAY_OFF);
        } else if (key.equals(ON3RD)) {
            btnName = context.getString(R.string.str_btn_name_THREE_WAY_ON);
        } else if (key.equals(OFF3RD)) {
            btnName = context.getString(R.string.str_btn_name_THREE_WAY_OFF);
        } else if (key.equals(ALL_ON)) {
            btnName = context.getString(R.string.str_audio_all_open);
        } else if (key.equals(ALL_OFF)) {
            btnName = context.getString(R.string.str_audio_all_close);
        } else if (key.equals(BTN_KEY_WIND_SUB)) {
            btnName = context.getString(R.string.str_wind_sppen_sub);
        } else if (key.equals(BTN_KEY_WIND_ADD)) {
            btnName = context.getString(R.string.str_wind_sppen_add);
        } else if (key.equals(BTN_KEY_TIMER_SWINGS)) {
            btnName = context.getString(R.string.str_fan_swing);
        } else if (key.equals(BTN_KEY_TIMER_60)) {
            btnName = context.getString(R.string.str_fan_timer_60);
        } else if (key.equals(BTN_KEY_TIMER_120)) {
            btnName = context.getString(R.string.str_fan_timer_120);
        } else if (key.equals(BTN_KEY_POWER)) {
            btnName = context.getString(R.string.str_appliances_timing_state);
        } else if (key.equals(BTN_ON)) {
            btnName = context.getString(R.string.str_scene_batch_switch_open);
        } else if (key.equals(BTN_OFF)) {
            btnName = context.getString(R.string.str_scene_batch_switch_close);
        } else if (key.equals(BTN_LIGHT_UP)) {
            btnName = context.getString(R.string.str_lamp_light);
        } else if (key.equals(BTN_LIGHT_DOWN)) {
            btnName = context.getString(R.string.str_lamp_dark);
        } else if (key.equals("all_on")) {
            btnName = context.getString(R.string.str_audio_all_open);
        } else if (key.equals("all_off")) {
            btnName = context.getString(R.string.str_audio_all_close);
        } else if (key.equals(RETURN)) {
            btnName = context.getString(R.string.str_function_return);

        } else if (key.equals(ZOOM_UP)) {
            btnName = context.getString(R.string.str_function_zoom_up);

        } else if (key.equals(ZOOM_DOWN)) {
            btnName = context.getString(R.string.str_function_zoom_down);

        } else if (key.equals(SOURECE)) {
            btnName = context.getString(R.string.str_function_source);

        } else if (key.equals(HOMA_PAGE)) {
            btnName = context.getString(R.string.str_function_homepage);

        } else if (key.equals(ATTRIBUTE)) {
            btnName = context.getString(R.string.str_function_attr);

        } else if (key.equals(THREE_D)) {
            btnName = context.getString(R.string.str_function_3d);

        } else if (key.equals(LEFT_RIGHT)) {
            btnName = context.getString(R.string.str_function_left_right);

        } else if (key.equals(UPPER_TRAPEZOID)) {
            btnName = context.getString(R.string.str_function_upper_tarp);

        } else if (key.equals(LOWER_TRAPEZOID)) {
            btnName = context.getString(R.string.str_function_lower_tarp);

        } else if (key.equals(SCALE)) {
            btnName = context.getString(R.string.str_function_scale);

        } else if (key.equals(AUTO_ADJUSTMENT)) {
            btnName = context.getString(R.string.str_function_auto_adjustment);

        } else if (key.equals(AUTO)) {
            btnName = context.getString(R.string.str_function_auto);

        } else if (key.equals(MOUSE)) {
            btnName = context.getString(R.string.str_function_mouse);

        } else if (key.equals(MOVIE)) {
            btnName = context.getString(R.string.str_function_movie);

        } else if (key.equals(VARIETY)) {
            btnName = context.getString(R.string.str_function_variety);

        } else if (key.equals(TV_SERIES)) {
            btnName = context.getString(R.string.str_function_tv_series);

        } else if (key.equals(ANIME)) {
            btnName = context.getString(R.string.str_function_anime);

        } else if (key.equals(M)) {
            btnName = context.getString(R.string.str_function_m);

        } else if (key.equals(REWIND)) {
            // REWIND ("rewind") maps to the resource str_function_remind. It is a different key
            // from FAST_BACKWARD, which is tested earlier.
            btnName = context.getString(R.string.str_function_remind);

        } else if (key.equals(DISPALY_INF)) {
            btnName = context.getString(R.string.str_function_display_inf);

        } else if (key.equals(SCFEEN_ENLARGE)) {
            btnName = context.getString(R.string.str_function_screen_enlarga);

        } else if (key.equals(SUBTITLES) || key.equals(SUB)) {
            btnName = context.getString(R.string.str_function_subtitles);

        } else if (key.equals(SETTING) || key.equals(SET)) {
            btnName = context.getString(R.string.str_function_setting);

        } else if (key.equals(OPTIONS)) {
            btnName = context.getString(R.string.str_function_options);

        } else if (key.equals(USB_DRIVE)) {
            btnName = context.getString(R.string.str_function_usb_drive);

        } else if (key.equals(VOCALS)) {
            btnName = context.getString(R.string.str_function_vocals);

        } else if (key.equals(MP3)) {
            btnName = context.getString(R.string.str_function_mp3);

        } else if (key.equals(SOUND_SYNC)) {
            btnName = context.getString(R.string.str_function_sound_sync);

        } else if (key.equals(SURROUND_SOUND)) {
            btnName = context.getString(R.string.str_function_surround_sound);

        } else if (key.equals(ZOOM)) {
            btnName = context.getString(R.string.str_function_zoom);

        } else if (key.equals(SOUND_EFFECTS)) {
            btnName = context.getString(R.string.str_function_sound_effects);

        } else if (key.equals(JUMP)) {
            btnName = context.getString(R.string.str_function_jump);

        } else if (key.equals(REPEAT)) {
            btnName = context.getString(R.string.str_function_repeat);

        } else if (key.equals(VOLUME)) {
            btnName = context.getString(R.string.str_function_volume);

        } else if (key.equals(VOLUME_UP_MIR)) {
            btnName = context.getString(R.string.str_function_volume_up_mir);

        } else if (key.equals(VOLUEM_DOWN_MIR)) {
            btnName = context.getString(R.string.str_function_volume_down_mir);

        } else if (key.equals(SOUND_SOURCE)) {
            btnName = context.getString(R.string.str_function_sound_source);

        } else if (key.equals("audio")) {
            btnName = context.getString(R.string.str_function_audio);

        } else if (key.equals("recording")) {
            btnName = context.getString(R.string.str_function_recording);

        } else if (key.equals(KARAOKE)) {
            btnName = context.getString(R.string.str_function_karaoke);

        } else if (key.equals(BROADCAST)) {
            btnName = context.getString(R.string.str_function_broadcast);

        } else if (key.equals(DISC)) {
            btnName = context.getString(R.string.str_function_disc);

        } else if (key.equals(SKIPBACk)) {
            btnName = context.getString(R.string.str_function_skipback);

        } else if (key.equals(SKIPFORWARD)) {
            btnName = context.getString(R.string.str_function_skipforward);

        } else if (key.equals(TUNERINPUT)) {
            btnName = context.getString(R.string.str_function_tunerinput);

        } else if (key.equals(INPUT)) {
            btnName = context.getString(R.string.str_function_input);

        } else if (key.equals(PHOTOGRAPH)) {
            btnName = context.getString(R.string.str_function_photoraph);

        } else if (key.equals(TEMPERATURE_UP) || key.equals(TEMPERATURE_INCREASE)) {
            btnName = context.getString(R.string.str_function_tempreature_up);

        } else if (key.equals(TEMPERATURE_DOWN) || key.equals(TEMPERATURE_DECREASE)) {
            btnName = context.getString(R.string.str_function_tempreature_dwon);

        } else if (key.equals(MEDIUM_TEMPERATURE) || key.equals(TEMPERATURE_KEEPING)) {
            btnName = context.getString(R.string.str_function_medium_tempreature);

        } else if (key.equals(CONFIREM)) {
            btnName = context.getString(R.string.str_function_confirm);

        } else if (key.equals(RESERVATION)) {
            btnName = context.getString(R.string.str_function_reservation);

        } else if (key.equals(TIMING)) {
            btnName = context.getString(R.string.str_function_timing);

        } else if (key.equals(SLEEP)) {
            btnName = context.getString(R.string.str_function_sleep);

        } else if (key.equals(NEGATIVE_ION)) {
            btnName = context.getString(R.string.str_function_negative_ion);

        } else if (key.equals(CHILD_LOCK)) {
            btnName = context.getString(R.string.str_function_child_lock);

        } else if (key.equals(LOCK)) {
            btnName = context.getString(R.string.str_function_lock);

        } else if (key.equals(RISE)) {
            btnName = context.getString(R.string.str_function_rise);

        } else if (key.equals(DECLINE)) {
            btnName = context.getString(R.string.str_function_decline);

        } else if (key.equals(START)) {
            btnName = context.getString(R.string.str_function_start);

        } else if (key.equals(CLOSE)) {
            btnName = context.getString(R.string.str_function_close);

        } else if (key.equals(RECHARGE)) {
            btnName = context.getString(R.string.str_function_recharge);

        } else if (key.equals(MODE)) {
            btnName = context.getString(R.string.str_function_mode);

        } else if (key.equals(GEAR_POSTTION)) {
            btnName = context.getString(R.string.str_function_gear_positon);

        } else if (key.equals(AIR_DRIED) || key.equals(DRY_AIR)) {
            btnName = context.getString(R.string.str_function_air_dried);

        } else if (key.equals(DRYING) || key.equals(DRY)) {
            btnName = context.getString(R.string.str_function_drying);

        } else if (key.equals(STERILIZATION)) {
            btnName = context.getString(R.string.str_function_seterilaiztion);

        } else if (key.equals(ILLUMINATION)) {
            btnName = context.getString(R.string.str_function_illnumination);

        } else if (key.equals(BTN_LIGHT_RED)) {
            btnName = context.getString(R.string.str_function_light_red);

        } else if (key.equals(BTN_LIGHT_BLUE)) {
            btnName = context.getString(R.string.str_function_light_blue);

        } else if (key.equals(BTN_LIGHT_GREEN)) {
            btnName = context.getString(R.string.str_function_light_green);

        } else if (key.equals(BTN_LIGHT_YELLOW)) {
            btnName = context.getString(R.string.str_function_light_yellow);

        } else if (key.equals(BTN_LIGHT_ORANGE)) {
            btnName = context.getString(R.string.str_function_light_orange);

        } else if (key.equals(BTN_LIGHT_PURPLE)) {
            btnName = context.getString(R.string.str_function_light_purple);

        } else if (key.equals(BTN_LIGHT_CYAN)) {
            btnName = context.getString(R.string.str_function_light_cyan);

        } else if (key.equals(BTN_LIGTH_WHITE)) {
            btnName = context.getString(R.string.str_function_light_white);

        } else if (key.equals(FAV)) {
            btnName = context.getString(R.string.str_function_fav);

        } else if (key.equals(USB)) {
            btnName = context.getString(R.string.str_function_usb);

        } else if (key.equals(PICTURE_MODE)) {
            btnName = context.getString(R.string.str_function_pic_mode);

        } else if (key.equals(AUDIO_MODE)) {
            btnName = context.getString(R.string.str_function_audio_mode);

        } else if (key.equals(SEARCH)) {
            btnName = context.getString(R.string.str_function_search);

        } else if (key.equals(SCREEN)) {
            btnName = context.getString(R.string.str_function_screen);

        } else if (key.equals(BTN_KEY_OSCILLATING)) {
            btnName = context.getString(R.string.str_function_oscillating);

        } else if (key.equals(TIMER_15)) {
            btnName = context.getString(R.string.str_function_timer_15);

        } else if (key.equals(TIMER_30)) {
            btnName = context.getString(R.string.str_function_timer_30);

        } else if (key.equals(TIMER_60)) {
            btnName = context.getString(R.string.str_function_timer_60);

        } else if (key.equals(TIMER_120)) {
            btnName = context.getString(R.string.str_function_timer_120);

        } else if (key.equals(TIMER_DECREASE)) {
            btnName = context.getString(R.string.str_function_timer_decrease);

        } else if (key.equals(TIMER_INCREASE)) {
            btnName = context.getString(R.string.str_function_timer_increase);

        } else if (key.equals(TIMER1)) {
            btnName = context.getString(R.string.str_function_timer1);

        } else if (key.equals(TIMER2)) {
            btnName = context.getString(R.string.str_function_timer2);

        } else if (key.equals(TIMER3)) {
            btnName = context.getString(R.string.str_function_timer3);

        } else if (key.equals(TIMER4)) {
            btnName = context.getString(R.string.str_function_timer4);

        } else if (key.equals(TIMER_OFF)) {
            btnName = context.getString(R.string.str_function_timer_off);

        } else if (key.equals(TIMER_ON)) {
            btnName = context.getString(R.string.str_function_timer_on);

        } else if (key.equals(TIMER_POWER)) {
            btnName = context.getString(R.string.str_function_timer_power);

        } else if (key.equals(TIMER_CANCEL)) {
            btnName = context.getString(R.string.str_function_timer_cancel);

        } else if (key.equals(WIND_SPEED1)) {
            btnName = context.getString(R.string.str_function_windspeed1);

        } else if (key.equals(WIND_SPEED2)) {
            btnName = context.getString(R.string.str_function_windspeed2);

        } else if (key.equals(WIND_SPEED3)) {
            btnName = context.getString(R.string.str_function_windspeed3);

        } else if (key.equals(WIND_SPEED4)) {
            btnName = context.getString(R.string.str_function_windspeed4);

        } else if (key.equals(RESERVE)) {
            btnName = context.getString(R.string.str_function_reserve);

        } else if (key.equals(POSITION)) {
            btnName = context.getString(R.string.str_function_position);

        } else if (key.equals(ANION)) {
            btnName = context.getString(R.string.str_function_anion);

        } else if (key.equals(GUDIE)) {
            btnName = context.getString(R.string.str_function_guide);

        } else if (key.equals(HDMI)) {
            btnName = context.getString(R.string.str_function_hdmi);

        } else if (key.equals(HDMI1)) {
            btnName = context.getString(R.string.str_function_hdmi1);

        } else if (key.equals(HDMI2)) {
            btnName = context.getString(R.string.str_function_hdmi2);

        } else if (key.equals(HDMI3)) {
            btnName = context.getString(R.string.str_function_hdmi3);

        } else if (key.equals(HDMI4)) {
            btnName = context.getString(R.string.str_function_hdmi4);

        } else if (key.equals(ZOOM_IN)) {
            btnName = context.getString(R.string.str_function_zoom_in);

        } else if (key.equals(ZOOM_OUT)) {
            btnName = context.getString(R.string.str_function_zoom_out);

        } else if (key.equals(KEYSTONE_CORRECT)) {
            btnName = context.getString(R.string.str_function_keystone_correct);

        } else if (key.equals(FOCUS_INCREASE)) {
            btnName = context.getString(R.string.str_function_focus_increase);

        } else if (key.equals(FOCUS_DECREASE)) {
            btnName = context.getString(R.string.str_function_focus_decrease);

        } else if (key.equals(COMPUTER)) {
            btnName = context.getString(R.string.str_function_computer);

        } else if (key.equals(GAME)) {
            btnName = context.getString(R.string.str_function_game);

        } else if (key.equals(AUX)) {
            btnName = context.getString(R.string.str_function_aux);

        } else if (key.equals(NETWORK)) {
            btnName = context.getString(R.string.str_function_network);

        } else if (key.equals(LINGHT_INCREASE)) {
            btnName = context.getString(R.string.str_function_light_increase);

        } else if (key.equals(LINGHT_DECREASE)) {
            btnName = context.getString(R.string.str_function_light_decrease);

        } else if (key.equals(SHUTTER)) {
            btnName = context.getString(R.string.str_function_shutter);

        } else if (key.equals(CHARGE)) {
            btnName = context.getString(R.string.str_function_charge);

        } else if (key.equals(LIGHT)) {
            btnName = context.getString(R.string.str_function_light);

        } else {
            // An unknown key returns null rather than a placeholder, so callers must null-check
            // before showing the result.
            return null;
        }

        return btnName;
    }

    /**
     * Public, static and not final, so any code can reassign it. isCurtain compares against the
     * value the field holds at the moment of the call.
     */
    public static String PID_CURTAIN = "000000000000000000000000e05a0100";

    /**
     * Null-safe: a null pid returns false. Any other pid must equal PID_CURTAIN exactly, with
     * case-sensitive String.equals.
     */
    public static boolean isCurtain(String pid) {
        return pid != null && pid.equals(PID_CURTAIN);
    }

    /**
     * Curtain labels for "on", "off" and "stop" replace the general ones. For example, "stop"
     * returns str_curtain_function_stop here instead of str_devices_stop. Every other key goes to
     * getRmBtnNameByFuncation, so an unknown key still returns null and a null key throws
     * NullPointerException.
     */
    public static String getCurtainBtnNameByFunction(Context context, String key) {
        if (key.equals("on")) {
            return context.getString(R.string.str_curtain_function_open);
        } else if (key.equals("off")) {
            return context.getString(R.string.str_curtain_function_close);
        } else if (key.equals("stop")) {
            return context.getString(R.string.str_curtain_function_stop);
        } else {
            return getRmBtnNameByFuncation(context, key);
        }
    }

    /**
     * These constants are used by the label lookup above. They are compile-time constants, so
     * their position after the method does not matter.
     */
    public static final String JUMP = "jump";
    public static final String RETURN = "return";
    public static final String THREE_D = "3d";
    public static final String LEFT_RIGHT = "left/right";
    public static final String SOUND_SYNC = "sound_sync";
    public static final String GAME = "game";
    public static final String SEARCH = "search";
    public static final String RECHARGE = "recharge";
    public static final String TIMER_15 = "timer_15";
    public static final String TIMER_30 = "timer_30";
    public static final String TIMER_60 = "timer_60";
    public static final String TIMER_120 = "timer_120";
    public static final String TIMER_INCREASE = "timer_increase";
    public static final String TIMER_DECREASE = "timer_decrease";
    /**
     * Ten digit keys written as literals equal to BTN_KEY_NUM_0 to BTN_KEY_NUM_9. The C-style
     * array declarator after the name is equivalent to String[].
     */
    public static final String NUM_DIGIT_FUNCTION[] = {
            "0",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "9"
    };

    /**
     * The same ten digits plus "dot", which equals DOT, for eleven entries. Unlike NUM_FUNCTION,
     * it has no playback entry.
     */
    public static final String NUM__DOT_FUNCTION[] = {
            "0",
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "9",
            "dot"
    };

    /**
     * Two-key pairs that split MEDIA_FUNCTION into its backward/forward, previous/next and
     * play/pause halves. The literals equal the FAST_BACKWARD, FAST_FORWARD, PREVIOUS, NEXT, PLAY
     * and PAUSE values.
     */
    public static final String MEDIA_FAST_BACKWARD_FORWARD_FUNCTION[] = {
            "fast_backward",
            "fast_forward"
    };
    public static final String MEDIA_PREVIOUS_NEXT_FUNCTION[] = {
            "previous",
            "next"
    };
    public static final String MEDIA_PLAY_PAUSE_FUNCTION[] = {
            "play",
            "pause"
    };

    /**
     * Two int constants. Nothing in this class reads them.
     */
    public static final int TC1_FREQUENCY = 315;
    public static final int TC2_FREQUENCY = 433;

    /**
     * Shows a TV or set-top box button in a list row: its icon when the function has one, else
     * (text keys such as digits, ok, menu) its name in place of the icon. Arrow keys drop the
     * frame background because their selectors draw the whole key.
     */
    public static void showItemView(ImageView image, TextView text, BLRmButtonInfo info) {
        // A switch on a String throws NullPointerException when the value is null, so info must
        // carry a non-null function.
        String function = info.getFunction();
        // The label is set on every call, even when the icon path hides the text, so the TextView
        // never shows a stale name from an earlier bind.
        text.setText(info.getName());
        // Stays 0 only on the text path, which returns early. Every case that breaks out of the
        // switch assigns a real drawable before the image is set.
        int icon = 0;
        // Marks the four arrow keys, whose selector drawables need the background handling further
        // down.
        boolean arrow = false;
        // Each case either sets an icon and breaks, or falls into the text-only path. For example,
        // "up" sets rm_up_selector and arrow=true, and "7" reaches default and returns.
        switch (function) {
            case "power": icon = R.drawable.rm_icon_power; break;
            case "mute": icon = R.drawable.icon_rm_mute; break;
            case "volume_up": icon = R.drawable.rm_temp_add; break;
            case "volume_down": icon = R.drawable.rm_temp_sub; break;
            case "back": icon = R.drawable.icon_rm_return; break;
            case "channel_up": icon = R.drawable.rm_icon_wind_up; break;
            case "channel_down": icon = R.drawable.rm_icon_wind_down; break;
            case "fast_forward": icon = R.drawable.icon_fast_forward_normal; break;
            case "fast_backward": icon = R.drawable.icon_rewind_normal; break;
            case "stop": icon = R.drawable.icon_stop_normal; break;
            case "play": icon = R.drawable.icon_play_normal; break;
            case "pause": icon = R.drawable.icon_pause_normal; break;
            case "next": icon = R.drawable.icon_next_normal; break;
            case "previous": icon = R.drawable.icon_previous_normal; break;
            // The arrow keys use selector drawables, so their image can change with the view's
            // pressed state.
            case "up": icon = R.drawable.rm_up_selector; arrow = true; break;
            case "down": icon = R.drawable.rm_down_selector; arrow = true; break;
            case "left": icon = R.drawable.rm_left_selector; arrow = true; break;
            case "right": icon = R.drawable.rm_right_selector; arrow = true; break;
            // These labels have no statements of their own and fall through into default. Listed
            // text keys and any unlisted function take the same path: hide the image, show the
            // text, and return before the icon code below runs.
            case "tv_av": case "exit": case "menu": case "home": case "ok": case "playback":
            case "channel_length": case "dot": case "0": case "1": case "2": case "3": case "4":
            case "5": case "6": case "7": case "8": case "9":
            default:
                image.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
                return;
        }
        // Reached only when an icon was chosen, so the icon replaces the text label.
        image.setVisibility(View.VISIBLE);
        text.setVisibility(View.GONE);
        // Before clearing the background for an arrow, the current background is stored in the
        // view tag, but only when one exists. A second arrow bind, which finds the background
        // already cleared, keeps the saved drawable instead of overwriting it with null.
        if (arrow) {
            if (image.getBackground() != null) {
                image.setTag(image.getBackground());
            }
            // Resource id 0 removes the background entirely, leaving only the selector drawing.
            image.setBackgroundResource(0);
        } else if (image.getBackground() == null && image.getTag() instanceof Drawable) {
            image.setBackgroundDrawable((Drawable) image.getTag());
        }
        // The icon is applied last, after the visibility and background are settled, for arrow and
        // non-arrow keys alike.
        image.setImageResource(icon);
    }
}
