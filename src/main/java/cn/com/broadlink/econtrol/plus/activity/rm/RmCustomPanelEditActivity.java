/*
 * Lets the user relearn the buttons of a custom remote panel module and save the result. Buttons
 * come from the local database, each listed row offers a learn action, and a learned code is
 * test-sent to the device and kept in mCodeMap only after the user confirms the appliance reacted.
 * The learning path (infrared, RF, or asking the user) is chosen from the device profile, and the
 * RF match and type-select screens return through onActivityResult, which resumes learning for the
 * button saved in mStudyBtn. On save, the codes are merged into the button list, serialized to
 * JSON and posted, encrypted and signed, to the family edit-module endpoint. Only when the server
 * accepts does the screen update the local family version, the button table and the usage report.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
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

/**
 * Screen state lives in instance fields shared by the adapter, the two AsyncTasks and the
 * activity-result callbacks, so each learning step must run on the UI thread that set it up.
 */
public class RmCustomPanelEditActivity extends TitleActivity {

    /**
     * Looked up in the device manager cache by the module's did; its pid drives setRmStudyType and
     * it is the target handed to the study utilities and the sub-activities.
     */
    private BLDeviceInfo mDeviceInfo;

    /**
     * Supplied by the caller under "INTENT_MODEL"; its id selects the buttons and its fields are
     * copied into the upload request.
     */
    private BLModuleInfo mModuleInfo;
    /**
     * Read from HomePageActivity's static field; its version goes into the upload and is replaced
     * by the server's version after a successful save.
     */
    private BLFamilyInfo mFamilyInfo;

    private ListView     mButtonListView;

    private ButtonListAdapter mButtonAdapter;

    /**
     * Holds every button of the module, channel entries included; updateBtnList writes learned
     * codes into these objects and updateDBBtnList stores the whole list back.
     */
    private List<BLRmButtonInfo> mButtonInfos;

    private RmStudyUtils mRmStudyUtils;
    /**
     * Remembered so that learning can resume for the same button when the type-select or RF match
     * screen returns.
     */
    private String mStudyBtn;

    // 0: 红外学习, 1: 射频学习, 2: 需选择遥控类型
    private int mRMType = -1;

    /**
     * Maps a button function to the code the user confirmed in this session; a second confirmation
     * for the same function replaces the first. A non-empty map is what makes the save button
     * upload instead of just leaving.
     */
    private Map<String, String> mCodeMap = new HashMap<String, String>();

    /**
     * Request code for RMDevRemoteTypeSelectActivity, whose result carries the chosen learning
     * type.
     */
    private final int REQUEST_SELECT_REMOTE_TYPE = 1001;

    /**
     * Request code for RMDevRFRemoteMatchActivity; an OK result means RF learning may start.
     */
    private final int REQUEST_RF_MATCH           = 1002;

    /**
     * Set after an RF match or an RF choice and cleared by intoStudyRmBtn just before rfStudy, so
     * each RF learning attempt is preceded by exactly one match step.
     */
    private boolean mRFMatchSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initView, because the adapter lists the very buttons that
        // updateBtnList later changes and serializes. mDeviceInfo must be loaded before
        // setRmStudyType, which reads its pid.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_custom_panel_edit_layout);

        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // The device is found by the did stored on the module, not passed in the intent.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;

        // RmStudyUtils is obtained through getInstance rather than constructed here.
        mRmStudyUtils = RmStudyUtils.getInstance(this);

