/*
 * Integer codes 0 through 6, one per kind of action, each distinct, so a stored int can be
 * compared against these constants.
 */
package cn.com.broadlink.econtrol.plus.data;

public class BLActionType {
    // switch
    public static final int ACTION_SWITCH = 0;
    // rand
    public static final int ACTION_RAND     = 1;
    // timer
    public static final int ACTION_TIMER    = 2;
    // delay
    public static final int ACTION_DELEAY   = 3;
    // repeat
    public static final int ACTION_REPEAT   = 4;
    // cycle
    public static final int ACTION_CYCLE    = 5;
    // 公共任务
    public static final int ACTION_COMMON_TASK  = 6;
}
