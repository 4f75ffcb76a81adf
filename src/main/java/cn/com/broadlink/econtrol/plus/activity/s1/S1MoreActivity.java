/*
 * A settings screen for one device. It shows the module name and room, and it opens the name-edit,
 * warning-settings and firmware-version screens. Name changes come back through onActivityResult,
 * which reloads the device and module. The views are refreshed on every resume, and pressing back
 * always returns the current device to the caller.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DevFirmwareVersionActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceNameEditActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.service.PicHttpMethod;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class S1MoreActivity extends TitleActivity {

    private RelativeLayout mDevLayout;

    private Button         mWarnningSettingBtn;

    private BLDeviceInfo   mDevInfo;

    private TextView       mRoomNameView;

    private TextView       mDevNameView;

    private BLRoomInfo     mBLRoomInfo;

    private Button         mFwUpdateBtn;

    private BLModuleInfo   mModuleInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_more_layout);
        setTitle(R.string.str_main_settings);
        setBackWhiteVisible();

        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // The module is found by device did; initView uses it without a null check, so it must
        // exist.
        mModuleInfo = PicHttpMethod.getModuleInfo(this, mDevInfo.getDid());

        findView();

        setListener();
    }

    private void findView() {
        mDevLayout = (RelativeLayout) findViewById(R.id.module_layout);
        mWarnningSettingBtn = (Button) findViewById(R.id.btn_warnning_setting);
        mRoomNameView = (TextView) findViewById(R.id.user_room_view);
        mDevNameView = (TextView) findViewById(R.id.dev_name_layout);
        mFwUpdateBtn = (Button) findViewById(R.id.btn_fw_update);
    }

    private void setListener() {
        mDevLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent data = new Intent();
                data.putExtra("INTENT_ID", mDevInfo.getDid());
                data.setClass(S1MoreActivity.this, DeviceNameEditActivity.class);
                // Request code 6 matches the onActivityResult branch that reloads the device and
                // module after renaming.
                startActivityForResult(data, 6);
            }
        });

        mWarnningSettingBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                // This screen gets the whole device object, while the name and firmware screens
                // get only its did.
                intent.putExtra("INTENT_DEVICE", mDevInfo);
                intent.setClass(S1MoreActivity.this, S1SetAtHomeWarningActivity.class);
                startActivity(intent);
            }
        });

        mFwUpdateBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ID", mDevInfo.getDid());
                intent.setClass(S1MoreActivity.this, DevFirmwareVersionActivity.class);
                startActivity(intent);

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result refreshes the views, but only request 6 replaces the device with the one
        // in the returned data.
        if (resultCode == RESULT_OK) {
            if (requestCode == 6) {
                mDevInfo = (BLDeviceInfo) data.getSerializableExtra("INTENT_DEVICE");
                mModuleInfo = PicHttpMethod.getModuleInfo(this, mDevInfo.getDid());
            }
            initView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Name and room are read again each time the screen is shown. After a returned result,
        // initView runs both in onActivityResult and here.
        initView();
    }

    private void initView() {
        mDevNameView.setText(mModuleInfo.getName());
        try {
            // A failed room lookup is only logged, and the room text keeps its previous value.
            mBLRoomInfo = new FamilyDeviceRelationDao(getHelper()).queryDeviceRoom(mDevInfo.getDid());
            if (mBLRoomInfo != null) {
                mRoomNameView.setText(mBLRoomInfo.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void back() {
        // RESULT_OK is always set with the current device, so the caller sees a device replaced by
        // a rename.
        Intent data = new Intent();
        data.putExtra("INTENT_DEVICE", mDevInfo);
        setResult(RESULT_OK, data);
        super.back();
    }

}
