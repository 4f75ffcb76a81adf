/*
 * Lets the user edit an S1 device's alarm settings and write them back to the device. The settings
 * are an arming delay in minutes and seconds, an alarm notice time made of an on/off flag and a
 * period in minutes, and a protect value for each sensor, shown as two switch lists: one for at
 * home and one for away. onCreate starts three separate passthrough queries on the shared
 * executor, for the system config, the alarm notice time and the sensor list. Each query fills its
 * own field when it returns, in any order, and refreshes its own views. The switch and picker
 * listeners change only these in-memory fields, and the save button sends them to the device,
 * closing the screen when the writes succeed.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1AlarmNoticeTime;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorProtect;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorProtectMap;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLTimeSetAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class S1SetAtHomeWarningActivity extends TitleActivity{
    /**
     * Device read from the "INTENT_DEVICE" extra. Its did addresses every passthrough call below,
     * so this screen needs that extra to be present.
     */
    private BLDeviceInfo mDeviceInfo;
    private BLNetWorkDataParser mBlNetworkDataParse;
    private ListView mAtHomeSensorListView;                                 //在家模式
    private ListView mOutHomeSensorListView;                                //离家模式
    private ImageButton mBtnSetDelayTime;
    private RelativeLayout mSetDelayTimeLayout;
    private TextView mDelayTimeView;

    private ImageButton mBtnSetAlarmTime;
    private RelativeLayout mSetAlarmTimeLayout;
    private TextView mAlarmTimeView;

    /**
     * Tracks the delay switch. initView recomputes it from slots 4 and 5 of the config array, so
     * after each initView it is true exactly when either slot is non-zero.
     */
    private boolean isSetDelay;

    /**
     * Sensors shown in both lists, in the order the device returned them, minus the filtered
     * products. mS1SensorProtectList holds one entry per sensor at the same position, and the
     * adapters rely on that when they read and write by position.
     */
    private ArrayList<S1SensorInfo> mS1SensorInfoList = new ArrayList<S1SensorInfo>();
    private ArrayList<S1SensorProtect> mS1SensorProtectList = new ArrayList<S1SensorProtect>();

    /**
     * System config as parsed from the device. Slot 0 is sent back as the protect map type, and
     * slots 4 and 5 hold the delay minutes and seconds. The 32 zeros stay until the config query
     * returns, so saving before then sends a type of 0 and no delay.
     */
    private int[] mS1ConfigArray = new int[32];
    /**
     * Stays null until the query parses a reply. While it is null, the alarm switch does nothing
     * and save skips the second write. A getDisable() of 0 means the notice is on, and a period of
     * 0 is shown as lasting forever.
     */
    private S1AlarmNoticeTime mS1AlarmNoticeTime;

    private AtHomeSensorListAdapter mAtHomeSensorListAdapter;
    private OutHomeSensorListAdapter mOutHomeSensorListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_set_warning_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_s1_set_at_home_warning);
        mBlNetworkDataParse = BLNetWorkDataParser.getInstace();
        mDeviceInfo = (BLDeviceInfo)getIntent().getSerializableExtra("INTENT_DEVICE");
        init();
        findView();
        setListener();
        // These three queries run at the same time. Their onPostExecute callbacks run on the main
        // thread only after onCreate returns, so the adapters created below already exist when any
        // result arrives.
        queryCautionConfigTask();
        queryAlarmNoticeTask();
        mAtHomeSensorListAdapter = new AtHomeSensorListAdapter();
        mAtHomeSensorListView.setAdapter(mAtHomeSensorListAdapter);
        mOutHomeSensorListAdapter = new OutHomeSensorListAdapter();
        mOutHomeSensorListView.setAdapter(mOutHomeSensorListAdapter);
        querySensorListInfo();
    }

    private void init(){

    }

    /**
     * Must run before setListener and before any query callback, because all of them use these
     * views.
     */
    private void findView(){
        mBtnSetDelayTime = (ImageButton)findViewById(R.id.btn_s1_warning_delay);
        mSetDelayTimeLayout = (RelativeLayout)findViewById(R.id.set_delay_time_layout);
        mDelayTimeView = (TextView) findViewById(R.id.delay_time_view);
        mBtnSetAlarmTime = (ImageButton)findViewById(R.id.btn_s1_alarm_time);
        mSetAlarmTimeLayout = (RelativeLayout)findViewById(R.id.set_alarm_time_layout);
        mAlarmTimeView = (TextView) findViewById(R.id.alarm_time_view);
        mOutHomeSensorListView = (ListView)findViewById(R.id.out_home_sensor_list);
        mAtHomeSensorListView = (ListView)findViewById(R.id.at_home_sensor_list);
    }

    private void setListener(){
        // Turning the delay on starts it at 5 minutes 0 seconds, and turning it off zeroes both
        // slots. initView then shows or hides the picker row from these values and resets
        // isSetDelay to match.
        mBtnSetDelayTime.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if(isSetDelay){
                    isSetDelay = false;
                    if(mS1ConfigArray != null){
                        mS1ConfigArray[4] = 0;
                        mS1ConfigArray[5] = 0;
                    }
                    mBtnSetDelayTime.setBackgroundResource(R.drawable.switch_off);
                }else{
                    isSetDelay = true;
                    if(mS1ConfigArray != null){
                        mS1ConfigArray[4] = 5;
                        mS1ConfigArray[5] = 0;
                    }
                    mBtnSetDelayTime.setBackgroundResource(R.drawable.switch_on);
                }
                initView();
            }
        });

        mSetDelayTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Opens the minute/second picker preset to the current delay. onSure writes the
                // picked values into slots 4 and 5 but updates only the text, so picking 0:00
                // leaves the row visible until initView runs again.
                BLTimeSetAlert.showAlert(S1SetAtHomeWarningActivity.this, 59, mS1ConfigArray[4], mS1ConfigArray[5], new BLTimeSetAlert.OnSelectListener() {
                    @Override
                    public void onSure(boolean mode, int minute, int sec) {
                        if(mS1ConfigArray != null){
                            mS1ConfigArray[4] = minute;
                            mS1ConfigArray[5] = sec;
                        }
                        mDelayTimeView.setText(BLDateUtils.toTime(minute, sec));
                    }
                });

            }
        });

        mBtnSetAlarmTime.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Flips the disable flag (0 on, 1 off) and resets the period to 0 in both
                // directions. As a result, re-enabling the alarm shows it as lasting forever until
                // a period is picked.
                if(mS1AlarmNoticeTime != null){
                    if(mS1AlarmNoticeTime.getDisable() == 0){
                        mS1AlarmNoticeTime.setDisable(1);
                        mS1AlarmNoticeTime.setPeriod(0);
                    }else{
                        mS1AlarmNoticeTime.setDisable(0);
                        mS1AlarmNoticeTime.setPeriod(0);
                    }
                    initAlarmView();
                }
            }
        });

        mSetAlarmTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Builds the picker preset: a stored period p becomes p - 1, and a result of 0
                // selects the forever option. For example, period 10 presets 9 with forever off,
                // while period 1 and period 0 both give 0 and preset forever.
                int min = 0;
                if(mS1AlarmNoticeTime != null  && mS1AlarmNoticeTime.getPeriod() != 0){
                    min = mS1AlarmNoticeTime.getPeriod() - 1;
                }
                BLTimeSetAlert.showAlert(S1SetAtHomeWarningActivity.this, R.string.str_s1_alarm_duration_forever, 120, min == 0,min == 0 ? 0 : min, new BLTimeSetAlert.OnSelectListener() {
                    @Override
                    public void onSure(boolean dueNever, int minute, int sec) {
                        // Forever is stored as period 0. Any other choice stores the picked minute
                        // count as it is, without the minus one used for the preset, and the text
                        // is updated to match.
                        if(dueNever){
                            mS1AlarmNoticeTime.setPeriod(0);
                            mAlarmTimeView.setText(R.string.str_s1_alarm_duration_forever);
                        }else{
                            mS1AlarmNoticeTime.setPeriod(minute);
                            mAlarmTimeView.setText(getString(R.string.format_minute,minute));
                        }
                    }
                });
            }
        });
        // Saving runs in the background. The activity finishes only if the device accepts the
        // writes; otherwise it stays open with the edited values.
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_gree_selector), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                new SaveDataTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }

    /**
     * Writes the settings with up to two passthroughs, one after the other, while a progress
     * dialog covers the screen.
     */
    private class SaveDataTask extends AsyncTask<Void,Void,BLPassthroughResult>{

        BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(S1SetAtHomeWarningActivity.this, R.string.str_main_settings);
            myProgressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(Void... voids) {
            // The protect map carries the delay from slots 4 and 5, the per-sensor protect entries
            // and the type from slot 0. All of these are read from the fields as they stand when
            // the task runs.
            S1SensorProtectMap info = new S1SensorProtectMap();
            info.setDelayMin(mS1ConfigArray[4]);
            info.setDelaySec(mS1ConfigArray[5]);
            info.setMap(mS1SensorProtectList);
            info.setType(mS1ConfigArray[0]);
            BLPassthroughResult result = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1SetQuerySensorPritectMap(info));
            // A null or failed first write returns at once, so the alarm notice time is not sent
            // and onPostExecute reports this first result.
            if(result == null || !result.succeed()){
                return result;
            }

            // When a notice time was loaded, its result replaces the first one. The first write
            // has already succeeded by this point, so success here means both writes succeeded.
            if(mS1AlarmNoticeTime != null){
              result = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1SetAlarmNoticeTime(mS1AlarmNoticeTime.getDisable(), mS1AlarmNoticeTime.getPeriod()));
              return  result;
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);
            myProgressDialog.dismiss();
            // Success closes the screen. A failure that carries a status shows the matching error
            // text, and a missing result shows the generic network error.
            if(result != null && result.succeed()){
                finish();
            } else  if(result != null) {
                BLCommonUtils.toastShow(S1SetAtHomeWarningActivity.this, BLNetworkErrorMsgUtils.codeMessage(S1SetAtHomeWarningActivity.this, result.getStatus()));
            }else{
                BLCommonUtils.toastShow(S1SetAtHomeWarningActivity.this, R.string.err_network);
            }
        }
    }

    /**
     * Loads the sensor list under a querying dialog, then builds the filtered sensor list and the
     * parallel protect list from the reply.
     */
    private void querySensorListInfo() {
        new AsyncTask<Void, Void, BLPassthroughResult>(){

            private BLProgressDialog mBLProgressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mBLProgressDialog = BLProgressDialog.createDialog(S1SetAtHomeWarningActivity.this,
                        R.string.querying);
                mBLProgressDialog.show();
            }

            @Override
            protected BLPassthroughResult doInBackground(Void... voids) {
                return  BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(),null, mBlNetworkDataParse.s1GetSensorList());
            }

            @Override
            protected void onPostExecute(BLPassthroughResult blpassthroughResult) {
                super.onPostExecute(blpassthroughResult);
                if(blpassthroughResult != null && blpassthroughResult.succeed()){
                    // A null parse leaves both lists and the adapters as they were, but the dialog
                    // is still dismissed below.
                    ArrayList<S1SensorInfo> list = mBlNetworkDataParse.s1ParseSensorList(blpassthroughResult.getData());
                    if(list != null){
                        mS1SensorInfoList.clear();
                        for (S1SensorInfo info : list){
                            // sensors with product id 145 and 81 are not listed here
                            if(info.getProduct_id() != 145L && info.getProduct_id() != 81L){
                                mS1SensorInfoList.add(info);
                            }
                        }
                        // Each protect entry copies the sensor's index and its current protect
                        // value, one entry per kept sensor in the same order. This makes position
                        // i in either list refer to the same sensor.
                        for (S1SensorInfo s1SensorInfo : mS1SensorInfoList){
                            S1SensorProtect sp=new S1SensorProtect();
                            sp.setIndex((int)s1SensorInfo.getIndex());
                            sp.setAttr(s1SensorInfo.getProtect());
                            mS1SensorProtectList.add(sp);
                        }
                        // Both adapters read the same sensor list, so both are refreshed.
                        mAtHomeSensorListAdapter.notifyDataSetChanged();
                        mOutHomeSensorListAdapter.notifyDataSetChanged();
                    }
                }else if(blpassthroughResult != null){
                    BLCommonUtils.toastShow(S1SetAtHomeWarningActivity.this, BLNetworkErrorMsgUtils.codeMessage(S1SetAtHomeWarningActivity.this, blpassthroughResult.getStatus()));
                }else{
                    BLCommonUtils.toastShow(S1SetAtHomeWarningActivity.this, R.string.err_network);
                }
                // Runs after every branch, error paths included, so the dialog never stays open.
                mBLProgressDialog.dismiss();
            }
        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Reads the system config without a dialog. Failures are silent and leave the zeroed default
     * array in place.
     */
    private void queryCautionConfigTask(){
        new AsyncTask<Void,Void,BLPassthroughResult>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected BLPassthroughResult doInBackground(Void... params) {
                return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1GetSystemConfig());
            }

            @Override
            protected void onPostExecute(BLPassthroughResult blpassthroughResult) {
                super.onPostExecute(blpassthroughResult);
                if(blpassthroughResult != null && blpassthroughResult.succeed()){
                    int[] mArray = mBlNetworkDataParse.s1parseSystemConfig(blpassthroughResult.getData());
                    // A null parse keeps the current array, but initView still runs, so the delay
                    // views reflect whichever array is in use.
                    if(mArray!=null){
                        mS1ConfigArray = mArray;
                    }
                    initView();
                }
            }
        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * 获取报警时限
     */
    private void queryAlarmNoticeTask(){
        // Failures and unparseable replies are silent and leave mS1AlarmNoticeTime null, so the
        // alarm views keep their layout defaults.
        new AsyncTask<Void,Void,BLPassthroughResult>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected BLPassthroughResult doInBackground(Void... params) {
                return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1GetAlarmNoticeTime());
            }

            @Override
            protected void onPostExecute(BLPassthroughResult blpassthroughResult) {
                super.onPostExecute(blpassthroughResult);
                if(blpassthroughResult != null && blpassthroughResult.succeed()){
                    S1AlarmNoticeTime parse = mBlNetworkDataParse.s1ParseGetAlarmNoticeTime(blpassthroughResult.getData());
                    if(parse != null){
                        mS1AlarmNoticeTime = parse;
                        initAlarmView();
                    }
                }
            }
        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    /**
     * Derives the delay switch from slots 4 and 5. If both are zero, the switch is off, the picker
     * row is hidden and the text is cleared. Otherwise the switch is on, the row is shown and the
     * text comes from BLDateUtils.toTime; for example, 5 and 0 turn the switch on.
     */
    private void initView(){
        if(mS1ConfigArray != null){
            if(mS1ConfigArray[4] == 0 && mS1ConfigArray[5] == 0){
                isSetDelay = false;
                mSetDelayTimeLayout.setVisibility(View.GONE);
                mBtnSetDelayTime.setBackgroundResource(R.drawable.switch_off);
                mDelayTimeView.setText("");
            }else{
                isSetDelay = true;
                mSetDelayTimeLayout.setVisibility(View.VISIBLE);
                mBtnSetDelayTime.setBackgroundResource(R.drawable.switch_on);
                mDelayTimeView.setText(BLDateUtils.toTime(mS1ConfigArray[4], mS1ConfigArray[5]));
            }
        }
    }

    /**
     * Does nothing while no notice time has been loaded. If disable is 0, it shows the switch on
     * and the duration row, with period 0 as the forever text and any other period as a minute
     * count. Otherwise it turns the switch off and hides the row.
     */
    private void initAlarmView(){
        if(mS1AlarmNoticeTime != null){
            if(mS1AlarmNoticeTime.getDisable() == 0){
               mBtnSetAlarmTime.setBackgroundResource(R.drawable.switch_on);
                mSetAlarmTimeLayout.setVisibility(View.VISIBLE);
                if(mS1AlarmNoticeTime.getPeriod() == 0){
                    mAlarmTimeView.setText(getResources().getString(R.string.str_s1_alarm_duration_forever));
                }else{
                    mAlarmTimeView.setText(getString(R.string.format_minute, mS1AlarmNoticeTime.getPeriod()));
                }
            }else{
                mBtnSetAlarmTime.setBackgroundResource(R.drawable.switch_off);
                mSetAlarmTimeLayout.setVisibility(View.GONE);
                mAlarmTimeView.setText("");
            }
        }
    }

    /**
     * Away list, one row per sensor. Its switch reflects and toggles the away part (2) of the
     * protect value, and 3 counts as on.
     */
    private class OutHomeSensorListAdapter extends BaseAdapter{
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
        public View getView(final  int position, View converView, ViewGroup parent) {
            ViewHolder holder;
            // Uses row recycling: a new row is inflated only when none is offered, and its views
            // are cached in a ViewHolder set as the tag.
            if(converView == null){
                holder = new ViewHolder();
                converView = getLayoutInflater().inflate(R.layout.select_switch_on_off_item_layout, null);
                holder.textView = (TextView) converView.findViewById(R.id.item_name);
                holder.btnSwitch = (ImageButton) converView.findViewById(R.id.btn_switch);
                converView.setTag(holder);
            }else{
                holder = (ViewHolder) converView.getTag();
            }
            holder.btnSwitch.setVisibility(View.VISIBLE);
            final S1SensorInfo mS1SensorInfo = getItem(position);
            // Sensor names arrive as bytes and are decoded as UTF-8. Every Java platform supports
            // UTF-8, so the catch is not expected to run.
            try {
                holder.textView.setText(new String(getItem(position).getName(),"utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // protect values: 0 none, 1 at home, 2 away, 3 both
            if (mS1SensorProtectList.get(position).getAttr() == 2 || mS1SensorInfo.getProtect() == 3)
                holder.btnSwitch.setBackgroundResource(R.drawable.switch_on);
            else
                holder.btnSwitch.setBackgroundResource(R.drawable.switch_off);

            final ViewHolder viewHolder = holder;
            // The listener is set again on every bind because recycled rows move between
            // positions. It reads the sensor's protect value at click time, not at bind time, and
            // writes the same new value to both the sensor and its protect entry.
            holder.btnSwitch.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    if(mS1SensorInfo.getProtect() == 3){                  // 如果是全防护 点击后改成在家防护
                        viewHolder.btnSwitch.setBackgroundResource(R.drawable.switch_off);
                        mS1SensorProtectList.get(position).setAttr(1);
                        mS1SensorInfo.setProtect(1);
                    }else if(mS1SensorInfo.getProtect() == 2){      //如果是离家防护 点击后改成未防护
                        viewHolder.btnSwitch.setBackgroundResource(R.drawable.switch_off);
                        mS1SensorProtectList.get(position).setAttr(0);
                        mS1SensorInfo.setProtect(0);
                    }else  if(mS1SensorInfo.getProtect() == 1){      // 如果是在家防护 点击后改成全防护
                        viewHolder.btnSwitch.setBackgroundResource(R.drawable.switch_on);
                        mS1SensorProtectList.get(position).setAttr(3);
                        mS1SensorInfo.setProtect(3);
                    }else{      //  如果是未防护 点击后改成离家防护
                        viewHolder.btnSwitch.setBackgroundResource(R.drawable.switch_on);
                        mS1SensorProtectList.get(position).setAttr(2);
                        mS1SensorInfo.setProtect(2);
                    }
                    // The at-home list shows the same protect values, so it is redrawn to keep its
                    // switch for this sensor in step.
                    mAtHomeSensorListAdapter.notifyDataSetChanged();
                }
            });
            return converView;
        }
        class  ViewHolder{
            TextView textView;
            ImageButton btnSwitch;
        }
    }

    /**
     * At-home list over the same sensors and the same protect entries. Its switch reflects the
     * at-home part (1) of the protect value, and 3 counts as on here too.
     */
    private class AtHomeSensorListAdapter extends BaseAdapter{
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
        public View getView(final int position, View converView, ViewGroup parent) {
            ViewHolder holder;
            // Same recycling as the away list: inflate only when no row is offered, and otherwise
            // reuse the cached holder.
            if(converView == null){
                holder = new ViewHolder();
                converView = getLayoutInflater().inflate(R.layout.select_switch_on_off_item_layout, null);
                holder.textView = (TextView) converView.findViewById(R.id.item_name);
                holder.btnSwitch = (ImageButton) converView.findViewById(R.id.btn_switch);
                converView.setTag(holder);
            }else{
                holder = (ViewHolder) converView.getTag();
            }
            holder.btnSwitch.setVisibility(View.VISIBLE);

            // The switch test below looks at both the protect entry's attr and the sensor's
            // protect value. The load copies one from the other, and every click writes both, so
            // they stay equal.
            final S1SensorInfo mS1SensorInfo = getItem(position);
            try {
                holder.textView.setText(new String(getItem(position).getName(),"utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if( mS1SensorProtectList.get(position).getAttr() == 1 || mS1SensorInfo.getProtect() == 3)  // 全防护设备会在在家防护
                holder.btnSwitch.setBackgroundResource(R.drawable.switch_on);
            else
                holder.btnSwitch.setBackgroundResource(R.drawable.switch_off);

            final ViewHolder viewHolder = holder;
            // This toggles only the at-home part: 3 goes to 2, 1 to 0, 2 to 3 and 0 to 1. Both
            // copies of the value are written, as in the away list.
            holder.btnSwitch.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    if(mS1SensorInfo.getProtect() == 3){                  // 如果是全防护 点击后改成离家防护
                        viewHolder.btnSwitch.setBackgroundResource(R.drawable.switch_off);
                        mS1SensorProtectList.get(position).setAttr(2);
                        mS1SensorInfo.setProtect(2);
                    }else if(mS1SensorInfo.getProtect() == 1){      //如果是在家防护 点击后改成未防护
                        viewHolder.btnSwitch.setBackgroundResource(R.drawable.switch_off);
                        mS1SensorProtectList.get(position).setAttr(0);
                        mS1SensorInfo.setProtect(0);
                    }else  if(mS1SensorInfo.getProtect() == 2){      // 如果是离家防护 点击后改成全防护
                        viewHolder.btnSwitch.setBackgroundResource(R.drawable.switch_on);
                        mS1SensorProtectList.get(position).setAttr(3);
                        mS1SensorInfo.setProtect(3);
                    }else{      //  如果是未防护 点击后改成在家防护
                        viewHolder.btnSwitch.setBackgroundResource(R.drawable.switch_on);
                        mS1SensorProtectList.get(position).setAttr(1);
                        mS1SensorInfo.setProtect(1);
                    }
                    // Redraws the away list so its switch for this sensor matches the new protect
                    // value.
                    mOutHomeSensorListAdapter.notifyDataSetChanged();
                }
            });
            return converView;
        }
        class  ViewHolder{
            TextView textView;
            ImageButton btnSwitch;
        }
    }
}
