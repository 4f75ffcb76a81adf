/*
 * Shows a 24-hour temperature or humidity chart for one device, with two tabs to switch between
 * the series. onCreate reads the device and the starting tab from the intent, finds and wires the
 * views, then starts GetRMSensorDataTask. The task posts a status-report query for the last day in
 * device time. Back on the UI thread, it turns the online records into one chart point per half
 * hour plus a point for now. Both series are kept in mTempData and mHumData, which showTemp and
 * showHum hand to the chart view. A failed query shows a retry panel that runs the task again.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.QueryRMSensorResult;
import cn.com.broadlink.econtrol.plus.http.data.QueryRMSensorResult.RMSensorData;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLDevServerTimerPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLRMSensorChartView;
import cn.com.broadlink.econtrol.plus.view.BLRMSensorChartView.ChartPoint;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RMSensorChartActivity extends BaseActivity {

    private RelativeLayout        mLLContent;
    private RelativeLayout        mRLTitle;
    private ImageView             mIVBack;

    private RelativeLayout        mRLTemp;
    private RelativeLayout        mRLHum;
    private TextView              mTVTemp;
    private TextView              mTVHum;
    private View                  mVTemp;
    private View                  mVHum;
    private LinearLayout          mLLFail;
    private Button                mBtnRetry;
    private HorizontalScrollView  mHSVContent;
    private BLRMSensorChartView   mCVRM;
    private TextView              mTVNoData;

    private BLDeviceInfo          mDeviceInfo;
    /**
     * Chart points in time order, oldest first, so the newest point is last. The task fills them,
     * and showTemp and showHum share them with the chart view.
     */
    private List<ChartPoint>      mTempData       = new ArrayList<ChartPoint>();
    private List<ChartPoint>      mHumData        = new ArrayList<ChartPoint>();

    /**
     * Selected tab, TYPE_TEMP or TYPE_HUM. It comes from the intent, and the task reads it again
     * after loading so the chart redraws on whichever tab is active then.
     */
    private int                   mShowType       = RMSensorChartActivity.TYPE_TEMP;

    /**
     * Set by the task's onPreExecute so that onDestroy can dismiss a dialog still showing when the
     * activity goes away.
     */
    private BLProgressDialog      mProgressDialog;

    public final static int       TYPE_TEMP       = 0;
    public final static int       TYPE_HUM        = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_sensor_chart_layout);
        // Intent extras must be read before initView, which picks the starting tab from mShowType.
        initData();

        findView();

        setListener();

        initView();

        // The task runs on the app's shared executor and holds the activity only through a weak
        // reference.
        new GetRMSensorDataTask(this, mDeviceInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initData() {
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // A value other than TYPE_TEMP or TYPE_HUM leaves both tabs unhighlighted and gives the
        // chart no data until a tab is tapped.
        mShowType = getIntent().getIntExtra("INTENT_TYPE", TYPE_TEMP);
    }

    private void findView() {
        mLLContent = (RelativeLayout) findViewById(R.id.ll_content);
        mRLTitle = (RelativeLayout) findViewById(R.id.rl_title);
        mIVBack = (ImageView) findViewById(R.id.iv_back);
        mRLTemp = (RelativeLayout) findViewById(R.id.rl_temp);
        mRLHum = (RelativeLayout) findViewById(R.id.rl_hum);
        mTVTemp = (TextView) findViewById(R.id.tv_title_temp);
        mTVHum = (TextView) findViewById(R.id.tv_title_hum);
        mVTemp = findViewById(R.id.v_temp);
        mVHum = findViewById(R.id.v_hum);
        mLLFail = (LinearLayout) findViewById(R.id.ll_fail);
        mBtnRetry = (Button) findViewById(R.id.btn_reload);
        mHSVContent = (HorizontalScrollView) findViewById(R.id.hsv_content);
        mCVRM = (BLRMSensorChartView) findViewById(R.id.cv_rm);
        mTVNoData = (TextView) findViewById(R.id.tv_no_data);
    }

    private void setListener() {
        mIVBack.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                back();
            }
        });

        mRLTemp.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showTemp();
            }
        });

        mRLHum.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showHum();
            }
        });

        mBtnRetry.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Restores the chart area that the failure branch hid, then queries again.
                mHSVContent.setVisibility(View.VISIBLE);
                mLLFail.setVisibility(View.GONE);
                new GetRMSensorDataTask(RMSensorChartActivity.this, mDeviceInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }

    private void initView() {
        // When the status bar can be tinted, the title is extended under it and the content stops
        // reserving room for system windows.
        if (mSystemBarTintManager.isStatusBarAvailable()) {
            setTitleTopMargin(BLSettings.STATUS_HEIGHT);
            setFitsSystemWindows(false);
        }

        if (mShowType == TYPE_TEMP) {
            showTemp();
        } else if (mShowType == TYPE_HUM) {
            showHum();
        }
    }

    private void showTemp() {
        mTVTemp.setTextColor(Color.parseColor("#FFAA00"));
        mVTemp.setVisibility(View.VISIBLE);
        
        mTVHum.setTextColor(Color.parseColor("#FFFFFF"));
        mVHum.setVisibility(View.GONE);
        
        // The chart gets the list itself, so points the task adds later reach it through the next
        // setData call.
        mCVRM.setData(mTempData);
        mCVRM.setChartTextUnit("℃");
        
        mShowType = TYPE_TEMP;
        
        // Scrolls to the right end, where the newest points sit.
        mHSVContent.fullScroll(View.FOCUS_RIGHT);   
    }

    private void showHum() {
        mTVTemp.setTextColor(Color.parseColor("#FFFFFF"));
        mVTemp.setVisibility(View.GONE);
        
        mTVHum.setTextColor(Color.parseColor("#FFAA00"));
        mVHum.setVisibility(View.VISIBLE);
        
        mCVRM.setData(mHumData);
        mCVRM.setChartTextUnit("%");
        
        mShowType = TYPE_HUM;
        
        mHSVContent.fullScroll(View.FOCUS_RIGHT);   
    }

    /**
     * Grows the title by margin and pads its top by the same amount, so its content keeps its
     * original height and sits below the status bar.
     */
    public void setTitleTopMargin(int margin) {
        ViewGroup.LayoutParams lp = mRLTitle.getLayoutParams();
        lp.height += margin;
        mRLTitle.setLayoutParams(lp);
        mRLTitle.setPadding(0, margin, 0, 0);
    }

    public void setFitsSystemWindows(boolean flag) {
        mLLContent.setFitsSystemWindows(flag);
    }

    private static class GetRMSensorDataTask extends AsyncTask<Void, Void, QueryRMSensorResult> {

        private final WeakReference<RMSensorChartActivity> mReference;
        private BLProgressDialog      blProgressDialog;
        private BLDeviceInfo          mDeviceInfo;

        /**
         * Format used both for the query window and for parsing each record's occurtime.
         */
        private final String          DATE_FORMAT       = "yyyy-MM-dd_HH:mm:ss";
        private final String          POINT_DATE_FORMAT = "HH:mm";

        private GetRMSensorDataTask(RMSensorChartActivity activity, BLDeviceInfo deviceInfo) {
            mReference = new WeakReference<RMSensorChartActivity>(activity);
            mDeviceInfo = deviceInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Expects the activity to be alive when the task starts, since the task is only
            // started from onCreate or a click.
            blProgressDialog = BLProgressDialog.createDialog(mReference.get(), null);
            mReference.get().mProgressDialog = blProgressDialog;
            blProgressDialog.show();
        }

        @Override
        protected QueryRMSensorResult doInBackground(Void... voids) {
            
            try {
                JSONObject json = new JSONObject();
                String licenseid = BLLet.getLicenseId();
                
                JSONObject credentialsObject = new JSONObject();
                credentialsObject.put("userid", AppContents.getUserInfo().getUserId());
                credentialsObject.put("loginsession", AppContents.getUserInfo().getSession());
                credentialsObject.put("licenseid", licenseid);
                
                JSONArray deviceArray = new JSONArray();
                
                JSONObject device = new JSONObject();
                device.put("did", mDeviceInfo.getDid());
                
                // Offset between the device clock and the phone clock. Adding it moves the window
                // into device time, and getShowPoint subtracts it again from record times.
                long devTimeDiff = BLDevServerTimerPresenter.getDevTimeDiff(mDeviceInfo.getDid());
                long timeMillis = System.currentTimeMillis() + devTimeDiff;
                // 86400000 ms is 24 hours, so the window is the last day, ending now in device
                // time.
                long start = timeMillis - 86400000;
                long end = timeMillis;
                
                String timestart = BLDateUtils.getStringByFormat(start, DATE_FORMAT);
                String timeend = BLDateUtils.getStringByFormat(end, DATE_FORMAT);
                
                device.put("start", timestart);
                device.put("end", timeend);
                
                JSONArray params = new JSONArray();
                // Asks for the online flag as well as both sensor readings; onPostExecute uses the
                // flag to drop offline records.
                params.put("lb_online1");
                params.put("tempsensor");
                params.put("humsensor");
                
                device.put("params", params);
                deviceArray.put(device);
                
                json.put("credentials", credentialsObject);
                json.put("report", "fw_currentstate_v1");
                json.put("device", deviceArray);
                
                String jsonParams = json.toString();
                
                UserHeadParam param = new UserHeadParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                param.setLoginsession(AppContents.getUserInfo().getSession());
                
                BLHttpPostAccessor accessor = new BLHttpPostAccessor(mReference.get());
                accessor.setToastError(false);
                // Errors are not toasted; a null or failed result shows the retry panel instead.
                QueryRMSensorResult result = accessor.execute(BLApiUrls.RTAS_QUERY_DEVICE_STATUS(mDeviceInfo.getPid()), param, jsonParams, QueryRMSensorResult.class);
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            // Reached only after a JSON error, and onPostExecute treats null as a failure.
            return null;
        }

        @Override
        protected void onPostExecute(QueryRMSensorResult result) {
            super.onPostExecute(result);
            // If the activity is collected or closing, there is nothing to update, and its
            // onDestroy dismisses the dialog.
            if (mReference.get() == null || mReference.get().isFinishing()) {
                return;
            }
            
            blProgressDialog.dismiss();
            if (result != null && result.succeed()) {
                // Only the first table of the response is read.
                List<RMSensorData> data = result.getTable().get(0).getValues();
                // 去除未联网的数据
                List<RMSensorData> temp = new ArrayList<QueryRMSensorResult.RMSensorData>();
                for (RMSensorData rmSensorData : data) {
                    if (rmSensorData.getLb_online1() == 0) {
                        temp.add(rmSensorData);
                    }
                }
                
                // From here on, data holds only the records whose lb_online1 is nonzero.
                data.removeAll(temp);
                
                Calendar sc = Calendar.getInstance();
                Calendar ec = Calendar.getInstance();
                
                long devTimeDiff = BLDevServerTimerPresenter.getDevTimeDiff(mDeviceInfo.getDid());
                
                ChartPoint tempPoint = new ChartPoint();
                ChartPoint humPoint = new ChartPoint();
                // Each pass overwrites the same two points, so afterwards they hold the last
                // remaining record's values. With no records they are left unset.
                for(int i = 0; i < data.size(); i++) {
                    tempPoint.setData(getShowData(data.get(i).getTempsensor()));
                    humPoint.setData(getShowData(data.get(i).getHumsensor()));
                }
                
                // The current point is labelled with the phone's time as HH:mm and added first.
                // The loop below inserts the half-hour slots in front of it.
                tempPoint.setDescribe(BLDateUtils.getStringByFormat(sc.getTimeInMillis(), POINT_DATE_FORMAT));
                humPoint.setDescribe(BLDateUtils.getStringByFormat(sc.getTimeInMillis(), POINT_DATE_FORMAT));
                mReference.get().mTempData.add(tempPoint);
                mReference.get().mHumData.add(humPoint); 
                
                boolean flag = false;
                // When now falls exactly on a half hour, the current point already fills that
                // slot, so one fewer slot covers the day.
                if (sc.get(Calendar.MINUTE) == 0 || sc.get(Calendar.MINUTE) == 30) {
                    flag = true;
                }
                
                if (flag) {
                    ViewGroup.LayoutParams param = mReference.get().mCVRM.getLayoutParams();
                    // 49 points get 3920 dip and 50 points get 4000 dip, which is 80 dip per point
                    // in both cases.
                    param.width = BLCommonUtils.dip2px(mReference.get(), 3920);
                    mReference.get().mCVRM.setLayoutParams(param);
                } else {
                    ViewGroup.LayoutParams param = mReference.get().mCVRM.getLayoutParams();
                    param.width = BLCommonUtils.dip2px(mReference.get(), 4000);
                    mReference.get().mCVRM.setLayoutParams(param);
                }
                                
                // Each pass walks ec back one half-hour mark. At 14:47, pass 1 snaps to 14:30,
                // later passes subtract 30 minutes, and pass 49 lands on 14:30 the day before. At
                // 14:30, pass 1 goes to 14:00 and pass 48 also lands on 14:30 the day before.
                for (int i = 0; i < (flag ? 48 : 49); i++) {
                    ChartPoint tempPointTemp = new ChartPoint();  
                    ChartPoint humPointTemp = new ChartPoint();
                    // Setting the minute keeps the current seconds and milliseconds, so slot times
                    // carry them; only the HH:mm labels drop them.
                    if (ec.get(Calendar.MINUTE) == 0 || ec.get(Calendar.MINUTE) == 30) {
                        ec.add(Calendar.MINUTE, -30);
                    } else {
                        if (ec.get(Calendar.MINUTE) > 30) {
                            ec.set(Calendar.MINUTE, 30);
                        } else {
                            ec.set(Calendar.MINUTE, 0);
                        }
                    }
                    
                    tempPointTemp.setDescribe(BLDateUtils.getStringByFormat(ec.getTimeInMillis(), POINT_DATE_FORMAT));
                    humPointTemp.setDescribe(BLDateUtils.getStringByFormat(ec.getTimeInMillis(), POINT_DATE_FORMAT));
                    
                    if (data.size() > 0) {
                        // Each slot takes the reading of the record nearest to it in time. With no
                        // records, the slot points get no data.
                        tempPointTemp.setData(getShowPoint(ec, data, TYPE_TEMP, devTimeDiff));
                        humPointTemp.setData(getShowPoint(ec, data, TYPE_HUM, devTimeDiff));
                    }
                    
                    // Inserting at index 0 while stepping backwards leaves both lists oldest
                    // first, ending with the current point.
                    mReference.get().mTempData.add(0, tempPointTemp);
                    mReference.get().mHumData.add(0, humPointTemp);
                }
                
                // Sends the filled list to the chart again for whichever tab is active.
                if (mReference.get().mShowType == TYPE_TEMP) {
                    mReference.get().showTemp();
                } else if (mReference.get().mShowType == TYPE_HUM) {
                    mReference.get().showHum();
                }
                
                if (data.size() > 0) {
                    mReference.get().mTVNoData.setVisibility(View.GONE);
                } else {
                    mReference.get().mTVNoData.setVisibility(View.VISIBLE);
                }
                
            } else {
                // A null result, or one that did not succeed, hides the chart and shows the retry
                // panel.
                mReference.get().mLLFail.setVisibility(View.VISIBLE);
                mReference.get().mHSVContent.setVisibility(View.GONE);
            }
        }
        
        /**
         * Divides the raw value by 100 and keeps one decimal, truncated toward zero: 2537 gives
         * 25.3 and -2537 gives -25.3.
         */
        private float getShowData(int data) {
            return new BigDecimal(data).divide(new BigDecimal(100), 1, BigDecimal.ROUND_DOWN).floatValue();
        }

        /**
         * Scans every record for the one whose time, moved back from device time to phone time, is
         * nearest ec. The first record seeds the choice, and a later one replaces it only when
         * strictly closer, so ties keep the earlier record. A parse failure ends the scan with the
         * best value so far, or 0.0 if none was taken.
         */
        private float getShowPoint(Calendar ec, List<RMSensorData> data, int type, long devTimeDiff) {
            int temp = 0;
            try {
                Calendar cTemp = null;
                for (RMSensorData rmSensorData : data) {
                    if (cTemp == null) {
                        cTemp = Calendar.getInstance();
                        // Subtracting devTimeDiff turns the device-time occurtime into phone time,
                        // the same clock ec uses.
                        cTemp.setTimeInMillis(BLDateUtils.strToDate(rmSensorData.getOccurtime(), DATE_FORMAT).getTime() - devTimeDiff);
                        switch (type) {
                        case TYPE_TEMP:
                            temp = rmSensorData.getTempsensor();
                            break;
                        case TYPE_HUM:
                            temp = rmSensorData.getHumsensor();
                            break;
                        default:
                            break;
                        }
                    } else {
                        Calendar cTemp2 = Calendar.getInstance();
                        cTemp2.setTimeInMillis(BLDateUtils.strToDate(rmSensorData.getOccurtime(), DATE_FORMAT).getTime() - devTimeDiff);
                        
                        long cp1 = Math.abs(cTemp2.getTimeInMillis() - ec.getTimeInMillis());
                        long cp2 = Math.abs(cTemp.getTimeInMillis() - ec.getTimeInMillis());
                        if (cp1 < cp2) {
                            cTemp = cTemp2;
                            switch (type) {
                            case TYPE_TEMP:
                                temp = rmSensorData.getTempsensor();
                                break;
                            case TYPE_HUM:
                                temp = rmSensorData.getHumsensor();
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return getShowData(temp);
        }
        
    }
    
}
