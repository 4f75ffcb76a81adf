/*
 * Runs a TV remote screen for a learned infrared module. Each tagged button sends the function
 * named by its tag, and its icon, colour or background shows whether a code has been learned for
 * that function. onCreate finds the views, wires the listeners, runs the one-off guides, the score
 * check and the entry counting, and then registers a receiver. Each onResume re-tints every button
 * from the database and may offer a backup. A per-module count in the "RmBackUpCountFile"
 * preferences tracks entries from the home page, and -1 marks the backup prompt as finished.
 * Successful sends and CLICK_BTN broadcasts feed a press counter that can expand the rating view
 * for user-shared codes.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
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
 * The base activity supplies mModuleInfo, mComponentName, mRoomInfo, sendIRCode and queryCodeList.
 * A non-null mComponentName turns off the voice guide, the score query and the backup tip.
 */
public class RMTvActivity extends RMBaseActivity implements View.OnClickListener {

    private LinearLayout            mLLTv;
    private Button                  mTvAvBtn;
    private Button                  mNumBtn;
    private Button                  mOkBtn;
    private Button                  mUpBtn;
    private Button                  mDownBtn;
    private Button                  mLeftBtn;
    private Button                  mRghtBtn;
    private ImageButton             mMuteBtn;
    private ImageButton             mPwrBtn;
    private Button                  mCustomBtn;
    private Button                  mMedioBtn;
    private Button                  mChannel;
    private ImageButton             mReturnBtn;
    private Button                  mMenuBtn;
    private Button                  mHomeBtn;
    private Button                  mExitBtn;
    private BLRmButtonInfoDao       mBLRmButtonInfoDao;
    private BLRMControlBtnView      mVoiceControl  = null;
    private BLRMControlBtnView      mChannelControl   = null;
    /**
     * Read from the INTENT_CAT extra; only when it is true are entries counted and the backup tip
     * offered.
     */
    private boolean                 mIsFromHomepage;
    /**
     * Holds one int per module id: the number of home-page entries so far, or -1 once the backup
     * prompt has been answered or the backup screen opened from the menu.
     */
    private SharedPreferences       mBackUpPreferences;
    /**
     * Cached copy of this module's stored count; it is refreshed in setIntoCount and again on each
     * resume.
     */
    private int                     mIntoCount;

