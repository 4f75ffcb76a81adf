/*
 * Edits an environment-triggered rule for an A1 sensor device and sends it to that device. The
 * rule object mIfttt starts with default times and is passed by extra to the environment, time and
 * target-device screens. It is replaced or updated from what those screens return through
 * onActivityResult or onNewIntent, and initView then redraws the summary rows. Picking a target
 * device turns its first standard control value into command bytes, length-prefixed for some
 * device types. Saving checks that a sensor, a device and a command are set, stamps today's date,
 * serializes the rule, passes it through to the A1 and opens the device home with the list the
 * device returns.
 */
package cn.com.broadlink.econtrol.plus.activity.a1;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTTResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.data.BLEairConstant;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import java.util.ArrayList;

public class A1AddIFTTTActivity extends TitleActivity {

    private LinearLayout         mSetEnviromentLayout;

    private LinearLayout         mSetTimerLayout;

    private LinearLayout         mSetOrderLayout;

    private TextView             mEnviromentText;

    private TextView             mExectueTimeText;

    private TextView             mExectueWeekText;

    private TextView             mOrderText;

    private TextView             mArrowEnviromentText;

    private TextView             mArrowTimeText;

    private TextView             mArrowOrderText;

    /**
     * Sensor names indexed by mIfttt.eairSensorType.
     */
    private String[]             mEairSensorNamList;

    /**
     * Day names indexed by the position of each flag in the week array passed to getweeks.
     */
    private String[]             mWeeksDay;

    /**
     * The A1 device from the launching intent; it supplies the did for the pass-through call and
     * the time difference used to convert rule times between device and phone.
     */
    private BLDeviceInfo         mDeviceInfo;

    /**
     * The rule being edited; every sub-screen receives it as INTENT_OBJECT and may hand back a
     * replacement, so this field, not a saved reference, always holds the current rule.
     */
    private A1IFTTT              mIfttt;

    private BLNetWorkDataParser  mBlNetworkDataParse;
    
    /**
     * Sends the finished rule to the A1 and, on success, moves to the device home with the rule
     * list the device answers with.
     */
    class EditIftttTask extends AsyncTask<Void, Void, BLPassthroughResult> {
        BLProgressDialog myProgressDialog;

        @Override
        public void onPreExecute() {

            myProgressDialog = BLProgressDialog.createDialog(A1AddIFTTTActivity.this, null);
            myProgressDialog.show();

        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {
            // Serializes the whole rule, including the date set by saveIfttt and the command bytes
            // from getIntentData, then sends it raw to the A1 itself with no sub-device id.
            byte[] iftttData = mBlNetworkDataParse.setIFTTTbytes(mIfttt);
            BLLog.i("ifttt Data", BLCommonUtils.bytesToHexString(iftttData));
            return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, iftttData);
        }

        @Override
        public void onPostExecute(BLPassthroughResult result) {
            myProgressDialog.dismiss();
            // Three outcomes: a null result gets the generic network message, a failed status gets
            // the message for that code, and success navigates; on both failures the screen stays
            // open so the user can retry.
            if (null != result) {
                if (result.succeed()) {
                    A1IFTTTResult ifttResult = mBlNetworkDataParse.parseIFTTTList(result.getData());
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_ARRAY", ifttResult.iftttList);
                    // CLEAR_TOP lets an A1HomeActivity already in the task be reached by clearing
                    // the screens above it, and that screen receives the fresh list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(A1AddIFTTTActivity.this, A1HomeActivity.class);
                    startActivity(intent);
                    back();

                } else {
                    BLCommonUtils.toastShow(A1AddIFTTTActivity.this, BLNetworkErrorMsgUtils.codeMessage(A1AddIFTTTActivity.this, result.getStatus()));
                }
            } else {
                BLCommonUtils.toastShow(A1AddIFTTTActivity.this, R.string.str_err_network);
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1_add_ifttt_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_ifttt);

        // Read before initIfttt, which needs the device's time difference.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        initIfttt();
        mEairSensorNamList = getResources().getStringArray(R.array.eair_sensor_array);
        mWeeksDay = getResources().getStringArray(R.array.week_array);
        mBlNetworkDataParse = BLNetWorkDataParser.getInstace();
        findView();
        setListener();
    }

