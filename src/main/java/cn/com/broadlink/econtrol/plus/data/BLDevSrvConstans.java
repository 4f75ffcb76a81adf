package cn.com.broadlink.econtrol.plus.data;

import android.content.Context;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.CloudCategoryInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.CloudCategoryInfo;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a product's kind from the services of its profile. Each service is written
 * "first.protocol.category", for example "2.1.2" is an RM device on protocol 1; a cloud IR
 * product that rides on an RM names its appliance category ("40" AC, "52" set-top box, "53" TV,
 * "304" self-defined remote, or a custom common category, which is the module type of that
 * appliance such as "20801" fan).
 */
public class BLDevSrvConstans {

    /** Device categories. */
    public static final String CATEGORY_SP = "1";
    public static final String CATEGORY_RM = "2";
    public static final String CATEGORY_MS1 = "3";

    /** Appliance categories of cloud IR products. */
    public static final String CATEGORY_IR_AC = "40";
    public static final String CATEGORY_IR_STB = "52";
    public static final String CATEGORY_IR_TV = "53";
    public static final String CATEGORY_IR_SELF_DEFINE = "304";

    private static final List<Integer> CUSTOM_COMMON_CATEGORIES = Arrays.asList(
            BLModuleType.RM_CUSTOM_FAN_TYPE, BLModuleType.RM_CUSTOM_PROJECTOR_TYPE,
            BLModuleType.RM_CUSTOM_OTT_TYPE, BLModuleType.RM_CUSTOM_DVD_TYPE,
            BLModuleType.RM_CUSTOM_CAMERA_TYPE, BLModuleType.RM_CUSTOM_WATER_HEATER_TYPE,
            BLModuleType.RM_CUSTOM_AUTOMATIC_DOOR_TYPE, BLModuleType.RM_CUSTOM_SWEEPING_ROBOT_TYPE,
            BLModuleType.RM_CUSTOM_HUMIDIFIER_TYPE, BLModuleType.RM_CUSTOM_DRYING_RACK,
            BLModuleType.RM_CUSTOM_AMPLIFIER_TYPE, BLModuleType.RM_CUSTOM_AIR_PURIFIER_TYPE,
            BLModuleType.RM_CUSTOM_AUDIO_TYPE, BLModuleType.RM_CUSTOM_LAMP_TYPE);

    private static String srvPart(String srv, int index) {
        if (srv == null) {
            return null;
        }
        String[] parts = srv.split("\\.");
        return parts.length > index ? parts[index] : null;
    }

    public static String getDevFirstCategory(String srv) {
        return srvPart(srv, 0);
    }

    public static String getDevCategory(String srv) {
        return srvPart(srv, 2);
    }

    /**
     * The category of the first service, or null when there is none.
     */
    public static String getDevCategory(List<String> srvs) {
        if (srvs == null || srvs.isEmpty()) {
            return null;
        }
        return getDevCategory(srvs.get(0));
    }

    /**
     * The protocol of the first service, or null when there is none.
     */
    public static String getDevProtocol(List<String> srvs) {
        if (srvs == null || srvs.isEmpty()) {
            return null;
        }
        return srvPart(srvs.get(0), 1);
    }

    private static boolean hasCategory(List<String> srvs, String category) {
        if (srvs != null) {
            for (String srv : srvs) {
                if (category.equals(getDevCategory(srv))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isRMCategory(List<String> srvs) {
        return hasCategory(srvs, CATEGORY_RM);
    }

    public static boolean isSPCategory(List<String> srvs) {
        return hasCategory(srvs, CATEGORY_SP);
    }

    public static boolean isMS1Category(List<String> srvs) {
        return hasCategory(srvs, CATEGORY_MS1);
    }

    public static boolean isRMDevice(BLDevProfileInfo profileInfo) {
        return isRMCategory(profileInfo.getSrvs());
    }

    /**
     * A gateway lists the sub-device protocols it takes.
     */
    public static boolean isGetway(BLDevProfileInfo profileInfo) {
        return profileInfo != null && profileInfo.getProtocol() != null && !profileInfo.getProtocol().isEmpty();
    }

    public static boolean isGetway(String pid) {
        return isGetway(BLProfileTools.queryProfileInfoByPid(pid));
    }

    public static boolean isCustomCommonCategory(String category) {
        if (TextUtils.isEmpty(category)) {
            return false;
        }
        try {
            return CUSTOM_COMMON_CATEGORIES.contains(Integer.parseInt(category));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A product whose remote codes come from the cloud and which is added onto an RM.
     */
    public static boolean isRMColudIRCodeDeviceCategory(BLDevProfileInfo profileInfo) {
        String category = getDevCategory(profileInfo.getSrvs());
        return CATEGORY_IR_AC.equals(category) || CATEGORY_IR_STB.equals(category) || CATEGORY_IR_TV.equals(category)
                || CATEGORY_IR_SELF_DEFINE.equals(category) || isCustomCommonCategory(category);
    }

    /**
     * A device offering the "ifttt" interface takes part in linkages.
     */
    public static boolean isIFTTTCategory(List<String> intfsList) {
        return intfsList != null && intfsList.contains("ifttt");
    }

    private static boolean hasIntf(BLDevProfileInfo profileInfo, String intf) {
        return profileInfo != null && !profileInfo.getSuids().isEmpty()
                && profileInfo.getSuids().get(0).getIntfsList().contains(intf);
    }

    public static boolean isSupportBatteryPercent(BLDevProfileInfo profileInfo) {
        return hasIntf(profileInfo, "battery");
    }

    public static boolean isSupportBatteryLevel(BLDevProfileInfo profileInfo) {
        return hasIntf(profileInfo, "batterylevel");
    }

    /**
     * A device that is not a sub-device reaches the network by Wi-Fi itself.
     */
    public static boolean isWiFi(BLDevProfileInfo profileInfo) {
        return profileInfo != null && profileInfo.getIssubdev() != 1;
    }

    /**
     * Category ids come short ("40") or as 32-digit ids ("000...0040"); both name the same number.
     */
    private static int categoryNumber(String categoryId) {
        if (TextUtils.isEmpty(categoryId)) {
            return -1;
        }
        try {
            return Integer.parseInt(categoryId);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The name a new module of this appliance category gets: the remote kinds by their own
     * names, other categories by the name the cloud product directory gives them.
     */
    public static String getMoudleNameByCategoryID(Context context, String categoryId) {
        switch (categoryNumber(categoryId)) {
            case 40:
                return context.getString(R.string.str_devices_air_conditioner);
            case 52:
                return context.getString(R.string.str_devices_set_top_box);
            case 53:
                return context.getString(R.string.str_devices_tv);
            default:
                break;
        }
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            CloudCategoryInfo categoryInfo = new CloudCategoryInfoDao(helper).queryBuilder().where()
                    .eq("dirid", categoryId).queryForFirst();
            if (categoryInfo != null && !TextUtils.isEmpty(categoryInfo.getDirname())) {
                return categoryInfo.getDirname();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return context.getString(R.string.str_devices_remote_module);
    }

    /**
     * The icon a new module of this appliance category gets, as an image loader URI.
     */
    public static String getIconPathByCategoryId(String categoryId) {
        return "drawable://" + R.drawable.default_module_icon;
    }
}
