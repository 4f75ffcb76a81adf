/*
 * Names fixed 32-character hexadecimal product id strings and groups them with static checks that
 * compare a terminal id against each group using String.equals. Matching is exact and
 * case-sensitive. A null terminalId throws NullPointerException, because equals is called on it.
 * The groups overlap: S1 and A1 are both sensor devices and cached devices, and RM2 counts both as
 * RM and as a cached device.
 */
package cn.com.broadlink.econtrol.plus.data;

public class BLPidConstants {
    public static final String PID_TC1 = "0000000000000000000000005fea0000";
    public static final String PID_TC2 = "00000000000000000000000060ea0000";
    public static final String DOOYA_Motor = "0000000000000000000000004d4e0000";
    public static final String KNX_LAMP_2 = "000000000000000000000000659c0000";
    public static final String RILI_AC = "0000000000000000000000005d9c0000";
    public static final String KNX_CURTAIL = "0000000000000000000000005b9c0000";

    public static final String HUMAN = "000000000000000000000000479c0000";
    public static final String WEATHER = "000000000000000000000000469c0000";
    public static final String TTS = "000000000000000000000000489c0000";

    public static final String RMAC = "0000000000000000000000008c270000";
    public static final String CAMERA = "00000000000000000000000021270000";
    public static final String CAMERA_YS = "0000000000000000000000008d270000";
    public static final String MAGIC_WAND = "000000000000000000000000a8270000";
    public static final String SP2 = "00000000000000000000000011270000";

    public static final String RM2 = "00000000000000000000000012270000";
    public static final String RM_PRO_PLUS = "0000000000000000000000002a270000";
    public static final String RM_PRO_PLUS_NO_ENVTEMP = "0000000000000000000000009d270000";
    public static final String RM_PRO_433_PLUS = "00000000000000000000000087270000";
    public static final String RM_HOME_PLUS = "00000000000000000000000083270000";
    /**
     * An alias, not a distinct id, so checking RM_PRO compares against RM2's value.
     */
    public static final String RM_PRO = RM2;

    public static final String S1 = "00000000000000000000000022270000";
    public static final String MS1 = "0000000000000000000000001f270000";
    public static final String SR1 = "000000000000000000000000a3270000";
    public static final String A1 = "00000000000000000000000014270000";

    public static final String SP_MINI_V1 = "00000000000000000000000020270000";
    public static final String SP_MINI_V2 = "00000000000000000000000028270000";
    public static final String IHL1302B = "00000000000000000000000025270000";

    /**
     * True only for A1, SR1 and S1. MS1 is not part of this group.
     */
    public static boolean isSensorDev(String terminalId) {
        boolean res = false;
        if (terminalId.equals(A1) || terminalId.equals(SR1) || terminalId.equals(S1)) {
            res = true;
        }
        return res;
    }

    /**
     * True only for the two ids CAMERA and CAMERA_YS.
     */
    public static boolean isCamera(String terminalId) {
        boolean res = false;
        if (terminalId.equals(CAMERA) || terminalId.equals(CAMERA_YS)) {
            res = true;
        }
        return res;
    }

    /**
     * The five ids compared are all distinct, with RM_PRO standing for RM2's value.
     */
    public static boolean isRM(String terminalId) {
        boolean res = false;
        if (terminalId.equals(RM_HOME_PLUS) || terminalId.equals(RM_PRO_433_PLUS) || terminalId.equals(RM_PRO_PLUS_NO_ENVTEMP)
                || terminalId.equals(RM_PRO) || terminalId.equals(RM_PRO_PLUS)) {
            res = true;
        }
        return res;
    }

    /**
     * True for seven ids. SP_MINI_V1, and the RM Pro variants other than RM2, return false.
     */
    public static boolean isNeedCacheDev(String terminalId) {
        boolean res = false;
        if (terminalId.equals(SP2) || terminalId.equals(S1) || terminalId.equals(A1)
                || terminalId.equals(RM2) || terminalId.equals(DOOYA_Motor) || terminalId.equals(IHL1302B)
                || terminalId.equals(SP_MINI_V2)) {
            res = true;
        }
        return res;
    }
}
