/*
 * Shows a fan remote panel whose six buttons each send the code string stored in their view tag
 * through sendIRCode. On creation it may show a voice hint guide, controlled by a per-module
 * setting flag. The title menu holds one properties entry that opens the attribute page.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.os.Bundle;
import android.view.View;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.rm.RmSendIrCodeUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

public class RMFanActivity extends RMBaseActivity implements View.OnClickListener
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_fan_layout);
        setStyle(-1, 0);
        setBodyFullScreen();
        init();
        setBackVisible();
        findView();
        // The guide appears only when mComponentName is null and the flag keyed by module id plus
        // "_voiceHint" is set. commonGuideClose is then called with the same key.
        if (mComponentName == null && AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId() + "_voiceHint")) {
            showVoiceGuide();
            AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId() + "_voiceHint");
        }
    }

    private void findView()
    {
        findViewById(R.id.btn_power).setOnClickListener(this);
        findViewById(R.id.btn_wind_speed_sub).setOnClickListener(this);
        findViewById(R.id.btn_wind_speed_add).setOnClickListener(this);
        findViewById(R.id.btn_wind_speed_swing).setOnClickListener(this);
        findViewById(R.id.btn_timer_60).setOnClickListener(this);
        findViewById(R.id.btn_timer_120).setOnClickListener(this);
    }

    private void init()
    {
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
    }

    @Override
    public void onClick(View v)
    {
        // A button whose tag is null sends nothing. A non-null tag is cast to String, so it must
        // hold the code as a string.
        Object ir = v.getTag();
        if (ir != null) {
            sendCode((String) ir);
        }
    }

    private void sendCode(String ir)
    {
        sendIRCode(ir);
    }

    @Override
    protected BLDeviceInfo provideDevInfo()
    {
        return mDeviceInfo;
    }
    
    @Override
    protected String[] titleMenu() {
        // The menu holds one entry, so onMoreMenuItemClick always opens the attribute page
        // whatever position it receives.
        return new String[]{getResources().getString(R.string.str_common_properties)};
    }
    
    @Override
    protected void onMoreMenuItemClick(int position) {
        toAttributeActivity();
    }
}
