package cn.com.broadlink.econtrol.plus.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLCheckFamilyLocUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleStatusUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.fragment.FamilyDeviceListFragment;
import cn.com.broadlink.econtrol.plus.fragment.HomePageFragment;
import cn.com.broadlink.econtrol.plus.fragment.MeHomeFragment;
import cn.com.broadlink.econtrol.plus.fragment.SceneHomeFragment;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyDataInfo;
import cn.com.broadlink.econtrol.plus.http.data.MyFamilyVersionInfo;
import cn.com.broadlink.econtrol.plus.http.data.NotifyPushQueryResult;
import cn.com.broadlink.econtrol.plus.http.data.QueryNotifyPushParam;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ThridVoiceServiceIDC;
import cn.com.broadlink.econtrol.plus.push.BLPushServiceManager;
import cn.com.broadlink.econtrol.plus.server.BLSDKUpdateService;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.family.BLFamily;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import q.rorbin.badgeview.QBadgeView;

public class HomePageActivity extends BaseActivity {

    private static final String TAG_MENU_LEFT = "LEFT";

    public static final int       PAGE_HOME       = 1;
    public static final int       PAGE_SCENE      = 2;
    public static final int       PAGE_DEV_LIST   = 3;
    public static final int       PAGE_ME         = 4;

    private DrawerLayout          mDrawerLayout;
    private FrameLayout           mContentLayout;

    private LinearLayout          mMenuLayout;
    public ImageView              mFamilyImageView;

    private Timer                 mExitTimer;
    private boolean               mCanExit;

    private LinearLayout          mHomeBtnLayout;
    private LinearLayout          mSceneBtnLayout;
    private LinearLayout          mDevBtnLayout;
    private LinearLayout          mMeBtnLayout;

    private ImageView             mHomeIconView;
    private ImageView             mSceneIconView;
    private ImageView             mDevIconView;
    private ImageView             mMeIconView;

    private TextView              mHomeTextView;
    private TextView              mSceneTextView;
    private TextView              mDevTextView;
    private TextView              mMeTextView;

    private HomePageFragment      mHomePageFragment;
    private SceneHomeFragment     mSceneHomeFragment;
    private FamilyDeviceListFragment mDevListFragment;
    private MeHomeFragment        mMeHomeFragment;

    private BaseFragment          mCurFragment;

    private String                mPushUrl;
    private boolean               mIsNeedNotify = true;
    private boolean               mShowMsgTip;

    private QBadgeView            mQBadgeView;

    public int                    mCurPage;

    public BLImageLoaderUtils     mBlImageLoaderUtils;

