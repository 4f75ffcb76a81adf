/*
 * Wraps remote-control timer operations on a device as RxJava Observables built with fromCallable,
 * so nothing is sent to the device until something subscribes. Each operation builds a control
 * parameter with BLDevCtrDataUtils and sends it with BLLetWrapperUtil.dnaCtrl. It makes up to
 * three attempts and stops at the first result whose succeed() is true. Modifying a timer is a
 * delete followed by an add, both run with blockingSingle on the subscribing thread. Listing
 * timers also splits sleep timers from ordinary ones and deletes sleep timers that do not form a
 * complete curve.
 */
package cn.com.broadlink.econtrol.plus.common.rm;

import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmQueryTimeListResult;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmSetPeriodTaskInfo;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class RmTimerUtils {

    /**
     * Lazily created single instance; the class keeps no other state.
     */
    private static RmTimerUtils mInstance;

    private RmTimerUtils() {

    }

    /**
     * The first null check skips locking once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static RmTimerUtils getInstance() {
        if (mInstance == null) {
            synchronized (RmTimerUtils.class) {
                if (mInstance == null) {
                    mInstance = new RmTimerUtils();
                }
            }
        }
        return mInstance;
    }

    /**
     * The add runs only when the delete result is non-null and succeeded; otherwise the failed
     * delete result is returned unchanged.
     */
    public Observable<BLStdControlResult> modfiyTimer(final BLDeviceInfo deviceInfo,
            final BLRmPeriodTaskInfo periodTaskInfo) {
        return Observable.fromCallable(new Callable<BLStdControlResult>() {
            @Override
            public BLStdControlResult call() throws Exception {
                // blockingSingle waits on the current thread, so the delete has finished before
                // the add is sent.
                BLStdControlResult result = deleteTimer(deviceInfo, periodTaskInfo).blockingSingle();
                if (null != result && result.succeed()) {
                    result = addTimer(deviceInfo, periodTaskInfo).blockingSingle();
                }

                return result;
            }
        });
    }

    public Observable<BLStdControlResult> addTimer(final BLDeviceInfo deviceInfo,
            final BLRmSetPeriodTaskInfo periodTaskInfo) {
        return Observable.fromCallable(new Callable<BLStdControlResult>() {
            @Override
            public BLStdControlResult call() throws Exception {
                // The parameter is built once and reused for every attempt.
                BLStdControlParam param = BLDevCtrDataUtils.rmPeriodTaskSet(periodTaskInfo);
                // retry up to 3 times
                for (int i = 0; i < 3; i++) {
                    // A null result, or one whose succeed() is false, moves on to the next
                    // attempt; after the third failure the callable returns null.
                    BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(null, deviceInfo.getDid(), null, param);
                    if (null != result && result.succeed()) {
                        return result;
                    }
                }
                return null;
            }
        });
    }

    /**
     * The query, and any cleanup deletes it performs, run only when the Observable is subscribed.
     */
    public Observable<BLRmQueryTimeListResult> timerList(final BLDeviceInfo deviceInfo) {
        return Observable.fromCallable(new Callable<BLRmQueryTimeListResult>() {
            @Override
            public BLRmQueryTimeListResult call() throws Exception {
                return queryTimerList(deviceInfo);
            }
        });
    }

    /**
     * Wraps the single timer in a one-element list so it goes through the same per-timer retry
     * loop as a batch delete.
     */
    public Observable<BLStdControlResult> deleteTimer(final BLDeviceInfo deviceInfo,
            final BLRmPeriodTaskInfo periodTaskInfo) {
        List<BLRmPeriodTaskInfo> list = new ArrayList<BLRmPeriodTaskInfo>();
        list.add(periodTaskInfo);
        return deleteTimerList(deviceInfo, list);
    }

    /**
     * result is overwritten on every attempt, so the returned value reflects only the last timer's
     * final attempt. For example, if the first timer fails three times and the second succeeds, a
     * success is returned. An empty list leaves result null.
     */
    public Observable<BLStdControlResult> deleteTimerList(final BLDeviceInfo deviceInfo,
            final List<BLRmPeriodTaskInfo> timerList) {
        return Observable.fromCallable(new Callable<BLStdControlResult>() {
            @Override
            public BLStdControlResult call() throws Exception {
                BLStdControlResult result = null;
                for (BLRmPeriodTaskInfo info : timerList) {
                    // retry up to 3 times
                    for (int i = 0; i < 3; i++) {
                        // The delete parameter is rebuilt from the timer's index on every attempt.
                        BLStdControlParam param = BLDevCtrDataUtils.rmTimerTaskDel(info.getIndex());
                        result = BLLetWrapperUtil.dnaCtrl(null, deviceInfo.getDid(), null, param);
                        if (null != result && result.succeed()) {
                            break;
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Queries the "rmtimer" status up to three times. If every attempt returns null, null is
     * returned. A non-null but failed result gives an object that carries only its status and no
     * timer lists.
     */
    private BLRmQueryTimeListResult queryTimerList(final BLDeviceInfo deviceInfo) {

        BLStdControlResult result = null;
        BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("rmtimer");
        for (int i = 0; i < 3; i++) {
            result = BLLetWrapperUtil.dnaCtrl(null, deviceInfo.getDid(), null, param);
            if (null != result && result.succeed()) {
                break;
            }
        }

        BLRmQueryTimeListResult queryResult = null;
        if (result != null) {
            queryResult = new BLRmQueryTimeListResult();
            queryResult.setStatus(result.getStatus());
        }

        // Only a successful query is parsed; sleep timers are filtered out of the parsed list
        // before ordinary timers are reported.
        if (result != null && result.succeed()) {
            List<BLRmPeriodTaskInfo> list = BLDevCtrDataUtils.rmPeriodTaskParse(result.getData());
            List<BLRmPeriodTaskInfo> sleepTimers = RMSleepCurveTool.filterSleepTimer(list);
            if (sleepTimers.size() != 0) {
                // If the sleep timers, checked with the device's time difference, do not form a
                // complete curve, each one is deleted once, without retry, and the delete results
                // are ignored.
                if (RMSleepCurveTool.parseToSleepCurveIfComplete(sleepTimers, deviceInfo.getTimeDiff()) == null) {
                    // remove uncomplete sleep timer
                    for (BLRmPeriodTaskInfo periodTask : sleepTimers) {
                        BLStdControlParam deleteParam = BLDevCtrDataUtils
                                .rmTimerTaskDel(periodTask.getIndex());
                        BLLetWrapperUtil.dnaCtrl(null, deviceInfo.getDid(), null, deleteParam);
                    }
                } else {
                    // queryResult cannot be null here, because it was created whenever result was
                    // non-null.
                    queryResult.setSleepTimerList(sleepTimers);
                }
            }

            // normal timers
            list.removeAll(sleepTimers);

            // Sleep timers were removed from list just above, so the timer list holds only
            // ordinary timers whether the sleep set was complete or not.
            queryResult.setTimerList(list);
        }
        return queryResult;
    }

}
