/*
 * Runs a remote-control screen for a lamp with four fixed buttons (on, off, brighter, darker) and
 * a page of user-defined buttons. The lamp buttons look learned or unlearned depending on whether
 * codes are stored for their function tag, and tapping one sends its code through the base class.
 * Tapping an unlearned function goes through toStudy, which reads the device profile and opens a
 * type-selection, RF-match or study-guide screen; onActivityResult then forwards the chosen keys
 * to the study guide. Shared preferences and two counters decide when to show the backup tip and
 * the code-rating prompt.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevOfflineManager;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.RmQueryIrScoreTask;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.RmGradeCommonView;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.List;

public class RMLampActivity extends RMBaseActivity implements View.OnClickListener {

    /**
     * Request code for the remote-type selection screen; its OK result is forwarded to the study
     * guide together with the chosen type.
     */
    private static final int REQUEST_TYPE_SELECT = 1001;

    /**
     * Request code for the RF match screen; its OK result is forwarded to the study guide as the
     * RF type.
     */
    private static final int REQUEST_RF_MATCH    = 1002;

    private ImageButton                mLampOn;

    private ImageButton                mLampOff;

    private ImageButton                mLampBrighter;

    private ImageButton                mLampDarker;

    private RmGradeCommonView          mRmGradeCommonView;

    private UserDefineButtonPage       mUserDefineButtonPage;

    private SharedPreferences          mBackUpPreferences;

    /**
     * Read from the "INTENT_CAT" extra; only visits with this set are counted toward the backup
     * tip.
     */
    private boolean                    mIsFromHomepage;
    
    /**
     * Number of counted visits for this module, read from preferences; -1 means the backup tip has
     * already been answered and must not show again.
     */
    private int                        mIntoCount;

    /**
     * Successful sends counted toward the rating prompt; set to -1 once the prompt has opened so
     * it opens only once per screen instance.
     */
    private int                        mBtnClickCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findView must run before init and setListener, because both use the views it looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_lamp_layout);
        setStyle(getResources().getColor(R.color.bl_black_color), Color.parseColor("#F6F4F1"), R.drawable.icon_rm_voice_black,
            R.drawable.icon_tab_more_black, R.drawable.icon_tab_back);
        setBodyFullScreen();
        findView();
        init();
        initView();
        queryIrScoreStatus();
        setListener();
    }

    private void findView() {
        mLampOn = (ImageButton) findViewById(R.id.lamp_on);
        mLampOff = (ImageButton) findViewById(R.id.lamp_off);
        mLampBrighter = (ImageButton) findViewById(R.id.lamp_brighter);
        mLampDarker = (ImageButton) findViewById(R.id.lamp_darker);
        mUserDefineButtonPage = (UserDefineButtonPage) findViewById(R.id.define_button_page);
        mRmGradeCommonView = (RmGradeCommonView) findViewById(R.id.rm_grade_view);
    }

    private void init() {
        mUserDefineButtonPage.setModuleInfoAndRoomInfo(this, mModuleInfo, mRoomInfo);
        mUserDefineButtonPage.setSendIrCodeListener(new UserDefineButtonPage.SendIrCodeListener() {

            @Override
            public void sendCode(BLRmButtonInfo buttonInfo) {
                sendIRCode(buttonInfo);
            }
        });
        // Maps each module id to its visit count, with -1 as the "tip handled" marker.
        mBackUpPreferences = getSharedPreferences("RmBackUpCountFile", MODE_PRIVATE);
        mIsFromHomepage = getIntent().getBooleanExtra("INTENT_CAT", false);
        showLeanGuide();
        if(mIsFromHomepage){
            setIntoCount();
        }
        // When a component name is set, the custom button page is hidden; the same condition also
        // suppresses the voice guide, the rating query and the backup tip.
        if (mComponentName != null) {
            mUserDefineButtonPage.setVisibility(View.GONE);
        }
    }

    private void showLeanGuide() {
        // If the module's "_leanHint" setting reports true, the unlearned hint is shown only when
        // some lamp function has no code, and the voice guide follows only after that dialog is
        // confirmed. If every function is learned, neither dialog appears and the hint setting is
        // not closed.
        if (AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId() + "_leanHint")) {
            if (!allBtnLeanSuccess()) {
                BLAlert.showDilog(RMLampActivity.this, null,
                    getString(R.string.str_all_btn_unlean_hint),
                    getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            AppContents.getSettingInfo().commonGuideClose(
                                mModuleInfo.getModuleId() + "_leanHint");
                            showVoiceGuideIfNeed();
                        }
                    });
                
            }
        } else {
            showVoiceGuideIfNeed();
        }
    }

    private void showVoiceGuideIfNeed() {
        // Shown at most once per module: the "_voiceHint" setting is closed straight after the
        // guide is shown.
        if (mComponentName == null && AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId() + "_voiceHint")) {
            showVoiceGuide();
            AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId() + "_voiceHint");
        }
    }

    private boolean allBtnLeanSuccess() {
        // Returns false as soon as any function in LAMP_FUNCTION has no stored code. A database
        // failure is only logged and the method then returns true, so no hint is shown.
        try {
            BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
            for (String func : BLRMConstants.LAMP_FUNCTION) {
                List<BLRmButtonCodeInfo> list = buttonInfoDao.queryBtnIrCodeListByFuncation(
                    mModuleInfo.getModuleId(), func);
                if (list == null || list.isEmpty()) {
                    return false;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void initView() {

        // Styling is posted 10 ms later on the current thread's looper, so it runs after onCreate
        // or onResume has returned. Because onResume also calls this, the buttons are restyled on
        // return from a study screen.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                setButtonAlpha();
            }
        }, 10);
    }

    private void queryIrScoreStatus() {
        // Runs only for codes from the "UserShared" source. The task is given the irid string, and
        // a false result reveals the rating view bound to that id.
        if (isFromUserBrand() && mComponentName == null) {
            new RmQueryIrScoreTask(this, new RmQueryIrScoreTask.OnQueryIrScoreListener() {
                
                @Override
                public void onQuerySuccess(boolean result) {
                    if (!result) {
                        mRmGradeCommonView.setIrid(getIrId());
                        mRmGradeCommonView.setVisibility(View.VISIBLE);
                    } else {
                        mRmGradeCommonView.setVisibility(View.GONE);
                    }
                }
            }).execute(getIrId());
        }
    }
    
    private void setButtonAlpha() {
        // Every child with a non-empty String tag is assumed to be an ImageButton whose tag is one
        // of "on", "off", "bright" or "dim". The label TextView is chosen by that tag.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.lamp_button_layout);
        List<View> views = BLCommonUtils.getAllChildViews(linearLayout);
        TextView textView = null;
        for (View childView : views) {
            if (!TextUtils.isEmpty((String) childView.getTag())) {
                String function = (String) childView.getTag();
                List<BLRmButtonCodeInfo> codeInfos = queryCodeList(function);
                // Functions that have codes get the normal icon, the lamp selector background and
                // a black label. The rest get the "no_learn" icon, the not-learning background and
                // the copy_right label colour.
                if (codeInfos != null && !codeInfos.isEmpty()) {
                    ImageButton button = (ImageButton) childView;
                    if (function.equals("on")) {
                        button.setImageResource(R.drawable.icon_light_on_black);
                        textView = (TextView) findViewById(R.id.lamp_on_tv);
                    } else if (function.equals("off")) {
                        button.setImageResource(R.drawable.icon_light_off_black);
                        textView = (TextView) findViewById(R.id.lamp_off_tv);
                    } else if (function.equals("bright")) {
                        button.setImageResource(R.drawable.icon_light_bright);
                        textView = (TextView) findViewById(R.id.lamp_brighter_tv);
                    } else if (function.equals("dim")) {
                        button.setImageResource(R.drawable.icon_light_dark);
                        textView = (TextView) findViewById(R.id.lamp_darker_tv);
                    }
                    button.setBackgroundResource(R.drawable.rm_lamp_button_selector);
                    textView.setTextColor(getResources().getColor(R.color.black));
                } else {
                    ImageButton button = (ImageButton) childView;
                    if (function.equals("on")) {
                        button.setImageResource(R.drawable.icon_light_on_black_no_learn);
                        textView = (TextView) findViewById(R.id.lamp_on_tv);
                    } else if (function.equals("off")) {
                        button.setImageResource(R.drawable.icon_light_off_black_no_learn);
                        textView = (TextView) findViewById(R.id.lamp_off_tv);
                    } else if (function.equals("bright")) {
                        button.setImageResource(R.drawable.icon_light_bright_no_learn);
                        textView = (TextView) findViewById(R.id.lamp_brighter_tv);
                    } else if (function.equals("dim")) {
                        button.setImageResource(R.drawable.icon_light_dark_no_learn);
                        textView = (TextView) findViewById(R.id.lamp_darker_tv);
                    }
                    button.setBackgroundResource(R.drawable.button_light_not_learning);
                    textView.setTextColor(getResources().getColor(R.color.copy_right));
                }
            }
        }
    }

    private void setListener() {
        mLampOn.setOnClickListener(this);
        mLampOff.setOnClickListener(this);
        mLampBrighter.setOnClickListener(this);
        mLampDarker.setOnClickListener(this);
        // The cancel action only hides the rating view. mBtnClickCount is left unchanged, and
        // showIrCodeGradeTip later checks whether the view is visible.
        mRmGradeCommonView.setCancelListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                mRmGradeCommonView.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * 判断是否从用户分享的红外码库中下的设备
     */
    private boolean isFromUserBrand() {
        // Returns true only when the module's extend JSON has "irsource" equal to "UserShared". A
        // null extend, an unparsable result or a missing key all give false.
        String irCatString = mModuleInfo.getExtend();
        if (irCatString != null) {
            JSONObject json = JSONObject.parseObject(irCatString);
            if (json != null) {
                String irSource = json.getString("irsource");
                if (irSource != null && irSource.equals("UserShared")) {
                    return true;
                }
            }
        }
        return false;
    }

    private String getIrId() {
        String irCatString = mModuleInfo.getExtend();
        if (irCatString != null) {
            JSONObject json = JSONObject.parseObject(irCatString);
            if (json != null) {
                // getLongValue yields 0 for a missing key, so the result is "0" rather than null
                // when the JSON has no irid. Null is returned only when extend is null or parses
                // to null.
                return "" + json.getLongValue("irid");
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The type selection result carries both the key array and the chosen INTENT_TYPE on to
        // the study guide. The RF match result only carries the array, so the type is fixed at
        // RM_TYPE_RF.
        if (requestCode == REQUEST_TYPE_SELECT && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, RMBtnStduyGuideActivity.class);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.putExtra("INTENT_ARRAY",
                data.getStringArrayExtra("INTENT_ARRAY"));
            intent.putExtra("INTENT_TYPE",
                data.getIntExtra("INTENT_TYPE", -1));
            startActivity(intent);
        } else if (requestCode == REQUEST_RF_MATCH && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, RMBtnStduyGuideActivity.class);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.putExtra("INTENT_ARRAY",
                data.getStringArrayExtra("INTENT_ARRAY"));
            intent.putExtra("INTENT_TYPE", RMBtnStduyGuideActivity.RM_TYPE_RF);
            startActivity(intent);
        } else if (requestCode == 6 && resultCode == RESULT_OK) {
            mUserDefineButtonPage.queryDBBtnList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initView();
        // Started here and stopped in onPause, so the offline query runs only while the screen is
        // in the foreground.
        BLDevOfflineManager.getInstance(this).startQuery(mDeviceInfo);
        // The tip appears from the fifth counted visit onward. For example, a stored count of 4
        // becomes 5 in setIntoCount, and this check then passes.
        if (mIsFromHomepage && mIntoCount >= 5 && mComponentName == null) {
            showBackUpTip();
        }
    }

    private void showBackUpTip() {
        String extend = mModuleInfo.getExtend();
        if (extend != null) {
            JSONObject json = JSONObject.parseObject(extend);
            if (json != null) {
                long irId = json.getLongValue("irid");
                // A module whose extend JSON carries a non-zero irid never gets the backup tip.
                // Nor does a module with no learned button.
                if (irId != 0) {
                    return;
                }
            }
        }
        if (!isHasButtonLearned()) {
            return;
        }
        BLAlert.showDilog(this, null, getString(R.string.str_backup_tip), getString(R.string.str_goto_backup),
            getString(R.string.str_common_cancel), new BLAlert.DialogOnClickListener() {
                @Override
                public void onPositiveClick() {
                    // Both answers write -1 to preferences and to mIntoCount. This stops the
                    // onResume check now and stops setIntoCount from counting on later visits.
                    SharedPreferences.Editor editor = mBackUpPreferences.edit();
                    editor.putInt(mModuleInfo.getModuleId(), -1);
                    editor.commit();
                    mIntoCount = -1;
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_MODEL", mModuleInfo);
                    intent.putExtra("INTENT_ROOM", mRoomInfo);
                    intent.setClass(RMLampActivity.this, RmBackUpActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onNegativeClick() {
                    SharedPreferences.Editor editor = mBackUpPreferences.edit();
                    editor.putInt(mModuleInfo.getModuleId(), -1);
                    editor.commit();
                    mIntoCount = -1;
                }
            });
    }

    private void setIntoCount() {
        // Defaults to 0 for a new module. Any value other than -1 is incremented and committed at
        // once, so every visit from the home page is recorded even if the tip is never shown.
        mIntoCount = mBackUpPreferences.getInt(mModuleInfo.getModuleId(),
            0);
        if (mIntoCount != -1) {
            mIntoCount++;
            SharedPreferences.Editor editor = mBackUpPreferences.edit();
            editor.putInt(mModuleInfo.getModuleId(), mIntoCount);
            editor.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BLDevOfflineManager.getInstance(this).stopQuery();
    }

    private void sendCode(String function) {
        // sendIRCode comes from the base class; only a send that reports success counts toward the
        // rating prompt.
        if (sendIRCode(function)) {
            showIrCodeGradeTip();
        }
    }

    private void showIrCodeGradeTip() {
        // Example: the fifth successful send opens the rating view if it is visible and locks the
        // counter at -1. If the view is hidden at that point, the count keeps rising and the
        // prompt opens on the first later send made while the view is visible.
        if (isFromUserBrand() && mBtnClickCount != -1) {
            mBtnClickCount++;
            if (mBtnClickCount >= 5) {
                if (mRmGradeCommonView.getVisibility() == View.VISIBLE) {
                    mRmGradeCommonView.showOpenView();
                    mBtnClickCount = -1;
                }
            }
        }
    }

    @Override
    protected void toStudyIRCode(String function) {
        toStudy(function);
    }

    private void showStudyHintAlet() {
        BLAlert.showDilog(this, null, getString(R.string.str_no_button_study_tip),
            getString(R.string.str_common_sure), null, null);

    }

    private void toStudy(String function) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        // A null function comes from the first menu entry and opens the amend screen instead of a
        // study flow.
        if (function != null) {
            String[] functions = new String[] { function };
            intent.putExtra("INTENT_ARRAY", functions);
            try {
                String profile = BLProfileTools.queryProfileStrByPid(mDeviceInfo.getPid());
                if (!TextUtils.isEmpty(profile)) {
                    // A device whose profile has both "irdastudy" and "rfscan" first checks the
                    // module's first button. Its first stored code is tested when it has one, and
                    // a button with no code counts as 0x1e.
                    if (profile.contains("irdastudy") && profile.contains("rfscan")) {
                        BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
                        List<BLRmButtonInfo> buttonInfos = buttonInfoDao.queryBtnlist(mModuleInfo.getModuleId());
                        if (buttonInfos.size() > 0) {
                            BLRmButtonCodeInfoDao codeInfoDao = new BLRmButtonCodeInfoDao(getHelper());
                            List<BLRmButtonCodeInfo> codeInfos = codeInfoDao.queryCodeListbyBtnId(buttonInfos.get(0).getButtonId());
                            // The first two hex characters of that code are parsed. For example,
                            // "26..." gives 0x26 = 38, which lies within 0x1e..0x3c, so the type
                            // stays IR; "50..." gives 80, which goes to RF matching.
                            int data = codeInfos.isEmpty() ? 0x1e : Integer.parseInt(codeInfos.get(0).getCode().substring(0, 2),16);
                            if (data >= 0x1e && data <= 0x3c) {
                                intent.putExtra("INTENT_TYPE", RMBtnStduyGuideActivity.RM_TYPE_IR);
                                intent.setClass(RMLampActivity.this, RMBtnStduyGuideActivity.class);
                            } else {
                                toRFMatchPage(functions);
                                return;
                            }
                        }
                        // When RF matching is not chosen, the type-selection screen opens for a
                        // result. It carries INTENT_TYPE only when a stored code was in range;
                        // with no buttons at all it carries no type.
                        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        intent.setClass(RMLampActivity.this, RMDevRemoteTypeSelectActivity.class);
                        startActivityForResult(intent, REQUEST_TYPE_SELECT);
                        return;
                    } else if (profile.contains("irdastudy")) {
                        intent.putExtra("INTENT_TYPE", RMBtnStduyGuideActivity.RM_TYPE_IR);
                    } else if (profile.contains("rfscan")) {
                        toRFMatchPage(functions);
                        return;
                    }
                    intent.setClass(this, RMBtnStduyGuideActivity.class);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            intent.setClass(this, RMLampAndCurtainAmendActivity.class);
        }
        // No screen starts when the profile is empty or a query throws before a class is set.
        if (intent.getComponent() != null) {
            startActivity(intent);
        }
    }
    
    private void toRFMatchPage(String[] functions) {
        // Its result returns through REQUEST_RF_MATCH and is then forwarded to the study guide as
        // the RF type.
        Intent intent = new Intent(this, RMDevRFRemoteMatchActivity.class);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_ARRAY", functions);
        startActivityForResult(intent, REQUEST_RF_MATCH);
    }

    @Override
    protected String[] titleMenu() {
        // The order of these four entries must match the position checks in onMoreMenuItemClick.
        return new String[] { getString(R.string.str_devices_remote_correction),
                getString(R.string.str_appliances_more_timing),
                getString(R.string.str_more_bakcup_code),
                getString(R.string.str_common_properties) };
    }

    @Override
    protected void onMoreMenuItemClick(int position) {
        // Position 0 opens the amend screen, 1 opens timing, 2 opens backup and any other position
        // opens properties.
        if (position == 0) {
            toStudy(null);
        } else if (position == 1) {
            toTimeListActivity();
        } else if (position == 2) {
            if (isHasButtonLearned()) {
                // Opening backup from the menu also writes -1, so the automatic backup tip will
                // not appear afterwards.
                SharedPreferences.Editor editor = mBackUpPreferences.edit();
                editor.putInt(mModuleInfo.getModuleId(), -1);
                editor.commit();
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.setClass(this, RmBackUpActivity.class);
                startActivity(intent);
            } else {
                showStudyHintAlet();
            }
        } else {
            toAttributeActivity();
        }
    }

    @Override
    public void onClick(View v) {
        // Each of the four lamp buttons holds its function name as its tag.
        String function = (String) v.getTag();
        sendCode(function);
    }

    /**
     * 判断是否有按键被学习
     */
    private boolean isHasButtonLearned() {
        // Returns true at the first button of the module that has stored codes for its function.
        // No buttons, no codes or a database error all give false.
        try {
            BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
            List<BLRmButtonInfo> buttonInfos = buttonInfoDao
                    .queryBtnlist(mModuleInfo.getModuleId());
            if(buttonInfos != null && buttonInfos.size() > 0){
                for(BLRmButtonInfo buttonInfo : buttonInfos){
                    String function = buttonInfo.getFunction();
                    List<BLRmButtonCodeInfo> codeInfos = queryCodeList(function);
                    if(codeInfos != null && codeInfos.size() > 0){
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }
}
