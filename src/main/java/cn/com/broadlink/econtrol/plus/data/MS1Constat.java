/*
 * Holds constants for an audio device: on/off flags, command name strings, source prefixes, and
 * format patterns that String.format fills to build play requests. Nested classes group radio
 * category ids, alarm modes, playback modes and upgrade status codes. Each format pattern begins
 * with one of the source prefixes defined here, so a built request can be matched back to its
 * source by prefix.
 */
package cn.com.broadlink.econtrol.plus.data;

public class MS1Constat {

	/**
	 * 未启用
	 */
	public static final int UNENABLE = 0;

	/**
	 * 启用
	 */
	public static final int ENABLE = 1;

	/**
	 * sd卡缺失
	 */
	public static final int SD_MISS = 1;

	/**
	 * sd卡根目录
	 */
	public static final String SD_ROOT = "sd root";

	/**
	 * <功能>
	 */
	public static final String SOURCE_SET = "source-setting";
	/**
	 * These prefixes open the formatted request strings below, so a startsWith check on a request
	 * shows which source it targets.
	 */
	public static final String NET_SOURCE = "IR:";
	public static final String SD_SOURCE = "SD:";
	public static final String QT_FM_SOURCE = "QINGTING:";
	
	/**
	 * <网络电台>
	 */
	public static final String FORMAT_NET_URL = NET_SOURCE + "%1$s:-:-";
	/**
	 * The argument is appended after "MUSIC:", and the result begins with BAIDU_SOURCE.
	 */
	public static final String FORMAT_BAIDU_MUSIC = "CLOUD:BAIDU/app/BroadLink_MS1/MUSIC:%s";
	/**
	 * Like FORMAT_NET_URL, the single argument sits between the prefix and ":-:-", so
	 * String.format(FORMAT_SD_MUSIC, "song") gives "SD:song:-:-".
	 */
	public static final String FORMAT_SD_MUSIC = SD_SOURCE + "%1$s:-:-";

	public static final String BAIDU_API_KEY = "YOUR_BAIDU_API_KEY";
	public static final String BAIDU_SOURCE = "CLOUD:BAIDU";

	/**
	 * CUSTOM and FOREIGN share "0", and MUSIC and CHAINA share "1", so an id value alone does not
	 * tell those names apart.
	 */
	public static class NetRadioId {
		public static String CUSTOM = "0";
		public static String FOREIGN = "0";
		public static String MUSIC = "1";
		public static String CHAINA = "1";
		public static String TRAFFIC = "2";
		public static String SPORTS = "3";
		public static String INTEGRATED = "4";
		public static String ECONOMIC = "5";
		public static String QUYI = "6";
		public static String NEWS = "7";

	}

	/**
	 * <闹铃声音设定>
	 */
	public static final String ALARM_SET = "alarm-setting";

	public static final String LOADING = "loading";
	public static final String PLAY = "play";

	/**
	 * <闹铃模式>
	 */

	public static class AlarmMode {
		/**
		 * 普通模式
		 */
		public static int NORMAL = 0;

		/**
		 * 叫起模式
		 */
		public static int GET_UP = 1;

	}

	/**
	 * <WEB>
	 * 
	 */

	public static final String QT_RADIO = "QINGTING:{\"feature\":1,\"id1\":%1$s,\"id2\":%2$s}";
	/**
	 * Arguments go in unquoted as JSON values, so they must be numbers for the result to stay
	 * valid JSON; String.format(QT_RADIO, 12, 34) gives QINGTING:{"feature":1,"id1":12,"id2":34},
	 * while QT_CHANNEL always sends id2 as 0.
	 */
	public static final String QT_CHANNEL = "QINGTING:{\"feature\":3,\"id1\":%1$s,\"id2\":0}";
	public static final String QT_VOICE = "QINGTING:{\"feature\":2,\"id1\":%1$s,\"id2\":%2$s}";

