/*
 * Pairs an RF wall switch through an RM device and then registers the switch as a module of the
 * current family. The submit button's label acts as the screen's state. At "start pairing", a tap
 * runs TcConfigTask, which generates a code set for the switch type given in the intent, keeps it
 * in a field and sends its pairing frame. The task's result then sets the label to failed or
 * success. Confirming the success prompt runs SaveTcModuleTask, which turns the stored code set
 * into buttons through contentStr, posts the module to the family service, saves buttons and
 * module locally and opens the home page, so saving depends on pairing having run first for the
 * same type.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.broadlink.broadlinkrfswitch.BLRFSwitch;
import cn.com.broadlink.broadlinkrfswitch.BLRFTCSwitch1Code;
import cn.com.broadlink.broadlinkrfswitch.BLRFTCSwitch3Code;
import cn.com.broadlink.broadlinkrfswitch.BLRFTCSwitchLearningCode;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * light flashing check configuration
 *
 */
public class RMTcConfigActivity extends TitleActivity {
    /**
     * Its label is compared against string resources on every tap to decide which step runs next,
     * so text set anywhere in this class changes behaviour.
     */
    private Button    mConfigBtn;
    private ImageView mTcPicView;
    /**
     * Read by index in contentStr: types 15, 16 and 17 need at least one, two and three entries
     * respectively, or indexing past the end throws.
     */
    private String[]  mLineNames;
    /**
     * Comes from INTENT_TYPE with default 0; only 15, 16 and 17 produce a pairing frame or
     * buttons, and any other value makes TcConfigTask return null and contentStr return an empty
     * list.
     */
    private int       mType;
    /**
     * Passed both when generating the pairing frame and when building each saved button's control
     * bytes, so both use a repeat count of 20.
     */
    private int mTCRepeatCount = 20;
    private String    mModueleName;
    private ProductInfoResult.ProductDninfo mProductinfo;
    private BLRoomInfo      mRoomInfo;
    /**
     * Shared by reference with HomePageActivity's static field; the save task writes the server's
     * new version into this same object.
     */
    private BLFamilyInfo    mBlFamilyInfo;
    private BLDeviceInfo    mRmDevice;

