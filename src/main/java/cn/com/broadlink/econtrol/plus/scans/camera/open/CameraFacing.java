package cn.com.broadlink.econtrol.plus.scans.camera.open;

/**
 * Represents the physical camera.
 */
public enum CameraFacing {
	/**
	 * Declaration order fixes ordinal(): BACK is 0, FRONT is 1.
	 */
	BACK,
	FRONT
}
