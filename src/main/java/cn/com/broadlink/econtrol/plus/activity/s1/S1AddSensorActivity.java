/*
 * Shows the vendor, product and id of a cloud-described sensor about to be added to an S1 device,
 * and lets the user set its at-home warning switch. Next runs SaveSensorTask, which turns the
 * cloud record's string fields into an S1SensorInfo, saves the cloud record to a local file and
 * sends an add-sensor command by passthrough. The device's reply is parsed as its sensor list. The
 * entry whose device id matches the one sent is handed to S1AddModuleActivity for naming, and
 * failures only show a toast.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.s1.S1SensorUnit;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudSensorInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudSubSensorInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 配件信息
 */
public class S1AddSensorActivity extends TitleActivity {

    private BLNetWorkDataParser mBlNetworkDataParse;
    private TextView mS1VenderName;
    private TextView mS1AccessoriesType;
    private TextView mS1AccessoriesID;
    private RelativeLayout mWarningLayoutAtHome;
    private ImageButton mBtnS1WarningAtHome;
    private S1CloudSensorInfo mAddS1CloudSensorInfo;
    private BLDeviceInfo mDeviceInfo;
    // protect mode, toggled between 2 and 3 (3 = at-home warning switch on)
    private int mProtect = 2;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_accessories_layout);
        setTitle(R.string.s1_accessories_info, this.getResources().getColor(R.color.bl_white));
        setBackWhiteVisible();

        mBlNetworkDataParse = BLNetWorkDataParser.getInstace();
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // initView tolerates a missing cloud record by leaving the labels unset, but
        // SaveSensorTask dereferences it.
        mAddS1CloudSensorInfo = (S1CloudSensorInfo) getIntent().getSerializableExtra("INTENT_INDEX");

        findView();
        setListener();
        initView();
    }

    private void initView() {
        if (mAddS1CloudSensorInfo != null) {
            mS1VenderName.setText(mAddS1CloudSensorInfo.getVendor_name());
            mS1AccessoriesType.setText(mAddS1CloudSensorInfo.getProduct_name());
            // device_id must be a decimal string that fits in a long, or Long.parseLong throws on
            // the UI thread; the parsed value is shown via tenTo16_2.
            mS1AccessoriesID.setText(BLCommonUtils.tenTo16_2(Long.parseLong(mAddS1CloudSensorInfo.getDevice_id())));

            // For products 145 and 81 the whole at-home row is hidden and initProtectBtn is not
            // called. mProtect is still sent with whatever it holds, 2 at start.
            if ((Integer.parseInt(mAddS1CloudSensorInfo.getProduct_id()) == 145)
                    || Integer.parseInt(mAddS1CloudSensorInfo.getProduct_id()) == 81) {
                mWarningLayoutAtHome.setVisibility(View.GONE);
            } else {
                // Only the first sub-sensor's protect_set is read, so the list needs at least one
                // entry. "1" hides just the switch, and any other value draws it from mProtect.
                if ("1".equals(mAddS1CloudSensorInfo.getSensor().get(0).getProtect_set())) {
                    mBtnS1WarningAtHome.setVisibility(View.GONE);
                } else {
                    initProtectBtn();
                }
            }
        }

    }

    private void findView() {
        mS1VenderName = (TextView) findViewById(R.id.s1_vender_name_view);
        mS1AccessoriesType = (TextView) findViewById(R.id.s1_accessories_type_view);
        mS1AccessoriesID = (TextView) findViewById(R.id.s1_accessories_id);
        mBtnS1WarningAtHome = (ImageButton) findViewById(R.id.btn_s1_at_home_warning);
        mWarningLayoutAtHome = (RelativeLayout) findViewById(R.id.at_home_warning_layout);
    }

    private void setListener() {
        mBtnS1WarningAtHome.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Each tap flips between 2 and 3 and redraws; the value is read only when
                // SaveSensorTask builds its record.
                if (mProtect == 2) {
                    mProtect = 3;
                } else {
                    mProtect = 2;
                }
                initProtectBtn();
            }
        });

        setRightButtonOnClickListener(R.string.str_common_next, this.getResources().getColor(R.color.bl_gree_selector), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Runs on the application's shared executor instead of AsyncTask's default one,
                // and each call starts a new task.
                new SaveSensorTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }

    private void initProtectBtn() {
        if (mProtect == 3) {
            mBtnS1WarningAtHome.setBackgroundResource(R.drawable.switch_on);
        } else {
            mBtnS1WarningAtHome.setBackgroundResource(R.drawable.switch_off);
        }
    }

    private class SaveSensorTask extends AsyncTask<Void, Void, BLPassthroughResult> {
        private BLProgressDialog mBLProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBLProgressDialog = BLProgressDialog.createDialog(S1AddSensorActivity.this, R.string.save);
            mBLProgressDialog.show();

        }

        @Override
        protected BLPassthroughResult doInBackground(Void... param) {
            try {
                S1SensorInfo info = new S1SensorInfo();
                info.setDevice_id(Long.parseLong(mAddS1CloudSensorInfo.getDevice_id()));
                info.setName(mAddS1CloudSensorInfo.getProduct_name().getBytes("utf-8"));
                // The password is parsed as hex, so "ff" becomes 255, while the ids around it are
                // parsed as decimal.
                info.setPrivate_key(Long.parseLong(mAddS1CloudSensorInfo.getS1_pwd(), 16));
                info.setProduct_id(Long.parseLong(mAddS1CloudSensorInfo.getProduct_id()));
                info.setVendor_id(Long.parseLong(mAddS1CloudSensorInfo.getVendor_id()));
                // The sensor-level alarm copies the first sub-sensor's protect_set; a non-numeric
                // value throws and the task returns null.
                info.setAlarm(Integer.parseInt(mAddS1CloudSensorInfo.getSensor().get(0).getProtect_set()));
                info.setProtect(mProtect);

                ArrayList<S1SubSensorInfo> sub = new ArrayList<S1SubSensorInfo>();
                for (S1CloudSubSensorInfo s1CloudSubSensorInfo : mAddS1CloudSensorInfo.getSensor()) {
                    S1SubSensorInfo subSensorInfo = new S1SubSensorInfo();
                    // Alarm, trend, value and delay default to 0 when empty. Len, master and
                    // offset have no default, so an empty one throws, is caught below and ends as
                    // the network-error toast.
                    subSensorInfo.setAlarm(TextUtils.isEmpty(s1CloudSubSensorInfo.getS1_alarm()) ? 0 : Integer.parseInt(s1CloudSubSensorInfo.getS1_alarm()));
                    subSensorInfo.setAlarm_tread(TextUtils.isEmpty(s1CloudSubSensorInfo.getS1_alarm_trend()) ? 0 : Integer.parseInt(s1CloudSubSensorInfo
                            .getS1_alarm_trend()));
                    subSensorInfo.setAlarm_value(TextUtils.isEmpty(s1CloudSubSensorInfo.getS1_alarm_value()) ? 0 : Integer.parseInt(s1CloudSubSensorInfo
                            .getS1_alarm_value()));
                    subSensorInfo.setDelay(TextUtils.isEmpty(s1CloudSubSensorInfo.getS1_delay()) ? 0 : Integer.parseInt(s1CloudSubSensorInfo.getS1_delay()));
                    subSensorInfo.setLen(Integer.parseInt(s1CloudSubSensorInfo.getS1_len()));
                    subSensorInfo.setMaster(Integer.parseInt(s1CloudSubSensorInfo.getMaster()));
                    subSensorInfo.setOffset(Integer.parseInt(s1CloudSubSensorInfo.getS1_offset()));
                    sub.add(subSensorInfo);
                }
                info.setSub(sub);
                // The cloud record is written locally before the command is sent, so it stays
                // saved even if the passthrough then fails.
                new S1SensorUnit(S1AddSensorActivity.this).saveSensorInfoToLoaclFile(mAddS1CloudSensorInfo);
                byte[] s1AddNewSensor = mBlNetworkDataParse.s1AddNewSensor(info);
                return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, s1AddNewSensor);
            } catch (Exception e) {
                // any parse or send failure is reported as a network error
            }

            // Reached only after an exception; onPostExecute treats null the same as an
            // unreachable device.
            return null;
        }

        @Override
        protected void onPostExecute(BLPassthroughResult passthroughResult) {
            super.onPostExecute(passthroughResult);
            // On success the reply data is parsed as the device's full sensor list.
            if (passthroughResult != null && passthroughResult.succeed()) {
                List<S1SensorInfo> parseSensorList = mBlNetworkDataParse.s1ParseSensorList(passthroughResult.getData());
                S1SensorInfo addSensorInfo = null;
                if (parseSensorList != null) {
                    for (S1SensorInfo s1SensorInfo : parseSensorList) {
                        // Matches by device id parsed again from the cloud string, and the first
                        // match wins. If none matches, no screen opens and only the dialog is
                        // dismissed.
                        if (s1SensorInfo.getDevice_id() == Long.parseLong(mAddS1CloudSensorInfo.getDevice_id())) {
                            addSensorInfo = s1SensorInfo;
                            break;
                        }
                    }
                }
                if (addSensorInfo != null) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    // The parsed entry is passed on rather than the cloud record, since
                    // S1AddModuleActivity reads its index and name bytes.
                    intent.putExtra("INTENT_INDEX", addSensorInfo);
                    intent.setClass(S1AddSensorActivity.this, S1AddModuleActivity.class);
                    startActivity(intent);
                }
            } else {
                if (passthroughResult != null) {
                    BLCommonUtils.toastShow(S1AddSensorActivity.this,
                            BLNetworkErrorMsgUtils.codeMessage(S1AddSensorActivity.this, passthroughResult.getStatus()));
                } else {
                    BLCommonUtils.toastShow(S1AddSensorActivity.this, R.string.err_network);
                }
            }
            // Dismissed after every branch, including the one where no sensor matched.
            mBLProgressDialog.dismiss();
        }
    }

}
