/*
 * Guides the user through learning remote-control button codes one button at a time for a module,
 * then saves the results. onCreate reads the module, device and mode from the intent and builds
 * two queues of buttons with no stored codes: a main queue and an optional queue. It builds them
 * from the module type's function sets, from the functions passed in, or as one self-defined
 * button. leanNextBtn walks mCurrentPostion through the main queue and then the optional queue.
 * For each button, intoStudyRmBtn starts an IR or RF study with a countdown, and each learned code
 * is kept in mLeanCodeMap and can be test-sent. When the queues run out, saveLeanCode hands the
 * code to a naming screen for type 20; for other types it merges the codes with the stored
 * buttons, posts them encrypted to the family server, and rewrites the local button table before
 * moving on.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLEcontrolDeviceControlImpl;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.common.rm.RmStudyUtils;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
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
import cn.com.broadlink.econtrol.plus.view.RmStudyCountDownTextView;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RM按键指引
 */
public class RMBtnStduyGuideActivity extends TitleActivity {

    /**
     * Study time limit given to the countdown view's initTime for every attempt: 30 * 1000 =
     * 30000; when the countdown reports timeOut, the running study task is cancelled and the
     * failure view is shown.
     */
    private static final int TIME_OUT = 30 * 1000;

    /**
     * Values of mRMType, read from the "INTENT_TYPE" extra with IR as the default; intoStudyRmBtn
     * branches only on IR and RF.
     */
    public static final int RM_TYPE_IR = 0;

    public static final int RM_TYPE_RF = 1;
    public static final int RM_TYPE_BOTH = 2;


    /**
     * Shows the time left for the current study; cancelled on success, on failure, on timeout and
     * in onDestroy.
     */
    private RmStudyCountDownTextView mCountDownView;

    /**
     * Status line with an icon (learned or failed); hidden while a study attempt is running and
     * after a test send.
     */
    private TextView mLeanStateView;

    /**
     * Instruction text whose content follows the phase: highlighted learn hint, "click to test",
     * test-sent message, or failure hint.
     */
    private TextView mLeanHintView;

    /**
     * Shows "current of total" for whichever queue the current button belongs to.
     */
    private TextView mStepNumView;

    private TextView mBtnNameView;

    private TextView mChooseBtnStudyHintView;

    private ImageView mFunctionImgView;

    /**
     * Used instead of the image view when the function has no unlearned drawable and the module is
     * not type 20; it shows the button name as text.
     */
    private Button mFunctionView;

    /**
     * Its tag holds the last learned code; intoStudyRmBtn clears the tag, so a tap before the
     * study succeeds sends nothing.
     */
    private Button mSendCodeBtn;

    /**
     * Part of mConfirmLayout after a test send: "No" opens the retest or relearn dialog, while
     * "Yes" moves on to the next button.
     */
    private Button mNoBtn;

    private Button mYesBtn;

    /**
     * Shown only for optional buttons in new-creation mode; hidden again on study success or
     * failure.
     */
    private Button mSkipBtn;

    private Button mTryAginBtn;

    /**
     * Holds the yes and no buttons; made visible only after a test send finishes.
     */
    private LinearLayout mConfirmLayout;

    /**
     * Module from the "INTENT_MODEL" extra; its numeric type selects the function sets, the icon
     * handling and the panel opened on finish.
     */
    private BLModuleInfo mModuleInfo;

    /**
     * Looked up from the device cache by the module's did; used for studying, test sends, the
     * exit-study command and the upload.
     */
    private BLDeviceInfo mDeviceInfo;

    /**
     * Taken from HomePageActivity's static field; its version goes into the upload and is replaced
     * by the server's version after a successful save.
     */
    private BLFamilyInfo mBlFamilyInfo;

    /**
     * Function names from the "INTENT_ARRAY" extra; when non-empty (and the type is not 20), only
     * these functions are offered for learning.
     */
    private String[] mIntentFunctions;

    /**
     * Main-queue function names for new-creation mode, set by initFunctionData before initData
     * reads them.
     */
    private String[] mMainBtnsFunctions;

    private List<String> mSigChooseBtnsFunctionsList;

    /**
     * Button being studied; null until the first leanNextBtn call. Its type tells which queue
     * mCurrentPostion indexes.
     */
    private BtnInfo mCurrentLearnBtn;

    /**
     * Group of a BtnInfo: TYPE_MAIN entries go to mMainBtnUnLeaList and all others to
     * mChooseBtnUnLeanList. Entries of the same non-OTHER type sit together, and skipToNextBtn
     * jumps over such a run.
     */
    private final int TYPE_MAIN = 0;

    private final int TYPE_NUM = 1;

    private final int TYPE_MEIDO = 2;

    private final int TYPE_MEID1 = 3;

    private final int TYPE_MEID2 = 4;

    private final int TYPE_OTHER = 5;

    private final int TYPE_DIR = 6;

    private List<BtnInfo> mMainBtnUnLeaList = new ArrayList<BtnInfo>();

    private List<BtnInfo> mChooseBtnUnLeanList = new ArrayList<BtnInfo>();;

    /**
     * Learned code per button. putLearnIrCodeToMap looks keys up by function, so learning the same
     * function again replaces its code instead of adding a second key.
     */
    private HashMap<BLRmButtonInfo, String> mLeanCodeMap = new HashMap<BLRmButtonInfo, String>();

    /**
     * Index into the queue that matches mCurrentLearnBtn's type; it starts at -1 so that the first
     * increment in leanNextBtn yields 0.
     */
    private int mCurrentPostion = -1;

    /**
     * True when the full button set for the type is being learned; it selects the queue builder,
     * allows the skip button and decides where finishActivity goes.
     */
    private boolean mNewCreateTv = true;

    /**
     * Overlay whose text is set in initView; the RF study callbacks hide it on end, fail and
     * timeout.
     */
    private RelativeLayout mShadowLayout;

    private TextView mShadowMsg;

    private RmStudyUtils mRmStudyUtils;

    private int mRMType = -1;

    /**
     * Icon path from "INTENT_URL"; shown for type 20 buttons and forwarded to the naming screen.
     */
    private String mIconPath;

