/*
 * Finds how far a device's clock is from the phone's clock in milliseconds, and caches the first
 * answer found for each did in a static map. The device time is queried up to three times. A
 * failed attempt is skipped, and 0 is returned without caching, so a later call queries again.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLDeviceTimeResult;

import java.util.Date;
import java.util.HashMap;

public class BLDevServerTimerPresenter {

    private static HashMap<String, Long> timerDiffMap = new HashMap<>();

    public static long getDevTimeDiff(String did) {
        if (timerDiffMap.containsKey(did)) {
            return timerDiffMap.get(did);
        }
        for (int i = 0; i < 3; i++) {
            BLDeviceTimeResult timeResult = BLLet.Controller.queryDeviceTime(did);
            if (timeResult != null && timeResult.succeed() && timeResult.getTime() != null) {
                try {
                    String[] timeSplit = timeResult.getTime().split("-");
                    // Only the second and third "-" separated parts of the time string are parsed,
                    // in the form yyyyMMdd-HHmmss. A parse error throws and counts as a failed
                    // attempt.
                    Date nowDevTime = BLDateUtils.strToDate(timeSplit[1] + "-" + timeSplit[2], "yyyyMMdd-HHmmss");
                    if (nowDevTime != null) {
                        // Truncated to whole seconds. For a negative gap one second is added
                        // first, so -2500 ms becomes -1000 and not -2000. The device's difftime is
                        // then added, scaled by 1000.
                        long timeDiff = ((nowDevTime.getTime() - System.currentTimeMillis()) / 1000) * 1000;
                        if (timeDiff < 0) {
                            timeDiff = ((nowDevTime.getTime() - System.currentTimeMillis() + 1000) / 1000) * 1000;
                        }
                        timeDiff += timeResult.getDifftime() * 1000;
                        timerDiffMap.put(did, timeDiff);
                        return timeDiff;
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        return 0;
    }
}
