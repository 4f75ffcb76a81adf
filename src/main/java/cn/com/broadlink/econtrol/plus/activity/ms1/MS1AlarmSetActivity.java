/*
 * Edits a single alarm for a device and sends the device's full alarm list back to it. onCreate
 * takes the alarm, the list, the slot index, the bound sources and the device from the launching
 * intent. It shifts the alarm's time by the device's time difference and fills the views through
 * initView. The picker, the mode box and two result screens change the shared mM1AlarmInfo and
 * hour/minute fields: weekdays return with request 0 and the sound source with request 1. initView
 * is called again after each result. Saving shifts the picked time, puts the alarm into the list
 * and sends the list encoded by setAlarm.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1AlarmInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1QueryAlarmResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class MS1AlarmSetActivity extends TitleActivity {
    private TimePicker          mDatePicker;

    private RelativeLayout      mLayoutSource;
    private RelativeLayout      mLayoutSelectWeeks;

    private TextView            mTVSource;
    private TextView            mWeeksView;

    private CheckBox            mGetUpModeBox;

    private String[]            mWeeksDay;
    private String[]            mSoureNameArray;

    /**
     * Alarm being edited; its hour and minute are rewritten from the picker values only in
     * saveAlarmListTask.
     */
    private M1AlarmInfo         mM1AlarmInfo;
    /**
     * Hour and minute shown in the picker; the time-change listener keeps them current, so
     * initView can redraw after a result without losing an edit.
     */
    private int                 mM1AlarmHour;
    private int                 mM1AlarmMin;

    /**
     * Whole alarm list; the edited alarm is placed into it and the entire list is sent on save.
     */
    private List<M1AlarmInfo>   mM1AlarmInfoList;

    /**
     * Slot in mM1AlarmInfoList to overwrite; an index at or past the list size means append, e.g.
     * the default 0 on an empty list.
     */
    private int                 mPostion;

    public BLDeviceInfo         mDeviceInfo = null;
    private M1BindSourceResult  ms1BindSourceResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1_alarm_set_layout);
        setTitle(R.string.add_alarm_clock);
        setBackWhiteVisible();

        mM1AlarmInfo = getIntent().getParcelableExtra("INTENT_ACTION");
        mM1AlarmInfoList = getIntent().getParcelableArrayListExtra("INTENT_ARRAY");

        mPostion = getIntent().getIntExtra("INTENT_TYPE", 0);
        ms1BindSourceResult =  (M1BindSourceResult)getIntent().getSerializableExtra("INTENT_BIND_LIST");
        // mDeviceInfo is used without a null check below, so the launcher must pass INTENT_DEVICE.
        mDeviceInfo = (BLDeviceInfo)getIntent().getSerializableExtra("INTENT_DEVICE");

        mWeeksDay = getResources().getStringArray(R.array.m1_week_array);
        mSoureNameArray = getResources().getStringArray(R.array.m1_source_v71_array);

        // A new alarm starts enabled, with the first source, recycle 1 and mode 1, and its weeks
        // left as M1AlarmInfo creates them.
        if (mM1AlarmInfo == null) {
            mM1AlarmInfo = new M1AlarmInfo();
            mM1AlarmInfo.setEnable(1);
            mM1AlarmInfo.setUrl(MS1Constat.SOURCE_ARRAY[0]);
            mM1AlarmInfo.setRecycle(1);
            mM1AlarmInfo.setMode(1);

            // The start time is the phone's current hour and minute turned into a millisecond
            // value, moved by the device's time difference, then split back into hour and minute.
            long changeDataToMill = BLCommonUtils.changeDataToMill(BLCommonUtils.getPhoneHour(),
                    BLCommonUtils.getPhoneMin());
            changeDataToMill = changeDataToMill + mDeviceInfo.getTimeDiff();

            mM1AlarmInfo.setHour(BLCommonUtils.getHourByMill(changeDataToMill));
            mM1AlarmInfo.setMin(BLCommonUtils.getMinByMill(changeDataToMill));
        } else {
            // An existing alarm's time is moved back by the difference here and forward again in
            // saveAlarmListTask, so an untouched alarm is sent with its original time; e.g. a
            // difference worth one hour shows a stored 8:00 as 7:00.
            long changeDataToMill = BLCommonUtils.changeDataToMill(mM1AlarmInfo.getHour(),
                    mM1AlarmInfo.getMin());
            changeDataToMill = changeDataToMill - mDeviceInfo.getTimeDiff();

            mM1AlarmInfo.setHour(BLCommonUtils.getHourByMill(changeDataToMill));
            mM1AlarmInfo.setMin(BLCommonUtils.getMinByMill(changeDataToMill));
        }

        mM1AlarmHour = mM1AlarmInfo.getHour();
        mM1AlarmMin = mM1AlarmInfo.getMin();

        // Views must be found before listeners are attached and before initView fills them.
        findView();
        setListener();

        initView();
    }

    /*
     * 查询控件
     */
    private void findView() {
        mDatePicker = (TimePicker) findViewById(R.id.ms1_data_picker);
        mDatePicker.setIs24HourView(true);
        // Keeps the picker's inner fields from taking focus.
        mDatePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        mLayoutSource = (RelativeLayout) findViewById(R.id.layout_source);
        mLayoutSelectWeeks = (RelativeLayout) findViewById(R.id.select_weeks_layout);

        mTVSource = (TextView) findViewById(R.id.tv_source);

        mWeeksView = (TextView) findViewById(R.id.weeks);

        mGetUpModeBox = (CheckBox) findViewById(R.id.btn_get_up_mode);
    }

    /*
     * 设置事件监听
     */
    private void setListener() {

        // Opens the source screen with request code 1, passing the current url so it can mark the
        // selected row; the chosen url comes back in onActivityResult.
        mLayoutSource.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(MS1AlarmSetActivity.this, MS1AlarmSourceActivity.class);
                intent.putExtra("INTENT_TYPE", mM1AlarmInfo.getUrl());
                intent.putExtra("INTENT_BIND_LIST", ms1BindSourceResult);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                startActivityForResult(intent, 1);
            }
        });

        // Opens weekday selection with request code 0, passing the current weeks array under the
        // same key the result is read from.
        mLayoutSelectWeeks.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MS1AlarmSetActivity.this, MS1SelectWeekActivity.class);
                intent.putExtra("INTENT_ADD_TIMER",
                        mM1AlarmInfo.getWeeks());
                startActivityForResult(intent, 0);
            }
        });

        // Only the fields change here; the alarm object gets the new time when it is saved.
        mDatePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                mM1AlarmHour = hour;
                mM1AlarmMin = minute;
            }

        });

        mGetUpModeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mode 1 when checked and 0 when not; initView sets the box by the same rule.
                mM1AlarmInfo.setMode(isChecked ? 1 : 0);

            }

        });

        // Save in the title bar converts the time and sends the whole list to the device.
        setRightButtonOnClickListener(R.string.save,
                getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        saveAlarmListTask();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as backing out, leave the alarm unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                mM1AlarmInfo.setWeeks(data
                        .getIntArrayExtra("INTENT_ADD_TIMER"));
                initView();
            }
            if (requestCode == 1) {
                mM1AlarmInfo.setUrl(data.getStringExtra("INTENT_ACTION"));
                initView();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent carrying INTENT_ACTION replaces the source url, which is the key the source
        // screen uses in its result; without it, only the views are redrawn.
        if (intent.getStringExtra("INTENT_ACTION") != null) {
            mM1AlarmInfo.setUrl(intent.getStringExtra("INTENT_ACTION"));
        }
        initView();
    }

    /**
     * Converts the picked time, stores the alarm in its slot and sends the full list with the
     * setalarm command.
     */
    private void saveAlarmListTask() {
        // The picked hour and minute are moved forward by the device's time difference before
        // being stored, the reverse of the shift onCreate applies to an existing alarm.
        long changeDataToMill = BLCommonUtils.changeDataToMill(mM1AlarmHour, mM1AlarmMin);

        changeDataToMill = changeDataToMill + mDeviceInfo.getTimeDiff();

        mM1AlarmInfo.setHour(BLCommonUtils.getHourByMill(changeDataToMill));
        mM1AlarmInfo.setMin(BLCommonUtils.getMinByMill(changeDataToMill));

        // Overwrites the alarm at mPostion when that slot exists, otherwise appends; the list is
        // changed before sending, whether or not the send succeeds.
        if (mPostion < mM1AlarmInfoList.size()) {
            mM1AlarmInfoList.set(mPostion, mM1AlarmInfo);
        } else {
            mM1AlarmInfoList.add(mM1AlarmInfo);
        }

        // The list is encoded by setAlarm and serialized with fastjson into the parameter of the
        // setalarm command.
        BLStdControlParam setDevStatus = BLDevCtrDataUtils.setDevStatus("setalarm",
                JSON.toJSON(setAlarm(mM1AlarmInfoList)).toString());
        MS1BoundUnit.getInstance(MS1AlarmSetActivity.this).setMS1Timer(MS1AlarmSetActivity.this,
                mDeviceInfo.getDid(), setDevStatus, new MS1BoundUnit.MS1ControlCallBack() {

                    @Override
                    public <T> void success(T result) {
                        BLCommonUtils
                                .toastShow(MS1AlarmSetActivity.this, R.string.save_success);
                        // Closing on success returns to the launching screen.
                        finish();
                    }

                    @Override
                    public <T> void onfailed(T errorResult) {
                        // A non-null error is cast to BLStdControlResult and its status turned
                        // into a message; null gets the generic network error toast.
                        if (errorResult != null) {
                            BLNetworkErrorMsgUtils.codeMessage(MS1AlarmSetActivity.this,
                                    ((BLStdControlResult) errorResult).getStatus());
                        } else {
                            BLCommonUtils
                                    .toastShow(MS1AlarmSetActivity.this, R.string.str_err_network);
                        }
                    }
                });
    }

    /** 设置闹钟，生成要提交的数据 */
    public static MS1QueryAlarmResult setAlarm(List<M1AlarmInfo> mAlarmInfoList) {
        // Each alarm becomes one dash-separated string, enable-hour:minute-weekmask-url-mode, in a
        // map array with the same length and order as the list.
        MS1QueryAlarmResult setAlamrmResult = new MS1QueryAlarmResult();
        setAlamrmResult.setCommand("alarm-setting");
        String[] map = new String[mAlarmInfoList.size()];
        for (int i = 0; i < mAlarmInfoList.size(); i++) {
            M1AlarmInfo mm1AlarmInfo = mAlarmInfoList.get(i);
            StringBuffer weeksBuffer = new StringBuffer();
            weeksBuffer.append(mm1AlarmInfo.getEnable());
            weeksBuffer.append("-");
            // Hour and minute are written without padding, so 7:05 becomes 7:5.
            weeksBuffer.append(mm1AlarmInfo.getHour());
            weeksBuffer.append(":");
            weeksBuffer.append(mm1AlarmInfo.getMin());
            weeksBuffer.append("-");

            // Bit j of wk is set when weeks[j] is 1, and bit 7 is set when any day is set;
            // getWeeks must hold at least seven entries.
            int wk = 0;
            int isGroup = 0;

            for (int j = 0; j < 7; j++) {
                if (mm1AlarmInfo.getWeeks()[j] == 1) {
                    wk |= (1 << j);
                    isGroup = 1;
                }
            }
            // Example: weeks 1,0,1,0,0,0,0 give 1|4 = 5, plus 128 from bit 7, so 133, written as
            // lowercase hex 85 without padding; no days give 0 and all seven give ff.
            isGroup <<= 7;
            wk |= isGroup;

            weeksBuffer.append(Integer.toHexString(wk));
            weeksBuffer.append("-");
            weeksBuffer.append(mm1AlarmInfo.getUrl());
            weeksBuffer.append("-");
            weeksBuffer.append(mm1AlarmInfo.getMode());
            map[i] = weeksBuffer.toString();

        }
        setAlamrmResult.setMap(map);
        return setAlamrmResult;
    }

    /**
     * 初始化控件
     */
    private void initView() {

        // Redraws every view from the shared fields; onActivityResult and onNewIntent call it
        // after changing the alarm.
        mDatePicker.setCurrentHour(mM1AlarmHour);
        mDatePicker.setCurrentMinute(mM1AlarmMin);

        mTVSource.setText(getSoureName(mM1AlarmInfo.getUrl()));
        mWeeksView.setText(getweeks(mM1AlarmInfo.getWeeks()));

        mGetUpModeBox.setChecked(mM1AlarmInfo.getMode() == 1 ? true : false);

    }

    /**
     * Finds the url's index in SOURCE_ARRAY and returns the name at that index; an unknown url
     * falls back to index 0, and a null url throws in equals.
     */
    private String getSoureName(String sourceUrl) {
        int sourceCode = 0;
        for (int i = 0; i < MS1Constat.SOURCE_ARRAY.length; i++) {
            if (sourceUrl.equals(MS1Constat.SOURCE_ARRAY[i])) {
                sourceCode = i;
                break;
            }
        }

        // The v71 name array must have an entry for every index of SOURCE_ARRAY.
        return mSoureNameArray[sourceCode];
    }

    /**
     * Lists the selected day names, or a fixed text for no days or for all days.
     */
    private String getweeks(int[] weeks) {
        StringBuffer weeksStr = new StringBuffer();
        // noRepeat stays true only when every entry is 1.
        boolean noRepeat = true;
        for (int i = 0; i < weeks.length; i++) {
            if (weeks[i] == 1) {
                weeksStr.append(mWeeksDay[i]);
                weeksStr.append(",");
            } else {
                noRepeat = false;
            }
        }
        // Checked before noRepeat, so an empty weeks array, which leaves noRepeat true, still
        // reads as run once.
        if (TextUtils.isEmpty(weeksStr)) {
            return getString(R.string.run_one_time);
        }
        if (noRepeat) {
            return getString(R.string.every_day);
        }
        // Cuts the trailing comma; e.g. entries 1,0,1,0,0,0,0 give the first and third day names
        // joined by one comma.
        return weeksStr.toString().substring(0, weeksStr.toString().lastIndexOf(","));
    }

}
