/*
 * Mutable static values shared across the app: a room-refresh flag and screen and bar sizes, zero
 * until set.
 */
package cn.com.broadlink.econtrol.plus.common.app;

public class BLSettings {

    public static boolean MEED_REFRESH_ROOM = false;

	public static int STATUS_HEIGHT = 0;
	public static int NAVIGATION_HEIGHT = 0;

    public static final boolean   IS_BATE_VERSION                  = false;
	
	public static int P_WIDTH = 0;
	public static int P_HEIGHT = 0;
	
}
