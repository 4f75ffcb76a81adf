/*
 * Gathers power and electricity figures for a list of devices, either by sending control commands
 * to each device or by calling a cloud statistics endpoint, and returns per-device arrays for a
 * day, week, month or year. Each public query first splits the devices by whether the first suid
 * in their profile lists a "crtpower" interface. Those devices take the device-side path and the
 * rest take the cloud path, and the two result lists are joined with device results first. Cloud
 * electricity replies hold readings at the two low-tariff times; these are gap-filled and
 * differenced into low and peak amounts per day. The low-tariff window is shared state set through
 * setLowTime and read by every cloud electricity computation, so it must be set before a query for
 * that query to use it.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLEcontrolDeviceControlImpl;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPPwrInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.DevElecInfo;
import cn.com.broadlink.econtrol.plus.http.data.DevElecInfo.ElecInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.DevRealTimePowerInfo;
import cn.com.broadlink.econtrol.plus.http.data.QueryDevPowerResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.model.BLEnergyConsumptionModel;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the energy model with calls that return their results directly: every query runs its
 * device commands or HTTP requests on the calling thread and returns after all devices have been
 * tried. A device whose command or request fails is left out of the result rather than reported.
 */
public class BLEnergyConsumptionPresenter implements BLEnergyConsumptionModel {

    /**
     * Used to reach the application object and to build the HTTP accessor for each cloud request.
     */
    private Context mContext;

    /**
     * Provides the device manager, whose cache supplies the device info (did and pid) that cloud
     * requests need; a device missing from that cache is skipped.
     */
    private EControlApplication mApplication;

    /**
     * Shared by the request start and end strings and by the lookups of cloud occurtime keys. A
     * key matches only when its text equals the formatted string exactly, with two-digit fields
     * and an underscore between date and time.
     */
    private final String DATA_FROMAT = "yyyy-MM-dd_HH:mm:ss";

    /**
     * Low-tariff window bounds in HH:mm:ss; the defaults span midnight. Both values are sent as
     * cloud time points and used to build the daily reading keys, so they must include the
     * seconds.
     */
    private String mLowStartTime = "22:00:00";
    private String mLowEndTime   = "08:00:00";

    /**
     * Each name is both the parameter requested from the cloud and the field read from every
     * returned value object.
     */
    private final String PARAM_POWER = "power";
    private final String PARAM_ELEC  = "elec";

    /**
     * The context's application context must be an EControlApplication, or the cast below throws
     * ClassCastException.
     */
    public BLEnergyConsumptionPresenter(Context context) {
        super();
        this.mContext = context;
        mApplication = (EControlApplication) mContext.getApplicationContext();
    }

    /**
     * Expects HH:mm and appends the seconds, so 22:30 becomes 22:30:00 and fits the key format. A
     * value that already has seconds would become HH:mm:ss:00, and no reading key would match it.
     */
    @Override
    public void setLowTime(String startTime, String endTime) {
        this.mLowStartTime = String.format("%s:00", startTime);
        this.mLowEndTime = String.format("%s:00", endTime);
    }

    @Override
    public HashMap<String, Float> queryCurPwr(List<BLDeviceInfo> devList) {
        // Keyed by did. A device whose power could not be read is absent from the map rather than
        // mapped to null, so an empty map means no device answered.
        HashMap<String, Float> realTimPwr = new HashMap<>();
        for (BLDeviceInfo dev : devList) {
            Float pwr = queryCurPwr(dev);
            if (pwr != null) {
                realTimPwr.put(dev.getDid(), pwr);
            }
        }
        return realTimPwr;
    }

    @Override
    public Float queryCurPwr(BLDeviceInfo dev) {
        // Returns null when the pid has no profile, when the control call fails, or when the reply
        // lacks the field. The first suid decides which field is read: crtpower when it is listed,
        // otherwise power.
        String did = dev.getDid();
        //获取功率类型
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(dev.getPid());
        if (profileInfo != null) {
            // Assumes the profile has at least one suid; an empty suid list throws here.
            List<String> itfsList = profileInfo.getSuids().get(0).getIntfsList();
            String format = "power";
            if (itfsList.contains("crtpower")) {// 返回实时功率
                format = "crtpower";
            }

            // 控制设备获取功率
            BLStdControlResult controlResult =
                    BLEcontrolDeviceControlImpl.spControl(did, BLDevCtrDataUtils.getDevStatus(format));
            if (controlResult != null && controlResult.succeed()) {
                Object obj = BLDevCtrDataUtils.checkOutItfValue(controlResult.getData(), format);
                if (obj != null) {
                    // The reply value is cast to Integer, so it must come back as a boxed int. It
                    // is divided by 1000 and rounded to two decimals: 12345 gives 12.345, times
                    // 100 is 1234.5, which rounds to 1235, giving 12.35.
                    Integer pwr = (Integer) obj;
                    return (float) (Math.round(pwr / 1000F * 100) / 100.0);
                }
            }
        }

        return null;
    }

