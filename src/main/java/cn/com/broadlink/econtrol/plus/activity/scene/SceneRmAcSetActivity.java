/*
 * Lets the user pick power, mode, temperature and wind speed for an infrared air conditioner
 * module, then turns that state into one IR code for a scene. onCreate calls init, which looks up
 * the module's code URL in the database and asks BLCloudAcPrensenter for the product description
 * in the background. The callback runs initAcView, which sets default state and builds the option
 * labels, and initView draws the current state. Each picker changes mBLIrdaConState and redraws.
 * Save builds the code and a readable name, then sends both to DevCmdsTransferStationActivity,
 * along with the screen to return to.
 */
package cn.com.broadlink.econtrol.plus.activity.scene;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLWheelViewAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;

public class SceneRmAcSetActivity extends TitleActivity {

    private LinearLayout        mOtherLayout, mPowerLayout;
    private TextView            mPowerView, mModeView, mTempView, mWindView;

    /**
     * Labels built by initAcView: mModeStrs[i] names mode[i] and mWindStrs[i] names the sorted
     * windspeed[i]. mTempStrs[k] is the temperature min_temperature + k.
     */
    private String[]            mModeStrs, mWindStrs, mTempStrs;

    private BLModuleInfo        mModuleInfo;
    /**
     * Class name of the screen the transfer station should open after saving.
     */
    private String              mComponentName;

    private ModuleRelationInfo  mModuleRelationInfo;
    private BLCloudAcPrensenter mBLCloudAcPrensenter;
    private BLIrdaConProduct    mBLIrdaConProduct;
    private BLIrdaConState      mBLIrdaConState;

