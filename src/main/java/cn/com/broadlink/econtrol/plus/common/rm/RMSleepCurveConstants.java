/*
 * Holds the largest node count of a sleep curve, six, which RMSleepCurveTool uses to size its
 * checks and default curves.
 */
package cn.com.broadlink.econtrol.plus.common.rm;

public class RMSleepCurveConstants {

    public static final int SLEEP_NODE_NUM = 6;
}
