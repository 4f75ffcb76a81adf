/*
 * Lets the user re-learn the remote codes of a lamp or curtain module, one button at a time. Each
 * tap picks one of four paths from mRMType: infrared learning, RF learning, a remote-type
 * selection screen, or an RF match screen. A learned code is then sent to the device from a test
 * dialog. Codes the user confirms collect in mCodeMap until Save. Save merges them into the loaded
 * button list, posts the edited module to the family server on a background task, and only on
 * success writes the buttons to the local database and reports each learned key. setRmStudyType
 * sets the learning mode once at creation, and onActivityResult can later overwrite it.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.common.rm.RmStudyUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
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
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RMLampAndCurtainAmendActivity extends TitleActivity {
    private Button             mOnStudyView;

    private Button             mOffStudyView;

    private Button             mStopView;

    private Button             mBrighterStudyView;

    private Button             mDarkerStudyView;

    private Button             mCurtainOnView;

    private Button             mCurtainOffView;

    private LinearLayout       mOnLayout;

    private LinearLayout       mOffLayout;

    private LinearLayout       mStopLayout;

    private LinearLayout       mBrighterLayout;

    private LinearLayout       mDarkerLayout;

    private LinearLayout       mCurtainOnLayout;

    private LinearLayout       mCurtainOffLayout;

    private LinearLayout       mLampLayout;

    private LinearLayout       mCurtainLayout;

    private BLDeviceInfo       mDeviceInfo;

    private BLModuleInfo       mModuleInfo;

    private BLFamilyInfo       mFamilyInfo;
    /**
     * Confirmed but unsaved codes, keyed by function name ("on", "off", "stop", "bright", "dim").
     * Confirming a key again replaces its earlier code. The curtain open and close buttons use the
     * same "on" and "off" keys as the lamp buttons, so both panels share those entries.
     */
    private Map<String, String> mCodeMap = new HashMap<String, String>();

    /**
     * Buttons loaded from the database together with their codes. updateBtnList edits and extends
     * this list in place before it is serialized, and updateDBBtnList writes it back after a
     * successful save.
     */
    private List<BLRmButtonInfo> mBtnList = new ArrayList<BLRmButtonInfo>();
    private RmStudyUtils         mRmStudyUtils;

    // 遥控器类型 0-ir 1-rf 2-需用户选择
    private int            mRMType         = -1;
    /**
     * Function name of the button being learned. It is kept so that onActivityResult can resume
     * learning for the same button when a selection or match screen returns.
     */
    private String         mStudyBtn;

    /**
     * Permits exactly one RF learn. intoStudyRmBtn clears it before starting RF learning, so each
     * RF learn needs a fresh OK result from the selection or match screen first.
     */
    private boolean        mRFMatchSuccess = false;

    private final int      REQUEST_SELECT_REMOTE_TYPE = 1001;

    private final int      REQUEST_RF_MATCH = 1002;

    /**
     * Lets onDestroy reach the save progress dialog that EditStbChannelTask shows.
     */
    private BLProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_lamp_and_curtain_edit_layout);

        setBackWhiteVisible();

        // The "INTENT_MODEL" extra is required, because the module is dereferenced on the next
        // line.
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // The device is looked up in the device manager's cache by the module's did.
        // setRmStudyType and every learning path use it.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        // The family comes from a static field of HomePageActivity. Its id and version are sent
        // when saving.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mRmStudyUtils = RmStudyUtils.getInstance(this);

        setTitle(mModuleInfo.getName());

        findView();
        setListener();
        // Fills mBtnList, which only the save path reads. initView does not read this list; it
        // asks the database directly through queryBtnHasCodes.
        queryBtnList();
        initView();

        // The mode chosen here is read only later, when a learning button is tapped.
        setRmStudyType();
    }

    /**
     * Derives mRMType from the device profile. A profile with both "irdastudy" and "rfscan" gives
     * 1 for module types 18 and 22; other types are decided by the first stored code, falling back
     * to 2. A profile with only "irdastudy" gives 0, and one with only "rfscan" gives 1. An empty
     * profile, or one with neither marker, leaves -1, which intoStudyRmBtn treats like unmatched
     * RF.
     */
    private void setRmStudyType() {
        String profileStr = BLProfileTools.queryProfileStrByPid(mDeviceInfo.getPid());
        if (!TextUtils.isEmpty(profileStr)) {
            if (profileStr.contains("irdastudy") && profileStr.contains("rfscan")) {
                if (mModuleInfo.getType() == 18 || mModuleInfo.getType() == 22) {
                    mRMType = 1;
                } else {
                    // 首个按键码的首字节在30~60之间视为红外码，否则视为射频码
                    int code;
                    try {
                        BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
                        // Only the module's first button and that button's first code are
                        // examined.
                        List<BLRmButtonInfo> list = dao.queryBtnlist(mModuleInfo.getModuleId());
                        if (list != null && list.size() > 0) {
                            BLRmButtonCodeInfoDao codeDao = new BLRmButtonCodeInfoDao(getHelper());
                            List<BLRmButtonCodeInfo> codeList = codeDao.queryCodeListbyBtnId(list.get(0)
                                    .getButtonId());

                            if (codeList != null && codeList.size() > 0) {
                                // The first two hex characters are parsed and compared as a
                                // decimal value. For example, "26" parses to 38, which lies inside
                                // 30..60 and gives 0. "1A" parses to 26, which lies outside that
                                // range and gives 1.
                                code = Integer.parseInt(codeList.get(0).getCode().substring(0, 2), 16);
                                if (code < 30 || code > 60) {
                                    mRMType = 1;
                                } else {
                                    mRMType = 0;
                                }
                            }
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Reached when the module has no button, its first button has no code, or the
                    // query threw. mRMType is still -1 then, and setting 2 makes the first tap
                    // open the type selection screen.
                    if (mRMType != 0 && mRMType != 1) {
                        mRMType = 2;
                    }
                }
            } else if (profileStr.contains("irdastudy")) {
                mRMType = 0;
            } else if (profileStr.contains("rfscan")) {
                mRMType = 1;
            }
        }
    }

    private void findView() {
        mOnStudyView = (Button) findViewById(R.id.btn_on_study);
        mOffStudyView = (Button) findViewById(R.id.btn_off_study);
        mStopView = (Button) findViewById(R.id.btn_stop_study);
        mBrighterStudyView = (Button) findViewById(R.id.btn_bright_study);
        mDarkerStudyView = (Button) findViewById(R.id.btn_darker_study);
        mCurtainOnView = (Button) findViewById(R.id.curtain_on_study);
        mCurtainOffView = (Button) findViewById(R.id.curtain_off_study);

        mOnLayout = (LinearLayout) findViewById(R.id.on_layout);
        mOffLayout = (LinearLayout) findViewById(R.id.off_layout);
        mStopLayout = (LinearLayout) findViewById(R.id.stop_layout);
        mBrighterLayout = (LinearLayout) findViewById(R.id.bright_layout);
        mDarkerLayout = (LinearLayout) findViewById(R.id.darker_layout);
        mCurtainOnLayout = (LinearLayout) findViewById(R.id.curtain_on_layout);
        mCurtainOffLayout = (LinearLayout) findViewById(R.id.curtain_off_layout);
        mLampLayout = (LinearLayout) findViewById(R.id.lamp_layout);
        mCurtainLayout = (LinearLayout) findViewById(R.id.curtain_layout);

    }

    /**
     * Every learning button calls intoStudyRmBtn with a function name. The curtain buttons pass
     * "on" and "off", so learning on either panel fills the same mCodeMap entries.
     */
    private void setListener() {
        mOnStudyView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                intoStudyRmBtn("on");

            }

        });

        mOffStudyView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                intoStudyRmBtn("off");
            }
        });

        mStopView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                intoStudyRmBtn("stop");
            }
        });

        mBrighterStudyView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                intoStudyRmBtn("bright");
            }
        });

        mDarkerStudyView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                intoStudyRmBtn("dim");
            }
        });
        mCurtainOnView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                intoStudyRmBtn("on");
            }
        });
        mCurtainOffView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                intoStudyRmBtn("off");
            }
        });
        // Save. With nothing learned it leaves at once through back(), with no server call.
        // Otherwise EditStbChannelTask uploads the changes, and its onPostExecute calls back()
        // only after the server accepts them.
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color),
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        if (!mCodeMap.isEmpty()) {
                            new EditStbChannelTask().execute();
                        } else {
                            back();
                        }

                    }
                });

    }

    @Override
    protected void onDestroy() {
        // Only the save dialog is tracked here. Test dialogs opened by testStduyCode are not
        // dismissed in this method.
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_REMOTE_TYPE && resultCode == RESULT_OK) {
            // Before resuming, the selection screen's "INTENT_TYPE" replaces the mode, defaulting
            // to -1 when absent. Choosing 1 also grants one RF learn.
            mRMType = data.getIntExtra("INTENT_TYPE", -1);
            if (mRMType == 1) {
                mRFMatchSuccess = true;
            }
            intoStudyRmBtn(mStudyBtn);
        } else if (requestCode == REQUEST_RF_MATCH && resultCode == RESULT_OK) {
            // A successful RF match always switches to RF mode, whatever mode was set before.
            mRMType = 1;
            mRFMatchSuccess = true;
            intoStudyRmBtn(mStudyBtn);
        }
    }


    /**
     * Dispatches on mRMType. Value 2 opens the type selection screen for this one button, and 0
     * starts infrared learning. Value 1 with the match flag set starts RF learning. Every other
     * case, including -1 and 1 without the flag, opens the RF match screen. For example, on an RF
     * device the first tap goes to the match screen; its OK result sets the flag and re-enters
     * here, and rfStudy runs.
     */
    private void intoStudyRmBtn(final String studyBtn) {
        mStudyBtn = studyBtn;
        if (mRMType == 2) {
            // The selection screen receives an array holding just this one button name.
            String[] studyBtns = new String[] { mStudyBtn };
            Intent intent = new Intent(this, RMDevRemoteTypeSelectActivity.class);
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ARRAY", studyBtns);
            startActivityForResult(intent, REQUEST_SELECT_REMOTE_TYPE);
        } else if (mRMType == 0) {
            mRmStudyUtils.irStudy(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {
                @Override
                public void end(String code) {
                   // The learned code is not stored yet. It is only kept after the test in
                   // testStduyCode succeeds and the user confirms.
                   testStduyCode(studyBtn, code);
                }
            });
        } else if (mRMType == 1 && mRFMatchSuccess) {
            // The flag is cleared before learning starts, so after this attempt, successful or
            // not, the next RF learn goes through matching again.
            mRFMatchSuccess = false;
            mRmStudyUtils.rfStudy(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {
                @Override
                public void end(String code) {
                    testStduyCode(studyBtn, code);
                }

                @Override
                public void rfScanStudyFail() {
                    Intent intent = new Intent(RMLampAndCurtainAmendActivity.this, RMDevRFRemoteMatchActivity.class);
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    startActivityForResult(intent, REQUEST_RF_MATCH);
                }
            });

        } else {
            Intent intent = new Intent(this, RMDevRFRemoteMatchActivity.class);
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            startActivityForResult(intent, REQUEST_RF_MATCH);
        }
    }

    /**
     * Shows a dialog whose Test button sends the learned code to the device on the application's
     * shared executor. The dialog is passed to SendStudyCodeTask, which dismisses it when the send
     * finishes.
     */
    private void testStduyCode(final String studyBtn, final String irDa) {
        View view = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout, null);
        final AlertDialog alertDialog = BLAlert.showCustomViewDilog(RMLampAndCurtainAmendActivity.this, view,
                null, null, null);

        final Button testBtn = (Button) view.findViewById(R.id.btn_test);


        testBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                new SendStudyCodeTask(alertDialog, testBtn, studyBtn).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, irDa);
            }
        });
    }

    /**
     * Redraws every learning button. A key in mCodeMap shows the learned colour, the success text
     * and the hook icon. Otherwise the button shows gray with the refresh icon, and its text is
     * "learn again" when the database already holds codes for that function, or the correction
     * text when it holds none. This runs at creation and after each confirmed test.
     */
    private void initView() {
        if (mCodeMap.containsKey("on")) {
            mOnLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
            mCurtainOnLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));

            mOnStudyView.setText(R.string.str_devices_learn_successfully);
            mOnStudyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);

            mCurtainOnView.setText(R.string.str_devices_learn_successfully);
            mCurtainOnView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);

        } else {
            mOnLayout.setBackgroundColor(getResources().getColor(R.color.gray));
            mCurtainOnLayout.setBackgroundColor(getResources().getColor(R.color.gray));
            // Both the lamp and the curtain "on" views are updated, since they share the "on" key.
            mOnStudyView.setText(queryBtnHasCodes("on") ? R.string.str_devices_learn_again : R.string.str_devices_remote_correction);
            mOnStudyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
            mCurtainOnView.setText(queryBtnHasCodes("on") ? R.string.str_devices_learn_again : R.string.str_devices_remote_correction);
            mCurtainOnView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
        }

        if (mCodeMap.containsKey("off")) {
            mOffLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
            mCurtainOffLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
            mOffStudyView.setText(R.string.str_devices_learn_successfully);
            mOffStudyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);

            mCurtainOffView.setText(R.string.str_devices_learn_successfully);
            mCurtainOffView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);
        } else {
            mOffLayout.setBackgroundColor(getResources().getColor(R.color.gray));
            mCurtainOffLayout.setBackgroundColor(getResources().getColor(R.color.gray));
            mOffStudyView.setText(queryBtnHasCodes("off") ? R.string.str_devices_learn_again : R.string.str_devices_remote_correction);
            mOffStudyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
            mCurtainOffView.setText(queryBtnHasCodes("off") ? R.string.str_devices_learn_again : R.string.str_devices_remote_correction);
            mCurtainOffView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
        }
        if (mCodeMap.containsKey("stop")) {
            mStopLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
            mStopView.setText(R.string.str_devices_learn_successfully);
            mStopView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);
        } else {
            mStopLayout.setBackgroundColor(getResources().getColor(R.color.gray));
            mStopView.setText(queryBtnHasCodes("stop") ? R.string.str_devices_learn_again : R.string.str_devices_remote_correction);
            mStopView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
        }

        if (mCodeMap.containsKey("bright")) {
            mBrighterLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
            mBrighterStudyView.setText(R.string.str_devices_learn_successfully);
            mBrighterStudyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);
        } else {
            mBrighterLayout.setBackgroundColor(getResources().getColor(R.color.gray));
            mBrighterStudyView.setText(queryBtnHasCodes("bright") ? R.string.str_devices_learn_again : R.string.str_devices_remote_correction);
            mBrighterStudyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
        }

        if (mCodeMap.containsKey("dim")) {
            mDarkerLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
            mDarkerStudyView.setText(R.string.str_devices_learn_successfully);
            mDarkerStudyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);
        } else {
            mDarkerLayout.setBackgroundColor(getResources().getColor(R.color.gray));
            mDarkerStudyView.setText(queryBtnHasCodes("dim") ? R.string.str_devices_learn_again : R.string.str_devices_remote_correction);
            mDarkerStudyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
        }

        // Module types 19 and 21 show the lamp panel, and every other type shows the curtain
        // panel.
        if(mModuleInfo.getType() == 19 || mModuleInfo.getType() == 21){
            mLampLayout.setVisibility(View.VISIBLE);
            mCurtainLayout.setVisibility(View.GONE);
        }else{
            mLampLayout.setVisibility(View.GONE);
            mCurtainLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Looks up this module's button for funcName in the database and returns true only when it has
     * at least one code. An empty name, a missing button or an SQLException returns false. Unsaved
     * codes in mCodeMap do not count.
     */
    private boolean queryBtnHasCodes(String funcName) {
        BLRmButtonInfoDao btnDao = null;
        BLRmButtonCodeInfoDao codeDao = null;
        BLRmButtonInfo btnInfo = null;
        try {
            btnDao = new BLRmButtonInfoDao(getHelper());
            codeDao = new BLRmButtonCodeInfoDao(getHelper());

            if (!TextUtils.isEmpty(funcName)) {
                btnInfo = btnDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), funcName);

            }
            if (btnInfo != null) {
                List<BLRmButtonCodeInfo> codeList = codeDao.queryCodeListbyBtnId(btnInfo.getButtonId());
                return !codeList.isEmpty();
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces the module's stored buttons. All rows for the module are deleted first, then
     * mBtnList is created afresh, so buttons are not duplicated across saves.
     */
    private void updateDBBtnList() {
        BLRmButtonInfoDao dao;
        try {
            dao = new BLRmButtonInfoDao(getHelper());
            dao.deleteBtnMyModuleId(mModuleInfo.getModuleId());
            dao.create(mBtnList, mModuleInfo.getModuleId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each key in mCodeMap, finds the matching button in mBtnList or appends a new one with a
     * localized name, the function and the module id. The button's code list is then replaced with
     * the single learned code. Returns the whole list as fastjson, including untouched buttons
     * with their loaded codes. If a save fails and is retried, buttons appended the first time are
     * found again by queryBtnInfo, so no duplicate is added.
     */
    private String updateBtnList() {
        if (mCodeMap.containsKey("on")) {
            BLRmButtonInfo btnInfo = queryBtnInfo("on");
            if (btnInfo == null) {
                btnInfo = new BLRmButtonInfo();
                btnInfo.setName(getString(R.string.str_scene_batch_switch_open));
                btnInfo.setFunction("on");
                btnInfo.setModuleId(mModuleInfo.getModuleId());
                mBtnList.add(btnInfo);
            }
            BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
            codeInfo.setCode(mCodeMap.get("on"));
            // Clearing drops any older codes, so the button ends up holding only the confirmed
            // code.
            btnInfo.getCodeList().clear();
            btnInfo.getCodeList().add(codeInfo);
        }
        if (mCodeMap.containsKey("off")) {
            BLRmButtonInfo btnInfo = queryBtnInfo("off");
            if (btnInfo == null) {
                btnInfo = new BLRmButtonInfo();
                btnInfo.setName(getString(R.string.str_scene_batch_switch_close));
                btnInfo.setFunction("off");
                btnInfo.setModuleId(mModuleInfo.getModuleId());
                mBtnList.add(btnInfo);
            }
            BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
            codeInfo.setCode(mCodeMap.get("off"));
            btnInfo.getCodeList().clear();
            btnInfo.getCodeList().add(codeInfo);
        }
        if (mCodeMap.containsKey("stop")) {
            BLRmButtonInfo btnInfo = queryBtnInfo("stop");
            if (btnInfo == null) {
                btnInfo = new BLRmButtonInfo();
                btnInfo.setName(getString(R.string.str_common_pause));
                btnInfo.setFunction("stop");
                btnInfo.setModuleId(mModuleInfo.getModuleId());
                mBtnList.add(btnInfo);
            }
            BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
            codeInfo.setCode(mCodeMap.get("stop"));
            btnInfo.getCodeList().clear();
            btnInfo.getCodeList().add(codeInfo);
        }
        if (mCodeMap.containsKey("bright")) {
            BLRmButtonInfo btnInfo = queryBtnInfo("bright");
            if (btnInfo == null) {
                btnInfo = new BLRmButtonInfo();
                btnInfo.setName(getString(R.string.str_lamp_light));
                btnInfo.setFunction("bright");
                btnInfo.setModuleId(mModuleInfo.getModuleId());
                mBtnList.add(btnInfo);
            }
            BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
            codeInfo.setCode(mCodeMap.get("bright"));
            btnInfo.getCodeList().clear();
            btnInfo.getCodeList().add(codeInfo);
        }
        if (mCodeMap.containsKey("dim")) {
            BLRmButtonInfo btnInfo = queryBtnInfo("dim");
            if (btnInfo == null) {
                btnInfo = new BLRmButtonInfo();
                btnInfo.setName(getString(R.string.str_lamp_dark));
                btnInfo.setFunction("dim");
                btnInfo.setModuleId(mModuleInfo.getModuleId());
                mBtnList.add(btnInfo);
            }
            BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
            codeInfo.setCode(mCodeMap.get("dim"));
            btnInfo.getCodeList().clear();
            btnInfo.getCodeList().add(codeInfo);
        }

        return JSON.toJSONString(mBtnList);
    }

    /**
     * Linear search for the first button whose function equals the argument. Buttons with a null
     * function are skipped, and null is returned when none match.
     */
    private BLRmButtonInfo queryBtnInfo(String function) {
        for (BLRmButtonInfo btnInfo : mBtnList) {
            if (btnInfo.getFunction() != null) {
                if (btnInfo.getFunction().equals(function)) {
                    return btnInfo;
                }
            }
        }
        return null;
    }

    private void queryBtnList() {
        BLRmButtonInfoDao dao = null;
        try {
            dao = new BLRmButtonInfoDao(getHelper());
            // Appends to mBtnList rather than replacing it. On SQLException the list keeps
            // whatever it held, which is empty at creation.
            mBtnList.addAll(dao.queryBtnlistWithCode(mModuleInfo.getModuleId()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the edited module: it gets a timestamp and key, builds the module parameter with the
     * merged button list, encrypts and signs it, and posts it to the edit-module endpoint.
     * onPostExecute applies local changes only when the server reports no error.
     */
    private class EditStbChannelTask extends AsyncTask<Void, Void, FamilyEditResult> {

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMLampAndCurtainAmendActivity.this, null);
            mProgressDialog = progressDialog;
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Void... param) {
            // The timestamp response supplies the encryption key and the timestamp used in the
            // signature. A null response or a non-zero error returns null without sending
            // anything.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMLampAndCurtainAmendActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                CreateModuleParam createModuleParam = new CreateModuleParam();
                createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
                // The family's current version is sent, and a successful reply replaces it with
                // the version the server returns.
                createModuleParam.setVersion(mFamilyInfo.getVersion());

                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setModuleid(mModuleInfo.getModuleId());
                moduleInfo.setFamilyid(mFamilyInfo.getFamilyId());
                moduleInfo.setModuletype(mModuleInfo.getType());
                moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
                moduleInfo.setName(mModuleInfo.getName());
                moduleInfo.setIcon(mModuleInfo.getIconPath());
                moduleInfo.setRoomid(mModuleInfo.getRoomId());
                moduleInfo.setExtend(mModuleInfo.getExtend());

                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(mModuleInfo.getDid());
                // updateBtnList runs here on the background thread and modifies mBtnList before
                // serializing it as this device's module content.
                moduleContent.setContent(updateBtnList());
                moduleInfo.getModuledev().add(moduleContent);
                createModuleParam.setModuleinfo(moduleInfo);

                String body = JSON.toJSONString(createModuleParam);

                // Only the encrypted bytes are posted. The MD5 signature below is computed over
                // the plaintext body.
                byte[] enBody = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), body);

                // 签名: MD5(body + 签名盐 + 时间戳 + 用户ID)
                StringBuilder builder = new StringBuilder();
                builder.append(body);
                builder.append("YOUR_API_SIGN_SALT");
                builder.append(timestampResult.getTimestamp());
                builder.append(AppContents.getUserInfo().getUserId());

                // The header carries the same timestamp as the signature, plus the session, the
                // user id and the family id.
                UserHeadParam headParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(builder.toString()));
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                headParam.setFamilyid(mFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser accesser = new FamilyHttpPostAccesser(RMLampAndCurtainAmendActivity.this);

                return accesser.execute(BLApiUrls.Family.EDIT_MODULE(), mFamilyInfo.getFamilyId(), headParam,
                        enBody, FamilyEditResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // Once the activity is finishing, nothing is updated, and the progress dialog is not
            // dismissed here; onDestroy dismisses it then.
            if (isFinishing()) {
                return;
            }
            progressDialog.dismiss();
            // A null result or a non-zero error changes nothing locally. The dialog closes and
            // mCodeMap keeps its codes, so Save can be tried again.
            if (result != null && result.getError() == 0) {
                mFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
                // The database is rewritten only after the server has accepted the change and the
                // new family version has been stored.
                updateDBBtnList();
                ModuleRelationInfo moduleRelationInfo = null;
                String brandId;
                try {
                    // The brand id comes from the module's extend JSON. Any exception, such as a
                    // failed parse or a null parse result, sets brandId to "".
                    moduleRelationInfo = JSON.parseObject(mModuleInfo.getExtend(), ModuleRelationInfo.class);
                    brandId = String.valueOf(moduleRelationInfo.getBrandid());
                } catch (Exception e) {
                    e.printStackTrace();
                    brandId = "";
                }
                String pid = "";
                // Type 27 takes its pid from the parsed extend data. Every other type, or type 27
                // whose extend could not be parsed, maps the module type to a pid.
                if (mModuleInfo.getType() == 27 && moduleRelationInfo != null) {
                    pid = moduleRelationInfo.getPid();
                } else {
                    pid = BLCommonUtils.rmModuleType2Pid(mModuleInfo.getType());
                }
                for (String key : mCodeMap.keySet()) {
                    // One report is sent per learned key, carrying that key's code.
                    BLAppDataUploadUtils.RMDevice.onButtonStudy(pid, mDeviceInfo.getDid(), brandId, key, mCodeMap.get(key));
                }
                back();
            }
        }
    }

    /**
     * Sends a learned code to the device so the user can check that it works. The code is sent up
     * to three times, stopping at the first success. The user is then asked whether the device
     * reacted: Yes stores the code in mCodeMap and redraws the buttons, and No starts learning the
     * same button again.
     */
    private class SendStudyCodeTask extends AsyncTask<String, Void, BLStdControlResult> {
        private AlertDialog alertDialog;
        private Button mTestBtn;
        private String studyBtn;
        private String mIrDa;

        public SendStudyCodeTask(AlertDialog alertDialog, Button testBtn, String studyBtn) {
            this.alertDialog = alertDialog;
            this.mTestBtn = testBtn;
            this.studyBtn = studyBtn;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mTestBtn.setText(R.string.str_devices_testing);
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            // The code is kept in a field so that the Yes handler in onPostExecute can store it.
            mIrDa = params[0];
            // The control parameter is built once and reused for all three attempts.
            BLStdControlParam stdControlParam = BLDevCtrDataUtils.rmIrControl(mIrDa);

            BLStdControlResult result = null;
            // A null result and an unsuccessful result are treated the same way; both lead to
            // another attempt, up to three in total.
            for (int i = 0; i < 3; i++) {
                // The command goes to the device identified by the module's did.
                result = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, stdControlParam);
                if (result != null) {
                    if (result.succeed()) {
                        return result;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // The test dialog closes whatever the outcome.
            alertDialog.dismiss();
            // doInBackground returns either null or a succeeded result, so any non-null result
            // reaches the question dialog.
            if (result == null) {
                BLCommonUtils.toastShow(RMLampAndCurtainAmendActivity.this, R.string.str_err_network);
            } else if (result.succeed()) {
                BLAlert.showDilog(RMLampAndCurtainAmendActivity.this, null, getString(R.string.str_devices_button_any_reaction),
                        getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                mCodeMap.put(studyBtn, mIrDa);
                                initView();
                            }

                            @Override
                            public void onNegativeClick() {
                                super.onNegativeClick();
                                // Learning restarts for the same button. In RF mode the flag was
                                // already cleared, so this path goes through the match screen
                                // first.
                                intoStudyRmBtn(studyBtn);
                            }
                        });
            }

        }
    }

}
