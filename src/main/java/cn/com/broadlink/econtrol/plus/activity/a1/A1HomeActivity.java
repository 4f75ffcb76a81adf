/*
 * Runs a device screen whose right-hand drawer holds a linkage-task list fragment, and keeps the
 * title-bar buttons in step with that drawer. The launching intent supplies the device, an A1Info
 * snapshot, an optional caller marker and the task list. A1HomeFragment reads the public fields
 * mDeviecInfo and mA1Info directly. onCreate must run findView before setListener, initView and
 * drawerClosed, because all of them use mDrawerLayout, and initView must create the buttons before
 * drawerClosed changes their visibility. Opening or closing the drawer swaps the add and more
 * buttons and turns swipe-back off or on, while sliding pushes the main content left.
 */
package cn.com.broadlink.econtrol.plus.activity.a1;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.A1Info;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleDevCtrlActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;

public class A1HomeActivity extends TitleDevCtrlActivity{
    private static final String TAG_MENU_RIGHT = "RIGHT";
    /**
     * Replaced by the settings screen's result in onActivityResult, so later reads, including the
     * fragment's polling, use the updated device.
     */
    public BLDeviceInfo mDeviecInfo;
    /**
     * Its size is checked against a cap of 8 before the add-task screen opens.
     */
    public List<A1IFTTT> mIftttList = new ArrayList<A1IFTTT>();
    
    public A1Info mA1Info;
    public BLModuleInfo mModuleInfo;
    private DrawerLayout mDrawerLayout;
    private Button mAddIfttBtn;
    private Button mMoreBtn;
        
    /**
     * Null when the intent had no INTENT_ACTION extra; back() then opens HomePageActivity before
     * leaving.
     */
    private String mComponentName = null; 
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1_layout);
        setBackVisible();
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        mDeviecInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mA1Info = (A1Info) getIntent().getSerializableExtra("INTENT_OBJECT");

        findView();
        setListener();
        
        initView();
        
        // Starts in the closed layout, with the more button shown and the add button gone.
        drawerClosed();
        
        initData(getIntent());
        
        // Queried in the background for this device as soon as the screen is set up.
        new BLQueryDeviceTimeDiffTask().execute(mDeviecInfo);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initData(intent);
        if(mDrawerLayout.isDrawerOpen(Gravity.RIGHT)){
            drawerOpened();
        } else {
            drawerClosed();
        }
    }
    
    @SuppressWarnings("unchecked")
    private void initData(Intent intent) {
        // A missing extra gives null, and the current list is then kept; otherwise the list is
        // cleared first so entries don't pile up.
        List<A1IFTTT> list = (List<A1IFTTT>) intent.getSerializableExtra("INTENT_ARRAY");
        if (list != null) {
            mIftttList.clear();
            mIftttList.addAll(list);
        }
    }

    private void findView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);        
    }
    
    private void initView() {
        A1IFTTTListFragment fragment = (A1IFTTTListFragment)getSupportFragmentManager().findFragmentById(R.id.a1_ifttt_fragment);
        // The drawer is as wide as BLSettings.P_WIDTH minus this offset; for example, with 1080
        // and 120 it is 960 px wide, which leaves a strip of content showing.
        int offet = (int)getResources().getDimension(R.dimen.slidingmenu_offset);
        DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams)fragment.getView().getLayoutParams();
        layoutParams.width = BLSettings.P_WIDTH-offet;
        fragment.getView().setLayoutParams(layoutParams);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);//设置可侧滑
        initRightView();
    }
    
    private void setListener() {
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            /**
             *
             * @param slideOffset
             *            菜单的比例 [ 0f ~ 1f]
             */
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                float percent = slideOffset;
                // Only a drawer view tagged "RIGHT" moves the content.
                if (drawerView.getTag().equals(TAG_MENU_RIGHT)) {
                    handleRightView(drawerView, percent);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpened();
                setSwipeBackEnable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerClosed();
                setSwipeBackEnable(true);
            }
        });
    }
    
    /**
     * 对右边菜单的滑动监听的处理
     */
    private void handleRightView(View drawerView, float slideOffset) {
        // DrawerLayout keeps the main content as its first child.
        View mContentView = mDrawerLayout.getChildAt(0);
        // The two steps cancel out, so offset equals slideOffset: a 960 px drawer at 0.5 moves the
        // content 480 px left, and when fully open it moves it by the drawer's whole width.
        float percent = 1f - slideOffset;//百分比
        float offset = 1 - percent ;//百分比
        ViewHelper.setTranslationX(mContentView, -drawerView.getMeasuredWidth() * offset);
    }
    
    private void initRightView() {
        mAddIfttBtn = addRightBtn(getResources().getDrawable(R.drawable.btn_add_white), new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // Up to 8 tasks are allowed; with 8 or more a toast is shown and nothing opens.
                if(mIftttList.size()<8){
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DEVICE", mDeviecInfo);
                    intent.setClass(A1HomeActivity.this, A1AddIFTTTActivity.class);
                    startActivity(intent);
                } else{
                    BLCommonUtils.toastShow(A1HomeActivity.this, R.string.str_main_eight_linkage_tasks);
                }
            }
        });
        mMoreBtn = addMoreBtn(new String[] { getString(R.string.str_add_ifttt), getString(R.string.str_main_settings) }, new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View v, int position, long id) {
                // Item 0 opens the drawer, and any other item opens the settings screen.
                if(position == 0){
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DEVICE", mDeviecInfo);
                    intent.setClass(A1HomeActivity.this, A1MoreActivity.class);
                    // Request code 5 is the one matched in onActivityResult.
                    startActivityForResult(intent, 5);
                }
            }
        });
    }
    
    private void drawerOpened() {
        mAddIfttBtn.setVisibility(View.VISIBLE);
        mMoreBtn.setVisibility(View.GONE);
    }
    
    private void drawerClosed(){
        mAddIfttBtn.setVisibility(View.GONE);
        mMoreBtn.setVisibility(View.VISIBLE);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The device is replaced only on RESULT_OK and only when the extra is present, otherwise
        // the old one is kept.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            BLDeviceInfo deviceInfo = (BLDeviceInfo) data.getSerializableExtra("INTENT_DEVICE");
            if(deviceInfo != null){
                mDeviecInfo = deviceInfo;
            }
        }
    }
    
    @Override
    protected BLDeviceInfo provideDevInfo() {
        return mDeviecInfo;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Calls the overload with no arguments, which refreshes the title and leaves the task list
        // alone.
        initData();
    }
    
    private void initData(){
        try {
            BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
            // Prefers the module name stored for this device's did and falls back to the device's
            // own name; if the query fails, the title stays as it was.
            BLModuleInfo module = dao.queryModuleInfoByDeviceId(mDeviecInfo.getDid(), null);
            if(module != null){
                setTitle(module.getName());
            } else {
                setTitle(mDeviecInfo.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void back() {
        // With no caller marker, HomePageActivity is started first so that leaving doesn't end on
        // an empty stack.
        if (mComponentName == null) {
            Intent intent = new Intent();
            intent.setClass(this, HomePageActivity.class);
            startActivity(intent);
            super.back();
        } else {
            super.back();
        }
    }
}
