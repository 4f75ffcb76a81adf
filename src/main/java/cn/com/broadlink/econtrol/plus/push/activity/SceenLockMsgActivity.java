/*
 * Shows a push message on top of the lock screen, with the current wallpaper as the window
 * background. The raw INTENT_URL text is kept unparsed and is only read as JSON for display when
 * the need-parse flag is set. Tapping the message area disables the keyguard and forwards the same
 * extras to PushMsgHandleActivity as a screen-type notice, which skips the dialog and navigates
 * straight away; the close icon only finishes. onCreate must run findView before initView and
 * setListener, since both use the views it looks up.
 */
package cn.com.broadlink.econtrol.plus.push.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.push.bean.BLPushMsg;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

public class SceenLockMsgActivity extends Activity {


    private static final String TAG            = "SceenLockMsgActivity";

    private TextView            mPushMsgView;
    private ImageView           mMsgClose;
    /**
     * Kept in its raw form so it can be forwarded unchanged; PushMsgHandleActivity does its own
     * parsing.
     */
    private String              mPushMsg;
    private LinearLayout        mMessageLayout;
    private String              mPushTitle;
    private boolean             mNeedParse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window win = getWindow();
        // These flags let the window appear over the keyguard, wake the screen, keep it on and
        // cover the status bar.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        WallpaperManager wpm  = WallpaperManager.getInstance(this);
        Drawable wallpaperDrawable = wpm.getDrawable();
        win.setBackgroundDrawable(wallpaperDrawable);

        setContentView(R.layout.sceen_msg_activity_layout);

        // Despite the key name, this extra carries the message text or the JSON message.
        mPushMsg = getIntent().getStringExtra("INTENT_URL");
        mPushTitle = getIntent().getStringExtra("INTENT_TITLE");
        mNeedParse =  getIntent().getBooleanExtra("INTENT_NEED_PARSE",false);

        findView();
        initView();
        setListener();

    }

    private void findView() {
        mMsgClose = (ImageView) findViewById(R.id.msg_close);
        mPushMsgView = (TextView) findViewById(R.id.push_msg);
        mMessageLayout = (LinearLayout) findViewById(R.id.message_layout);
    }

    /**
     * In parse mode only the "msg" field is shown. A parse failure leaves the text view unchanged,
     * so it still holds the previous message or the layout default.
     */
    private void initView() {
        try {
            if(mNeedParse){
                BLPushMsg pushMsg = JSON.parseObject(mPushMsg, BLPushMsg.class);
                mPushMsgView.setText(pushMsg.getMsg());
            }else {
                mPushMsgView.setText(mPushMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            BLLog.d(TAG, "msg parse excepiton");
        }
    }

    private void setListener() {
        mMessageLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Turns the keyguard off before starting the next activity so that activity is not
                // hidden behind the lock screen.
                KeyguardManager manager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                KeyguardManager.KeyguardLock keyguardLock = manager.newKeyguardLock("");
                keyguardLock.disableKeyguard();
                Intent mainIntent = new Intent(SceenLockMsgActivity.this,  PushMsgHandleActivity.class);
                mainIntent.putExtra("INTENT_URL", mPushMsg);
                mainIntent.putExtra("INTENT_TITLE", mPushTitle);
                mainIntent.putExtra("INTENT_NEED_PARSE",mNeedParse);
                // The screen type makes PushMsgHandleActivity.handleMsg skip the alert and route
                // directly.
                mainIntent.putExtra("INTENT_VALUE", PushMsgHandleActivity.NOTIFY_TYPE_SCREEN);
                startActivity(mainIntent);
                finish();
            }

        });
        mMsgClose.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                finish();
            }
        });
    }

    /**
     * Only the fields and the text are refreshed; the click listeners read the fields when tapped,
     * so they forward the newest message.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mPushMsg = intent.getStringExtra("INTENT_URL");
        mPushTitle = intent.getStringExtra("INTENT_TITLE");
        mNeedParse =  intent.getBooleanExtra("INTENT_NEED_PARSE",false);

        initView();
    }

    /**
     * Below or at Honeycomb nothing changes; up to but not including KitKat, the value of
     * View.GONE is passed as the visibility flags; from KitKat on, the navigation and status bars
     * are hidden in sticky immersive mode.
     */
    protected void hideBottomUIMenu() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