    /**
     * True only when the product reports a non-zero mode, status, wind direction or wind speed
     * count. Otherwise the air conditioner is treated as power-only.
     */
    private boolean             mHasTemAc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_rm_ac_set_layout);
        setBackWhiteVisible();
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        findView();
        setListener();
        // init must run before initView because init creates mBLIrdaConState, which initView
        // reads. Product data arrives later through a callback, which shows it again. Until then
        // mHasTemAc is false, so only the power state is shown.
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
                        saveAcCode();
                    }
                });
    }

    private void saveAcCode() {
        // A null result means no code could be built, so saving does nothing and the screen stays
        // open.
        byte[] codeByte = mBLCloudAcPrensenter.getAcIrCode(0, mBLIrdaConState);
        if (codeByte == null) {
            return;
        }
        BLRmButtonCodeInfo buttonCode = new BLRmButtonCodeInfo();
        // The code travels as a hex string, and the transfer station wraps it as an "irda"
        // parameter.
        buttonCode.setCode(BLCommonUtils.bytesToHexString(codeByte));
        ArrayList<BLRmButtonCodeInfo> irCodes = new ArrayList<BLRmButtonCodeInfo>();
        irCodes.add(buttonCode);
        String name = "";
        // When powered on and the product supports more than power, the name lists mode,
        // temperature and wind speed. Mode and wind are
        // taken from the on-screen texts, which initView keeps in step with mBLIrdaConState.
        if (mBLIrdaConState.status == 1 && mHasTemAc) {
            name = (new StringBuffer(getString(R.string.str_scene_batch_switch_open)))//打开
                    .append("、").append(mModeView.getText().toString()).append(getString(R.string.str_devices_mode))//模式
                    .append("、").append(getString(R.string.str_devices_temperature))//温度
                    .append(getString(R.string.str_devices_celsius_zh, mBLIrdaConState.temperature))
                    .append("、").append(getString(R.string.str_devices_wind_velocity))//风速
                    .append(mWindView.getText().toString()).toString();
        } else if (mBLIrdaConState.status == 1) {
            name = getString(R.string.str_scene_batch_switch_open);
        } else {
            name = getString(R.string.str_scene_batch_switch_close);
        }
        Intent intent = new Intent();
        // INTENT_ACTION carries the target class name here. No device is sent, so the transfer
        // station looks it up from the module.
        intent.putExtra("INTENT_ACTION", mComponentName);
        intent.setClass(this, DevCmdsTransferStationActivity.class);
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_ARRAY", irCodes);
        // This activity does not finish itself; if the target screen is below it in the task,
        // CLEAR_TOP closes it along with the others above the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showPowerSelectAlert() {
        BLListAlert.showAlert(this, null, new String[] { getString(R.string.str_scene_batch_switch_open), getString(R.string.str_scene_batch_switch_close) },
                new BLListAlert.OnItemClickLister() {
                    @Override
                    public void onClick(int index) {
                        // Until the product description has loaded, a choice is ignored. Item 0 is
                        // "open", so it sets status 1 and item 1 sets status 0.
                        if (mBLIrdaConProduct != null) {
                            mBLIrdaConState.status = index == 0 ? 1 : 0;
                            initView();
                        }
                    }
                });
    }

    private void showModuleSelectAlert() {
        BLListAlert.showAlert(this, null, mModeStrs, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int index) {
                if (mBLIrdaConProduct != null) {
                    // mModeStrs was built in the order of the mode array, so the picked index maps
                    // straight back to a mode value.
                    mBLIrdaConState.mode = mBLIrdaConProduct.mode[index];
                    initView();
                }
            }
        });
    }

    private void showTempSelectAlert() {
        // The wheel starts at the current temperature's offset: with min 16 and temperature 24 it
        // starts at position 8.
        BLWheelViewAlert.showAlert(this, mTempStrs, mBLIrdaConState.temperature - mBLIrdaConProduct.min_temperature, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int index) {
                if (mBLIrdaConProduct != null) {
                    // The reverse of the starting offset: position 8 with min 16 gives 24.
                    mBLIrdaConState.temperature = mBLIrdaConProduct.min_temperature + index;
                    initView();
                }
            }
        });
    }

    private void showWindSelectAlert() {
        BLListAlert.showAlert(this, null, mWindStrs, new BLListAlert.OnItemClickLister() {
            @Override
            public void onClick(int index) {
                if (mBLIrdaConProduct != null) {
                    // initAcView sorted windspeed before building mWindStrs, so label index i
                    // still matches windspeed[i].
                    mBLIrdaConState.wind_speed = mBLIrdaConProduct.windspeed[index];
                    initView();
                }
            }
        });
    }

    private void initView() {
        setTitle(mModuleInfo.getName());
        // The mode, temperature and wind row is shown only when the unit is on and supports more
        // than power.
        if (mBLIrdaConState.status == 1 && mHasTemAc) {
            mOtherLayout.setVisibility(View.VISIBLE);
        } else {
            mOtherLayout.setVisibility(View.GONE);
        }
        mPowerView.setText(mBLIrdaConState.status == 1 ? R.string.str_scene_batch_switch_open : R.string.str_scene_batch_switch_close);
        if (mHasTemAc) {
            // Mode values 0 to 4 have labels. Any other value leaves the previous text in place.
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
            // Wind values 0 to 3 have labels. Any other value leaves the previous text unchanged.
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
            // The temperature text is rebuilt from the number each time, so it always follows
            // mBLIrdaConState.
            mTempView.setText(mBLIrdaConState.temperature + getString(R.string.str_devices_celsius));
        }
    }

    private void init() {
        mBLIrdaConState = new BLIrdaConState();
        try {
            ModuleRelationInfoDao dao = new ModuleRelationInfoDao(getHelper());
            // The relation row, keyed by the module ID, supplies the URL the presenter loads the
            // IR code data from.
            mModuleRelationInfo = dao.queryForId(mModuleInfo.getModuleId());
            mBLCloudAcPrensenter = BLCloudAcPrensenter.init(this, mModuleRelationInfo.getCodeUrl());
            mBLCloudAcPrensenter.getCloudAcModule(new BLCloudAcPrensenter.LoadIrCodeListener() {
                @Override
                public void complete(BLIrdaConProduct resultData) {
                    // The result is dropped if loading failed or the screen is closing, so views
                    // are not touched after finish.
                    if (resultData == null || isFinishing()) {
                        return;
                    }
                    mBLIrdaConProduct = resultData;
                    initAcView();
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initAcView() {
        if (mBLIrdaConProduct == null) {
            return;
        }
        // Once product data arrives, the state starts powered on, whatever the user picked before.
        mBLIrdaConState.status = 1;
        // When all four counts are zero, only power can be chosen, so the extra row stays hidden.
        if (mBLIrdaConProduct.mode_count == 0 && mBLIrdaConProduct.status_count == 0 && mBLIrdaConProduct.windirect_count == 0
                && mBLIrdaConProduct.windspeed_count == 0) {
            mHasTemAc = false;
            mOtherLayout.setVisibility(View.GONE);
        } else {
            // The default temperature is the integer midpoint: max 30 and min 16 give 23.
            mBLIrdaConState.temperature = (mBLIrdaConProduct.max_temperature + mBLIrdaConProduct.min_temperature) / 2;
            mBLIrdaConState.mode = 0;
            mBLIrdaConState.wind_speed = 0;
            mHasTemAc = true;
            mOtherLayout.setVisibility(View.VISIBLE);
            // One label per supported mode. A mode outside 0 to 4 leaves its slot without a label.
            mModeStrs = new String[mBLIrdaConProduct.mode_count];
            for (int i = 0; i < mBLIrdaConProduct.mode_count; i++) {
                int mode = mBLIrdaConProduct.mode[i];
                switch (mode) {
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
                default:
                    break;
                }
            }
            // One entry per whole degree, both ends included: 16 to 30 gives 15 entries, from "16"
            // plus the degree sign up to "30" plus the degree sign.
            mTempStrs = new String[mBLIrdaConProduct.max_temperature - mBLIrdaConProduct.min_temperature + 1];
            for (int i = mBLIrdaConProduct.min_temperature; i <= mBLIrdaConProduct.max_temperature; i++) {
                mTempStrs[i - mBLIrdaConProduct.min_temperature] = i + getString(R.string.str_devices_celsius);
            }
            // Sorts only the first windspeed_count entries, so the list runs auto, low, middle,
            // high in value order, and picker indexes refer to this sorted order.
            Arrays.sort(mBLIrdaConProduct.windspeed, 0, mBLIrdaConProduct.windspeed_count);
            mWindStrs = new String[mBLIrdaConProduct.windspeed_count];
            for (int i = 0; i < mBLIrdaConProduct.windspeed_count; i++) {
                int wind = mBLIrdaConProduct.windspeed[i];
                switch (wind) {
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
        // Redraws with the new defaults and labels, since the first initView ran before any
        // product data existed.
        initView();
    }
}