	public static final String XIAMI_SOURCE = "XIAMI:";
	public static final String XIAMI_RADIO = "XIAMI:{\"feature\":1,\"id\":%1$s,\"index\":%2$s}";
	/**
	 * This pattern and the two token patterns below wrap their argument in quotes without escaping
	 * it, so a double quote or backslash in the argument would break the JSON.
	 */
	public static final String XIAMI_RANK = "XIAMI:{\"feature\":4,\"str\":\"%1$s\"}";
	public static final String XIAMI_COLLECT = "XIAMI:{\"feature\":2,\"id\":%1$s}";

	/**
	 * Takes no argument and can be sent as is, without String.format.
	 */
	public static final String XIAMI_TODAY_MUSIC_LIST = "XIAMI:{\"feature\":7}";
	public static final String XIAMI_MY_RADIO = "XIAMI:{\"feature\":8,\"token\":\"%1$s\"}";
	public static final String XIAMI_MY_MUSIC = "XIAMI:{\"feature\":9,\"token\":\"%1$s\"}";
	public static final String XIAMI_ALBUMS = "XIAMI:{\"feature\":11,\"id\":%1$s}";
	public static final String XIAMI_SONG = "XIAMI:{\"feature\":12,\"id\":%1$s}";
	public static final String XIAMI_ARTIST = "XIAMI:{\"feature\":13,\"id\":%1$s}";

	public static final String XIMA_ABLUM = "XIMALAYA:{\"feature\":1,\"id\":%1$s}";
	public static final String XIMA_VOICE = "XIMALAYA:{\"feature\":2,\"id\":%1$s}";
	/**
	 * Prefix shared by both XIMALAYA patterns above.
	 */
	public static final String XIMI_SOURCE = "XIMALAYA:";

	public static final String SLEEP_MODE = "sleepMode";
	/**
	 * <语音息屏提醒>
	 */
	public static final String VOICE_REMAIND = "voiceRemaind";
	/**
	 * <燃烧屏图片>
	 */
	public static final String BURNING_IMG = "burning-img";

	/**
	 * <获取SSID>
	 */
	public static final String QUERY_SSID = "get-networkinfo";
	/**
	 * <设置SSID>
	 */
	public static final String SET_SSID = "set-networkinfo";

	public static final String CONNECTION_PLAY = "ConnectionPlay";

	/**
	 * 播放类型
	 */
	public static class PBType {
		/** 列表模式 */
		public static int PLAY_LIST = 0;
		/** 随机模式 */
		public static int PLAY_RANDOM = 1;
		/** 单曲模式 */
		public static int PLAY_SINGLE = 2;
		/** 顺序模式 */
		public static int PLAY_ORDER = 3;

	}

	/**
	 * 升级过程状态
	 */
	public static class UpdateState {

		/**
		 * 成功
		 */
		public static int DOWNLOADING_SUCCESS = 1;
		/**
		 * 下载中
		 */
		public static int DOWNLOADING = 10;
		/**
		 * 擦写中
		 */
		public static int ERASE_WRITE = 11;
		/**
		 * 失败
		 */
		public static int DOWNLOAD_FAIL = 41;
		/**
		 * Checksum error! 校验错误！
		 */
		public static int FAIL_CAUSE_CHECKSUM = 42;
		/**
		 * 电量低！
		 */
		public static int FAIL_CAUSE_BATTERY = 51;

		/**
		 * 升级成功
		 */
		public static int SUCCESS = 14;

	}

	/**
	 * Twelve entries in which index i holds "SOURCE" + i, so SOURCE_ARRAY[3] is "SOURCE3".
	 */
	public static final String[] SOURCE_ARRAY = { "SOURCE0", "SOURCE1", "SOURCE2", "SOURCE3", "SOURCE4", "SOURCE5",
			"SOURCE6", "SOURCE7", "SOURCE8", "SOURCE9", "SOURCE10", "SOURCE11" };

	/**
	 * 身份验证过期
	 */
	public static final int CODE_NOT_AUTH = 401;

	public static final String UPDATE_START = "upgrade-start";
	public static final String QUERY_UPDATE_PROGRESS = "request-upgstatus";

	public static final String TF_SHARE = "TFShare";
}
