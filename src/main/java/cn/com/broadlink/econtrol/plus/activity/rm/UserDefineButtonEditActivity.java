/*
 * Edits the name of a user-defined remote button in a module and, for an existing button, lets the
 * user learn, test-send and adopt a new IR code before saving. The intent supplies the button
 * (absent when creating one), the module and, for new buttons, the IR code. Saving serialises the
 * module's full button list into a module edit request, encrypts it with a key from a timestamp
 * request, signs it and posts it. Only after the server accepts does the family version, the
 * family record and the local button row get updated. The button object, the code string and the
 * changed flag are shared between the learn flow and the save path.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.common.rm.RmStudyUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.List;

public class UserDefineButtonEditActivity extends TitleActivity {

    private InputTextView mBtnNameView;
    private TextView      mStudyView;
    /**
     * Null means a new button is being created; contentStr fills it in during saving, on the
     * background thread.
     */
    private BLRmButtonInfo mRmButtonInfo;
    private BLModuleInfo mModuleInfo;
    private RmStudyUtils mRmStudyUtils;
    private BLDeviceInfo mDeviceInfo;
    /**
     * For a new button this is the code from INTENT_CODE; after a learned code is confirmed it
     * holds that code instead.
     */
    private String mIrCodeStr;
    
    /**
     * Set only when the user confirms a learned code; it makes cancel prompt and makes contentStr
     * replace the stored code list.
     */
    private boolean mIrChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_define_edit_layout);

        findView();

        init();

        initView();

        setListener();
    }

    private void findView() {
        mBtnNameView = (InputTextView) findViewById(R.id.btn_name_view);
        mStudyView = (TextView) findViewById(R.id.btn_study);
    }
    
    private void initView() {
        setTitle(getString(R.string.str_button_setting));
        // A new button already has its code from the intent, so only existing buttons offer
        // learning.
        if(mRmButtonInfo != null){
            mBtnNameView.setText(mRmButtonInfo.getName());
            mStudyView.setVisibility(View.VISIBLE);
        }else {
            //第一次创建，不需要学习
            mStudyView.setVisibility(View.GONE);
        }
    }

    private void init() {
        mRmButtonInfo = (BLRmButtonInfo) getIntent().getSerializableExtra(
                "INTENT_OBJECT");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra(
                "INTENT_MODULE");
        mIrCodeStr = getIntent().getStringExtra("INTENT_CODE");
        // 获取设备信息
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        mRmStudyUtils = RmStudyUtils.getInstance(this);
    }

    private void setListener(){
        //保存
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.green), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                String nameStr = mBtnNameView.getTextString();
                if (TextUtils.isEmpty(nameStr)) {
                    BLCommonUtils.toastShow(UserDefineButtonEditActivity.this, R.string.str_devices_button_enter_name);
                } else {
                    new SaveBtnCodeTask().execute(nameStr);
                }
            }
        });
        
        //取消
        setLeftButtonOnClickListener(getString(R.string.str_common_cancel), -1, null,
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                        String nameStr = mBtnNameView.getTextString();

                        // Only an existing button whose name was edited or whose code was
                        // relearned triggers the save prompt. For example, an unchanged name with
                        // no learning just closes. A new button always closes without saving.
                        if ((mRmButtonInfo != null &&(!mRmButtonInfo.getName().equals(nameStr) || mIrChanged))) {
                            cancelAlert();
                        } else {
                            finish();
                        }
                    }

                });
        
        //学习
        mStudyView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                intoStudyRmBtn();
            }
        });
    }
    
    private void intoStudyRmBtn() {
        // The learned code goes to a test dialog rather than being adopted straight away, so the
        // user can check the appliance reacts first.
        mRmStudyUtils.irStudy(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {
            @Override
            public void end(String irda) {
                ///弹出测试发送弹框
                testStduyCode(irda);
            }
        });
    }
    
    private void testStduyCode(final String irDa) {
        View testView = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout, null);
        // The dialog is handed to the send task so that it can be dismissed once the test result
        // arrives.
        final AlertDialog alertDialog = BLAlert.showCustomViewDilog(this, testView, null, null, null);
        final Button testBtn = (Button) testView.findViewById(R.id.btn_test);
        testBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Runs on the application's executor rather than the default executor used by
                // execute().
                new SendStudyCodeTask(alertDialog, testBtn).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, irDa);
            }
        });
    }

    // 保存编辑界面修改数据的弹框
    private void cancelAlert() {
        String msg = getString(R.string.str_save_change_tip);
        String yesBtn = getString(R.string.str_common_save);
        String noBtn = getString(R.string.str_not_save);

        BLAlert.showDilog(UserDefineButtonEditActivity.this, null, msg, yesBtn, noBtn,
                new BLDialogOnClickListener() {
                    @Override
                    public void onNegativeClick() {
                        super.onNegativeClick();
                        finish();
                    }

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        String nameStr = mBtnNameView.getTextString();
                        // Uses the same empty-name check as the save button, so choosing save here
                        // with an empty name leaves the activity open.
                        if (TextUtils.isEmpty(nameStr)) {
                            BLCommonUtils.toastShow(UserDefineButtonEditActivity.this,
                                    R.string.str_devices_button_enter_name);
                        } else {
                            new SaveBtnCodeTask().execute(nameStr);
                        }
                    }
                });
    }

    /**
     * Takes the button name as its only parameter. It returns null when the timestamp request
     * fails. A null result or a nonzero error code only dismisses the progress dialog, and the
     * screen stays open.
     */
    private class SaveBtnCodeTask extends AsyncTask<String, Void, FamilyEditResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(UserDefineButtonEditActivity.this,
                    null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {
            String nameStr = params[0];

            // The timestamp result supplies both the AES key and the timestamp used in the
            // signature, so it must be fetched before the body is built.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(UserDefineButtonEditActivity.this);
            if (timestampResult != null&& timestampResult.getError() == 0) {

                CreateModuleParam createModuleParam = new CreateModuleParam();
                createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the cached family version. The version returned on success replaces it, so
                // the next edit sends the current value.
                createModuleParam.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());

                ModuleInfo module = new ModuleInfo();
                module.setModuleid(mModuleInfo.getModuleId());
                module.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                module.setModuletype(mModuleInfo.getType());
                module.setName(mModuleInfo.getName());
                module.setFollowdev(mModuleInfo.getFollowDev());
                module.setIcon(mModuleInfo.getIconPath());
                module.setRoomid(mModuleInfo.getRoomId());
                module.setExtend(mModuleInfo.getExtend());
                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(mModuleInfo.getDid());
                // The module has one content entry, whose content is the JSON of all its buttons.
                // contentStr returns null if the database query throws.
                moduleContent.setContent(contentStr(nameStr));
                module.getModuledev().add(moduleContent);

                createModuleParam.setModuleinfo(module);

                String content = JSON.toJSONString(createModuleParam);

                // Only the encrypted bytes are posted, while the signature below is computed over
                // the plaintext JSON.
                byte[] encryptMsg = BLEncryptUtils.aesNoPadding(timestampResult.getKey(),content);

                String timestamp = timestampResult.getTimestamp();
                // The signature is the MD5 of the plaintext body, then a constant, then the
                // timestamp, then the user id, in that order.
                String origVal = content + "YOUR_HTTP_SIGN_KEY"
                        + timestamp + AppContents.getUserInfo().getUserId();
                String sign = BLEncryptUtils.MD5String(origVal);
                UserHeadParam param = new UserHeadParam(timestamp, sign);
                param.setLoginsession(AppContents.getUserInfo().getSession());
                param.setUserid(AppContents.getUserInfo().getUserId());
                param.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser accesser = new FamilyHttpPostAccesser(UserDefineButtonEditActivity.this);
                return accesser.execute(
                        BLApiUrls.Family.EDIT_MODULE(), HomePageActivity.mBlFamilyInfo.getFamilyId(), param,
                        encryptMsg, FamilyEditResult.class);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result!=null&&result.getError() == 0) {
                // Stores the new family version and persists the family before saving the button
                // locally.
                HomePageActivity.mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), HomePageActivity.mBlFamilyInfo);
                // The local button row is written only after the server accepted the edit, using
                // the object that contentStr prepared.
                createOrUpdateBtn();
                setResult(RESULT_OK);
                back();
            }
        }

    }
    
    /**
     * Builds the JSON array of every button in the module, with the edited button added after the
     * others. For a new button it creates the object and gives it the code from the intent. For an
     * existing one it swaps the code list only when a learned code was confirmed. It mutates
     * mRmButtonInfo, which createOrUpdateBtn later persists.
     */
    private String contentStr(String nameStr){
        try {
            BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
            if (mRmButtonInfo == null){
                mRmButtonInfo = new BLRmButtonInfo();
                List<BLRmButtonInfo> btnList = btnDao.queryBtnlist(mModuleInfo.getModuleId());
                if (btnList != null && !btnList.isEmpty()) {
                    // The order index is the last listed button's index plus one; for example, a
                    // last index of 4 gives 5. With no stored buttons the index keeps the object's
                    // default.
                    mRmButtonInfo.setOrderIndex(btnList.get(btnList.size() - 1).getOrderIndex() + 1);
                }
                BLRmButtonCodeInfo btnCodeInfo = new BLRmButtonCodeInfo();
                btnCodeInfo.setCode(mIrCodeStr);
                mRmButtonInfo.getCodeList().add(btnCodeInfo);
            } else {
                // Clearing before adding leaves exactly one code, the confirmed learned one.
                if (mIrChanged && mIrCodeStr != null) {
                    BLRmButtonCodeInfo btnCodeInfo = new BLRmButtonCodeInfo();
                    btnCodeInfo.setCode(mIrCodeStr);
                    mRmButtonInfo.getCodeList().clear();
                    mRmButtonInfo.getCodeList().add(btnCodeInfo);
                }
            }
            // Type, name and module id are set on every save, for new and existing buttons alike.
            mRmButtonInfo.setType(1);
            mRmButtonInfo.setName(nameStr);
            mRmButtonInfo.setModuleId(mModuleInfo.getModuleId());
            // Excluding the edited button's id before appending it means that button appears once,
            // carrying the new values instead of its stored copy.
            List<BLRmButtonInfo> btnList= btnDao.queryBtnlistExBtn(mModuleInfo.getModuleId(), mRmButtonInfo.getButtonId());
            btnList.add(mRmButtonInfo);
            return JSON.toJSONString(btnList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * createOrUpdateBtn inserts or updates the button under this module id; a database error is
     * only printed.
     */
    private void createOrUpdateBtn(){
        try {
            BLRmButtonInfoDao btnDao = new BLRmButtonInfoDao(getHelper());
            btnDao.createOrUpdateBtn(mRmButtonInfo, mModuleInfo.getModuleId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag so the changed state does not outlive the activity.
        mIrChanged = false;
    }

    /**
     * Stores the learned code in mIrDa so that the confirmation dialog can adopt exactly the code
     * that was tested.
     */
    private class SendStudyCodeTask extends AsyncTask<String, Void, BLStdControlResult> {

        private AlertDialog alertDialog;
        private Button testBtn;
        private String     mIrDa;

        public SendStudyCodeTask(AlertDialog alertDialog, Button testBtn) {
            this.alertDialog = alertDialog;
            this.testBtn = testBtn;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            testBtn.setText(R.string.str_devices_testing);
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {

            BLStdControlResult controlResult = null;
            mIrDa = params[0];

            BLStdControlParam param = BLDevCtrDataUtils.rmIrControl(mIrDa);

            // Makes up to three send attempts and stops at the first success. After three failures
            // it returns null, which onPostExecute reports as a network error.
            for (int i = 0; i < 3; i++) {
                controlResult = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, param);
                if (controlResult != null && controlResult.succeed()) {
                    return controlResult;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {

            super.onPostExecute(result);
            // Closes the test dialog before any result prompt so that two dialogs never stack.
            alertDialog.dismiss();
            if (result == null) {
                BLCommonUtils.toastShow(UserDefineButtonEditActivity.this,
                        R.string.str_err_network);
            } else {
                if (result.succeed()) {
                    String msg = getString(R.string.str_devices_button_any_reaction);
                    String yesBtn = getString(R.string.str_common_yes);
                    String noBtn = getString(R.string.str_common_no);

                    BLAlert.showDilog(UserDefineButtonEditActivity.this, null, msg, yesBtn, noBtn,
                            new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            // Only a positive answer adopts the code. It is kept in memory until
                            // the next successful save writes it out.
                            mIrCodeStr = mIrDa;
                            mIrChanged = true;
                        }

                        @Override
                        public void onNegativeClick() {
                            super.onNegativeClick();
                            // A negative answer restarts learning, which leads to a fresh test
                            // dialog for the new code.
                            intoStudyRmBtn();
                        }
                    });

                }
            }
        }
    }
}
