/*
 * Shows a settings screen with a single vibration checkbox that stays in sync with the stored
 * setting, and reports changes made by the user but not the initial load.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;

public class SystemSetActivity extends TitleActivity {

    private CheckBox   mShakeBox;

    /**
     * True until the stored setting has been applied, so the first listener call is not reported
     * as a user change.
     */
    private boolean    mIsInition = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_set_layout);
        setTitle(R.string.str_main_settings);
        setBackWhiteVisible();
        findView();
        setListener();
        // Runs after setListener so that the stored value passes through the listener; mIsInition
        // is cleared once the stored value is loaded.
        initView();
    }

    private void findView() {
        mShakeBox = (CheckBox) findViewById(R.id.check_shake);
    }

    private void setListener() {
        mShakeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setting is stored on every change, even during initial load; only the upload
                // is skipped then.
                AppContents.getSettingInfo().setRmVibrate(isChecked);
                if (!mIsInition) {
                    BLAppDataUploadUtils.Settings.onSetVibrate(isChecked);
                } else {
                    mIsInition = false;
                }
            }
        });
    }

    private void initView() {
        // The listener fires here only if the stored value differs from the checkbox's current
        // state; otherwise it stays silent.
        mShakeBox.setChecked(AppContents.getSettingInfo().rmIsVibrate());
        mIsInition = false;
    }
}