    public static BLFamilyInfo    mBlFamilyInfo;
    private BLFamilyInfo          mLastFamilyInfo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_page_layout);
        mBlFamilyInfo = null;
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        findView();
        initView();
        setListener();
        sufData();
        reportPushServiceToken();
    }

    private void showSkillHintIfNeed() {
        if (AppContents.getSettingInfo().getShowSkillHint() && !BLCommonUtils.isZh(this)) {
            showSkillHintDialog();
        }
    }
    
    private void reportPushServiceToken(){
        BLPushServiceManager.getInstance(this).reportPushServiceToken();
    }

    private void findView() {
        mMenuLayout = (LinearLayout) findViewById(R.id.menu_layout);
        mContentLayout = (FrameLayout) findViewById(R.id.family_content);
        mFamilyImageView = (ImageView) findViewById(R.id.family_icon_view);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
        mHomeBtnLayout = (LinearLayout) findViewById(R.id.home_layout);
        mSceneBtnLayout = (LinearLayout) findViewById(R.id.scene_layout);
        mDevBtnLayout = (LinearLayout) findViewById(R.id.dev_layout);
        mMeBtnLayout = (LinearLayout) findViewById(R.id.me_layout);

        mHomeIconView = (ImageView) findViewById(R.id.home_icon_view);
        mSceneIconView = (ImageView) findViewById(R.id.scene_icon_view);
        mDevIconView = (ImageView) findViewById(R.id.dev_icon_view);
        mMeIconView = (ImageView) findViewById(R.id.me_icon_view);

        mHomeTextView = (TextView) findViewById(R.id.home_textview);
        mSceneTextView = (TextView) findViewById(R.id.scene_textview);
        mDevTextView = (TextView) findViewById(R.id.dev_textview);
        mMeTextView = (TextView) findViewById(R.id.me_textview);
    }

    private void initView() {
        mSystemBarTintManager.setStatusBarTintColor(Color.TRANSPARENT);

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ViewGroup.LayoutParams params = mDrawerLayout.getLayoutParams();
        FrameLayout.LayoutParams MLayoutParams = (FrameLayout.LayoutParams) params;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MLayoutParams.topMargin = BLSettings.STATUS_HEIGHT;
        } else {
            MLayoutParams.topMargin = 0;
        }
        mDrawerLayout.setLayoutParams(MLayoutParams);
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);

        mQBadgeView = new QBadgeView(this);
    }

    private void showBadgeView() {
        mQBadgeView.bindTarget(mMeBtnLayout).setBadgeNumber(-1);
        mQBadgeView.setGravityOffset(20, 2, true);
        mQBadgeView.setBadgePadding(3, true);
        if (mCurFragment instanceof MeHomeFragment) {
            ((MeHomeFragment) mCurFragment).showBadgeView();
        }
    }

    private void hideBadgeView() {
        mQBadgeView.setBadgeNumber(0);
        if (mCurFragment instanceof MeHomeFragment) {
            ((MeHomeFragment) mCurFragment).hideBadgeView();
        }
    }

    public void changeShowMessageTip(boolean isShow) {
        mShowMsgTip = isShow;
        if (mShowMsgTip) {
            showBadgeView();
        } else {
            hideBadgeView();
        }
    }

    public boolean getShowMessageTip() {
        return mShowMsgTip;
    }

    private void showSkillHintDialog(){
        final Dialog dialog = new Dialog(this, R.style.PermissionDialog);
        dialog.setContentView(R.layout.skill_hint_dialog);
        TextView neverView = (TextView) dialog.findViewById(R.id.tv_never);
        TextView knowView = (TextView) dialog.findViewById(R.id.tv_know);
        
        neverView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContents.getSettingInfo().setShowSkillHint(false);
                dialog.dismiss();
            }
        });
        
        knowView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        
        dialog.setCancelable(false);
        dialog.show();
        
    }
    @SuppressLint("NewApi")
    private void setListener() {
        mDrawerLayout.setDrawerListener(new DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // shift the main content along with the left drawer
                if (drawerView.getTag().equals(TAG_MENU_LEFT)) {
                    float moveFactor = drawerView.getMeasuredWidth() * (1 - (1 - slideOffset));
                    View view = mDrawerLayout.getChildAt(0);
                    ViewHelper.setTranslationX(view, moveFactor);
                    view.invalidate();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                BLAppStatsticUtils.setEventOnSlide("l_menu");
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        mHomeBtnLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_HOME);
            }
        });

        mSceneBtnLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_SCENE);
            }
        });

        mDevBtnLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_DEV_LIST);
            }
        });

        mMeBtnLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switchFragment(PAGE_ME);
            }
        });
    }

    private void sufData() {
        if (getIntent().getBooleanExtra("INTENT_ACTION", false)) {
            new GetUserFamilyDataTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
        switchFragment(PAGE_HOME);
        mPushUrl = getIntent().getStringExtra("INTENT_URL");
        if(!TextUtils.isEmpty(mPushUrl) && mPushUrl.contains("familyId")){
            Uri uri = Uri.parse(mPushUrl);
            String fid = uri.getQueryParameter("familyId");
            AppContents.getSettingInfo().setShowFamilyId(AppContents.getUserInfo().getUserId(), fid, null);
        }
        new NotifyPushQueryTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    public void switchFragment(int pageId) {
        if (pageId == mCurPage) {
            return;
        }
        BaseFragment fragment = null;
        switch (pageId) {
            case PAGE_DEV_LIST:
                if (mDevListFragment == null) {
                    mDevListFragment = new FamilyDeviceListFragment();
                }
                fragment = mDevListFragment;
                break;
            case PAGE_HOME:
                if (mHomePageFragment == null) {
                    mHomePageFragment = new HomePageFragment();
                }
                fragment = mHomePageFragment;
                if (BLSettings.MEED_REFRESH_ROOM) {
                    BLSettings.MEED_REFRESH_ROOM = false;
                    refreshRoomList();
                }
                break;
            case PAGE_ME:
                if (mMeHomeFragment == null) {
                    mMeHomeFragment = new MeHomeFragment();
                }
                fragment = mMeHomeFragment;
                break;
            case PAGE_SCENE:
                if (mSceneHomeFragment == null) {
                    mSceneHomeFragment = new SceneHomeFragment();
                }
                fragment = mSceneHomeFragment;
                break;
           
            default:
                return;
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().getFragments() == null || !getSupportFragmentManager().getFragments().contains(fragment)) {
            fragmentTransaction.add(R.id.content_layout, fragment);
        }
        if (mCurFragment != null) {
            fragmentTransaction.hide(mCurFragment);
        }
        fragmentTransaction.show(fragment);
        fragmentTransaction.commitAllowingStateLoss();
        mCurFragment = fragment;

        switchMenu(pageId);
    }

    private void switchMenu(int pageId) {
        if (pageId == PAGE_HOME) {
            setStatusBarColor(Color.TRANSPARENT);
            mHomeIconView.setImageResource(R.drawable.icon_home_press);
            mHomeTextView.setTextColor(getResources().getColor(R.color.bl_yellow_color));
        } else {
            mHomeIconView.setImageResource(R.drawable.icon_home_nor);
            mHomeTextView.setTextColor(getResources().getColor(R.color.bl_home_tab_nor_color));
        }
        if (pageId == PAGE_SCENE) {
            setStatusBarColor(getResources().getColor(R.color.title_bar_color));
            mSceneTextView.setTextColor(getResources().getColor(R.color.bl_yellow_color));
            mSceneIconView.setImageResource(R.drawable.icon_scene_press);
        } else {
            mSceneTextView.setTextColor(getResources().getColor(R.color.bl_home_tab_nor_color));
            mSceneIconView.setImageResource(R.drawable.icon_scene_nor);
        }
        if (pageId == PAGE_DEV_LIST) {
            setStatusBarColor(getResources().getColor(R.color.title_bar_color));
            mDevTextView.setTextColor(getResources().getColor(R.color.bl_yellow_color));
            mDevIconView.setImageResource(R.drawable.icon_device_press);
        } else {
            mDevTextView.setTextColor(getResources().getColor(R.color.bl_home_tab_nor_color));
            mDevIconView.setImageResource(R.drawable.icon_device_nor);
        }
        if (pageId == PAGE_ME) {
            setStatusBarColor(getResources().getColor(R.color.line_gray_bg));
            mMeTextView.setTextColor(getResources().getColor(R.color.bl_yellow_color));
            mMeIconView.setImageResource(R.drawable.icon_me_press);
        } else {
            mMeTextView.setTextColor(getResources().getColor(R.color.bl_home_tab_nor_color));
            mMeIconView.setImageResource(R.drawable.icon_me_nor);
        }
        mCurPage = pageId;
    }
    
    public void setStatusBarColor(int color){
        mSystemBarTintManager.setStatusBarTintColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(BLCommonUtils.isLightColor(color)){
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }else{
                getWindow().getDecorView().setSystemUiVisibility(0);
            } 
        } 
    }

    private void initCurFamily() {
        //get last exit, show which family.
        String fid = AppContents.getSettingInfo().getShowFamilyId(AppContents.getUserInfo().getUserId());
        if(!TextUtils.isEmpty(fid)){
            mLastFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(fid);
        }
        if (mLastFamilyInfo == null) {
            List<BLFamilyInfo> familyList = mApplication.mBLFamilyManager.getFamilyList();
            if (!familyList.isEmpty()) {
                mLastFamilyInfo = familyList.get(0);
            }
        }
        if (mLastFamilyInfo != null) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    switchFamily(mLastFamilyInfo, true);
                    switchRoom(AppContents.getSettingInfo().getShowRoomId(mLastFamilyInfo.getFamilyId()));
                }
            }, 100);
        }
    }

    public void switchFamily(BLFamilyInfo familyInfo){
        switchFamily(familyInfo, false);
    }
    
    public void switchFamily(BLFamilyInfo familyInfo, boolean isCheckUpdate) {
        if (mBlFamilyInfo == null || !mBlFamilyInfo.getFamilyId().equals(familyInfo.getFamilyId()) || !mBlFamilyInfo.getVersion().equals(familyInfo.getVersion())) {
            if (mBlFamilyInfo != null) {
                BLAppDataUploadUtils.Family.onSwitch(mBlFamilyInfo.getFamilyId(), familyInfo.getFamilyId());
            }
            mBlFamilyInfo = familyInfo;
            BLFamily.setCurrentFamilyId(mBlFamilyInfo.getFamilyId());
            BLLet.Controller.setCurrentFamilyId(mBlFamilyInfo.getFamilyId());
            ThridVoiceServiceIDC.getInstance().switchFamily(mBlFamilyInfo.getFamilyId());
            super.mApplication.mBLDeviceManager.switchFamily(mBlFamilyInfo.getFamilyId());
            switchFragmentFamily();
            loadFmailyImageView();
            Intent intent = new Intent(this, BLSDKUpdateService.class);
            intent.setAction(BLSDKUpdateService.SDKUPATEACTION);
            startService(intent);
            if(isCheckUpdate){
                BLLog.d(getPackageName(), "checkFamilyUpdate:"+familyInfo.getName());
                new DowanLoadFamilyDataTask(familyInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
            
            BLCheckFamilyLocUtils.getInstance(this).checkFamilyLoc();
            toPushH5();
        }
    }
    
    private void toPushH5(){
        if(!TextUtils.isEmpty(mPushUrl) && mIsNeedNotify){
            mIsNeedNotify = false;
            Intent intent = new Intent(this, BaseCordovaActivity.class);
            intent.putExtra("INTENT_URL", mPushUrl);
            startActivity(intent);
        }
    }

    private void switchFragmentFamily() {
        if (mHomePageFragment != null) {
            mHomePageFragment.switchFamily(mBlFamilyInfo);
        }
        if(mMeHomeFragment != null){
            mMeHomeFragment.switchFamily(mBlFamilyInfo);
        }
    }

    private void loadFmailyImageView() {
        if (mBlFamilyInfo != null && mBlFamilyInfo.getIconPath() != null) {

            if (!mBlFamilyInfo.getIconPath().equals(mFamilyImageView.getTag())) {
                mBlImageLoaderUtils.displayImage(mBlFamilyInfo.getIconPath(), mFamilyImageView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        view.setTag(imageUri);
                        if (loadedImage != null) {
                            ((ImageView) view).setImageBitmap(loadedImage);
                        } else {
                            ((ImageView) view).setImageResource(R.drawable.default_family_bg);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        view.setTag(null);
                        ((ImageView) view).setImageResource(R.drawable.default_family_bg);
                    }
                });
            }

        } else if (mBlFamilyInfo != null && mBlFamilyInfo.getIconPath() == null) {
            mFamilyImageView.setImageResource(R.drawable.default_family_bg);
        }
    }

    public void switchRoom(String roomId) {
        mHomePageFragment.switchRoom(roomId);
    }

    public void setMenuShadow(boolean isShow) {
        if (isShow) {
            mMenuLayout.setBackgroundColor(getResources().getColor(R.color.eaeae5));
        } else {
            mMenuLayout.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mPushUrl = intent.getStringExtra("INTENT_URL");
        String familyId = intent.getStringExtra("INTENT_FAMILY_ID");
        if(!TextUtils.isEmpty(mPushUrl)){
            mIsNeedNotify = true;
            if(mPushUrl.contains("familyId")){
                Uri uri = Uri.parse(mPushUrl);
                familyId = uri.getQueryParameter("familyId");
                if(mBlFamilyInfo != null && mBlFamilyInfo.getFamilyId().equals(familyId)){
                    toPushH5();
                }
            }else{
                toPushH5();
            }
        }else{
            mIsNeedNotify = false;
        }
        String gotoActName = intent.getStringExtra("INTENT_CLASS");
        BLRoomInfo mRoomInfo = (BLRoomInfo) intent.getSerializableExtra("INTENT_ROOM");
        int pageId = intent.getIntExtra("INTENT_PAGE_ID", -1);
        
        BLFamilyInfo familyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        if (mRoomInfo != null) {
        	switchFragment(PAGE_HOME);
        	refreshRoomList();
        	mHomePageFragment.switchRoom(mRoomInfo);
        	if(BLCameraInfo.mChooseRoom != null){
        		BLCameraInfo.mChooseRoom = null;
        	}
        }else  if (familyInfo != null) {
            switchFamily(familyInfo);
        } 
        if (pageId != -1) {
            switchFragment(pageId);
        }

        if (gotoActName != null) {
            intent.setClassName(this, gotoActName);
            startActivity(intent);
        }
    }

    private void refreshRoomList() {
        mHomePageFragment.notifyRoomDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT) || mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(mDrawerLayout.isDrawerOpen(Gravity.LEFT) ? Gravity.LEFT : Gravity.RIGHT);
            return;
        }
        
        if (mHomePageFragment.onBackPressed()) {
            return;
        } else {
            // a second back press within one second exits the app
            if (mCanExit) {
                appExist();
            } else {
                mCanExit = true;
                if (!isFinishing()) {
                    Toast.makeText(this, R.string.double_click_exit, Toast.LENGTH_SHORT).show();
                }
                if (mExitTimer != null) {
                    mExitTimer.cancel();
                }
                mExitTimer = new Timer();
                mExitTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mCanExit = false;
                    }
                }, 1000);
                return;
            }
        }
    }

    private void appExist() {
        mApplication.finish();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBlFamilyInfo != null) {
            BLRoomInfo roomInfo = mHomePageFragment.getShowRoomInfo();
            AppContents.getSettingInfo().setShowFamilyId(AppContents.getUserInfo().getUserId(), mBlFamilyInfo.getFamilyId(), roomInfo != null ? roomInfo.getRoomId() : null);
        }
    }

    @Override
    protected void onDestroy() {
        if (mExitTimer != null) {
            mExitTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBlFamilyInfo == null){
            initCurFamily();
        }
        loadFmailyImageView();

        if (BLSettings.MEED_REFRESH_ROOM) {
            BLSettings.MEED_REFRESH_ROOM = false;
            refreshRoomList();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 4:
                        mBlFamilyInfo = (BLFamilyInfo) data.getSerializableExtra("INTENT_DEVICE");
                        mHomePageFragment.refreshFamilyView(mBlFamilyInfo);
                        loadFmailyImageView();
                        break;
                    case 5:
                        switchFamily((BLFamilyInfo) data.getSerializableExtra("INTENT_DEVICE"));
                        break;
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("INTENT_FAMILY", mBlFamilyInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreActivity(savedInstanceState);
    }

    private void restoreActivity(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            BLFamilyInfo familyInfo = (BLFamilyInfo) savedInstanceState.getSerializable("INTENT_FAMILY");
            if (familyInfo != null) {
                final Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        }
    }

    public BLRoomInfo getShowRoomInfo() {
        return mHomePageFragment.getShowRoomInfo();
    }

    public HomePageFragment getHomePageFragment() {
        return mHomePageFragment;
    }
    
    private class NotifyPushQueryTask extends AsyncTask<Void, Void, NotifyPushQueryResult>{

        @Override
        protected NotifyPushQueryResult doInBackground(Void... params) {
            QueryNotifyPushParam param = new QueryNotifyPushParam();
            param.setCount(1);
            param.setUserid(AppContents.getUserInfo().getUserId());
            param.setQueryedflagenable(true);
            String paramString = JSON.toJSONString(param);
            UserHeadParam userHeadParam = new UserHeadParam();
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
           return new BLHttpPostAccessor(HomePageActivity.this).execute(BLApiUrls.NOTIFY_PUSH_QUEYR, userHeadParam, paramString, NotifyPushQueryResult.class);
        }
        
        @Override
        protected void onPostExecute(NotifyPushQueryResult result) {
            super.onPostExecute(result);
            if(result != null && result.getStatus() == 0 && result.getData() != null){
                List<NotifyPushQueryResult.DataBean> list = result.getData();
                if(list.size() > 0 && !list.get(0).isQueried()){
                    changeShowMessageTip(true);
                    return;
                }
            }
            changeShowMessageTip(false);
        }
    }
    
    private class  DowanLoadFamilyDataTask extends AsyncTask<String, Void, Boolean> {
        private BLProgressDialog progressDialog;
        private BLFamilyInfo switchFamily;
        int mFamilyState = -1;
        
        final int FAMILY_ISNEW = 0;
        final int FAMILY_UPDATE = 1;
        final int FAMILY_DELETE = 2;
        
        public DowanLoadFamilyDataTask(BLFamilyInfo info){
            switchFamily = info;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            if(TextUtils.isEmpty(switchFamily.getFamilyVersion())){
                progressDialog = BLProgressDialog.createDialog(HomePageActivity.this,R.string.downing);
                progressDialog.show();
            }
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            MyFamilyVersionInfo info = new MyFamilyVersionInfo();
            info.setFamilyid(switchFamily.getFamilyId());
            info.setVersion(switchFamily.getFamilyVersion());
            List<MyFamilyVersionInfo> infoList = new ArrayList<MyFamilyVersionInfo>();
            infoList.add(info);
            List<FamilyDataInfo> familyDataInfos = mApplication.mBLFamilyManager.loadCloudFamilyData(infoList);
            if(familyDataInfos != null){
                mFamilyState = familyDataInfos.get(0).getFamilystate();
                if(mFamilyState == FAMILY_UPDATE){
                    mApplication.mBLFamilyManager.deleteFamily(getHelper(), switchFamily.getFamilyId());
                    mApplication.mBLFamilyManager.createOrUpdateFamilyDate(getHelper(), familyDataInfos);
                }else if(mFamilyState == FAMILY_DELETE){
                    mApplication.mBLFamilyManager.deleteFamily(getHelper(), switchFamily.getFamilyId());
                }
                return true;
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(progressDialog != null){
                progressDialog.dismiss();
            }
            if(result != null && result && mFamilyState != FAMILY_ISNEW){
                if(mApplication.mBLFamilyManager.getFamilyList().isEmpty()){
                    Intent intent = new Intent();
                    intent.setClass(HomePageActivity.this, WelcomeHomePageActivity.class);
                    startActivity(intent);
                    finish();
                }else if(mFamilyState == FAMILY_DELETE || mFamilyState == FAMILY_UPDATE){
                    BLModuleStatusUtils.getInstance().deleteCaCheModuleStatus();
                    if(mFamilyState == FAMILY_UPDATE){
                        switchFamily = mApplication.mBLFamilyManager.queryFamilyInfo(switchFamily.getFamilyId());
                    }else{
                        switchFamily = mApplication.mBLFamilyManager.getFamilyList().get(0);
                    }
                    mBlFamilyInfo = null; 
                    switchFamily(switchFamily);
                }
            }
        }
    }
    
    private class  GetUserFamilyDataTask extends AsyncTask<Void, Void, Void> {
        
        @Override
        protected Void doInBackground(Void... params) {
            if (mApplication.mBLFamilyManager != null) {
                mApplication.mBLFamilyManager.checkFamilyListUpdateState(getHelper());
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(mApplication.mBLFamilyManager != null && mApplication.mBLFamilyManager.getFamilyList().isEmpty()){
                Intent intent = new Intent();
                intent.setClass(HomePageActivity.this, WelcomeHomePageActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }
    
    
}
