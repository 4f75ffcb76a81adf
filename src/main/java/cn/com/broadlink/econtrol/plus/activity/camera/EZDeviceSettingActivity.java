/*
 * Shows one camera's details from the EZDeviceInfo passed in the intent, and links to the phone's
 * saved pictures and recordings. onCreate first binds the six text views, then wires the two list
 * rows, and last calls initView. initView fills the views only when the device info arrived, and
 * it needs the views bound first because it writes to those fields.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.videogo.openapi.bean.EZDeviceInfo;

/**
 * The settings tab of a camera: what the camera platform tells of the device, and the pictures
 * and recordings the phone keeps of it.
 */
public class EZDeviceSettingActivity extends TitleActivity {

    private EZDeviceInfo mDeviceInfo;

    private TextView mNameView;
    private TextView mSerialView;
    private TextView mModelView;
    private TextView mVersionView;
    private TextView mStatusView;
    private TextView mEncryptView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_device_setting_layout);
        setBackWhiteVisible();
        setTitle(R.string.ipc_setting);
        setSwipeBackEnable(false);

        // The extra is optional here: when "INTENT_DEVICE" is absent this is null, and the texts
        // keep whatever the layout gives them.
        mDeviceInfo = (EZDeviceInfo) getIntent().getParcelableExtra("INTENT_DEVICE");

        mNameView = (TextView) findViewById(R.id.ez_device_name);
        mSerialView = (TextView) findViewById(R.id.ez_device_serial);
        mModelView = (TextView) findViewById(R.id.ez_device_model);
        mVersionView = (TextView) findViewById(R.id.ez_device_version);
        mStatusView = (TextView) findViewById(R.id.ez_device_status);
        mEncryptView = (TextView) findViewById(R.id.ez_device_encrypt);

        findViewById(R.id.ez_local_pic_layout).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Neither list screen gets any extras, so neither is told which device this is.
                startActivity(new Intent(EZDeviceSettingActivity.this, IPCLocalPicActivity.class));
            }
        });
        findViewById(R.id.ez_local_video_layout).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                startActivity(new Intent(EZDeviceSettingActivity.this, IPCLocalVideoActivity.class));
            }
        });

        initView();
    }

    private void initView() {
        if (mDeviceInfo == null) {
            return;
        }
        mNameView.setText(mDeviceInfo.getDeviceName());
        mSerialView.setText(mDeviceInfo.getDeviceSerial());
        mModelView.setText(mDeviceInfo.getDeviceType());
        mVersionView.setText(mDeviceInfo.getDeviceVersion());
        // Only a status of exactly 1 reads as online; 0, 2 or any other value shows offline.
        mStatusView.setText(mDeviceInfo.getStatus() == 1 ? R.string.ipc_status_online : R.string.ipc_status_offline);
        // Encryption follows the same rule: 1 is on and every other value is off.
        mEncryptView.setText(mDeviceInfo.getIsEncrypt() == 1 ? R.string.ipc_encrypt_on : R.string.ipc_encrypt_off);
    }
}
