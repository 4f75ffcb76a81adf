/*
 * Groups int codes for sensor kinds and threshold trigger directions.
 */
package cn.com.broadlink.econtrol.plus.data;

public class BLEairConstant
{

    /**
     * Lists the five SensorType codes, 0 to 4, in the same order as the constants below.
     */
    public static int[] EAIRS = new int[]
            { 0, 1, 2, 3, 4 };

    public static class SensorType
    {
        public final static int EAIR_TEMP      = 0;
        public final static int EAIR_HUMIDITY  = 1;
        public final static int EAIR_LIGHT     = 2;
        public final static int EAIR_AIR       = 3;
        public final static int EAIR_VOICE     = 4;
    }


    /**
     * 触发条件 上升（大于）  /  下降（小于）
     * */
     public static class Trigger {
        public final static int CONDITION_UP = 0x00;
        public final static int CONDITION_DOWN = 0x01;
    }
}
