/*
 * Drives the set-top-box remote screen. Each plain key carries a function name in its tag, and a
 * tap sends that code through sendIRCode; successful sends count toward a rating prompt. On every
 * resume, initView decides whether the channel shortcut is shown and then restyles each key by
 * whether codes are stored for its function. A per-module counter in the "RmBackUpCountFile"
 * preferences tracks entries from the home page and triggers a backup suggestion, with -1 marking
 * it as finished. Guide dialogs, the rating view for user-shared code sets and the overflow menu
 * route to sibling activities, passing the module and room as extras.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.RmQueryIrScoreTask;
import cn.com.broadlink.econtrol.plus.common.rm.RmSendIrCodeUtils;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLRMControlBtnView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.RmGradeCommonView;
import cn.com.broadlink.econtrol.plus.view.TrapezoidImageButton;

import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;

/**
 * [机顶盒控制界面]
 * 
 */
public class RMStbActivity extends RMBaseActivity implements View.OnClickListener {

    private Button            mTvAvBtn;
    private LinearLayout      mLLStb;
    private Button            mMenuBtn;
    private Button            mHomeBtn;
    private Button            mMedioBtn;
    private ImageButton       mPwrBtn;
    private ImageButton       mReturnBtn;
    private Button            mChannel;
    /**
     * Paired up/down control for channels; its halves send channel_up and channel_down, and
     * setControlBtnAlpha restyles each half separately.
     */
    private BLRMControlBtnView mChannelControlView;
    private Button            mNumBtn;
    private Button            mLeftBtn;
    private Button            mUpBtn;
    private Button            mRghtBtn;
    private Button            mDownBtn;
    private Button            mOkBtn;
    private Button            mCustomBtn;
    private ImageButton       mMuteBtn;
    private Button            mBtnExit;
    /**
     * Paired up/down control for volume, wired the same way with volume_up and volume_down.
     */
    private BLRMControlBtnView mVoiceControl = null;

