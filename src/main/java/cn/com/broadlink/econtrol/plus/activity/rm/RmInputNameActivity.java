/*
 * Names a newly learned RM remote button and saves it, both on the family server and in the local
 * database. The new button is built from the code, the optional background path and the module
 * passed in the intent, and is appended to the module's stored button list. That list is sent as
 * JSON content in an encrypted edit-module request. Only after the server answers with error 0 are
 * the family version, the family info and the local button row updated, and then this screen and
 * any open RMDevRemoteTypeSelectActivity are closed. mRmButtonInfo is built by contentStr on the
 * background thread and is read later by createOrUpdateBtn on the UI thread.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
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

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.List;

/**
 * 输入按键名称界面
 */
public class RmInputNameActivity extends TitleActivity {
    private InputTextView mEditNameView; // 按键名称
    private BLRmButtonInfo  mRmButtonInfo; // 按键信息
    private BLModuleInfo  mModuleInfo;  // 模块信息
    /**
     * Learned IR code from the INTENT_CODE extra; it is stored as the only code entry of the new
     * button.
     */
    private String        mCode;
    private String        mIconPath;    //模块背景地址

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_input_name_layout);
        // mModuleInfo is dereferenced without a null check during saving, so the caller must pass
        // INTENT_MODULE; INTENT_URL may be absent.
        mIconPath = getIntent().getStringExtra("INTENT_URL");
        mCode = getIntent().getStringExtra("INTENT_CODE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        findView();
        initView();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        setTitle(getString(R.string.str_devices_button_name));
        mEditNameView.setTextHint(getString(R.string.str_devices_button_enter_name));
        setLeftButtonOnClickListener(R.string.str_common_cancel, getResources().getColor(R.color.white), 0, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Cancel does not close the screen directly; it asks whether to save, and only the
                // "not save" choice closes the screen.
                showDialogTip();

            }
        });
        mEditNameView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The save button turns orange as soon as the field has any text, and turns back
                // to the same grey it started with when the field is cleared.
                if (s.length() > 0) {
                    setRightButtonTextColor(Color.parseColor("#FFAA00"));
                } else {
                    setRightButtonTextColor(getResources().getColor(R.color.tip_dev_offline_bg));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The save button starts grey because the name field starts empty; the name is validated
        // before the background save starts.
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.tip_dev_offline_bg), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (checkInputMessage(mEditNameView.getTextString())) {
                    new SaveBtnCodeTask().execute(mEditNameView.getTextString());
                }
            }
        });

    }

    private void showDialogTip() {
        BLAlert.showDilog(this, null, getString(R.string.str_save_change_tip), getString(R.string.str_common_save),
                getString(R.string.str_not_save),
                new BLDialogOnClickListener() {

                    @Override
                    public void onNegativeClick() {
                        super.onNegativeClick();
                        finishActivity();
                    }

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // Choosing "save" in the dialog follows the same path as the title save
                        // button, including the empty-name check.
                        if (checkInputMessage(mEditNameView.getTextString())) {
                            new SaveBtnCodeTask().execute(mEditNameView.getTextString());
                        }
                    }
                });
    }

    /**
     * 结束Rm学习界面相关Activity
     */
    private void finishActivity() {
        // Closes every RMDevRemoteTypeSelectActivity instance still in the application's activity
        // list, and then closes this screen.
        for (Activity activity:mApplication.mActivityList) {
            if (activity instanceof RMDevRemoteTypeSelectActivity) {
                activity.finish();
            }
        }
        finish();
    }

    private void findView() {
        mEditNameView = (InputTextView) findViewById(R.id.edit_name_view);
    }

    private boolean checkInputMessage(String param) {
        // Only null or zero-length names are rejected, so a name made only of spaces is accepted.
        if (TextUtils.isEmpty(param)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
            return false;
        }

        return true;
    }

    /**
     * @param name 按键名称
     * @return 返回 按键转换json字符串
     */
    private String contentStr(String name) {

        try {
            // Builds the new button and returns the module's whole button list, with the new
            // button added, as a JSON string; returns null if any database query throws.
            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            mRmButtonInfo = new BLRmButtonInfo();
            List<BLRmButtonInfo> btnlist = blRmButtonInfoDao.queryBtnlist(mModuleInfo.getModuleId());
            // The new button is ordered after the last entry of the stored list, e.g. a last
            // orderIndex of 4 gives 5; if the module has no buttons, the default set by
            // BLRmButtonInfo is kept.
            if (btnlist != null && !btnlist.isEmpty()) {
                mRmButtonInfo.setOrderIndex(btnlist.get(btnlist.size() - 1).getOrderIndex() + 1);
            }
            BLRmButtonCodeInfo buttonCodeInfo = new BLRmButtonCodeInfo();
            buttonCodeInfo.setCode(mCode);
            mRmButtonInfo.getCodeList().add(buttonCodeInfo);
            // The button is stored with type 1, the name typed by the user, and the module id that
            // also keys the list query.
            mRmButtonInfo.setType(1);
            mRmButtonInfo.setName(name);
            mRmButtonInfo.setModuleId(mModuleInfo.getModuleId());
            if (mIconPath != null) {
                mRmButtonInfo.setBackgroud(mIconPath);
            }
            // The DAO also gets this new object's button id, and the list it returns is serialized
            // with the new button appended as its last element.
            List<BLRmButtonInfo> codelist = blRmButtonInfoDao.queryBtnlistExBtn(mModuleInfo.getModuleId(), mRmButtonInfo.getButtonId());
            codelist.add(mRmButtonInfo);
            return JSON.toJSONString(codelist);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 保存数据到本地数据库
     */
    private void createOrUpdateBtn() {
        try {
            // Runs only after the server has accepted the edit, so the local row never gets ahead
            // of the server copy; a SQLException is only printed.
            new BLRmButtonInfoDao(getHelper()).createOrUpdateBtn(mRmButtonInfo, mModuleInfo.getModuleId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private class SaveBtnCodeTask extends AsyncTask<String, Void, FamilyEditResult> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute on every outcome, including a
         * null result.
         */
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RmInputNameActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {
            String name = params[0];
            // The timestamp result supplies both the AES key and the timestamp used in the
            // signature; if it is missing or has a non-zero error, null is returned and no request
            // is sent.
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(RmInputNameActivity.this);
            if (timestamp == null || timestamp.getError() != 0) {
                return null;
            }
            CreateModuleParam param = new CreateModuleParam();
            param.setUserid(AppContents.getUserInfo().getUserId());
            param.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());
            ModuleInfo moduleInfo = new ModuleInfo();
            moduleInfo.setModuleid(mModuleInfo.getModuleId());
            moduleInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            moduleInfo.setModuletype(mModuleInfo.getType());
            moduleInfo.setName(mModuleInfo.getName());
            moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
            moduleInfo.setIcon(mModuleInfo.getIconPath());
            moduleInfo.setRoomid(mModuleInfo.getRoomId());
            moduleInfo.setExtend(mModuleInfo.getExtend());
            ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
            moduleContent.setDid(mModuleInfo.getDid());
            // Building the content also fills mRmButtonInfo, which createOrUpdateBtn later saves,
            // so this call must come before the post succeeds.
            String content = contentStr(name);
            if (content == null) {
                return null;
            }
            moduleContent.setContent(content);
            moduleInfo.getModuledev().add(moduleContent);

            param.setModuleinfo(moduleInfo);
            String requestStr = JSON.toJSONString(param);

            // The body is the AES-encrypted request JSON, but the MD5 signature is taken over the
            // plain JSON followed by the fixed salt string, the timestamp and the user id.
            byte[] requestData = BLEncryptUtils.aesNoPadding(timestamp.getKey(), requestStr);
            String sign = BLEncryptUtils.MD5String(requestStr + "YOUR_FAMILY_SIGN_SALT" + timestamp
                    .getTimestamp() + AppContents.getUserInfo().getUserId());
            UserHeadParam userHeadParam = new UserHeadParam(timestamp.getTimestamp(), sign);
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
            // Posts the encrypted body with the session, user and family header fields to the
            // edit-module URL, and parses the reply as FamilyEditResult.
            return new FamilyHttpPostAccesser(RmInputNameActivity.this).execute(BLApiUrls.Family.EDIT_MODULE(), HomePageActivity.mBlFamilyInfo.getFamilyId(), userHeadParam, requestData, FamilyEditResult.class);
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On a null result or a non-zero error, only the progress dialog closes, so the user
            // stays on this screen and can retry.
            if (result != null) {
                if (result.getError() == 0) {
                    HomePageActivity.mBlFamilyInfo.setVersion(result.getVersion());
                    // The order matters: version, then family info, then the button row, then
                    // closing the screens; finishing last keeps the activity and its helper alive
                    // for the database writes.
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), HomePageActivity.mBlFamilyInfo);
                    createOrUpdateBtn();
                    finishActivity();
                }
            }

        }

    }

}
