/*
 * Runs on an AsyncTask background thread to fetch one device's time difference from
 * BLDevServerTimerPresenter and store it on that BLDeviceInfo. Only the first argument is used,
 * null or empty input does nothing, and no result is passed back to the UI thread.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLDevServerTimerPresenter;

public class BLQueryDeviceTimeDiffTask extends AsyncTask<BLDeviceInfo, Void, Void> {

    @Override
    protected Void doInBackground(BLDeviceInfo... blDeviceInfos) {
        BLDeviceInfo deviceInfo = null;
        if (blDeviceInfos != null && blDeviceInfos.length > 0 && blDeviceInfos[0] != null) {
            deviceInfo = blDeviceInfos[0];
            long time = BLDevServerTimerPresenter.getDevTimeDiff(deviceInfo.getDid());
            deviceInfo.setTimeDiff(time);
        }
        return null;
    }
}
