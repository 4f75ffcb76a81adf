/*
 * Shows a settings screen where the user can sign out of a third-party platform account.
 * prepareData reads the stored hikLogin flag once into mHaikangFlag, and initViews uses it to show
 * or hide the account section, with the confirmation panel mPlug always starting hidden. The
 * account button reveals the panel, cancel hides it again, and quit signs out. Quit acts only
 * while the flag read at creation is true: it clears the stored flag and login time, calls
 * EzvizAPI logout, hides both sections, shows a toast and closes the screen.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;

import com.videogo.openapi.EzvizAPI;

public class SettingThirdPlatformActivity extends TitleActivity {
    private LinearLayout mPlug;
    private LinearLayout mHaikangContent;
    private Button mHaikangBtn;
    private TextView mQuit;
    private TextView mCancle;
    /**
     * Snapshot of the stored login state taken in onCreate and not re-read later, so the quit
     * handler decides from this copy.
     */
    private boolean mHaikangFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.third_platform_activity);
        // prepareData must run before initViews because the account section's visibility is chosen
        // from mHaikangFlag.
        prepareData();
        initViews();
        setListener();
    }

    private void prepareData() {
        mHaikangFlag = AppContents.getSettingInfo().hikLogin();
    }

    private void initViews() {
        setTitle(R.string.str_settings_third_platform);
        setBackWhitVisible(R.string.str_main_settings);
        mHaikangContent = (LinearLayout) findViewById(R.id.third_platform_haikang_content);
        mHaikangBtn = (Button) findViewById(R.id.third_platform_haikang_btn);
        mPlug = (LinearLayout) findViewById(R.id.third_platform_plug);
        mQuit = (TextView) findViewById(R.id.third_platform_plug_quit);
        mCancle = (TextView) findViewById(R.id.third_platform_plug_cancle);
        if (mHaikangFlag){
            mHaikangContent.setVisibility(View.VISIBLE);
        } else {
            mHaikangContent.setVisibility(View.GONE);
        }
        mPlug.setVisibility(View.GONE);
    }

    private void setListener() {
        mHaikangBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reveals the confirmation panel; nothing is signed out until quit is tapped.
                mPlug.setVisibility(View.VISIBLE);
            }
        });
        mQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHaikangFlag) {
                    AppContents.getSettingInfo().setHikLogin(false);
                    // Both stored values are cleared before the logout call, so the saved setting
                    // already reads as signed out when the screen closes.
                    AppContents.getSettingInfo().setHikLoginTime(0L);

                    EzvizAPI.getInstance().logout();
                    mHaikangContent.setVisibility(View.GONE);
                    mPlug.setVisibility(View.GONE);
                    Toast.makeText(SettingThirdPlatformActivity.this, "已经退出第三方帐号的登录", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
        mCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlug.setVisibility(View.GONE);
            }
        });
    }
}
