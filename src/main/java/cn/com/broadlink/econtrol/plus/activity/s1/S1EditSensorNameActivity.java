/*
 * Lets the user rename one sensor of an S1 device and push the new name to the cloud and to the
 * device. Device and sensor data come from intent extras, and a stored module record is looked up
 * by device id and sensor index. On save, the name is checked, then a background task runs. If a
 * module record exists, the task first renames the module on the server with a signed, encrypted
 * request and updates the local records. Then it writes the UTF-8 name bytes to the device by
 * passthrough. On success, the updated sensor info goes back to the caller as the activity result.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleNameEditParam;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;

public class S1EditSensorNameActivity extends TitleActivity {

    private EditText mSensorNameEditText;

    private BLNetWorkDataParser mBlNetworkDataParse;

    private BLDeviceInfo mDeviceInfo;

    private S1SensorInfo mS1SensorInfo;

    private BLModuleInfo mBLModuleInfo;

    private BLFamilyInfo mBLFamilyInfo;

    private String       mName;

    private BLProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_edit_sensor_info_layout);
        setTitle(R.string.str_common_name, getResources().getColor(R.color.bl_white));

        // The family comes from a static field on HomePageActivity and must be set before saving,
        // because the server request reads its id and version.
        mBLFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mBlNetworkDataParse = BLNetWorkDataParser.getInstace();

        // queryModuleInfo reads both extras without a null check, so callers must pass them under
        // these keys.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mS1SensorInfo = (S1SensorInfo) getIntent().getSerializableExtra("INTENT_ACTION");

        // Must run before initView, which prefers the stored module name over the sensor's own
        // name.
        queryModuleInfo();

        findView();

        setListener();

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void initView() {
        if (mS1SensorInfo != null) {
            try {
                // The stored module name wins; otherwise the sensor's raw name bytes are decoded
                // as UTF-8 and trimmed.
                String name = mBLModuleInfo != null ? mBLModuleInfo.getName() : new String(mS1SensorInfo.getName(), "utf-8").trim();
                mSensorNameEditText.setText(name);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void queryModuleInfo() {
        // The lookup runs only while no record is held. An SQL failure leaves it null, and the
        // save then skips the server step and writes only to the device.
        if (mBLModuleInfo == null) {
            try {
                // The sensor index is turned into a string to act as the module key for this
                // device.
                mBLModuleInfo = new BLModuleInfoDao(getHelper()).queryModuleInfoByDeviceId(mDeviceInfo.getDid(), String.valueOf(mS1SensorInfo.getIndex()));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void findView() {
        mSensorNameEditText = (EditText) findViewById(R.id.sensor_name);
    }

    private void setListener() {
        setLeftButtonOnClickListener(R.string.str_common_cancel, getResources().getColor(R.color.bl_white), 0, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                finish();
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_white), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Both checks must pass before anything is sent; an empty name stops at the first
                // check.
                if (checkDeviceName() && checkNameLength()) {
                    editName();
                }
            }
        });
    }

    private boolean checkDeviceName() {
        String dname = mSensorNameEditText.getText().toString();
        if (TextUtils.isEmpty(dname)) {
            BLCommonUtils.toastShow(this, R.string.err_null_name);
            return false;
        }
        return true;
    }

    private boolean checkNameLength() {
        String dname = mSensorNameEditText.getText().toString();
        int chCount = getChCharCount(dname);
        // This estimates the encoded size: chars counted by getChCharCount cost 3 bytes, chars
        // 0x80 to 0xFF 2, all others 1, with a limit of 21. For example, 5 counted chars plus 6
        // ASCII gives 15 + 6 = 21 and passes; one more ASCII char fails.
        if ((dname.length() - chCount + chCount * 3 + getLatinCharCount(dname)) > 21) {
            BLCommonUtils.toastShow(this, R.string.error_s1_name_length);
            return false;
        }
        return true;
    }

    /**
     * A char whose binary form has more than 8 digits, meaning a value above 0xFF, is counted. For
     * example, 0x4E2D has 15 digits and counts, while 'A' (0x41) has 7 and does not.
     */
    private int getChCharCount(String dname) {
        char[] chars = dname.toCharArray();
        int count = 0;
        for (int i = 0; i < chars.length; i++) {
            int tmp = Integer.toBinaryString(chars[i]).length();
            if (tmp > 8) {
                count++;
            }
        }
        return count;
    }

    private int getLatinCharCount(String dname) {
        int count = 0;
        for (int i = 0; i < dname.length(); i++) {
            char c = dname.charAt(i);
            // These chars have exactly 8 binary digits, so getChCharCount never counts them and
            // the two totals do not overlap.
            if (c >= 0x80 && c <= 0xFF) {
                count++;
            }
        }
        return count;
    }

    private void editName() {
        // The name is captured on the UI thread so the background step does not read the view.
        mName = mSensorNameEditText.getText().toString();
        new AsyncTask<Void, Void, BLPassthroughResult>() {
            // The encoded bytes are held on the task so onPostExecute stores exactly what was sent
            // to the device.
            byte[] nameBytes = null;

            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog = BLProgressDialog.createDialog(S1EditSensorNameActivity.this, R.string.saving);
                mProgressDialog.show();
            };

            @Override
            protected BLPassthroughResult doInBackground(Void... params) {
                FamilyEditResult editResult = null;
                RequestTimestampResult result = null;
                // The server step runs only with a module record and a timestamp reply whose error
                // is 0. The short-circuit skips the timestamp request when there is no record.
                if (mBLModuleInfo != null && ((result = BLFamilyTimestampPresenter.getTimestamp(S1EditSensorNameActivity.this)) != null) && result.getError() == 0) {
                    ModuleNameEditParam param = new ModuleNameEditParam();
                    param.setFamilyid(mBLFamilyInfo.getFamilyId());
                    param.setModuleid(mBLModuleInfo.getModuleId());
                    param.setNewname(mName);
                    param.setUserid(AppContents.getUserInfo().getUserId());
                    // The family's current version is sent, and the version the server returns
                    // replaces it after success.
                    param.setVersion(mBLFamilyInfo.getVersion());

                    String info = JSON.toJSONString(param);

                    // The header signature is the MD5 of the JSON body, a constant, the timestamp
                    // and the user id, joined in that order.
                    UserHeadParam userHeadParam = new UserHeadParam(result.getTimestamp(), BLEncryptUtils.MD5String(info + "YOUR_SIGN_SECRET"
                            + result.getTimestamp() + AppContents.getUserInfo().getUserId()));
                    userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                    userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                    userHeadParam.setFamilyid(mBLFamilyInfo.getFamilyId());

                    // The JSON body is AES-encrypted without padding, using the key string from
                    // the timestamp reply parsed into bytes.
                    byte[] temp = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(result.getKey()), info);
                    editResult = new FamilyHttpPostAccesser(S1EditSensorNameActivity.this).execute(BLApiUrls.Family.MODULE_NAME_EDIT(), mBLFamilyInfo.getFamilyId(),
                            userHeadParam, temp, FamilyEditResult.class);
                    if (editResult != null && editResult.getError() == 0) {
                        // Only after the server accepts the rename are the local module name and
                        // the family version updated and saved.
                        createMode(mName);
                        mBLFamilyInfo.setVersion(editResult.getVersion());
                        mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBLFamilyInfo);
                    }
                }

                // The device is written when the server rename succeeded or when no module record
                // exists. If a record exists but the timestamp or edit step failed, null is
                // returned, the user sees a network error and the device keeps its name.
                if ((mBLModuleInfo != null && editResult != null && editResult.getError() == 0) || mBLModuleInfo == null) {
                    try {
                        nameBytes = mName.getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The parser encodes the sensor index and name into a raw payload, and
                    // dnaPassthrough sends it to the device by its did.
                    byte[] b = mBlNetworkDataParse.s1EditSensorName((int) mS1SensorInfo.getIndex(), nameBytes);
                    return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, b);
                }
                return null;
            }

            @Override
            protected void onPostExecute(BLPassthroughResult result) {
                super.onPostExecute(result);
                // When the activity is already finishing, all UI work is skipped; onDestroy
                // dismisses the dialog.
                if (isFinishing()) {
                    return;
                }
                // onPreExecute always creates the dialog before this runs, so it is set here.
                mProgressDialog.dismiss();
                if (result == null) {
                    BLCommonUtils.toastShow(S1EditSensorNameActivity.this, R.string.err_network);
                } else if (result.succeed()) {
                    BLCommonUtils.toastShow(S1EditSensorNameActivity.this, R.string.save_success);
                    // The sent bytes are stored in the sensor info and returned under the same
                    // extra key it arrived with.
                    mS1SensorInfo.setName(nameBytes);
                    Intent data = new Intent();
                    data.putExtra("INTENT_ACTION", mS1SensorInfo);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // A failed device reply shows the message mapped from its status code.
                    BLCommonUtils.toastShow(S1EditSensorNameActivity.this, BLNetworkErrorMsgUtils.codeMessage(S1EditSensorNameActivity.this, result.getStatus()));
                }
            }
        }.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);

    }

    /**
     * The name is overwritten and the record is saved with createOrUpdate. An SQL error is only
     * logged, so the server and local names can then differ.
     */
    private void createMode(String name) {
        try {
            mBLModuleInfo.setName((name));
            new BLModuleInfoDao(getHelper()).createOrUpdate(mBLModuleInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