    @Override
    public List<DevRealTimePowerInfo> queryToday(List<BLDeviceInfo> devlist) {

        // Slot 0 holds the dids for the device path and slot 1 the dids for the cloud path; each
        // device appears in exactly one of them.
        ArrayList<String>[] spiltPidDevAndCloud = spiltPidDevAndCloud(devlist);
        List<DevRealTimePowerInfo> devPowrList = queryTodayByDev(spiltPidDevAndCloud[0]);
        List<DevRealTimePowerInfo> devCloudList = queryToDayByCloud(spiltPidDevAndCloud[1]);

        List<DevRealTimePowerInfo> resultList = new ArrayList<>();
        // Device-path entries come first, then cloud entries, each group in input order.
        resultList.addAll(devPowrList);
        resultList.addAll(devCloudList);

        return resultList;
    }

    @Override
    public List<DevElecInfo> queryWeek(List<BLDeviceInfo> devList, int week) {
        // week goes unchanged into the device command. The cloud side uses week minus one with the
        // current year for its week lookup.
        List<DevElecInfo> resultList = new ArrayList<>();
        ArrayList<String>[] spiltPidDevAndCloud = spiltPidDevAndCloud(devList);
        resultList.addAll(queryWeekByDev(spiltPidDevAndCloud[0], week));
        resultList.addAll(queryWeekByCloud(spiltPidDevAndCloud[1], week));
        return resultList;
    }

    @Override
    public List<DevElecInfo> queryMonth(List<BLDeviceInfo> devList, int year, int month) {
        // month is 1-based: the cloud path subtracts one for Calendar and writes it unchanged into
        // the end string.
        List<DevElecInfo> resultList = new ArrayList<>();
        ArrayList<String>[] spiltPidDevAndCloud = spiltPidDevAndCloud(devList);
        resultList.addAll(queryMonthByDev(spiltPidDevAndCloud[0], year, month));
        resultList.addAll(queryMonthByCloud(spiltPidDevAndCloud[1], year, month));
        return resultList;
    }

    @Override
    public List<DevElecInfo> queryYear(List<BLDeviceInfo> devList, int year) {
        // The device path returns as many entries as the device reports, while the cloud path
        // builds 12 monthly entries for each table row.
        List<DevElecInfo> resultList = new ArrayList<>();
        ArrayList<String>[] spiltPidDevAndCloud = spiltPidDevAndCloud(devList);
        resultList.addAll(queryYearByDev(spiltPidDevAndCloud[0], year));
        resultList.addAll(queryYearByCloud(spiltPidDevAndCloud[1], year));
        return resultList;
    }


    /**
     * 根据设备PID查询是否需要分离SuidAttr去获取今日功率信息
     *
     * @return [0] 需要分离数组  [1]云端获取数组
     */
    private ArrayList<String>[] spiltPidDevAndCloud(List<BLDeviceInfo> devList) {
        // Only the first suid's interface list is checked, and a pid with no profile falls back to
        // the cloud. Dids keep their input order and duplicates are not removed.
        ArrayList<String> devListData = new ArrayList<>();// 需要设备端获取数据集合
        ArrayList<String> cloudListData = new ArrayList<>();// 需要从云端获取数据的结合

        for (BLDeviceInfo dev : devList) {
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(dev.getPid());
            if (profileInfo != null) {
                List<String> intfsList = profileInfo.getSuids().get(0).getIntfsList();
                if (intfsList.contains("crtpower")) {
                    devListData.add(dev.getDid());
                } else {
                    cloudListData.add(dev.getDid());
                }
            } else {
                cloudListData.add(dev.getDid());
            }
        }
        // Creating the raw array gives an unchecked conversion; callers read the two lists by
        // their fixed indexes.
        return new ArrayList[]{devListData, cloudListData};
    }

    /**
     * 查询当天功率 —— 设备端
     */
    private List<DevRealTimePowerInfo> queryTodayByDev(List<String> list) {
        // Holds one entry for each device whose daypower command succeeded; devices whose command
        // failed are dropped without notice.
        List<DevRealTimePowerInfo> devPowerInfos = new ArrayList<>();
        String format = "daypower";
        for (String did : list) {
            BLStdControlResult controlResult =
                    BLEcontrolDeviceControlImpl.spControl(did, BLDevCtrDataUtils.getDevStatus(format));
            if (controlResult != null && controlResult.succeed()) {
                float[] power = new float[48];
                // The parsed array must hold at least 288 values (48 slots of 6), or arraycopy
                // throws IndexOutOfBoundsException.
                int[] pwrs = BLDevCtrDataUtils.dayPwrParse(controlResult.getData());
                int add10Min = 0;
                for (int i = 0; i < 48; i++) {
                    int[] def10Pwr = new int[6];
                    System.arraycopy(pwrs, add10Min, def10Pwr, 0, def10Pwr.length);
                    // Moves the read offset forward so that slot i covers values 6i through 6i+5.
                    add10Min += 6;

                    float factPwr = 0;
                    for (int j = 0; j < def10Pwr.length; j++) {
                        factPwr += (def10Pwr[j] / 1000F);
                    }

                    // Each slot is the mean of its six values after dividing them by 1000, rounded
                    // to three decimals. For example, 1200, 1200, 1200, 1500, 1500 and 1500 scale
                    // to a sum of 8.1, which divided by 6 gives 1.35.
                    power[i] = (float) (Math.round(factPwr / 6F * 1000) / 1000.0);
                }

                DevRealTimePowerInfo devInfo = new DevRealTimePowerInfo();
                devInfo.setDid(did);
                devInfo.setPowers(power);

                devPowerInfos.add(devInfo);

            }
        }
        return devPowerInfos;
    }

