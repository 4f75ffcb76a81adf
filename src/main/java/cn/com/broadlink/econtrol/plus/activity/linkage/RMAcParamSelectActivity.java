/*
 * Lets the user set an infrared air-conditioner state (power, mode, fan speed and temperature) for
 * one device and forwards it as a command. onCreate reads the module and component name, then runs
 * findView, setListener, init and initView; init must come before initView because initView reads
 * the state object and the label arrays. Each picker writes one field of mBLIrdaConState and calls
 * initView to refresh the labels. Saving copies the state into mParamValue under ac_* keys, and
 * saveAcCode starts DevCmdsTransferStationActivity with a readable command name, the parameters,
 * the module and the component name.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLWheelViewAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.HashMap;

public class RMAcParamSelectActivity extends TitleActivity {
    /**
     * Filled only when saving; put overwrites the same five keys, so saving twice does not add
     * entries.
     */
    private HashMap<String, Object>   mParamValue = new HashMap<String, Object>();

    private BLModuleInfo              mModuleInfo;

    private LinearLayout              mOtherLayout;
    private LinearLayout              mPowerLayout;
    private TextView                  mPowerView;
    private TextView                  mModeView;
    private TextView                  mWindView;
    private TextView                  mTempView;

    /**
     * In each label array, the index equals the numeric code stored in the state, except
     * temperature, whose index is the value minus 18.
     */
    private String[]                  mModeStrs;
    private String[]                  mTempStrs;
    private String[]                  mWindStrs;

    /**
     * The one editable state on this screen; every picker writes here and the save button reads
     * it.
     */
    private BLIrdaConState            mBLIrdaConState;
    /**
     * init always sets this to true; if it were false, initView would refresh only the power
     * label.
     */
    private boolean                   mHasTemAc;

    /**
     * Read from "INTENT_ACTION" and forwarded unchanged to the transfer activity.
     */
    private String                    mComponentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_rm_ac_set_layout);

        setBackWhiteVisible();

        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");

        findView();

        setListener();

        init();

        initView();
    }

    private void findView() {
        mOtherLayout = (LinearLayout) findViewById(R.id.other_layout);
        mPowerLayout = (LinearLayout) findViewById(R.id.btn_power);
        mPowerView = (TextView) findViewById(R.id.power_view);
        mModeView = (TextView) findViewById(R.id.btn_mode);
        mTempView = (TextView) findViewById(R.id.btn_temp);
        mWindView = (TextView) findViewById(R.id.btn_wind);
    }

    private void setListener() {
        mPowerLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showPowerSelectAlert();
            }
        });

        mModeView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showModuleSelectAlert();
            }
        });

        mTempView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showTempSelectAlert();
            }
        });

        mWindView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showWindSelectAlert();
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color),
                new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {
                        // No picker here sets wind_direct, so it goes out with whatever value the
                        // state object held when it was created.
                        mParamValue.put("ac_pwr", mBLIrdaConState.status);
                        mParamValue.put("ac_mode", mBLIrdaConState.mode);
                        mParamValue.put("ac_wind_speed", mBLIrdaConState.wind_speed);
                        mParamValue.put("ac_wind_direct", mBLIrdaConState.wind_direct);
                        mParamValue.put("ac_temp", mBLIrdaConState.temperature);
                        saveAcCode();
                    }

                });
    }

    private void saveAcCode() {
        String mCmdName;
        // When the AC is on, the name joins the on label, the mode text with its mode suffix, the
        // temperature label and formatted value, and the fan label with the fan text, separated by
        // "、". When it is off, only the off label is used.
        if (mBLIrdaConState.status == 1) {
            mCmdName = new StringBuffer().append(getString(R.string.str_scene_batch_switch_open)).append("、")
                    .append(mModeView.getText().toString()).append(getString(R.string.str_devices_mode))
                    .append("、").append(getString(R.string.str_devices_temperature))
                    .append(getString(R.string.str_devices_celsius_zh, mBLIrdaConState.temperature))
                    .append("、").append(getString(R.string.str_devices_wind_velocity))
                    .append(mWindView.getText().toString()).toString();
        }
        else {
            mCmdName = getString(R.string.str_scene_batch_switch_close);
        }

        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", mCmdName);
        intent.putExtra("INTENT_PARAM", mParamValue);
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_ACTION", mComponentName);
        intent.setClass(this, DevCmdsTransferStationActivity.class);
        // CLEAR_TOP removes the activities above an existing instance of the transfer station in
        // the task, and this screen is one of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showPowerSelectAlert() {
        BLListAlert.showAlert(this, null, new String[] { getString(R.string.str_scene_batch_switch_open),
                getString(R.string.str_scene_batch_switch_close), }, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int position) {
                // The first item is on (status 1) and any other item is off (status 0).
                mBLIrdaConState.status = position == 0 ? 1 : 0;
                initView();
            }
        });
    }

    private void showModuleSelectAlert() {
        BLListAlert.showAlert(this, null, mModeStrs, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int position) {
                // The mode code is the list index, in the same order as mModeStrs, 0 to 4.
                mBLIrdaConState.mode = position;
                initView();
            }
        });
    }

    private void showTempSelectAlert() {
        // The wheel starts at the temperature minus 18; for example, 28 °C opens at index 10, and
        // choosing index 10 stores 28 again.
        BLWheelViewAlert.showAlert(this, mTempStrs, mBLIrdaConState.temperature - 18,
                new BLListAlert.OnItemClickLister() {
                    @Override
                    public void onClick(int position) {
                        mBLIrdaConState.temperature = position + 18;
                        initView();
                    }
                });
    }

    private void showWindSelectAlert() {
        BLListAlert.showAlert(this, null, mWindStrs, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int position) {
                // The fan speed code is the list index, in the same order as mWindStrs, 0 to 3.
                mBLIrdaConState.wind_speed = position;
                initView();
            }
        });
    }

    private void initView() {
        // The title is set again on every refresh, using the module name.
        setTitle(mModuleInfo.getName());

        if (mBLIrdaConState.status == 1) {
            mPowerView.setText(R.string.str_scene_batch_switch_open);
        }
        else {
            mPowerView.setText(R.string.str_scene_batch_switch_close);
        }

        if (mHasTemAc) {
            // A mode or fan code outside its cases leaves that label's previous text in place.
            switch (mBLIrdaConState.mode) {
                case 0:
                    mModeView.setText(getString(R.string.str_devices_mode_auto));
                    break;
                case 1:
                    mModeView.setText(getString(R.string.str_devices_mode_refrigeration));
                    break;
                case 2:
                    mModeView.setText(getString(R.string.str_devices_mode_dehumidification));
                    break;
                case 3:
                    mModeView.setText(getString(R.string.str_devices_mode_ventilation));
                    break;
                case 4:
                    mModeView.setText(getString(R.string.str_devices_mode_heating));
                    break;
            }

            switch (mBLIrdaConState.wind_speed) {
                case 0:
                    mWindView.setText(getString(R.string.str_devices_mode_auto));
                    break;
                case 1:
                    mWindView.setText(getString(R.string.str_common_low));
                    break;
                case 2:
                    mWindView.setText(getString(R.string.str_common_middle));
                    break;
                case 3:
                    mWindView.setText(getString(R.string.str_common_high));
                    break;
            }

            mTempView.setText(mBLIrdaConState.temperature + getString(R.string.str_devices_celsius));
        }
    }

    private void init() {
        // The defaults are 28 °C, auto mode and auto fan; status is not set here, so power starts
        // at the state object's initial value.
        mBLIrdaConState = new BLIrdaConState();
        mBLIrdaConState.temperature = 28;
        mBLIrdaConState.mode = 0;
        mBLIrdaConState.wind_speed = 0;
        mHasTemAc = true;
        // The mode, fan and temperature controls are made visible because mHasTemAc is always true
        // here.
        mOtherLayout.setVisibility(View.VISIBLE);

        // The loop fills each slot by its index, so slot i holds the label for mode code i.
        mModeStrs = new String[5];
        for (int i = 0; i < mModeStrs.length; i++) {
            switch (i) {
                case 0:
                    mModeStrs[i] = getString(R.string.str_devices_mode_auto);
                    break;
                case 1:
                    mModeStrs[i] = getString(R.string.str_devices_mode_refrigeration);
                    break;
                case 2:
                    mModeStrs[i] = getString(R.string.str_devices_mode_dehumidification);
                    break;
                case 3:
                    mModeStrs[i] = getString(R.string.str_devices_mode_ventilation);
                    break;
                case 4:
                    mModeStrs[i] = getString(R.string.str_devices_mode_heating);
                    break;
            }
        }

        // temperature choices 18..33
        mTempStrs = new String[16];
        // i runs from 18 to 33, filling 16 slots; slot i - 18 is the same offset that
        // showTempSelectAlert uses in both directions.
        for (int i = 18; i <= 33; i++) {
            mTempStrs[i - 18] = i + getString(R.string.str_devices_celsius);
        }

        // Fan code 0 reuses the auto label from the mode list, followed by low, middle and high
        // for codes 1 to 3.
        mWindStrs = new String[4];
        for (int i = 0; i < mWindStrs.length; i++) {
            switch (i) {
                case 0:
                    mWindStrs[i] = getString(R.string.str_devices_mode_auto);
                    break;
                case 1:
                    mWindStrs[i] = getString(R.string.str_common_low);
                    break;
                case 2:
                    mWindStrs[i] = getString(R.string.str_common_middle);
                    break;
                case 3:
                    mWindStrs[i] = getString(R.string.str_common_high);
                    break;
            }
        }
    }
}
