/*
 * Groups the integer codes and settings used with S1 sensor data. Top-level fields hold enable
 * flags, a config length and the count of sensor sub-devices. Each nested class holds one family
 * of codes: sensor types, protection modes, alarm and buzzer states, sensor readings, trigger
 * comparisons and rule download states. Nothing here is computed; these are compile-time constants
 * that the compiler copies into each place that uses them.
 */
package cn.com.broadlink.econtrol.plus.http.data.s1;

public class S1Constant {

    public static final int ENABLE = 1;
    public static final int UNENABLE = 0;
    public static final int CONFIG_LENGHT = 32;
    public final static String TYPE_CONT = "cont";

    public static final int SENSOR_SUB_NUM = 4; //传感器子设备数量


    /*****  传感器类型定义 *******/
    public static class S1SensorType {
        /**
         * The codes group by their high hex digit: 0x2x for the infrared types, 0x3x for the door
         * type, 0x5x for smoke and 0x9x for the remote.
         */
        public static final int IR = 0x21;            //红外人体感应子设备
        public static final int IR2 = 0x24;           //新红外人体感应子设备
        public static final int IR_CEILING = 0x23;    //红外人体吸顶式感应子设备
        public static final int DOOR = 0x31;          //门窗对射子设备
        public static final int SMOKE = 0x51;         //烟雾传感子设备
        public static final int REMOTE_CONTROL = 0x91;//遥控子设备
    }

    /**
     * 移入区域标志
     */
    public static final int WARNING_SENSRO = 0x40;//移入,传感

    /**********安防防护*************/
    public static class S1SensorProtectEnable {
        public static final int UN_PROTECT = 0; //未防护
        public static final int IN_DOOR_PROTECT = 1;//居家防护
        public static final int OUT_DOOR_PROTECT = 2;//地区防护
        public static final int ALL_PROTECT = 3;//全部防护
    }

    /**********传感器监测状态***********/
    public static class ALARM_STATUS {
        public static final int ALARM = 1; //警报产生
        /**
         * ALARM_STATUS and ALARM both use 1 and 0, but they are separate families; compare a value
         * against the class that matches the field being read.
         */
        public static final int NOMAL = 0;
    }

    /***********传感器告警状态**********/
    public static class ALARM {
        public static final int MUST_ALARM = 1; //要进行告警
        public static final int NOMAL = 0; //不用告警
    }

    /**********紧急告警推送状态***********/
    public static class ALARM_NOTICE {
        /**
         * The sense is inverted here: ENABLE is 0 and DISABLE is 1, the reverse of the top-level
         * ENABLE and UNENABLE pair, so the two sets must not be mixed.
         */
        public static final int ENABLE = 0; //打开告警推送
        public static final int DISABLE = 1; //关掉告警推送
    }

    /***********传感器蜂鸣器设置******************/
    public static class BUZZING {
        public static final int CHANGED = 0; //改变
        public static final int RECIVED = 1; //接收
        public static final int FORBIDDEN = 2; //禁止
    }


    /***********红外传感值数据**************/
    public static class IR_VALUE {
        public static final int SOMEONE = 1; //有人侵入
        public static final int NOBODY = 0; //无入侵
    }

    /***********对射传感值********/
    public static class DOOR_VALUE {
        public static final int OPEN = 1; //开
        public static final int CLOSE = 0;//关
    }

    /*************设置的条件信息*******************/
    public static class Trigger {
        /**
         * The values are 0x00, 0x01 and 0x03; no constant here maps to 0x02.
         */
        public static final int CONDITION_UP = 0x00;//大于的时候
        public static final int CONDITION_DOWN = 0x01; //小于的时候
        public static final int CONDITION_ABS_EQUAL = 0x03;//等于的时候
    }


    /***************添加 ifttt 的状态信息*******************/
    public static class AddIftttState {
        public static final int IFTTT_DOWNLOAD_RUN = 1;
        /**
         * Success is 0, running is 1 and failure is 2, so a nonzero value alone does not mean
         * failure.
         */
        public static final int IFTTT_DOWNLOAD_SUCCESS = 0;
        public static final int IFTTT_DOWNLOAD_FAIL = 2;
    }

}
