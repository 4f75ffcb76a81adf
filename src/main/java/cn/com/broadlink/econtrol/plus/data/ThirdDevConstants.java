/*
 * Defines the type key for one third-party camera kind and a nested pair of 0/1 validity flags.
 */
package cn.com.broadlink.econtrol.plus.data;

public class ThirdDevConstants {
	
	//================== 海康威视参数 ======================//
	public final static String TYPE_HIKVISION_YS = "hikvision_ys";
	
	public static class Validity {
		public static int UNABLE = 0;
		public static int ENABLE = 1;
	}
	
	
}