    /**
     * 查询当天功率—— 云端
     */
    private List<DevRealTimePowerInfo> queryToDayByCloud(List<String> list) {
        List<DevRealTimePowerInfo> devRealTimePowerInfos = new ArrayList<>();
        // With no dids nothing is requested, which also stops list.get(0) below from failing.
        if (list.isEmpty()) {
            return devRealTimePowerInfos;
        }

        //转换到设备端时间搓
        long devTimeDiff = BLDevServerTimerPresenter.getDevTimeDiff(list.get(0));
        long currentTimeMillis = System.currentTimeMillis() + devTimeDiff;

        // The window is the 24 hours ending at the device-adjusted current time, later split into
        // 48 half-hour slots counted from startMiliis.
        long startMiliis = (currentTimeMillis - 24 * 3600 * 1000);
        String startTime = BLDateUtils.getStringByFormat(startMiliis, DATA_FROMAT);
        String endTime = BLDateUtils.getStringByFormat(currentTimeMillis, DATA_FROMAT);

        BLLog.i("BLEnergy startTime", startTime);
        BLLog.i("BLEnergy endTime", endTime);

        for (String did : list) {
            // A device not in the cache is skipped, because the request needs its pid for the URL.
            BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
            if (deviceInfo == null) {
                continue;
            }
            // No time filter is passed, so the request carries an empty timefilter object and asks
            // for power readings over the whole window.
            QueryDevPowerResult queryDevPowerResult = queryDevPowerByCloud(
                    BLApiUrls.ENERGY_DEVICE_STATUS(), PARAM_POWER, deviceInfo,
                    startTime, endTime, null, QueryDevPowerResult.class
            );
            // Status 0 is the only value treated as success; any other status, or a null reply,
            // leaves the device out.
            if (queryDevPowerResult != null && queryDevPowerResult.getStatus() == 0) {
                List<QueryDevPowerResult.DevPowrInfo> table = queryDevPowerResult.getTable();
                if (table != null) {
                    // Each table row becomes its own entry under the same did, so a reply with
                    // several rows gives several entries for one device.
                    for (QueryDevPowerResult.DevPowrInfo devPowrInfo : table) {
                        DevRealTimePowerInfo powerInfo = new DevRealTimePowerInfo();
                        float[] pwr = new float[48];
                        int[] count = new int[48];
                        HashMap<String, Float> valuesMap = parseValue(devPowrInfo.getValues(), PARAM_POWER);
                        for (Map.Entry<String, Float> entry : valuesMap.entrySet()) {
                            String key = entry.getKey();
                            float value = entry.getValue();
                            long powOccurTime = BLDateUtils.dateToMillis(DATA_FROMAT, key);
                            // The slot index is the number of whole half hours since the window
                            // start, so a reading 95 minutes after startMiliis lands in slot 3.
                            int index = (int) ((powOccurTime - startMiliis) / (30 * 60 * 1000));
                            // A reading 24 hours or more after the start gives an index of 48 or
                            // above and is dropped here. Readings 2 and 4 in one slot give 2 after
                            // the first (count 1) and 2 + (4 − 2) / 2 = 3 after the second. A slot
                            // with no readings stays 0.
                            if (index < pwr.length) {
                                // Each slot holds the running mean of all readings that fall in it.
                                pwr[index] += (value - pwr[index]) / ++count[index];
                            }
                        }
                        powerInfo.setDid(did);
                        powerInfo.setPowers(pwr);
                        devRealTimePowerInfos.add(powerInfo);
                    }
                }
            }
        }

        return devRealTimePowerInfos;
    }

