package cn.com.broadlink.econtrol.plus.data;

/**
 * Defaults for an air conditioner whose remote codes come from the cloud code library.
 */
public class BLRMCloudAcConstants {

    /**
     * The mode a newly matched air conditioner starts in: the first mode its code set supports.
     */
    public static int getDefaultMode(int[] modes) {
        return modes[0];
    }

    /**
     * The fan speed a newly matched air conditioner starts with: the first speed its code set
     * supports.
     */
    public static int getDefaultWindSpeed(int[] windSpeeds) {
        return windSpeeds[0];
    }
}
