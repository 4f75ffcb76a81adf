/*
 * Shows a self-defined-button tip screen and routes the confirm tap by module type. For TV and
 * set-top-box module types, confirm opens RMTvCustomActivity with the module and action, then
 * calls commonGuideClose with a key built from the module id. For other types, it forwards the
 * launching intent, with all its extras, to AddRmSubModuleActivity. Both paths finish this screen.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class RmSelfDefineTipActivity extends TitleActivity {
    /**
     * Suffix appended to the module id to form the guide key; for example, module id "m1" gives
     * "m1voice_control_tip".
     */
    public static final String VOICE_CONTROL_TIP = "voice_control_tip";
    private Button             mBtnConfirm;

    private BLModuleInfo       mModuleInfo;
    private String             mComponentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_self_define_tip_layout);
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");

        findView();
        initView();
        setListener();
    }

    private void findView() {
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
    }

    private void initView() {
        setBackWhiteVisible();
        setTitle(getString(R.string.str_devices_button_self_defination));
        if (isStbOrTv()) {
            mBtnConfirm.setText(getString(R.string.str_common_know));
        } else {
            mBtnConfirm.setText(getString(R.string.str_rm_selfdefine_confirm));
        }
    }

    /**
     * A null module counts as neither TV nor set-top box, so the screen uses the generic button
     * text and the sub-module path.
     */
    private boolean isStbOrTv() {
        return mModuleInfo != null && (mModuleInfo.getType() == BLModuleType.RM_TV || mModuleInfo.getType() == BLModuleType.RM_NEW_TV || mModuleInfo.getType() == BLModuleType.RM_NEW_STB || mModuleInfo.getType() == BLModuleType.RM_TOPBOX);
    }

    private void setListener() {
        mBtnConfirm.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (isStbOrTv()) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_MODEL", mModuleInfo);
                    intent.putExtra("INTENT_ACTION", mComponentName);
                    intent.setClass(RmSelfDefineTipActivity.this, RMTvCustomActivity.class);
                    startActivity(intent);
                    // Runs after startActivity; mModuleInfo is non-null here because isStbOrTv
                    // returned true.
                    AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId() + VOICE_CONTROL_TIP);
                } else {
                    // Reuses the incoming intent so the next screen receives the same extras,
                    // including "INTENT_MODEL" and "INTENT_ACTION".
                    Intent intent = getIntent();
                    intent.setClass(RmSelfDefineTipActivity.this, AddRmSubModuleActivity.class);
                    startActivity(intent);
                }
                finish();
            }
        });
    }

}
