/*
 * Edits one automation rule for an S1 device (trigger sensors, an optional time window with week
 * days and a keep time, and device or scene commands), then saves it to the cloud and has the
 * device download it. onCreate reads the intent extras and picks add or edit mode. Three picker
 * screens each receive the shared mIfttt and hand back a replaced copy, and initView redraws the
 * summary from it. Saving first posts the rule's JSON over the AES HTTP accessor, then sends the
 * returned id and a download URL to the device by passthrough, then polls the device's download
 * state once a second.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.s1.S1SensorUnit;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.BLAesHttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.S1AddIftttParam;
import cn.com.broadlink.econtrol.plus.http.data.S1AddIftttResult;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudIftttInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudSensorInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CommandDevicelInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CommandSceneInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1IftttSensorInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1UpdateIftttParam;
import cn.com.broadlink.econtrol.plus.http.data.s1.S1ApiUrls;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class S1AddIFTTTActivity extends TitleActivity {
    /**
     * Adding is refused once mIftttCount reaches this value: with 16 existing rules, save shows
     * the limit toast, but editing an existing rule still works.
     */
    public static final int MAX_IFFF_COUNT = 16;
    private BLDeviceInfo mDeviceInfo;
    private BLNetWorkDataParser mBlNetworkDataParse;
    private S1CloudIftttInfo mIfttt;
    private S1IFTTT mS1IFTTT;
    /**
     * Chooses which save task runs: SaveS1ToCloudeIftttTask when true, EditS1ToCloudeIftttTask
     * when false.
     */
    private boolean mAddNewIfttt = true;
    /**
     * Count of the device's existing rules, read from INTENT_INDEX, with 0 when the extra is
     * absent.
     */
    private int mIftttCount;
    /**
     * Loads cloud sensor details through a listener callback and resolves sensor names and states
     * for the trigger summary.
     */
    private S1SensorUnit mS1DowLoadSensorUnit;

    private TextView mEnviromentText;
    private TextView mExectueTimeText;
    private TextView mNextDayText;
    private TextView mExectueWeekText;
    private TextView mDelayTimeText;
    private TextView mOrderText;


    private LinearLayout mSetEnviromentLayout;
    private LinearLayout mSetTimerLayout;
    private LinearLayout mSetOrderLayout;

    private String[] mWeeksDay;
    private ArrayList<S1SensorInfo> mS1SensorInfoList = new ArrayList<S1SensorInfo>();
    private ArrayList<String> mS1SelectedValueNameList;

    /**
     * Every extra is read before findView and setListener, because the click handlers and initView
     * depend on mDeviceInfo, mIfttt and the sensor list being set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_add_ifttt_layout);
        setTitle(R.string.ifttt, getResources().getColor(R.color.bl_white));
        setBackWhiteVisible();
        mS1DowLoadSensorUnit = new S1SensorUnit(this);
        mBlNetworkDataParse = BLNetWorkDataParser.getInstace();
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // INTENT_OBJECT must be present; its sensors are copied into the list that the trigger
        // picker and the name lookups in initView use.
        mS1SensorInfoList.addAll((Collection<? extends S1SensorInfo>) getIntent().getSerializableExtra("INTENT_OBJECT"));

        mIftttCount = getIntent().getIntExtra("INTENT_INDEX", 0);

        // Whether INTENT_ACTION is present decides the mode: absent starts a blank rule, present
        // edits the passed rule.
        if (getIntent().getSerializableExtra("INTENT_ACTION") == null) {
            initAddIfttt();
            mAddNewIfttt = true;
        } else {
            mIfttt = (S1CloudIftttInfo) getIntent().getSerializableExtra("INTENT_ACTION");
            mAddNewIfttt = false;
        }
        // Only the edit task reads mS1IFTTT (its id and index), so in edit mode this extra must be
        // present.
        mS1IFTTT = (S1IFTTT) getIntent().getSerializableExtra("IFTTT");
        mWeeksDay = getResources().getStringArray(R.array.week_array);
        findView();
        setListener();
    }

    /**
     * Builds a blank rule whose start and end time both equal midnight plus the device time
     * difference; initView subtracts that difference again, so a new rule shows 00:00 as its time.
     * It reads mDeviceInfo, so it has to run after the device extra is loaded.
     */
    private void initAddIfttt() {
        mIfttt = new S1CloudIftttInfo();
        long millisecondTime = BLDateUtils.dateToMillis(0, 00, 00) + mDeviceInfo.getTimeDiff();
        // In the array this returns, index 3 holds the hour and index 4 the minute, the same
        // indices that initView reads.
        int[] timeData = BLDateUtils.millsToDateArray(millisecondTime);
        mIfttt.setStartTimerHour(timeData[3]);
        mIfttt.setStartTimerMin(timeData[4]);
        mIfttt.setEndTimerHour(timeData[3]);
        mIfttt.setEndTimerMin(timeData[4]);
    }

    private void findView() {
        mSetEnviromentLayout = (LinearLayout) findViewById(R.id.set_environment_layout);
        mSetTimerLayout = (LinearLayout) findViewById(R.id.set_time_layout);
        mSetOrderLayout = (LinearLayout) findViewById(R.id.set_command_layout);
        mEnviromentText = (TextView) findViewById(R.id.environment_value);
        mExectueTimeText = (TextView) findViewById(R.id.exectue_time);
        mNextDayText = (TextView) findViewById(R.id.the_next_day_view);
        mExectueWeekText = (TextView) findViewById(R.id.exectue_week);
        mDelayTimeText = (TextView) findViewById(R.id.delay_time);
        mOrderText = (TextView) findViewById(R.id.command);

    }

    /**
     * Each picker gets the current mIfttt under INTENT_ACTION, with its own request code (0 for
     * trigger, 2 for time, 3 for commands). onActivityResult treats all three codes the same way.
     */
    private void setListener() {
        mSetEnviromentLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_OBJECT", mS1SensorInfoList);
                intent.putExtra("INTENT_ACTION", mIfttt);
                intent.setClass(S1AddIFTTTActivity.this, S1SelectTriggerActivity.class);
                S1AddIFTTTActivity.this.startActivityForResult(intent, 0);
            }
        });

        mSetTimerLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                // The time picker also gets the device so that it can apply the device time
                // difference.
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_ACTION", mIfttt);
                intent.setClass(S1AddIFTTTActivity.this, S1SelectTimeActivity.class);
                S1AddIFTTTActivity.this.startActivityForResult(intent, 2);
            }
        });

        mSetOrderLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mIfttt);
                intent.setClass(S1AddIFTTTActivity.this, S1SelectDeviceActivity.class);
                S1AddIFTTTActivity.this.startActivityForResult(intent, 3);
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_white), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The checks run in this order: rule count, then trigger sensors, then commands.
                // The count limit blocks adding only, not editing.
                if (mAddNewIfttt && mIftttCount >= MAX_IFFF_COUNT) {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.error_s1_max_time_list);
                    return;
                }
                // The rule's sensor list is expected to be non-null here; an empty list blocks
                // saving.
                if (mIfttt.getSensorList().isEmpty()) {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.err_select_enviromental_param);
                    return;
                }
                // Saving needs at least one device command or one scene command; with both lists
                // empty the user is prompted to set one.
                if (mIfttt.getCommandInfo().getDeviceCommandList().isEmpty() && mIfttt.getCommandInfo().getSceneCommandList().isEmpty()) {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.please_set_order);
                } else if (mAddNewIfttt) {
                    new SaveS1ToCloudeIftttTask().execute();
                } else {
                    new EditS1ToCloudeIftttTask().execute();
                }
            }
        });

    }

    /**
     * On RESULT_OK the returned rule replaces mIfttt entirely, so any change made in the picker
     * wins. initView runs even when the picker was cancelled, which redraws the unchanged rule.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                case 2:
                case 3:
                    mIfttt = (S1CloudIftttInfo) data.getSerializableExtra("INTENT_ACTION");
                    // Stored from the result but never read by the code in this class.
                    mS1SelectedValueNameList = (ArrayList<String>) data.getSerializableExtra("INTENT_S1_IF_VALUE");
                    break;
                default:
                    break;
            }
        }
        initView();
    }

    /**
     * Only replaces the rule when the new intent carries one, so an intent without INTENT_ACTION
     * keeps the current rule and just redraws it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        S1CloudIftttInfo tempIfttt = (S1CloudIftttInfo) intent.getSerializableExtra("INTENT_ACTION");
        if (tempIfttt != null) {
            mIfttt = tempIfttt;
        }
        initView();
    }

    /**
     * Redraws every time the screen comes to the front, including the first showing after
     * onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initView();
    }

    /**
     * Fills three summaries from mIfttt: the trigger text, the time window with week days and keep
     * time, and the command list.
     */
    private void initView() {
        List<S1IftttSensorInfo> s1IftttSensorList = mIfttt.getSensorList();
        final StringBuffer enviromentBuffer = new StringBuffer();
        for (final S1IftttSensorInfo s1IftttSensorInfo : s1IftttSensorList) {
            // sensor type 64 is the alarm trigger, shown without a sensor lookup
            if (s1IftttSensorInfo.getSensor() != 64) {
                S1SensorInfo databean = new S1SensorInfo();
                databean.setDevice_id(s1IftttSensorInfo.getDevice_id());
                databean.setVendor_id(s1IftttSensorInfo.getVendor_id());
                databean.setProduct_id(s1IftttSensorInfo.getProduct_id());
                mS1DowLoadSensorUnit.getS1CloudSensorInfo(databean, new S1SensorUnit.OnLoadSensorInfoListener() {
                    @Override
                    public void onLoad(S1CloudSensorInfo s1CloudSensorInfo) {
                        if (s1CloudSensorInfo != null) {
                            // Joins the integer and one-digit decimal parts into tenths, for
                            // example integer 25 and decimal 3 give 253.
                            int value = s1IftttSensorInfo.getInteger() * 10 + s1IftttSensorInfo.getDecimal();
                            String s = mS1DowLoadSensorUnit.getSensroName(databean, mS1SensorInfoList) + " " + mS1DowLoadSensorUnit.getSensorState(s1CloudSensorInfo.getSensor(), value, s1IftttSensorInfo.getSensor(), mS1DowLoadSensorUnit.getSensorIndex(databean, mS1SensorInfoList));
                            enviromentBuffer.append(s + ",");
                        }
                    }
                });
            } else {
                enviromentBuffer.append(getString(R.string.caution) + ",");
            }
        }
        // Drops the final comma, for example "A,B," becomes "A,B"; an empty buffer is shown as
        // empty text.
        mEnviromentText.setText(enviromentBuffer.toString().contains(",") ? enviromentBuffer.toString().substring(0, enviromentBuffer.toString().lastIndexOf(",")) : enviromentBuffer.toString());
        // The time lines appear only when timerEnable is 1; any other value hides all three time
        // views.
        if (mIfttt.getTimerEnable() == 1) {
            mExectueTimeText.setVisibility(View.VISIBLE);
            mExectueWeekText.setVisibility(View.VISIBLE);
            // Stored times include the device time difference; subtracting it gives the hour and
            // minute that are shown, the inverse of initAddIfttt.
            long startTme_mills = BLDateUtils.dateToMillis(mIfttt.getStartTimerHour(), mIfttt.getStartTimerMin(), 00) - mDeviceInfo.getTimeDiff();
            long endTime_mills = BLDateUtils.dateToMillis(mIfttt.getEndTimerHour(), mIfttt.getEndTimerMin(), 00) - mDeviceInfo.getTimeDiff();
            int[] dataStart = BLDateUtils.millsToDateArray(startTme_mills);
            int[] dataEnd = BLDateUtils.millsToDateArray(endTime_mills);
            int startHour = dataStart[3];
            int startMin = dataStart[4];
            int endHour = dataEnd[3];
            int endMin = dataEnd[4];
            mExectueTimeText.setText(formatTime(startHour, startMin, endHour, endMin));
            // A start at or after the end means the window crosses midnight, for example
            // 22:00-06:00 gives 1320 >= 360 and shows the next-day marker. Equal times such as
            // 00:00-00:00 show it as well.
            if (startHour * 60 + startMin >= endHour * 60 + endMin) {
                mNextDayText.setVisibility(View.VISIBLE);
            } else {
                mNextDayText.setVisibility(View.GONE);
            }
            // Shifts the stored week flags by the whole-day difference getDiffDay finds between
            // the raw start time and the converted one, so that a start time moved across midnight
            // moves its days too.
            int[] realWeek = BLDateUtils.getNewWeeksFromDeviceToPhone(mIfttt.getWeek(), BLDateUtils.getDiffDay(BLDateUtils.dateToMillis(mIfttt.getStartTimerHour(), mIfttt.getStartTimerMin(), 00), startTme_mills));
            mExectueWeekText.setText(getweeks(realWeek));
        } else {
            mExectueTimeText.setVisibility(View.GONE);
            mExectueWeekText.setVisibility(View.GONE);
            mNextDayText.setVisibility(View.GONE);
        }

        // The keep time is shown only when keepEnable is 1, formatted from keepHour and keepMin.
        if (mIfttt.getKeepEnable() == 1) {
            mDelayTimeText.setText(getString(R.string.format_delay_time, mIfttt.getKeepHour(), mIfttt.getKeepMin()));
            mDelayTimeText.setVisibility(View.VISIBLE);
        } else {
            mDelayTimeText.setVisibility(View.GONE);
        }
        StringBuffer orderBuffer = new StringBuffer();
        ArrayList<String> does = new ArrayList<>();
        for (S1CommandDevicelInfo s1CommandDevicelInfo : mIfttt.getCommandInfo().getDeviceCommandList()) {
            orderBuffer.append(s1CommandDevicelInfo.getCommandName());
            orderBuffer.append(",");
            does.add(s1CommandDevicelInfo.getMac());
        }
        for (S1CommandSceneInfo s1CommandSceneInfo : mIfttt.getCommandInfo().getSceneCommandList()) {
            orderBuffer.append(s1CommandSceneInfo.getName());
            orderBuffer.append(",");
        }
        mOrderText.setText(orderBuffer.toString().contains(",") ? orderBuffer.toString().substring(0, orderBuffer.toString().lastIndexOf(",")) : orderBuffer.toString());
    }

    /**
     * Zero-pads each part, for example 7, 5, 22, 0 gives "07:05 - 22:00".
     */
    private String formatTime(int startHour, int startMin, int endHour, int endMin) {
        return String.format("%02d:%02d - %02d:%02d", startHour, startMin, endHour, endMin);
    }

    /**
     * Reads a flag of 1 at index i as "day i selected" and uses mWeeksDay[i] for its name, so
     * mWeeksDay must have at least as many entries as realWeeks. The empty check comes before the
     * every-day check, because with no day selected isEveryDay is still true for an empty array.
     * For example, [1,0,1,0,0,0,0] gives the names at index 0 and 2 joined by a comma.
     */
    private String getweeks(int[] realWeeks) {
        StringBuffer weekBuffer = new StringBuffer();
        boolean isEveryDay = true;
        for (int i = 0; i < realWeeks.length; i++) {
            if (realWeeks[i] == 1) {
                weekBuffer.append(mWeeksDay[i]);
                weekBuffer.append(",");
            } else {
                isEveryDay = false;
            }
        }
        if (TextUtils.isEmpty(weekBuffer)) {
            return getString(R.string.excute_current_day);
        }
        if (isEveryDay) {
            return getString(R.string.every_day);
        } else {
            return (weekBuffer.toString().substring(0, weekBuffer.toString().lastIndexOf(",")));
        }
    }

    /**
     * Adds the rule: a progress dialog is shown on the UI thread, the network and device work runs
     * in doInBackground, and onPostExecute turns the returned passthrough result into a toast.
     */
    class SaveS1ToCloudeIftttTask extends AsyncTask<Void, Void, BLPassthroughResult> {
        BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(S1AddIFTTTActivity.this, R.string.saving);
            myProgressDialog.show();
        }

        /**
         * Returns null when the cloud call fails or does not return code 200, or when encoding
         * fails. Otherwise it returns the first failed or non-pending device reply. It returns
         * null as well if the state is still 1 after 11 queries (index 0 through 10), and
         * onPostExecute reports that as a network error.
         */
        @Override
        protected BLPassthroughResult doInBackground(Void... voids) {
            // Sets iftttEnable to 1 before serializing, so every rule saved here is uploaded
            // enabled.
            mIfttt.setIftttEnable(1);
            final String ifttJsonString = JSON.toJSONString(mIfttt);
            BLLog.e("ifttJsonString", ifttJsonString);
            S1AddIftttParam s1AddIftttParam = new S1AddIftttParam(S1AddIFTTTActivity.this);
            // The cloud request is keyed by the device MAC without separators; the rule JSON is
            // sent as the body.
            s1AddIftttParam.setDeviceid(BLCommonUtils.getNoSplitMac(mDeviceInfo.getMac()));
            BLAesHttpAccessor blAesHttpAccessor = new BLAesHttpAccessor(S1AddIFTTTActivity.this);
            S1AddIftttResult s1AddIftttResult = blAesHttpAccessor.execute(S1ApiUrls.S1_ADD_IFTTT(), s1AddIftttParam, ifttJsonString, S1AddIftttResult.class);
            if (s1AddIftttResult != null && s1AddIftttResult.getCode() == 200) {
                BLPassthroughResult passthrough;
                try {
                    final String addIftt_URL = S1ApiUrls.S1_FIR_GET_IFTTT_INFO();
                    // use the resolved address of the host when one is available
                    String host = BLCommonUtils.urlHost(addIftt_URL);
                    String ipaddress = BLCommonUtils.hostInetAddress(host);
                    String newURL = (!TextUtils.isEmpty(ipaddress)) ? addIftt_URL.replace(host, ipaddress)
                            : addIftt_URL;
                    // The device command carries the cloud-assigned rule id as bytes and the
                    // download URL encoded as UTF-8.
                    byte[] senddata = mBlNetworkDataParse.s1AddIfttt(BLCommonUtils.parseStringToByte(s1AddIftttResult.getId()), newURL.getBytes("utf-8"));
                    passthrough = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, senddata);
                    if (passthrough == null || !passthrough.succeed()) {
                        // Makes one retry with the same bytes if the first passthrough fails or
                        // returns null.
                        passthrough = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, senddata);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
                if (passthrough != null && passthrough.succeed()) {
                    publishProgress();
                    // The value parsed from the add reply is the index that each status query
                    // below asks about.
                    int addRet = mBlNetworkDataParse.s1ParseAddIftttResult(passthrough.getData());
                    int state = -1;
                    BLPassthroughResult result = null;
                    int index = 0;
                    // poll the device while it is still downloading the rule
                    do {
                        try {
                            // An interrupted sleep is only logged, and polling goes on at once.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        result = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1QueryAddIftttStatus(addRet));
                        if (result == null || !result.succeed()) {
                            return result;
                        }
                        state = mBlNetworkDataParse.s1ParseAddIftttStatus(result.getData());
                        Log.i("BROADLINK_LET_SDK_LOG", "Controller dnaControl result state :" + state);
                        // State 1 means the device is still working, so polling continues; any
                        // other state ends the loop and that reply goes to onPostExecute.
                        if (state != 1) {
                            return result;
                        }
                        index++;

                    } while (index <= 10);
                } else {
                    return passthrough;
                }

            }
            return null;
        }

        /**
         * Closes the dialog first. A successful reply with state 0 shows success and closes the
         * screen; any other state shows the download failure toast. A failed reply shows the
         * message for its status code, and null shows the network error.
         */
        @Override
        protected void onPostExecute(BLPassthroughResult blPassthroughResult) {
            super.onPostExecute(blPassthroughResult);
            myProgressDialog.dismiss();
            if (blPassthroughResult != null && blPassthroughResult.succeed()) {
                int state = mBlNetworkDataParse.s1ParseAddIftttStatus(blPassthroughResult.getData());
                if (state == 0) {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.save_success);
                    S1AddIFTTTActivity.this.finish();
                } else {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.down_s1_ifttt_fail);
                }
            } else if (blPassthroughResult != null && !blPassthroughResult.succeed()) {
                BLCommonUtils.toastShow(S1AddIFTTTActivity.this, BLNetworkErrorMsgUtils.codeMessage(S1AddIFTTTActivity.this, blPassthroughResult.getStatus()));
            } else {
                BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.err_network);
            }
        }
    }

    /**
     * Updates an existing rule the same way as the add task. The differences are the edit URL, an
     * md5 taken from the hex of mS1IFTTT's id, and the device's existing rule index from mS1IFTTT
     * in both the device command and the status queries.
     */
    private class EditS1ToCloudeIftttTask extends AsyncTask<Void, Void, BLPassthroughResult> {
        BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(S1AddIFTTTActivity.this, R.string.saving);
            myProgressDialog.show();
        }

        /**
         * Returns the same outcomes as the add task's doInBackground, with null for a cloud
         * failure, an encoding failure or 11 queries that all report state 1.
         */
        @Override
        protected BLPassthroughResult doInBackground(Void... voids) {
            mIfttt.setIftttEnable(1);
            final String ifttJsonString = JSON.toJSONString(mIfttt);
            S1UpdateIftttParam s1UpdateIftttParam = new S1UpdateIftttParam(S1AddIFTTTActivity.this);
            s1UpdateIftttParam.setDeviceid(BLCommonUtils.getNoSplitMac(mDeviceInfo.getMac()));
            // The stored rule's id bytes are hex-encoded to identify on the cloud which rule is
            // replaced.
            s1UpdateIftttParam.setMd5(BLCommonUtils.bytesToHexString(mS1IFTTT.getId()));
            BLAesHttpAccessor blAesHttpAccessor = new BLAesHttpAccessor(S1AddIFTTTActivity.this);
            S1AddIftttResult s1AddIftttResult = blAesHttpAccessor.execute(S1ApiUrls.S1_EDIT_IFTTT(), s1UpdateIftttParam, ifttJsonString, S1AddIftttResult.class);
            if (s1AddIftttResult != null && s1AddIftttResult.getCode() == 200) {
                BLPassthroughResult passthrough;
                try {
                    final String addIftt_URL = S1ApiUrls.S1_FIR_GET_IFTTT_INFO();
                    // use the resolved address of the host when one is available
                    String host = BLCommonUtils.urlHost(addIftt_URL);
                    String ipaddress = BLCommonUtils.hostInetAddress(host);
                    String newURL = (!TextUtils.isEmpty(ipaddress)) ? addIftt_URL.replace(host, ipaddress)
                            : addIftt_URL;
                    // Unlike the add command, this one passes the existing slot index so that the
                    // device overwrites that rule.
                    byte[] senddata = mBlNetworkDataParse.s1UpdateIfttt(mS1IFTTT.getIndex(), BLCommonUtils.parseStringToByte(s1AddIftttResult.getId()), newURL.getBytes("utf-8"));
                    passthrough = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, senddata);
                    if (passthrough == null || !passthrough.succeed()) {
                        passthrough = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, senddata);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
                if (passthrough != null && passthrough.succeed()) {
                    publishProgress();
                    int state = -1;
                    BLPassthroughResult result = null;
                    int index = 0;
                    // poll the device while it is still downloading the rule
                    do {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Polls the slot index already known from mS1IFTTT instead of parsing one
                        // from the device reply.
                        result = BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, mBlNetworkDataParse.s1QueryAddIftttStatus(mS1IFTTT.getIndex()));
                        if (result == null || !result.succeed()) {
                            return result;
                        }
                        state = mBlNetworkDataParse.s1ParseAddIftttStatus(result.getData());
                        if (state != 1) {
                            return result;
                        }
                        index++;

                    } while (index <= 10);
                } else {
                    return passthrough;
                }

            }
            return null;
        }

        /**
         * Handles the three outcomes exactly as the add task does: state 0 means success and the
         * screen closes, a failed reply shows its status message, and null shows the network
         * error.
         */
        @Override
        protected void onPostExecute(BLPassthroughResult blPassthroughResult) {
            super.onPostExecute(blPassthroughResult);
            myProgressDialog.dismiss();
            if (blPassthroughResult != null && blPassthroughResult.succeed()) {
                int state = mBlNetworkDataParse.s1ParseAddIftttStatus(blPassthroughResult.getData());
                if (state == 0) {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.save_success);
                    S1AddIFTTTActivity.this.finish();
                } else {
                    BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.down_s1_ifttt_fail);
                }
            } else if (blPassthroughResult != null && !blPassthroughResult.succeed()) {
                BLCommonUtils.toastShow(S1AddIFTTTActivity.this, BLNetworkErrorMsgUtils.codeMessage(S1AddIFTTTActivity.this, blPassthroughResult.getStatus()));
            } else {
                BLCommonUtils.toastShow(S1AddIFTTTActivity.this, R.string.err_network);
            }
        }
    }
}