    private void initIfttt() {
        mIfttt = new A1IFTTT();
        // Start and end both default to the same hour and minute: dateToMillis(0, 0, 0) shifted by
        // the device's time difference. initView turns this device-side time back by subtracting
        // the same offset.
        long mill = BLDateUtils.dateToMillis(0, 0, 0) + mDeviceInfo.getTimeDiff();
        int[] date = BLDateUtils.millsToDateArray(mill);
        mIfttt.mStartEairTimeInfo.hour = date[3];
        mIfttt.mStartEairTimeInfo.minute = date[4];
        
        date = BLDateUtils.millsToDateArray(BLDateUtils.dateToMillis(0, 0, 0) + mDeviceInfo.getTimeDiff());
        mIfttt.mEndEairTimeInfo.hour = date[3];
        mIfttt.mEndEairTimeInfo.minute = date[4];

    }

    /**
     * findview of activity
     */
    private void findView() {
        mSetEnviromentLayout = (LinearLayout) findViewById(R.id.set_environment_layout);
        mSetTimerLayout = (LinearLayout) findViewById(R.id.set_time_layout);
        mSetOrderLayout = (LinearLayout) findViewById(R.id.set_command_layout);

        mEnviromentText = (TextView) findViewById(R.id.environment_value);
        mExectueTimeText = (TextView) findViewById(R.id.exectue_time);
        mExectueWeekText = (TextView) findViewById(R.id.exectue_week);
        mOrderText = (TextView) findViewById(R.id.command);

        mArrowEnviromentText = (TextView) findViewById(R.id.arrow_environment);
        mArrowTimeText = (TextView) findViewById(R.id.arrow_time);
        mArrowOrderText = (TextView) findViewById(R.id.arrow_order);

    }