    /**
     * 查询周功率—— 设备端
     */
    private List<DevElecInfo> queryWeekByDev(List<String> list, int week) {
        // Holds one entry per device whose wkpower command succeeded, each carrying as many days
        // as the parser returns.
        List<DevElecInfo> resultList = new ArrayList<>();
        for (String did : list) {
            BLStdControlResult controlResult =
                    BLEcontrolDeviceControlImpl.spControl(did, BLDevCtrDataUtils.getDevWeekPwr(week));
            if (controlResult != null && controlResult.succeed()) {
                List<BLSPPwrInfo> spPwrInfos = BLDevCtrDataUtils.devPwrListParse(controlResult.getData(), "wkpower");
                ElecInfo[] elecInfoS = new ElecInfo[spPwrInfos.size()];
                for (int i = 0; i < spPwrInfos.size(); i++) {
                    // The device reports low and peak amounts directly. Each is divided by 100000,
                    // so a raw low of 150000 becomes 1.5, and total is the sum of low and peak.
                    float low = (spPwrInfos.get(i).getLowPwr() / 100000F);
                    float peak = (spPwrInfos.get(i).getPeakPwr() / 100000F);
                    ElecInfo elecInfo = new ElecInfo();
                    elecInfo.setTotal(low + peak);
                    elecInfo.setLow(low);
                    elecInfo.setPeak(peak);
                    elecInfoS[i] = elecInfo;
                }

                DevElecInfo devElecInfo = new DevElecInfo();
                devElecInfo.setDid(did);
                devElecInfo.setElecInfos(elecInfoS);
                resultList.add(devElecInfo);
            }
        }

        return resultList;
    }

