/*
 * Holds integer codes that classify app modules: page modules such as scenes and plugs, remote
 * (RM) module kinds, custom remote device types and sensor kinds. Static checks test a code
 * against these groups. getS1ModuleType maps an S1 sensor subtype to a sensor code. isRmModule,
 * isCustomModuleType, isRmTCModule and isNewTvStb are plain membership tests with no shared state,
 * so they can be called in any order.
 */
package cn.com.broadlink.econtrol.plus.data;

public class BLModuleType {
    public static final int ATTR_NO_FLOW_DEV = 0;
    public static final int ATTR_FLOW_DEV = 1;

    public static final int FLAG_NORMAL = 0;
    public static final int FLAG_HOME_HINT = 2;

    /**
     * Page-level module codes run from 0 to 6. They sit below the RM range, which starts at 10, so
     * none of them passes isRmModule.
     */
    public static final int SCENE = 0;
    public static final int SP = 1;
    public static final int STATISTICS = 2;
    public static final int COMMON = 3;
    public static final int CONTROL_CENTRE = 4;
    public static final int CUSTOM_SCENE = 5;

    public static final int HOME_KIT = 6;

    /**
     * RM module codes run from 10 to 27 with 13 left out. RM_LAMP_RADIO (21) is declared after
     * RM_CURTAIN_RADIO (22), so go by the values, not the declaration order.
     */
    public static final int RM_AC = 10;
    public static final int RM_TV = 11;
    public static final int RM_TOPBOX = 12;
    public static final int RM_TOPBOX_CHANNEL = 14;
    public static final int RM_TC_1 = 15;
    public static final int RM_TC_2 = 16;
    public static final int RM_TC_3 = 17;
    public static final int RM_CURTAIN = 18;
    public static final int RM_LAMP = 19;
    public static final int RM_COMMON = 20;
    public static final int RM_CURTAIN_RADIO = 22;
    public static final int RM_LAMP_RADIO = 21;
    public static final int RM_CUSTOM_AC = 23;
    public static final int RM_NEW_TV = 24;
    public static final int RM_NEW_STB = 25;
    public static final int RM_FAN = 26;
    public static final int RM_CUSTONM_PANEL_TYPE = 27;

    /**
     * RM自定义设备类型
     */
    public static final int RM_CUSTOM_FAN_TYPE = 20801;
    /**
     * The custom types mix decimal and hexadecimal literals. Every one lies far above 27, so no
     * custom type code can also pass isRmModule.
     */
    public static final int RM_CUSTOM_PROJECTOR_TYPE = 20803;
    public static final int RM_CUSTOM_OTT_TYPE = 20804;
    public static final int RM_CUSTOM_DVD_TYPE = 20805;
    public static final int RM_CUSTOM_AMPLIFIER_TYPE = 20812;
    public static final int RM_CUSTOM_CAMERA_TYPE = 20806;
    public static final int RM_CUSTOM_AIR_PURIFIER_TYPE = 20813;
    public static final int RM_CUSTOM_AUDIO_TYPE = 0x514E;
    public static final int RM_CUSTOM_LAMP_TYPE = 0x514F;
    public static final int RM_CUSTOM_WATER_HEATER_TYPE = 20807;     //热水器
    public static final int RM_CUSTOM_AUTOMATIC_DOOR_TYPE = 20808;  //自动门
    public static final int RM_CUSTOM_SWEEPING_ROBOT_TYPE = 0x5149;
    public static final int RM_CUSTOM_HUMIDIFIER_TYPE = 0x514A;   //加湿器
    public static final int RM_CUSTOM_DRYING_RACK = 0x514B;       //晾衣架

    /**
     * S1设备
     */
    public static final int SENSOR_GAS = 100;
    public static final int SENSOR_SMOKE_DETECTOR = 101;
    public static final int SENSOR_SECURITY = 102;
    public static final int SENSOR_IR = 103;
    public static final int SENSOR_DOOR = 104;

    /**
     * S1获取SubtypeModule对应的模块
     */
    public static int getS1ModuleType(long subtype) {
        // Any subtype not matched below falls back to SENSOR_SECURITY (102). SENSOR_GAS is never
        // returned here.
        int moduleType = SENSOR_SECURITY;
        // Example: subtype 0x23 gives SENSOR_IR (103), 0x31 gives SENSOR_DOOR (104), 0x51 gives
        // SENSOR_SMOKE_DETECTOR (101), and 0x40 keeps 102.
        if (subtype == 0x21l || subtype == 0x24l || subtype == 0x23l) {
            moduleType = SENSOR_IR;
        } else if (subtype == 0x31l) {
            moduleType = SENSOR_DOOR;
        } else if (subtype == 0x51l) {
            moduleType = SENSOR_SMOKE_DETECTOR;
        }
        return moduleType;
    }

    /**
     * True for the 17 RM codes, that is every value from 10 to 27 except 13. The RM_CUSTOM_* types
     * are not included.
     */
    public static final boolean isRmModule(int module) {
        if (module == RM_AC || module == RM_TC_1 || module == RM_TC_2 || module == RM_TC_3
                || module == RM_TV || module == RM_TOPBOX || module == RM_TOPBOX_CHANNEL
                || module == RM_CURTAIN || module == RM_LAMP || module == RM_LAMP_RADIO
                || module == RM_COMMON || module == RM_CURTAIN_RADIO || module == RM_CUSTOM_AC
                || module == RM_NEW_TV || module == RM_NEW_STB || module == RM_FAN || module == RM_CUSTONM_PANEL_TYPE) {
            return true;
        }
        return false;
    }

    /**
     * True for the 14 RM_CUSTOM_* constants. None of them overlaps the isRmModule set.
     */
    public static boolean isCustomModuleType(int module) {
        if (module == RM_CUSTOM_DVD_TYPE || module == RM_CUSTOM_FAN_TYPE || module == RM_CUSTOM_PROJECTOR_TYPE
                || module == RM_CUSTOM_OTT_TYPE || module == RM_CUSTOM_CAMERA_TYPE || module == RM_CUSTOM_AMPLIFIER_TYPE
                || module == RM_CUSTOM_LAMP_TYPE || module == RM_CUSTOM_WATER_HEATER_TYPE
                || module == RM_CUSTOM_SWEEPING_ROBOT_TYPE || module == RM_CUSTOM_AUTOMATIC_DOOR_TYPE
                || module == RM_CUSTOM_AUDIO_TYPE || module == RM_CUSTOM_HUMIDIFIER_TYPE || module == RM_CUSTOM_DRYING_RACK
                || module == RM_CUSTOM_AIR_PURIFIER_TYPE) {
            return true;
        }
        return false;
    }

    /**
     * A subset of isRmModule covering codes 15, 16 and 17.
     */
    public static final boolean isRmTCModule(int module) {
        if (module == RM_TC_1 || module == RM_TC_2 || module == RM_TC_3) {
            return true;
        }
        return false;
    }

    /**
     * A subset of isRmModule covering codes 24 and 25.
     */
    public static final boolean isNewTvStb(int module) {
        if (module == RM_NEW_TV || module == RM_NEW_STB) {
            return true;
        }
        return false;
    }
}
