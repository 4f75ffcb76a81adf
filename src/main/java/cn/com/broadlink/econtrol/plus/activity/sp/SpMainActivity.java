/*
 * Runs the control screen for a plug-type device, taking the device and room from the launching
 * intent and the module record from the intent or the local database. A bottom bar of four tabs
 * swaps cached fragments in one container through switchFragment. The device profile's interface
 * list in mGuidList decides which tabs appear and whether the device clock is polled. On the timer
 * and night-light tabs, a one-second Timer reads the device time once and then advances it
 * locally. Start-up also launches a time-difference task and, for devices with no pdid, a cloud
 * firmware check that may prompt an upgrade.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DevFirmwareVersionInfoActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleDevCtrlActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.broadlink.econtrol.plus.data.BLDevInterfacer;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLEnergyConsumptionModel;
import cn.com.broadlink.econtrol.plus.mvp.model.BLFwVersionModule;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLEnergyConsumptionPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFwVersionParser;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLStyleDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 智能插座控制页面
 * 
 */
public class SpMainActivity extends TitleDevCtrlActivity {

    /** 当前设备信息 */
    public BLDeviceInfo   mDeviceInfo;

    /** 当前设备模块信息 */
    public BLModuleInfo   mModuleInfo;

    /**
     * Bottom tab buttons; each one only calls switchFragment with its index, and switchBroadGroud
     * restyles all four on every switch.
     */
    private Button        mNewButton;
    private Button        mTimerButton;
    private Button        mHistoryButton;
    private Button        mNightLightButton;

    /** 设备时间布局 **/
    private LinearLayout  mDeviceTimeLayout;
    /** 显示设备时间 **/
    private TextView      mDeviceTimeView;

    /**
     * Tab keys used both as fragment cache keys and as mCurrentIndex values; none is 0, so the
     * first switchFragment call is never skipped as a repeat.
     */
    private final int     INDEX_NEW                  = 1;
    private final int     INDEX_TIMER                = 2;
    private final int     INDEX_HISTORY              = 3;
    private final int     INDEX_LIGHT                = 4;

    /**
     * Currently shown tab, starting at 0 (no tab); onResume and onActivityResult route through it.
     */
    private int           mCurrentIndex;

    /**
     * Fragments are created on first use and afterwards only hidden or shown, never removed, so
     * each tab keeps its state between switches.
     */
    private HashMap<Integer, BaseFragment> mFragmentMap       = new HashMap<Integer, BaseFragment>();

    /** 能耗模块 */
    public BLEnergyConsumptionModel mEnergyConsumptionModel;

    /** 设备控制命令集合 */
    public List<String>   mGuidList                  = new ArrayList<>();

    /** 设备当前所在房间 */
    private BLRoomInfo    mChooseRoom                = null;

    /**
     * 设备时间
     */
    private volatile long  mDeivceTime = 0;

    /**
     * Non-null only while the device clock is being polled; the running task compares its own
     * Timer to this field to detect that it was stopped.
     */
    private Timer mQueryDeviceTimer;

