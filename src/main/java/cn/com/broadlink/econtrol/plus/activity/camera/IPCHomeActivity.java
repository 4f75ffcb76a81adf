/*
 * Hosts the camera screen as a tab container: a LocalActivityManager runs embedded child
 * activities for video, messages, linkage and settings, and a ViewFlipper shows the decor view of
 * the selected one. The camera and device parcelables read from the launching intent are forwarded
 * to each child through toMenuActivity, and switchActivity records the chosen tab in mSelectTag,
 * recolours the four bottom tabs and swaps the body view. The video child is paused and resumed by
 * hand as tabs change and as the host itself pauses and resumes. Lifecycle stops and destruction,
 * back presses and configuration changes are relayed to the children.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

public class IPCHomeActivity extends TitleActivity {

    /**
     * Owns the embedded tab activities, each registered under the string form of its tab constant,
     * so the video child is looked up under "0".
     */
    private LocalActivityManager mLocalActivityManager;
    /**
     * Read from the launching intent in onCreate and may be null; when either is null the video
     * and message tabs do not open.
     */
    public EZCameraInfo          mCameraInfo;
    public EZDeviceInfo          mEZDeviceInfo;

    private ViewFlipper          mBody;

    private TextView             mTVVideo;
    private TextView             mTVMessage;
    private TextView             mTVLinkage;
    private TextView             mTVSetting;

    /**
     * Tab ids; they are also the values of mSelectTag and, as strings, the ids given to the
     * LocalActivityManager.
     */
    private final int            VIDEO   = 0;
    private final int            MESSAGE = 1;
    private final int            LINKAGE = 2;
    private final int            SETTING = 3;
    /**
     * -1 means no tab is selected yet, so the first switchActivity call is never skipped as a
     * repeat.
     */
    private int                  mSelectTag = -1;

    private LinearLayout mMenuLayout;

    private View mLineView;

    /**
     * Updated on each configuration change; anything other than portrait hides the bottom menu and
     * its divider.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * True until the first successful tab switch, which then resumes the video child once.
     */
    private boolean 	  mFirstEnter = true;

    /**
     * Set only when onPause pauses video while the video tab is selected, so onResume restarts
     * playback only after a pause it caused.
     */
    private boolean       mVideoPausedByHost = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_home_layout);
        // The second argument puts the manager in single mode, keeping one child resumed at a
        // time; dispatchCreate must run before any startActivity so saved state reaches the
        // manager.
        mLocalActivityManager = new LocalActivityManager(this, true);
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        setTitleBarGone();
        setSwipeBackEnable(false);

        mCameraInfo   = (EZCameraInfo)getIntent().getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
        mEZDeviceInfo = (EZDeviceInfo)getIntent().getParcelableExtra("INTENT_DEVICE");

        findView();
        setListener();

        // Opens the video tab first; findView and setListener must already have run because
        // switchActivity recolours the tab views. If either extra is missing, no tab is selected
        // and the body stays empty.
        toMenuActivity(VIDEO);
        initView();
    }

    private void initView(){
        // The linkage tab is shown only when the shared device's product id equals this one fixed
        // value; any other id hides it.
        mTVLinkage.setVisibility(BLCameraInfo.deviceInfo.getPid().equals("00000000000000000000000021270000")?View.VISIBLE:View.GONE);
    }

    private void findView() {
        mBody = (ViewFlipper) findViewById(R.id.ipc_body);

        mTVVideo   = (TextView)findViewById(R.id.tv_video);
        mTVMessage = (TextView)findViewById(R.id.tv_message);
        mTVLinkage = (TextView)findViewById(R.id.tv_linkage);
        mTVSetting = (TextView)findViewById(R.id.tv_setting);

        mMenuLayout = (LinearLayout)findViewById(R.id.menu_layout);

        mLineView = findViewById(R.id.view_bottom);
    }

    private void setListener() {
        // Each tab routes through toMenuActivity; clicking the tab already selected changes
        // nothing because switchActivity checks mSelectTag.
        mTVVideo.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toMenuActivity(VIDEO);
            }
        });
        mTVMessage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toMenuActivity(MESSAGE);
            }
        });
        mTVLinkage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toMenuActivity(LINKAGE);
            }
        });
        mTVSetting.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toMenuActivity(SETTING);
            }
        });
    }

    /**
     * Builds one intent carrying both parcelables and picks the child class by tab id. Video and
     * message need the camera and device info and return early without them; linkage and settings
     * open regardless. An unknown id does nothing.
     */
    private void toMenuActivity(int id) {
        Intent intent = new Intent();
        intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
        intent.putExtra("INTENT_DEVICE", mEZDeviceInfo);
        switch (id) {
            case VIDEO:
                if(mCameraInfo == null || mEZDeviceInfo == null){
                    return;
                }
                intent.setClass(this, IPCRealPlayActivity.class);
                switchActivity(intent, id);
                break;
            case MESSAGE:
                if(mCameraInfo == null || mEZDeviceInfo == null){
                    return;
                }
                intent.setClass(this, IPCMessageActivity.class);
                switchActivity(intent, id);
                break;
            case LINKAGE:
                intent.setClass(this, IPCLinkageActivity.class);
                switchActivity(intent, id);
                break;
            case SETTING:
                intent.setClass(this, EZDeviceSettingActivity.class);
                switchActivity(intent, id);
                break;
            default:
                break;
        }
    }

    private void switchActivity(Intent intent, int id) {

        // Reselecting the current tab returns here, so the child is not started again and its view
        // is not re-added.
        if(mSelectTag == id){
            return;
        }else{
            mSelectTag = id;
        }

        // Leaving the video tab pauses the live player and entering it resumes it; the rest of
        // this block sets each tab blue when selected and grey otherwise.
        if(mSelectTag == VIDEO){
            showIPCActivity(true);
            mTVVideo.setTextColor(getResources().getColor(R.color.eair_title_blue_normal));
            mTVVideo.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.video_blue,0,0);
        }else{
            showIPCActivity(false);
            mTVVideo.setTextColor(getResources().getColor(R.color.eair_text_black));
            mTVVideo.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.video_grey,0,0);
        }
        if(mSelectTag == MESSAGE){
            mTVMessage.setTextColor(getResources().getColor(R.color.eair_title_blue_normal));
            mTVMessage.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.message_blue,0,0);
        }else{
            mTVMessage.setTextColor(getResources().getColor(R.color.eair_text_black));
            mTVMessage.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.message_grey,0,0);
        }
        if(mSelectTag == LINKAGE){
            mTVLinkage.setTextColor(getResources().getColor(R.color.eair_title_blue_normal));
            mTVLinkage.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.line_blue,0,0);
        }else{
            mTVLinkage.setTextColor(getResources().getColor(R.color.eair_text_black));
            mTVLinkage.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.line_grey,0,0);
        }
        if(mSelectTag == SETTING){
            mTVSetting.setTextColor(getResources().getColor(R.color.eair_title_blue_normal));
            mTVSetting.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.setting_blue,0,0);
        }else{
            mTVSetting.setTextColor(getResources().getColor(R.color.eair_text_black));
            mTVSetting.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.setting_grey,0,0);
        }

        // The child window's decor view replaces whatever the flipper held; removeAllViews before
        // addView leaves the flipper with only this one child.
        Window window = mLocalActivityManager.startActivity(String.valueOf(mSelectTag), intent);
        View view = window.getDecorView();
        mBody.removeAllViews();
        mBody.addView(view);
        mBody.showNext();

        if(mFirstEnter == true){//第一次进入界面，启动视频
            mFirstEnter = false;
            showIPCActivity(true);
        }else{
            // After the first switch, the message child is resumed by hand each time its tab is
            // shown.
            if(mSelectTag == MESSAGE){
                showMsgActivity();
            }
        }
    }

    /**
     * Looks up the video child by its tab id and calls its onResume or onPause directly; nothing
     * happens if it was never started, and any exception, such as a failed cast, is caught and
     * ignored.
     */
    private void  showIPCActivity(boolean flag){
        try{
            IPCRealPlayActivity activity = (IPCRealPlayActivity) mLocalActivityManager.getActivity(String.valueOf(VIDEO));
            if (activity != null) {
                if(flag == true){
                    activity.onResume();
                }else{
                    activity.onPause();
                }
            }
        }catch(Exception e){
        }
    }

    /**
     * Same lookup for the message child, resuming it only; a child never started or a failed cast
     * leaves things unchanged.
     */
    private void showMsgActivity(){
        try{
            IPCMessageActivity activity = (IPCMessageActivity) mLocalActivityManager.getActivity(String.valueOf(MESSAGE));
            if (activity != null) {
                activity.onResume();
            }
        }catch(Exception e){
        }
    }

    private void  setTitleText(int titleId){
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the video child, under id "0", is passed the new configuration; the other tabs are
        // not.
        Activity activity = mLocalActivityManager.getActivity(String.valueOf(0));
        if (activity != null) {
            activity.onConfigurationChanged(newConfig);
        }

        mOrientation = newConfig.orientation;

        // Portrait shows the bottom menu and divider; landscape or any other orientation hides
        // both.
        if(mOrientation == Configuration.ORIENTATION_PORTRAIT){
            mLineView.setVisibility(View.VISIBLE);
            mMenuLayout.setVisibility(View.VISIBLE);
        }else{
            mLineView.setVisibility(View.GONE);
            mMenuLayout.setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Back from a rule's screen, the linkage tab reloads its list, as its own onResume means to.
        if (mSelectTag == LINKAGE) {
            ((IPCLinkageActivity) mLocalActivityManager.getActivity(String.valueOf(LINKAGE))).onResume();
        }
        // The flag is cleared before resuming, so a later host resume without a matching pause
        // leaves the video alone.
        if (mVideoPausedByHost) {
            mVideoPausedByHost = false;
            showIPCActivity(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BLLog.e("IPC", "onPause");
        // Video is paused here only when its tab is selected, since on any other tab
        // switchActivity has already paused it.
        if (mSelectTag == VIDEO) {
            showIPCActivity(false);
            mVideoPausedByHost = true;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BLLog.e("IPC", "onDestroy");
        // Destroys every embedded child along with the host; the shared BLCameraInfo.toType is
        // then reset to null.
        mLocalActivityManager.dispatchDestroy(true);
        BLCameraInfo.toType = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        BLLog.e("IPC", "onStop");
        // Passes the stop on to the embedded children after the host stops.
        mLocalActivityManager.dispatchStop();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BLLog.e("ezRealplay", "onKeyDown = " + keyCode);
        
        // Back goes to the current child first; the host's back() runs only when no child is
        // current or the dispatch throws. Either way the key is consumed and never reaches the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!disPatchBackPress2Activity()) {
                back();
            }
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
        
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BLLog.e("ezRealplay", "onKeyUp = " + keyCode);
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Returns true once the current child has run onBackPressed, and false when there is none or
     * the call throws.
     */
    private boolean disPatchBackPress2Activity() {
        try {
            Activity currentActivity = mLocalActivityManager.getCurrentActivity();
            if (currentActivity != null) {
                currentActivity.onBackPressed();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