    /**
     * 查询周功率——- 云端
     */
    private List<DevElecInfo> queryWeekByCloud(List<String> list, int week) {
        List<DevElecInfo> resultList = new ArrayList<>();

        //查询周的开始结束时间
        int yearNum = BLDateUtils.getCurrrentYear();
        // The helpers take week minus one and the current year, so this path cannot ask for a week
        // in another year.
        Date fDate = BLDateUtils.getFirstDayOfWeek(yearNum, week - 1);
        Date lastDate = BLDateUtils.getLastDayOfWeek(BLDateUtils.getCurrrentYear(), week - 1);

        // Starting one day early fetches the day before the week, whose low start reading the
        // first day needs. fDate stays shifted, so the parse call below adds that day back.
        fDate.setTime(fDate.getTime() - 3600 * 24 * 1000);
        lastDate.setTime(lastDate.getTime());

        // The deprecated Date getters use the local time zone. The end is 23:59:00 on the last day
        // of the week.
        String startTime = String.format("%04d-%02d-%02d_00:00:00",
                fDate.getYear() + 1900, fDate.getMonth() + 1, fDate.getDate());
        String endTime = String.format("%04d-%02d-%02d_23:59:00",
                lastDate.getYear() + 1900, lastDate.getMonth() + 1, lastDate.getDate());

        BLLog.i("BLEnergy startTime", startTime);
        BLLog.i("BLEnergy endTime", endTime);

        // The two low-tariff times are sent as the time filter, and the parser later looks up
        // readings at exactly these times on each day.
        List<String> timePoints = new ArrayList<>();
        timePoints.add(mLowStartTime);
        timePoints.add(mLowEndTime);

        for (String did : list) {
            BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
            if (deviceInfo == null) {
                continue;
            }

            QueryDevPowerResult queryDevPowerResult = queryDevPowerByCloud(
                    BLApiUrls.ENERGY_DEVICE_STATS(), PARAM_ELEC, deviceInfo,
                    startTime, endTime, timePoints, QueryDevPowerResult.class);
            if (queryDevPowerResult != null && queryDevPowerResult.getStatus() == 0) {
                List<QueryDevPowerResult.DevPowrInfo> table = queryDevPowerResult.getTable();
                if (table != null) {
                    for (QueryDevPowerResult.DevPowrInfo devPowrInfo : table) {
                        HashMap<String, Float> paserValue = parseValue(devPowrInfo.getValues(), PARAM_ELEC);
                        // Adding one day undoes the earlier shift of fDate, so entry 0 of the
                        // seven is the first day of the week.
                        ElecInfo[] paserCloudElecData =
                                paserCloudElecData(fDate.getTime() + 24 * 3600 * 1000, paserValue, 7);
                        DevElecInfo devElecInfo = new DevElecInfo();

                        devElecInfo.setDid(did);
                        devElecInfo.setElecInfos(paserCloudElecData);

                        resultList.add(devElecInfo);
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * 查询月功率 --- 设备端
     */
    private List<DevElecInfo> queryMonthByDev(List<String> list, int year, int month) {
        // Same scaling as the weekly device path, read from the monpower field: raw low and peak
        // are each divided by 100000.
        List<DevElecInfo> resultList = new ArrayList<>();
        for (String did : list) {
            BLStdControlResult controlResult =
                    BLEcontrolDeviceControlImpl.spControl(did, BLDevCtrDataUtils.getDevMonthPwr(year, month));
            if (controlResult != null && controlResult.succeed()) {
                List<BLSPPwrInfo> spPwrInfos = BLDevCtrDataUtils.devPwrListParse(controlResult.getData(), "monpower");
                ElecInfo[] elecInfoS = new ElecInfo[spPwrInfos.size()];
                for (int i = 0; i < spPwrInfos.size(); i++) {
                    float low = (spPwrInfos.get(i).getLowPwr() / 100000F);
                    float peak = (spPwrInfos.get(i).getPeakPwr() / 100000F);
                    ElecInfo elecInfo = new ElecInfo();
                    elecInfo.setTotal(low + peak);
                    elecInfo.setLow(low);
                    elecInfo.setPeak(peak);
                    elecInfoS[i] = elecInfo;
                }

                DevElecInfo devElecInfo = new DevElecInfo();
                devElecInfo.setDid(did);
                devElecInfo.setElecInfos(elecInfoS);
                resultList.add(devElecInfo);
            }
        }

        return resultList;
    }

    /**
     * 查询月功率——- 云端
     */
    private List<DevElecInfo> queryMonthByCloud(List<String> list, int year, int month) {
        List<DevElecInfo> resultList = new ArrayList<>();

        // The calendar keeps the current time of day. Only its date fields go into the strings,
        // and the same instance later supplies the first day of the month for parsing.
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.YEAR, year);
        instance.set(Calendar.MONTH, month - 1);
        instance.set(Calendar.DAY_OF_MONTH, 1);

        // Read while the calendar is on the requested month, so for February this is 28 or 29.
        int actualMaximum = instance.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Stepping back 24 hours lands on the last day of the previous month, and for month 1 on
        // the last day of the previous year.
        instance.setTimeInMillis(instance.getTimeInMillis() - 3600 * 24 * 1000);
        String startTime = String.format("%04d-%02d-%02d_00:00:00",
                instance.get(Calendar.YEAR), instance.get(Calendar.MONTH) + 1, instance.get(Calendar.DATE));
        // The end uses the 1-based month and the month's length, so for month 4 it is day 30 at
        // 23:59:00.
        String endTime = String.format("%04d-%02d-%02d_23:59:00",
                year, month, actualMaximum);

        BLLog.i("BLEnergy startTime", startTime);
        BLLog.i("BLEnergy endTime", endTime);

        List<String> timePoints = new ArrayList<>();
        timePoints.add(mLowStartTime);
        timePoints.add(mLowEndTime);

        for (String did : list) {
            BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
            if (deviceInfo == null) {
                continue;
            }
            QueryDevPowerResult queryDevPowerResult = queryDevPowerByCloud(
                    BLApiUrls.ENERGY_DEVICE_STATS(), PARAM_ELEC, deviceInfo,
                    startTime, endTime, timePoints, QueryDevPowerResult.class);
            if (queryDevPowerResult != null && queryDevPowerResult.getStatus() == 0) {
                List<QueryDevPowerResult.DevPowrInfo> table = queryDevPowerResult.getTable();
                if (table != null) {
                    for (QueryDevPowerResult.DevPowrInfo devPowrInfo : table) {
                        HashMap<String, Float> paserValue = parseValue(devPowrInfo.getValues(), PARAM_ELEC);
                        // Adding the day back gives the first day of the month, and actualMaximum
                        // sets one entry per day.
                        ElecInfo[] paserCloudElecData = paserCloudElecData(
                                instance.getTimeInMillis() + 24 * 3600 * 1000, paserValue, actualMaximum);
                        DevElecInfo devElecInfo = new DevElecInfo();
                        devElecInfo.setDid(did);
                        devElecInfo.setElecInfos(paserCloudElecData);

                        resultList.add(devElecInfo);
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * 查询年功率 --- 设备端
     */
    private List<DevElecInfo> queryYearByDev(List<String> list, int year) {
        // Same scaling as the other device paths, read from the yrpower field.
        List<DevElecInfo> resultList = new ArrayList<>();
        for (String did : list) {
            BLStdControlResult controlResult =
                    BLEcontrolDeviceControlImpl.spControl(did, BLDevCtrDataUtils.getDevYearPwr(year));
            if (controlResult != null && controlResult.succeed()) {
                List<BLSPPwrInfo> spPwrInfos = BLDevCtrDataUtils.devPwrListParse(controlResult.getData(), "yrpower");
                ElecInfo[] elecInfoS = new ElecInfo[spPwrInfos.size()];
                for (int i = 0; i < spPwrInfos.size(); i++) {
                    float low = (spPwrInfos.get(i).getLowPwr() / 100000F);
                    float peak = (spPwrInfos.get(i).getPeakPwr() / 100000F);
                    ElecInfo elecInfo = new ElecInfo();
                    elecInfo.setTotal(low + peak);
                    elecInfo.setLow(low);
                    elecInfo.setPeak(peak);
                    elecInfoS[i] = elecInfo;
                }

                DevElecInfo devElecInfo = new DevElecInfo();
                devElecInfo.setDid(did);
                devElecInfo.setElecInfos(elecInfoS);
                resultList.add(devElecInfo);
            }
        }

        return resultList;
    }

    /**
     * 查询年功率—— 云端
     */
    private List<DevElecInfo> queryYearByCloud(List<String> list, int year) {
        List<DevElecInfo> resultList = new ArrayList<>();

        // December is selected first only to read its length, always 31, for the end string.
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.YEAR, year);
        instance.set(Calendar.MONTH, 11);
        instance.set(Calendar.DAY_OF_MONTH, 1);

        int actualMaximum = instance.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Switching to January and stepping back one day puts the calendar on the last day of the
        // previous year. The start string combines that year with a fixed month 12.
        instance.set(Calendar.MONTH, 0);
        instance.setTimeInMillis(instance.getTimeInMillis() - 3600 * 24 * 1000);
        String startTime = String.format("%04d-%02d-%02d_00:00:00",
                instance.get(Calendar.YEAR), 12, instance.get(Calendar.DATE));
        String endTime = String.format("%04d-%02d-%02d_23:59:00",
                year, 12, actualMaximum);

        BLLog.i("BLEnergy startTime", startTime);
        BLLog.i("BLEnergy endTime", endTime);

        List<String> timePoints = new ArrayList<>();
        timePoints.add(mLowStartTime);
        timePoints.add(mLowEndTime);

        // Collects the length of each month in order. totalDay becomes 365 or 366 and sizes the
        // daily parse, and day_num later splits those days back into months.
        int[] day_num = new int[12];
        int totalDay = 0;
        for (int i = 0; i < 12; i++) {
            instance.set(Calendar.YEAR, year);
            instance.set(Calendar.MONTH, i);
            instance.set(Calendar.DAY_OF_MONTH, 1);
            int num = instance.getActualMaximum(Calendar.DAY_OF_MONTH);
            day_num[i] = num;
            totalDay += num;
        }

        BLLog.i("BLEnergy totalDay", totalDay + "");

        for (String did : list) {
            BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
            if (deviceInfo == null) {
                continue;
            }

            QueryDevPowerResult queryDevPowerResult = queryDevPowerByCloud(
                    BLApiUrls.ENERGY_DEVICE_STATS(), PARAM_ELEC, deviceInfo,
                    startTime, endTime, timePoints, QueryDevPowerResult.class);
            if (queryDevPowerResult != null && queryDevPowerResult.getStatus() == 0) {
                List<QueryDevPowerResult.DevPowrInfo> table = queryDevPowerResult.getTable();
                if (table != null) {
                    for (QueryDevPowerResult.DevPowrInfo devPowrInfo : table) {
                        HashMap<String, Float> paserValue = parseValue(devPowrInfo.getValues(), PARAM_ELEC);
                        // The month loop above moved the calendar, so it is reset to the last day
                        // of the previous year. Adding a day then makes entry 0 the first day of
                        // the requested year.
                        instance.set(Calendar.YEAR, year - 1);
                        instance.set(Calendar.MONTH, 11);
                        instance.set(Calendar.DAY_OF_MONTH, 31);
                        ElecInfo[] paserCloudElecData = paserCloudElecData(
                                instance.getTimeInMillis() + 24 * 3600 * 1000, paserValue, totalDay);
                        // Daily entries are summed per month in order. With a 31-day first month,
                        // indexes 0 to 30 make entry 0 and the second month starts at index 31.
                        ElecInfo[] elecInfos = new ElecInfo[12];
                        int elecIndex = 0;
                        for (int i = 0; i < day_num.length; i++) {
                            int dayCount = day_num[i];
                            float low = 0, peak = 0;
                            for (int j = 0; j < dayCount; j++) {
                                low += paserCloudElecData[elecIndex + j].getLow();
                                peak += paserCloudElecData[elecIndex + j].getPeak();
                            }
                            elecIndex += dayCount;
                            ElecInfo elecInfo = new ElecInfo();
                            elecInfo.setLow(low);
                            elecInfo.setPeak(peak);
                            elecInfo.setTotal(low + peak);
                            elecInfos[i] = elecInfo;
                        }

                        DevElecInfo devElecInfo = new DevElecInfo();
                        devElecInfo.setDid(did);
                        devElecInfo.setElecInfos(elecInfos);

                        resultList.add(devElecInfo);
                    }
                }
            }
        }

        return resultList;
    }

    /**
     * 云端获取电量接口
     *
     * @param url        地址格式，%s 处填入设备PID (BLApiUrls)
     * @param paramTpe
     * @param deviceInfo
     * @param startTime
     * @param endTime
     * @param timeFilter
     * @param clazz
     */
    private <T> T queryDevPowerByCloud(String url, String paramTpe, BLDeviceInfo deviceInfo, String startTime,
            String endTime, List<String> timeFilter, Class<T> clazz) {
        // Builds the request for one device: the credentials, a one-element device array holding
        // the did, the window, the requested parameter and the time filter, and a fixed report
        // name.
        try {
            JSONObject paramJson = new JSONObject();

            //构造参数
            String licenseId = BLLet.getLicenseId();

            JSONObject credentials = new JSONObject();
            // The AppContents user info must be present; its user id and session go into both the
            // body and the header.
            credentials.put("userid", AppContents.getUserInfo().getUserId());
            credentials.put("loginsession", AppContents.getUserInfo().getSession());
            credentials.put("licenseid", licenseId);

            JSONArray device = new JSONArray();
            JSONObject devJson = new JSONObject();

            devJson.put("did", deviceInfo.getDid());
            devJson.put("start", startTime);
            devJson.put("end", endTime);

            JSONArray params = new JSONArray();
            params.put(paramTpe);

            devJson.put("params", params);

            //timefilter
            JSONObject timeJson = new JSONObject();

            // With no filter the timefilter key is still sent, holding an empty object. With a
            // filter, the time points are sent along with fixed left and right offsets.
            if (timeFilter != null) {
                JSONArray timePoint = new JSONArray();
                for (String time : timeFilter) {
                    timePoint.put(time);
                }
                timeJson.put("timepoint", timePoint);
                timeJson.put("loffset", "29m");
                timeJson.put("roffset", "30m");
            }

            devJson.put("timefilter", timeJson);

            device.put(devJson);

            //封装总json
            paramJson.put("credentials", credentials);
            paramJson.put("report", "fw_spminielec_v1");
            paramJson.put("device", device);

            String requestStr = paramJson.toString();

            // Only the device part is logged, so the credentials in the full body do not appear in
            // the log.
            BLLog.i("BLEnergy requestStr", devJson.toString());

            //header
            UserHeadParam userHeadParam = new UserHeadParam();
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());

            BLHttpPostAccessor acccessor = new BLHttpPostAccessor(mContext);
            // Error toasts are turned off, and the callers check for a null reply or a non-zero
            // status instead.
            acccessor.setToastError(false);//关闭异常提示
            String pid = deviceInfo.getPid();
            // url must contain one %s, which is filled with the device pid.
            return acccessor.execute(String.format(url, pid), userHeadParam, requestStr, clazz);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only after a JSONException; callers treat this null the same as a failed
        // request.
        return null;
    }

    /**
     * 解析QueryDevPowerResult
     */
    private HashMap<String, Float> parseValue(List<com.alibaba.fastjson.JSONObject> list, String key) {
        // Maps each occurtime string to the float stored under key. A null list gives an empty
        // map, and a repeated occurtime keeps the last value.
        HashMap<String, Float> pwrMap = new HashMap<>();
        if (list == null) {
            return pwrMap;
        }
        for (com.alibaba.fastjson.JSONObject object : list) {
            String occurtime = object.getString("occurtime");
            float pwr = object.getFloatValue(key);
            pwrMap.put(occurtime, pwr);
        }

        return pwrMap;
    }

    /**
     * 处理数据，方便数据使用
     */
    private ElecInfo[] paserCloudElecData(long startTime, HashMap<String, Float> map, int lengthData) {
        // Turns the readings at the two low times into low and peak amounts for each day, starting
        // with the day of startTime. With the default 22:00–08:00 window, day i's low is its 08:00
        // reading minus the 22:00 reading of day i−1, and its peak is its 22:00 reading minus its
        // 08:00 reading.
        ElecInfo[] elecs = new ElecInfo[lengthData];

        // clearUpData returns the same map object with its gaps filled.
        HashMap<String, Float> tmpMap = clearUpData(startTime, map, lengthData);

        String startTimeString = mLowStartTime;
        String endTimeString = mLowEndTime;

        // Today's date only anchors a comparison of the two times of day.
        Date date = new Date();
        String lowTime = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                date.getMonth() + 1, date.getDate(), startTimeString);
        String endTime = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                date.getMonth() + 1, date.getDate(), endTimeString);

        long startLong = BLDateUtils.dateToMillis(DATA_FROMAT, lowTime);
        long endLong = BLDateUtils.dateToMillis(DATA_FROMAT, endTime);

        // When the low window lies within one day, such as 01:00–07:00, start is earlier than end,
        // so the key times swap. Each day is then split at the two times in clock order.
        if (startLong < endLong) {
            startTimeString = mLowEndTime;
            endTimeString = mLowStartTime;
        }

        long dateToMillis = BLDateUtils.dateToMillis(DATA_FROMAT, String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                date.getMonth() + 1, date.getDate(), mLowStartTime));
        long dateToMillis1 = BLDateUtils.dateToMillis(DATA_FROMAT, String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                date.getMonth() + 1, date.getDate(), mLowEndTime));
        // Same comparison as above. When it is true, the two differences below come out as peak
        // and then low, so they are exchanged at the end of each day.
        boolean swap = dateToMillis < dateToMillis1;
        // Last known reading, carried forward for any key still missing after gap filling. It
        // starts at 0, so a device with no readings gets zeros.
        float preEnd = 0;

        for (int i = 0; i < lengthData; i++) {
            // Day i−1 supplies the opening reading, which is why each cloud query starts one day
            // before the first day shown.
            date.setTime(startTime + 24 * 3600 * 1000L * (i - 1));
            String lowTime1 = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                    date.getMonth() + 1, date.getDate(), startTimeString);
            date.setTime(startTime + 24 * 3600 * 1000L * i);
            String endTime1 = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                    date.getMonth() + 1, date.getDate(), endTimeString);
            String nextDayLowTime = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                    date.getMonth() + 1, date.getDate(), startTimeString);

            Float firstValue = tmpMap.get(lowTime1);
            Float endValue = tmpMap.get(endTime1);
            Float nextDayValue = tmpMap.get(nextDayLowTime);


            // A missing reading takes the latest earlier one, making its difference 0. With 100 at
            // the opening, nothing at 08:00 and 110 at 22:00, low is 0 and peak is 10.
            if (firstValue != null) {
                preEnd = firstValue;
            } else {
                firstValue = preEnd;
            }

            if (endValue != null) {
                preEnd = endValue;
            } else {
                endValue = preEnd;
            }

            if (nextDayValue != null) {
                preEnd = nextDayValue;
            } else {
                nextDayValue = preEnd;
            }

            // With the defaults, readings of 100 at 22:00 the day before, 103 at 08:00 and 110 at
            // 22:00 give low 3, peak 7 and total 10. A negative difference is clamped to 0.
            float lowValue;
            float peakValue;

            if (firstValue != null) {
                lowValue = endValue - firstValue;
                lowValue = lowValue >= 0 ? lowValue : 0;
            } else {
                lowValue = endValue;
            }

            if (endValue != null) {
                peakValue = nextDayValue - endValue;
                peakValue = peakValue >= 0 ? peakValue : 0;
            } else {
                peakValue = nextDayValue;
            }

            // For a window such as 01:00–07:00, the first difference runs from 07:00 the day
            // before to 01:00 and is peak, while the second runs from 01:00 to 07:00 and is low,
            // so the two are exchanged.
            if (swap) {
                float tmp = lowValue;
                lowValue = peakValue;
                peakValue = tmp;
            }

            float total = lowValue + peakValue;

            ElecInfo elecInfo = new ElecInfo();
            elecInfo.setPeak(peakValue);
            elecInfo.setLow(lowValue);
            elecInfo.setTotal(total);

            elecs[i] = elecInfo;
        }

        return elecs;
    }

    /**
     * 清理数据：缺失的时间点按前后读数线性补齐
     */
    private HashMap<String, Float> clearUpData(long startTime, HashMap<String, Float> map, int lengthData) {
        // Fills missing readings at the two daily times, visiting them in clock order from the day
        // before startTime through the last day, and writes the filled values into the given map.
        String startTimeString = mLowStartTime;
        String endTimeString = mLowEndTime;

        Date date = new Date();
        String lowTime = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                date.getMonth() + 1, date.getDate(), startTimeString);
        String endTime = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                date.getMonth() + 1, date.getDate(), endTimeString);

