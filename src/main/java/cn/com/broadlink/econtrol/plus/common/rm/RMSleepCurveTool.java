/*
 * Converts air-conditioner sleep curves between named period timers and stored AcSleepCurve
 * records. A curve has five or six nodes, and each node becomes one timer whose name holds the
 * node index, temperature, mode, wind and module id. Reading works like this: timers are filtered
 * by name, parsed into points, checked for nodes 0 through 4, moved from UTC+8 to the phone's zone
 * and serialized node by node into a curve. Writing runs the other way: nodes are deserialized,
 * renamed, shifted to UTC+8 and built into timers that carry an IR code from the cloud AC
 * presenter. Several steps change the hour and minute of the objects passed in.
 */
package cn.com.broadlink.econtrol.plus.common.rm;

import android.text.TextUtils;

import cn.com.broadlink.base.BLFileUtils;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurve;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurvePointInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmSetPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RMSleepCurveTool {

    /***************************************************************************
     *                                应用层                                    *
     ***************************************************************************/

    /** 过滤出睡眠定时规则 */
    public static List<BLRmPeriodTaskInfo> filterSleepTimer(List<BLRmPeriodTaskInfo> timers) {
        // Keeps the matching timers in their input order; the result is empty, not null, when none
        // match.
        List<BLRmPeriodTaskInfo> list = new ArrayList<>();
        for (BLRmPeriodTaskInfo timer : timers) {
            if (isNameMatch(timer.getName())) {
                list.add(timer);
            }
        }
        return list;
    }

    /** 判断名称是否匹配 */
    public static boolean isNameMatch(String name) {
        // Null or empty names never match.
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // The name is trimmed before matching, and find() is used, so a match anywhere in the
        // trimmed name counts. Temperature 0 is the sixth, delay node, which turns the AC off.
        Pattern p = Pattern.compile("^\\.sleep0[012345]-([1-3][0-9]|0)-|0-[0-9]-[0-9]-[0-9]+\\d*$"); // 设置正则表达式
        Matcher m = p.matcher(name.trim()); // 对要匹配的字符串进行操作
        if (m.find()) {
            // 匹配成功
            return true;
        } else {
            //匹配失败
            return false;
        }
    }

    /** 从名称中解析ModuleId， 解析成功则代表一定是交叉使用的睡眠定时器，解析失败则代表未交叉使用 */
    public static String try2ParseModuleId(String name) {
        if (!isNameMatch(name)) {
            return null;
        }
        // Splits the untrimmed name; .sleep02-26-1-2-abc gives five parts and returns abc, while a
        // module id that holds a dash gives more parts and null.
        String[] split = name.split("-");
        if (split.length != 5) {
            return null;
        }
        return split[4];
    }

    /** 从模块信息中获取云端空调ID */
    public static String try2GetAcCloudId(DatabaseHelper databaseHelper, BLModuleInfo module) {
        // Only modules of type 10 yield an id here; any other type, or null, gives null.
        if (module == null || module.getType() != 10) {
            return null;
        }
        try {
            ModuleRelationInfoDao moduleRelationInfoDao = new ModuleRelationInfoDao(databaseHelper);
            // The id is the file name that BLFileUtils.getFileNameByUrlNew takes from the module
            // relation's code URL, cut at the first dot, so 1234.bin gives 1234; a SQLException is
            // printed and yields null.
            return BLFileUtils.getFileNameByUrlNew(moduleRelationInfoDao.queryForId(module.getModuleId()).getCodeUrl()).split("\\.")[0];
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 判断该家庭中是否仍在使用该acId */
    public static boolean isUsedInFamily(DatabaseHelper databaseHelper, String id) {
        // Needs the current family from HomePageActivity; without it, or without a helper or id,
        // the answer is false.
        if (databaseHelper == null || TextUtils.isEmpty(id) || HomePageActivity.mBlFamilyInfo == null) {
            return false;
        }

        try {
            ModuleRelationInfoDao moduleRelationInfoDao = new ModuleRelationInfoDao(databaseHelper);
            String familyId = HomePageActivity.mBlFamilyInfo.getFamilyId();
            BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(databaseHelper);
            // Loads every type-10 module of the family and derives each one's id the same way as
            // try2GetAcCloudId, stopping at the first match.
            List<BLModuleInfo> remoteList = moduleInfoDao.queryFamilyAllModuleList(familyId, 10);
            boolean used = false;
            for (BLModuleInfo remote : remoteList) {
                if (id.equals(BLFileUtils.getFileNameByUrlNew(moduleRelationInfoDao.queryForId(remote.getModuleId()).getCodeUrl()).split("\\.")[0])) {
                    used = true;
                    break;
                }
            }
            return used;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /***************************************************************************
     *                                                                         *
     *                                协议层                                    *
     *                                                                         *
     ***************************************************************************/

    /** 解析一条定时信息 */
    public static AcSleepCurvePointInfo parseTimerToPoint(BLRmPeriodTaskInfo timerInfo, Long millsOffset) {
        // Only this trimmed copy is checked and split; info.name below keeps the name as stored on
        // the timer.
        String name = timerInfo.getName().trim();
        if (!isNameMatch(name)) {
            return null;
        }
        try {
            String[] split = name.split("-");
            if (split.length != 5) {
                return null;
            }
            int hour = timerInfo.getHour();
            int min = timerInfo.getMin();
            long dateTimeMills = BLDateUtils.dateToMillis(hour, min, 0);
            // The offset is cut to whole minutes before it is subtracted; with millsOffset
            // 3,600,000 a timer at 10:30 becomes 9:30, and only hour and minute are read back.
            long timeOffsetMills = millsOffset / (60 * 1000);
            dateTimeMills = dateTimeMills - timeOffsetMills * 60 * 1000;
            int[] dateArray = BLDateUtils.millsToDateArray(dateTimeMills);
            // The shifted time is written back into timerInfo, so parsing the same timer twice
            // shifts it twice.
            timerInfo.setHour(dateArray[3]);
            timerInfo.setMin(dateArray[4]);

            AcSleepCurvePointInfo info = new AcSleepCurvePointInfo();
            info.name = timerInfo.getName();
            info.hour = timerInfo.getHour();
            info.min = timerInfo.getMin();
            info.indexInTimerList = timerInfo.getIndex();

            // Name parts after the index prefix are temperature, mode, wind and module id; a part
            // that is not a number gives null.
            info.tem = Integer.parseInt(split[1]);
            info.mode = Integer.parseInt(split[2]);
            info.wind = Integer.parseInt(split[3]);
            info.moduleId = split[4];
            info.enable = timerInfo.getEnable() == 1;
            return info;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 解析一个节点为定时信息 */
    public static BLRmSetPeriodTaskInfo parsePointToTimer(AcSleepCurvePointInfo point, BLCloudAcPrensenter cloudAcPrensenter) {
        // Shifts the point from the phone's zone to UTC+8, using the current offset with daylight
        // saving; in UTC+1 the shift is seven hours, so 22:30 becomes 5:30 and the day is dropped.
        int millsOffset = 8 * 1000 * 3600 - getZoneOffsetMills();
        long timeMills = BLDateUtils.dateToMillis(point.hour, point.min, 0);
        timeMills += millsOffset;
        int[] timeArray = BLDateUtils.millsToDateArray(timeMills);
        // The point itself is updated, so the caller's list then holds UTC+8 times.
        point.hour = timeArray[3];
        point.min = timeArray[4];

        BLRmSetPeriodTaskInfo timerInfo = new BLRmSetPeriodTaskInfo();
        timerInfo.setHour(timeArray[3]);
        timerInfo.setMin(timeArray[4]);
        timerInfo.setName(point.name);
        timerInfo.setIndex(point.indexInTimerList);
        timerInfo.setEnable(point.enable ? 1 : 0);

        // The timer gets an IR code only when the presenter reports a cloud code; otherwise its
        // code list is left as created.
        if (cloudAcPrensenter.cloudAcCodeExit()) {
            // Temperatures below 16, such as 0, pass 0 instead of 1 as the second argument; the
            // returned bytes are stored as a hex string.
            byte[] data = cloudAcPrensenter.getAcIrCode(0, point.tem < 16 ? 0 : 1, point.tem, point.mode, point.wind, 0);
            BLRmButtonCodeInfo code = new BLRmButtonCodeInfo();
            code.setCode(BLCommonUtils.bytesToHexString(data));
            timerInfo.getCodeList().add(code);
        }

        // The repeat list holds the values 1 through 7.
        ArrayList<Integer> repeat = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            repeat.add(i);
        }
        timerInfo.setRepeat(repeat);
        return timerInfo;
    }

    /** 解析一条睡眠曲线为 AcCurve 模型 */
    public static AcSleepCurve parsePointToSleepCurve(BLDeviceInfo deviceInfo, List<AcSleepCurvePointInfo> points) {
        if (points == null || points.size() == 0) {
            return null;
        }
        // Points are shifted from UTC+8 to the phone's zone in place before anything else, even
        // when a later step fails.
        switchToZoneLocalTime(points);
        try {
            // Start time is node 0 and end time is node 4; fewer than five points throw inside the
            // try and give null, as does any other failure.
            AcSleepCurve curve = new AcSleepCurve(points.get(0).moduleId, points.get(0).hour, points.get(0).min, points.get(4).hour, points.get(4).min);
            curve.setDevice_id(deviceInfo.getDid());
            curve.setModule_id(points.get(0).moduleId);
            curve.setNode0_data(serialize(points.get(0)));
            curve.setNode1_data(serialize(points.get(1)));
            curve.setNode2_data(serialize(points.get(2)));
            curve.setNode3_data(serialize(points.get(3)));
            curve.setNode4_data(serialize(points.get(4)));
            // A sixth node is stored only when the list holds exactly six points.
            if (points.size() == RMSleepCurveConstants.SLEEP_NODE_NUM) {
                curve.setNode5_data(serialize(points.get(5)));
            }
            return curve;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 解析睡眠曲线为节点列表 */
    public static ArrayList<AcSleepCurvePointInfo> parseSleepCurveToPoint(AcSleepCurve sleepCurve) {
        if (sleepCurve == null) {
            return null;
        }
        ArrayList<AcSleepCurvePointInfo> points = new ArrayList<>();
        // A node that fails to deserialize is added as null; node 5 is read only when it is
        // stored.
        points.add((AcSleepCurvePointInfo) unserialize(sleepCurve.getNode0_data()));
        points.add((AcSleepCurvePointInfo) unserialize(sleepCurve.getNode1_data()));
        points.add((AcSleepCurvePointInfo) unserialize(sleepCurve.getNode2_data()));
        points.add((AcSleepCurvePointInfo) unserialize(sleepCurve.getNode3_data()));
        points.add((AcSleepCurvePointInfo) unserialize(sleepCurve.getNode4_data()));
        if (sleepCurve.getNode5_data() != null) {
            points.add((AcSleepCurvePointInfo) unserialize(sleepCurve.getNode5_data()));
        }
        return points;
    }

    /** 修正名称 */
    public static void fixPointName(ArrayList<AcSleepCurvePointInfo> points) {
        for (int i = 0; i < points.size(); i++) {
            AcSleepCurvePointInfo point = points.get(i);
            // Rebuilds each name from the node's position; index 2 with temperature 26, mode 1,
            // wind 2 and module abc gives .sleep02-26-1-2-abc, whose eighth character is the index
            // digit read by parseToSleepCurveIfComplete.
            point.name = String.format(".sleep0%d-%d-%d-%d-%s", i, point.tem, point.mode, point.wind, point.moduleId);
        }
    }

    /** 解析成睡眠曲线节点， 完整则返回，不完整或校验不通过则返回空 */
    public static List<AcSleepCurvePointInfo> parseToSleepCurveIfComplete(List<BLRmPeriodTaskInfo> timers, long millsOffset) {
        if (timers.size() != 5 && timers.size() != 6) {
            return null;
        }
        boolean[] indexCheck = new boolean[RMSleepCurveConstants.SLEEP_NODE_NUM];
        Arrays.fill(indexCheck, false);
        List<AcSleepCurvePointInfo> points = new ArrayList<>();
        for (BLRmPeriodTaskInfo timer : timers) {
            // Character 7 of the name is taken as the node index.
            indexCheck[Integer.parseInt(timer.getName().substring(7, 8))] = true;
            // Points keep the order of the timers, not of node index, and a timer that fails to
            // parse adds null.
            points.add(parseTimerToPoint(timer, millsOffset));
        }
        // Nodes 0 to 4 must all be present; if five timers share an index, one node is missing and
        // the result is null.
        if (indexCheck[0] && indexCheck[1] && indexCheck[2] && indexCheck[3] && indexCheck[4]) {
            return points;
        }
        return null;
    }

    /** 获取一个默认的睡眠曲线 */
    public static AcSleepCurve getDefaultSleepCurve(BLDeviceInfo device, BLIrdaConProduct irdaConProduct, int startHour, int startMin, int endHour, int endMin, String moduleId) {
        ArrayList<AcSleepCurvePointInfo> pointInfoList = new ArrayList<>();
        // Times become minutes since midnight; if the end is not after the start it moves to the
        // next day, so 22:00 to 06:00 is 1320 to 1800.
        int startNum = startHour * 60 + startMin;
        int endNum = endHour * 60 + endMin;
        // 防止结束时间在开始时间之前
        if (startNum >= endNum) {
            endNum = endNum + 24 * 60;
        }
        // Five nodes are spaced a fifth of the span apart, so the last one falls one step before
        // the end; for 1320 to 1800 the step is 96 minutes.
        float timeStep = (float) (endNum - startNum) / (float) (RMSleepCurveConstants.SLEEP_NODE_NUM - 1);
        for (int i = 0; i < RMSleepCurveConstants.SLEEP_NODE_NUM - 1; i++) {
            AcSleepCurvePointInfo point = new AcSleepCurvePointInfo();
            float curTime = startNum + timeStep * i;
            // Times past midnight wrap back once: 1320, 1416, 1512, 1608 and 1704 become 22:00,
            // 23:36, 01:12, 02:48 and 04:24.
            curTime = curTime >= 60 * 24 ? curTime - 60 * 24 : curTime;
            int curTimeNum = (int) (curTime + 0.5);
            point.moduleId = moduleId;
            // Every default node uses temperature 25, mode 1 and wind 1.
            point.tem = 25;
            point.mode = 1;
            point.wind = 1;
            point.hour = curTimeNum / 60;
            point.min = curTimeNum % 60;
            point.indexInSleepCurve = i;
            pointInfoList.add(point);
        }
        // The nodes are treated as UTC+8 there and shifted to the phone's zone before being
        // stored.
        return parsePointToSleepCurve(device, pointInfoList);
    }

    /** 转换为东八区的时间 */
    private static void switchToZone8Time(List<AcSleepCurvePointInfo> pointInfoList) {
        // Subtracts the difference between the phone's current offset and UTC+8; in UTC+1 that
        // adds seven hours, turning 22:30 into 5:30, as parsePointToTimer does.
        int millsOffset = getZoneOffsetMills() - 8 * 1000 * 3600;
        for (AcSleepCurvePointInfo pointInfo : pointInfoList) {
            long dateTimeMills = BLDateUtils.dateToMillis(pointInfo.hour, pointInfo.min, 0);
            dateTimeMills = dateTimeMills - millsOffset;
            int[] dateArray = BLDateUtils.millsToDateArray(dateTimeMills);
            pointInfo.hour = dateArray[3];
            pointInfo.min = dateArray[4];
        }
    }

    /** 转换为当前时区时间 */
    private static void switchToZoneLocalTime(List<AcSleepCurvePointInfo> pointInfoList) {
        int millsOffset = getZoneOffsetMills() - 8 * 1000 * 3600;
        for (AcSleepCurvePointInfo pointInfo : pointInfoList) {
            long dateTimeMills = BLDateUtils.dateToMillis(pointInfo.hour, pointInfo.min, 0);
            // Adds that difference, the inverse of switchToZone8Time; in UTC+1, 5:30 becomes
            // 22:30.
            dateTimeMills = dateTimeMills + millsOffset;
            int[] dateArray = BLDateUtils.millsToDateArray(dateTimeMills);
            pointInfo.hour = dateArray[3];
            pointInfo.min = dateArray[4];
        }
    }

    /** 去序列化, 不了解的勿动 */
    private static byte[] serialize(Object object) {
        ObjectOutputStream oos;
        ByteArrayOutputStream baos;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            // Uses Java object serialization, so the object must be Serializable; any failure
            // returns null.
            oos.writeObject(object);
            byte[] bytes = baos.toByteArray();
            return bytes;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return null;
    }

    /** 去反序列化, 不了解的勿动 */
    private static Object unserialize(byte[] bytes) {
        ByteArrayInputStream bais;
        try {
            // 反序列化
            bais = new ByteArrayInputStream(bytes);
            ObjectInputStream ois;
            ois = new ObjectInputStream(bais);
            return ois.readObject();
        } catch (Exception e) {
            e.getStackTrace();
        }
        return null;
    }

    /** 获取时区 */
    private static int getTimeZone() {
        // Whole hours of the standard offset, without daylight saving; integer division drops half
        // hours, so UTC+5:30 gives 5.
        return (TimeZone.getDefault().getRawOffset()) / (1000 * 60 * 60);
    }

    /** 获取当前时区偏移（毫秒，含夏令时） */
    private static int getZoneOffsetMills() {
        // Unlike getTimeZone, this includes the daylight saving in force now, so results change
        // when it starts or ends.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }
}