        findView();
        initData();
        initView();
        setListener();
        setRmStudyType();
    }

    private void findView() {
        mButtonListView = (ListView) findViewById(R.id.button_listview);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        setBackWhiteVisible();
        setTitle(mModuleInfo.getName());
        // Channel entries are saved with the rest but not listed.
        List<BLRmButtonInfo> shownButtons = new ArrayList<BLRmButtonInfo>();
        for (BLRmButtonInfo info : mButtonInfos) {
            if (info.getType() != BLRMConstants.BTN_TYPE_CHANNEL) {
                shownButtons.add(info);
            }
        }
        // The adapter receives a filtered list holding the same button objects as mButtonInfos;
        // rows only read their function names, so codes merged later still reach the saved list.
        mButtonAdapter = new ButtonListAdapter(shownButtons);
        mButtonListView.setAdapter(mButtonAdapter);
    }

    private void initData() {
        try {
            // Every button is loaded with its codes, channel entries too. The same list is later
            // written back to the database on save.
            mButtonInfos = new BLRmButtonInfoDao(getHelper()).queryBtnlistWithCode(mModuleInfo.getModuleId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks mRMType from the device profile: both "irdastudy" and "rfscan" means the kind of code
     * already learned decides, otherwise whichever capability is present. With an empty profile or
     * neither capability, mRMType stays -1 and intoStudyRmBtn takes the RF match branch.
     */
    private void setRmStudyType() {
        String profileStr = BLProfileTools.queryProfileStrByPid(mDeviceInfo.getPid());

        if (!TextUtils.isEmpty(profileStr)) {
            if (profileStr.contains("irdastudy") && profileStr.contains("rfscan")) { // 双功能
                // 判断已学习的码作为依据,通过码的前两位(16进制)转10进制值,在30-60之间认为是红外码
                try {
                    // This reads the buttons again from the database rather than using
                    // mButtonInfos, with codes fetched per button below.
                    List<BLRmButtonInfo> btnlist = new BLRmButtonInfoDao(getHelper()).queryBtnlist(mModuleInfo.getModuleId());
                    if (btnlist != null && btnlist.size() > 0) {
                        BLRmButtonCodeInfoDao codeDao = new BLRmButtonCodeInfoDao(getHelper());
                        for (BLRmButtonInfo buttonInfo : btnlist) {
                            List<BLRmButtonCodeInfo> codeList = codeDao.queryCodeListbyBtnId(buttonInfo.getButtonId());
                            if (codeList != null && codeList.size() > 0) {
                                // Only the first code of the first button that has any codes
                                // decides. For example a code beginning "2a" parses to 42, inside
                                // 30–60, giving infrared; one beginning "b2" parses to 178, giving
                                // RF.
                                int length = Integer.parseInt(codeList.get(0).getCode().substring(0, 2), 16);
                                if (length >= 30 && length <= 60) {
                                    mRMType = 0;
                                } else {
                                    mRMType = 1;
                                }
                                // Returning here skips the fallback below, so the ask-the-user
                                // type is used only when no button has a code or the query fails.
                                return;
                            }
                        }
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Type 2 makes every learn tap open the remote type selection first.
                mRMType = 2;
            } else if (profileStr.contains("irdastudy")) { // 红外
                mRMType = 0;
            } else if (profileStr.contains("rfscan")) { // 射频
                mRMType = 1;
            }
        }

    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_save,
                getResources().getColor(R.color.bl_green_nor_color),
                new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // With nothing learned this session, saving just leaves without any network
                // request.
                if (!mCodeMap.isEmpty()) {
                    new EditStbChannelTask().execute();
                } else {
                    back();
                }
            }
        });
    }

    /**
     * Lists the non-channel buttons with an icon, a name and a learn button whose label reflects
     * whether a code was learned now or is already stored.
     */
    public class ButtonListAdapter extends BaseAdapter {

        List<BLRmButtonInfo> rmButtonInfos = new ArrayList<BLRmButtonInfo>();

        /**
         * Keeps the caller's list reference rather than copying it.
         */
        private ButtonListAdapter(List<BLRmButtonInfo> btnlist) {
            this.rmButtonInfos = btnlist;
        }

        @Override
        public int getCount() {
            return rmButtonInfos.size();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used by this screen, so every row reports 0.
            return 0;
        }

        @Override
        public BLRmButtonInfo getItem(int position) {
            return rmButtonInfos.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The usual holder pattern: views are looked up once per inflated row and reused when
            // the ListView recycles convertView.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_custom_panel_edit_item, null);
                holder.btnImag = (ImageButton) convertView.findViewById(R.id.btn_img);
                holder.btnLayout = (LinearLayout) convertView.findViewById(R.id.btn_layout);
                holder.btnStudy = (Button) convertView.findViewById(R.id.btn_study);
                holder.btnTxt = (TextView) convertView.findViewById(R.id.btn_txt);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BLRmButtonInfo info = rmButtonInfos.get(position);

            holder.btnImag.setImageResource(getDrawableByFunction(info.getFunction()));
            holder.btnTxt.setText(BLRMConstants.getRmBtnNameByFuncation(RmCustomPanelEditActivity.this, info.getFunction()));
            // The function name rides on the button's tag so the click listener, created per bind,
            // reads the function of the row currently shown even after recycling.
            holder.btnStudy.setTag(info.getFunction());

            // A code confirmed this session wins over the database state and gets the highlighted
            // background and success label.
            if (mCodeMap.containsKey(info.getFunction())) {
                holder.btnLayout.setBackgroundColor(getResources().getColor(R.color.bl_rm_study_color));
                holder.btnStudy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_hook, 0, 0);
                holder.btnStudy.setText(R.string.str_devices_learn_successfully);

            } else {
                holder.btnLayout.setBackgroundColor(getResources().getColor(R.color.gray));
                holder.btnStudy.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_refresh, 0, 0);
                // Otherwise the label depends on a database lookup done on every bind: "learn
                // again" when stored codes exist, the correction label when none do.
                holder.btnStudy.setText(queryBtnHasCodes(info.getFunction()) ? R.string.str_devices_learn_again
                        : R.string.str_devices_remote_correction);
            }

            holder.btnStudy.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    String studyBtn = (String) v.getTag();
                    intoStudyRmBtn(studyBtn);
                }
            });

            return convertView;
        }

        class ViewHolder {
            ImageButton btnImag;
            LinearLayout btnLayout;
            Button       btnStudy;
            TextView     btnTxt;
        }
    }

    /**
     * Uploads the edited module in the background while a progress dialog blocks the screen; local
     * data changes only in onPostExecute and only on success.
     */
    private class EditStbChannelTask extends AsyncTask<Void, Void, FamilyEditResult> {
        BLProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = BLProgressDialog.createDialog(RmCustomPanelEditActivity.this, null);
            pd.show();

        }

        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            // A timestamp and key are fetched first; without them (null result or non-zero error)
            // the task returns null and the screen stays open with nothing saved.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RmCustomPanelEditActivity.this);

            FamilyEditResult result = null;
            if (null != timestampResult && timestampResult.getError() == 0) {
                CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                // The family version is sent with the edit; on success the server's new version
                // replaces it locally.
                moduleParam.setVersion(mFamilyInfo.getVersion());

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
                // updateBtnList both merges the learned codes into mButtonInfos and returns the
                // JSON, so the list later stored by updateDBBtnList is the one that was uploaded.
                moduleContent.setContent(updateBtnList());

                // Only one device entry is attached, keyed by the module's did.
                moduleInfo.getModuledev().add(moduleContent);

                moduleParam.setModuleinfo(moduleInfo);

                String paramStr = JSON.toJSONString(moduleParam);
                // The JSON body is AES-encrypted with the key from the timestamp response, while
                // the header carries that timestamp and an MD5 signature over the plain JSON, a
                // constant, the timestamp and the user id.
                byte[] body = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), paramStr);
                UserHeadParam headParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String((paramStr + "YOUR_SIGN_SECRET" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId())));

                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                headParam.setFamilyid(mFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser familyHttpPostAccesser = new FamilyHttpPostAccesser(RmCustomPanelEditActivity.this);
                // The post goes to the edit-module endpoint for the current family and is parsed
                // into FamilyEditResult.
                result = familyHttpPostAccesser.execute(BLApiUrls.Family.EDIT_MODULE(), mFamilyInfo.getFamilyId(),
                        headParam, body, FamilyEditResult.class);

            } else {
                return null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // If the activity is already finishing, the dialog and every local update are skipped.
            if (isFinishing()) {
                return;
            }

            pd.dismiss();

            // On a null or error result the dialog is closed and the user stays on the screen with
            // mCodeMap intact, so saving can be tried again.
            if (null != result && result.getError() == 0) {

                // 成功后保存版本号到数据库
                mFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);

                // Runs only after the server accepted, keeping the local button table in step with
                // the uploaded content.
                updateDBBtnList();

                ModuleRelationInfo relation = null;
                String brandId = "";
                try {
                    // brandId stays "" if extend does not parse, or parses to null; the exception is
                    // caught here.
                    relation = JSON.parseObject(mModuleInfo.getExtend(), ModuleRelationInfo.class);
                    brandId = String.valueOf(relation.getBrandid());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String pid;

                // A custom panel takes its pid from the parsed extend data; other module types, or
                // a custom panel whose extend did not parse, map the module type to a pid.
                if (mModuleInfo.getType() == BLModuleType.RM_CUSTONM_PANEL_TYPE && null != relation) {
                    pid = relation.getPid();
                } else {
                    pid = BLCommonUtils.rmModuleType2Pid(mModuleInfo.getType());
                }

                // Sends one button-study report per learned function, with the code confirmed for
                // it.
                for (String function : mCodeMap.keySet()) {
                    BLAppDataUploadUtils.RMDevice.onButtonStudy(pid, mDeviceInfo.getDid(), brandId, function, mCodeMap.get(function));
                }

                back();
            }
        }

        /**
         * Replaces the module's stored buttons wholesale: all rows for the module are deleted,
         * then the in-memory list, channels included, is created again.
         */
        private void updateDBBtnList() {
            try {
                BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
                dao.deleteBtnMyModuleId(mModuleInfo.getModuleId());
                dao.create(mButtonInfos, mModuleInfo.getModuleId());

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each button whose function is in mCodeMap ends up with exactly one code, the learned one;
     * other buttons keep their codes. For example, with {"power": c} a power button holding two
     * codes leaves with [c]. Returns the whole list as JSON.
     */
    private String updateBtnList() {
        for (BLRmButtonInfo buttonInfo : mButtonInfos) {
            if (mCodeMap.containsKey(buttonInfo.getFunction())) {
                BLRmButtonCodeInfo code = new BLRmButtonCodeInfo();
                code.setCode(mCodeMap.get(buttonInfo.getFunction()));
                // A button loaded without a code list gets a new one-element list instead.
                if (null != buttonInfo.getCodeList()) {
                    buttonInfo.getCodeList().clear();
                    buttonInfo.getCodeList().add(code);
                } else {
                    List<BLRmButtonCodeInfo> codelist = new ArrayList<BLRmButtonCodeInfo>();
                    codelist.add(code);
                    buttonInfo.setCodeList(codelist);
                }
            }
        }

        String btnString = JSON.toJSONString(mButtonInfos);

        return btnString;
    }

    /**
     * Both handled results resume learning for mStudyBtn; cancelled results or other request codes
     * change nothing, so the button simply stays unlearned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SELECT_REMOTE_TYPE && resultCode == RESULT_OK) {

            // The chosen type replaces mRMType for the rest of the screen's life, so later taps
            // skip the selection; choosing RF also counts as the match step.
            mRMType = data.getIntExtra("INTENT_TYPE", -1);

            if (mRMType == 1) {
                mRFMatchSuccess = true;
            }

            intoStudyRmBtn(mStudyBtn);
        } else if (requestCode == REQUEST_RF_MATCH && resultCode == RESULT_OK) {
            mRMType = 1;

            mRFMatchSuccess = true;
            intoStudyRmBtn(mStudyBtn);
        }
    }

    /**
     * Returns true only when the module has a stored button with this function and that button has
     * at least one stored code; an empty function, a missing button or a database error gives
     * false.
     */
    private boolean queryBtnHasCodes(String function) {
        BLRmButtonInfo info = null;
        try {
            BLRmButtonInfoDao btnInfoDao = new BLRmButtonInfoDao(getHelper());
            BLRmButtonCodeInfoDao btnCodeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
            if (!TextUtils.isEmpty(function)) {
                info = btnInfoDao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), function);
            }

            if (null != info) {
                List<BLRmButtonCodeInfo> codeList = btnCodeInfoDao.queryCodeListbyBtnId(info.getButtonId());
                return !codeList.isEmpty();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Routes a learn request by mRMType: 2 asks for the remote type, 0 learns infrared, 1 after a
     * match learns RF, and everything else (RF without a match, or the unset -1) opens the RF
     * match screen first.
     */
    private void intoStudyRmBtn(final String studyBtn) {

        mStudyBtn = studyBtn;

        if (mRMType == 2) {

            // The button being learned is passed to the type-select screen in "INTENT_ARRAY".
            String[] exclude = new String[] {
                mStudyBtn
            };

            Intent intent = new Intent(this, RMDevRemoteTypeSelectActivity.class);
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ARRAY", exclude);
            startActivityForResult(intent, REQUEST_SELECT_REMOTE_TYPE);
        } else if (mRMType == 0) {
            // On success the learned code goes to the test dialog rather than straight into
            // mCodeMap.
            mRmStudyUtils.irStudy(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {

                @Override
                public void end(String irDa) {
                    testStduyCode(studyBtn, irDa);
                }

            });
        } else if (mRMType == 1 && mRFMatchSuccess) {
            // Cleared before learning starts, so a failed or rejected RF code sends the next
            // attempt back through the match screen.
            mRFMatchSuccess = false;
            mRmStudyUtils.rfStudy(mDeviceInfo, new RmStudyUtils.RMStudyIrdaListener() {

                @Override
                public void end(String irDa) {
                    testStduyCode(studyBtn, irDa);
                }

                @Override
                public void rfScanStudyFail() {
                    Intent intent = new Intent(RmCustomPanelEditActivity.this, RMDevRFRemoteMatchActivity.class);
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    startActivityForResult(intent, REQUEST_RF_MATCH);
                }

            });

        } else {
            Intent intent = new Intent(RmCustomPanelEditActivity.this, RMDevRFRemoteMatchActivity.class);
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            startActivityForResult(intent, REQUEST_RF_MATCH);
        }
    }

    /**
     * Shows a dialog whose test button sends the learned code to the device; the code is not kept
     * unless the test succeeds and the user confirms.
     */
    private void testStduyCode(final String studyBtn, final String irDa) {
        View view = getLayoutInflater().inflate(R.layout.rm_btn_study_test_layout, null);

        final AlertDialog alertDialog = BLAlert.showCustomViewDilog(this, view, null, null, null);

        final Button testBtn = (Button) view.findViewById(R.id.btn_test);
        testBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                // The code travels as the task's only parameter and runs on the application's
                // shared executor.
                new SendStudyCodeTask(alertDialog, testBtn, studyBtn).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, irDa);
            }
        });
    }

    /**
     * Sends one learned code to the device, then closes the test dialog and asks whether the
     * appliance reacted.
     */
    private class SendStudyCodeTask extends AsyncTask<String, Void, BLStdControlResult> {

        /**
         * Holds the sent code so onPostExecute can store exactly what was tested.
         */
        private String mIrDa;
        private String studyBtn;
        private Button testBtn;
        private AlertDialog alertDialog;

        public SendStudyCodeTask(AlertDialog alertDialog, Button testBtn, String studyBtn) {
            this.alertDialog = alertDialog;
            this.testBtn = testBtn;
            this.studyBtn = studyBtn;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            testBtn.setText(R.string.str_devices_testing);
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            mIrDa = params[0];
            // The same control builder is used for whatever kind of code was learned.
            BLStdControlParam param = BLDevCtrDataUtils.rmIrControl(mIrDa);
            BLStdControlResult rsp = null;
            // Tries up to three times and returns on the first succeeding response; three failures
            // or null responses yield null.
            for (int i = 0; i < 3; i++) {
                rsp = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, param);
                if (rsp != null && rsp.succeed()) {
                    return rsp;
                }
            }
            return null;

        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);

            alertDialog.dismiss();

            // A null result shows the network error toast and drops the learned code; the user
            // must tap learn again.
            if (result == null) {
                BLCommonUtils.toastShow(RmCustomPanelEditActivity.this, R.string.str_err_network);
            } else if (result.succeed()) {

                BLAlert.showDilog(RmCustomPanelEditActivity.this, null,
                        getString(R.string.str_devices_button_any_reaction),
                        getString(R.string.str_common_yes),
                        getString(R.string.str_common_no), new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // Confirming records the code for the button and redraws the list so the
                        // row shows the learned state; nothing is saved until the save button.
                        mCodeMap.put(studyBtn, mIrDa);
                        mButtonAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNegativeClick() {
                        super.onNegativeClick();
                        // Rejecting restarts learning for the same button. After RF learning the
                        // match flag is already cleared, so with type 1 this opens the RF match
                        // screen again.
                        intoStudyRmBtn(studyBtn);
                    }
                });
            }
        }
    }

    /**
     * Maps a button function name to its icon by exact, case-sensitive comparison; several aliases
     * share one icon, for example "timing" and "timer". Any name not listed falls back to the same
     * icon as "on".
     */
    public int getDrawableByFunction(String buttonfunction) {
        if (buttonfunction.equals("power")) {
            return R.drawable.custom_icon_power;
        } else if (buttonfunction.equals("on") || buttonfunction.equals("on1st") || buttonfunction.equals("on2nd")
                || buttonfunction.equals("on3rd") || buttonfunction.equals("allon") || buttonfunction.equals("start")) {
            return R.drawable.custom_icon_open;
        } else if (buttonfunction.equals("off") || buttonfunction.equals("off1st") || buttonfunction.equals("off2nd")
                || buttonfunction.equals("off3rd") || buttonfunction.equals("alloff") || buttonfunction.equals("close")) {
            return R.drawable.custom_icon_close;
        } else if (buttonfunction.equals("shake") || buttonfunction.equals("oscillating")) {
            return R.drawable.custom_icon_shake;
        } else if (buttonfunction.equals("windspeed") || buttonfunction.equals("wind_speed")) {
            return R.drawable.custom_icon_wind;
        } else if (buttonfunction.equals("up")) {
            return R.drawable.custom_icon_up_learned;
        } else if (buttonfunction.equals("down")) {
            return R.drawable.custom_icon_down;
        } else if (buttonfunction.equals("left")) {
            return R.drawable.custom_icon_left;
        } else if (buttonfunction.equals("right")) {
            return R.drawable.custom_icon_right;
        } else if (buttonfunction.equals("ok")) {
            return R.drawable.custom_icon_ok;
        } else if (buttonfunction.equals("menu")) {
            return R.drawable.custom_icon_menu;
        } else if (buttonfunction.equals("volume_up") || buttonfunction.equals("temperature_up")
                || buttonfunction.equals("temperature_increase")) {
            return R.drawable.custom_icon_voice_up;
        } else if (buttonfunction.equals("volume_down") || buttonfunction.equals("temperature_down")
                || buttonfunction.equals("temperature_decrease")) {
            return R.drawable.custom_icon_voice_down;
        } else if (buttonfunction.equals("mode")) {
            return R.drawable.custom_icon_mode;
        } else if (buttonfunction.equals("medium_temperature") || buttonfunction.equals("temperature_keeping")) {
            return R.drawable.custom_icon_medium_temperature;
        } else if (buttonfunction.equals("confirm")) {
            return R.drawable.custom_icon_confirm;
        } else if (buttonfunction.equals("reservation") || buttonfunction.equals("reserve")) {
            return R.drawable.custom_icon_reservation;
        } else if (buttonfunction.equals("auto")) {
            return R.drawable.custom_icon_auto;
        } else if (buttonfunction.equals("timing") || buttonfunction.equals("timer")) {
            return R.drawable.custom_icon_timing;
        } else if (buttonfunction.equals("negative_ion") || buttonfunction.equals("anion")) {
            return R.drawable.custom_icon_negativie_ion;
        } else if (buttonfunction.equals("sleep")) {
            return R.drawable.custom_icon_sleep;
        } else if (buttonfunction.equals("lock")) {
            return R.drawable.custom_icon_lock;
        } else if (buttonfunction.equals("child_lock")) {
            return R.drawable.custom_icon_child_lock;
        } else if (buttonfunction.equals("wind_class") || buttonfunction.equals("windtype") || buttonfunction.equals("wind_type")) {
            return R.drawable.custom_icon_wind_type;
        } else if (buttonfunction.equals("mute")) {
            return R.drawable.custom_icon_mute;
        } else if (buttonfunction.equals("rise")) {
            return R.drawable.custom_icon_rise;
        } else if (buttonfunction.equals("decline")) {
            return R.drawable.custom_icon_decline;
        } else if (buttonfunction.equals("stop")) {
            return R.drawable.custom_icon_stop;
        } else if (buttonfunction.equals("recharge") || buttonfunction.equals("charge")) {
            return R.drawable.custom_icon_recharge;
        } else if (buttonfunction.equals("gear_position") || buttonfunction.equals("position")) {
            return R.drawable.custom_icon_gear;
        } else if (buttonfunction.equals("air_dried") || buttonfunction.equals("dry_air")) {
            return R.drawable.custom_icon_air_dry;
        } else if (buttonfunction.equals("drying") || buttonfunction.equals("dry")) {
            return R.drawable.custom_icon_drying;
        } else if (buttonfunction.equals("sterilization")) {
            return R.drawable.custom_icon_serilaization;
        } else if (buttonfunction.equals("illumination") || buttonfunction.equals("light")) {
            return R.drawable.custom_icon_illumination;
        } else if (buttonfunction.equals("photograph") || buttonfunction.equals("shutter")) {
            return R.drawable.custom_icon_photo;
        } else if (buttonfunction.equals("bright") || buttonfunction.equals("light_increase")) {
            return R.drawable.custom_icon_bright;
        } else if (buttonfunction.equals("dim") || buttonfunction.equals("light_decrease")) {
            return R.drawable.custom_icon_dim;
        } else if (buttonfunction.equals("red")) {
            return R.drawable.custom_icon_red;
        } else if (buttonfunction.equals("blue")) {
            return R.drawable.custom_icon_blue;
        } else if (buttonfunction.equals("green")) {
            return R.drawable.custom_icon_green;
        } else {
            return R.drawable.custom_icon_open;
        }
    }
}
