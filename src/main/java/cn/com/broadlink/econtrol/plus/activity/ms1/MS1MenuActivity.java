/*
 * Main settings menu for the device, leading to the alarm list, the sound source list and more
 * settings. onCreate reads the device, the bound source list and the queried device info from the
 * intent, then starts BLQueryDeviceTimeDiffTask for the device. The alarm and source screens get
 * the same extras through toActivity. More settings is opened for a result that can replace
 * mShowDevInfo for later launches. back returns to HomePageActivity when the menu was opened
 * without INTENT_ACTION.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.M1QueryDeviceInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class MS1MenuActivity extends TitleActivity {

    private Button                mAlarmButton;
    private Button                mSetMusicButton;
    private Button                mSetMoreButton;

    private BLDeviceInfo          mShowDevInfo;

    private M1QueryDeviceInfoResult mM1QueryDeviceInfoResult;

    private M1BindSourceResult    mBindInfo;

    /**
     * Request code for the more-settings screen.
     */
    private final int             MORE = 10;

    /**
     * INTENT_ACTION extra; null means back also opens HomePageActivity.
     */
    private String                mComponentName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1_menu_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_main_settings);

        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        mShowDevInfo = (BLDeviceInfo)getIntent().getSerializableExtra("INTENT_DEVICE");
        mBindInfo = (M1BindSourceResult)getIntent().getSerializableExtra("INTENT_BIND_LIST");
        mM1QueryDeviceInfoResult = (M1QueryDeviceInfoResult)getIntent().getSerializableExtra("INTENT_DATA");

        findView();
        setListener();

        // Runs once per creation, for the device taken from the intent.
        new BLQueryDeviceTimeDiffTask().execute(new BLDeviceInfo[]{mShowDevInfo});
    }

    private void findView() {
        mAlarmButton = (Button) findViewById(R.id.btn_alarm);
        mSetMusicButton = (Button) findViewById(R.id.btn_set_music);
        mSetMoreButton = (Button) findViewById(R.id.btn_more_set);
    }

    private void setListener() {
        mAlarmButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                toActivity(MS1AlarmListActivity.class);
            }
        });

        mSetMusicButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toActivity(MS1SetSoureListActivity.class);
            }
        });

        mSetMoreButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MS1MenuActivity.this, MS1MoreSetActivity.class);
                intent.putExtra("INTENT_DEVICE", mShowDevInfo);
                intent.putExtra("INTENT_DATA", mM1QueryDeviceInfoResult);
                startActivityForResult(intent, MORE);
            }
        });
    }

    /**
     * Both screens started here get the device id, the device, the bind list and the device info
     * under fixed keys; no result is expected.
     */
    private <T> void toActivity(Class<T> clazz) {
        Intent intent = new Intent();
        intent.setClass(this, clazz);
        intent.putExtra("INTENT_ID", mShowDevInfo.getDid());
        intent.putExtra("INTENT_DEVICE", mShowDevInfo);
        intent.putExtra("INTENT_BIND_LIST", mBindInfo);
        intent.putExtra("INTENT_DATA", mM1QueryDeviceInfoResult);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reply carrying INTENT_DEVICE replaces the device, whatever the request
        // code, so later launches pass the updated one.
        if (resultCode == RESULT_OK) {
            BLDeviceInfo deviceInfo = (BLDeviceInfo)data.getSerializableExtra("INTENT_DEVICE");
            if (deviceInfo != null) {
                mShowDevInfo = deviceInfo;
            }
        }
    }

    @Override
    protected void back() {
        // With no INTENT_ACTION, the home page is started before the normal back handling closes
        // this screen.
        if (mComponentName == null) {
            Intent intent = new Intent();
            intent.setClass(MS1MenuActivity.this, HomePageActivity.class);
            startActivity(intent);
            super.back();
        } else {
            super.back();
        }
    }
}
