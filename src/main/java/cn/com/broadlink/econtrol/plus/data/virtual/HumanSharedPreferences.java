/*
 * Defines string keys for human-state modules. Most modules have a base key and numbered variants
 * formed by appending "_0", "_1" and so on, but the variant count differs by module and the text
 * module has none. Callers use the string value, not the constant name, so changing a string
 * changes the key every reader and writer uses.
 */
package cn.com.broadlink.econtrol.plus.data.virtual;

/** 负责存储Human信息 **/
public class HumanSharedPreferences {

 // 情绪模块
 public static final String PARAM_EMOTIONA = "human_emotion";
 /**
  * Four emotion variants, numbered 0 to 3.
  */
 public static final String PARAM_EMOTIONA_0 = "human_emotion_0";
 public static final String PARAM_EMOTIONA_1 = "human_emotion_1";
 public static final String PARAM_EMOTIONA_2 = "human_emotion_2";
 public static final String PARAM_EMOTIONA_3 = "human_emotion_3";

 // 饥饿模块
 public static final String PARAM_HUNGRY = "human_hungry";
 /**
  * Five hunger variants, numbered 0 to 4, one more than the emotion module.
  */
 public static final String PARAM_HUNGRY_0 = "human_hungry_0";
 public static final String PARAM_HUNGRY_1 = "human_hungry_1";
 public static final String PARAM_HUNGRY_2 = "human_hungry_2";
 public static final String PARAM_HUNGRY_3 = "human_hungry_3";
 public static final String PARAM_HUNGRY_4 = "human_hungry_4";

 // 疲劳模块
 public static final String PARAM_FATIGUE = "human_fatigue";
 /**
  * Only three fatigue variants, numbered 0 to 2.
  */
 public static final String PARAM_FATIGUE_0 = "human_fatigue_0";
 public static final String PARAM_FATIGUE_1 = "human_fatigue_1";
 public static final String PARAM_FATIGUE_2 = "human_fatigue_2";

 // 舒适度模块
 public static final String PARAM_COMFORT = "human_air";
 /**
  * The key text is "human_air", not a form of "comfort", so code must look up this module by the
  * string and not by the constant's name; it has four variants.
  */
 public static final String PARAM_COMFORT_0 = "human_air_0";
 public static final String PARAM_COMFORT_1 = "human_air_1";
 public static final String PARAM_COMFORT_2 = "human_air_2";
 public static final String PARAM_COMFORT_3 = "human_air_3";

 // 光照模块
 public static final String PARAM_LIGHT = "human_light";
 /**
  * Five variants, numbered 0 to 4.
  */
 public static final String PARAM_LIGHT_0 = "human_light_0";
 public static final String PARAM_LIGHT_1 = "human_light_1";
 public static final String PARAM_LIGHT_2 = "human_light_2";
 public static final String PARAM_LIGHT_3 = "human_light_3";
 public static final String PARAM_LIGHT_4 = "human_light_4";
 // 体感温度模块
 public static final String PARAM_SENDIBLE_TEMP = "human_temp";
 /**
  * The key text is "human_temp", with five variants numbered 0 to 4.
  */
 public static final String PARAM_SENDIBLE_TEMP_0 = "human_temp_0";
 public static final String PARAM_SENDIBLE_TEMP_1 = "human_temp_1";
 public static final String PARAM_SENDIBLE_TEMP_2 = "human_temp_2";
 public static final String PARAM_SENDIBLE_TEMP_3 = "human_temp_3";
 public static final String PARAM_SENDIBLE_TEMP_4 = "human_temp_4";

 // 声音模块
 public static final String PARAM_VOICE = "human_noise";
 /**
  * The key text is "human_noise", with four variants numbered 0 to 3.
  */
 public static final String PARAM_VOICE_0 = "human_noise_0";
 public static final String PARAM_VOICE_1 = "human_noise_1";
 public static final String PARAM_VOICE_2 = "human_noise_2";
 public static final String PARAM_VOICE_3 = "human_noise_3";

 // 休眠模块
 public static final String PARAM_SLEEP = "human_sleep";
 /**
  * Four sleep variants, numbered 0 to 3; the text key below has no numbered forms.
  */
 public static final String PARAM_SLEEP_0 = "human_sleep_0";
 public static final String PARAM_SLEEP_1 = "human_sleep_1";
 public static final String PARAM_SLEEP_2 = "human_sleep_2";
 public static final String PARAM_SLEEP_3 = "human_sleep_3";

 // 文本模块
 public static final String PARAM_TEXT = "human_text";

}
