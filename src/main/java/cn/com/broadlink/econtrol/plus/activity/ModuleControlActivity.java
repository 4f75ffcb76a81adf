/*
 * Shows one home module as a pop-up. The module's icon grows from the spot and size the caller
 * passed in to the centre of a fixed-size window, and then a circular menu of the module's stored
 * actions appears around it. Tapping a menu item branches on the module type. Scene modules either
 * run the chosen scene action on every device linked to the module, or fetch the scene detail from
 * the server and open the scene editor. Every other type either opens the plug screen, opens one
 * of the alert shortcut screens, or toggles power on its device. While the activity is resumed, a
 * timer polls the switch state every three seconds to update the icon, unless a toggle is in
 * progress. Tapping the background or pressing back plays the animation in reverse and then
 * finishes the activity.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertShortcutSetCycleActivity;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertShortcutSetDelayActivity;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertShortcutSetRandActivity;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertShortcutSetRepeatActivity;
import cn.com.broadlink.econtrol.plus.activity.alert.AlertShortcutSetTimerActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddModuleSceneActivity;
import cn.com.broadlink.econtrol.plus.activity.sp.SpMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLEcontrolDeviceControlImpl;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleStatusUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.broadlink.econtrol.plus.common.app.BLRateAndFeedbackUnit;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLActionType;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLActionsInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLCloudAcInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLActionsInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpGetAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.GetScenModuleInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.SceneActionItfInfo;
import cn.com.broadlink.econtrol.plus.http.data.SceneDetailInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.CircleMenuLayout;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ModuleControlActivity extends BaseActivity {
    
    /**
     * Circular menu that holds one view per shown action, after a leading "add more" item;
     * initView clears and rebuilds it.
     */
    private CircleMenuLayout mMenuLayout;
    /**
     * Starting position of the icon, read from the INTENT_CROP_X and INTENT_CROP_Y extras (default
     * 0). It is the icon's first margin and the origin of the move to the window centre.
     */
    private int mLocationX;
    private int mLocationY;
    /**
     * Starting icon size from the INTENT_WIDTH and INTENT_HEIGH extras; it is also the divisor of
     * the scale factors in transformIn.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Size the layout gives the icon, measured in the first pre-draw before transformIn overwrites
     * the layout params; the enter animation scales up to this size.
     */
    private int mTarWidth;
    private int mTarHeight;
    
    private BLModuleInfo     mBlModuleInfo;
    private ImageView        mBodyLayout;
    private ImageView        mModuleImageView;
    
    /**
     * Last known module status. It starts from the INTENT_TASK extra and is replaced by every poll
     * and every successful toggle; SwtichControlTask reads its value to choose the next power
     * state.
     */
    private BLModuleStatusInfo mBLModuleStatusInfo;
    /**
     * Non-null only while polling runs; it is created in onResume and cancelled and cleared in
     * onPause.
     */
    private Timer              mSwitchStateTimer;
    /**
     * Device looked up from the cache once the enter animation ends. It stays null before that, or
     * when the module has no did, and the poll and the toggle do nothing useful while it is null.
     */
    private BLDeviceInfo       mDeviceInfo;
    private BLRoomInfo         mBlRoomInfo;
    
    /**
     * True while a toggle task runs. The timer skips its poll, refreshModuleStateImage leaves the
     * icon alone, and a second switch tap is ignored, so a stale poll cannot overwrite the result
     * of the toggle.
     */
    private boolean mInSwitchControl = false;
    private BLModuleStatusUtils mBlModuleStatusUtils;
    private BLImageLoaderUtils  mBlImageLoaderUtils;
    /**
     * Zero from KitKat on and BLSettings.STATUS_HEIGHT before it. It is taken off the icon's top
     * margin and added to the window height when the vertical centre is worked out.
     */
    private int                 mStatusHeight;
    /**
     * Dialog of the toggle task, kept in a field so onDestroy can dismiss it if the activity
     * closes while the task runs.
     */
    private BLProgressDialog    mProgressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_control_layout);
        // The status bar offset only applies below KitKat.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            mStatusHeight = 0;
        }else {
            mStatusHeight = BLSettings.STATUS_HEIGHT;
        }
        mBLModuleStatusInfo = (BLModuleStatusInfo) getIntent().getSerializableExtra("INTENT_TASK");
        mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mBlModuleStatusUtils = BLModuleStatusUtils.getInstance();
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        mBlRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mLocationX = getIntent()
            .getIntExtra("INTENT_CROP_X", 0);
        mLocationY = getIntent()
            .getIntExtra("INTENT_CROP_Y", 0);
        mWidth = getIntent().getIntExtra("INTENT_WIDTH", 0);
        mHeight = getIntent().getIntExtra("INTENT_HEIGH", 0);
        findView();
        setListener();
        // Icon bitmap bytes from the caller; when they are absent, the default module icon is
        // shown during the animation instead.
        byte[] imageByte = getIntent().getByteArrayExtra("INTENT_ICON");
        if(imageByte == null){
            mModuleImageView.setImageResource(R.drawable.default_module_icon);
        }else{
            mModuleImageView.setImageBitmap(BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length));
        }
        
        // The window is sized to BLSettings.P_WIDTH by P_HEIGHT, the same values transformIn uses
        // to find the centre. A dimAmount of 0 removes any dimming behind the window.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = BLSettings.P_HEIGHT;
        params.width = BLSettings.P_WIDTH;
        params.dimAmount = 0f;
        getWindow().setAttributes(params);
    }
    
    private void findView(){
        mBodyLayout = (ImageView) findViewById(R.id.body_layout);
        mModuleImageView = (ImageView) findViewById(R.id.module_icon_view);
        mMenuLayout = (CircleMenuLayout) findViewById(R.id.menu_layout);
    }
    
    private void setListener(){
        // A tap on the background collapses the menu and closes the activity through the reverse
        // animation.
        mBodyLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                BLAppStatsticUtils.setEventOnClick("module_collapse");
                transformOut();
            }
        });
        // The icon's target size is known only after layout, so the enter animation starts from
        // the first pre-draw. The listener removes itself first, which keeps transformIn from
        // running again on later frames, and it returns true so the frame still draws.
        mModuleImageView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    
                    @Override
                    public boolean onPreDraw () {
                        mModuleImageView.getViewTreeObserver()
                            .removeOnPreDrawListener(this);
                        mTarWidth = mModuleImageView.getWidth();
                        mTarHeight = mModuleImageView.getHeight();
                        transformIn();
                        return true;
                    }
                });
    }
    
    /**
     * Rebuilds the menu from the actions stored as shown for this module. It runs after the enter
     * animation and again when the plug screen returns a module with a different icon path. If the
     * query throws, the menu stays empty because it was already cleared.
     */
    private void initView(){
        if(mBlModuleInfo != null){
            mMenuLayout.removeAllViews();
            try {
                BLActionsInfoDao modleBaseDao = new BLActionsInfoDao(getHelper());
                List<BLActionsInfo> actionsList = modleBaseDao.queryActionsShowByModule(mBlModuleInfo.getModuleId());
                // One extra pass adds the "add more" item. For example, 3 stored actions give 4
                // views: index 0 is "add more" and indexes 1 to 3 map to actionsList 0 to 2.
                for (int i = 0; i < actionsList.size() + 1; i++) {
                    View v = getLayoutInflater().inflate(R.layout.module_menu_item_layout, null);
                    ImageView iconView = (ImageView) v.findViewById(R.id.menu_icon_view);
                    TextView textView = (TextView) v.findViewById(R.id.menu_name_view);
                    if(i == 0){
                        // A null tag marks "add more"; the click handler passes the tag to
                        // switchActioon, where null means open the full screen instead of running
                        // an action.
                        v.setTag(null);
                        textView.setText(R.string.str_add_more);
                        iconView.setImageResource(R.drawable.icon_action_more);
                    }else{
                        v.setTag(actionsList.get(i-1));
                        textView.setText(actionsList.get(i-1).getActionName());
                        mBlImageLoaderUtils.displayImage(actionsList.get(i-1).getIconPath(), iconView, null);
                    }
                    v.setOnClickListener(new OnSingleClickListener() {
                        
                        @Override
                        public void doOnClick(View v) {
                            switchActioon((BLActionsInfo) v.getTag());
                        }
                    });
                    mMenuLayout.addView(v);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Puts the icon at the caller's rectangle and animates it over 150 ms to the target size at
     * the window centre. The scale acts around the view's centre, so moving that centre is enough.
     * For example, mLocationX 100, mWidth 200, mTarWidth 400 and P_WIDTH 1080 give scaleX 2 and
     * translationX 540 - (100 + 100) = 340.
     */
    private void transformIn(){
        FrameLayout.LayoutParams pparams = (FrameLayout.LayoutParams) mModuleImageView.getLayoutParams();
        pparams.width = mWidth;
        pparams.height = mHeight;
        // The caller's Y is shifted by mStatusHeight, which is zero from KitKat on; the same value
        // is added back to the window height when the vertical translation is computed.
        pparams.topMargin = mLocationY - mStatusHeight;
        pparams.leftMargin = mLocationX;
        mModuleImageView.setLayoutParams(pparams);
        ViewPropertyAnimator
            .animate(mModuleImageView)
            .setDuration(150)
            .scaleX((float) mTarWidth / mWidth)
            .scaleY((float) mTarHeight / mHeight)
            .translationX(
                    BLSettings.P_WIDTH / 2 - (mLocationX + mWidth / 2))
            .translationY(
                    (BLSettings.P_HEIGHT + mStatusHeight) / 2 - (mLocationY + mHeight / 2))
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd (Animator animation) {
                    super.onAnimationEnd(animation);
                    queryModeDevice();
                    ViewHelper.setAlpha(mMenuLayout, 0.0f);
                    ViewHelper.setScaleX(mMenuLayout, 0.0f);
                    ViewHelper.setScaleY(mMenuLayout, 0.0f);
                    initView();
                    ViewPropertyAnimator.animate(mMenuLayout).setDuration(100).alpha(1).scaleX(1.0f).scaleY(1.0f)
                            .setListener(null);
                }
            });
        // The background fades in over the same 150 ms as the icon moves.
        ViewHelper.setAlpha(mBodyLayout, 0.0f);
        mBodyLayout.setBackgroundColor(getResources().getColor(R.color.module_layout_bg));
        ViewPropertyAnimator.animate(mBodyLayout).setDuration(150).alpha(1.0f);
    }
    
    /**
     * Reverses transformIn in two chained steps. The menu shrinks and fades over 100 ms; then the
     * background is hidden at once and the icon returns to scale 1 and zero translation, back over
     * the caller's rectangle, and only when that ends does finish() run.
     */
    private void transformOut(){
        mMenuLayout.setClickable(false);
        ViewPropertyAnimator.animate(mMenuLayout).setDuration(100).alpha(0.0f).scaleX(0.0f).scaleY(0.0f)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd (Animator animation) {
                    super.onAnimationEnd(animation);
                    mBodyLayout.setAlpha(0);
                    ViewPropertyAnimator.animate(mModuleImageView).setDuration(150).scaleX(1f).scaleY(1f)
                        .translationX(0).translationY(0).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd (Animator animation) {
                                super.onAnimationEnd(animation);
                                finish();
                            }
                        });
                }
            });
    }
    
    /**
     * A null info means the "add more" item. Only SCENE modules take the scene path; SP and every
     * other type go to controlModuleSP.
     */
    private void switchActioon(BLActionsInfo info){
        switch (mBlModuleInfo.getType()) {
            case BLModuleType.SCENE:
                controlModuleScene(info);
                break;
            case BLModuleType.SP:
                controlModuleSP(info);
                break;
            default:
                controlModuleSP(info);
                break;
        }
    }
    
    /**
     * Both branches log an analytics event with the module id, and a tapped action also logs its
     * action type. The null branch fetches the scene detail and opens the editor; an action runs
     * ControlSceneTask with that action.
     */
    private void controlModuleScene(BLActionsInfo info){
        if(info == null){
            Map<String, String> values = new HashMap<String, String>();
            values.put("moduleId", mBlModuleInfo.getModuleId());
            BLAppStatsticUtils.setEventOnClick("module_more", values);
            new QuerySceneModuleInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }else{
            Map<String, String> values = new HashMap<String, String>();
            values.put("moduleId", mBlModuleInfo.getModuleId());
            values.put("actionId", String.valueOf(info.getActionType()));
            BLAppStatsticUtils.setEventOnClick("module_shortcut", values);
            new ControlSceneTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, info);
        }
    }
    
    /**
     * The intent carries the device and the module to whichever screen is opened; the device may
     * be null if the module has no did. The null branch opens the plug screen with request code 5,
     * which onActivityResult checks, and then calls back().
     */
    private void controlModuleSP(BLActionsInfo info){
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_MODEL", mBlModuleInfo);
        if(info == null){
            Map<String, String> values = new HashMap<String, String>();
            values.put("moduleId", mBlModuleInfo.getModuleId());
            BLAppStatsticUtils.setEventOnClick("module_more", values);
            intent.setClass(this, SpMainActivity.class);
            startActivityForResult(intent, 5);
            back();
            return;
        }
        
        Map<String, String> values = new HashMap<String, String>();
        values.put("moduleId", mBlModuleInfo.getModuleId());
        values.put("actionId", String.valueOf(info.getActionType()));
        BLAppStatsticUtils.setEventOnClick("module_shortcut", values);
        // A switch action starts a toggle only when none is running. The five alert types open
        // their matching alert screen with the same extras. Any other type only logs the analytics
        // event.
        switch (info.getActionType()) {
            case BLActionType.ACTION_SWITCH:
                if(!mInSwitchControl){
                    new SwtichControlTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
                break;
            case BLActionType.ACTION_DELEAY:
                intent.setClass(this, AlertShortcutSetDelayActivity.class);
                startActivity(intent);
                break;
            case BLActionType.ACTION_TIMER:
                intent.setClass(this, AlertShortcutSetTimerActivity.class);
                startActivity(intent);
                break;
            case BLActionType.ACTION_REPEAT:
                intent.setClass(this, AlertShortcutSetRepeatActivity.class);
                startActivity(intent);
                break;
            case BLActionType.ACTION_RAND:
                intent.setClass(this, AlertShortcutSetRandActivity.class);
                startActivity(intent);
                break;
            case BLActionType.ACTION_CYCLE:
                intent.setClass(this, AlertShortcutSetCycleActivity.class);
                startActivity(intent);
                break;
            
            default:
                break;
        }
    }
    
    @Override
    public void onBackPressed () {
        transformOut();
    }
    
    /**
     * Looks the device up in the cache by the module's did and skips the lookup when the did is
     * empty. A cached device whose time difference is 0 starts BLQueryDeviceTimeDiffTask with
     * execute(), not with the shared executor the other tasks use.
     */
    private void queryModeDevice(){
        if(!TextUtils.isEmpty(mBlModuleInfo.getDid())){
            mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mBlModuleInfo
                    .getDid());
            if(mDeviceInfo != null && mDeviceInfo.getTimeDiff() == 0){
                new BLQueryDeviceTimeDiffTask().execute(mDeviceInfo);
            }
        }
    }
    
    @Override
    protected void onPause () {
        super.onPause();
        // When closing, the system exit transition is turned off, because transformOut has already
        // animated the icon back.
        if(isFinishing()){
            overridePendingTransition(0, 0);
        }
        stopQueryStatusTimer();
    }
    
    @Override
    protected void onResume () {
        super.onResume();
        // onResume runs before the enter animation ends, so the first polls find mDeviceInfo null
        // and do nothing until queryModeDevice sets it.
        if(mBlModuleInfo.isNeedShowState()){
            startQueryStateTimer();
        }
    }
    
    @Override
    protected void onDestroy () {
        super.onDestroy();
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }
    
    /**
     * Polls at once and then every 3000 ms on the timer's own thread; the null check keeps a
     * second resume from starting a second timer.
     */
    private void startQueryStateTimer(){
        if(mSwitchStateTimer == null){
            mSwitchStateTimer = new Timer();
            mSwitchStateTimer.schedule(new TimerTask() {
                
                @Override
                public void run () {
                    if(!mInSwitchControl){
                        queryDeviceSwitchState();
                    }
                }
            }, 0, 3 * 1000);
        }
    }
    
    private void stopQueryStatusTimer(){
        if(mSwitchStateTimer != null){
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // onResume makes a new one.
            mSwitchStateTimer.cancel();
            mSwitchStateTimer = null;
        }
    }
    
    /**
     * Runs on the timer thread: the status value is read synchronously and mapped to a status
     * record, and only the icon update is posted to the UI thread.
     */
    private void queryDeviceSwitchState(){
        if(mDeviceInfo != null && mBlModuleInfo != null){
            BLModuleStatusInfo status = mBlModuleStatusUtils.queryStatusInfo(getHelper(), mBlModuleInfo,
                    mBlModuleStatusUtils.queryModuleStatuValueSync(mBlModuleInfo));
            if(status != null){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        refreshModuleStateImage(status);
                    }
                });
            }
        }
    }
    
    /**
     * The status is always stored, but the icon changes only for SP modules while no toggle runs;
     * an empty icon path keeps the current image.
     */
    private void refreshModuleStateImage(BLModuleStatusInfo bLModuleStatusInfo){
        mBLModuleStatusInfo = bLModuleStatusInfo;
        if(mBLModuleStatusInfo != null && !mInSwitchControl && mBlModuleInfo.getType() == BLModuleType.SP){
            String iconPath = mBLModuleStatusInfo.getIconPath();
            if(!TextUtils.isEmpty(iconPath)){

                mBlImageLoaderUtils.displayImage(iconPath, mModuleImageView, null);
            }
        }
    }
    
    private class QuerySpStatusTask extends AsyncTask<Void, Void, BLStdControlResult>{
        BLProgressDialog blProgressDialog;
        
        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            mInSwitchControl = true;
            blProgressDialog = BLProgressDialog.createDialog(ModuleControlActivity.this, R.string.str_common_loading);
            blProgressDialog.show();
        }
        
        @Override
        protected BLStdControlResult doInBackground (Void... params) {
            BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("pwr");
            return BLEcontrolDeviceControlImpl.spControl(mDeviceInfo.getDid(), param);
        }
        
        @Override
        protected void onPostExecute (BLStdControlResult result) {
            super.onPostExecute(result);
            if(ModuleControlActivity.this.isFinishing()){
                return;
            }
            mInSwitchControl = false;
            blProgressDialog.dismiss();
            if(result == null){
                BLCommonUtils.toastShow(ModuleControlActivity.this, R.string.str_err_network);
            }else if(!result.succeed()){
                BLCommonUtils.toastShow(ModuleControlActivity.this, BLNetworkErrorMsgUtils.codeMessage(
                        ModuleControlActivity.this, result.getStatus()));
            }else{
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_MODEL", mBlModuleInfo);
                intent.setClass(ModuleControlActivity.this, SpMainActivity.class);
                startActivityForResult(intent, 5);
                back();
            }
        }
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the plug screen (request code 5) matters. The module is
        // replaced and the menu rebuilt only when the icon path changed.
        if(resultCode == RESULT_OK){
            if(requestCode == 5){
                BLModuleInfo moduleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODEL");
                if(!moduleInfo.getIconPath().equals(mBlModuleInfo.getIconPath())){
                    mBlModuleInfo = moduleInfo;
                    initView();
                }
            }
        }
    }
    
    /**
     * Toggles the plug's power on the shared executor and shows mProgressDialog. mInSwitchControl
     * stays set from onPreExecute until the result is handled, which pauses polling and blocks a
     * second toggle.
     */
    private class SwtichControlTask extends AsyncTask<Void, Void, BLStdControlResult>{
        
        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            mInSwitchControl = true;
            mProgressDialog = BLProgressDialog.createDialog(ModuleControlActivity.this,
                    R.string.str_common_performing);
            mProgressDialog.show();
        }
        
        @Override
        protected BLStdControlResult doInBackground (Void... params) {
            if(mDeviceInfo == null){
                return null;
            }
            // A last known value of 1 sends 0 and anything else sends 1. So a missing status, as
            // before the first poll, turns the device on.
            BLStdControlParam param = BLDevCtrDataUtils.pwrSet(mBLModuleStatusInfo != null
                    && mBLModuleStatusInfo.getValue() == 1 ? 0 : 1);
            return BLEcontrolDeviceControlImpl.spControl(mDeviceInfo.getDid(), param);
        }
        
        @Override
        protected void onPostExecute (BLStdControlResult result) {
            super.onPostExecute(result);
            // When finishing, onDestroy dismisses the dialog.
            if(ModuleControlActivity.this.isFinishing()){
                return;
            }
            mInSwitchControl = false;
            mProgressDialog.dismiss();
            // A null result covers both a missing device and a failed call, and both show the
            // network error toast.
            if(result == null){
                BLCommonUtils.toastShow(ModuleControlActivity.this, R.string.str_err_network);
            }else if(!result.succeed()){
                BLCommonUtils.toastShow(ModuleControlActivity.this, BLNetworkErrorMsgUtils.codeMessage(
                        ModuleControlActivity.this, result.getStatus()));
            }else{
                // On success the rating prompt check runs, and the icon is refreshed from the
                // power value parsed out of the reply instead of waiting for the next poll.
                BLRateAndFeedbackUnit.getInstance().checkShouldPop(ModuleControlActivity.this);
                refreshModuleStateImage(mBlModuleStatusUtils.queryStatusInfo(getHelper(), mBlModuleInfo,
                        BLDevCtrDataUtils.pwrParse(result.getData())));
            }
        }
        
    }
    
    /**
     * Fetches the scene detail for the module's scene type. The request uses a header built from
     * the logged-in session, the user id and the app language. On a result with error 0 it opens
     * AddModuleSceneActivity with the module, the room and the scene detail; otherwise it only
     * closes the dialog.
     */
    private class QuerySceneModuleInfoTask extends AsyncTask<Void, Void, SceneDetailInfoResult>{
        private BLProgressDialog progressDialog;
        
        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(ModuleControlActivity.this, R.string.str_common_loading);
            progressDialog.show();
        }
        
        @Override
        protected SceneDetailInfoResult doInBackground (Void... params) {
            UserHeadParam header = new UserHeadParam();
            header.setLoginsession(AppContents.getUserInfo().getSession());
            header.setUserid(AppContents.getUserInfo().getUserId());
            header.setLanguage(BLCommonUtils.getLanguage());
            GetScenModuleInfoParam param = new GetScenModuleInfoParam();
            param.setScenetype(mBlModuleInfo.getSceneType());
            BLHttpGetAccessor accepter = new BLHttpGetAccessor(ModuleControlActivity.this);
            return accepter.execute(BLApiUrls.AppManager.GET_SCENE_DETAIL(), header, param,
                    SceneDetailInfoResult.class);
        }
        
        @Override
        protected void onPostExecute (SceneDetailInfoResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if(result != null && result.getError() == 0){
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODEL", mBlModuleInfo);
                intent.putExtra("INTENT_ROOM", mBlRoomInfo);
                intent.putExtra("INTENT_SCENE", result.getScenedetail());
                intent.setClass(ModuleControlActivity.this, AddModuleSceneActivity.class);
                startActivity(intent);
                back();
            }
        }
    }
    
    /**
     * Runs the tapped scene action on every device linked to the module. params[0] is the tapped
     * action, and its extend field holds a JSON array of SceneActionItfInfo. Each device is routed
     * by the type of its own module: RM_AC goes to controlAc, the curtain, lamp and TC types go to
     * controlRM, and anything else, or no module at all, goes to coontrolPwrDev with the device's
     * did.
     */
    private class ControlSceneTask extends AsyncTask<BLActionsInfo, Void, Void>{
        
        BLProgressDialog blProgressDialog;
        
        @Override
        protected void onPreExecute () {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(ModuleControlActivity.this,
                    R.string.str_common_performing);
            blProgressDialog.show();
        }
        
        @Override
        protected Void doInBackground (BLActionsInfo... params) {
            try {
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                BLModuleDevTableDao moduleDevTableDao = new BLModuleDevTableDao(getHelper());
                List<BLModuleDevInfo> moduleDevList = moduleDevTableDao.queryModuleDevList(mBlModuleInfo
                        .getModuleId());
                // Each device has its own try, so an exception on one device does not skip the
                // devices after it.
                for (BLModuleDevInfo dev : moduleDevList) {
                    try {
                    BLModuleInfo module = null;
                    if(!TextUtils.isEmpty(dev.getDevModuleId())){
                        module = moduleInfoDao.queryForId(dev.getDevModuleId());
                    }
                    
                    // The same action JSON is parsed again for each device.
                    List<SceneActionItfInfo> actionsList = JSON.parseArray(params[0].getExtend(),
                            SceneActionItfInfo.class);
                    if(module != null && module.getType() == BLModuleType.RM_AC){
                        controlAc(module, actionsList);
                    }else if (module != null && (module.getType() == BLModuleType.RM_CURTAIN 
                            || module.getType() == BLModuleType.RM_CURTAIN_RADIO || module.getType() == BLModuleType.RM_LAMP
                            || module.getType() == BLModuleType.RM_LAMP_RADIO || module.getType() == BLModuleType.RM_TC_1
                            || module.getType() == BLModuleType.RM_TC_2 || module.getType() == BLModuleType.RM_TC_3)) {
                        controlRM(module, actionsList);
                    }else{
                        coontrolPwrDev(dev.getDid(), actionsList);
                    }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
        @Override
        protected void onPostExecute (Void v) {
            super.onPostExecute(v);
            blProgressDialog.dismiss();
        }
        
        /**
         * Picks the power state from the first "pwr" entry and defaults to off (0) when there is
         * none; only 1 counts as on. Then it sends every stored IR code for the matching function
         * in order, sleeping each button's delay in milliseconds before it is sent. Send results
         * are not checked.
         */
        private void controlRM(BLModuleInfo moduleInfo, List<SceneActionItfInfo> actionsList)
                throws Exception{
            int status = 0;
            for (SceneActionItfInfo act : actionsList) {
                if(act.getBlif().equals("pwr")){
                    status = act.getDefaultstatus();
                    break;
                }
            }
            boolean power = status == 1;
            String functionName;
            // Maps the type to a button function: TC_1 uses line_1, curtains and lamps use plain
            // on and off, and the remaining types (TC_2 and TC_3 on this path) use all. For
            // example, RM_LAMP with pwr 1 gives "on".
            if (moduleInfo.getType() == BLModuleType.RM_TC_1) {
                functionName = power ? "line_1_on" : "line_1_off";
            } else if (moduleInfo.getType() == BLModuleType.RM_CURTAIN
                    || moduleInfo.getType() == BLModuleType.RM_CURTAIN_RADIO
                    || moduleInfo.getType() == BLModuleType.RM_LAMP
                    || moduleInfo.getType() == BLModuleType.RM_LAMP_RADIO) {
                functionName = power ? "on" : "off";
            } else {
                functionName = power ? "all_on" : "all_off";
            }
            BLRmButtonInfoDao buttonInfoDao = new BLRmButtonInfoDao(getHelper());
            List<BLRmButtonCodeInfo> mIrButtonInfoList = buttonInfoDao
                    .queryBtnIrCodeListByFuncation(moduleInfo.getModuleId(), functionName);
            for (BLRmButtonCodeInfo button : mIrButtonInfoList) {
                Thread.sleep(button.getDelay());
                BLStdControlParam param = BLDevCtrDataUtils.rmIrControl(button.getCode());
                BLLetWrapperUtil.dnaCtrl(null, moduleInfo.getDid(), null, param);
            }
        }
        
        /**
         * Builds and sends one IR frame for the air conditioner from its stored state. It returns
         * silently when the module has no relation record or when the code file, named by the MD5
         * of the relation's code URL under CONCODE_PATH, is not on disk. If no state is stored, a
         * new record keyed by the module id is used.
         */
        private void controlAc(BLModuleInfo module, List<SceneActionItfInfo> actionsList)
                throws SQLException{
            ModuleRelationInfoDao relationInfoDao = new ModuleRelationInfoDao(getHelper());
            ModuleRelationInfo relationInfo = relationInfoDao.queryForId(module
                .getModuleId());
            if(relationInfo == null)return;
            BLCloudAcInfoDao cloudAcInfoDao = new BLCloudAcInfoDao(getHelper());
            BLCloudAcInfo cloudAcInfo = cloudAcInfoDao.queryForId(module
                .getModuleId());
            if(cloudAcInfo == null){
                cloudAcInfo = new BLCloudAcInfo();
                cloudAcInfo.setModuleId(module.getModuleId());
            }
            String conFilePath =  BLStorageUtils.CONCODE_PATH + File.separator
                    + BLEncryptUtils.MD5String(relationInfo.getCodeUrl());
            File conFile = new File(conFilePath);
            if(!conFile.exists()){
                return;
            }
            
            BLIrdaConLib lib = new BLIrdaConLib();
            BLIrdaConProduct irdaConProduct = lib.irda_con_get_info(conFilePath);
            // A stored temperature of 0 is replaced with 28 when the code file reports at least
            // one status.
            if(cloudAcInfo.getTem() == 0 && irdaConProduct.status_count >= 1){
                cloudAcInfo.setTem(28);
            }
            int status = 0;
            for (SceneActionItfInfo act : actionsList) {
                if(act.getBlif().equals("pwr")){
                    status = act.getDefaultstatus();
                    break;
                }
            }
            // Any non-zero pwr default counts as on, so for example 2 is stored as 1.
            if(status == 0 ){
                cloudAcInfo.setStatus(0);
            }else {
                cloudAcInfo.setStatus(1);
            }
            
            // The state sent combines the chosen power with the stored temperature, mode and wind
            // speed and the current hour and minute. The library turns it into bytes, which are
            // sent to the module's device as a hex IR code.
            BLIrdaConState irdaConState = new BLIrdaConState();
            irdaConState.status = cloudAcInfo.getStatus();
            irdaConState.temperature = cloudAcInfo.getTem();
            irdaConState.mode = cloudAcInfo.getMode();
            irdaConState.wind_speed = cloudAcInfo.getWindSpeed();
            irdaConState.hour = BLDateUtils.getCurrrentHour();
            irdaConState.minute = BLDateUtils.getCurrrentMin();
            byte[] bytes = lib.irda_low_data_output(conFilePath,
                    0, 38, irdaConState);
            BLStdControlParam param = BLDevCtrDataUtils.rmIrControl(
                    BLCommonUtils.bytesToHexString(bytes));
            BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(null, module.getDid(), null, param);
            // The state is saved only after a successful send, so the stored state follows what
            // the device was actually sent.
            if(result != null && result.succeed()){
                cloudAcInfoDao.createOrUpdate(cloudAcInfo);
            }
        }
        
        /**
         * Builds one "set" command. Each action adds its blif name to params and a one-element
         * value list to vals, so params index i pairs with vals index i. For example, pwr 1 gives
         * params ["pwr"] and vals [[1]]. An empty action list still sends a set with no
         * parameters, and the reply is not checked.
         */
        private void coontrolPwrDev(String deviceId, List<SceneActionItfInfo> actionsList){
            BLStdControlParam param = new BLStdControlParam();
            param.setAct("set");
            for (SceneActionItfInfo act : actionsList) {
                param.getParams().add(act.getBlif());
                BLStdData.Value value = new BLStdData.Value<>();
                value.setVal(act.getDefaultstatus());
                ArrayList<BLStdData.Value> values = new ArrayList<BLStdData.Value>();
                values.add(value);
                param.getVals().add(values);
            }
            BLLetWrapperUtil.dnaCtrl(null, deviceId, null, param);
        }
        
    }
}