    /**
     * set listener to button or view
     */
    private void setListener() {
        // Each row passes the current rule; only the time screen also gets the device and is
        // started for a result.
        mSetEnviromentLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_OBJECT", mIfttt);
                intent.setClass(A1AddIFTTTActivity.this, A1SetEnvironmentActivity.class);
                startActivity(intent);

            }
        });
        mSetTimerLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_OBJECT", mIfttt);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.setClass(A1AddIFTTTActivity.this, A1SetTimeActivity.class);
                startActivityForResult(intent, 2);

            }
        });
        mSetOrderLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_OBJECT", mIfttt);
                intent.setClass(A1AddIFTTTActivity.this, A1SelectDeviceAvtivity.class);

                startActivity(intent);

            }
        });
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_gree_selector),
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                        saveIfttt();

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Only the time screen is started for a result (request code 2), but any RESULT_OK is
            // taken as a returned rule that replaces mIfttt whole.
            mIfttt = (A1IFTTT) data.getSerializableExtra("INTENT_OBJECT");
            initView();
        }

    }

    /**
     * Results from the screens started with plain startActivity arrive here when a new intent is
     * delivered to this existing instance.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getIntentData(intent);
    }

    private void getIntentData(Intent intent) {

        String value = intent.getStringExtra("INTENT_NAME");
        ArrayList<BLStdData> data = (ArrayList<BLStdData>) intent.getSerializableExtra("INTENT_DATA");
        BLDeviceInfo deviceInfo = (BLDeviceInfo) intent.getSerializableExtra("INTENT_DEVICE");
        // A selected command is accepted only as a single standard value. With more than one, the
        // user is warned and the method returns before INTENT_OBJECT is read or the view is
        // redrawn.
        if (null != data && !data.isEmpty()) {
            if (data.size() > 1) {
                BLAlert.showDilog(this, getString(R.string.str_common_hint), getString(R.string.str_main_no_group_button),
                        getString(R.string.str_common_sure), null, null);
                return;
            }
            if (null != value) {
                mOrderText.setText(value);
            }

            if (null != deviceInfo) {
                String did;
                // A non-empty parent id marks a sub-device, whose commands go to the parent's did
                // with this device's did as the sub-device id. For example, pdid P and did S give
                // did P and subdid S; otherwise did is the device's own and subdid is null.
                if (TextUtils.isEmpty(deviceInfo.getPdid())) {
                    did = deviceInfo.getDid();
                } else {
                    did = deviceInfo.getPdid();
                }

                String subdid;
                if (TextUtils.isEmpty(deviceInfo.getPdid())) {
                    subdid = null;
                } else {
                    subdid = deviceInfo.getDid();
                }

                if (!TextUtils.isEmpty(subdid)) {
                    // For a sub-device, the parent's cached info, when found, supplies type, MAC,
                    // terminal id and key, so the rule targets the parent; if the parent is not
                    // cached, the sub-device's own fields are used.
                    BLDeviceInfo devinfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
                    if (null != devinfo) {
                        deviceInfo = devinfo;
                    }
                }
                mIfttt.devType = deviceInfo.getDeviceType();
                // The colon-separated MAC is stored as bare hex digits.
                mIfttt.mac = deviceInfo.getMac().replace(":", "");
                mIfttt.id = deviceInfo.getTerminalId();
                mIfttt.publicKey = BLCommonUtils.parseStringToByte(deviceInfo.getKey());

                // Only the first standard value is turned into control bytes; a null result leaves
                // the previous mIfttt.data untouched, and saveIfttt then checks it.
                byte[] dataValue = BLLet.Controller.dnaControlData(did, subdid, BLDevCtrDataUtils.setDevStatus(data.get(0)));
                if (null != dataValue) {
                    // device types between 20000 and 30000 need a length prefix
                    if (deviceInfo.getDeviceType() > 20000
                            && deviceInfo.getDeviceType() < 30000) {
                        // The bounds are exclusive: types 20001 to 29999 get the prefix, while
                        // 20000 and 30000 do not.
                        mIfttt.data = packageV2Data(dataValue);

                    } else {
                        mIfttt.data = dataValue;
                    }

                }

            }

        }
        
        // Runs whether or not a command was read. If the intent also carries a rule object, it
        // replaces mIfttt, and the device fields just written go with the old instance.
        A1IFTTT ifttt = (A1IFTTT) intent.getSerializableExtra("INTENT_OBJECT");
        if (null != ifttt) {
            mIfttt = ifttt;          
        }
        initView();
    }
    
    // 解析数据
    private byte[] parseStringToByte(String str) {
        // Turns each pair of hex digits into one byte, e.g. "2c01" gives 0x2C, 0x01. An odd
        // trailing digit is dropped because the length is halved, and non-hex text throws
        // NumberFormatException.
        byte[] buff = new byte[str.length() / 2];
        for (int i = 0, where = 0; i < buff.length; i++, where += 2) {
            buff[i] = (byte) Integer.parseInt(str.substring(where, where + 2), 16);
        }
        return buff;
    }

    /**
     * Prefixes the command with its length as two bytes, low byte first. For 300 bytes, hex "12c"
     * is padded to "012c" and pair-reversed to "2c01", giving 0x2C 0x01 before the data. For 5
     * bytes, "05" is padded by sendToSize to "0500", giving 0x05 0x00.
     */
    private byte[] packageV2Data(byte[] data) {
        if (null == data) {
            return null;
        }
        byte[] rawLength = parseStringToByte(sendToSize(tenTo16_2(data.length), 2));
        byte[] dataSend = new byte[data.length + 2];
        System.arraycopy(rawLength, 0, dataSend, 0, 2);
        System.arraycopy(data, 0, dataSend, 2, data.length);
        return dataSend;
    }

    /**
     * Pads a hex string to size bytes: one leading zero if its length is odd, then zeros appended
     * on the right so the little-endian value is unchanged, e.g. "05" with size 2 becomes "0500".
     * Strings already long enough are returned as they are.
     */
    private String sendToSize(String str, int size) {
        String value = str;
        if (value.length() % 2 != 0) {
            value = "0" + value;
        }
        int len = value.length();
        int cha = size * 2 - len;
        for (int i = 0; i < cha; i++) {
            value = value + "0";
        }
        return value.toString();
    }

    /**
     * Returns the hex text of t with even length and its bytes reversed, e.g. 4660 is "1234" and
     * comes back as "3412".
     */
    private String tenTo16_2(int t) {
        String str = Integer.toHexString(t);
        if (str.length() % 2 != 0) {
            str = "0" + str;
        }
        str = Hexbackrow(str);
        return str;
    }

    /**
     * Reverses the order of two-digit pairs, taking them from the end. For odd length the first
     * digit is zero-padded and moved to the end, e.g. "abc" becomes "bc0a"; tenTo16_2 always
     * passes an even length.
     */
    private String Hexbackrow(String s) {
        int len = s.length();
        int l = len / 2;
        int cut = len % 2;
        String backStr = "";
        String startStr = "";
        if (cut != 0) {
            startStr = "0" + s.substring(0, 1);// 将奇数开头进行转化
        }
        for (int i = 0; i < l; i++) {
            backStr = backStr + s.substring(len - 2, len);
            len = len - 2;
        }
        return backStr + startStr;
    }

    /**
     * Redraws the environment, time and week rows from mIfttt; it is called whenever mIfttt is
     * replaced or updated from another screen.
     */
    private void initView() {
        // -1 means no sensor has been chosen yet, so the environment row keeps its layout text.
        if (mIfttt.eairSensorType != -1) {
            mArrowEnviromentText.setText(mEairSensorNamList[mIfttt.eairSensorType]);
            StringBuffer sb = new StringBuffer();
            sb.append(mEairSensorNamList[mIfttt.eairSensorType]);
            // sensor type 3 is air quality, whose direction is reversed
            switch (mIfttt.eairTrigger) {
                case BLEairConstant.Trigger.CONDITION_UP:
                    if (mIfttt.eairSensorType == BLEairConstant.SensorType.EAIR_AIR) {
                        sb.append(getString(R.string.str_main_down));
                    } else {
                        sb.append(getString(R.string.str_main_up));
                    }
                    break;
                case BLEairConstant.Trigger.CONDITION_DOWN:
                    if (mIfttt.eairSensorType == BLEairConstant.SensorType.EAIR_AIR) {
                        sb.append(getString(R.string.str_main_up));
                    } else {
                        sb.append(getString(R.string.str_main_down));
                    }
                    break;
                default:
                    break;
            }

            // Temperature and humidity print the value with a unit, while light, air and noise use
            // the value as an index into a string array. For example, temperature with
            // CONDITION_UP and value 25 gives the sensor name, the up text, "25" and the Celsius
            // text.
            switch (mIfttt.eairSensorType) {
                case BLEairConstant.SensorType.EAIR_TEMP:
                    mEnviromentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.temperature_2, 0, 0, 0);
                    sb.append(mIfttt.eairSensorValueInteger + getString(R.string.str_devices_celsius));
                    break;
                case BLEairConstant.SensorType.EAIR_HUMIDITY:
                    mEnviromentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.water_2, 0, 0, 0);
                    sb.append(mIfttt.eairSensorValueInteger + "%");
                    break;
                case BLEairConstant.SensorType.EAIR_LIGHT:
                    mEnviromentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sun2, 0, 0, 0);
                    String[] lightArray = getResources().getStringArray(R.array.light_array);
                    sb.append(lightArray[mIfttt.eairSensorValueInteger]);
                    break;
                case BLEairConstant.SensorType.EAIR_AIR:
                    mEnviromentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.air_2, 0, 0, 0);
                    String[] airArray = getResources().getStringArray(R.array.air_array);
                    sb.append(airArray[mIfttt.eairSensorValueInteger]);
                    break;
                case BLEairConstant.SensorType.EAIR_VOICE:
                    mEnviromentText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sound_2, 0, 0, 0);
                    String[] noiseArray = getResources().getStringArray(R.array.voice_array);
                    sb.append(noiseArray[mIfttt.eairSensorValueInteger]);
                    break;
                default:
                    break;
            }
            mEnviromentText.setText(sb);
        }

        if (mIfttt.timeEnable == 1) {
            mExectueTimeText.setVisibility(View.VISIBLE);
            mExectueWeekText.setVisibility(View.VISIBLE);
            // Stored times are in device time; subtracting the time difference gives the
            // phone-time hour and minute that are shown.
            long startTime = BLDateUtils.dateToMillis(mIfttt.mStartEairTimeInfo.hour, mIfttt.mStartEairTimeInfo.minute, 0) - mDeviceInfo.getTimeDiff();
            long endTime = BLDateUtils.dateToMillis(mIfttt.mEndEairTimeInfo.hour, mIfttt.mEndEairTimeInfo.minute, 0) - mDeviceInfo.getTimeDiff();
            
            int[] starttimeDate = BLDateUtils.millsToDateArray(startTime);
            int[] endTimeDate = BLDateUtils.millsToDateArray(endTime);
            
            mExectueTimeText.setText(formatTime(starttimeDate[3], starttimeDate[4], endTimeDate[3], endTimeDate[4]));
            
            int hour  = mIfttt.mStartEairTimeInfo.hour;
            int min   = mIfttt.mStartEairTimeInfo.minute;
            // index is the day difference getDiffDay reports between the device time and the
            // converted phone time, and it is used to shift each weekday flag onto the phone's
            // day.
            int index = BLDateUtils.getDiffDay(BLDateUtils.dateToMillis(hour, min, 0), startTime);
            
         // convert device weeks to phone weeks
            int[] newWeeks = BLDateUtils.getNewWeeksFromDeviceToPhone(mIfttt.mStartEairTimeInfo.weeks, index);
            
            mExectueWeekText.setText(getweeks(newWeeks));
            mArrowTimeText.setText(R.string.str_place_open);
        } else {
            mExectueTimeText.setVisibility(View.GONE);
            mExectueWeekText.setVisibility(View.GONE);
            mArrowTimeText.setText(R.string.str_place_close);
        }
    }

    /**
     * Lists the set days, each followed by a comma, e.g. flags 1,0,1,0,0,0,0 give mWeeksDay[0] and
     * mWeeksDay[2]. No day set gives the run-once text, and every day set gives the every-day
     * text. The empty check comes first, so an empty array also gives run-once.
     */
    private String getweeks(int[] weeks) {
        StringBuffer weekStr = new StringBuffer();
        boolean allsetted = true;
        for (int i = 0; i < weeks.length; i++) {
            if (weeks[i] == 1) {
                weekStr.append(mWeeksDay[i]);
                weekStr.append(",");
            } else {
                allsetted = false;
            }
        }
        if (TextUtils.isEmpty(weekStr)) {
            return getString(R.string.str_common_execute_only_once);
        }

        if (allsetted) {
            return getString(R.string.str_statistics_everyday);
        }
        return weekStr.toString();
    }

    private String formatTime(int hour1, int min1, int hour2, int min2) {
        // For example, 8, 5, 18, 30 gives "08:05 - 18:30".
        return String.format("%02d:%02d - %02d:%02d", hour1, min1, hour2, min2);
    }

    /**
     * Checks sensor, target device (by MAC) and command bytes in that order, stopping at the first
     * missing one with its own message.
     */
    private void saveIfttt() {
        if (mIfttt.eairSensorType == -1) {
            BLCommonUtils.toastShow(this, R.string.str_main_choose_environment_parameters);
            return;
        }
        if (TextUtils.isEmpty(mIfttt.mac)) {
            BLCommonUtils.toastShow(this, R.string.str_main_choose_device);
            return;
        }

        if (null == mIfttt.data || mIfttt.data.length == 0) {
            BLCommonUtils.toastShow(this, R.string.str_main_rechoose_order);
            return;
        }
        // item name is limited to 50 bytes
        byte[] value = mOrderText.getText().toString().getBytes();
        if (value.length > 50) {
            byte[] lenghtValue = new byte[50];
            System.arraycopy(value, 0, lenghtValue, 0, 50);
            value = lenghtValue;
        }
        mIfttt.itemName = value;
        // The start date is set to today on every save, overwriting any date already in the rule,
        // before the task serializes it.
        mIfttt.mStartEairTimeInfo.year = BLDateUtils.getCurrrentYear();
        mIfttt.mStartEairTimeInfo.month = BLDateUtils.getCurrrentMonth();
        mIfttt.mStartEairTimeInfo.day = BLDateUtils.getCurrrentDay();
        new EditIftttTask().execute();

    }

}
