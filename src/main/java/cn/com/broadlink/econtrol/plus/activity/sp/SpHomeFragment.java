/*
 * Shows a device's switch state as a toggle button and, when the device supports statistics, its
 * current power and the month's consumption and cost. onResume starts two 3-second java.util.Timer
 * polls on background threads. One reads the switch state. The other reads current power and
 * fetches month data until a month query succeeds. onPause cancels both. A click runs
 * SwtichControlTask to send the opposite state, and mInSwitchControl with mSwitchControlCount stop
 * polls that overlap a command from overwriting the button. Cloud peak/valley settings feed the
 * energy model's low-time window and the cost sum.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLEcontrolDeviceControlImpl;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLRateAndFeedbackUnit;
import cn.com.broadlink.econtrol.plus.common.app.PeakTimeQueryTask;
import cn.com.broadlink.econtrol.plus.data.BLDevInterfacer;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.data.DevElecInfo;
import cn.com.broadlink.econtrol.plus.http.data.UserPeakTimeInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SpHomeFragment extends BaseFragment {

    /**
     * Host activity, cast once in setContentView; supplies mDeviceInfo, mGuidList and
     * mEnergyConsumptionModel to every query here.
     */
    private SpMainActivity  mActivity;

    private Button          mSwitchButton;

    private TextView        mCurPwrView;

    private TextView        mMonthPwrView;

    private TextView        mPriceView;

    /**
     * Last known state: 1 draws the on background, any other value draws off.
     */
    private int             mSwitchStatus;

    /**
     * Non-null means the poll is running; the start methods check this so repeated onResume calls
     * never stack a second timer.
     */
    private Timer           mSwitchStateTimer;

    private Timer           mCurPwrTimer;

    /**
     * True from SwtichControlTask.onPreExecute until its onPostExecute; while set, state polls
     * skip the query and drop any result they already hold.
     */
    private boolean         mInSwitchControl      = false;

    /**
     * Raised once when a command starts and once when it ends, so a poll can tell it overlapped
     * one: a poll that reads 4, while a click raises it to 5 and completion to 6, discards its
     * result.
     */
    private volatile int    mSwitchControlCount   = 0;

    /**
     * Once true, no further month queries run while this fragment instance lives.
     */
    private boolean         mInQueryMonthPwrSuccess = false;

    /**
     * Set while a month query is in flight, so the 3-second timer never starts a second one.
     */
    private boolean         mInQueryMonthPwr      = false;

    /**
     * Cached month data, reused by initMonthPwrView when peak prices are refreshed from the cloud.
     */
    private DevElecInfo     mDevElecInfo;

    private TextView        mCurrencyCodeView;

    private LinearLayout    mPowerLayout;

    /**
     * Dialog of the latest switch command, kept in a field so onDestroy can dismiss it.
     */
    private BLProgressDialog mProgressDialog;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_home_layout, container, false);
        // mActivity must be set and the views found before initView, which reads mDeviceInfo and
        // sets view text.
        mActivity = (SpMainActivity) getActivity();

        findView(rootView);
        setListener();
        initView();
        initData();

        return rootView;
    }

    private void findView(View rootView) {

        mSwitchButton = (Button) rootView.findViewById(R.id.btn_switch);
        mCurPwrView = (TextView) rootView.findViewById(R.id.cyr_pwr_textview);
        mMonthPwrView = (TextView) rootView.findViewById(R.id.week_pwr_view);
        mPriceView = (TextView) rootView.findViewById(R.id.price_view);
        mCurrencyCodeView = (TextView) rootView.findViewById(R.id.currency_code_view);
        mPowerLayout = (LinearLayout) rootView.findViewById(R.id.power_layout);
    }

    private void setListener() {
        mSwitchButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The argument 1 is ignored by doInBackground.
                new SwtichControlTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, 1);
            }
        });
    }

    private void initData() {
        UserPeakTimeInfo peakTimeInfo = AppContents.getSettingInfo().getPeakTimeInfo();
        if (peakTimeInfo != null && peakTimeInfo.getPvetime() != null) {
            // Only a value that splits into exactly two parts sets the low time: "a-b" works,
            // while "a-b-c" gives three parts and "a-" gives one, since split drops trailing empty
            // strings, and both are ignored.
            String[] peakTime = peakTimeInfo.getPvetime().split("-");
            if (peakTime != null && peakTime.length == 2) {
                mActivity.mEnergyConsumptionModel.setLowTime(peakTime[0], peakTime[1]);
            }
        }
    }

    private void initView() {

        try {
            // Currency.getInstance throws IllegalArgumentException when the locale's country has
            // no ISO currency, for example a language-only locale, so the code label is left
            // blank.
            Currency currency = Currency.getInstance(Locale.getDefault());
            mCurrencyCodeView.setText(currency.getCurrencyCode());
        } catch (IllegalArgumentException e) {
            mCurrencyCodeView.setText("");
        }

        // Only the first suid's interface list decides; with no profile the layout keeps its
        // inflated visibility and no peak data is fetched.
        BLDevProfileInfo devPro = BLProfileTools.queryProfileInfoByPid(mActivity.mDeviceInfo.getPid());
        if (devPro != null) {
            if (BLDevInterfacer.supportStatistics(devPro.getSuids().get(0).getIntfsList())) {
                // 更新最近的峰谷时间数据
                queryCloudPeakInfo();
                mPowerLayout.setVisibility(View.VISIBLE);
            } else {
                mPowerLayout.setVisibility(View.GONE);
            }
        }
    }

    private void refreshView() {

        // While a command is in flight the background is left alone, so a stale state cannot flash
        // on the button.
        if (!mInSwitchControl) {
            if (mSwitchStatus == 1) {
                mSwitchButton.setBackgroundResource(R.drawable.more_on_btn);
            } else {
                mSwitchButton.setBackgroundResource(R.drawable.btn_switch_off);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopQueryStatusTimer();
        stopQueryPwrStatusTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A switch command still running when the host finishes leaves its dialog shown.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Switch polling always runs, but power polling is gated on mGuidList, not on the profile
        // checked in initView.
        startQueryStateTimer();
        //判断是否支持电量查询，如果支持本地 , 那么开启查询电量定时器
        if (BLDevInterfacer.supportStatistics(mActivity.mGuidList)){

            startQueryPwrStateTimer();
        }
    }

    private void startQueryStateTimer() {
        if (mSwitchStateTimer == null) {
            mSwitchStateTimer = new Timer();
            mSwitchStateTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // The catch keeps an exception from escaping run, since an uncaught exception
                    // ends a java.util.Timer's thread and every later tick.
                    if (!mInSwitchControl) {
                        try {
                            queryDeviceSwitchState();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 0, 3 * 1000);
        }
    }

    private void stopQueryStatusTimer() {
        if (mSwitchStateTimer != null) {
            mSwitchStateTimer.cancel();
            mSwitchStateTimer = null;
        }
    }

    private void startQueryPwrStateTimer() {
        if (mCurPwrTimer == null) {
            mCurPwrTimer = new Timer();
            mCurPwrTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    try {

                        // Month data is fetched only until it succeeds and never while a query
                        // runs, while current power is read on every tick.
                        if(!mInQueryMonthPwrSuccess && !mInQueryMonthPwr){

                            queryDeviceMonthPwr();
                        }

                        queryDeviceCurPwr();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 3 * 1000);
        }
    }

    private void stopQueryPwrStatusTimer() {
        if (mCurPwrTimer != null) {
            mCurPwrTimer.cancel();
            mCurPwrTimer = null;
        }
    }

    private void queryDeviceMonthPwr() {

        if (mActivity != null && mActivity.mDeviceInfo == null) {

            return;
        }

        new QueryDeviceMonthPwrTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }
    /**
     * 通过云端查询最新峰谷数据
     */
    private void queryCloudPeakInfo() {
        // On success the low-time window is reapplied and the cost recomputed from the cached
        // month data.
        PeakTimeQueryTask peakTimeQueryTask = new PeakTimeQueryTask(getActivity());
        peakTimeQueryTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        peakTimeQueryTask.setGetPeakListener(new PeakTimeQueryTask.GetPeakListener() {
            @Override
            public void success() {
                initData();
                initMonthPwrView();
            }
        });
    }


    private void initMonthPwrView() {

        // Nothing to draw until the first successful month query.
        if (mDevElecInfo == null) {

            return;
        }

        UserPeakTimeInfo peakTimeInfo = AppContents.getSettingInfo().getPeakTimeInfo();

        float total = 0;
        float price = 0;
        // Example: totals 1.2 and 3.456 sum to 4.656; with peak 2, low 1, peak price 0.5 and
        // valley price 0.3, one entry adds 2×0.5 + 1×0.3 = 1.3 to the cost. Without peak settings
        // the cost stays 0.
        for (DevElecInfo.ElecInfo elecInfo : mDevElecInfo.getElecInfos()) {
            total = total + elecInfo.getTotal();

            if (null!=peakTimeInfo) {

                price = price + elecInfo.getPeak() * peakTimeInfo.getPeakprice() + elecInfo.getLow()
                        * peakTimeInfo.getValleyprice();
            }
        }
        // Rounds to two decimals: 4.656×100 = 465.6 rounds to 466, then 466/100.0 = 4.66.
        mMonthPwrView.setText(String.valueOf((float)(Math.round(total*100)/100.0)));
        mPriceView.setText(String.valueOf((float)(Math.round(price*100)/100.0)));

    }

    private void queryDeviceCurPwr() throws Exception {
        if (mActivity != null && mActivity.mDeviceInfo == null) {
            return;
        }
        // Blocking query on the timer thread; a null reading leaves the last text, and the view is
        // updated only on the UI thread.
        final Float pwr = mActivity.mEnergyConsumptionModel.queryCurPwr(mActivity.mDeviceInfo);
        if (pwr != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCurPwrView.setText(String.valueOf((float)(Math.round(pwr.floatValue()*100)/100.0)));
                }
            });
        }
    }

    private void queryDeviceSwitchState() throws Exception {

        if (mActivity != null && mActivity.mDeviceInfo == null) {

            return;
        }

        // Snapshot taken before the blocking device call so the UI-thread check can see whether a
        // command started or ended meanwhile.
        final int controlCount = mSwitchControlCount;
        BLStdControlParam standardControlParams = BLDevCtrDataUtils.getDevStatus("pwr");
        BLStdControlResult result = BLEcontrolDeviceControlImpl.spControl(mActivity.mDeviceInfo.getDid(),
                standardControlParams);

        if (null != result && result.succeed()) {
            final int switchStatus = BLDevCtrDataUtils.pwrParse(result.getData());
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // Dropped if a command is running or the count moved since the snapshot.
                    if (mInSwitchControl || controlCount != mSwitchControlCount) {
                        return;
                    }
                    mSwitchStatus = switchStatus;
                    refreshView();
                }
            });
        }
    }

    private class SwtichControlTask extends AsyncTask<Integer, Void, BLStdControlResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The increment makes any poll already waiting on the device discard its result.
            mSwitchControlCount++;
            mInSwitchControl = true;
            mProgressDialog = BLProgressDialog.createDialog(mActivity, R.string.str_common_performing);
            mProgressDialog.show();
        }

        @Override
        protected BLStdControlResult doInBackground(Integer... params) {

            // Target is the opposite of the last known state, read on the background thread.
            int switchStatus = (mSwitchStatus == 1 ? 0 : 1);

            BLStdControlParam standardControlParams = BLDevCtrDataUtils.pwrSet(switchStatus);

            BLStdControlResult result = BLEcontrolDeviceControlImpl.spControl(mActivity.mDeviceInfo.getDid(),
                    standardControlParams);

            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);

            // Nothing is updated once the host is finishing; onDestroy dismisses the dialog.
            if (mActivity == null || mActivity.isFinishing()) {

                return;
            }

            // The second increment drops polls that began while the command was running.
            mSwitchControlCount++;
            mInSwitchControl = false;
            mProgressDialog.dismiss();
            // A null result shows a network error, a failure shows the message for its status
            // code, and a success takes the new state from the returned data.
            if (result == null) {
                BLCommonUtils.toastShow(mActivity, R.string.str_err_network);
            } else if (!result.succeed()) {
                // Error
                BLCommonUtils.toastShow(mActivity, BLNetworkErrorMsgUtils.codeMessage(mActivity, result.getStatus()));
            } else {
                BLRateAndFeedbackUnit.getInstance().checkShouldPop(mActivity);
                mSwitchStatus = BLDevCtrDataUtils.pwrParse(result.getData());
                refreshView();
            }
        }
    }

    private class QueryDeviceMonthPwrTask extends AsyncTask<Void, Void, DevElecInfo> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background work begins, so the next timer tick
            // already sees it.
            mInQueryMonthPwr = true;
        }

        @Override
        protected DevElecInfo doInBackground(Void... params) {
            ArrayList<BLDeviceInfo> devices = new ArrayList<BLDeviceInfo>();
            devices.add(mActivity.mDeviceInfo);
            List<DevElecInfo> list = mActivity.mEnergyConsumptionModel.queryMonth(devices,
                    BLDateUtils.getCurrrentYear(), BLDateUtils.getCurrrentMonth() + 1);
            if (list != null && list.size() >= 1) {
                // Only the first entry of the returned list is used.
                return list.get(0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(DevElecInfo result) {
            super.onPostExecute(result);
            // Cleared on every outcome, so a null result lets the next tick retry while a success
            // stops retries through mInQueryMonthPwrSuccess.
            mInQueryMonthPwr = false;
            if (result != null) {
                mInQueryMonthPwrSuccess = true;
                mDevElecInfo = result;
                initMonthPwrView();
            }
        }
    }
}