    /**
     * Request code for the RF match page; onActivityResult restarts the current button's study
     * only for this code with RESULT_OK.
     */
    private final int REQUEST_RF_MATCH = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Swipe-back is disabled, so leaving goes through back() and the cancel dialog.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_btn_study_guide_layout);
        setTitle(R.string.str_btn_study);
        setSwipeBackEnable(false);
        mRmStudyUtils = RmStudyUtils.getInstance(RMBtnStduyGuideActivity.this);

        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;

        // 获取UI数据
        mModuleInfo = (BLModuleInfo)getIntent().getSerializableExtra("INTENT_MODEL");
        // The "INTENT_MODEL" extra is required here, since getDid is called on it before any null
        // check.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        mIntentFunctions = getIntent().getStringArrayExtra("INTENT_ARRAY");
        // Type 20 always learns one self-defined button, whatever INTENT_ARRAY holds; other types
        // use new-creation mode only when no functions were passed. For example, type 11 with
        // ["power","mute"] gives mNewCreateTv false and goes to initIntentData.
        if (mModuleInfo != null && mModuleInfo.getType() == 20){
            mNewCreateTv = false ;
        } else {
            mNewCreateTv = mIntentFunctions == null || mIntentFunctions.length == 0;
        }
        mRMType = getIntent().getIntExtra("INTENT_TYPE", RM_TYPE_IR);
        mIconPath = getIntent().getStringExtra("INTENT_URL");

        // Views must be bound before initView and the study callbacks touch them.
        findView();
        setListener();

        // New-creation mode needs initFunctionData first, because initData iterates
        // mMainBtnsFunctions and mSigChooseBtnsFunctionsList.
        if (mNewCreateTv) {
            initFunctionData();
            initData();
        } else {
            if (mModuleInfo != null && mModuleInfo.getType() == 20) {
                initSelfDefineButton();
            } else {
                initIntentData();
            }
        }

        // Starts the first button; with both queues empty, leanNextBtn takes no branch and no
        // study begins.
        initView();
    }

    /** 初始化数据 */
    private void initIntentData() {
        // Sorts each passed function into a queue by the module type's function groups. Only
        // functions that checkBtnLearned reports as having no stored codes are kept. Any exception
        // ends the loop, leaving the queues as filled so far.
        try {
            BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
            // Lamp types 19 and 21: only "on" goes to the main queue and other lamp functions are
            // optional; functions outside LAMP_FUNCTION are dropped.
            if (mModuleInfo.getType() == 19 || mModuleInfo.getType() == 21) {
                List<String> lampList = Arrays.asList(BLRMConstants.LAMP_FUNCTION);
                for (String function : mIntentFunctions) {
                    if (lampList.contains(function)) {
                        if (function.equals("on")) {
                            BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_MAIN);
                            if (info != null) {
                                mMainBtnUnLeaList.add(info);
                            }
                        } else {

                            BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_OTHER);
                            if (info != null) {
                                mChooseBtnUnLeanList.add(info);
                            }
                        }
                    }
                }
            } else if (mModuleInfo.getType() == 18
                    || mModuleInfo.getType() == 22) {
                // Curtain types 18 and 22: every passed curtain function is main, and there is no
                // optional queue; other functions are dropped.
                List<String> curtainList = Arrays.asList(BLRMConstants.CURTAIN_FUNCTION);
                for (String function : mIntentFunctions) {
                    if (curtainList.contains(function)) {
                        BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_MAIN);
                        if (info != null) {
                            mMainBtnUnLeaList.add(info);
                        }
                    }
                }
            } else {
                // Other types: the groups are checked in order, so a function listed in
                // MAIN_FUNCTIONS is main even if another group also lists it; anything unmatched
                // becomes TYPE_OTHER.
                List<String> mainlist = Arrays.asList(BLRMConstants.MAIN_FUNCTIONS);
                List<String> numList = Arrays.asList(BLRMConstants.NUM_FUNCTION);
                List<String> meidoList = Arrays.asList(BLRMConstants.MEDIA_FAST_BACKWARD_FORWARD_FUNCTION);
                List<String> meid1List = Arrays.asList(BLRMConstants.MEDIA_PREVIOUS_NEXT_FUNCTION);
                List<String> mediList = Arrays.asList(BLRMConstants.MEDIA_PLAY_PAUSE_FUNCTION);
                List<String> dirList = Arrays.asList(BLRMConstants.DIR_FUNCUIN);
                for (String function : mIntentFunctions) {
                    if (mainlist.contains(function)) {
                        BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_MAIN);
                        if (info != null) {
                            mMainBtnUnLeaList.add(info);
                        }
                    } else if (numList.contains(function)) {
                        BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_NUM);
                        if (info != null) {
                            mChooseBtnUnLeanList.add(info);
                        }
                    } else if (meidoList.contains(function)) {

                        BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_MEIDO);
                        if (info != null) {
                            mChooseBtnUnLeanList.add(info);
                        }
                    } else if (meid1List.contains(function)) {

                        BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_MEID1);
                        if (info != null) {
                            mChooseBtnUnLeanList.add(info);
                        }
                    } else if (mediList.contains(function)) {

                        BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_MEID2);
                        if (info != null) {
                            mChooseBtnUnLeanList.add(info);
                        }
                    } else if (dirList.contains(function)) {

                        BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_DIR);
                        if (info != null) {
                            mChooseBtnUnLeanList.add(info);
                        }
                    } else {
                        BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_OTHER);
                        if (info != null) {
                            mChooseBtnUnLeanList.add(info);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Queues one main button with an empty function name; its type defaults to 0 (TYPE_MAIN) and
     * its unLearnBg to 0, so the view shows the mIconPath image and the learned code is stored
     * under the function "".
     */
    public void initSelfDefineButton() {
        BtnInfo info = new BtnInfo();
        info.function = "";
        mMainBtnUnLeaList.add(info);
    }

    /**
     * Chooses the function names for new-creation mode. Lamp types make "on" the only main
     * function and the rest of LAMP_FUNCTION optional. Curtain types make CURTAIN_FUNCTION main
     * with no optional list. Other types take MAIN_FUNCTIONS as main, and their optional list is
     * STB_FUNCTION (TV_FUNCTION for 11 and 24) minus every main, media, number and direction
     * function.
     */
    public void initFunctionData() {

        mSigChooseBtnsFunctionsList = new ArrayList<String>();

        List<String> mainChooseList = new ArrayList<String>();

        if (mModuleInfo.getType() == 19 || mModuleInfo.getType() == 21) {
            mMainBtnsFunctions = new String[] {
                "on"
            };
            mainChooseList.add("on");
            String[] lampFunctions = BLRMConstants.LAMP_FUNCTION;
            for (String function : lampFunctions) {
                if (!mainChooseList.contains(function)) {
                    mSigChooseBtnsFunctionsList.add(function);
                }
            }
        } else if (mModuleInfo.getType() == 18
                || mModuleInfo.getType() == 22) {
            mMainBtnsFunctions = BLRMConstants.CURTAIN_FUNCTION;
        } else {
            mMainBtnsFunctions = BLRMConstants.MAIN_FUNCTIONS;
            // These grouped functions are excluded from the optional list here; initData adds them
            // back with their own types only for types 24 and 25.
            mainChooseList.addAll(Arrays.asList(BLRMConstants.MAIN_FUNCTIONS));
            mainChooseList.addAll(Arrays.asList(BLRMConstants.MEDIA_FAST_BACKWARD_FORWARD_FUNCTION));
            mainChooseList.addAll(Arrays.asList(BLRMConstants.MEDIA_PREVIOUS_NEXT_FUNCTION));
            mainChooseList.addAll(Arrays.asList(BLRMConstants.MEDIA_PLAY_PAUSE_FUNCTION));
            mainChooseList.addAll(Arrays.asList(BLRMConstants.NUM_FUNCTION));
            mainChooseList.addAll(Arrays.asList(BLRMConstants.DIR_FUNCUIN));
            String[] choosefunctions = BLRMConstants.STB_FUNCTION;
            if (mModuleInfo.getType() == 11 || mModuleInfo.getType() == 24) {
                choosefunctions = BLRMConstants.TV_FUNCTION;
            }
            for (String function : choosefunctions) {
                if (!mainChooseList.contains(function)) {
                    mSigChooseBtnsFunctionsList.add(function);
                }
            }
        }

    }

    private void initData() {
        // Cleared before refilling, so the queues hold only what the database check returns at
        // this point.
        mMainBtnUnLeaList.clear();
        mChooseBtnUnLeanList.clear();

        try {
            BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
            for (String function : mMainBtnsFunctions) {
                // Queue order: main functions first, then optional TYPE_OTHER functions, then for
                // types 24 and 25 the grouped buttons appended after them.
                BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_MAIN);
                if (info != null) {
                    mMainBtnUnLeaList.add(info);
                }
            }

            for (String function : mSigChooseBtnsFunctionsList) {
                BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_OTHER);
                if (info != null) {
                    mChooseBtnUnLeanList.add(info);
                }
            }

            // Only types 24 and 25 get the number, media and direction groups; for other types
            // those functions are in neither queue.
            if (mModuleInfo.getType() == 24 || mModuleInfo.getType() == 25) {
                addTvOrStbChoosenLeanBtn(buttonInfoDao);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // When every button already has a stored code, the activity leaves straight away through
        // finishActivity.
        if (mMainBtnUnLeaList.size() == 0 && mChooseBtnUnLeanList.size() == 0) {
            finishActivity();
        }
    }

    /**
     * Appends groups in a fixed order: numbers, fast backward/forward, previous/next, play/pause,
     * direction. Each group stays contiguous, which skipToNextBtn depends on when it jumps to the
     * first entry of a different type.
     */
    private void addTvOrStbChoosenLeanBtn(BLRmButtonInfoDao buttonInfoDao) throws SQLException {
        for (String function : BLRMConstants.NUM_FUNCTION) {
            BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_NUM);
            if (info != null) {
                mChooseBtnUnLeanList.add(info);
            }
        }

        for (String function : BLRMConstants.MEDIA_FAST_BACKWARD_FORWARD_FUNCTION) {
            BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_MEIDO);
            if (info != null) {
                mChooseBtnUnLeanList.add(info);
            }
        }
        for (String function : BLRMConstants.MEDIA_PREVIOUS_NEXT_FUNCTION) {
            BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_MEID1);
            if (info != null) {
                mChooseBtnUnLeanList.add(info);
            }
        }

        for (String function : BLRMConstants.MEDIA_PLAY_PAUSE_FUNCTION) {
            BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_MEID2);
            if (info != null) {
                mChooseBtnUnLeanList.add(info);
            }
        }

        for (String function : BLRMConstants.DIR_FUNCUIN) {
            BtnInfo info = checkBtnLearned(buttonInfoDao, function, TYPE_DIR);
            if (info != null) {
                mChooseBtnUnLeanList.add(info);
            }
        }

    }

    public void initView() {
        String msg = getString(R.string.str_btn_study_dialog_tip);
        String changeMsg = getString(R.string.str_btn_study_dialog_change_tip);
        // Colours the changeMsg part of the overlay message in yellow, then starts the first
        // button.
        mShadowMsg.setText(BLCommonUtils.setTextColor(msg, changeMsg, getResources().getColor(R.color.bl_yellow_color)));
        leanNextBtn();
    }

    private void findView() {
        mLeanStateView = (TextView)this.findViewById(R.id.learn_success_view);
        mLeanHintView = (TextView)this.findViewById(R.id.learn_step_view);
        mStepNumView = (TextView)this.findViewById(R.id.step_num_view);
        mBtnNameView = (TextView)this.findViewById(R.id.btn_name);
        mChooseBtnStudyHintView = (TextView)this.findViewById(R.id.choose_btn_study_view);
        mFunctionImgView = (ImageView)this.findViewById(R.id.function_ig_view);
        mFunctionView = (Button)this.findViewById(R.id.function_view);

        mSendCodeBtn = (Button)this.findViewById(R.id.btn_send_code);
        mNoBtn = (Button)this.findViewById(R.id.btn_no);
        mYesBtn = (Button)this.findViewById(R.id.btn_yes);
        mSkipBtn = (Button)this.findViewById(R.id.btn_skip);
        mTryAginBtn = (Button)this.findViewById(R.id.btn_try_again);
        mConfirmLayout = (LinearLayout)this.findViewById(R.id.confirm_layout);
        mCountDownView = (RmStudyCountDownTextView)findViewById(R.id.count_down_view);
        mShadowLayout = (RelativeLayout)this.findViewById(R.id.shadow_layout);
        mShadowMsg = (TextView)this.findViewById(R.id.dialog_msg);
    }

    private void setListener() {
        mSendCodeBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                // The tag is the code set by a successful study; it is null between the start of a
                // study and its success, so the tap is ignored then.
                Object tag = mSendCodeBtn.getTag();
                if (tag != null) {
                    testBtn(String.valueOf(tag));
                }
            }
        });

        mNoBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                sendFailAlertHint();
            }
        });

        mYesBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                // Confirms the tested code and moves on; the code is already in mLeanCodeMap from
                // the study's end callback.
                leanNextBtn();
            }
        });

        mTryAginBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                // An RF retry goes through the match page first; the same button is studied again
                // only if that page returns RESULT_OK.
                if (mRMType == RM_TYPE_RF) {
                    toRFMatchPage();
                } else {
                    intoStudyRmBtn(mCurrentLearnBtn);
                }
            }
        });

        mSkipBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                skipBtnLeanHint();
            }
        });

        setLeftButtonOnClickListener(getString(R.string.str_common_cancel), -1, null, new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // The title bar's left button asks for confirmation before leaving, just like the
                // back key.
                cancelAlert();
            }
        });

    }

    private void cancelAlert() {
        // The negative choice leaves through finishActivity without saving, so learned codes in
        // mLeanCodeMap are dropped; the positive choice only closes the dialog.
        BLAlert.showDilog(RMBtnStduyGuideActivity.this, null, getString(R.string.str_cancel_learning_hint),
                getString(R.string.str_continue_lean), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
            @Override
            public void onNegativeClick() {
                super.onNegativeClick();
                finishActivity();
            }
        });
    }

    @Override
    protected void back() {
        // The back key goes through the same confirmation instead of closing the page directly.
        cancelAlert();
    }

    private void skipBtnLeanHint() {
        // The negative choice skips the rest of the current button group; the positive choice
        // keeps learning the current button.
        BLAlert.showDilog(RMBtnStduyGuideActivity.this, null, getString(R.string.str_skip_btn_lean_hint),
                getString(R.string.str_continue_lean), getString(R.string.str_next_no_study), new BLDialogOnClickListener() {
            @Override
            public void onNegativeClick() {
                super.onNegativeClick();
                skipToNextBtn();
            }
        });
    }

    /**
     * Moves past the remaining buttons of the current group in the optional queue. It scans from
     * the current position for the first entry whose type differs from the current button's type,
     * while a TYPE_OTHER button skips only itself. Example: [OTHER a, NUM 0..9, MEIDO x] at NUM
     * "0" (position 1) reaches i = 11 and studies x. If no later group exists, learning ends
     * through saveLeanCode.
     */
    private void skipToNextBtn() {
        Integer nextPosition = null;
        for (int i = mCurrentPostion; i < mChooseBtnUnLeanList.size(); i++) {
            // For a TYPE_OTHER button on the last position this test fails, the type comparison
            // then matches the button itself, and nextPosition stays null.
            if (mCurrentLearnBtn.type == TYPE_OTHER && mCurrentPostion < mChooseBtnUnLeanList.size() - 1) {
                nextPosition = i + 1;
                break;
            } else if (mCurrentLearnBtn.type != mChooseBtnUnLeanList.get(i).type) {
                nextPosition = i;
                break;
            }
        }
        if (nextPosition == null) {
            saveLeanCode();
        } else {
            mCurrentPostion = nextPosition;
            intoStudyRmBtn(mChooseBtnUnLeanList.get(mCurrentPostion));
        }
    }

    private void leanNextBtn() {
        // First call: mCurrentPostion goes from -1 to 0 in the main queue, or in the optional
        // queue when there are no main buttons. Example with 2 main and 3 optional buttons: main0,
        // main1, opt0, opt1, opt2, then save.
        if (mCurrentLearnBtn == null) {
            if (!mMainBtnUnLeaList.isEmpty()) {
                mCurrentPostion += 1;
                intoStudyRmBtn(mMainBtnUnLeaList.get(mCurrentPostion));
            } else if (!mChooseBtnUnLeanList.isEmpty()) {
                mCurrentPostion += 1;
                intoStudyRmBtn(mChooseBtnUnLeanList.get(mCurrentPostion));
            }
        } else if (mCurrentLearnBtn.type == TYPE_MAIN && mCurrentPostion < mMainBtnUnLeaList.size() - 1) {
            mCurrentPostion += 1;
            intoStudyRmBtn(mMainBtnUnLeaList.get(mCurrentPostion));
        } else if (!mChooseBtnUnLeanList.isEmpty()) {
            // The position indexed the main queue until now, so it restarts at 0 for the first
            // optional button.
            if (mCurrentLearnBtn.type == TYPE_MAIN) {
                mCurrentPostion = 0;
                intoStudyRmBtn(mChooseBtnUnLeanList.get(mCurrentPostion));
            } else if (mCurrentPostion < mChooseBtnUnLeanList.size() - 1) {
                mCurrentPostion += 1;
                intoStudyRmBtn(mChooseBtnUnLeanList.get(mCurrentPostion));
            } else {
                saveLeanCode();
            }
        } else {
            saveLeanCode();
        }
    }

    private void saveLeanCode() {
        // With nothing learned, there is nothing to upload and the page just leaves.
        if (mLeanCodeMap.isEmpty()) {
            finishActivity();
        } else {
            // Type 20 learns a single button, so the first map value is its only code; it goes
            // with the module and icon to the naming screen, and this page finishes without
            // uploading.
            if (mModuleInfo != null && mModuleInfo.getType() == 20) {
                String code = null;
                Iterator<Map.Entry<BLRmButtonInfo, String>> iterator = mLeanCodeMap.entrySet().iterator();
                if (iterator.hasNext()) {
                    code = iterator.next().getValue();
                }
                Intent intent = new Intent(this, RmInputNameActivity.class);
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                intent.putExtra("INTENT_URL", mIconPath);
                intent.putExtra("INTENT_CODE", code);
                startActivity(intent);
                finish();
            } else {
                // Other types merge, upload and store the codes asynchronously; SaveModifyCodeTask
                // calls finishActivity only after the server accepts the change.
                new SaveModifyCodeTask().execute();
            }
        }
    }

    private void sendFailAlertHint() {

        // The positive choice resets the hint and hides the confirm row so the same tagged code
        // can be sent again. The negative choice relearns the button: through the match page for
        // RF, or directly for IR.
        BLAlert.showDilog(RMBtnStduyGuideActivity.this, null, getString(R.string.str_send_ir_code_fail_hint_reason),
                getString(R.string.str_try_again), getString(R.string.str_devices_learn_again), new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        mLeanHintView.setText(R.string.str_click_btn_test);
                        mConfirmLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNegativeClick() {
                        super.onNegativeClick();

                        if (mRMType == RM_TYPE_RF) {
                            toRFMatchPage();
                        } else {
                            intoStudyRmBtn(mCurrentLearnBtn);
                        }
                    }
                });
    }

    private BtnInfo checkBtnLearned(BLRmButtonInfoDao buttonInfoDao, String function, int type) throws SQLException {
        // Returns a new BtnInfo only when the module has no stored codes for this function; null
        // means the function is already learned and the caller leaves it out of the queues.
        List<BLRmButtonCodeInfo> queryBtnIrCodeListByFuncation = buttonInfoDao.queryBtnIrCodeListByFuncation(
            mModuleInfo.getModuleId(), function);
        if (queryBtnIrCodeListByFuncation == null || queryBtnIrCodeListByFuncation.isEmpty()) {
            BtnInfo info = new BtnInfo();
            info.function = function;
            info.name = BLRMConstants.getRmBtnNameByFuncation(RMBtnStduyGuideActivity.this, function);
            info.type = type;
            // Both drawables are 0 for functions without an icon, which makes the views fall back
            // to text or the icon path.
            info.unLearnBg = functionUnleanBtnImg(function);
            info.learnBg = functionleanBtnImg(function);
            return info;
        }
        return null;
    }

    private void refreshLenarnView(BtnInfo info) {
        String textAll = getString(R.string.str_rm_button_learn_hint);
        String slowTouch = getString(R.string.str_rm_button_learn_highlight_1);
        String aWhile = getString(R.string.str_rm_button_learn_highlight_2);
        // Both highlight phrases must occur in the hint text; a -1 index from lastIndexOf would
        // make setSpan throw.
        int slowTouchIndex = textAll.lastIndexOf(slowTouch);
        int aWhileIndex = textAll.lastIndexOf(aWhile);
        int slowTouchLength = slowTouch.length();
        // The end offset is index plus length, for example a 4-character phrase at index 10 gives
        // the span [10, 14).
        slowTouchLength += slowTouchIndex;
        int aWhileLength = aWhile.length();
        aWhileLength += aWhileIndex;
        SpannableStringBuilder style = new SpannableStringBuilder(textAll);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bl_yellow_color)), slowTouchIndex, slowTouchLength,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bl_yellow_color)), aWhileIndex, aWhileLength,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mLeanHintView.setMovementMethod(LinkMovementMethod.getInstance());
        mLeanHintView.setText(style);

        // Resets the widgets from the previous button or attempt so that only the learn hint and
        // countdown show.
        mTryAginBtn.setVisibility(View.GONE);
        mLeanStateView.setVisibility(View.GONE);
        mConfirmLayout.setVisibility(View.GONE);
        mSendCodeBtn.setBackgroundResource(R.drawable.rm_black_margin_selector);
        if (mCurrentLearnBtn.type != TYPE_MAIN && mNewCreateTv && mChooseBtnUnLeanList.size() > 0) {
            mSkipBtn.setVisibility(View.VISIBLE);
        }
        if (info.type == TYPE_MAIN) {
            // Shows a 1-based step, for example position 0 of a 3-button queue reads as 1 of 3.
            mStepNumView.setText(getString(R.string.str_main_btns_learned_format, mCurrentPostion + 1, mMainBtnUnLeaList.size()));
            mChooseBtnStudyHintView.setVisibility(View.GONE);
        } else {
            mStepNumView.setText(getString(R.string.str_choose_btns_learned_format, mCurrentPostion + 1,
                mChooseBtnUnLeanList.size()));
            mChooseBtnStudyHintView.setVisibility(View.VISIBLE);
        }
        mBtnNameView.setText(info.name);

        // Icon choice: the unlearned drawable when one exists, the mIconPath image for type 20,
        // otherwise the name as gray text, which changeButtonIcon turns white once a code is
        // learned.
        if (info.unLearnBg > 0) {
            mFunctionView.setVisibility(View.GONE);
            mFunctionImgView.setVisibility(View.VISIBLE);
            mFunctionImgView.setImageResource(info.unLearnBg);
        } else {
            if (mModuleInfo != null && mModuleInfo.getType() == 20) {
                mFunctionView.setVisibility(View.GONE);
                mFunctionImgView.setVisibility(View.VISIBLE);
                BLImageLoaderUtils.getInstence(RMBtnStduyGuideActivity.this).displayImage(mIconPath,
                    mFunctionImgView, null);
            } else {
                mFunctionView.setVisibility(View.VISIBLE);
                mFunctionImgView.setVisibility(View.GONE);
                mFunctionView.setText(info.name);
                mFunctionView.setTextColor(getResources().getColor(R.color.gray));
            }

        }
    }

    private void intoStudyRmBtn(BtnInfo info) {
        // Set before the view refresh, because refreshLenarnView reads mCurrentLearnBtn's type for
        // the skip button.
        mCurrentLearnBtn = info;

        // Clears the previous button's code so the send button cannot test a stale code while this
        // study runs.
        mSendCodeBtn.setTag(null);
        refreshLenarnView(info);
        // The IR study and the countdown run side by side; whichever reports first (end, fail or
        // timeOut) decides the outcome shown.
        if (mRMType == RM_TYPE_IR) {
            final RmStudyUtils.RmBtnStudyTask task = mRmStudyUtils.irStudyUnShowProgress(mDeviceInfo,
                    new RmStudyUtils.RMStudyIrdaListener() {

                @Override
                public void end(String irda) {
                    mCountDownView.cancelCountDown();
                    mCountDownView.setVisibility(View.GONE);
                    mSendCodeBtn.setBackgroundResource(R.drawable.btn_rm_learned_yellow_selector);
                    mLeanStateView.setVisibility(View.VISIBLE);
                    mLeanStateView.setText(R.string.str_btns_learned);
                    mLeanStateView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_already_learning, 0, 0, 0);
                    mLeanHintView.setText(R.string.str_click_btn_test);
                    mSkipBtn.setVisibility(View.GONE);
                    // Stores the learned code on the send button for testBtn, then records it in
                    // mLeanCodeMap under the current button.
                    mSendCodeBtn.setTag(irda);
                    changeButtonIcon();
                    putLearnIrCodeToMap(mCurrentLearnBtn, irda);
                }

                @Override
                public void fail() {
                    showFailView();
                }
            });
            // The countdown starts after the task is created, so its timeOut can cancel that task.
            mCountDownView.setVisibility(View.VISIBLE);
            mCountDownView.initTime(TIME_OUT);
            mCountDownView.startCountDown(new RmStudyCountDownTextView.TimeSecondsListener() {

                @Override
                public void timeOut() {
                    task.cancel(true);
                    showFailView();
                }
            });
        } else if (mRMType == RM_TYPE_RF) {
            studyRf();
        }

    }

    private void changeButtonIcon() {
        // Both icon tables return 0 for the same functions, so checking unLearnBg here also
        // decides whether learnBg exists.
        if (mCurrentLearnBtn.unLearnBg > 0) {
            mFunctionView.setVisibility(View.GONE);
            mFunctionImgView.setVisibility(View.VISIBLE);
            mFunctionImgView.setImageResource(mCurrentLearnBtn.learnBg);
        } else {
            if (mModuleInfo != null && mModuleInfo.getType() == 20) {
                mFunctionView.setVisibility(View.GONE);
                mFunctionImgView.setVisibility(View.VISIBLE);
                BLImageLoaderUtils.getInstence(RMBtnStduyGuideActivity.this).displayImage(mIconPath,
                    mFunctionImgView, null);
            } else {
                mFunctionView.setVisibility(View.VISIBLE);
                mFunctionImgView.setVisibility(View.GONE);
                mFunctionView.setText(mCurrentLearnBtn.name);
                // White text marks the button as learned; refreshLenarnView uses gray for the
                // unlearned state.
                mFunctionView.setTextColor(Color.WHITE);
            }
        }
    }

    private void showFailView() {
        // mCurrentLearnBtn stays set, so "try again" restarts the same button.
        mCountDownView.cancelCountDown();
        mCountDownView.setVisibility(View.GONE);
        mSkipBtn.setVisibility(View.GONE);
        mLeanStateView.setVisibility(View.VISIBLE);
        mLeanStateView.setText(R.string.str_lean_ir_code_fail);
        mLeanStateView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fail_learning, 0, 0, 0);
        mLeanHintView.setText(R.string.str_lean_ir_code_fail_hint_msg);

        mTryAginBtn.setVisibility(View.VISIBLE);
    }

    private void putLearnIrCodeToMap(BtnInfo info, String irda) {
        // A button already in the map under the same function keeps its key and gets the new code.
        // New keys carry only function and name; queryModuleAllCode later adds the module id.
        // Example: learning "power" twice leaves one entry holding the second code.
        BLRmButtonInfo temp = null;
        Iterator<Map.Entry<BLRmButtonInfo, String>> iterator = mLeanCodeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            BLRmButtonInfo key = iterator.next().getKey();
            if (key.getFunction().equals(info.function)) {
                temp = key;
                break;
            }
        }

        if (temp == null) {
            temp = new BLRmButtonInfo();
            temp.setFunction(info.function);
            temp.setName(info.name);
        }

        mLeanCodeMap.put(temp, irda);
    }

    /** 测试按钮 */
    private void testBtn(String irda) {
        // The send result is not used for the UI; onPostExecute shows the confirm row either way
        // and lets the user judge whether the device reacted.
        new SendRmTvCodeTask().execute(irda);
    }

    /** 跳转到遥控面板或关闭学习页面 */
    private void finishActivity() {
        try {
            // New-creation mode opens the panel for the module type: TV, set-top, lamp, curtain or
            // custom panel. Lamp, curtain and type 27 also pass the device's room from the
            // relation table. It then finishes every tracked activity except the home page and
            // module list.
            if (mNewCreateTv) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                if (mModuleInfo.getType() == 11
                        || mModuleInfo.getType() == 24) {
                    intent.setClass(RMBtnStduyGuideActivity.this, RMTvActivity.class);
                } else if (mModuleInfo.getType() == 12
                        || mModuleInfo.getType() == 25) {
                    intent.setClass(RMBtnStduyGuideActivity.this, RMStbActivity.class);
                } else if (mModuleInfo.getType() == 19 || mModuleInfo.getType() == 21) {
                    FamilyDeviceRelationDao framModuleDao = new FamilyDeviceRelationDao(getHelper());
                    intent.putExtra("INTENT_ROOM", framModuleDao.queryDeviceRoom(mDeviceInfo.getDid()));
                    intent.setClass(RMBtnStduyGuideActivity.this, RMLampActivity.class);
                } else if (mModuleInfo.getType() == 18
                        || mModuleInfo.getType() == 22) {
                    FamilyDeviceRelationDao framModuleDao = new FamilyDeviceRelationDao(getHelper());
                    intent.putExtra("INTENT_ROOM", framModuleDao.queryDeviceRoom(mDeviceInfo.getDid()));
                    intent.setClass(RMBtnStduyGuideActivity.this, RMCurtainActivity.class);
                } else if (mModuleInfo.getType() == 27) {
                    FamilyDeviceRelationDao framModuleDao = new FamilyDeviceRelationDao(getHelper());
                    intent.putExtra("INTENT_ROOM", framModuleDao.queryDeviceRoom(mDeviceInfo.getDid()));
                    intent.setClass(RMBtnStduyGuideActivity.this, RmCustomPanelActivity.class);
                }
                startActivity(intent);
                cleanActivityList();
            } else {
                // Otherwise only this page and any open remote-type selection page are closed,
                // which returns to the screen that passed the function list.
                finish();
                List<Activity> activitys = mApplication.mActivityList;
                for (Activity activity : activitys) {
                    if (activity instanceof RMDevRemoteTypeSelectActivity) {
                        activity.finish();
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void cleanActivityList() {
        // Finishes every activity in the application's list, including this one, except instances
        // of HomePageActivity and RmModuleListActivity.
        List<Activity> activitys = mApplication.mActivityList;
        for (Activity activity : activitys) {
            if (!(activity instanceof HomePageActivity) && !(activity instanceof RmModuleListActivity)) {
                activity.finish();
            }
        }
    }

    /**
     * Test-sends a learned code: an optional 50 ms vibration from the user setting, then up to
     * three control attempts that stop at the first success; it returns null when all three fail.
     */
    private class SendRmTvCodeTask extends AsyncTask<String, Void, BLStdControlResult> {
        private String irda;

        private Vibrator vibrator;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (AppContents.getSettingInfo().rmIsVibrate()) {
                vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
            }
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            irda = params[0];
            BLStdControlResult controlResult = null;
            BLStdControlParam controlDevDataParam = BLDevCtrDataUtils.rmIrControl(irda);
            for (int i = 0; i < 3; i++) {
                controlResult = BLLetWrapperUtil.dnaCtrl(mDeviceInfo.getPid(), mDeviceInfo.getDid(), null, controlDevDataParam);
                if (controlResult != null && controlResult.succeed()) {
                    return controlResult;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            if (vibrator != null) {
                vibrator.cancel();
            }
            // Shown whether or not the send succeeded; the user confirms with yes or no.
            mConfirmLayout.setVisibility(View.VISIBLE);
            mLeanStateView.setVisibility(View.GONE);
            mLeanHintView.setText(R.string.str_tv_function_success);
        }
    }

    /**
     * Tells the device given by did to leave study state with the "rfcancelstudy" status, trying
     * at most twice and stopping at the first success; it is static and takes the did as a
     * parameter.
     */
    private static class ExitStudyStateTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            for (int i = 0; i < 2; i++) {
                BLBaseResult result = BLEcontrolDeviceControlImpl.rmControl(params[0],
                        BLDevCtrDataUtils.setDevStatus("rfcancelstudy"));
                if (result != null && result.succeed()) {
                    break;
                }
            }

            return null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs every time the page stops, including when the RF match page or the naming screen
        // opens; a study started after returning is a new request.
        new ExitStudyStateTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDeviceInfo.getDid());
    }

    /**
     * Saves learned codes: it merges them with the module's stored buttons in the background,
     * posts the result to the server, and on success rewrites the local table and reports each
     * learned button.
     */
    private class SaveModifyCodeTask extends AsyncTask<Void, Void, FamilyEditResult> {
        private BLProgressDialog blProgressDialog;

        /**
         * Merged button list built in doInBackground and written to the local table in
         * onPostExecute.
         */
        private List<BLRmButtonInfo> mBtList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(RMBtnStduyGuideActivity.this, null);
            blProgressDialog.show();
        }

        /**
         * Returns null when the buttons cannot be read, or the timestamp request fails or its error
         * is not 0. onPostExecute then only dismisses the dialog, and the activity stays open with
         * the codes still in memory.
         */
        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            mBtList = queryModuleAllCode();// 按钮内容
            if (mBtList == null) {
                return null;
            }
            // 保存到服务器上
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMBtnStduyGuideActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                // Request body: the user id, the family's current version, and the module's fields
                // with one content entry holding all buttons as JSON for this device.
                CreateModuleParam createModuleParam = new CreateModuleParam();
                createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
                createModuleParam.setVersion(mBlFamilyInfo.getVersion());

                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setModuleid(mModuleInfo.getModuleId());
                moduleInfo.setFollowdev(mModuleInfo.getFollowDev());
                moduleInfo.setFamilyid(mModuleInfo.getFamilyId());
                moduleInfo.setModuletype(mModuleInfo.getType());
                moduleInfo.setName(mModuleInfo.getName());
                moduleInfo.setRoomid(mModuleInfo.getRoomId());
                moduleInfo.setIcon(mModuleInfo.getIconPath());
                moduleInfo.setExtend(mModuleInfo.getExtend());

                ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
                content.setContent(JSON.toJSONString(mBtList));
                content.setDid(mDeviceInfo.getDid());
                moduleInfo.getModuledev().add(content);

                createModuleParam.setModuleinfo(moduleInfo);
                String modulejson = JSON.toJSONString(createModuleParam);
                // The body is AES-encrypted with the key from the timestamp reply. The header
                // carries an MD5 over the JSON, a fixed key string, the timestamp and the user id,
                // plus the session, user id and family id.
                byte[] aesNoPadding = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), modulejson);

                UserHeadParam headParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(modulejson
                        + "YOUR_HTTP_MD5_KEY" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                headParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser httpPostAccesser = new FamilyHttpPostAccesser(RMBtnStduyGuideActivity.this);
                return httpPostAccesser.execute(BLApiUrls.Family.EDIT_MODULE(), mBlFamilyInfo.getFamilyId(),
                    headParam, aesNoPadding, FamilyEditResult.class);
            }

            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed in every case; on failure the page stays open with
            // mLeanCodeMap unchanged, so saving can be retried by finishing the queue again only
            // if another study ends it.
            blProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // The server's new family version is stored locally so the next edit request sends
                // the current version.
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);

                updateBtnCode(mBtList);

                ModuleRelationInfo moduleRelationInfo = null;
                String brandid = "";
                try {
                    // brandid stays "" when the module's extend field cannot be parsed.
                    moduleRelationInfo = JSON.parseObject(mModuleInfo.getExtend(), ModuleRelationInfo.class);
                    brandid = String.valueOf(moduleRelationInfo.getBrandid());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Type 27 takes the pid from the extend data when it parsed; every other case maps
                // the module type to a pid.
                String rmModuleType2Pid = mModuleInfo.getType() == 27
                        && moduleRelationInfo != null ? moduleRelationInfo.getPid() : BLCommonUtils.rmModuleType2Pid(mModuleInfo
                        .getType());
                for (BLRmButtonInfo info : mLeanCodeMap.keySet()) {
                    BLAppDataUploadUtils.RMDevice.onButtonStudy(rmModuleType2Pid, mDeviceInfo.getDid(),
                        brandid, info.getFunction(), mLeanCodeMap.get(info));
                }
                // Cleared before leaving so learned codes are not reported or saved twice.
                mLeanCodeMap.clear();
                finishActivity();
            }
        }

        private void updateBtnCode(List<BLRmButtonInfo> blbuttons) {
            // Deletes all of the module's buttons first and then inserts the merged list, so the
            // table ends up holding exactly that list; an exception is only printed.
            try {
                BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
                blRmButtonInfoDao.deleteBtnMyModuleId(mModuleInfo.getModuleId());
                blRmButtonInfoDao.createOrUpdateBtnListWithCode(blbuttons);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // 查询模块下所有按键及其码
        private List<BLRmButtonInfo> queryModuleAllCode() {
            // Starts from the module's stored buttons. A button that matches a learned entry gets
            // the new code added to its own code list instead of loading its stored codes. Learned
            // entries that match no stored button are appended as new buttons. Returns null if a
            // database call fails.
            List<BLRmButtonInfo> btList = null;
            // A copy, so that matched entries can be removed here while mLeanCodeMap stays whole
            // for the later upload report.
            HashMap<BLRmButtonInfo, String> tempHashMap = new HashMap<BLRmButtonInfo, String>(mLeanCodeMap);
            try {
                BLRmButtonInfoDao rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
                BLRmButtonCodeInfoDao rmButtonCodeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
                btList = rmButtonInfoDao.queryBtnlist(mModuleInfo.getModuleId());
                for (BLRmButtonInfo bLRmButtonInfo : btList) {
                    Map.Entry<BLRmButtonInfo, String> inStudyBtn = inStudyBtn(bLRmButtonInfo);
                    if (inStudyBtn == null) {
                        List<BLRmButtonCodeInfo> queryCodeListbyBtnId = rmButtonCodeInfoDao.queryCodeListbyBtnId(bLRmButtonInfo
                                .getButtonId());
                        bLRmButtonInfo.setCodeList(queryCodeListbyBtnId);
                    } else {
                        String valueString = inStudyBtn.getValue();
                        BLRmButtonCodeInfo blRmButtonCodeInfo = new BLRmButtonCodeInfo();
                        blRmButtonCodeInfo.setCode(valueString);
                        bLRmButtonInfo.getCodeList().add(blRmButtonCodeInfo);
                        tempHashMap.remove(inStudyBtn.getKey());
                    }
                }
                // What is left was learned for functions that have no stored button; each gets the
                // module id and exactly one code.
                for (Map.Entry<BLRmButtonInfo, String> entry : tempHashMap.entrySet()) {
                    BLRmButtonInfo keyInfo = entry.getKey();
                    String valueCode = entry.getValue();
                    keyInfo.setModuleId(mModuleInfo.getModuleId());
                    BLRmButtonCodeInfo blRmButtonCodeInfo = new BLRmButtonCodeInfo();
                    blRmButtonCodeInfo.setCode(valueCode);
                    keyInfo.getCodeList().clear();
                    keyInfo.getCodeList().add(blRmButtonCodeInfo);
                    btList.add(keyInfo);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                btList = null;
            }

            return btList;
        }

        private Map.Entry<BLRmButtonInfo, String> inStudyBtn(BLRmButtonInfo bLRmButtonInfo) {
            // Finds the learned entry for a stored button. When both sides are TYPE_NUM, they
            // match by button id; when neither is, they match by function; a NUM and a non-NUM
            // never match.
            BLRmButtonInfo keyInfo = null;
            Set<Map.Entry<BLRmButtonInfo, String>> entrySet = mLeanCodeMap.entrySet();
            for (Map.Entry<BLRmButtonInfo, String> entry : entrySet) {
                keyInfo = entry.getKey();
                if (keyInfo.getType() == TYPE_NUM && bLRmButtonInfo.getType() == TYPE_NUM) {
                    if (keyInfo.getButtonId() == bLRmButtonInfo.getButtonId()) {
                        return entry;
                    }
                } else if (keyInfo.getType() != TYPE_NUM && bLRmButtonInfo.getType() != TYPE_NUM) {
                    if (keyInfo.getFunction().equals(bLRmButtonInfo.getFunction())) {
                        return entry;
                    }
                }
            }

            return null;
        }

    }

    /**
     * Drawable for the learned state of a function; 0 means no icon. "windspeed" and "wind_speed"
     * share one icon.
     */
    public int functionleanBtnImg(String function) {
        if (function.equals("power")) {
            return R.drawable.rm_icon_power_guide;

        } else if (function.equals("mute")) {
            return R.drawable.icon_rm_mute_guide;

        } else if (function.equals("volume_up")) {
            return R.drawable.wind_up_guide;

        } else if (function.equals("volume_down")) {
            return R.drawable.wind_down_guide;

        } else if (function.equals("back")) {
            return R.drawable.icon_rm_return_guide;

        } else if (function.equals("exit")) {
            return 0;

        } else if (function.equals("channel_up")) {
            return R.drawable.rm_icon_wind_up_guide;

        } else if (function.equals("channel_down")) {
            return R.drawable.rm_icon_wind_down_guide;

        } else if (function.equals("up")) {
            return R.drawable.icon_menu_up_guide;

        } else if (function.equals("down")) {
            return R.drawable.icon_menu_down_guide;
        } else if (function.equals("left")) {
            return R.drawable.icon_menu_left_guide;
        } else if (function.equals("right")) {
            return R.drawable.icon_menu_right_guide;
        } else if (function.equals("ok")) {
            return 0;
        } else if (function.equals("menu")) {
            return 0;
        } else if (function.equals("home")) {
            return 0;

        } else if (function.equals("channel_length")) {
            return 0;
        } else if (function.equals("on")) {
            return R.drawable.icon_light_on_guide;
        } else if (function.equals("off")) {
            return R.drawable.icon_light_off_guide;
        } else if (function.equals("bright")) {
            return R.drawable.icon_light_bright_guide;
        } else if (function.equals("dim")) {
            return R.drawable.icon_light_dar_guide;
        } else if (function.equals("dot")) {
            return R.drawable.icon_circle_guide;
        } else if (function.equals("fast_forward")) {
            return R.drawable.icon_fast_forward_normal_guide; // 快进
        } else if (function.equals("fast_backward")) {
            return R.drawable.icon_rewind_normal_guide; // 快退
        } else if (function.equals("stop")) {
            return R.drawable.icon_stop_normal_guide;
        } else if (function.equals("play")) {
            return R.drawable.icon_play_normal_guide;
        } else if (function.equals("pause")) {
            return R.drawable.icon_pause_normal_guide;
        } else if (function.equals("next")) {
            return R.drawable.icon_next_normal_guide;
        } else if (function.equals("previous")) {
            return R.drawable.icon_previous_normal_guide; // 上一曲
        } else if (function.equals("windspeed") || function.equals("wind_speed")) {
            return R.drawable.custom_icon_wind; // 风速
        } else {
            return 0;

        }
    }

    /**
     * Drawable for the unlearned state; it covers the same functions as functionleanBtnImg and
     * returns 0 for the same ones, which changeButtonIcon relies on.
     */
    public int functionUnleanBtnImg(String function) {
        if (function.equals("power")) {
            return R.drawable.rm_icon_power_unlearn;

        } else if (function.equals("mute")) {
            return R.drawable.icon_rm_mute_unlearn;

        } else if (function.equals("volume_up")) {
            return R.drawable.wind_up_unlearn;

        } else if (function.equals("volume_down")) {
            return R.drawable.wind_down_unlearn;

        } else if (function.equals("back")) {
            return R.drawable.icon_rm_return_unlearn;

        } else if (function.equals("exit")) {
            return 0;

        } else if (function.equals("channel_up")) {
            return R.drawable.rm_icon_wind_up_unlearn;

        } else if (function.equals("channel_down")) {
            return R.drawable.rm_icon_wind_down_unlearn;

        } else if (function.equals("up")) {
            return R.drawable.icon_menu_up_invalid;

        } else if (function.equals("down")) {
            return R.drawable.icon_menu_down_invalid;
        } else if (function.equals("left")) {
            return R.drawable.icon_menu_left_invalid;
        } else if (function.equals("right")) {
            return R.drawable.icon_menu_right_invalid;
        } else if (function.equals("ok")) {
            return 0;
        } else if (function.equals("menu")) {
            return 0;
        } else if (function.equals("home")) {
            return 0;

        } else if (function.equals("channel_length")) {
            return 0;
        } else if (function.equals("on")) {
            return R.drawable.icon_light_on_unlearn;
        } else if (function.equals("off")) {
            return R.drawable.icon_light_off_unlearn;
        } else if (function.equals("bright")) {
            return R.drawable.icon_light_bright_unlearn;
        } else if (function.equals("dim")) {
            return R.drawable.icon_light_dark_unlearn;
        } else if (function.equals("dot")) {
            return R.drawable.icon_circle_invalid;
        } else if (function.equals("fast_forward")) {
            return R.drawable.icon_fast_forward_unlearn; // 快进
        } else if (function.equals("fast_backward")) {
            return R.drawable.icon_rewind_unlearn; // 快退
        } else if (function.equals("stop")) {
            return R.drawable.icon_stop_unlearn;
        } else if (function.equals("play")) {
            return R.drawable.icon_play_unlearn;
        } else if (function.equals("pause")) {
            return R.drawable.icon_pause_unlearn;
        } else if (function.equals("next")) {
            return R.drawable.icon_next_unlearn;
        } else if (function.equals("previous")) {
            return R.drawable.icon_previous_unlearn; // 上一曲
        } else if (function.equals("windspeed") || function.equals("wind_speed")) {
            return R.drawable.custom_icon_wind_unlearn; // 风速
        } else {
            return 0;

        }
    }

    /**
     * One queue entry; type is a TYPE_* value that picks the queue, and unset fields keep their
     * defaults, as initSelfDefineButton uses.
     */
    public class BtnInfo {
        public String name;

        public int unLearnBg;

        public int learnBg;

        public int type;

        public String function;
    }

    private void studyRf() {
        // RF counterpart of the IR branch in intoStudyRmBtn, using the same countdown and result
        // views, but it also hides the shadow overlay on end, fail and timeout.
        final RmStudyUtils.RmBtnStudyTask task = mRmStudyUtils.rfStudyUnShowProgress(mDeviceInfo,
                new RmStudyUtils.RMStudyIrdaListener() {

            @Override
            public void end(String irda) {
                mShadowLayout.setVisibility(View.GONE);
                mCountDownView.cancelCountDown();
                mCountDownView.setVisibility(View.GONE);
                mSendCodeBtn.setBackgroundResource(R.drawable.btn_rm_learned_yellow_selector);
                mLeanStateView.setVisibility(View.VISIBLE);
                mLeanStateView.setText(R.string.str_btns_learned);
                mLeanStateView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_already_learning, 0, 0, 0);
                mLeanHintView.setText(R.string.str_click_btn_test);
                mSkipBtn.setVisibility(View.GONE);
                mSendCodeBtn.setTag(irda);
                putLearnIrCodeToMap(mCurrentLearnBtn, irda);
                changeButtonIcon();
            }

            @Override
            public void fail() {
                mShadowLayout.setVisibility(View.GONE);
                showFailView();
            }
        });

        mCountDownView.setVisibility(View.VISIBLE);
        mCountDownView.initTime(TIME_OUT);
        mCountDownView.startCountDown(new RmStudyCountDownTextView.TimeSecondsListener() {

            @Override
            public void timeOut() {
                // Cancels the RF task so that a late result does not overwrite the failure view.
                task.cancel(true);
                mShadowLayout.setVisibility(View.GONE);
                showFailView();
            }
        });
    }

    private void toRFMatchPage() {
        // Passes the device to the match page; onActivityResult restarts the current button's
        // study when matching returns RESULT_OK.
        Intent intent = new Intent(this, RMDevRFRemoteMatchActivity.class);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        startActivityForResult(intent, REQUEST_RF_MATCH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result leaves the failure view with its try-again button in place.
        if (requestCode == REQUEST_RF_MATCH && resultCode == RESULT_OK) {
            intoStudyRmBtn(mCurrentLearnBtn);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running countdown when the page is destroyed.
        mCountDownView.cancelCountDown();
    }

}
