/*
 * Lets the user pick the state an infrared-controlled air conditioner should be put in by a
 * scheduled task (power, mode, temperature and fan speed), then turns that state into an infrared
 * code and hands it back to the calling screen. onCreate reads the module and an optional existing
 * task from the intent. init restores any saved state from the task name and loads the product's
 * capabilities from a code file found through the module's database record. The dialog handlers
 * change the shared mBLIrdaConState and call initView to refresh the labels. Save encodes the
 * state with BLIrdaConLib and returns it as the activity result.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLWheelViewAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

public class RMTimerModuleAcSetActivity extends TitleActivity {

    /**
     * The library reads the code file; the product is what that file supports; the state is the
     * selection being edited, which every dialog writes and both initView and the save step read.
     */
    private BLIrdaConLib       mBLIrdaConLib;
    private BLIrdaConProduct   mBLIrdaConProduct;
    private BLIrdaConState     mBLIrdaConState;

    private LinearLayout       mOtherLayout;
    private LinearLayout       mPowerLayout;
    private TextView           mPowerView;
    private TextView           mModeView;
    private TextView           mTempView;
    private TextView           mWindView;

    /**
     * Loaded in init from the module id; its code URL locates the code file, both in init and
     * again on save.
     */
    private ModuleRelationInfo mModuleRelationInfo;
    private BLModuleInfo       mModuleInfo;
    private BLRmPeriodTaskInfo mPeriodTaskInfo;

    /**
     * Label arrays built in init; their positions match the product's mode and windspeed arrays
     * and the minimum-based temperature offsets, so a dialog position can be turned back into a
     * value.
     */
    private String[]           mWindStrs;
    private String[]           mModeStrs;
    private String[]           mTempStrs;
    /**
     * True once the product reports at least one mode, status, wind-direction or wind-speed entry;
     * it decides whether the mode, temperature and wind controls are shown and labelled.
     */
    private boolean            mHasTemAc;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_ac_timer_set_layout);
        setBackWhiteVisible();
        // The module being scheduled; init dereferences it, so it must be present in the intent.
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // Null when a new task is being created; otherwise its name carries the state to restore.
        mPeriodTaskInfo = (BLRmPeriodTaskInfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        findView();
        setListener();
        // init must run before initView because initView reads mBLIrdaConState, which init
        // creates, and findView must come first because init sets mOtherLayout's visibility.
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
            public void doOnClick( View v ) {
                showPowerSelectAlert();
            }
        });
        mModeView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                showModuleSelectAlert();
            }
        });
        mTempView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                showTempSelectAlert();
            }
        });
        mWindView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                showWindSelectAlert();
            }
        });

        // Save ends the screen by passing the encoded code back to the caller through the result
        // intent.
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {

            @Override
            public void doOnClick( View v ) {
                toTimerActivity();
            }
        });
    }

    private void showPowerSelectAlert() {
        BLListAlert.showAlert(this, null, new String[] { getString(R.string.str_scene_batch_switch_open), getString(R.string.str_scene_batch_switch_close) }, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick( int position ) {
                if (mBLIrdaConProduct != null) {
                    // Position 0 is the "open" entry and stores status 1; any other position
                    // stores 0.
                    mBLIrdaConState.status = position == 0 ? 1 : 0;
                    initView();
                }
            }
        });
    }

    private void showModuleSelectAlert() {
        BLListAlert.showAlert(this, null, mModeStrs, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick( int position ) {
                if (mBLIrdaConProduct != null) {
                    // The dialog lists mModeStrs, which was built in the same index order as the
                    // product's mode array, so the clicked position picks the matching mode value.
                    mBLIrdaConState.mode = mBLIrdaConProduct.mode[position];
                    initView();
                }
            }
        });
    }

    private void showTempSelectAlert() {
        // The wheel starts at the current temperature's offset from the product minimum, e.g. 26
        // with a minimum of 16 starts at index 10.
        BLWheelViewAlert.showAlert(this, mTempStrs, mBLIrdaConState.temperature - mBLIrdaConProduct.min_temperature, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick( int position ) {
                if (mBLIrdaConProduct != null) {
                    // Inverse of the starting index: index 10 with a minimum of 16 stores 26.
                    mBLIrdaConState.temperature = mBLIrdaConProduct.min_temperature + position;
                    initView();
                }
            }
        });
    }

    private void showWindSelectAlert() {
        BLListAlert.showAlert(this, null, mWindStrs, new BLListAlert.OnItemClickLister() {

            @Override
            public void onClick( int position ) {
                if (mBLIrdaConProduct != null) {
                    // mWindStrs follows the sorted windspeed array from init, so the position maps
                    // straight to a speed value.
                    mBLIrdaConState.wind_speed = mBLIrdaConProduct.windspeed[position];
                    initView();
                }
            }
        });
    }

    /**
     * Redraws every label from mBLIrdaConState; each dialog handler calls it after changing a
     * field.
     */
    private void initView() {
        // The extra controls are visible only while the power is on and the product has adjustable
        // settings, so turning the power off hides them.
        if (mBLIrdaConState.status == 1 && mHasTemAc) {
            mOtherLayout.setVisibility(View.VISIBLE);
        } else {
            mOtherLayout.setVisibility(View.GONE);
        }
        mPowerView.setText(mBLIrdaConState.status == 1 ? R.string.str_scene_batch_switch_open : R.string.str_scene_batch_switch_close);

        // Without adjustable settings only the power label is refreshed; mode and wind values
        // outside the cases below leave the previous text unchanged.
        if (mHasTemAc) {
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
                default:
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
                default:
                    break;
            }

            mTempView.setText(mBLIrdaConState.temperature + getString(R.string.str_devices_celsius));
        }
    }

    /**
     * Builds the state, restores it from an existing task, then reads the product's code file to
     * set defaults and build the option labels.
     */
    private void init() {
        setTitle(getString(R.string.str_ac_timer_set));
        mBLIrdaConLib = new BLIrdaConLib();
        // A fresh state starts with default field values; they stay that way when there is no task
        // to restore and the code file cannot be read.
        mBLIrdaConState = new BLIrdaConState();
        try {
            if (mPeriodTaskInfo != null) {
                // task name format: moduleId.status.temperature.mode.windSpeed
                String[] data = mPeriodTaskInfo.getName().split("\\.");
                // Only a name with exactly five parts is restored; the first part is the module id
                // and is not used here, and a non-numeric part throws into the empty catch,
                // leaving the fields set before it.
                if (data.length == 5) {
                    mBLIrdaConState.status = Integer.parseInt(data[1]);
                    mBLIrdaConState.temperature = Integer.parseInt(data[2]);
                    mBLIrdaConState.mode = Integer.parseInt(data[3]);
                    mBLIrdaConState.wind_speed = Integer.parseInt(data[4]);
                }
            }
        } catch (Exception e) {}
        try {
            // The code file is named by the MD5 string of the module's code URL, inside the
            // CONCODE_PATH directory.
            mModuleRelationInfo = new ModuleRelationInfoDao(getHelper()).queryForId(mModuleInfo.getModuleId());
            String codefilePath = BLStorageUtils.CONCODE_PATH + File.separator + BLEncryptUtils.MD5String(mModuleRelationInfo.getCodeUrl());
            // Without the file mBLIrdaConProduct stays null, so the dialog handlers ignore
            // selections and mHasTemAc stays false.
            if (new File(codefilePath).exists()) {
                mBLIrdaConProduct = mBLIrdaConLib.irda_con_get_info(codefilePath);
                if (mBLIrdaConProduct == null) {
                    // Returning here also leaves mHasTemAc false and the label arrays unset.
                    return;
                }
                // A new task defaults to power on; an existing task keeps the status parsed from
                // its name.
                if (mPeriodTaskInfo == null) {
                    mBLIrdaConState.status = 1;
                }
                // A product with none of these counts only switches on and off, so the other
                // controls are hidden.
                if (mBLIrdaConProduct.mode_count == 0 && mBLIrdaConProduct.status_count == 0 && mBLIrdaConProduct.windirect_count == 0 && mBLIrdaConProduct.windspeed_count == 0) {
                    mHasTemAc = false;
                    mOtherLayout.setVisibility(View.GONE);
                } else {
                    if (mPeriodTaskInfo == null) {
                        // New tasks start at the middle of the range using integer division, e.g.
                        // 16 and 30 give 23, and 16 and 31 give 23 as well.
                        mBLIrdaConState.temperature = (mBLIrdaConProduct.max_temperature + mBLIrdaConProduct.min_temperature) / 2;
                        mBLIrdaConState.mode = 0;
                        mBLIrdaConState.wind_speed = 0;
                    }
                    mHasTemAc = true;
                    mOtherLayout.setVisibility(View.VISIBLE);
                    String moduleStr;
                    // Sized by mode_count; a mode value not handled below skips its slot, leaving
                    // that entry null.
                    mModeStrs = new String[mBLIrdaConProduct.mode_count];
                    for ( int k = 0; k < mBLIrdaConProduct.mode_count; k++ ) {
                        switch (mBLIrdaConProduct.mode[k]) {
                            case 0:
                                moduleStr = getString(R.string.str_devices_mode_auto);
                                mModeStrs[k] = moduleStr;
                                break;
                            case 1:
                                moduleStr = getString(R.string.str_devices_mode_refrigeration);
                                mModeStrs[k] = moduleStr;
                                break;
                            case 2:
                                moduleStr = getString(R.string.str_devices_mode_dehumidification);
                                mModeStrs[k] = moduleStr;
                                break;
                            case 3:
                                moduleStr = getString(R.string.str_devices_mode_ventilation);
                                mModeStrs[k] = moduleStr;
                                break;
                            case 4:
                                moduleStr = getString(R.string.str_devices_mode_heating);
                                mModeStrs[k] = moduleStr;
                                break;
                            default:
                                continue;
                        }
                    }
                    // One label per whole degree including both ends, e.g. 16 to 30 gives 15
                    // entries, each stored at temp minus the minimum.
                    mTempStrs = new String[mBLIrdaConProduct.max_temperature - mBLIrdaConProduct.min_temperature + 1];
                    for ( int temp = mBLIrdaConProduct.min_temperature; temp <= mBLIrdaConProduct.max_temperature; temp++ ) {
                        mTempStrs[temp - mBLIrdaConProduct.min_temperature] = temp + getString(R.string.str_devices_celsius);
                    }

                    String windStr;
                    // Only the first windspeed_count entries are sorted, so the fan speed list
                    // shows in ascending order, and the dialog reads the same sorted array when a
                    // position is picked.
                    Arrays.sort(mBLIrdaConProduct.windspeed, 0, mBLIrdaConProduct.windspeed_count);
                    // Speeds other than 0 to 3 leave a null label at their position.
                    mWindStrs = new String[mBLIrdaConProduct.windspeed_count];
                    for ( int i = 0; i < mBLIrdaConProduct.windspeed_count; i++ ) {
                        switch (mBLIrdaConProduct.windspeed[i]) {
                            case 0:
                                windStr = getString(R.string.str_devices_mode_auto);
                                mWindStrs[i] = windStr;
                                break;
                            case 1:
                                windStr = getString(R.string.str_common_low);
                                mWindStrs[i] = windStr;
                                break;
                            case 2:
                                windStr = getString(R.string.str_common_middle);
                                mWindStrs[i] = windStr;
                                break;
                            case 3:
                                windStr = getString(R.string.str_common_high);
                                mWindStrs[i] = windStr;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (SQLException e1) {
            // A failed database query is only logged; mModuleRelationInfo stays null and the
            // screen opens without the product loaded.
            e1.printStackTrace();
        }
    }

    /**
     * Encodes the current selection and returns it with a task name in the format init parses, so
     * editing the saved task later restores the same choices.
     */
    private void toTimerActivity() {
        Intent timerSetActivity = new Intent(RMTimerModuleAcSetActivity.this, RMTimerModuleSetActivity.class);
        String codefilePath = BLStorageUtils.CONCODE_PATH + File.separator + BLEncryptUtils.MD5String(mModuleRelationInfo.getCodeUrl());
        // The current hour and minute are written into the state before encoding, so they become
        // part of the generated code.
        mBLIrdaConState.hour = BLDateUtils.getCurrrentHour();
        mBLIrdaConState.minute = BLDateUtils.getCurrrentMin();
        // Builds the raw infrared bytes for the selected state from the same code file; they are
        // stored as a hex string in a single button code.
        byte data[] = mBLIrdaConLib.irda_low_data_output(codefilePath, 0, 38, mBLIrdaConState);
        BLRmButtonCodeInfo rmButtonCodeInfo = new BLRmButtonCodeInfo();
        rmButtonCodeInfo.setCode(BLCommonUtils.bytesToHexString(data));
        ArrayList<BLRmButtonCodeInfo> buttonCodeInfos = new ArrayList<BLRmButtonCodeInfo>();
        buttonCodeInfos.add(rmButtonCodeInfo);
        timerSetActivity.putExtra("INTENT_ARRAY", buttonCodeInfos);
        StringBuffer name = new StringBuffer();
        // Joins the module id, status, temperature, mode and wind speed with dots, e.g. a module
        // id, 1, 23, 0, 0 gives "<id>.1.23.0.0".
        name.append(mModuleInfo.getModuleId()).append(".").append(mBLIrdaConState.status).append(".").append(mBLIrdaConState.temperature).append(".").append(mBLIrdaConState.mode)
                .append(".").append(mBLIrdaConState.wind_speed);
        timerSetActivity.putExtra("INTENT_NAME", name.toString());
        // The result intent carries the one-element code list and the name; back() then closes
        // this screen.
        setResult(RESULT_OK, timerSetActivity);
        back();
    }

}
