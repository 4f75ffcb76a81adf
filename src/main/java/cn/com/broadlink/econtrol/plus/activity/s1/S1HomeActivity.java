/*
 * Shows a security hub's home screen: its sensor list, a spinning status ring, a protection-mode
 * selector and an alarm-cancel control, all kept in step with the hub by polling. While the
 * activity is resumed, a one-off thread and then a Timer (first run after 7 s, then every 3 s)
 * send passthrough requests for the alarm state, the system config, the sensor list and the cloud
 * metadata of each sensor. Device replies are parsed on background threads, and the results go to
 * the UI thread through runOnUiThread or AsyncTask.onPostExecute. Four fields are shared across
 * these paths: mS1SensorInfoList, mS1CloudSensorInfoList, mS1AlarmState with isAlarm, and
 * mS1ConfigArray, whose element 0 holds the protection mode. The menu and the add button start a
 * QR scan, whose result feeds DownLoadSensorTask, which then opens S1AddSensorActivity for a
 * sensor the hub does not have yet.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1AlarmState;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorAlarmState;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLDevOfflineManager;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.DeviceProviderInterface;
import cn.com.broadlink.econtrol.plus.common.s1.S1SensorUnit;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudSensorInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudSubSensorInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1GetSensorInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementing DeviceProviderInterface lets other components read the current device and the live
 * sensor list through getDeviceInfo and getData.
 */
public class S1HomeActivity extends BaseActivity implements DeviceProviderInterface {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: the settings
     * screen returns an updated device, and the scan screen returns QR text.
     */
    public static final int REQUEST_COMMON_SETTING = 0x2;
    public static final int REQUEST_NEW_SENSOR     = 0x1;

    private Button             mReturnBtn;
    private ImageView          mIvRight;
    private View               mDiviDerView;
    private DrawerLayout       mDrawer;
    private FrameLayout        mLayoutTitle;
    private FrameLayout        mLayoutIfttt;
    /**
     * Created fresh in init and placed in the layout_ifttt container; the popup's linkage item
     * opens the drawer's right side.
     */
    private S1IFTTTFragment    mFragmentIfttt;

    /**
     * Loaded by loadAnim; the white and red rotations are separate instances of one resource, and
     * the red one runs only while an alarm is shown.
     */
    private Animation          mWhiteRotateAnim;
    private TextView           mScoreView;
    private Animation          mRedRotateAnim;
    /**
     * mShakeAnim shakes the check view during an alarm, while mSmallShakeAnim is a second instance
     * of the same resource for the icons of alarming list rows.
     */
    private Animation          mShakeAnim;
    private Animation          mSmallShakeAnim;
    /**
     * mScaleAnim and mScoreScaleAnim restart each other from their end listeners, which makes the
     * check view and the score text pulse in turn.
     */
    private Animation          mScaleAnim;
    private Animation          mScoreScaleAnim;
    private ImageView          mCheckSaftDataView;
    private ImageView          mScanWarningImg;
    private ListView           mSensorListView;
    private TextView           mSetWarnTypeView;
    private ImageView          mAddSensorButton;
    /**
     * Written by AddSensorTask after a successful add: the entry from the device reply whose
     * device id matches, and the cloud record that was sent.
     */
    private S1SensorInfo       mAddSensorInfo;
    private S1CloudSensorInfo  mAddS1CloudSensorInfo;

    private BLNetWorkDataParser mBlNetworkDataParse;
    private S1SensorUnit        mS1DowLoadSensorUnit;
    private SensorListAdapter   mSensorListAdapter;

    /**
     * Starts as 32 zeros and is replaced as a whole by each parsed config reply. Element 0 is the
     * protection mode: 2, 1 and 0 select the first, second and third protect choices. Until the
     * first query succeeds, the zero fill reads as mode 0.
     */
    private int[]              mS1ConfigArray              = new int[32];

    /**
     * One flag per entry of mS1ConfigProtectStringArray; initView sets exactly one of them for
     * modes 2, 1 and 0, and clears all three for any other mode. AlertAdapter reads this array to
     * place the check marks.
     */
    private boolean[]          mS1ConfigProtectArray       = new boolean[3];
    /**
     * The protect-choice labels loaded in init; a tapped label's index becomes the id passed to
     * OnSelectId.
     */
    private String[]           mS1ConfigProtectStringArray = null;

    /**
     * The last alarm state that parsed without being null; setAlarmView does nothing while this is
     * still null.
     */
    private S1AlarmState       mS1AlarmState;

    private BLDeviceInfo       mDeviceInfo;

    /**
     * Set on the polling threads from the latest alarm reply, and cleared on the UI thread when
     * cancelling the alarm succeeds. It switches the check view between cancelling the alarm and
     * opening history.
     */
    private boolean            isAlarm;