    /**
     * These three fields are filled only by TcConfigTask, for types 15, 16 and 17 respectively,
     * and read later by contentStr; each stays null until pairing for that type has run, and a new
     * pairing attempt replaces it.
     */
    private BLRFTCSwitch1Code  mBLRFTCSwitch1Code;       //One light code
    private BLRFTCSwitch3Code  mBLRFTCSwitch3Code;       //Three light code
    private BLRFTCSwitchLearningCode mBLRFTCSwitch2Code; //Two light codes

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findView looks up views, and all intent extras are read
        // before initView, which dereferences mProductinfo.
        setContentView(R.layout.rm_tc_config_layout);
        setBackWhiteVisible();
        this.mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        this.mType = getIntent().getIntExtra("INTENT_TYPE", 0);
        this.mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        this.mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        this.mModueleName = getIntent().getStringExtra("INTENT_NAME");
        this.mLineNames = getIntent().getStringArrayExtra("INTENT_ARRAY");
        this.mRmDevice = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        // findView runs first because both setListener and initView use the views it assigns.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        this.mTcPicView = (ImageView) findViewById(R.id.dev_icon_view);
        this.mConfigBtn = (Button) findViewById(R.id.btn_submit);
    }

    /**
     * Set listeners
     */
    private void setListener() {
        this.mConfigBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(final View v) {
                // While TcConfigTask shows "configuring", none of the three branches match, so
                // taps are ignored until the task sets a new label.
                if (RMTcConfigActivity.this.mConfigBtn.getText().equals(getString(R.string.str_start_devices_pairing))) {
                    new TcConfigTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                } else if (RMTcConfigActivity.this.mConfigBtn.getText().equals(getString(R.string.str_home_configuration_failed))) {
                    // Open the pairing failure page
                    final Intent intent = new Intent();
                    // The failure help page's URL and title both come from the product info passed
                    // in the intent.
                    intent.putExtra("INTENT_URL", RMTcConfigActivity.this.mProductinfo.getCfgfailedurl());
                    intent.putExtra("INTENT_TITLE", RMTcConfigActivity.this.mProductinfo.getName());
                    intent.setClass(RMTcConfigActivity.this, BaseCordovaActivity.class);
                    // Request code 5 is not checked in onActivityResult, which reacts to the
                    // result code only.
                    startActivityForResult(intent, 5);
                } else if (RMTcConfigActivity.this.mConfigBtn.getText().equals(getString(R.string.str_devices_configure_successfully))) {
                    showTcComfigAlert();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK resets the label so the next tap pairs again; any other result leaves
        // "failed", so another tap reopens the help page.
        if (resultCode == Activity.RESULT_OK) {
            this.mConfigBtn.setText(R.string.str_start_devices_pairing);
        }
    }

    /**
     * Initialize interface data
     */
    private void initView() {
        // The title is formatted with the product name, and the picture is loaded from the
        // product's config image path turned into a full URL.
        setTitle(getString(R.string.str_devices_configure_device, this.mProductinfo.getName()));
        BLImageLoaderUtils.getInstence(this).displayImage(BLCommonUtils.dnaKitIconUrl(this.mProductinfo.getConfigpic()), this.mTcPicView, null);
    }

    /**
     * Dialog box that synchronizes device light status
     */
    private void showTcComfigAlert() {
        // Shown both right after a successful send and whenever the success label is tapped; the
        // answer decides between saving and pairing again.
        BLAlert.showDilog(this, R.string.str_common_hint, R.string.str_devices_tc_lights_shinning, R.string.str_common_yes, R.string.str_common_no, new BLAlert.DialogOnClickListener() {

            @Override
            public void onPositiveClick() {
                // Add and save modules
                new SaveTcModuleTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }

            @Override
            public void onNegativeClick() {
                // Going back to "start pairing" means the next tap generates and sends a fresh
                // code set, replacing the one stored from this attempt.
                RMTcConfigActivity.this.mConfigBtn.setText(R.string.str_start_devices_pairing);
            }
        });
    }

    /**
     * Build the module's button list with their RF codes
     */
    private List<BLRmButtonInfo> contentStr() {
        // Same expression as in TcConfigTask, so the saved button codes use the same value that
        // the pairing frame was generated with.
        final int freq = this.mProductinfo.getPid().equals("0000000000000000000000005fea0000") ? 0x013B : 0x01B1;// default pro configure 433
        final BLRFSwitch blrfsSwitch = new BLRFSwitch();
        final List<BLRmButtonInfo> buttonInfos = new ArrayList<BLRmButtonInfo>();
        // Type 15 yields two buttons, both named by mLineNames[0]: line_1_on from firstON and
        // line_1_off from firstOFF of the one-light code set.
        if (this.mType == 15) {
            final BLRmButtonCodeInfo buttonCodeInfo = new BLRmButtonCodeInfo();
            // Each button gets one code, made of control bytes built from one member of the stored
            // code set plus freq and the repeat count, then hex-encoded.
            final byte[] data = blrfsSwitch.getBLRFTCSwtichControlBytes(this.mBLRFTCSwitch1Code.firstON, freq, this.mTCRepeatCount);
            buttonCodeInfo.setCode(BLCommonUtils.bytesToHexString(data));

            final BLRmButtonInfo buttonInfo = new BLRmButtonInfo();
            buttonInfo.setName(this.mLineNames[0]);
            buttonInfo.setFunction("line_1_on");
            buttonInfo.getCodeList().add(buttonCodeInfo);

            buttonInfos.add(buttonInfo);

            final BLRmButtonCodeInfo buttonCodeInfos = new BLRmButtonCodeInfo();
            final byte[] datas = blrfsSwitch.getBLRFTCSwtichControlBytes(this.mBLRFTCSwitch1Code.firstOFF, freq, this.mTCRepeatCount);
            buttonCodeInfos.setCode(BLCommonUtils.bytesToHexString(datas));

            final BLRmButtonInfo buttonInfos2 = new BLRmButtonInfo();
            buttonInfos2.setName(this.mLineNames[0]);
            buttonInfos2.setFunction("line_1_off");
            buttonInfos2.getCodeList().add(buttonCodeInfos);
            buttonInfos.add(buttonInfos2);
        } else if (this.mType == 16) {
            final BLRmButtonCodeInfo buttonCodeInfo = new BLRmButtonCodeInfo();
            final byte[] data = blrfsSwitch.getBLRFTCSwtichControlBytes(this.mBLRFTCSwitch2Code.secondON, freq, this.mTCRepeatCount);
            buttonCodeInfo.setCode(BLCommonUtils.bytesToHexString(data));

            final BLRmButtonInfo buttonInfo = new BLRmButtonInfo();
            buttonInfo.setName(this.mLineNames[0]);
            buttonInfo.setFunction("line_1_on");
            buttonInfo.getCodeList().add(buttonCodeInfo);
            buttonInfos.add(buttonInfo);

            final BLRmButtonCodeInfo buttonCodeInfos = new BLRmButtonCodeInfo();
            final byte[] datas = blrfsSwitch.getBLRFTCSwtichControlBytes(this.mBLRFTCSwitch2Code.secondOFF, freq, this.mTCRepeatCount);
            buttonCodeInfos.setCode(BLCommonUtils.bytesToHexString(datas));

            final BLRmButtonInfo buttonInfos2 = new BLRmButtonInfo();
            buttonInfos2.setName(this.mLineNames[0]);
            buttonInfos2.setFunction("line_1_off");
            buttonInfos2.getCodeList().add(buttonCodeInfos);
            buttonInfos.add(buttonInfos2);

            final BLRmButtonCodeInfo buttonCodeThree = new BLRmButtonCodeInfo();
            final byte[] dataThree = blrfsSwitch.getBLRFTCSwtichControlBytes(this.mBLRFTCSwitch2Code.firstON, freq, this.mTCRepeatCount);
            buttonCodeThree.setCode(BLCommonUtils.bytesToHexString(dataThree));

            final BLRmButtonInfo buttonInfoThree = new BLRmButtonInfo();
            buttonInfoThree.setName(this.mLineNames[1]);
            buttonInfoThree.setFunction("line_2_on");
            buttonInfoThree.getCodeList().add(buttonCodeThree);
            buttonInfos.add(buttonInfoThree);

            final BLRmButtonCodeInfo buttonCodeFour = new BLRmButtonCodeInfo();
            final byte[] dataFour = blrfsSwitch.getBLRFTCSwtichControlBytes(this.mBLRFTCSwitch2Code.firstOFF, freq, this.mTCRepeatCount);
            buttonCodeFour.setCode(BLCommonUtils.bytesToHexString(dataFour));

            final BLRmButtonInfo buttonInfoFour = new BLRmButtonInfo();
            buttonInfoFour.setName(this.mLineNames[1]);
            buttonInfoFour.setFunction("line_2_off");
            buttonInfoFour.getCodeList().add(buttonCodeFour);
            buttonInfos.add(buttonInfoFour);

            // The two "all" buttons take their names from string resources rather than mLineNames.
            final BLRmButtonCodeInfo buttonCodeDoubleON = new BLRmButtonCodeInfo();
            final byte[] dataDoubleON = blrfsSwitch.getBLRFTCSwtichControlBytes(this.mBLRFTCSwitch2Code.allON, freq, this.mTCRepeatCount);
            buttonCodeDoubleON.setCode(BLCommonUtils.bytesToHexString(dataDoubleON));

            final BLRmButtonInfo buttonInfoDoubleON = new BLRmButtonInfo();
            buttonInfoDoubleON.setName(getString(R.string.str_audio_all_open));
            buttonInfoDoubleON.setFunction("all_on");
            buttonInfoDoubleON.getCodeList().add(buttonCodeDoubleON);
            buttonInfos.add(buttonInfoDoubleON);

            final BLRmButtonCodeInfo buttonCodeDoubleOFF = new BLRmButtonCodeInfo();
            final byte[] dataDoubleOFF = blrfsSwitch.getBLRFTCSwtichControlBytes(this.mBLRFTCSwitch2Code.allOFF, freq, this.mTCRepeatCount);
            buttonCodeDoubleOFF.setCode(BLCommonUtils.bytesToHexString(dataDoubleOFF));

            final BLRmButtonInfo buttonInfoDoubleOFF = new BLRmButtonInfo();
            buttonInfoDoubleOFF.setName(getString(R.string.str_audio_all_close));
            buttonInfoDoubleOFF.setFunction("all_off");
            buttonInfoDoubleOFF.getCodeList().add(buttonCodeDoubleOFF);
            buttonInfos.add(buttonInfoDoubleOFF);

        } else if (this.mType == 17) {
            final BLRmButtonCodeInfo buttonCodeInfo = new BLRmButtonCodeInfo();
            final byte[] data = blrfsSwitch.getBLRFTCSwtichControlBytes(freq == 0x013B ? this.mBLRFTCSwitch3Code.firstON : this.mBLRFTCSwitch3Code.threeON, freq, this.mTCRepeatCount);
            buttonCodeInfo.setCode(BLCommonUtils.bytesToHexString(data));

            final BLRmButtonInfo buttonInfo = new BLRmButtonInfo();
            buttonInfo.setName(this.mLineNames[0]);
            buttonInfo.setFunction("line_1_on");
            buttonInfo.getCodeList().add(buttonCodeInfo);
            buttonInfos.add(buttonInfo);

            final BLRmButtonCodeInfo buttonCodeThree = new BLRmButtonCodeInfo();
            final byte[] dataThree = blrfsSwitch.getBLRFTCSwtichControlBytes(freq == 0x013B ? this.mBLRFTCSwitch3Code.firstOFF : this.mBLRFTCSwitch3Code.threeOFF, freq, this.mTCRepeatCount);
            buttonCodeThree.setCode(BLCommonUtils.bytesToHexString(dataThree));

            final BLRmButtonInfo buttonInfoThree = new BLRmButtonInfo();
            buttonInfoThree.setName(this.mLineNames[0]);
            buttonInfoThree.setFunction("line_1_off");
            buttonInfoThree.getCodeList().add(buttonCodeThree);
            buttonInfos.add(buttonInfoThree);

            final BLRmButtonCodeInfo buttonCodeFour = new BLRmButtonCodeInfo();
            final byte[] dataFour = blrfsSwitch.getBLRFTCSwtichControlBytes(this.mBLRFTCSwitch3Code.secondON, freq, this.mTCRepeatCount);
            buttonCodeFour.setCode(BLCommonUtils.bytesToHexString(dataFour));

            final BLRmButtonInfo buttonInfoFour = new BLRmButtonInfo();
            buttonInfoFour.setName(this.mLineNames[1]);
            buttonInfoFour.setFunction("line_2_on");
            buttonInfoFour.getCodeList().add(buttonCodeFour);
            buttonInfos.add(buttonInfoFour);

            final BLRmButtonCodeInfo buttonCodeFive = new BLRmButtonCodeInfo();
            final byte[] dataFive = blrfsSwitch.getBLRFTCSwtichControlBytes(this.mBLRFTCSwitch3Code.secondOFF, freq, this.mTCRepeatCount);
            buttonCodeFive.setCode(BLCommonUtils.bytesToHexString(dataFive));

            final BLRmButtonInfo buttonInfoFive = new BLRmButtonInfo();
            buttonInfoFive.setName(this.mLineNames[1]);
            buttonInfoFive.setFunction("line_2_off");
            buttonInfoFive.getCodeList().add(buttonCodeFive);
            buttonInfos.add(buttonInfoFive);

            final BLRmButtonCodeInfo buttonCodeSix = new BLRmButtonCodeInfo();
            final byte[] dataSix = blrfsSwitch.getBLRFTCSwtichControlBytes(freq == 0x013B ? this.mBLRFTCSwitch3Code.threeON : this.mBLRFTCSwitch3Code.firstON, freq, this.mTCRepeatCount);
            buttonCodeSix.setCode(BLCommonUtils.bytesToHexString(dataSix));

            final BLRmButtonInfo buttonInfoSix = new BLRmButtonInfo();
            buttonInfoSix.setName(this.mLineNames[2]);
            buttonInfoSix.setFunction("line_3_on");
            buttonInfoSix.getCodeList().add(buttonCodeSix);
            buttonInfos.add(buttonInfoSix);

            final BLRmButtonCodeInfo buttonCodeSeven = new BLRmButtonCodeInfo();
            final byte[] dataSeven = blrfsSwitch.getBLRFTCSwtichControlBytes(freq == 0x013B ? this.mBLRFTCSwitch3Code.threeOFF : this.mBLRFTCSwitch3Code.firstOFF, freq, this.mTCRepeatCount);
            buttonCodeSeven.setCode(BLCommonUtils.bytesToHexString(dataSeven));

            final BLRmButtonInfo buttonInfoSeven = new BLRmButtonInfo();
            buttonInfoSeven.setName(this.mLineNames[2]);
            buttonInfoSeven.setFunction("line_3_off");
            buttonInfoSeven.getCodeList().add(buttonCodeSeven);
            buttonInfos.add(buttonInfoSeven);

            final BLRmButtonCodeInfo buttonCodeDoubleON = new BLRmButtonCodeInfo();
            final byte[] dataDoubleON = blrfsSwitch.getBLRFTCSwtichControlBytes(this.mBLRFTCSwitch3Code.allON, freq, this.mTCRepeatCount);
            buttonCodeDoubleON.setCode(BLCommonUtils.bytesToHexString(dataDoubleON));

            final BLRmButtonInfo buttonInfoDoubleON = new BLRmButtonInfo();
            buttonInfoDoubleON.setName(getString(R.string.str_audio_all_open));
            buttonInfoDoubleON.setFunction("all_on");
            buttonInfoDoubleON.getCodeList().add(buttonCodeDoubleON);
            buttonInfos.add(buttonInfoDoubleON);

            final BLRmButtonCodeInfo buttonCodeDoubleOFF = new BLRmButtonCodeInfo();
            final byte[] dataDoubleOFF = blrfsSwitch.getBLRFTCSwtichControlBytes(this.mBLRFTCSwitch3Code.allOFF, freq, this.mTCRepeatCount);
            buttonCodeDoubleOFF.setCode(BLCommonUtils.bytesToHexString(dataDoubleOFF));

            final BLRmButtonInfo buttonInfoDoubleOFF = new BLRmButtonInfo();
            buttonInfoDoubleOFF.setName(getString(R.string.str_audio_all_close));
            buttonInfoDoubleOFF.setFunction("all_off");
            buttonInfoDoubleOFF.getCodeList().add(buttonCodeDoubleOFF);
            buttonInfos.add(buttonInfoDoubleOFF);
        }
        // List order is the order in which the buttons are serialized into the module content and
        // saved locally.
        return buttonInfos;
    }

    /**
     * Add and save modules
     */
    private class SaveTcModuleTask extends AsyncTask<Void, Void, CreateModuleResult> {
        /**
         * Shown in onPreExecute and dismissed at the end of onPostExecute whatever the outcome.
         */
        private BLProgressDialog progressDialog;
        /**
         * Both are set in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private List<BLRmButtonInfo> mBtList;
        private ModuleInfo mModuleInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = BLProgressDialog.createDialog(RMTcConfigActivity.this, null);
            this.progressDialog.show();
        }

        @Override
        protected CreateModuleResult doInBackground(final Void... params) {
            // The timestamp response supplies both the timestamp and the key used below; if it is
            // null or reports an error, the task returns null, and onPostExecute then only
            // dismisses the dialog, leaving the label at success so the prompt can be used again.
            final RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMTcConfigActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                final CreateModuleParam createModuleParam = new CreateModuleParam();
                createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the family version held locally; on success it is replaced by the version
                // in the response.
                createModuleParam.setVersion(RMTcConfigActivity.this.mBlFamilyInfo.getVersion());

                this.mModuleInfo = new ModuleInfo();
                this.mModuleInfo.setFamilyid(RMTcConfigActivity.this.mBlFamilyInfo.getFamilyId());
                this.mModuleInfo.setModuletype(RMTcConfigActivity.this.mType);
                this.mModuleInfo.setName(RMTcConfigActivity.this.mModueleName);
                // The follow flag is 1 here and is copied unchanged into the local record by
                // createMode.
                this.mModuleInfo.setFollowdev(1);
                this.mModuleInfo.setIcon(BLCommonUtils.dnaKitIconUrl(RMTcConfigActivity.this.mProductinfo.getShortcuticon()));
                this.mModuleInfo.setRoomid(RMTcConfigActivity.this.mRoomInfo.getRoomId());

                // Builds the buttons from the code set stored by pairing; the same list is saved
                // locally once the server accepts the module.
                this.mBtList = contentStr();
                final ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                // The module carries a single device entry: the RM device's id with the button
                // list as a JSON string.
                moduleContent.setDid(RMTcConfigActivity.this.mRmDevice.getDid());
                moduleContent.setContent(JSON.toJSONString(this.mBtList));
                this.mModuleInfo.getModuledev().add(moduleContent);

                createModuleParam.setModuleinfo(this.mModuleInfo);

                // Serialized once so the encrypted body and the sign are computed over the same
                // text.
                final String param = JSON.toJSONString(createModuleParam);
                // The body is encrypted with the key from the timestamp response, while the sign
                // below is built from the plaintext JSON.
                final byte[] paramData = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), param);
                // The sign is the MD5 of the plaintext JSON, a fixed string, the timestamp and the
                // user id in that order; the header carries it with the timestamp, session, user
                // id and family id.
                final String sign = BLEncryptUtils.MD5String(param + "YOUR_SIGN_SECRET" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId());
                final UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), sign);
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(RMTcConfigActivity.this.mBlFamilyInfo.getFamilyId());

                // Posts the encrypted body to the add-module endpoint for this family and parses
                // the reply as a CreateModuleResult.
                return new FamilyHttpPostAccesser(RMTcConfigActivity.this).execute(BLApiUrls.Family.ADD_MODULE(),
                        RMTcConfigActivity.this.mBlFamilyInfo.getFamilyId(), userHeadParam, paramData, CreateModuleResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final CreateModuleResult result) {
            super.onPostExecute(result);
            // Only a non-null result with error 0 counts as success; otherwise nothing is saved
            // and the screen stays open.
            if (result != null && result.getError() == 0) {
                RMTcConfigActivity.this.mBlFamilyInfo.setVersion(result.getVersion());
                // The new version is stored through the family manager so later requests send it.
                RMTcConfigActivity.this.mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), RMTcConfigActivity.this.mBlFamilyInfo);
                // add button
                createOrUpdateBtn(result.getModuleid());

                // save module
                final BLModuleInfo bModuleInfo = createMode(this.mModuleInfo, result.getModuleid());
                // The home page is given the room, the new module and the class name of
                // RMTcSwitchActivity as extras.
                final Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", RMTcConfigActivity.this.mRoomInfo);
                intent.putExtra("INTENT_MODEL", bModuleInfo);
                intent.putExtra("INTENT_CLASS", RMTcSwitchActivity.class.getName());
                intent.setClass(RMTcConfigActivity.this, HomePageActivity.class);
                startActivity(intent);
                // This screen closes after the home page has been started.
                back();
            }
            // Runs on both success and failure, so the dialog never outlives the task.
            this.progressDialog.dismiss();
        }

        private void createOrUpdateBtn(final String moduleId) {
            try {
                final BLRmButtonInfoDao buttonDao = new BLRmButtonInfoDao(getHelper());
                // Writes every button in mBtList linked to the module id; an SQLException is
                // printed and ignored, so the flow still continues to the module record.
                buttonDao.create(this.mBtList, moduleId);
            } catch (final SQLException e) {
                e.printStackTrace();
            }
        }

        private BLModuleInfo createMode(final ModuleInfo moduleInfo, final String moduleId) {
            BLModuleInfo blModuleInfo = null;
            try {
                // Combines the fields sent to the server with the module id from its reply and the
                // RM device's id.
                blModuleInfo = new BLModuleInfo();
                blModuleInfo.setFamilyId(RMTcConfigActivity.this.mBlFamilyInfo.getFamilyId());
                blModuleInfo.setDid(RMTcConfigActivity.this.mRmDevice.getDid());
                blModuleInfo.setModuleId(moduleId);
                blModuleInfo.setName(moduleInfo.getName());
                blModuleInfo.setRoomId(moduleInfo.getRoomid());
                blModuleInfo.setType(moduleInfo.getModuletype());
                blModuleInfo.setFollowDev(moduleInfo.getFollowdev());
                blModuleInfo.setIconPath(moduleInfo.getIcon());

                final BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());

                // createOrUpdate stores the record whether or not a row with this module already
                // exists.
                moduleInfoDao.createOrUpdate(blModuleInfo);
            } catch (final Exception e) {
                // Any exception is printed and swallowed, leaving the caller with the built but
                // possibly unsaved record.
                e.printStackTrace();
            }
            return blModuleInfo;
        }
    }

    /**
     * Send the pairing code to the switch through the RM device
     */

    private class TcConfigTask extends AsyncTask<Void, Void, BLStdControlResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The "configuring" label matches none of the click branches, which blocks a second
            // send while this one runs.
            RMTcConfigActivity.this.mConfigBtn.setText(R.string.str_devices_configuring);
            // Swipe-back is disabled for the whole send and re-enabled in onPostExecute before the
            // finishing check, so it is restored even when the screen is closing.
            setSwipeBackEnable(false);
        }

        @Override
        protected BLStdControlResult doInBackground(final Void... params) {
            // Must stay identical to the choice in contentStr so the later saved buttons match the
            // frame sent here.
            final int freq = RMTcConfigActivity.this.mProductinfo.getPid().equals("0000000000000000000000005fea0000") ? 0x013B : 0x01B1;// default pro configure 433
            BLStdControlResult controlResult = null;
            byte[] code = null;
            final BLRFSwitch blrfsSwitch = new BLRFSwitch();
            // Each branch generates a new code set for its type, stores it in the matching field
            // for contentStr and takes its RFFrame as the frame to send.
            if (RMTcConfigActivity.this.mType == 15) {
                RMTcConfigActivity.this.mBLRFTCSwitch1Code = blrfsSwitch.getBlrftcSwitch1Code(freq, RMTcConfigActivity.this.mTCRepeatCount);
                code = RMTcConfigActivity.this.mBLRFTCSwitch1Code.RFFrame;
            } else if (RMTcConfigActivity.this.mType == 16) {
                RMTcConfigActivity.this.mBLRFTCSwitch2Code = blrfsSwitch.getBLRFTCSwtichLearningCode(freq, RMTcConfigActivity.this.mTCRepeatCount);
                code = RMTcConfigActivity.this.mBLRFTCSwitch2Code.RFFrame;
            } else if (RMTcConfigActivity.this.mType == 17) {
                RMTcConfigActivity.this.mBLRFTCSwitch3Code = blrfsSwitch.getBlrftcSwitch3Code(freq, RMTcConfigActivity.this.mTCRepeatCount);
                code = RMTcConfigActivity.this.mBLRFTCSwitch3Code.RFFrame;
            }
            // code stays null for any other type, which returns null and ends in the failed label.
            if (code != null) {
                // The frame is hex-encoded and wrapped as an RM send command once, then reused for
                // each attempt.
                final BLStdControlParam param = BLDevCtrDataUtils.rmIrControl(BLCommonUtils.bytesToHexString(code));
                // Up to three attempts; the first successful result is returned at once. For
                // example, a null result and then a success returns on the second attempt, while
                // three failures fall through to null.
                for (int i = 0; i < 3; i++) {
                    controlResult = BLLetWrapperUtil.dnaCtrl(RMTcConfigActivity.this.mRmDevice.getPid(), RMTcConfigActivity.this.mRmDevice.getDid(), null, param);
                    if (controlResult != null && controlResult.succeed()) {
                        return controlResult;
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(final BLStdControlResult result) {
            super.onPostExecute(result);
            setSwipeBackEnable(true);
            // Skips label changes and the prompt when the activity is already closing.
            if (isFinishing()) {
                return;
            }
            if (result == null) {
                // A null result covers both an unknown type and three failed sends; the failed
                // label makes the next tap open the help page.
                RMTcConfigActivity.this.mConfigBtn.setText(R.string.str_home_configuration_failed);
                return;
            }
            RMTcConfigActivity.this.mConfigBtn.setText(R.string.str_devices_configure_successfully);
            // The prompt opens right away so the user can confirm the switch reacted before the
            // module is saved.
            showTcComfigAlert();
        }

    }

}
