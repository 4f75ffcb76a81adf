/* Stand-in for the speech SDK's com.iflytek.cloud.SpeechConstant (not served by any registry): the parameter names the app sets. */
package com.iflytek.cloud;

/**
 * Only these names are defined here; the SDK's class has many more, such as APPID.
 */
public class SpeechConstant {

    public static final String PARAMS              = "params";
    public static final String ENGINE_TYPE         = "engine_type";
    public static final String TYPE_CLOUD          = "cloud";
    public static final String RESULT_TYPE         = "result_type";
    public static final String LANGUAGE            = "language";
    public static final String TEXT_ENCODING       = "text_encoding";
    public static final String VAD_BOS             = "vad_bos";
    public static final String VAD_EOS             = "vad_eos";
    public static final String ASR_PTT             = "asr_ptt";
    public static final String AUDIO_FORMAT        = "audio_format";
    public static final String ASR_AUDIO_PATH      = "asr_audio_path";
    public static final String VOICE_NAME          = "voice_name";
    public static final String REQUEST_AUDIO_FOCUS = "request_audio_focus";
    public static final String TTS_AUDIO_PATH      = "tts_audio_path";
}