    /**
     * Sensors reported by the hub, seeded from the INTENT_OBJECT extra and later replaced
     * wholesale on the UI thread. The adapter's row positions index this list directly.
     */
    private ArrayList<S1SensorInfo> mS1SensorInfoList                  = new ArrayList<S1SensorInfo>();
    /**
     * Cloud metadata per sensor, keyed by device, vendor and product id strings; the code here
     * only replaces or appends entries.
     */
    private ArrayList<S1CloudSensorInfo> mS1CloudSensorInfoList        = new ArrayList<S1CloudSensorInfo>();
    /**
     * A snapshot of mS1CloudSensorInfoList that getView refills before each row, so it walks a
     * list that the cloud callbacks do not append to.
     */
    private ArrayList<S1CloudSensorInfo> mS1CloudSensorInfoListCopy    = new ArrayList<S1CloudSensorInfo>();
    /**
     * Per-sensor alarm states from the latest reply, matched to sensors by getIndex.
     */
    private ArrayList<S1SensorAlarmState> mS1SensorAlarmStateList      = new ArrayList<S1SensorAlarmState>();
    /**
     * Created in onResume only when null, then cancelled and set to null in onPause, so at most
     * one polling timer runs.
     */
    private Timer              mGetSensorInfoTimer;
    /**
     * Stays true until the first timer tick. Before that, a non-alarm reply does not call
     * stopAlarmAnim, so the intro animation from initAnim keeps running.
     */
    private boolean            isFirstCome                             = true;
    /**
     * The steps the score text passes through in mScaleAnim's end listener; entries 1 to 3 also
     * prefix the final rating text.
     */
    private String[]           mScores                                 = {"0", "50", "70", "90", "100"};
    /**
     * From the INTENT_ACTION extra; when it is null, back() opens HomePageActivity before closing.
     */
    private String mComponentName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Drops the support library's saved fragment state before super.onCreate, so no old
        // S1IFTTTFragment is restored next to the fresh one that init adds.
        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
        }
        super.onCreate(savedInstanceState);
        // findView must run before init and setListener, because both use the view fields it
        // fills.
        setContentView(R.layout.s1_home_layout);
        findView();
        init();
        setListener();
    }

    private void findView() {
        mLayoutTitle = (FrameLayout) findViewById(R.id.title_layout);
        mLayoutIfttt = (FrameLayout) findViewById(R.id.layout_ifttt);
        mDrawer = (DrawerLayout) findViewById(R.id.id_drawerLayout);
        mReturnBtn = (Button) findViewById(R.id.btn_left);
        mIvRight = (ImageView) findViewById(R.id.iv_right);
        mCheckSaftDataView = (ImageView) findViewById(R.id.check_safe_data_img);
        mScanWarningImg = (ImageView) findViewById(R.id.scan_warning_img);
        mScoreView = (TextView) findViewById(R.id.score);
        mSetWarnTypeView = (TextView) findViewById(R.id.set_s1_warning_type_view);
        mDiviDerView = findViewById(R.id.divider_view);
        mSensorListView = (ListView) findViewById(R.id.sensor_listview);
        mAddSensorButton = (ImageView) findViewById(R.id.btn_add_sensor);
    }

    private void init() {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)mLayoutTitle.getLayoutParams();
        // From KitKat on, the title bar gets a top margin of BLSettings.STATUS_HEIGHT; older
        // versions keep the layout's margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            p.setMargins(0, BLSettings.STATUS_HEIGHT, 0, 0);

        }
        // Every passthrough in this class calls mDeviceInfo.getDid(), so the INTENT_DEVICE extra
        // is required.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        new BLQueryDeviceTimeDiffTask().execute(mDeviceInfo);
        mBlNetworkDataParse = BLNetWorkDataParser.getInstace();
        mS1DowLoadSensorUnit = new S1SensorUnit(this);
        mS1ConfigProtectStringArray = getResources().getStringArray(R.array.s1_config_protect_array);
        // Unchecked cast of the serializable extra; when the extra is absent the list stays empty,
        // and the ring starts light red with the add button shown.
        Collection<S1SensorInfo> s1SensorList = (Collection<S1SensorInfo>) getIntent()
                .getSerializableExtra("INTENT_OBJECT");
        if (null != s1SensorList) {
            mS1SensorInfoList.addAll(s1SensorList);
        }
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        mSensorListAdapter = new SensorListAdapter();
        mSensorListView.setAdapter(mSensorListAdapter);

        // replace() puts exactly one fragment into layout_ifttt, even when the container already
        // holds one.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        mFragmentIfttt = new S1IFTTTFragment();
        ft.replace(R.id.layout_ifttt, mFragmentIfttt);
        ft.commit();

        // loadAnim must come before initAnim, because initAnim starts mWhiteRotateAnim and
        // mScaleAnim.
        loadAnim();     // 加载动画
        initAnim();
        refreshView();
    }

    private void setListener() {
        mReturnBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                back();
            }
        });
        mIvRight.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The popup is built anew on each tap; the transparent background together with
                // setOutsideTouchable lets a touch outside dismiss it.
                View view = getLayoutInflater().inflate(R.layout.s1_home_more_layout, null);
                Button linkageBtn = (Button) view.findViewById(R.id.s1_linkage);
                Button addPartsBtn = (Button) view.findViewById(R.id.s1_add_parts);
                Button s1CommonSetting = (Button) view.findViewById(R.id.s1_common_setting);
                final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                popupWindow.setOutsideTouchable(true);
                linkageBtn.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        mDrawer.openDrawer(Gravity.RIGHT);
                        popupWindow.dismiss();
                    }
                });
                addPartsBtn.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // The hub is capped at 16 sensors: with 15 the scan opens, and with 16 a
                        // toast appears instead. The popup is dismissed in both cases.
                        if (mS1SensorInfoList.size() < 16) {                //最大配件数量不可超过16
                            Intent intent = new Intent();
                            intent.setClass(S1HomeActivity.this, S1CaptureActivity.class);
                            // NO_HISTORY keeps the scan screen out of the back stack; the scanned
                            // text comes back through onActivityResult under REQUEST_NEW_SENSOR.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.putExtra("INTENT_NAME", R.string.scan_qr);
                            startActivityForResult(intent, REQUEST_NEW_SENSOR);
                        } else {
                            BLCommonUtils.toastShow(S1HomeActivity.this, R.string.error_s1_sensor_size);
                        }
                        popupWindow.dismiss();
                    }
                });
                s1CommonSetting.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        intent.setClass(S1HomeActivity.this, S1MoreActivity.class);
                        startActivityForResult(intent, REQUEST_COMMON_SETTING);
                        popupWindow.dismiss();
                    }
                });

                popupWindow.showAsDropDown(mIvRight);
            }
        });

        mCheckSaftDataView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // While an alarm is active this view cancels it; otherwise it opens the history of
                // all sensors, but only when at least one sensor exists.
                if(isAlarm){
                    eliminateSystemAlarm();
                }
                else {

                    if (mS1SensorInfoList != null && !mS1SensorInfoList.isEmpty()) {
                        Intent intent = new Intent();
                        intent.setClass(S1HomeActivity.this, S1AllSensorHistoryActivity.class);
                        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        intent.putExtra("INTENT_OBJECT", mS1SensorInfoList);
                        startActivity(intent);
                    }
                }
            }
        });

        mSetWarnTypeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Called with a null title, so a tapped row's position is passed unchanged as the
                // id.
                showAlert(S1HomeActivity.this, null, mS1ConfigProtectStringArray, mS1ConfigProtectArray,
                        new OnSelectId() {
                            @Override
                            public void onClick(int id) {
                                // The choice is written into element 0 before the device confirms
                                // it: id 0 becomes mode 2, id 1 mode 1, id 2 mode 0. If the
                                // request fails, the local value stays changed until the next
                                // config query overwrites it.
                                switch (id){
                                    case 0:
                                        if (mS1ConfigArray != null) {
                                            mS1ConfigArray[0] = 2;
                                        }
                                        break;
                                    case 1:
                                        if (mS1ConfigArray != null) {
                                            mS1ConfigArray[0] = 1;
                                        }
                                        break;
                                    case 2:
                                        if (mS1ConfigArray != null) {
                                            mS1ConfigArray[0] = 0;
                                        }
                                        break;
                                }

                                // set s1 caution config
                                setCautionConfigTask();
                            }
                        });
            }
        });

        // The position indexes mS1SensorInfoList directly, the same list that backs
        // SensorListAdapter.
        mSensorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_OBJECT", mS1SensorInfoList.get(position));
                intent.setClass(S1HomeActivity.this, S1SingleSensorHistoryActivity.class);
                startActivity(intent);
            }

        });

        // Shown only while the sensor list is empty (see refreshView), so it skips the 16-sensor
        // check made in the popup.
        mAddSensorButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(S1HomeActivity.this, S1CaptureActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("INTENT_NAME", R.string.scan_qr);
                startActivityForResult(intent, REQUEST_NEW_SENSOR);
            }

        });
    }

    /**
     * Updates the ring colour only when there is no alarm: 0 sensors light red, 1 or 2 yellow, 3
     * or more green. It then maps config element 0 to the protect flags and the check-view image;
     * for example, mode 1 sets only flag 1 and shows s1_warning_in.
     */
    private void initView() {
        // 初始化配置
        if (!isAlarm) {
            if (mS1SensorInfoList.isEmpty()) {
                mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_light_red);
            } else if (mS1SensorInfoList.size() <= 2) {
                mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_yellow);
            } else {
                mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_green);
            }
        }
        if (null != mS1ConfigArray) {
            if (mS1ConfigArray[0] == 2) {
                mS1ConfigProtectArray[0] = true;
                mS1ConfigProtectArray[1] = false;
                mS1ConfigProtectArray[2] = false;
                mCheckSaftDataView.setBackgroundResource(R.drawable.s1_warning_out);
            } else if (mS1ConfigArray[0] == 1) {
                mS1ConfigProtectArray[0] = false;
                mS1ConfigProtectArray[1] = true;
                mS1ConfigProtectArray[2] = false;
                mCheckSaftDataView.setBackgroundResource(R.drawable.s1_warning_in);
            } else if (mS1ConfigArray[0] == 0) {
                mS1ConfigProtectArray[0] = false;
                mS1ConfigProtectArray[1] = false;
                mS1ConfigProtectArray[2] = true;
                mCheckSaftDataView.setBackgroundResource(R.drawable.check_s1_safe_data);
            } else {
                mS1ConfigProtectArray[0] = false;
                mS1ConfigProtectArray[1] = false;
                mS1ConfigProtectArray[2] = false;
                mCheckSaftDataView.setBackgroundResource(R.drawable.check_s1_safe_data);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A device returned from the settings screen replaces mDeviceInfo, so all later
        // passthroughs and the title use the updated record.
        if (requestCode == REQUEST_COMMON_SETTING && resultCode == RESULT_OK) {
            BLDeviceInfo deviceInfo = (BLDeviceInfo) data.getSerializableExtra("INTENT_DEVICE");
            if (deviceInfo != null) {
                mDeviceInfo = deviceInfo;
                setTitle(mDeviceInfo.getName());
            }
        } else if (requestCode == REQUEST_NEW_SENSOR && resultCode == RESULT_OK) {
            // The scanned text goes to DownLoadSensorTask on the shared executor; a null extra is
            // ignored.
            String qrcodeStr = data.getStringExtra("INTENT_URL");
            if (qrcodeStr != null) {
                ((DownLoadSensorTask) new DownLoadSensorTask()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                        qrcodeStr);
            }
        }
    }

    @Override
    public BLDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    @Override
    public Map<String, Object> getData() {
        Map<String, Object>  map = new HashMap<String, Object>();
        map.put("S1SensorInfoList", mS1SensorInfoList);
        return map;
    }

    /**
     * 取消警报
     */
    private void eliminateSystemAlarm() {
        new EliminateSystemAlarmTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }


    /**
     * Parses the cloud record's string ids as longs and compares all three with each sensor on the
     * hub. A non-numeric id throws NumberFormatException to the caller.
     */
    private boolean checkIsAlreadyAddToS1(S1CloudSensorInfo s1CloudSensorInfo){

        for(S1SensorInfo s1SensorInfo : mS1SensorInfoList){
            if (s1SensorInfo.getProduct_id() == Long.parseLong(s1CloudSensorInfo.getProduct_id())
                    && s1SensorInfo.getVendor_id() == Long.parseLong(s1CloudSensorInfo.getVendor_id())
                    && s1SensorInfo.getDevice_id() == Long.parseLong(s1CloudSensorInfo.getDevice_id())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置警报类型
     */
    private void setCautionConfigTask() {

        new SetCautionConfigTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * 查询警报类型
     */
    private void queryCautionConfigTask() {

        new QueryCautionConfigTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * On each resume a thread runs the four queries in order at once, so the screen does not wait
     * 7 s for the first timer tick.
     */
    @Override
    public void onResume() {
        super.onResume();
        new Thread(new Runnable() {
            @Override
            public void run() {
                querySensorAlarmState();
                queryCautionConfigTask();
                querySensorListInfo(mBlNetworkDataParse.s1GetSensorList());
                queryCloudSensorInfo();
            }
        }).start();

        if (mGetSensorInfoTimer == null) {
            mGetSensorInfoTimer = new Timer();
            mGetSensorInfoTimer.schedule(new TimerTask() {
                // These request bytes are built once, when the TimerTask is created, and reused on
                // every tick.
                byte[] data = mBlNetworkDataParse.s1GetSensorList();

                @Override
                public void run() {
                    // The first tick allows later non-alarm replies to reset the ring through
                    // stopAlarmAnim.
                    isFirstCome = false;
                    querySensorAlarmState();
                    queryCautionConfigTask();
                    querySensorListInfo(data);
                    queryCloudSensorInfo();
                }
            }, 7000, 3000);
        }

        // Paired with stopQuery in onPause, so offline checks run only while the screen is
        // resumed.
        BLDevOfflineManager.getInstance(this).startQuery(mDeviceInfo);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot take new tasks, so the field is nulled to let the next onResume
        // create a new one.
        if (mGetSensorInfoTimer != null) {
            mGetSensorInfoTimer.cancel();
            mGetSensorInfoTimer = null;
        }
        BLDevOfflineManager.getInstance(this).stopQuery();
    }

    /**
     * Reads the hub's system config. On success it swaps in the parsed array when it is not null
     * and rerenders through initView; a failure changes nothing and shows nothing.
     */
    private class QueryCautionConfigTask extends AsyncTask<Void, Void, BLPassthroughResult> {
        @Override
        protected BLPassthroughResult doInBackground(Void... params) {
            byte[] data = mBlNetworkDataParse.s1GetSystemConfig();
            return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, data);
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);
            if (result != null && result.succeed()) {
                int[] s1Config = mBlNetworkDataParse.s1parseSystemConfig(result.getData());
                if (null != s1Config) {
                    mS1ConfigArray = s1Config;
                }
                initView();
            }
        }
    }

    /**
     * Sends the whole mS1ConfigArray with a progress dialog shown. The reply is parsed as config,
     * so the device's confirmed values replace the local ones. On failure it shows a toast: a
     * status-code message when a result exists, otherwise a generic network error. The dialog is
     * dismissed in every case.
     */
    private class SetCautionConfigTask extends AsyncTask<Void, Void, BLPassthroughResult> {
        private BLProgressDialog mBLProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBLProgressDialog = BLProgressDialog.createDialog(S1HomeActivity.this, R.string.str_loading);
            mBLProgressDialog.show();

        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {
            byte[] data = mBlNetworkDataParse.s1SetSystemConfig(mS1ConfigArray);
            return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, data);
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);
            if (result != null && result.succeed()) {
                int[] s1Config = mBlNetworkDataParse.s1parseSystemConfig(result.getData());
                if (null != s1Config) {
                    mS1ConfigArray = s1Config;
                }
                initView();
            } else {
                if (result != null) {
                    BLCommonUtils.toastShow(S1HomeActivity.this,
                            BLNetworkErrorMsgUtils.codeMessage(S1HomeActivity.this, result.getStatus()));
                } else {
                    BLCommonUtils.toastShow(S1HomeActivity.this, R.string.err_network);
                }
            }
            mBLProgressDialog.dismiss();
        }
    }

    /**
     * 查询传感器警报状态
     */
    private void querySensorAlarmState() {
        // Blocking call, run on the resume thread or on the Timer thread.
        byte[] data = mBlNetworkDataParse.s1GetSensorAlarmState();
        BLPassthroughResult result = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, data);
        if (result != null && result.succeed()) {
            final S1AlarmState s1AlarmState = mBlNetworkDataParse.s1ParseGetSensorAlarmState(result.getData());
            if (null != s1AlarmState) {
                mS1AlarmState = s1AlarmState;
                // Stops at the first sensor with status 1; for statuses [0, 1, 0] isAlarm becomes
                // true at the second entry. An empty status list leaves isAlarm as it was.
                for (S1SensorAlarmState s1SensorAlarmState : mS1AlarmState.getStatusList()) {
                    if (s1SensorAlarmState.getStatus() == 1) {
                        isAlarm = true;
                        break;
                    } else {
                        isAlarm = false;
                    }
                }
                try {
                    // List and view updates are posted to the UI thread. An alarm starts the red
                    // alarm view; once the first tick has passed, a quiet reply resets the ring
                    // through stopAlarmAnim.
                    S1HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mS1SensorAlarmStateList.clear();
                            mS1SensorAlarmStateList.addAll(s1AlarmState.getStatusList());
                            if (isAlarm) {
                                setAlarmView();
                            } else if (!isFirstCome) {
                                stopAlarmAnim();
                            }

                        }

                    });
                } catch (Exception e) {
                    BLLog.i("s1 Exception", e.getMessage(), e);
                }

            }
        }
    }

    /**
     * 查询传感器信息
     */
    private void querySensorListInfo(byte[] data) {
        // A reply that parses to null keeps the old list, while an empty list clears it and
        // refreshView then shows the add button.
        BLPassthroughResult result = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, data);
        if (result != null && result.succeed()) {
            final ArrayList<S1SensorInfo> list = mBlNetworkDataParse.s1ParseSensorList(result.getData());
            if (list != null) {
                try {
                    S1HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BLLog.d("_broadlink", "========== querySensor ==========");
                            if (list.size()!= 0) {
                                BLLog.d("_broadlink", "query list 0: " + list.get(0));
                            }
                            // Applied on the UI thread, so clear and addAll never run while the
                            // adapter is binding rows.
                            mS1SensorInfoList.clear();
                            mS1SensorInfoList.addAll(list);
                            mSensorListAdapter.notifyDataSetChanged();
                            refreshView();
                            BLLog.d("_broadlink", "========== endquerySensor ==========");
                        }
                    });
                } catch (Exception e) {
                    BLLog.i("s1 Exception", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 查询云端传感器信息
     */
    private void queryCloudSensorInfo() {
        // Iterates a copy of the sensor list, so the list being walked does not change when the UI
        // thread replaces mS1SensorInfoList.
        ArrayList<S1SensorInfo> list = new ArrayList<S1SensorInfo>();
        list.addAll(mS1SensorInfoList);
        BLLog.d("_broadlink", "========== Start Trace ==========");
        BLLog.d("_broadlink", "List size: " + list.size());
        for (S1SensorInfo s1SensorInfo : list) {
            BLLog.d("_broadlink", "s1SensorInfo: " + s1SensorInfo);
            mS1DowLoadSensorUnit.getS1CloudSensorInfo(s1SensorInfo, new S1SensorUnit.OnLoadSensorInfoListener() {
                @Override
                public void onLoad(S1CloudSensorInfo s1CloudSensorInfo) {
                    // Upsert by the three id strings: a match is replaced in place, and a record
                    // reaching the last index without a match is appended. For example, with 2
                    // entries and no match, it is appended at i = 1; the loop then checks index 2,
                    // finds the new record matching itself, sets it again and breaks.
                    if (null != s1CloudSensorInfo) {
                        if (!mS1CloudSensorInfoList.isEmpty()) {
                            for (int i = 0; i < mS1CloudSensorInfoList.size(); i++) {
                                if (mS1CloudSensorInfoList.get(i).getDevice_id()
                                        .equals(s1CloudSensorInfo.getDevice_id())
                                        && mS1CloudSensorInfoList.get(i).getVendor_id()
                                                .equals(s1CloudSensorInfo.getVendor_id())
                                        && mS1CloudSensorInfoList.get(i).getProduct_id()
                                                .equals(s1CloudSensorInfo.getProduct_id())) {
                                    mS1CloudSensorInfoList.set(i, s1CloudSensorInfo);
                                    break;
                                } else if (i == mS1CloudSensorInfoList.size() - 1) {
                                    mS1CloudSensorInfoList.add(s1CloudSensorInfo);
                                }
                            }
                        } else {
                            mS1CloudSensorInfoList.add(s1CloudSensorInfo);
                        }
                        try {
                            S1HomeActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A redraw makes getView pick up the new icon and state text
                                    // for the matching row.
                                    mSensorListAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                            BLLog.i("s1 Exception", e.getMessage(), e);
                        }
                    }
                }
            });
        }
        BLLog.d("_broadlink", "========== End Trace ==========");
    }

    /**
     * Needs a parsed alarm state; it shakes the check view and switches the ring to red, rotating.
     */
    private void setAlarmView() {
        if (null != mS1AlarmState) {
            mCheckSaftDataView.startAnimation(mShakeAnim);
            mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_red);
            mScanWarningImg.startAnimation(mRedRotateAnim);
        }
    }

    /**
     * Restores the same count-based ring colour as initView and stops both views' animations,
     * including the intro pulse and rotation.
     */
    private void stopAlarmAnim() {
        if (mS1SensorInfoList.isEmpty()) {
            mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_light_red);
        } else if (mS1SensorInfoList.size() <= 2) {
            mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_yellow);
        } else {
            mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_green);
        }
        mCheckSaftDataView.clearAnimation();
        mScanWarningImg.clearAnimation();
    }

    /**
     * reset() with setFillAfter(true) keeps each shake's last frame after it ends. Any exception
     * while loading is logged, and the remaining fields stay null.
     */
    private void loadAnim() {
        try {
            LinearInterpolator lir = new LinearInterpolator();
            mWhiteRotateAnim = AnimationUtils.loadAnimation(this, R.anim.s1_rotate_anim);
            mWhiteRotateAnim.setInterpolator(lir);
            mRedRotateAnim = AnimationUtils.loadAnimation(this, R.anim.s1_rotate_anim);
            mRedRotateAnim.setInterpolator(lir);
            mShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shakes);
            mShakeAnim.reset();
            mShakeAnim.setFillAfter(true);
            mSmallShakeAnim = AnimationUtils.loadAnimation(this, R.anim.shakes);
            mSmallShakeAnim.reset();
            mSmallShakeAnim.setFillAfter(true);
            mScaleAnim = AnimationUtils.loadAnimation(this, R.anim.scale_check);
            mScaleAnim.setDuration(600);

            mScoreScaleAnim = AnimationUtils.loadAnimation(this, R.anim.scale_check);
            mScoreScaleAnim.setDuration(600);

            // Each end of mScaleAnim hides the check view, shows the score, advances its text by
            // one step ("0" to "50", and so on up to "100") and starts mScoreScaleAnim. Text that
            // matches no entry is not advanced.
            mScaleAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mCheckSaftDataView.setVisibility(View.GONE);
                    mScoreView.setVisibility(View.VISIBLE);
                    if (mScoreView.getText().toString().equals(mScores[0])) {
                        mScoreView.setText(mScores[1]);
                    } else if (mScoreView.getText().toString().equals(mScores[1])) {
                        mScoreView.setText(mScores[2]);
                    } else if (mScoreView.getText().toString().equals(mScores[2])) {
                        mScoreView.setText(mScores[3]);
                    } else if (mScoreView.getText().toString().equals(mScores[3])) {
                        mScoreView.setText(mScores[4]);
                    }
                    mScoreView.startAnimation(mScoreScaleAnim);

                    // On reaching the last entry, the score becomes a rating by sensor count: 0
                    // gives "50" plus the bad label, 1 to 3 give "70" plus the good label, and 4
                    // or more give "90" plus the best label. That text no longer matches any entry
                    // of mScores, so later passes leave it unchanged.
                    if (mScoreView.getText().toString().equals(mScores[4])) {
                        mScoreView.clearAnimation();
                        mScanWarningImg.clearAnimation();
                        mScoreView.setTextSize(17);
                        int sensorCount = mS1SensorInfoList.size();
                        switch (sensorCount) {
                            case 0:
                                mScoreView.setText(mScores[1] + getString(R.string.s1_security_level_bad));
                                break;
                            case 1:
                            case 2:
                            case 3:
                                mScoreView.setText(mScores[2] + getString(R.string.s1_security_level_good));
                                break;
                            default:
                                mScoreView.setText(mScores[3] + getString(R.string.s1_security_level_best));
                                break;
                        }
                        // After one second, on the UI thread, the check view is shown again and
                        // the score is hidden; any exception from posting is ignored.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    S1HomeActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mCheckSaftDataView.setVisibility(View.VISIBLE);
                                            mScoreView.setVisibility(View.GONE);
                                        }

                                    });
                                } catch (Exception e) {
                                }
                            }
                        }, 1000);
                    }

                }
            });
            // When the score's pulse ends, control returns to the check view and mScaleAnim starts
            // again, which continues the loop.
            mScoreScaleAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mScoreView.setVisibility(View.GONE);
                    mCheckSaftDataView.setVisibility(View.VISIBLE);
                    mCheckSaftDataView.startAnimation(mScaleAnim);
                }
            });

        } catch (Exception e) {
            BLLog.i("s1 load anim", e.getMessage());
        }
    }

    /**
     * Sets the count-based ring colour, starts the white rotation, and starts mScaleAnim, which
     * begins the score loop.
     */
    private void initAnim() {
        if (mS1SensorInfoList.isEmpty()) {
            mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_light_red);
        } else if (mS1SensorInfoList.size() <= 2) {
            mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_yellow);
        } else {
            mScanWarningImg.setBackgroundResource(R.drawable.s1_scanning_warning_green);
        }
        mScanWarningImg.startAnimation(mWhiteRotateAnim);
        mCheckSaftDataView.startAnimation(mScaleAnim);
    }

    /**
     * With no sensors, the divider and list are hidden and the add button is shown; otherwise the
     * reverse.
     */
    private void refreshView() {
        if (mS1SensorInfoList.isEmpty()) {
            mDiviDerView.setVisibility(View.GONE);
            mSensorListView.setVisibility(View.GONE);
            mAddSensorButton.setVisibility(View.VISIBLE);
        } else {
            mDiviDerView.setVisibility(View.VISIBLE);
            mSensorListView.setVisibility(View.VISIBLE);
            mAddSensorButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the cancel-alarm command. Only a successful reply clears isAlarm and resets the views;
     * a later poll that still reports status 1 sets the alarm again.
     */
    private class EliminateSystemAlarmTask extends AsyncTask<Void, Void, BLPassthroughResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {
            byte[] data = mBlNetworkDataParse.s1EliminateSystemAlarm();
            return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, data);
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);
            if (result != null && result.succeed()) {
                isAlarm = false;
                stopAlarmAnim();
            }
        }
    }

    /**
     * Splits the scanned text with S1SensorUnit.splitQrcodeInfo, then downloads the matching cloud
     * sensor records off the UI thread, with a progress dialog shown.
     */
    class DownLoadSensorTask extends AsyncTask<String, Void, S1GetSensorInfoResult> {
        BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(S1HomeActivity.this, R.string.down_data);
            myProgressDialog.show();
        }

        @Override
        protected S1GetSensorInfoResult doInBackground(String... params) {
            return mS1DowLoadSensorUnit.downloadSensorInfo(S1SensorUnit.splitQrcodeInfo(params[0]));
        }

        @Override
        protected void onPostExecute(S1GetSensorInfoResult result) {
            super.onPostExecute(result);
            myProgressDialog.dismiss();
            try {
                // Only HTTP-style code 200 with a non-empty list counts as success. Anything else
                // reports a bad QR code.
                if (null != result && result.getList() != null && !result.getList().isEmpty() && result.getCode() == 200) { // 下载数据成功
                    // Keeps only the downloaded sensors that are not already on the hub, matched
                    // by the three ids.
                    List<S1CloudSensorInfo> canAddSensorList = new ArrayList<S1CloudSensorInfo>();
                    for(S1CloudSensorInfo s1CloudSensorInfo : result.getList()){
                        if(!checkIsAlreadyAddToS1(s1CloudSensorInfo)){
                            canAddSensorList.add(s1CloudSensorInfo);
                        }
                    }

                    // The outer check already requires a non-empty list, so this branch runs
                    // exactly when every downloaded sensor is already on the hub.
                    if(!result.getList().isEmpty() && canAddSensorList.isEmpty()){
                        BLCommonUtils.toastShow(S1HomeActivity.this, R.string.s1_add_sensor_hint);
                    }else {
                        Intent intent = new Intent();
                        // Only the first sensor that can be added is passed to
                        // S1AddSensorActivity.
                        intent.putExtra("INTENT_INDEX", canAddSensorList.get(0));
                        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        intent.setClass(S1HomeActivity.this, S1AddSensorActivity.class);
                        startActivity(intent);
                    }
                } else {
                    BLCommonUtils.toastShow(S1HomeActivity.this, R.string.err_qr);
                }
            } catch (Exception e) {
                BLLog.e("s1 DownLoadSensorTask", e.getMessage(), e);
            }
        }
    }

    /**
     * Adds cloud sensors to the hub one at a time in the background and shows each one's progress
     * through the adapter's state icons; when the work ends, the cancel button's text becomes the
     * confirm label.
     */
    class AddSensorTask extends AsyncTask<List<S1CloudSensorInfo>, Void, Void> {

        private Button            cancelButton;
        private AddSensorAdapter  adapter;
        private boolean           exitAdd = false;
        public AddSensorTask(Button cancelButton, AddSensorAdapter adapter) {
            this.cancelButton = cancelButton;
            this.adapter = adapter;
        }

        /**
         * Checked before each sensor is sent: the sensor in hand is marked failed (2) and the loop
         * stops, so the sensors after it keep their earlier state.
         */
        public void exitAdd() {
            this.exitAdd = true;
        }

        @Override
        protected Void doInBackground(List<S1CloudSensorInfo>... list) {
            
            try {
                // Each sensor is marked adding (0) and the list redrawn before its request is
                // built.
                for (S1CloudSensorInfo s : list[0]) {
                    s.setAddState(0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                    if (exitAdd) {
                        s.setAddState(2);
                        break;
                    }
                    try {
                        S1SensorInfo s1SensorInfo = new S1SensorInfo();
                        s1SensorInfo.setDevice_id(Long.parseLong(s.getDevice_id()));
                        s1SensorInfo.setName(s.getProduct_name().getBytes("utf-8"));
                        // The cloud password is read as hexadecimal, for example "1F" gives 31;
                        // protect is always set to 2 here.
                        s1SensorInfo.setPrivate_key(Long.parseLong(s.getS1_pwd(), 16));
                        s1SensorInfo.setProduct_id(Long.parseLong(s.getProduct_id()));
                        s1SensorInfo.setVendor_id(Long.parseLong(s.getVendor_id()));
                        // The sensor's alarm setting comes from its first sub-sensor's
                        // protect_set, so an empty sub-sensor list throws and marks the sensor
                        // failed.
                        s1SensorInfo.setAlarm(Integer.parseInt(s.getSensor().get(0).getProtect_set()));
                        s1SensorInfo.setProtect(2);
                        ArrayList<S1SubSensorInfo> sub = new ArrayList<S1SubSensorInfo>();
                        for (S1CloudSubSensorInfo cloudSub : s.getSensor()) {
                            S1SubSensorInfo s1sub = new S1SubSensorInfo();
                            // Empty alarm, trend, value and delay strings default to 0, but len,
                            // master and offset must parse; a bad value throws, and the catch
                            // below marks the sensor failed (2).
                            s1sub.setAlarm(TextUtils.isEmpty(cloudSub.getS1_alarm()) ? 0 : Integer.parseInt(cloudSub
                                    .getS1_alarm()));
                            s1sub.setAlarm_tread(TextUtils.isEmpty(cloudSub.getS1_alarm_trend()) ? 0 : Integer
                                    .parseInt(cloudSub.getS1_alarm_trend()));
                            s1sub.setAlarm_value(TextUtils.isEmpty(cloudSub.getS1_alarm_value()) ? 0 : Integer
                                    .parseInt(cloudSub.getS1_alarm_value()));
                            s1sub.setDelay(TextUtils.isEmpty(cloudSub.getS1_delay()) ? 0 : Integer.parseInt(cloudSub
                                    .getS1_delay()));
                            s1sub.setLen(Integer.parseInt(cloudSub.getS1_len()));
                            s1sub.setMaster(Integer.parseInt(cloudSub.getMaster()));
                            s1sub.setOffset(Integer.parseInt(cloudSub.getS1_offset()));
                            sub.add(s1sub);
                        }
                        s1SensorInfo.setSub(sub);
                        // The add reply is parsed as a sensor list, and the entry with the same
                        // device id becomes mAddSensorInfo.
                        byte[] data = mBlNetworkDataParse.s1AddNewSensor(s1SensorInfo);
                        BLPassthroughResult result = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, data);
                        if (result != null && result.succeed()) {

                                ArrayList<S1SensorInfo> sensorInfoList = mBlNetworkDataParse.s1ParseSensorList(result
                                        .getData());
                                if (sensorInfoList != null) {
                                    for (S1SensorInfo temp : sensorInfoList) {
                                        if (temp.getDevice_id() == s1SensorInfo.getDevice_id()) {
                                            mAddSensorInfo = temp;
                                            break;
                                        }
                                    }
                                }

                            s.setAddState(1);
                            mAddS1CloudSensorInfo = s;
                        } else {
                            s.setAddState(2);
                        }

                    } catch (Exception e) {
                        s.setAddState(2);
                    }
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // Runs after each attempt whatever its outcome; the cloud record is passed to
                    // the unit's local-file save with its final add state set.
                    mS1DowLoadSensorUnit.saveSensorInfoToLoaclFile(s);
                
            }

            } catch (Exception e) {
                BLLog.e("s1 Exception", e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The sensor loop has ended, so the button switches to the confirm label.
            cancelButton.setText(R.string.str_common_sure);

        }
    }

    /**
     * Builds a bottom-anchored dialog listing items, with a check mark wherever itemBools is true.
     * A tap passes an id to alertDo and then dismisses the dialog.
     */
    private Dialog showAlert(Context context, final String title, String[] items, boolean[] itemBools, final OnSelectId alertDo) {
        final Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_add_spmini_time_dialog_menu_layout, null);
        layout.setMinimumWidth(10000);
        final ListView list = (ListView) layout.findViewById(R.id.content_list);

        list.setAdapter(new AlertAdapter(context, title, items, itemBools));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // A non-empty title shifts ids down by one from position 1 on (position 2 gives id
                // 1), while position 0 passes through unchanged. AlertAdapter draws no title row.
                if (title != null && !title.equals("") && position - 1 >= 0) {
                    alertDo.onClick(position - 1);
                    dlg.dismiss();
                    list.requestFocus();
                } else {
                    alertDo.onClick(position);
                    dlg.dismiss();
                    list.requestFocus();
                }
            }
        });

        TextView btn = (TextView) layout.findViewById(R.id.cancel_text);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        // Gravity BOTTOM together with the large minimum width pins the menu to the bottom edge of
        // the screen.
        WindowManager.LayoutParams wl = dlg.getWindow().getAttributes();
        wl.x = 0;
        wl.y = -1000;
        wl.gravity = Gravity.BOTTOM;
        dlg.onWindowAttributesChanged(wl);
        dlg.setCanceledOnTouchOutside(true);
        dlg.setContentView(layout);
        dlg.show();
        return dlg;
    }

    private interface OnSelectId {
        void onClick(int id);
    }


    /**
     * Draws one row per label, with a check mark where the shared boolean array is true. It reads
     * the array held by the caller, so the marks reflect that array at the time each row is bound.
     */
    private class AlertAdapter extends BaseAdapter {
        private String[] items;
        private boolean[] s1ConfigProtectArray;

        public AlertAdapter(Context context,String title, String[] items, boolean[] s1ConfigProtectArray ) {
            super();
            this.items = items;
            this.s1ConfigProtectArray = s1ConfigProtectArray;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            String s = (String) getItem(position);
            if (null == convertView) {
                mHolder = new ViewHolder();
                convertView = View.inflate(S1HomeActivity.this, R.layout.selected_item_layout, null);
                mHolder.itemName = (TextView) convertView.findViewById(R.id.item_name);
                mHolder.selected = (ImageView) convertView.findViewById(R.id.select);

                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.itemName.setText(s);
            // Recycled rows get their visibility set in both branches, so no check mark carries
            // over from an earlier row.
            if(s1ConfigProtectArray[position]) {
                mHolder.selected.setVisibility(View.VISIBLE);
            }
            else{
                mHolder.selected.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            private TextView itemName;
            private ImageView selected;
        }
    }

    /**
     * Backed by the cloud records themselves, so setAddState changes made by AddSensorTask appear
     * on the next notifyDataSetChanged.
     */
    class AddSensorAdapter extends ArrayAdapter<S1CloudSensorInfo> {
        public AddSensorAdapter(Context context, List<S1CloudSensorInfo> list) {
            super(context, 0, 0, list);
        }

        // 配件添加状态 -1待添加 0 正在添加 1 添加成功 2 添加失败
        private static final int WATING_ADD = -1;
        private static final int ADDING     = 0;
        private static final int ADD_SUCCESS    = 1;
        private static final int ADD_FAIL   = 2;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            if (null == convertView) {
                mHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.s1_add_sensor_list_item_layout, null);
                mHolder.sensorInfo = (TextView) convertView.findViewById(R.id.sensor_info);
                mHolder.vendorInfo = (TextView) convertView.findViewById(R.id.vendor_info);
                mHolder.addState = (ImageView) convertView.findViewById(R.id.add_state);
                mHolder.addProgress = (ProgressBar) convertView.findViewById(R.id.executing_progress);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.sensorInfo.setText(getItem(position).getProduct_name());
            mHolder.vendorInfo.setText(getItem(position).getVendor_name());
            // An add state other than -1, 0, 1 or 2 leaves the visibility a recycled row already
            // had.
            if (getItem(position).getAddState() == WATING_ADD) {
                mHolder.addState.setVisibility(View.GONE);
                mHolder.addProgress.setVisibility(View.GONE);
            } else if (getItem(position).getAddState() == ADDING) {
                mHolder.addState.setVisibility(View.GONE);
                mHolder.addProgress.setVisibility(View.VISIBLE);
            } else if (getItem(position).getAddState() == ADD_SUCCESS) {
                mHolder.addState.setVisibility(View.VISIBLE);
                mHolder.addProgress.setVisibility(View.GONE);
                mHolder.addState.setImageResource(R.drawable.select);
            } else if (getItem(position).getAddState() == ADD_FAIL) {
                mHolder.addState.setVisibility(View.VISIBLE);
                mHolder.addState.setImageResource(R.drawable.s_off_line);
                mHolder.addProgress.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView sensorInfo;
            TextView vendorInfo;
            ImageView addState;
            ProgressBar addProgress;

        }

    }

    /**
     * Draws one row per sensor on the hub, combining the sensor's name, its cloud icon and state
     * text, and its alarm state.
     */
    private class SensorListAdapter extends BaseAdapter {

        private BLImageLoaderUtils mBLImageLoaderUtils = null;

        public SensorListAdapter() {
            mBLImageLoaderUtils = BLImageLoaderUtils.getInstence(S1HomeActivity.this);
        }

        @Override
        public int getCount() {
            return mS1SensorInfoList.size();
        }

        @Override
        public S1SensorInfo getItem(int position) {
            return mS1SensorInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder mHolder;
            if (null == convertView) {
                mHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.s1_sensor_list_item_layout, null);
                mHolder.sensorTypeView = (TextView) convertView.findViewById(R.id.sensor_type);
                mHolder.sensorStateView = (TextView) convertView.findViewById(R.id.sensor_state);
                mHolder.sensorIcon = (ImageView) convertView.findViewById(R.id.sensor_icon);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            // The cloud list is copied before iterating, so an upsert from a load callback does
            // not change the list being walked.
            mS1CloudSensorInfoListCopy.clear();
            mS1CloudSensorInfoListCopy.addAll(mS1CloudSensorInfoList);
            // A recycled row's icon and state text are cleared first, so a sensor with no cloud
            // record shows neither.
            mHolder.sensorIcon.setImageDrawable(null);
            mHolder.sensorStateView.setText("");
            for (S1CloudSensorInfo s1CloudSensorInfo : mS1CloudSensorInfoListCopy) {
                // Cloud ids are strings and hub ids are longs, so each cloud id is parsed before
                // comparing; a non-numeric cloud id throws here.
                if (Long.parseLong(s1CloudSensorInfo.getDevice_id()) == getItem(position).getDevice_id()
                        && Long.parseLong(s1CloudSensorInfo.getVendor_id()) == getItem(position).getVendor_id()
                        && Long.parseLong(s1CloudSensorInfo.getProduct_id()) == getItem(position).getProduct_id()) {

                    mBLImageLoaderUtils.displayImage(s1CloudSensorInfo.getPhoto(), mHolder.sensorIcon,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                    ImageView imageView = (ImageView) view;
                                    imageView.setVisibility(View.VISIBLE);
                                    imageView.setImageBitmap(bitmap);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    ImageView imageView = (ImageView) view;
                                    imageView.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                            });
                    // The state text comes from the first sub-sensor whose master flag is 1; when
                    // there is none, the text is left empty.
                    S1SubSensorInfo s1SubSensorInfo = getMasterSensorInfo(getItem(position).getSub());
                    if (s1SubSensorInfo != null) {
                        mHolder.sensorStateView.setText(mS1DowLoadSensorUnit.getMasterSensorState(
                                s1CloudSensorInfo.getSensor(), s1SubSensorInfo.getValue()));
                    } else {
                        mHolder.sensorStateView.setText("");
                    }
                }
            }

            try {
                // Sensor names arrive as UTF-8 bytes and are decoded for display.
                mHolder.sensorTypeView.setText(new String(getItem(position).getName(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Matches alarm states by sensor index; status 1 shakes the row icon, and any other
            // status stops it.
            for (S1SensorAlarmState s1SensorAlarmState : mS1SensorAlarmStateList) {
                if (s1SensorAlarmState.getIndex() == getItem(position).getIndex()) {
                    if (s1SensorAlarmState.getStatus() == 1) {
                        // An alarming sensor with product id 145 also changes the check view's
                        // image.
                        if (getItem(position).getProduct_id() == 145) {
                            mCheckSaftDataView.setBackgroundResource(R.drawable.s1_remote_sos);
                        }
                        mHolder.sensorIcon.startAnimation(mSmallShakeAnim);
                    } else {
                        mHolder.sensorIcon.clearAnimation();
                    }
                    break;
                }
            }

            return convertView;
        }

        private S1SubSensorInfo getMasterSensorInfo(List<S1SubSensorInfo> s1SubSensorList) {
            // Returns the first sub-sensor flagged master (1), or null when there is none.
            for (S1SubSensorInfo s : s1SubSensorList) {
                if (s.getMaster() == 1) {
                    return s;
                }
            }
            return null;
        }

        class ViewHolder {
            ImageView sensorIcon;
            TextView sensorTypeView;
            TextView sensorStateView;

        }
    }

    @Override
    protected void back() {
        // When the activity was opened without INTENT_ACTION, HomePageActivity is started before
        // the normal back handling.
        if (mComponentName == null) {
            Intent intent = new Intent();
            intent.setClass(S1HomeActivity.this, HomePageActivity.class);
            startActivity(intent);
            super.back();
        } else {
            super.back();
        }
    }
}