    private RmGradeCommonView       mRmGradeCommonView;
    /**
     * Counts successful presses since this screen opened; -1 means the rating view has already
     * been expanded and counting has stopped.
     */
    private int                     mBtnClickCount = 0;
    /**
     * Registered in onCreate and unregistered in onDestroy, so both calls must stay in those two
     * callbacks.
     */
    private ClickBtnReceiver mReceiver;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tv_layout);
        // Must be set before init, because setIntoCount and initView read and write these
        // preferences.
        mBackUpPreferences = getSharedPreferences("RmBackUpCountFile",
                Context.MODE_PRIVATE);
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
        // Read before init, which uses it to decide whether this entry is counted.
        mIsFromHomepage = getIntent().getBooleanExtra("INTENT_CAT", false);
        
        // findView must run before setListener and init, which use the view fields it fills.
        findView();
        setListener();
        init();
        // Any CLICK_BTN broadcast counts as a press towards the rating prompt, the same as a
        // successful send on this screen.
        IntentFilter filter = new IntentFilter();  
        filter.addAction("cn.com.broadlink.econtrol.plus.CLICK_BTN");  
        mReceiver =new ClickBtnReceiver(this);  
        registerReceiver(mReceiver, filter);  
    }

    /**
     * The weak reference lets the receiver reach this activity without keeping it reachable by
     * itself.
     */
    private static class ClickBtnReceiver extends BroadcastReceiver {  
        private final WeakReference<RMTvActivity> mReference;
        private ClickBtnReceiver(RMTvActivity activity) {  
            mReference = new WeakReference<RMTvActivity>(activity);
        }  

        @Override
        public void onReceive(Context context, Intent intent) {  
            mReference.get().showIrScoreTip();
        }  
    }  
    
    private void findView() {
        mLLTv = (LinearLayout) findViewById(R.id.tv_layout);
        mTvAvBtn = (Button) findViewById(R.id.btn_avtv);
        mNumBtn = (Button) findViewById(R.id.btn_num);
        mOkBtn = (Button) findViewById(R.id.btn_ok);
        mUpBtn = (Button) findViewById(R.id.btn_up);
        mDownBtn = (Button) findViewById(R.id.btn_down);
        mLeftBtn = (Button) findViewById(R.id.btn_left);
        mRghtBtn = (Button) findViewById(R.id.btn_right);
        mCustomBtn = (Button) findViewById(R.id.btn_custom);
        mMedioBtn = (Button) findViewById(R.id.btn_medio);
        mChannel = (Button) findViewById(R.id.btn_channel);
        mMenuBtn = (Button) findViewById(R.id.btn_menu);
        mHomeBtn = (Button) findViewById(R.id.btn_home);
        mExitBtn = (Button) findViewById(R.id.btn_exit);
        mMuteBtn = (ImageButton) findViewById(R.id.btn_mute);
        mPwrBtn = (ImageButton) findViewById(R.id.btn_pwr);
        mReturnBtn = (ImageButton) findViewById(R.id.btn_return);
        mChannelControl = (BLRMControlBtnView) findViewById(R.id.channel_control);
        mVoiceControl = (BLRMControlBtnView) findViewById(R.id.vol_control_view);
        mRmGradeCommonView = (RmGradeCommonView) findViewById(R.id.rm_grade_view);
    }

    private void setListener() {
        mTvAvBtn.setOnClickListener(this);
        mOkBtn.setOnClickListener(this);
        mUpBtn.setOnClickListener(this);
        mDownBtn.setOnClickListener(this);
        mLeftBtn.setOnClickListener(this);
        mRghtBtn.setOnClickListener(this);
        mExitBtn.setOnClickListener(this);
        mMuteBtn.setOnClickListener(this);
        mPwrBtn.setOnClickListener(this);
        mReturnBtn.setOnClickListener(this);
        mMenuBtn.setOnClickListener(this);
        mHomeBtn.setOnClickListener(this);
        // Opens the number pad with the same module and caller name, so that screen sends through
        // the same remote.
        mNumBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_ACTION", mComponentName);
                intent.setClass(RMTvActivity.this, RMTvNumActivity.class);
                startActivity(intent);
            }
        });
        mCustomBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // From the timer setup flow, custom buttons are refused with an alert. Otherwise
                // the module's voice_control_tip guide flag picks the tip screen while it is set,
                // and the custom screen when it is not.
                if(mComponentName != null && mComponentName.equals(RMTimerModuleSetActivity.class.getName())){
                    BLAlert.showDilog(RMTvActivity.this, null, getString(R.string.str_rm_timer_add_tv_custom), getString(R.string.str_common_sure), null, new BLDialogOnClickListener(){});
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_MODEL", mModuleInfo);
                    intent.putExtra("INTENT_ACTION", mComponentName);
                    if(AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId()+"voice_control_tip")){
                        intent.setClass(RMTvActivity.this, RmSelfDefineTipActivity.class);
                    }else{
                        intent.setClass(RMTvActivity.this, RMTvCustomActivity.class);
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
                intent.setClass(RMTvActivity.this, RMMediaActivity.class);
                startActivity(intent);
            }
        });
        mChannelControl.setOnUpClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                sendCmd("channel_up");
            }
        });
        mChannelControl.setOnDownClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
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
                    // The tag set in initView holds the channel module: this TV module itself for
                    // the new TV type, or the related set-top-box channel module. Exceptions while
                    // starting the activity are printed and the click does nothing more.
                    BLModuleInfo channelModuleInfo = (BLModuleInfo) v.getTag();
                    Intent intent = new Intent(RMTvActivity.this, RMStbChannelActivity.class);
                    intent.putExtra("INTENT_ACTION", mComponentName);
                    intent.putExtra("INTENT_MODEL", channelModuleInfo);
                    intent.putExtra("INTENT_ROOM", mRoomInfo);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        // Cancelling only hides the rating view. mBtnClickCount keeps counting, but showIrScoreTip
        // expands the view only while it is visible.
        mRmGradeCommonView.setCancelListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                mRmGradeCommonView.setVisibility(View.GONE);
            }
        });
    }
    
    /**
     * Runs once from onCreate. The lean guide always ends by calling the voice guide check, either
     * at once or after its alert is confirmed.
     */
    private void init(){
        showLeanGuide();
        queryIrScoreStatus();
        if(mIsFromHomepage){
            setIntoCount();
        }
    }
    
    private void showLeanGuide(){
        // If the module's _leanHint flag is set and some TV function lacks codes, an alert is
        // shown, and the flag is closed only from its positive button. If every function is
        // learned, the flag is closed without any alert.
        if(AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId()+"_leanHint")){
            if(!allBtnLeanSuccess()){
                BLAlert.showDilog(RMTvActivity.this, null, getString(R.string.str_all_btn_unlean_hint),
                        getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {
                            
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId()+"_leanHint");
                                showVoiceGuideIfNeed();
                            }
                        });
            }else{
                AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId()+"_leanHint");
                showVoiceGuideIfNeed();
            }
        }else{
            showVoiceGuideIfNeed();
        }
    }
    
    private void showVoiceGuideIfNeed(){
        // The voice guide appears only on the plain remote screen, with no calling component, and
        // only once per module, because its flag is closed right after it is shown.
        if(mComponentName == null && AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId()+"_voiceHint")){
            showVoiceGuide();
            AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId()+"_voiceHint");
        }
    }
    
    /**
     * Returns false at the first TV_FUNCTION entry that has no stored codes, and true if every
     * entry has codes. On SQLException the loop ends and true is returned.
     */
    private boolean allBtnLeanSuccess(){
        try{
            BLRmButtonInfoDao btnInfoDao = new BLRmButtonInfoDao(getHelper());
            for(String function:BLRMConstants.TV_FUNCTION){
                List<BLRmButtonCodeInfo> btnCodeInfos = btnInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), function);
                if(btnCodeInfos != null && !btnCodeInfos.isEmpty()){
                    continue;
                }else{
                    return false;
                }
            }
        }catch(SQLException e){
            e.printStackTrace();
        }
        return true;
    }

    private void queryIrScoreStatus(){
        // Only remotes whose codes came from a user-shared source are scored, and only when the
        // screen is not opened from another flow. If the task reports no existing score for the
        // irid, the rating view is shown for that id; otherwise it is hidden.
        if(isFromUserBrand() && mComponentName == null){
            new RmQueryIrScoreTask(this, new RmQueryIrScoreTask.OnQueryIrScoreListener() {
                
                @Override
                public void onQuerySuccess(boolean isExistScore) {
                    if(!isExistScore){
                        mRmGradeCommonView.setIrid(getIrId());
                        mRmGradeCommonView.setVisibility(View.VISIBLE);
                    }else{
                        mRmGradeCommonView.setVisibility(View.GONE);
                    }
                }
            }).execute(getIrId());
        }        
    }
    
    /**
     * Parses the module's extend JSON and returns true only when its irsource field equals
     * "UserShared". A null extend, an unparsed object or a missing field gives false.
     */
    private boolean isFromUserBrand(){
        String extend = mModuleInfo.getExtend();
        if(extend != null){
            JSONObject extendJsonObject = JSONObject.parseObject(extend);
            if(extendJsonObject != null){
                String irSource = extendJsonObject.getString("irsource");
                if(irSource != null && irSource.equals("UserShared")){
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * With the rating view visible, the fifth successful press raises the count from 4 to 5,
     * expands the view and sets the count to -1, so later presses return at once. While the view
     * is hidden the count still grows, so the next press made while it is visible expands it.
     */
    public void showIrScoreTip(){
        if(isFromUserBrand()){
            if(mBtnClickCount == -1){
                return;
            }else{
                mBtnClickCount += 1;
                if(mBtnClickCount>= 5 && mRmGradeCommonView.getVisibility() == View.VISIBLE){
                    mRmGradeCommonView.showOpenView();
                    mBtnClickCount = -1;
                }
            }
        }
    }
    
    /**
     * fastjson's getLongValue yields 0 when irid is absent, so the result is then "0" rather than
     * null. Null is returned only when extend is null or does not parse to an object.
     */
    private String getIrId(){
        String extend = mModuleInfo.getExtend();
        if(extend != null){
            JSONObject extendJsonObject = JSONObject.parseObject(extend);
            if(extendJsonObject != null){
                long irId = extendJsonObject.getLongValue("irid");
                return irId+"";
            }
        }
        return null;
    }
    
    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }
    
    private void toBackUp(){
        // Opening the backup screen also writes -1 for the module, so the automatic backup tip in
        // showBackUpTip is not offered again. If no button has a learned code, an alert is shown
        // instead.
        if(isHasButtonLearned()){
            SharedPreferences.Editor editor = mBackUpPreferences.edit();
            editor.putInt(mModuleInfo.getModuleId(), -1);
            editor.commit();
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.setClass(RMTvActivity.this, RmBackUpActivity.class);
            startActivity(intent);
        }else{
            showStudyHintAlet();
        }
    }

    @Override
    protected void toStudyIRCode(String function) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        // The direction keys and OK are studied together as the DIR_FUNCUIN set: "left" passes
        // that whole array, while "mute" passes {"mute"}. A null function, which comes from the
        // first menu item, opens the full edit screen instead.
        if(function != null){
            String[] functions;
            if(function.equals("up") || function.equals("down") || function.equals("left")
                    || function.equals("right") || function.equals("ok")){
                functions = BLRMConstants.DIR_FUNCUIN;
            }else{
                functions = new String[]{function};
            }
            intent.putExtra("INTENT_ARRAY", functions);
            intent.setClass(RMTvActivity.this, RMBtnStduyGuideActivity.class);
        }else{
            intent.setClass(RMTvActivity.this, RMTvEditActivity.class);
        }
        startActivity(intent);
    }
    
    /**
     * Runs on every resume, so tags, tints and the backup tip reflect changes made on screens
     * opened from here.
     */
    private void initView(){
        // For the new TV type, the channel list belongs to this module. Other TV modules look up a
        // related set-top-box channel module and hide the channel button when there is none.
        if (mModuleInfo.getType() == BLModuleType.RM_NEW_TV) {
            mChannel.setTag(mModuleInfo);
        } else {
            try {
                ModuleRelationInfoDao moduleRelationInfoDao = new ModuleRelationInfoDao(getHelper());
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                ModuleRelationInfo moduleRelationInfo = moduleRelationInfoDao.queryStbChannelModule(mModuleInfo.getModuleId());
                if(moduleRelationInfo == null){
                    mChannel.setVisibility(View.GONE);
                }else{
                    BLModuleInfo channelModuleInfo = moduleInfoDao.queryForId(moduleRelationInfo.getModuleId());
                    // When the related module is missing, the button is hidden and its tag is set
                    // to null.
                    if(channelModuleInfo == null){
                        mChannel.setVisibility(View.GONE);
                    }
                    mChannel.setTag(channelModuleInfo);
                }
            } catch(SQLException e){
                e.printStackTrace();
            }
        }
        // setButtonAlpha queries codes for every child view. Posting it runs it on the main looper
        // after initView returns, about 10 ms later.
        new Handler().postDelayed(new Runnable() {
            
            @Override
            public void run() {
                setButtonAlpha();
            }
        }, 10);
        // This runs on every onResume, so mIntoCount is read again from the stored count, and a
        // -1 written by the backup tip or the backup menu is seen here.
        mIntoCount = mBackUpPreferences.getInt(mModuleInfo.getModuleId(), mIntoCount);
        // Example: on the fifth entry from the home page, setIntoCount stores 5, the read above
        // sees 5, and showBackUpTip then checks the irid and the learned buttons.
        if(mIsFromHomepage && mIntoCount >= 5 && mComponentName == null){
            showBackUpTip();
        }
    }
    
    @Override
    protected BLDeviceInfo provideDevInfo() {
        return mDeviceInfo;
    }
    
    /**
     * The order matters: onMoreMenuItemClick maps positions 0 to 3 to these four entries.
     */
    @Override
    protected String[] titleMenu() {
        return new String[] { getString(R.string.str_devices_remote_correction),
                getString(R.string.str_appliances_more_timing),
                getString(R.string.str_more_bakcup_code),
                getString(R.string.str_common_properties)
        };
    }

    @Override
    protected void onMoreMenuItemClick(int position) {
        // Position 0, remote correction, opens the edit screen through toStudyIRCode(null). Any
        // position above 2 opens the properties screen.
        if(position == 0){
            toStudyIRCode(null);
        }else if(position == 1){
            toTimeListActivity();
        }else if(position == 2){
            toBackUp();
        }else{
            toAttributeActivity();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The tags and tints are rebuilt after the base onResume has run.
        initView();
    }

    @Override
    public void onClick(View v) {
        // Each button given this listener carries its infrared function name as a String tag; a
        // null or empty tag sends nothing.
        String function = (String) v.getTag();
        if(!TextUtils.isEmpty(function)){
            sendCmd(function);
        }
    }
    private void setButtonAlpha() {
        // Walks every descendant of the TV layout. Views tagged with a function are shaded by
        // whether codes exist for it, and "num" and "media" turn dark only when every function in
        // their group is learned.
        List<View> childViews = BLCommonUtils.getAllChildViews(mLLTv);
        for (View childView : childViews) {
            if(childView.getTag() instanceof String){
                String function = (String) childView.getTag();
                if(!TextUtils.isEmpty(function)){
                    if(function.equals("num")){
                        if(isAllButtonStudy(BLRMConstants.NUM_FUNCTION)){
                            ((Button) childView).setTextColor(getResources().getColor(R.color.bl_black_color));
                        }else{
                            ((Button) childView).setTextColor(getResources().getColor(R.color.button_unlearn_text));
                        }
                    }else if(function.equals("media")){
                        if(isAllButtonStudy(BLRMConstants.MEDIA_FUNCTION)){
                            ((Button) childView).setTextColor(getResources().getColor(R.color.bl_black_color));
                        }else{
                            ((Button) childView).setTextColor(getResources().getColor(R.color.button_unlearn_text));
                        }
                    }else if(childView instanceof ImageButton){
                        setImageBtnAplha(function, (ImageButton) childView);
                    }else if(childView instanceof TrapezoidImageButton) {
                        setTrapezoidBtnAlpha(function, (TrapezoidImageButton) childView);
                    }else if(childView instanceof Button){
                        // A plain Button turns black when its function has at least one code, and
                        // takes the unlearn text colour otherwise.
                        List<BLRmButtonCodeInfo> btnList = queryCodeList(function);
                        if(btnList == null || btnList.isEmpty()){
                            ((Button) childView).setTextColor(getResources().getColor(R.color.button_unlearn_text));
                        }else{
                            ((Button) childView).setTextColor(getResources().getColor(R.color.bl_black_color));
                        }
                    }
                }
            }else if(childView instanceof BLRMControlBtnView){
                // Only views whose tag is not a String reach this branch; a control view is shaded
                // through its up and down halves.
                setControlBtnAlpha((BLRMControlBtnView) childView);
            }
        }
    }   
    /**
     * No tip is shown when extend has a non-zero irid, or when no button has a code. Both dialog
     * buttons write -1, so the tip appears at most once per module; the positive button also opens
     * the backup screen.
     */
    private void showBackUpTip(){
        String extend = mModuleInfo.getExtend();
        if(extend != null){
            JSONObject extendJsonObject = JSONObject.parseObject(extend);
            if(null!=extendJsonObject){
                long irId = extendJsonObject.getLongValue("irid");
                if(irId != 0){
                    return;
                }
            }
        }
        if(!isHasButtonLearned()){
            return;
        }
        BLAlert.showDilog(this, null, getString(R.string.str_backup_tip), getString(R.string.str_goto_backup), getString(R.string.str_common_cancel), new BLAlert.DialogOnClickListener() {
            
            @Override
            public void onPositiveClick() {
                SharedPreferences.Editor editor = mBackUpPreferences.edit();
                editor.putInt(mModuleInfo.getModuleId(), -1);
                editor.commit();
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODEL", mModuleInfo);
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.setClass(RMTvActivity.this, RmBackUpActivity.class);
                startActivity(intent);
            }
            
            @Override
            public void onNegativeClick() {
                SharedPreferences.Editor editor = mBackUpPreferences.edit();
                editor.putInt(mModuleInfo.getModuleId(), -1);
                editor.commit();
            }
        });
    }
    /**
     * Reads the stored count, or 0 if there is none. A value of -1 means the prompt is finished
     * and leaves the count unchanged; otherwise the count is increased and committed, so 4 becomes
     * 5.
     */
    private void setIntoCount(){
        mIntoCount = mBackUpPreferences.getInt(mModuleInfo.getModuleId(), 0);
        if(mIntoCount == -1){
            return;
        }
        mIntoCount += 1;
        SharedPreferences.Editor editor = mBackUpPreferences.edit();
        editor.putInt(mModuleInfo.getModuleId(), mIntoCount);
        editor.commit();
    }
    /**
     * Only mute, power and back get new icons: a learned function gets the normal icon and an
     * unlearned one gets the unlearn variant. Any other function is left unchanged.
     */
    private void setImageBtnAplha(String function, ImageButton imageButton){
        List<BLRmButtonCodeInfo> btnList = queryCodeList(function);
        if(btnList != null && !btnList.isEmpty()){
            if(function.equals("mute")){
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_mute));
            }else if(function.equals("power")){
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_power));
            }else if(function.equals("back")){
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_return));
            }
        }else{
            if(function.equals("mute")){
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_mute_unlearn));
            }else if(function.equals("power")){
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_power_unlearn));
            }else if(function.equals("back")){
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_return_unlearn));
            }
        }
    }
    
    /**
     * Applies the same learned-or-unlearn rule to the OK and four direction keys by swapping the
     * background resource. Any other function is left unchanged.
     */
    private void setTrapezoidBtnAlpha(String function, TrapezoidImageButton trapezoidBtn){
        List<BLRmButtonCodeInfo> btnList = queryCodeList(function);
        if(btnList != null && !btnList.isEmpty()){
            if(function.equals("ok")){
                trapezoidBtn.setBackgroundResource(R.drawable.rm_ok_selector);
            }else if(function.equals("left")){
                trapezoidBtn.setBackgroundResource(R.drawable.rm_left_selector);
            }else if(function.equals("right")){
                trapezoidBtn.setBackgroundResource(R.drawable.rm_right_selector);
            }else if(function.equals("up")){
                trapezoidBtn.setBackgroundResource(R.drawable.rm_up_selector);
            }else if(function.equals("down")){
                trapezoidBtn.setBackgroundResource(R.drawable.rm_down_selector);
            }
        }else{
            if(function.equals("ok")){
                trapezoidBtn.setBackgroundResource(R.drawable.btn_ok_unlearn);
            }else if(function.equals("left")){
                trapezoidBtn.setBackgroundResource(R.drawable.btn_left_unlearn);
            }else if(function.equals("right")){
                trapezoidBtn.setBackgroundResource(R.drawable.btn_right_unlearn);
            }else if(function.equals("up")){
                trapezoidBtn.setBackgroundResource(R.drawable.btn_up_unlearn);
            }else if(function.equals("down")){
                trapezoidBtn.setBackgroundResource(R.drawable.btn_down_unlearn);
            }
        }
    }
    
    /**
     * The function names come from the tags of the control's up and down images, so one method
     * serves both the volume and the channel controls.
     */
    private void setControlBtnAlpha(BLRMControlBtnView btnView){
        ImageView upImageView = btnView.getUpButton();
        ImageView downImageView = btnView.getDownButton();
        String function = (String) upImageView.getTag();
        List<BLRmButtonCodeInfo> btnList = queryCodeList(function);
        if(btnList != null && !btnList.isEmpty()){
            if(function.equals("volume_up")){
                upImageView.setImageDrawable(getResources().getDrawable(R.drawable.wind_up));
            }else if(function.equals("channel_up")){
                upImageView.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_wind_up));
            }
        }else{
            if(function.equals("volume_up")){
                upImageView.setImageDrawable(getResources().getDrawable(R.drawable.wind_up_unlearn));
            }else if(function.equals("channel_up")){
                upImageView.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_wind_up_unlearn));
            }
        }
        function = (String) downImageView.getTag();
        btnList = queryCodeList(function);
        if(btnList != null && !btnList.isEmpty()){
            if(function.equals("volume_down")){
                downImageView.setImageDrawable(getResources().getDrawable(R.drawable.wind_down));
            }else if(function.equals("channel_down")){
                downImageView.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_wind_down));
            }
        }else{
            if(function.equals("volume_down")){
                downImageView.setImageDrawable(getResources().getDrawable(R.drawable.wind_down_unlearn));
            }else if(function.equals("channel_down")){
                downImageView.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_wind_down_unlearn));
            }
        }
        
    }
    
    /**
     * Returns true only if each function has at least one code; an empty array gives true.
     */
    private boolean isAllButtonStudy(String[] functions){
        for (String function : functions) {
            List<BLRmButtonCodeInfo> btnList = queryCodeList(function);
            if(btnList == null || btnList.isEmpty()){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Only a send that sendIRCode reports as successful counts towards the rating prompt.
     */
    private void sendCmd(String cmd){
        boolean isSendSuccess = sendIRCode(cmd);
        if(isSendSuccess){
            showIrScoreTip();
        }
    }
    
    private void showStudyHintAlet() {
        BLAlert.showDilog(RMTvActivity.this, null, getString(R.string.str_no_button_study_tip), getString(R.string.str_common_sure), null, null);
    }
    
    /**
     * Returns true as soon as any stored button of the module has a code. No buttons, no codes or
     * an SQLException give false.
     */
    private boolean isHasButtonLearned(){
        try{
            BLRmButtonInfoDao rmTvButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            List<BLRmButtonInfo> btnInfos = rmTvButtonInfoDao.queryBtnlist(mModuleInfo.getModuleId());
            if(btnInfos != null && btnInfos.size() > 0){
                for(BLRmButtonInfo btnInfo:btnInfos){
                    List<BLRmButtonCodeInfo> codeInfos = queryCodeList(btnInfo.getFunction());
                    if(codeInfos != null && codeInfos.size() > 0){
                        return true;
                    }
                }
            }
        }catch(SQLException e){
            e.printStackTrace();
        }
        return false;
    }
}
