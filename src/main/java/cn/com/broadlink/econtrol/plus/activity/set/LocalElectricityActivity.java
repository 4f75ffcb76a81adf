/*
 * Lets the user edit a daily peak and valley electricity setting (a start time, an end time and
 * two prices), uploads it to the cloud, then pushes the time window to local devices. onCreate
 * finds the views, fills them from defaults or the cached settings, and starts a cloud query whose
 * success fills them again through initView. Time pickers and edit dialogs write straight into the
 * TextViews, which hold the edited values until savePeakTime reads them back, parses the prices
 * and hands mUserPeakTimeInfo to SetPeakTimeTask. After a successful upload the settings cache is
 * updated, the screen goes back, and each device whose profile lists the peaktime interface gets
 * its own retrying control thread.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.PeakTimeQueryTask;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSuidInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.http.data.UserPeakTimeInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLTimerPickerAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.text.NumberFormat;
import java.util.List;

public class LocalElectricityActivity extends TitleActivity {
    private TextView                 mStartTime;
    private TextView                 mEndTime;
    private TextView                 mHighPrice;
    private TextView                 mLowPrice;
    /**
     * Set by whichever time row was tapped before its picker opens, so changeTimeView knows
     * whether mHour and mMin go to the start or the end label.
     */
    private boolean                  mIsStartTime;
    /**
     * mHour and mMin hold the last picker result and are read only by changeTimeView.
     */
    private int                      mHour;
    private int                      mMin;
    /**
     * Created in initView from the default locale; its currency symbol is appended after a space
     * to every price label, and getElectricityPriceValue depends on that space.
     */
    private NumberFormat             mNumberFormat;
    /**
     * Loaded from the AppContents settings in initView, or created in savePeakTime when none is
     * cached; savePeakTime overwrites its fields, SetPeakTimeTask uploads it, and setDevPeakTime
     * reads its time range afterwards.
     */
    private UserPeakTimeInfo         mUserPeakTimeInfo;
    private RelativeLayout           mStartTimeLayout;
    private RelativeLayout           mEndTimeLayout;
    /**
     * Derived range labels: high shows end-start and low shows start-end, so start 08:00 and end
     * 22:00 give low "08:00-22:00" and high "22:00-08:00".
     */
    private TextView                 mHighTime;
    private TextView                 mLowTime;
    private RelativeLayout           mHighPriceLayout;
    private RelativeLayout           mLowPriceLayout;

    /**
     * Inclusive upper bound in checkInput: a price of 1000 passes, 1000.01 is rejected.
     */
    public static final int          ELE_MAX = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_electricity_layout);
        setTitle(R.string.str_settings_local_electricity);
        setBackWhiteVisible();
        findView();
        setListener();
        initView();
        // Runs after initView, so cached values appear at once and are redrawn only if the cloud
        // query reports success.
        queryCloudInfo();
    }

    private void findView() {
        mStartTimeLayout = (RelativeLayout) findViewById(R.id.start_time_layout);
        mEndTimeLayout = (RelativeLayout) findViewById(R.id.end_time_layout);

        mHighPriceLayout = (RelativeLayout) findViewById(R.id.high_price_layout);
        mLowPriceLayout = (RelativeLayout) findViewById(R.id.low_price_layout);

        mStartTime = (TextView) findViewById(R.id.start_time_tv);
        mEndTime = (TextView) findViewById(R.id.end_time_tv);
        mHighTime = (TextView) findViewById(R.id.high_time);
        mLowTime = (TextView) findViewById(R.id.low_time);

        mHighPrice = (TextView) findViewById(R.id.high_price_tv);
        mLowPrice = (TextView) findViewById(R.id.low_price_tv);
    }

    private void setListener() {
        setLeftButtonOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The title's left button saves instead of leaving directly; the screen closes
                // only from SetPeakTimeTask after the upload succeeds.
                savePeakTime();
            }
        });

        mStartTimeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                mIsStartTime = true;
                // The picker opens at the time currently shown; splitTime turns unreadable label
                // text into 0:00.
                final int[] time = splitTime(mStartTime.getText().toString());
                BLTimerPickerAlert.showAlert(LocalElectricityActivity.this, time[0], time[1], 0, false, new BLTimerPickerAlert.OnSelectListener() {

                    @Override
                    public void onSure(int h, int m, int s) {
                        mHour = h;
                        mMin = m;
                        changeTimeView();
                    }
                });
            }
        });
        mEndTimeLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                mIsStartTime = false;
                final int[] time = splitTime(mEndTime.getText().toString());
                BLTimerPickerAlert.showAlert(LocalElectricityActivity.this, time[0], time[1], 0, false, new BLTimerPickerAlert.OnSelectListener() {

                    @Override
                    public void onSure(int h, int m, int s) {
                        mHour = h;
                        mMin = m;
                        changeTimeView();
                    }
                });
            }
        });

        mHighPriceLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                AlertDialog alert = BLAlert.showEditDilog(LocalElectricityActivity.this, getString(R.string.str_peak_electricity) + "(" + getString(R.string.str_local_electricity_price, mNumberFormat.getCurrency().getSymbol()) + ")", null, null, getString(R.string.str_electricity_price_number), getString(R.string.str_common_sure), getString(R.string.str_cancel), new BLAlert.BLEditDialogOnClickListener() {

                    @Override
                    public void onClink(String eleStr) {
                        try {
                            // checkInput shows its own toast for negative, over-limit or
                            // unparsable input and then leaves the label unchanged. The raw typed
                            // string is kept in the label before a space and the symbol, so
                            // savePeakTime can cut it back out.
                            if (checkInput(eleStr)) {
                                Float.parseFloat(eleStr);
                                mHighPrice.setText(getString(R.string.str_local_electricity_price, (eleStr + " " + mNumberFormat.getCurrency().getSymbol())));
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onClinkCacel(String string) {

                    }
                });
                // Both dialog buttons are recolored on the dialog that showEditDilog returns.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bl_yellow_main_color));
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.bl_yellow_main_color));
            }
        });

        mLowPriceLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                AlertDialog alert = BLAlert.showEditDilog(LocalElectricityActivity.this, getString(R.string.str_low_peak_electricity) + "(" + getString(R.string.str_local_electricity_price, mNumberFormat.getCurrency().getSymbol()) + ")", null, null, getString(R.string.str_electricity_price_number), getString(R.string.str_common_sure), getString(R.string.str_cancel), new BLAlert.BLEditDialogOnClickListener() {
                    @Override
                    public void onClink(String eleStr) {
                        try {
                            if (checkInput(eleStr)) {
                                Float.parseFloat(eleStr);
                                mLowPrice.setText(getString(R.string.str_local_electricity_price, (eleStr + " " + mNumberFormat.getCurrency().getSymbol())));
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onClinkCacel(String string) {

                    }
                });
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.bl_yellow_main_color));
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.bl_yellow_main_color));
            }
        });
    }

    /**
     * Builds the range as "start-end" from the labels (start 23:00 and end 07:00 give
     * "23:00-07:00"), strips both prices back to numbers and validates them. If either check
     * fails, it returns after a toast and the screen stays open.
     */
    public void savePeakTime() {
        String timeStr = mStartTime.getText().toString() + "-" + mEndTime.getText().toString();
        String hPriceStr = getElectricityPriceValue(mHighPrice.getText().toString());
        String lPriceStr = getElectricityPriceValue(mLowPrice.getText().toString());

        if (!checkInput(hPriceStr) || !checkInput(lPriceStr)) {
            return;
        }

        if (mUserPeakTimeInfo == null) {
            mUserPeakTimeInfo = new UserPeakTimeInfo();
        }

        // Fall back to 0.0 on a parse failure, though checkInput has already parsed both strings
        // successfully by this point.
        float hPrice = 0.0f;
        float lPrice = 0.0f;
        try {
            hPrice = Float.parseFloat(hPriceStr);
        } catch (Exception e) {
        }
        try {
            lPrice = Float.parseFloat(lPriceStr);
        } catch (Exception e) {
        }

        mUserPeakTimeInfo.setPvetime(timeStr);
        mUserPeakTimeInfo.setPeakprice(hPrice);
        mUserPeakTimeInfo.setValleyprice(lPrice);
        // Runs on the application's FULL_TASK_EXECUTOR rather than AsyncTask's default serial
        // executor.
        new SetPeakTimeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mUserPeakTimeInfo);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is intercepted and turned into a save, and super is skipped
        // for it; held-key repeats fall through to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            savePeakTime();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Parses "HH:mm" into {hour, minute}, for example "07:30" gives {7, 30}; a missing part or
     * non-numeric text gives {0, 0}.
     */
    private int[] splitTime(String time) {
        int[] t = new int[2];
        try {
            String[] tt = time.split(":");
            t[0] = Integer.parseInt(tt[0]);
            t[1] = Integer.parseInt(tt[1]);
        } catch (Exception e) {
            t[0] = 0;
            t[1] = 0;
        }
        return t;
    }

    /**
     * Accepts 0 to ELE_MAX inclusive. Each rejection shows a different toast, so callers return
     * without a message of their own.
     */
    private boolean checkInput(String str) {
        try {
            float inputValue = Float.parseFloat(str);
            if (inputValue < 0) {
                Toast.makeText(this, getString(R.string.str_electricity_num_less_tip), Toast.LENGTH_SHORT).show();
                return false;
            } else if (inputValue > ELE_MAX) {
                Toast.makeText(this, getString(R.string.str_electricity_num_max_tip), Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.data_error), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void initView() {
        mNumberFormat = NumberFormat.getCurrencyInstance();
        // Defaults of "0.0" plus the symbol stay until cached settings replace them; they keep the
        // space that getElectricityPriceValue splits on.
        mHighPrice.setText(getString(R.string.str_local_electricity_price, "0.0 " + mNumberFormat.getCurrency().getSymbol()));
        mLowPrice.setText(getString(R.string.str_local_electricity_price, "0.0 " + mNumberFormat.getCurrency().getSymbol()));
        // With no cached settings, this stays null, the price defaults remain, and the time labels
        // keep their layout text.
        mUserPeakTimeInfo = AppContents.getSettingInfo().getPeakTimeInfo();
        if (mUserPeakTimeInfo != null) {
            if (!TextUtils.isEmpty(mUserPeakTimeInfo.getPvetime())) {
                // pvetime is stored as "start-end", the same form savePeakTime builds.
                String[] time = mUserPeakTimeInfo.getPvetime().split("-");
                mStartTime.setText(time[0]);
                mEndTime.setText(time[1]);
                mHighTime.setText(mEndTime.getText() + "-" + mStartTime.getText());
                mLowTime.setText(mStartTime.getText() + "-" + mEndTime.getText());
            }
            // String.valueOf of the stored float, so 0.5f is shown as "0.5" before the symbol.
            mHighPrice.setText(getString(R.string.str_local_electricity_price, String.valueOf(mUserPeakTimeInfo.getPeakprice()) + " " + mNumberFormat.getCurrency().getSymbol()));
            mLowPrice.setText(getString(R.string.str_local_electricity_price, String.valueOf(mUserPeakTimeInfo.getValleyprice()) + " " + mNumberFormat.getCurrency().getSymbol()));
        }
    }

    /**
     * Zero-pads hour and minute to two digits (hour 7, minute 5 gives "07:05"), writes the result
     * to the row chosen by mIsStartTime, then rebuilds both range labels from the current start
     * and end text.
     */
    private void changeTimeView() {
        String h = "";
        String m = "";

        if (mHour >= 0 && mHour <= 9) {
            h = "0" + mHour;
        } else {
            h = mHour + "";
        }
        if (mMin >= 0 && mMin <= 9) {
            m = "0" + mMin;
        } else {
            m = mMin + "";
        }

        if (mIsStartTime) {
            mStartTime.setText(h + ":" + m);
        } else {
            mEndTime.setText(h + ":" + m);
        }

        mHighTime.setText(mEndTime.getText() + "-" + mStartTime.getText());
        mLowTime.setText(mStartTime.getText() + "-" + mEndTime.getText());
    }

    /**
     * Called only after the server accepts the upload. It splits the saved "start-end" string,
     * looks up each device's profile by pid, and checks only the first suid for the peaktime
     * interface.
     */
    private void setDevPeakTime() {

        String[] time = mUserPeakTimeInfo.getPvetime().split("-");
        List<BLDeviceInfo> devList = mApplication.mBLDeviceManager.getDevList();
        for (int i = 0; i < devList.size(); i++) {
            BLDevProfileInfo info = BLProfileTools.queryProfileInfoByPid(devList.get(i).getPid());
            if (info != null) {
                BLDevSuidInfo suidInfo = info.getSuids().get(0);
                // only devices whose profile supports the peak time interface
                if (suidInfo.getIntfsList().contains("peaktime")) {
                    BLStdControlParam etCtrlParams = BLDevCtrDataUtils.setPeakTime(time[0], time[1]);
                    // Each matching device gets its own thread, so a slow or unreachable device
                    // does not delay the others.
                    new SavePeakTimeThread(devList.get(i), etCtrlParams).start();
                }
            }
        }
    }

    /**
     * Shows a progress dialog around the upload and yields null when the timestamp request fails,
     * which onPostExecute treats as a failure.
     */
    private class SetPeakTimeTask extends AsyncTask<UserPeakTimeInfo, Void, BaseResult> {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(LocalElectricityActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BaseResult doInBackground(UserPeakTimeInfo... params) {
            // The timestamp request comes first: its timestamp goes into the signature and header,
            // and its key encrypts the body.
            RequestTimestampResult stampResult = BLFamilyTimestampPresenter.getTimestamp(LocalElectricityActivity.this);
            if (stampResult != null && stampResult.getError() == 0) {
                // The user id is set before serialization so it is part of the JSON that is both
                // signed and sent.
                params[0].setUserid(AppContents.getUserInfo().getUserId());
                String timeJson = JSON.toJSONString(params[0]);
                // The signature is the MD5 of the JSON, a fixed string, the timestamp and the user
                // id, joined in that order; signing a different string than the one encrypted
                // would make them disagree.
                UserHeadParam headParam = new UserHeadParam(stampResult.getTimestamp(), BLEncryptUtils
                        .MD5String(timeJson + "YOUR_SIGN_KEY" + stampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                // The key string from the timestamp response is converted to bytes and used to
                // AES-encrypt the same JSON that was signed.
                byte[] reqdata = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(stampResult.getKey()), timeJson);
                return new BLHttpPostAccessor(LocalElectricityActivity.this).execute(BLApiUrls.Family.SET_PEAK_INFO(), headParam, reqdata, BaseResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(BaseResult baseResult) {
            super.onPostExecute(baseResult);
            // The dialog is dismissed in every case; on failure the screen stays open with no
            // message and the cache is left unchanged.
            progressDialog.dismiss();
            if (baseResult != null && baseResult.getError() == 0) {
                // The settings cache is updated only after the server accepts the change; the
                // screen then goes back and devices are updated.
                AppContents.getSettingInfo().setPeakTimeInfo(mUserPeakTimeInfo);
                back();
                setDevPeakTime();
            }
        }
    }

    /**
     * Each thread owns one device and the control parameters built for it in setDevPeakTime.
     */
    class SavePeakTimeThread extends Thread {
        private BLDeviceInfo     deviceInfo;
        private BLStdControlParam dataStr;

        public SavePeakTimeThread(BLDeviceInfo deviceInfo, BLStdControlParam dataStr) {
            this.deviceInfo = deviceInfo;
            this.dataStr = dataStr;
        }

        @Override
        public void run() {
            super.run();
            // up to three attempts until the device accepts the command
            for (int i = 0; i < 3; i++) {
                // dnaCtrl is called synchronously, and a null or unsuccessful result counts as a
                // failed attempt; after three failures the thread ends without reporting.
                BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(deviceInfo.getPid(), deviceInfo.getDid(), null, dataStr);
                if (result != null && result.succeed()) {
                    break;
                }
            }
        }
    }

    /**
     * Returns the label text before its first space, so a label reading "0.5 $" gives "0.5".
     */
    private String getElectricityPriceValue(String priceText) {
        return priceText.substring(0, priceText.indexOf(" "));
    }

    private void queryCloudInfo() {
        PeakTimeQueryTask queryTask = new PeakTimeQueryTask(this);
        queryTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        // The listener is attached right after execute. On success, initView re-reads the settings
        // and redraws every label, replacing any edits made before the query returned.
        queryTask.setGetPeakListener(new PeakTimeQueryTask.GetPeakListener() {
            @Override
            public void success() {
                initView();
            }
        });
    }
}
