/*
 * Reads the "envtemp" status of one device in the background and reports through
 * RMDevStatusListener, with startQuery before the work and endQuery with the outcome on the main
 * thread.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.os.AsyncTask;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.mvp.model.RMDevStatusModel;
import cn.com.broadlink.econtrol.plus.mvp.view.RMDevStatusListener;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

public class RMDevStatusQueryPresenter implements RMDevStatusModel {

    private RMDevStatusListener mRMDevStatusListener;

    public RMDevStatusQueryPresenter(RMDevStatusListener rmDevStatusListener) {
        mRMDevStatusListener = rmDevStatusListener;
    }

    @Override
    public void queryDevStatus(String did) {
        new QueryRmTempTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, did);
    }

    private class QueryRmTempTask extends AsyncTask<String, Void, BLStdControlResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mRMDevStatusListener != null) {
                mRMDevStatusListener.startQuery();
            }
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            // Up to 10 back-to-back attempts with no delay between them; the first succeeding
            // response returns at once, otherwise the last one is returned, e.g. ten failures pass
            // the tenth failure on.
            int count = 10;
            BLStdControlResult response = null;
            for (int i = 0; i < count; i++) {
                response = BLLetWrapperUtil.dnaCtrl(null, params[0], null, BLDevCtrDataUtils.getDevStatus("envtemp"));
                if (response != null && response.succeed()) {
                    return response;
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(BLStdControlResult response) {
            super.onPostExecute(response);
            // The response may be null or failed, so the listener must check it before reading
            // status data.
            if (mRMDevStatusListener != null) {
                mRMDevStatusListener.endQuery(response);
            }
        }
    }
}
