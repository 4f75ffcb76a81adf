/*
 * Edits or creates one weekly repeating on/off timer for a device and saves it, along with the
 * device's other timers, as one list. onCreate reads the task list, the task's position, the task
 * being edited (absent for a new one) and the device from the intent. It then shows the task's
 * time in the phone's local time and its selected weekdays. Buttons, pickers and weekday views
 * change the activity's fields, and each change redraws the summary text. On submit, SaveTimerTask
 * converts the time back to device time, writes the task into a copy of the list, sends the whole
 * list through BLSmartPlugUtils.setPeriodTask and closes the screen with RESULT_OK on success.
 */
package cn.com.broadlink.econtrol.plus.activity.alert;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.data.BLSmartPlugUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AlertEditRepeatTaskActivity  extends BaseActivity implements View.OnClickListener {

    private Button mEnableButton;
    private Button mSwitchStateButton;
    private Button mSubmitButton;

    private TextView mDateTextView;
    private TextView mWeekTextView;

    private TextView mWeek1View; // 星期一
    private TextView mWeek2View; // 星期二
    private TextView mWeek3View; // 星期三
    private TextView mWeek4View; // 星期四
    private TextView mWeek5View; // 星期五
    private TextView mWeek6View; // 星期六
    private TextView mWeek7View; // 星期日

    private TimePicker mTimerPicker;
    private NumberPicker mSecondPicker;
    private LinearLayout mSecondPickerLayout;

    /**
     * Whether the timer is active; when false, initView disables and dims the switch button and
     * pickers and disables the weekday views.
     */
    private boolean     mIsEnable     = true;
    /**
     * Selected weekdays as numbers 1 to 7, matching mWeek1View through mWeek7View in
     * refreshWeekView; refreshWeekView keeps it sorted in ascending order.
     */
    private ArrayList<Integer> mWeekList = new ArrayList<Integer>();

    /**
     * Time shown in the pickers, in the phone's local time; init fills it with the current time
     * and initTimer overwrites it when an existing task is loaded.
     */
    private int mHour;
    private int mMin;
    private int mSec;
    /**
     * 1 means the timer turns the device on and is saved as the on-time; 0 means off and is saved
     * as the off-time.
     */
    private int mSwitchState;

    private BLSPPeriodTaskInfo mBlspPeriodTaskInfo;

    private List<BLSPPeriodTaskInfo> mPeriodList = new ArrayList<BLSPPeriodTaskInfo>();

    private int             mTaskPosition;
    private BLDeviceInfo    mDeviceInfo;
    private LinearLayout    mAlertBodyLayout;

    private void findView(){
    	mAlertBodyLayout = (LinearLayout) findViewById(R.id.body_layout);
        mEnableButton = (Button) findViewById(R.id.btn_timer_state);
        mSwitchStateButton = (Button) findViewById(R.id.btn_device_state);
        mSubmitButton = (Button) findViewById(R.id.btn_finish);

        mDateTextView = (TextView) findViewById(R.id.date_textview);
        mWeekTextView = (TextView) findViewById(R.id.week_textview);

        mWeek1View = (TextView) findViewById(R.id.week_monday_view);
        mWeek2View = (TextView) findViewById(R.id.week_tuesday_view);
        mWeek3View = (TextView) findViewById(R.id.week_wednesday_view);
        mWeek4View = (TextView) findViewById(R.id.week_thursday_view);
        mWeek5View = (TextView) findViewById(R.id.week_friday_view);
        mWeek6View = (TextView) findViewById(R.id.week_saturday_view);
        mWeek7View = (TextView) findViewById(R.id.week_sunday_view);

        mTimerPicker = (TimePicker) findViewById(R.id.timer_picker);
        mSecondPicker = (NumberPicker) findViewById(R.id.second_picker);
        mSecondPickerLayout = (LinearLayout) findViewById(R.id.second_picker_layout);
    }

    private void setListener(){
        mSwitchStateButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Toggles between 1 and 0, then initView redraws both switch backgrounds and the
                // summary label.
                mSwitchState = mSwitchState == 0 ? 1 : 0;
                initView();
            }
        });

        mEnableButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mIsEnable = !mIsEnable;

                initView();
            }
        });

        mWeek1View.setOnClickListener(this);
        mWeek2View.setOnClickListener(this);
        mWeek3View.setOnClickListener(this);
        mWeek4View.setOnClickListener(this);
        mWeek5View.setOnClickListener(this);
        mWeek6View.setOnClickListener(this);
        mWeek7View.setOnClickListener(this);

        mSubmitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Saving needs the device's time difference, so nothing is sent without a device.
                if(mDeviceInfo != null){
                    new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_guid_set_repeat_layout);

        // The list holds every timer of the device, because the save call replaces them all
        // together.
        mPeriodList = (List<BLSPPeriodTaskInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        // Index of the edited task in mPeriodList; it is -1 when the extra is missing. Only the
        // edit branch of SaveTimerTask uses it.
        mTaskPosition = getIntent().getIntExtra("INTENT_ACTION", -1);
        mBlspPeriodTaskInfo = (BLSPPeriodTaskInfo) getIntent().getSerializableExtra("INTENT_TASK");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        // Order matters: the views must be found before init configures the second picker.
        // initTimer runs last so its loaded values win over init's current-time defaults before
        // initPicker pushes them into the pickers.
        findView();
        init();
        setListener();
        initView();
        initTimer();
    }

    @Override
    public void onClick(View v) {
        // Each weekday view's tag is parsed as its day number. The result is kept as an Integer so
        // that remove below takes the remove(Object) overload and deletes that value, not the
        // element at that index.
        Integer mTaskId = Integer.parseInt(String.valueOf(v.getTag()));

        // Tapping a selected day clears it, and tapping an unselected day adds it, so no day is
        // ever listed twice.
        if(mWeekList.contains(mTaskId)){
            mWeekList.remove(mTaskId);
        }else{
            mWeekList.add(mTaskId);
        }
        refreshWeekView();
    }

    private void init() {
        mSecondPicker.setMinValue(0);
        mSecondPicker.setMaxValue(59);
        mSecondPicker.setOnLongPressUpdateInterval(100);
        mSecondPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        mHour = BLDateUtils.getCurrrentHour();
        mMin = BLDateUtils.getCurrrentMin();
        mSec = BLDateUtils.getCurrrentSeconds();

        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // seconds change only by scrolling or the buttons.
        mSecondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    private void initTimer() {

        if (mBlspPeriodTaskInfo != null) {
            mIsEnable = mBlspPeriodTaskInfo.isEnable();
            Date mOnDate = null;

            // The on-time is checked first and the literal string "null" counts as absent,
            // matching what SaveTimerTask writes. The time that is present decides mSwitchState.
            // If neither is present, the current time from init stays and the day offset stays 0.
            if (mBlspPeriodTaskInfo.getOntime() != null
                    && !mBlspPeriodTaskInfo.getOntime().equals("null")) {
                mOnDate = BLDateUtils.strToDate(mBlspPeriodTaskInfo.getOntime(), "HHmmss");
                mSwitchState = 1;
            } else if (mBlspPeriodTaskInfo.getOfftime() != null
                    && !mBlspPeriodTaskInfo.getOfftime().equals("null")) {
                mOnDate = BLDateUtils.strToDate(mBlspPeriodTaskInfo.getOfftime(), "HHmmss");
                mSwitchState = 0;
            }

            int mDiffDay = 0;

            if (mOnDate != null) {
                // stored time is device-local; convert to the phone's local time
                long mTimerDiff = BLDateUtils.dateToMillis(mOnDate.getHours(), mOnDate.getMinutes(), mOnDate.getSeconds())
                        - mDeviceInfo.getTimeDiff();
                Date mTimerDate = new Date(mTimerDiff);
                mHour = mTimerDate.getHours();
                mMin = mTimerDate.getMinutes();
                mSec = mTimerDate.getSeconds();

                // Day offset between the device-time and phone-time instants, used when converting
                // across midnight shifts the weekday.
                mDiffDay = BLDateUtils.getDiffDay(mDeviceInfo.getTimeDiff() + mTimerDiff, mTimerDiff);
            }

            mWeekList.clear();

            // The stored weekdays are in device terms, so they are passed with the negated offset;
            // SaveTimerTask passes the same offset unnegated when converting back.
            mWeekList.addAll(BLDateUtils.weeksDiffDaySwitch(mBlspPeriodTaskInfo.getRepeat(), -mDiffDay));
            initView();
        }
        initPicker();
    }

    private void initPicker() {
        mTimerPicker.setCurrentHour(mHour);
        mTimerPicker.setCurrentMinute(mMin);
        // The values are set before the listeners are attached, so loading them does not fire
        // onTimeChanged or onValueChange.
        mTimerPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMin = minute;
                refreshDataView();
            }
        });

        mSecondPicker.setValue(mSec);
        mSecondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mSec = newVal;
                refreshDataView();
            }
        });
    }

    private void initView() {
        // Called after every toggle and after loading, so the button backgrounds, labels and
        // enabled states always follow mIsEnable and mSwitchState.
        mEnableButton.setBackgroundResource(mIsEnable ? R.drawable.switch_on : R.drawable.switch_off);
        mSwitchStateButton.setBackgroundResource(mSwitchState == 1 ? R.drawable.switch_on : R.drawable.switch_off);

        refreshDataView();
        refreshWeekView();

        // The enable button itself stays usable so the timer can be turned back on. Dimming is
        // applied only to the switch button and the two pickers.
        mSwitchStateButton.setEnabled(mIsEnable);
        mTimerPicker.setEnabled(mIsEnable);
        mSecondPicker.setEnabled(mIsEnable);
        mWeek1View.setEnabled(mIsEnable);
        mWeek2View.setEnabled(mIsEnable);
        mWeek3View.setEnabled(mIsEnable);
        mWeek4View.setEnabled(mIsEnable);
        mWeek5View.setEnabled(mIsEnable);
        mWeek6View.setEnabled(mIsEnable);
        mWeek7View.setEnabled(mIsEnable);

        mSwitchStateButton.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mTimerPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
        mSecondPicker.setAlpha(mIsEnable ? 1.0f : 0.5f);
    }

    private void refreshDataView() {
        // Builds two-digit fields followed by the on or off label; for example, 7, 5 and 9 give
        // "07:05:09" and then the label.
        mDateTextView.setText(String.format("%02d:%02d:%02d", mHour, mMin, mSec) +
                (mSwitchState == 1
                        ? getString(R.string.str_scene_batch_switch_open)
                        : getString(R.string.str_scene_batch_switch_close)));
    }

    private void refreshWeekView() {
        mWeek1View.setTextColor(getResources().getColor(mWeekList.contains(1) ? R.color.black : R.color.gray));
        mWeek2View.setTextColor(getResources().getColor(mWeekList.contains(2) ? R.color.black : R.color.gray));
        mWeek3View.setTextColor(getResources().getColor(mWeekList.contains(3) ? R.color.black : R.color.gray));
        mWeek4View.setTextColor(getResources().getColor(mWeekList.contains(4) ? R.color.black : R.color.gray));
        mWeek5View.setTextColor(getResources().getColor(mWeekList.contains(5) ? R.color.black : R.color.gray));
        mWeek6View.setTextColor(getResources().getColor(mWeekList.contains(6) ? R.color.black : R.color.gray));
        mWeek7View.setTextColor(getResources().getColor(mWeekList.contains(7) ? R.color.black : R.color.gray));

        // Sorting in place makes the summary, and the list that is later saved, follow day order
        // whatever order the days were tapped in.
        Collections.sort(mWeekList);
        mWeekTextView.setText(BLDateUtils.weeksDateString(this, mWeekList));
    }

    /**
     * Runs the save off the main thread and shows a progress dialog from start to finish.
     */
    class SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AlertEditRepeatTaskActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            // Works on a copy of the list, so mPeriodList itself is not changed by the add or set
            // below, even if the save fails.
            List<BLSPPeriodTaskInfo> mPeriodTaskInfoList = new ArrayList<BLSPPeriodTaskInfo>();
            mPeriodTaskInfoList.addAll(mPeriodList);
            // convert the chosen local time to device-local time
            long mPeriodDate = BLDateUtils.dateToMillis(mHour, mMin, mSec)
                    + mDeviceInfo.getTimeDiff();
            Date gmtDate = new Date(mPeriodDate);

            String dateTime = BLDateUtils.formatDate(gmtDate.getHours(),
                    gmtDate.getMinutes(), gmtDate.getSeconds());
            // This local variable hides the activity field of the same name, so the field is
            // reached through the outer-class qualifier.
            BLSPPeriodTaskInfo mBlspPeriodTaskInfo;
            // A new task is added at the end of the list. An edited task replaces the entry at
            // mTaskPosition, so that index must point into the passed list.
            if (AlertEditRepeatTaskActivity.this.mBlspPeriodTaskInfo == null) {
                mBlspPeriodTaskInfo = new BLSPPeriodTaskInfo();
                mPeriodTaskInfoList.add(mBlspPeriodTaskInfo);
            } else {
                mBlspPeriodTaskInfo = AlertEditRepeatTaskActivity.this.mBlspPeriodTaskInfo;
                mPeriodTaskInfoList.set(mTaskPosition, mBlspPeriodTaskInfo);
            }
            // The start and done flags are cleared on every save, whatever they were before.
            mBlspPeriodTaskInfo.setStart(false);
            mBlspPeriodTaskInfo.setDone(false);
            mBlspPeriodTaskInfo.setEnable(mIsEnable);
            // Exactly one of the two times gets the time string; the other gets the literal
            // "null", which initTimer treats as absent.
            mBlspPeriodTaskInfo.setOfftime(mSwitchState == 0 ? dateTime : "null");
            mBlspPeriodTaskInfo.setOntime(mSwitchState == 1 ? dateTime : "null");

            // The offset is taken between device time and phone time, so weekdays chosen in phone
            // terms are stored in device terms.
            int diffday = BLDateUtils.getDiffDay(mPeriodDate, mPeriodDate - mDeviceInfo.getTimeDiff());
            mBlspPeriodTaskInfo.setRepeat(BLDateUtils.weeksDiffDaySwitch(mWeekList, diffday));
            return BLSmartPlugUtils.setPeriodTask(mDeviceInfo, mPeriodTaskInfoList);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any of the three outcomes is handled.
            blProgressDialog.dismiss();
            // A null result gets a generic network error; a failed result gets a message from its
            // status code. Only success sets RESULT_OK and closes the screen, so after a failure
            // the user stays here and can retry.
            if (result == null) {
                BLCommonUtils.toastShow(AlertEditRepeatTaskActivity.this, R.string.str_err_network);
            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(
                        AlertEditRepeatTaskActivity.this,
                        BLNetworkErrorMsgUtils.codeMessage(
                                AlertEditRepeatTaskActivity.this,
                                result.getStatus()));
            } else {
                setResult(RESULT_OK, null);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowManager.LayoutParams attributes = getWindow()
                .getAttributes();
        // Applied on every resume, so the window is forced back to the fixed size from BLSettings.
        attributes.height = BLSettings.P_HEIGHT;
        attributes.width = BLSettings.P_WIDTH;

        getWindow().setAttributes(attributes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the body layout leaves the screen through back(); the event is still
        // passed on to the superclass.
        if (!inRangeOfView(mAlertBodyLayout, event)) {
            back();
        }
        return super.onTouchEvent(event);
    }
}