        long startLong = BLDateUtils.dateToMillis(DATA_FROMAT, lowTime);
        long endLong = BLDateUtils.dateToMillis(DATA_FROMAT, endTime);

        // Same ordering swap as in paserCloudElecData, so the earlier time of each day is visited
        // first.
        if (startLong < endLong) {
            startTimeString = mLowEndTime;
            endTimeString = mLowStartTime;
        }

        // Keys seen without a reading since the last known reading.
        List<String> nullKey = new ArrayList<>();
        float preValue = 0;
        // Starting at −1 covers the extra day fetched before the first day.
        for (int i = -1; i < lengthData; i++) {
            date.setTime(startTime + 24 * 3600 * 1000L * i);
            String endTime1 = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                    date.getMonth() + 1, date.getDate(), endTimeString);
            String startTime1 = String.format("%04d-%02d-%02d_%s", date.getYear() + 1900,
                    date.getMonth() + 1, date.getDate(), startTimeString);

            Float endValue = map.get(endTime1);
            Float startValue = map.get(startTime1);

            // A present reading closes the gap: the pending keys and this key are spread evenly
            // from the previous reading up to this one. With a previous reading of 100, two gaps
            // and then 106, the step is 2 and the keys become 102, 104 and 106.
            if (endValue != null) {
                if (!nullKey.isEmpty()) {
                    nullKey.add(endTime1);
                    // When there is no earlier reading (preValue still 0, or an actual reading of
                    // 0), the step is 0 and every pending key gets this reading, so leading gaps
                    // are filled flat.
                    float avg = (preValue == 0) ? 0 : (endValue - preValue) / nullKey.size();
                    if (preValue == 0) {
                        preValue = endValue;
                    }

                    int add = 1;
                    for (String key : nullKey) {
                        map.put(key, preValue + avg * add++);
                    }
                    nullKey.clear();
                }
                // The stored value, whether filled or original, becomes the base for the next gap.
                preValue = map.get(endTime1);
            } else {
                // Gaps after the last reading stay missing here and fall back to the carried value
                // in paserCloudElecData.
                nullKey.add(endTime1);
            }

            // The second time of the day is handled the same way as the first.
            if (startValue != null) {
                if (!nullKey.isEmpty()) {
                    nullKey.add(startTime1);
                    float avg = (preValue == 0) ? 0 : (startValue - preValue) / nullKey.size();
                    if (preValue == 0) {
                        preValue = startValue;
                    }

                    int add = 1;
                    for (String key : nullKey) {
                        map.put(key, preValue + avg * add++);
                    }
                    nullKey.clear();
                }
                preValue = map.get(startTime1);
            } else {
                nullKey.add(startTime1);
            }
        }

        return map;
    }
}
