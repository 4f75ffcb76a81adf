/*
 * Shows a ready screen before button learning for an RM sub-module and decides which learning flow
 * comes next. The module arrives in the intent, and its device is read from the device cache by
 * the module's did. The device profile, looked up by pid, tells whether infrared, RF or both are
 * available. Tapping ready opens the remote-type chooser when both exist, and otherwise the
 * learning guide with the chosen type; either way this screen then closes.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class RmBtnStudyReadyActivity extends TitleActivity {

    private BLModuleInfo     mModuleInfo;
    private BLDeviceInfo     mDeviceInfo;

    // 0: infrared only, 1: RF only, 2: both infrared and RF
    private int                 mRMType = -1;

    private Button mBtnReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_btn_study_supernatant_guide_layout);

        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());

        String profileStr = BLProfileTools.queryProfileStrByPid(mDeviceInfo.getPid());

        // Only lamps consult the profile, where 'irdastudy' marks infrared learning and 'rfscan'
        // marks RF scanning. Curtains always use RF and every other type uses infrared. A lamp
        // whose profile is empty or names neither keeps -1.
        if (mModuleInfo.getType() == BLModuleType.RM_LAMP) {
            if (!TextUtils.isEmpty(profileStr)) {
                if (profileStr.contains("irdastudy") && profileStr.contains("rfscan")) {
                    mRMType = 2;
                } else if (profileStr.contains("irdastudy")) {
                    mRMType = 0;
                } else if (profileStr.contains("rfscan")) {
                    mRMType = 1;
                }
            }
        } else if (mModuleInfo.getType() == BLModuleType.RM_CURTAIN_RADIO
                || mModuleInfo.getType() == BLModuleType.RM_CURTAIN) {
            mRMType = 1;
        } else {
            mRMType = 0;
        }

        findView();
        initView();
        setListener();

    }

    private void findView() {
        mBtnReady = (Button) findViewById(R.id.btn_ready);
    }

    private void initView() {
        setTitle(R.string.str_btn_study);
        setBackWhiteVisible();
    }

    private void setListener() {
        mBtnReady.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // With both kinds available the user chooses first. The device is forwarded too,
                // whereas the guide receives only the module and the type.
                if (mRMType == 2) {
                    Intent intent = new Intent(RmBtnStudyReadyActivity.this, RMDevRemoteTypeSelectActivity.class);
                    intent.putExtra("INTENT_MODEL", mModuleInfo);
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    startActivity(intent);
                    // finish() removes this screen from the back stack in both branches, so going
                    // back skips it.
                    finish();
                } else {
                    Intent intent = new Intent(RmBtnStudyReadyActivity.this, RMBtnStduyGuideActivity.class);
                    intent.putExtra("INTENT_MODEL", mModuleInfo);
                    intent.putExtra("INTENT_TYPE", mRMType);
                    startActivity(intent);
                    finish();
                }

            }
        });
    }
}
