/*
 * Defines key strings for text-to-speech settings: text, library, language, source, speed and
 * random play. It also declares private speed, language and source fields.
 */
package cn.com.broadlink.econtrol.plus.data.virtual;

public class TTSSharedPreferences {
    private int mTtsSpeed; // 读取参数
    private String mTtsLanguage;
    private int mTtsSoures;

    public static final String PARAMS_TTS_TEXT = "tts_text";
    public static final String PARAMS_TTS_LIBRARY = "tts_library";
    public static final String PARAMS_TTS_LANGUAGE = "tts_language";
    public static final String PARAMS_TTS_SOURE = "tts_soure";
    public static final String PARAMS_TTS_SPEED = "tts_speed";

    /**
     * The stored key is "tts_rdmply", spelled differently from the constant name.
     */
    public static final String PARAMS_TTS_RDMPLAY = "tts_rdmply";

}
