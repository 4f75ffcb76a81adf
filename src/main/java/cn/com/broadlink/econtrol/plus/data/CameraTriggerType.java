package cn.com.broadlink.econtrol.plus.data;

// this class used to define camera trigger type for scene
public class CameraTriggerType {

    public static final int MOVE = 10002;
    public static final int PIR = 10003;
    public static final int LIGHT = 10004;

    /**
     * The 0 and 1 state values repeat across MOVE, PIR and LIGHT, so read a state only together
     * with its trigger type.
     */
    public static final int MOVE_NOBODY = 0;
    public static final int MOVE_MOVING = 1;

    public static final int PIR_NOBODY = 0;
    public static final int PIR_MOVING = 1;

    public static final int LIGHT_BRIGHT = 0;
    public static final int LIGHT_DARK = 1;
}