    /**
     * Taken from the "INTENT_CAT" extra; only when true does opening the screen count toward the
     * backup tip.
     */
    private boolean            mIsFromHomepage;
    /**
     * Maps a module id to how many times the screen was opened from the home page, or to -1 once
     * the backup tip was answered or backup was opened from the menu.
     */
    private SharedPreferences  mBackUpPreferences;
    /**
     * In-memory copy of that count for this module; it stays 0 when not opened from the home page,
     * so initView then never offers the backup tip.
     */
    private int                mIntoCount;
    private RmGradeCommonView  mRmGradeCommonView;
    /**
     * Successful sends since creation; -1 means the rating view was already expanded, and counting
     * stops for this instance.
     */
    private int mBtnClickCount = 0;
    private ClickBtnReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_stb_layout);
        // Opened before init, because setIntoCount and later showBackUpTip read and write this
        // file.
        mBackUpPreferences = getSharedPreferences("RmBackUpCountFile", Context.MODE_PRIVATE);
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
        mIsFromHomepage = getIntent().getBooleanExtra("INTENT_CAT", false);
        // Views are bound before setListener attaches handlers and before init, whose guides and
        // rating query use mRmGradeCommonView.
        findView();
        setListener();
        init();
    }

    private void findView() {
        mLLStb = (LinearLayout) findViewById(R.id.stb_layout);
        mTvAvBtn = (Button) findViewById(R.id.btn_avtv);
        mNumBtn = (Button) findViewById(R.id.btn_num);
        mOkBtn = (Button) findViewById(R.id.btn_ok);
        mUpBtn = (Button) findViewById(R.id.btn_up);
        mDownBtn = (Button) findViewById(R.id.btn_down);
        mLeftBtn = (Button) findViewById(R.id.btn_left);
        mRghtBtn = (Button) findViewById(R.id.btn_right);
        mCustomBtn = (Button) findViewById(R.id.btn_custom);
        mMenuBtn = (Button) findViewById(R.id.btn_menu);
        mHomeBtn = (Button) findViewById(R.id.btn_home);
        mChannel = (Button) findViewById(R.id.btn_channel);
        mMedioBtn = (Button) findViewById(R.id.btn_medio);
        mBtnExit = (Button) findViewById(R.id.btn_exit);
        mMuteBtn = (ImageButton) findViewById(R.id.btn_mute);
        mPwrBtn = (ImageButton) findViewById(R.id.btn_pwr);
        mReturnBtn = (ImageButton) findViewById(R.id.btn_return);
        mChannelControlView = (BLRMControlBtnView) findViewById(R.id.stb_channel_control);
        mVoiceControl = (BLRMControlBtnView) findViewById(R.id.vol_control_view);
        mRmGradeCommonView = (RmGradeCommonView) findViewById(R.id.rm_grade_view);
    }
    
    /**
     * The plain keys share onClick, which sends the function in each key's tag; keys that open
     * screens or need a fixed command get their own OnSingleClickListener.
     */
    private void setListener() {
        mTvAvBtn.setOnClickListener(this);
        mOkBtn.setOnClickListener(this);
        mUpBtn.setOnClickListener(this);
        mDownBtn.setOnClickListener(this);
        mLeftBtn.setOnClickListener(this);
        mRghtBtn.setOnClickListener(this);
        mMenuBtn.setOnClickListener(this);
        mHomeBtn.setOnClickListener(this);
        mBtnExit.setOnClickListener(this);
        mMuteBtn.setOnClickListener(this);
        mPwrBtn.setOnClickListener(this);
        mReturnBtn.setOnClickListener(this);

        // Opens the digit pad, passing this module and the caller's action name so that screen
        // works in the same flow.
        mNumBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_ACTION", mComponentName);
                intent.setClass(RMStbActivity.this, RMTvNumActivity.class);
                startActivity(intent);
            }
        });

        mCustomBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // In the timer-setup flow, the caller is RMTimerModuleSetActivity, and custom keys
                // cannot be added, so only an explanatory dialog is shown.
                if(mComponentName != null && mComponentName.equals(RMTimerModuleSetActivity.class.getName())) {
                    BLAlert.showDilog(RMStbActivity.this, null, getString(R.string.str_rm_timer_add_tv_custom),
                            getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {
                            });
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_MODEL", mModuleInfo);
                    intent.putExtra("INTENT_ACTION", mComponentName);
                    // While commonGuide returns true for moduleId + "voice_control_tip", the tip
                    // screen opens instead of the custom-key screen.
                    if(AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId() + "voice_control_tip")) {
                        intent.setClass(RMStbActivity.this, RmSelfDefineTipActivity.class);
                    } else {
                        intent.setClass(RMStbActivity.this, RMTvCustomActivity.class);
                    }
                    startActivity(intent);
                }
            }
        });
        
        mMedioBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_ACTION", mComponentName);
                intent.setClass(RMStbActivity.this, RMMediaActivity.class);
                startActivity(intent);
            }
        });

        // The channel and volume halves send fixed function names rather than reading tags.
        mChannelControlView.setOnUpClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                sendCmd("channel_up");
            }
        });

        mChannelControlView.setOnDownClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                sendCmd("channel_down");
            }
        });

        mVoiceControl.setOnUpClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                sendCmd("volume_up");
            }
        });

        mVoiceControl.setOnDownClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                sendCmd("volume_down");
            }
        });
        
        mChannel.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                try {
                    // The target comes from the tag set in initView: the module itself for type
                    // 25, otherwise the related channel module. Any exception is printed and
                    // swallowed, so the tap does nothing instead of crashing.
                    BLModuleInfo bModuleInfo = (BLModuleInfo) v.getTag();
                    Intent intent = new Intent(RMStbActivity.this, RMStbChannelActivity.class);
                    intent.putExtra("INTENT_MODEL", bModuleInfo);
                    intent.putExtra("INTENT_ACTION", mComponentName);
                    intent.putExtra("INTENT_ROOM", mRoomInfo);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mRmGradeCommonView.setCancelListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Cancelling only hides the rating view; mBtnClickCount is left as it is.
                mRmGradeCommonView.setVisibility(View.GONE);
            }
        });
    }
    
    @Override
    protected String[] titleMenu() {
        // The order of these entries fixes the positions handled in onMoreMenuItemClick: 0
        // correction, 1 timing, 2 backup, 3 properties.
        return new String[] { getString(R.string.str_devices_remote_correction),
                getString(R.string.str_appliances_more_timing),
                getString(R.string.str_more_bakcup_code),
                getString(R.string.str_common_properties) };
    }

    @Override
    protected void onMoreMenuItemClick(int position) {
        if (position == 0) {
            // A null function opens the whole-remote edit screen rather than a single-key study
            // guide; see toStudyIRCode.
            toStudyIRCode(null);
        } else if (position == 1) {
            toTimeListActivity();
        } else if (position == 2) {
            // Backup needs at least one learned code; otherwise a hint dialog says no key has been
            // learned.
            if(isHasButtonLearned()){
                SharedPreferences.Editor editor = mBackUpPreferences.edit();
                // Storing -1 marks backup as handled, so showBackUpTip will not suggest it again
                // for this module.
                editor.putInt(mModuleInfo.getModuleId(), -1);
                editor.commit();
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.setClass(this, RmBackUpActivity.class);
                startActivity(intent);
            }else {
                showStudyHintAlet();
            }
        } else {
            // Any position past 2 falls through to properties.
            toAttributeActivity();
        }
    }
    
    private void init() {
        // Guides, the rating query and the entry count run once per creation, unlike initView,
        // which repeats on each resume.
        showLeanGuide();
        queryIrScoreStatus();
        if (mIsFromHomepage) {
            setIntoCount();
        }
    }
    
    private void showLeanGuide() {
        // While commonGuide returns true for the learn-hint key, the dialog appears only when some
        // STB function has no code. Confirming closes that key and then offers the voice guide, so
        // the two dialogs never stack. When every function is learned, neither dialog is shown
        // here.
        if(AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId()+"_leanHint")){
            if(!allBtnLeanSuccess()){
                BLAlert.showDilog(RMStbActivity.this, null, getString(R.string.str_all_btn_unlean_hint),
                        getString(R.string.str_common_sure), null, new BLDialogOnClickListener(){
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId()+"_leanHint");
                                showVoiceGuideIfNeed();
                            }
                });
            }
        } else {
            showVoiceGuideIfNeed();
        }
    }
    
    private void showVoiceGuideIfNeed() {
        // Shown only outside a picking flow, where mComponentName is null, and once per module,
        // since the key is closed right after showing.
        if (mComponentName == null && AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId()+"_voiceHint")) {
            showVoiceGuide();
            AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId()+"_voiceHint");
        }
    }

    private void queryIrScoreStatus() {
        // Rating applies only to user-shared code sets opened directly. The task's result shows
        // the rating view when this irid has no score yet and hides it otherwise.
        if(isFromUserBrand() && mComponentName == null) {
            new RmQueryIrScoreTask(this, new RmQueryIrScoreTask.OnQueryIrScoreListener() {
                @Override
                public void onQuerySuccess(boolean hasScore) {
                    if(!hasScore) {
                        mRmGradeCommonView.setIrid(getIrId());
                        mRmGradeCommonView.setVisibility(View.VISIBLE);
                    } else {
                        mRmGradeCommonView.setVisibility(View.GONE);
                    }
                }
            }).execute(getIrId());
        }
    }

    private boolean isFromUserBrand() {
        // Example: extend {"irsource":"UserShared"} gives true; a null extend, a missing irsource
        // or any other value gives false.
        String extend = mModuleInfo.getExtend();
        if(extend != null) {
            JSONObject dataExtend = JSONObject.parseObject(extend);
            if(dataExtend != null) {
                String source = dataExtend.getString("irsource");
                if(source != null && source.equals("UserShared")) {
                    return true;
                }
            }
        } 
        return false;
    }

    /**
     * Public so that ClickBtnReceiver can call it as well as sendCmd.
     */
    public void showIrScoreTip() {
        if(isFromUserBrand()) {
            // Example: on the fifth successful send with the rating view visible, it expands and
            // the counter becomes -1. If the view is hidden at five, counting goes on, and each
            // later send rechecks because the test is >= 5.
            if (mBtnClickCount != -1) {
                mBtnClickCount++;
                if (mBtnClickCount >= 5 && mRmGradeCommonView.getVisibility() == View.VISIBLE) {
                    mRmGradeCommonView.showOpenView();
                    mBtnClickCount = -1;
                }
            }
        }
    }

    private String getIrId() {
        String extend = mModuleInfo.getExtend();
        if(extend != null) {
            JSONObject dataExtend = JSONObject.parseObject(extend);
            if(dataExtend != null) {
                // fastjson's getLongValue yields 0 for a missing key, so a module without irid
                // gives "0". The result is null only when extend is null or parses to null.
                return dataExtend.getLongValue("irid") + "";
            }
        }
        return null;
    }
    
    private boolean allBtnLeanSuccess() {
        try {
            BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
            // Every function in STB_FUNCTION needs at least one stored code, and the first one
            // without a code returns false. A SQLException is printed, and the method then returns
            // true.
            for (String function : BLRMConstants.STB_FUNCTION) {
                List<BLRmButtonCodeInfo> codeInfoList = buttonInfoDao
                        .queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), function);
                if (codeInfoList == null || codeInfoList.isEmpty())
                    return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void initView() {
        // A type 25 module serves as its own channel source: the key's visibility is left as is,
        // and its tag is the module itself.
        if (mModuleInfo.getType() == 25) {
            mChannel.setTag(mModuleInfo);
        }
        else {
            try {
                ModuleRelationInfoDao moduleRelationInfoDao = new ModuleRelationInfoDao(getHelper());
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                // Otherwise the relation table links this STB to a channel module, and with no
                // link the channel key is hidden.
                ModuleRelationInfo bModuleRelationInfo = moduleRelationInfoDao.queryStbChannelModule(mModuleInfo
                        .getModuleId());
                if (bModuleRelationInfo == null) {
                    mChannel.setVisibility(View.GONE);
                } else {
                    BLModuleInfo bModuleInfo = moduleInfoDao.queryForId(bModuleRelationInfo.getModuleId());
                    // 频道模块已被删除
                    if (bModuleInfo == null) {
                        mChannel.setVisibility(View.GONE);
                    } else {
                        mChannel.setVisibility(View.VISIBLE);
                    }
                    // The tag is set even when the lookup returned null; in that case the key has
                    // just been hidden.
                    mChannel.setTag(bModuleInfo);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Restyling is posted to the main looper with a 10 ms delay instead of running inline, so
        // it runs after onResume returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setButtonAlpha();
            }
        }, 10);
        // Example: a stored count of 4 becomes 5 in setIntoCount during onCreate, so the first
        // onResume offers backup. A stored -1 never reaches this.
        if (mIsFromHomepage && mIntoCount >= 5 && mComponentName == null)
            showBackUpTip();
    }

    private void showBackUpTip() {
        // Modules whose extend carries a nonzero irid are skipped. The tip is only for code sets
        // without one, and only once some key is learned.
        String extend = mModuleInfo.getExtend();
        if(extend != null) {
            JSONObject dataExtend = JSONObject.parseObject(extend);
            if(dataExtend != null) {
                long irid = dataExtend.getLongValue("irid");
                if(irid != 0)
                    return;
            }
        } 
        if(!isHasButtonLearned())
            return;
        BLAlert.showDilog(this, null, getString(R.string.str_backup_tip), getString(R.string.str_goto_backup),
                getString(R.string.str_common_cancel), new BLAlert.DialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // Both answers set -1 in memory and in preferences, so the tip is never
                        // offered again for this module.
                        mIntoCount = -1;
                        SharedPreferences.Editor editor = mBackUpPreferences.edit();
                        editor.putInt(mModuleInfo.getModuleId(), -1);
                        editor.commit();
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_MODEL", mModuleInfo);
                        intent.putExtra("INTENT_ROOM", mRoomInfo);
                        intent.setClass(RMStbActivity.this, RmBackUpActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onNegativeClick() {
                        mIntoCount = -1;
                        SharedPreferences.Editor editor = mBackUpPreferences.edit();
                        editor.putInt(mModuleInfo.getModuleId(), -1);
                        editor.commit();
                    }
                });
    }

    private void setIntoCount() {
        // A missing entry reads as 0, and -1 is final and left untouched. Example: a stored 2
        // becomes 3 and is committed at once.
        mIntoCount = mBackUpPreferences.getInt(mModuleInfo.getModuleId(), 0);
        if (mIntoCount == -1)
            return;
        mIntoCount += 1;
        SharedPreferences.Editor editor = mBackUpPreferences.edit();
        editor.putInt(mModuleInfo.getModuleId(), mIntoCount);
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rerunning initView on each resume brings the channel key and key styling up to date with
        // changes made on other screens.
        initView();
    }

    @Override
    public void onClick(View view) {
        // The tag must be a String function name; a null or empty tag sends nothing.
        String function = (String) view.getTag();
        if(!TextUtils.isEmpty(function))
            sendCmd(function);
    }

    private void setButtonAlpha() {
        // Walks every descendant of the STB layout. Views with a String tag are styled by their
        // function, and BLRMControlBtnView containers without one are handled through the tags on
        // their halves.
        for (View childView : BLCommonUtils.getAllChildViews(mLLStb)) {
            if (childView.getTag() instanceof String) {
                String function = (String) childView.getTag();
                if(!TextUtils.isEmpty(function)){
                    // "num" and "media" stand for groups of functions, and look learned only when
                    // every function in NUM_FUNCTION or MEDIA_FUNCTION has a code.
                    if (function.equals("num")) {
                       if(isAllButtonStudy(BLRMConstants.NUM_FUNCTION)){
                          ((Button) childView).setTextColor(getResources().getColor(R.color.bl_black_color));
                       }else {
                           ((Button) childView).setTextColor(getResources().getColor(R.color.button_unlearn_text));
                       }
                    }else if(function.equals("media")){
                        if(isAllButtonStudy(BLRMConstants.MEDIA_FUNCTION)){
                            ((Button) childView).setTextColor(getResources().getColor(R.color.bl_black_color));
                         }else {
                             ((Button) childView).setTextColor(getResources().getColor(R.color.button_unlearn_text));
                         }
                    }else if (childView instanceof ImageButton) {
                        setImageBtnAplha(function, (ImageButton) childView);
                    } else if(childView instanceof TrapezoidImageButton){
                        setTrapezoidBtnAlpha(function,(TrapezoidImageButton)childView);
                    } else if (childView instanceof Button) {
                        List<BLRmButtonCodeInfo> codeList = queryCodeList(function);
                        if (codeList == null || codeList.isEmpty()) {
                            ((Button) childView).setTextColor(getResources().getColor(R.color.button_unlearn_text));
                        } else {
                            ((Button) childView).setTextColor(getResources().getColor(R.color.bl_black_color));
                        }
                    }
                }
            } else if(childView instanceof BLRMControlBtnView) {
                setControlBtnAlpha((BLRMControlBtnView) childView);
            }
        }
    }


    private void setImageBtnAplha(String function,ImageButton childView) {
        // Only mute, power and back have distinct learned and unlearned icons; any other function
        // on an ImageButton is left untouched.
        List<BLRmButtonCodeInfo> codeList = queryCodeList(function);
        if (codeList == null || codeList.isEmpty()) {
            if (function.equals("mute")) {
                childView.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_mute_unlearn));
            } else if (function.equals("power")) {
                childView.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_power_unlearn));
            } else if (function.equals("back")) {
                childView.setImageDrawable(getResources()
                        .getDrawable(R.drawable.icon_rm_return_unlearn));
            }
        } else {
            if (function.equals("mute")) {
                childView.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_mute));
            } else if (function.equals("power")) {
                childView.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_power));
            } else if (function.equals("back")) {
                childView.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_return));
            }
        }
    }
    
    private void setTrapezoidBtnAlpha(String function,TrapezoidImageButton childView) {
        // Direction-pad pieces switch between unlearned backgrounds and pressed-state selectors;
        // functions other than these five are left as they are.
        List<BLRmButtonCodeInfo> codeList = queryCodeList(function);
        if (codeList == null || codeList.isEmpty()) {
            if (function.equals("ok")) {
                childView.setBackgroundResource(R.drawable.btn_ok_unlearn);
            } else if (function.equals("left")) {
                childView.setBackgroundResource(R.drawable.btn_left_unlearn);
            } else if (function.equals("right")) {
                childView.setBackgroundResource(R.drawable.btn_right_unlearn);
            } else if (function.equals("up")) {
                childView.setBackgroundResource(R.drawable.btn_up_unlearn);
            } else if (function.equals("down")) {
               childView.setBackgroundResource(R.drawable.btn_down_unlearn);
            }
        } else {
            if (function.equals("ok")) {
                childView.setBackgroundResource(R.drawable.rm_ok_selector);
            } else if (function.equals("left")) {
                childView.setBackgroundResource(R.drawable.rm_left_selector);
            } else if (function.equals("right")) {
                childView.setBackgroundResource(R.drawable.rm_right_selector);
            } else if (function.equals("up")) {
                childView.setBackgroundResource(R.drawable.rm_up_selector);
            } else if (function.equals("down")) {
               childView.setBackgroundResource(R.drawable.rm_down_selector);
            }
        }
    }

    private void setControlBtnAlpha(BLRMControlBtnView childView) {
        // Each half is judged by its own tag, so one half can look learned while the other does
        // not.
        ImageView upBtn = childView.getUpButton();
        ImageView downBtn = childView.getDownButton();

        String upFunction = (String) upBtn.getTag();
        List<BLRmButtonCodeInfo> upCodeList = queryCodeList(upFunction);
        if (upCodeList == null || upCodeList.isEmpty()) {
            if (upFunction.equals("volume_up")) {
                upBtn.setImageDrawable(getResources().getDrawable(R.drawable.wind_up_unlearn));
            } else if (upFunction.equals("channel_up")) {
                upBtn.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_wind_up_unlearn));
            }
        } else {
            if (upFunction.equals("volume_up")) {
                upBtn.setImageDrawable(getResources().getDrawable(R.drawable.wind_up));
            } else if (upFunction.equals("channel_up")) {
                upBtn.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_wind_up));
            }
        }

        String downFunction = (String) downBtn.getTag();
        List<BLRmButtonCodeInfo> downCodeList = queryCodeList(downFunction);
        if (downCodeList == null || downCodeList.isEmpty()) {
            if (downFunction.equals("volume_down")) {
                downBtn.setImageDrawable(getResources().getDrawable(R.drawable.wind_down_unlearn));
            } else if (downFunction.equals("channel_down")) {
                downBtn.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_wind_down_unlearn));
            }
        } else {
            if (downFunction.equals("volume_down")) {
                downBtn.setImageDrawable(getResources().getDrawable(R.drawable.wind_down));
            } else if (downFunction.equals("channel_down")) {
                downBtn.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_wind_down));
            }
        }
    }

    private boolean isAllButtonStudy(String[] functions) {
        // Example: for NUM_FUNCTION with one digit missing the result is false; an empty array
        // gives true.
        for (String function : functions) {
            List<BLRmButtonCodeInfo> codeList = queryCodeList(function);
            if (codeList == null || codeList.isEmpty())
                return false;
        }
        return true;
    }

    private void sendCmd(String cmd) {
        // Only a send reported as successful counts toward the rating prompt.
        if (sendIRCode(cmd)) {
            showIrScoreTip();
        }
    }

    private void showStudyHintAlet() {
        // Plain notice with one confirm button and no click listener.
        BLAlert.showDilog(this, null, getString(R.string.str_no_button_study_tip), getString(R.string.str_common_sure),
                null, null);
    }

    @Override
    protected void toStudyIRCode(String function) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        // Any of the five direction functions opens the study guide for the whole DIR_FUNCUIN set,
        // since they form one pad; other functions are studied alone.
        if (function != null) {
            String[] functionList = (function.equals("up") || function.equals("down") || function.equals("left") || function
                    .equals("right") || function.equals("ok")) ? BLRMConstants.DIR_FUNCUIN : new String[] { function };
            intent.putExtra("INTENT_ARRAY", functionList);
            intent.setClass(this, RMBtnStduyGuideActivity.class);
        } else {
            intent.setClass(this, RMStbEditActivity.class);
        }
        startActivity(intent);
    }

    private boolean isHasButtonLearned() {
        try {
            BLRmButtonInfoDao rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            // True as soon as any button record of this module has at least one code. No records,
            // no codes or a SQLException give false.
            List<BLRmButtonInfo> rmButtonInfos =rmButtonInfoDao.queryBtnlist(mModuleInfo.getModuleId());
            if(rmButtonInfos != null && rmButtonInfos.size() >0){
                for(BLRmButtonInfo blRmButtonInfo:rmButtonInfos){
                   List<BLRmButtonCodeInfo> codeInfos = queryCodeList(blRmButtonInfo.getFunction());
                   if (codeInfos != null && codeInfos.size() > 0) {
                       return true;
                   }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Holds the activity through a WeakReference so a pending broadcast does not keep it
     * reachable, and treats each broadcast as one more press toward the rating prompt.
     */
    private static class ClickBtnReceiver extends BroadcastReceiver {
        private final WeakReference<RMStbActivity> mReference;

        private ClickBtnReceiver(RMStbActivity activity) {
            mReference = new WeakReference<RMStbActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mReference.get().showIrScoreTip();
        }
    }
}
