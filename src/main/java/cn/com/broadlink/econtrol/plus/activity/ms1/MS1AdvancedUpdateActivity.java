/*
 * Screen for pushing a firmware upgrade to a device from a URL the user types. The device comes
 * from the device manager cache, using the id passed as "INTENT_ID". The button validates the URL
 * and sends an "upgrade-start" request through MS1BoundUnit. On success it starts an MS1UpdateUnit
 * for the same device.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1UpdateUnit;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1UpdateStartParam;
import cn.com.broadlink.econtrol.plus.view.BLPressDarkButton;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class MS1AdvancedUpdateActivity extends TitleActivity {

    private EditText           mUrlEditText;

    private BLPressDarkButton  mForceUpdateButton;

    private MS1BoundUnit       mBoundUnit                         = null;

    public BLDeviceInfo        mDeviceInfo   = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_firmware_high_update_layout);
        setTitle(R.string.pro_setting);
        setBackWhiteVisible();

        mBoundUnit = MS1BoundUnit.getInstance(this);
        String deviceId = getIntent().getStringExtra("INTENT_ID");

        // Looked up once in onCreate; forceUpdateTask later reads its did for the request and
        // passes it to the update unit.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(deviceId);

        findView();
        setListener();
    }

    private void findView() {
        mUrlEditText = (EditText) findViewById(R.id.force_update_url);
        mForceUpdateButton = (BLPressDarkButton) findViewById(R.id.btn_force_update);
    }

    private void setListener() {
        mForceUpdateButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                forceUpdate();
            }
        });
    }

    private void forceUpdate() {

        // Trimmed first, so an address of only spaces counts as empty and gets the prompt below.
        final String url = mUrlEditText.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            BLCommonUtils.toastShow(this, R.string.url);
            return;
        }

        // Format check by BLCommonUtils.isUrl; only a URL that passes both checks is sent.
        if (!BLCommonUtils.isUrl(url)) {
            BLCommonUtils.toastShow(this, R.string.err_url);
            return;
        }

        forceUpdateTask(url);
    }

    private void forceUpdateTask(String url) {
        // Request pairs the command "upgrade-start" with the typed URL as its value.
        MS1UpdateStartParam param = new MS1UpdateStartParam();
        param.setCommand("upgrade-start");
        param.setValue(url);

        mBoundUnit.forceUpdate(this, mDeviceInfo.getDid(), param, new MS1BoundUnit.MS1ControlCallBack() {
            @Override
            public <T> void success(T param) {
                // After the request succeeds, a new MS1UpdateUnit for the same device runs
                // updateM1Firmware, and only then is the success toast shown.
                MS1UpdateUnit unit = new MS1UpdateUnit(MS1AdvancedUpdateActivity.this, mDeviceInfo);
                unit.updateM1Firmware();

                BLCommonUtils.toastShow(MS1AdvancedUpdateActivity.this, R.string.send_success);
            }

            @Override
            public <T> void onfailed(T error) {
                // Failure only shows a toast; the URL stays in the field, so pressing the button
                // again resends it.
                BLCommonUtils.toastShow(MS1AdvancedUpdateActivity.this, R.string.send_fail);
            }
        });
    }
}
