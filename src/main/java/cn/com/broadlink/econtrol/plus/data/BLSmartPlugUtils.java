/*
 * Wraps each smart plug query or setting as one round trip. A method builds a BLStdControlParam
 * through BLDevCtrDataUtils, passes it with the device id to
 * BLEcontrolDeviceControlImpl.spControl, and returns that result. Reads pass a status key such as
 * "tmrtsk" or "daypower". Writes let BLDevCtrDataUtils encode the given task or standby data. No
 * state is kept between calls, and only getPwrInfo decodes the reply itself.
 */
package cn.com.broadlink.econtrol.plus.data;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLEcontrolDeviceControlImpl;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPCycleTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPRandTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPTimerTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLStandbyInfo;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.List;

public class BLSmartPlugUtils {

    /**
     * Takes a raw device id instead of a BLDeviceInfo. It returns null when spControl returned
     * null or the result did not succeed. Callers must check for null before unboxing, since
     * unboxing null throws NullPointerException.
     */
    public static Integer getPwrInfo(String did) {
        BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("pwr");
        BLStdControlResult result = BLEcontrolDeviceControlImpl.spControl(did, param);
        if (result != null && result.succeed()) {
            return BLDevCtrDataUtils.pwrParse(result.getData());
        }

        return null;
    }

    /**
     * The BLDeviceInfo-taking methods read only getDid(). A null deviceInfo throws
     * NullPointerException after the param is built but before spControl is called.
     */
    public static BLStdControlResult getTimeTask(BLDeviceInfo deviceInfo) {
        BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("tmrtsk");
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }

    /**
     * The whole timer list goes to timerTaskSet in one request. The result is typed as
     * BLBaseResult, so reading the reply data needs the matching get method.
     */
    public static BLBaseResult setTimeTask(BLDeviceInfo deviceInfo, List<BLSPTimerTaskInfo> data) {
        BLStdControlParam param = BLDevCtrDataUtils.timerTaskSet(data);
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }

    public static BLStdControlResult getPeriodTask(BLDeviceInfo deviceInfo) {
        BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("pertsk");
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }

    public static BLBaseResult setPeriodTask(BLDeviceInfo deviceInfo, List<BLSPPeriodTaskInfo> data) {
        BLStdControlParam param = BLDevCtrDataUtils.periodTaskSet(data);
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }

    public static BLStdControlResult getRandTask(BLDeviceInfo deviceInfo) {
        BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("randtsk");
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }

    /**
     * Random and cycle tasks take a single info object, unlike timer and period tasks, which take
     * a list.
     */
    public static BLBaseResult setRandTask(BLDeviceInfo deviceInfo, BLSPRandTaskInfo data) {
        BLStdControlParam param = BLDevCtrDataUtils.randTaskSet(data);
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }

    public static BLStdControlResult getCycleTask(BLDeviceInfo deviceInfo) {
        BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("cyctsk");
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }

    public static BLBaseResult setCycleTask(BLDeviceInfo deviceInfo, BLSPCycleTaskInfo data) {
        BLStdControlParam param = BLDevCtrDataUtils.cycleTaskSet(data);
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }

    public static BLStdControlResult getDayPwr(BLDeviceInfo deviceInfo) {
        BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("daypower");
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }

    /**
     * Unlike the status-key reads, the week, month and year queries build their param with
     * dedicated builders. Those builders receive the index, year or month, and their range is left
     * to BLDevCtrDataUtils.
     */
    public static BLStdControlResult getWeekPwr(BLDeviceInfo deviceInfo, int index) {
        BLStdControlParam param = BLDevCtrDataUtils.getDevWeekPwr(index);
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }

    public static BLStdControlResult getMonthPwr(BLDeviceInfo deviceInfo, int year, int month) {
        BLStdControlParam param = BLDevCtrDataUtils.getDevMonthPwr(year, month);
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }

    public static BLStdControlResult getYearPwr(BLDeviceInfo deviceInfo, int year) {
        BLStdControlParam param = BLDevCtrDataUtils.getDevYearPwr(year);
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }

    public static BLStdControlResult getStandbyPwr(BLDeviceInfo deviceInfo) {
        BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("standbypower");
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }

    /**
     * Returns BLStdControlResult, unlike the task setters, which return BLBaseResult.
     */
    public static BLStdControlResult setStandbyPwr(BLDeviceInfo deviceInfo, BLStandbyInfo data) {
        BLStdControlParam param = BLDevCtrDataUtils.setDevStandbyPwr(data);
        return BLEcontrolDeviceControlImpl.spControl(deviceInfo.getDid(), param);
    }
}