    /**
     * Used only by QueryFwNewVersionTask to ask the cloud for newer firmware.
     */
    private BLFwVersionModule mBLFwVersionModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_main_layout);
        setBackVisible();

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mChooseRoom = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mEnergyConsumptionModel = new BLEnergyConsumptionPresenter(this);

        mBLFwVersionModule = new BLFwVersionParser();

        // Must run before initView, which titles the screen from mModuleInfo when it is present.
        querDeviceModule();

        // Views are bound first because setListener and init dereference them directly.
        findView();
        setListener();
        init();
        initView();
        // Runs after initView so the tab bar already reflects the profile; the first tab also
        // stops polling and hides the time row.
        switchFragment(INDEX_NEW);

        //查询设备与APP的时间同步
        new BLQueryDeviceTimeDiffTask().execute(mDeviceInfo);
        
        // Runs last and asynchronously, so an upgrade prompt appears over a fully built screen.
        checkDevFwVersion();
    }

    private void findView() {
        mNewButton = (Button) findViewById(R.id.new_view);
        mTimerButton = (Button) findViewById(R.id.timer_view);
        mHistoryButton = (Button) findViewById(R.id.history_view);
        mNightLightButton = (Button) findViewById(R.id.nightlight_view);

        mDeviceTimeLayout = (LinearLayout) findViewById(R.id.device_time_layout);
        mDeviceTimeView = (TextView) findViewById(R.id.device_time_view);
    }

    private void init() {
        // Gives the device clock a segment-display look; loaded once per activity creation.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/led.ttf");
        mDeviceTimeView.setTypeface(typeface);
    }

    private void setListener() {
        mNewButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_NEW);
            }
        });

        mTimerButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_TIMER);
            }
        });

        mHistoryButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_HISTORY);
            }
        });

        mNightLightButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(INDEX_LIGHT);
            }
        });
        // Logs the click with module id and did when a module is known, then opens the
        // more-options screen with request code 5, whose result refreshes the title.
        addRightBtn(getResources().getDrawable(R.drawable.btn_more), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                HashMap<String, String> map = new HashMap<>();
                if (mModuleInfo != null) {
                    map.put("moduleId", mModuleInfo.getModuleId());
                    map.put("did", mModuleInfo.getDid());
                }
                BLAppStatsticUtils.setEventOnClick("dev_more_option", map);

                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.setClass(SpMainActivity.this, SpMoreActivity.class);
                startActivityForResult(intent, 5);
            }
        });
    }
    
    /**
     * Hides the current tab and shows the requested one in a single transaction, then starts or
     * stops the device-clock polling to match the new tab.
     */
    private void switchFragment(int index){
        // Tapping the active tab again does nothing, so fragments are not re-resumed and polling
        // is not restarted.
        if(mCurrentIndex == index){
            return;
        }
        
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        // hide() leaves the fragment in the resumed state, so onPause is called by hand to let the
        // tab stop its own work.
        BaseFragment hideFragment = mFragmentMap.get(mCurrentIndex);
        if(hideFragment != null){
            hideFragment.onPause();
            ft.hide(hideFragment);
        }
        
        BaseFragment showFragment = mFragmentMap.get(index);
        // Any index outside the four tabs returns here, before the transaction is committed and
        // before mCurrentIndex changes.
        if(showFragment == null){
            if(index == INDEX_NEW){
                showFragment = new SpHomeFragment();
            }else if(index == INDEX_TIMER){
                showFragment = new SpTimerTaskFragment();
            }else if(index == INDEX_HISTORY){
                showFragment = new SpEnergyFragment();
            }else if(index == INDEX_LIGHT){
                showFragment = new SpLightFragment();
            }else{
                return;
            }
            mFragmentMap.put(index, showFragment);
        }
        
        // A fragment that was hidden earlier gets onResume by hand to pair with the manual
        // onPause; a new one is added to the container and runs its normal lifecycle.
        if(showFragment.isAdded()){
            showFragment.onResume();
        }else{
            ft.add(R.id.sp_content_layout, showFragment);
        }
        ft.show(showFragment);
        ft.commit();
        switchBroadGroud(index);
        mCurrentIndex = index;
        
        // Only the timer and night-light tabs show the device time; other tabs stop polling and
        // keep the row's space with INVISIBLE.
        if(mCurrentIndex == INDEX_TIMER || mCurrentIndex == INDEX_LIGHT){
            startQueryDeviceTimeTimer();
        }else{
            stopQueryDeviceTimer();
            mDeviceTimeLayout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Each button is handled on its own: the selected one gets its pressed icon and yellow text,
     * and every other button gets its normal icon and black text.
     */
    private void switchBroadGroud(int index) {
        if(index == INDEX_NEW){
            mNewButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.more_now_press, 0, 0);
            mNewButton.setTextColor(getResources().getColor(R.color.bl_yellow_color));
        }else{
            mNewButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sp_now_normal, 0, 0);
            mNewButton.setTextColor(getResources().getColor(R.color.black));
        }
        
        if(index == INDEX_HISTORY){
            mHistoryButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.more_history_press, 0, 0);
            mHistoryButton.setTextColor(getResources().getColor(R.color.bl_yellow_color));
        }else{
            mHistoryButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sp_history_normal, 0, 0);
            mHistoryButton.setTextColor(getResources().getColor(R.color.black));
        }
        
        if(index == INDEX_TIMER){
            mTimerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.more_timer_press, 0, 0);
            mTimerButton.setTextColor(getResources().getColor(R.color.bl_yellow_color));
        }else{
            mTimerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sp_timer_normal, 0, 0);
            mTimerButton.setTextColor(getResources().getColor(R.color.black));
        }
        
        if(index == INDEX_LIGHT){
            mNightLightButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.more_night_press, 0, 0);
            mNightLightButton.setTextColor(getResources().getColor(R.color.bl_yellow_color));
        }else{
            mNightLightButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sp_night_normal, 0, 0);
            mNightLightButton.setTextColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * 控制协议初始化
     */
    private void initView() {
        // Falls back to the device name, so mDeviceInfo must not be null by this point.
        if (mModuleInfo != null) {
            setTitle(mModuleInfo.getName());
        } else {
            setTitle(mDeviceInfo.getName());
        }

        // With no profile for the pid, mGuidList stays empty and the history and night-light
        // buttons keep their layout visibility.
        BLDevProfileInfo info = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        if (info != null) {
            mGuidList.clear();
            // Only the interface list of the first suid entry is read.
            mGuidList.addAll(info.getSuids().get(0).getIntfsList());
            // History is shown when the interfaces support statistics, or when "pwrhistory" is
            // present and the app runs in Chinese.
            if (BLDevInterfacer.supportStatistics(mGuidList)
                    || (hasSeviceId("pwrhistory") && BLCommonUtils.isZh(this))) {
                mHistoryButton.setVisibility(View.VISIBLE);
            } else {
                mHistoryButton.setVisibility(View.GONE);
            }
            if (hasSeviceId("ntlight")) {
                mNightLightButton.setVisibility(View.VISIBLE);
            } else {
                mNightLightButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plain membership test on the profile interface list; returns false before initView fills it
     * or when the id is null.
     */
    public boolean hasSeviceId(String pid) {
        if (pid == null || mGuidList == null) {
            return false;
        }
        return mGuidList.contains(pid);
    }

    /**
     * Prefers the module passed in the intent and otherwise takes the first module stored for the
     * device's did; on a database error it logs and leaves mModuleInfo null.
     */
    private void querDeviceModule() {
        if (mDeviceInfo == null) {
            return;
        }
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");

        if (mModuleInfo == null) {
            try {
                List<BLModuleInfo> modules = new BLModuleInfoDao(getHelper()).queryModuleInfoByDeviceId(mDeviceInfo
                        .getDid());

                if (!modules.isEmpty()) {
                    mModuleInfo = modules.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected BLDeviceInfo provideDevInfo() {
        return mDeviceInfo;
    }
    
    /**
     * Polling is stopped in onPause, so it is restarted here when the user returns to the timer or
     * night-light tab.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(mCurrentIndex == INDEX_TIMER || mCurrentIndex == INDEX_LIGHT){
            startQueryDeviceTimeTimer();
        }else{
            mDeviceTimeLayout.setVisibility(View.GONE);
        }
   }

    /**
     * Shows the time row and starts polling only when the device exposes the "devtime" interface;
     * otherwise the row stays invisible.
     */
    private void startQueryDeviceTimeTimer() {
        // 查询设备时间
        if (hasSeviceId("devtime")) {
            mDeviceTimeLayout.setVisibility(View.VISIBLE);
            // 定时器
            startQueryDeviceTimer();
        } else {
            mDeviceTimeLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopQueryDeviceTimer();
    }

    /**
     * Resetting mDeivceTime to 0 forces a fresh device query on the next start; the lock pairs
     * with the task's write so a reply that arrives late cannot follow the reset.
     */
    private void stopQueryDeviceTimer() {
        if (mQueryDeviceTimer != null) {
            synchronized (this) {
                mDeivceTime = 0;
                mQueryDeviceTimer.cancel();
                mQueryDeviceTimer = null;
            }
        }
    }

    /**
     * Does nothing while a timer exists, so repeated tab switches or resumes never stack timers;
     * the task runs immediately and then every 1000 ms on the Timer thread.
     */
    private void startQueryDeviceTimer() {
        if (mQueryDeviceTimer == null) {
            mQueryDeviceTimer = new Timer();
            final Timer timer = mQueryDeviceTimer;
            mQueryDeviceTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    // The device is queried only while no time is known; after one success, each
                    // tick just advances the local copy.
                    if (mDeivceTime <= 0) {
                        BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("devtime");
                        BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(mDeviceInfo.getPid(),
                                mDeviceInfo.getDid(), null, param);

                        if (result != null && result.succeed()) {// 查询成功，获取数据
                            String time = BLDevCtrDataUtils.devTimeParse(result.getData());

                            Date date = BLDateUtils.strToDate(time, "Z-yyyyMMdd-hhmmss");
                            synchronized (SpMainActivity.this) {
                                // Stores the result only if this task's timer is still the active
                                // one, so a reply for a stopped timer cannot overwrite the reset
                                // value.
                                if (mQueryDeviceTimer == timer) {
                                    mDeivceTime = date.getTime();
                                }
                            }
                        }
                    }

                    // The view update is posted to the UI thread because TextView changes must not
                    // come from the Timer thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (mDeivceTime > 0) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(mDeivceTime);

                                // HOUR ranges 0–11 and AM_PM is 1 in the afternoon, so 3 PM gives
                                // 3 + 12 = 15 for the 24-hour display.
                                int hour = calendar.get(Calendar.HOUR);
                                if (1 == calendar.get(Calendar.AM_PM)) {// 小插座显示24小时格式时间
                                    hour += 12;
                                }

                                mDeviceTimeView.setText(BLDateUtils.toTime(hour, calendar.get(Calendar.MINUTE),
                                        calendar.get(Calendar.SECOND)));
                                // Adds one second per one-second tick to estimate the device clock
                                // between queries, which only happen again after a stop resets the
                                // value.
                                mDeivceTime += 1000;
                            }
                        }
                    });

                }
            }, 0, 1000);
        }
    }

    /**
     * Request 5 comes from the more-options screen and replaces the module and title; request 15
     * is passed on to the fragment of the current tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 5) {
            mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODEL");

            if (mModuleInfo != null) {
                setTitle(mModuleInfo.getName());
            }
        } else if (resultCode == RESULT_OK && requestCode == 15) {
            BaseFragment baseFragment = mFragmentMap.get(mCurrentIndex);
            if(baseFragment != null){
                baseFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Hands the possibly updated module back to the caller before closing.
     */
    @Override
    protected void back() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        setResult(RESULT_OK, intent);
        super.back();
    }
    
    /**
     * The cloud firmware check runs only when the device's pdid is empty.
     */
    private void checkDevFwVersion(){
        if(TextUtils.isEmpty(mDeviceInfo.getPdid())){
            new QueryFwNewVersionTask().execute();
        }
    }
    
    /**
     * Queries the cloud off the main thread; a non-null result, while the activity is not
     * finishing, brings up an upgrade prompt.
     */
    private class QueryFwNewVersionTask extends AsyncTask<Void, Void, FwVersionInfo> {

        @Override
        protected FwVersionInfo doInBackground(Void... params) {
            return mBLFwVersionModule.queryCloudNewFwVersion(SpMainActivity.this, mDeviceInfo);
        }

       
        @Override
        protected void onPostExecute(final FwVersionInfo fwVersionInfo) {
            super.onPostExecute(fwVersionInfo);
            if(fwVersionInfo != null && !isFinishing()){
                BLAlert.showAlert(SpMainActivity.this, getString(R.string.str_common_hint), getString(R.string.str_new_fw_update_hint), 
                                           getString(R.string.str_common_upgrade), new BLStyleDialog.OnBLDialogBtnListener() {
                    
                    @Override
                    public void onClick(Button button) {
                        // Opens the firmware screen with the device did, the version info found
                        // and the action flag set to true.
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_ID", mDeviceInfo.getDid());
                        intent.putExtra("INTENT_OBJECT", fwVersionInfo);
                        intent.putExtra("INTENT_ACTION", true);
                        intent.setClass(SpMainActivity.this, DevFirmwareVersionInfoActivity.class);
                        startActivity(intent);
                    }
                }, getString(R.string.str_common_cancel), new BLStyleDialog.OnBLDialogBtnListener() {
                    
                    @Override
                    public void onClick(Button button) {
                        // Choosing cancel closes this control screen as well as the prompt.
                        finish();
                    }
                });
            }
        }
        
    }

}
