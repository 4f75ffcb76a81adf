/*
 * Drives an infrared air conditioner from a phone screen. On create it loads this module's saved
 * state record (on/off status, temperature, mode, wind speed, wind direction) and its code
 * relation from the database, then asks BLCloudAcPrensenter for the code library's product
 * description, whose counts and code arrays decide which controls are shown. Each button edits the
 * state record and calls sendCode, which builds an IR code through the presenter, sends it as hex
 * through RmSendIrCodeUtils, redraws the display and saves the record. A background task reads the
 * device's timer list to set the sleep button, and room temperature arrives through the
 * RMDevStatusListener callbacks after the device comes online.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.base.BLFileUtils;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevOfflineManager;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.rm.RMSleepCurveTool;
import cn.com.broadlink.econtrol.plus.common.rm.RmSendIrCodeUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSuidInfo;
import cn.com.broadlink.econtrol.plus.data.BLRMCloudAcConstants;
import cn.com.broadlink.econtrol.plus.db.dao.BLCloudAcInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurve;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurvePointInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.RMDevStatusQueryPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.RMDevStatusListener;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLRMControlBtnView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The controls depend on two sources: mCloudAcInfo, the persisted state, and mBLIrdaConProduct,
 * which stays null until the presenter's callback delivers it.
 */
public class RMCloudAcControlActivity extends RMBaseActivity implements RMDevStatusListener {
    private LinearLayout                   mRoomTempLayout;
    private RelativeLayout                 mScreenDisplayView;
    private TextView                       mCurTempView;
    private TextView                       mRoomTempView;
    private TextView                       mCurTempUnitView;

    private ImageButton                    mPwrBtn;
    private Button                         mModeBtn;
    private Button                         mWindDirect;
    private Button                         mModeCoolBtn;
    private Button                         mModeHeatBtn;
    private Button                         mModeAutoBtn;
    private Button                         mModeDehumidBtn;
    private Button                         mModeVentilationBtn;
    private ImageView                      mCurModeView;

    private ImageView                      mCurWindView;
    private ImageButton                    mSleepView;

    private BLCloudAcInfo                  mCloudAcInfo;
    /**
     * True only after initAcView has seen a loaded product with at least one mode, status or wind
     * speed code, so code that checks it can use mBLIrdaConProduct without a null test; false
     * selects the simple layout with a single on button.
     */
    private boolean                        mHasTemAc;
    private BLRmButtonInfoDao              mBLRmButtonInfoDao;
    private BLIrdaConProduct               mBLIrdaConProduct;
    private RmSendIrCodeUtils              mRmSendIrCodeUtils;
    private BLCloudAcPrensenter            mBLCloudAcPrensenter;
    private String                         mModuleId;
    private String                         mACNum;
    private ModuleRelationInfo             mModuleRelationInfo;

    private AcSleepCurve                   mAcSleepCurve;
    /**
     * Sleep flags set by QueryRMSleepCurveTask: on means an enabled curve for this module was
     * found, load-fail means the timer query failed, and token-up means the timers hold another
     * module's curve that is used in the family.
     */
    private boolean                        mIsSleepOn       = false;
    private boolean                        mIsSleepLoadFail = false;
    private boolean                        mIsSleepTokeUp   = false;
    /**
     * How many device timers must be removed before a new sleep curve fits; -1 until
     * calcTimerNeed2Del runs, and any value of zero or less lets the editor open.
     */
    private int                            mTimerNeed2Del   = -1;
    private BLRMControlBtnView             mTempControlView = null;
    private BLRMControlBtnView             mWindControlView = null;


    /**
     * Order matters: views must be found before init sets control titles, and init must load
     * mCloudAcInfo before listeners or initAcView read it. The voice guide is shown once per
     * module, keyed by the module id plus "_voiceHint".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_cloud_ac_control_layout);

        findView();
        init();
        setListener();
        initAcView();
        if (AppContents.getSettingInfo().commonGuide(mModuleInfo.getModuleId() + "_voiceHint")) {
            showVoiceGuide();
            AppContents.getSettingInfo().commonGuideClose(mModuleInfo.getModuleId() + "_voiceHint");
        }
    }

    /**
     * The sleep editor can pass a curve back under "INTENT_ACTION", the same key toEditActivity
     * uses; a missing extra keeps the curve already held.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AcSleepCurve curve = (AcSleepCurve)intent.getSerializableExtra("INTENT_ACTION");
        if (curve != null) {
            mAcSleepCurve = curve;
        }
    }

    /**
     * Clearing the fail flag first means a failure in this refresh only shows the abnormal icon,
     * and the alert in onPostExecute appears only on a retry that fails again. The query runs only
     * when the sleep button was not hidden by initAcView.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mIsSleepLoadFail = false;
        if (mSleepView.getVisibility() == View.VISIBLE) {
            querySleepInfoFromDev();
        }
    }

    /**
     * Runs on the application's shared executor instead of the default serial one.
     */
    private void querySleepInfoFromDev() {
        new QueryRMSleepCurveTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void findView() {
        mScreenDisplayView = (RelativeLayout)findViewById(R.id.screen_display_view);
        mRoomTempLayout = (LinearLayout)findViewById(R.id.room_temp_layout);
        mCurTempView = (TextView)findViewById(R.id.cur_ac_temp_view);
        mRoomTempView = (TextView)findViewById(R.id.room_temp_view);
        mCurTempUnitView = (TextView)findViewById(R.id.cur_ac_temp_unit_view);
        mPwrBtn = (ImageButton)findViewById(R.id.btn_pwr);
        mModeBtn = (Button)findViewById(R.id.btn_mode);
        mWindDirect = (Button)findViewById(R.id.btn_wind_dircte);
        mModeCoolBtn = (Button)findViewById(R.id.btn_mode_cool);
        mModeHeatBtn = (Button)findViewById(R.id.btn_mode_heat);
        mModeAutoBtn = (Button)findViewById(R.id.btn_mode_auto);
        mModeDehumidBtn = (Button)findViewById(R.id.btn_mode_dehumidification);
        mModeVentilationBtn = (Button)findViewById(R.id.btn_mode_ventilation);
        mCurModeView = (ImageView)findViewById(R.id.mode_view);
        mCurWindView = (ImageView)findViewById(R.id.wind_view);
        mSleepView = (ImageButton)findViewById(R.id.btn_sleep);
        mTempControlView = (BLRMControlBtnView)findViewById(R.id.btn_temp_control);
        mWindControlView = (BLRMControlBtnView)findViewById(R.id.btn_wind_control);
    }

    /**
     * When the device comes online a status query starts, and its result reaches endQuery on this
     * activity, which shows the room temperature.
     */
    private void setOfflineListener() {
        BLDevOfflineManager blDevOfflineManager = BLDevOfflineManager.getInstance(this);
        blDevOfflineManager
                .setOnStateChangeListener(new BLDevOfflineManager.DevStateChangeListener() {
                    @Override
                    public void onDevOnline() {
                        // 设备上线
                        new RMDevStatusQueryPresenter(RMCloudAcControlActivity.this).queryDevStatus(mModuleInfo.getDid());
                    }

                    @Override
                    public void onDevOffline() {
                    }
                });
    }

    private void setListener() {

        setOfflineListener();

        // With a full product whose status_count is 1, pressing power always sends on; otherwise
        // it toggles, so status 1 becomes 0 and sendCode(0) sends the off code. In the simple
        // layout it always sets 0, and type 0 is the one type sendCode sends while off.
        mPwrBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                if (mBLIrdaConProduct == null) {
                    return;
                }
                if (mHasTemAc) {
                    if (mBLIrdaConProduct.status_count == 1) {
                        mCloudAcInfo.setStatus(1);
                    } else {
                        if (mCloudAcInfo.getStatus() == 0) {
                            mCloudAcInfo.setStatus(1);
                        } else {
                            mCloudAcInfo.setStatus(0);
                        }
                    }
                } else {
                    mCloudAcInfo.setStatus(0);
                }
                sendCode(0);

            }
        });

        // Mode codes used here match the icons in initHasTemView: 0 auto, 1 cool, 2 dehumidify, 3
        // fan only, 4 heat. Type 1 is skipped by sendCode while the status is off.
        mModeAutoBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // 自动
                mCloudAcInfo.setMode(0);
                sendCode(1);
            }
        });

        mModeCoolBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // 制冷
                mCloudAcInfo.setMode(1);
                sendCode(1);
            }
        });

        mModeHeatBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // 制热
                mCloudAcInfo.setMode(4);
                sendCode(1);
            }
        });

        mModeDehumidBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // 除湿
                mCloudAcInfo.setMode(2);
                sendCode(1);
            }
        });

        mModeVentilationBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // 送风
                mCloudAcInfo.setMode(3);
                sendCode(1);
            }
        });

        // Only visible in the simple layout; it switches the record on before sending so
        // sendCode's off check lets type 1 through.
        mModeBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // 打开空调
                mCloudAcInfo.setStatus(1);
                sendCode(1);
            }
        });

        // Direction flips between 1 (auto) and 0 (fixed), with the label updated to match; type 0
        // passes sendCode even when off.
        mWindDirect.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // 风向：自动与固定之间切换
                if (mCloudAcInfo.getWindIrect() == 0) {
                    mCloudAcInfo.setWindIrect(1); // 自动
                    mWindDirect.setText(R.string.rm_ac_wind_direct_auto);
                } else {
                    mCloudAcInfo.setWindIrect(0); // 不自动
                    mWindDirect.setText(R.string.rm_ac_wind_direct_fixed);
                }
                sendCode(0);
            }
        });

        // The temperature is clamped at the product maximum, so at 30 with a maximum of 30 it
        // stays 30 but code type 2 is still sent. In the simple layout the press only turns the
        // record on.
        mTempControlView.setOnUpClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // 温度+
                if (mBLIrdaConProduct != null) {
                    if (mHasTemAc) {
                        int tem = mCloudAcInfo.getTem();
                        if (tem < mBLIrdaConProduct.max_temperature) {
                            mCloudAcInfo.setTem(tem + 1);
                        }
                    } else {
                        mCloudAcInfo.setStatus(1);
                    }
                }
                sendCode(2);

            }
        });

        // Mirror of the up button, clamped at min_temperature and sending type 3.
        mTempControlView.setOnDownClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mBLIrdaConProduct != null) {
                    if (mHasTemAc) {
                        int tem = mCloudAcInfo.getTem();
                        if (tem > mBLIrdaConProduct.min_temperature) {
                            mCloudAcInfo.setTem(tem - 1);
                        }
                    } else {
                        mCloudAcInfo.setStatus(1);
                    }
                }
                sendCode(3);
            }
        });

        // Steps through the product's wind codes by index, which initAcView sorted ascending over
        // the first windspeed_count entries. With codes [1,2,3] and current 2 the index is 1 and
        // the speed becomes 3; at 3 the index 2 plus 1 is not below 3, so nothing changes.
        mWindControlView.setOnUpClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mHasTemAc) {
                    int windSpeed = mCloudAcInfo.getWindSpeed();
                    int windSpeedIndex = getWindIndexByWindCode(windSpeed);

                    if (windSpeedIndex + 1 < mBLIrdaConProduct.windspeed_count) {
                        mCloudAcInfo.setWindSpeed(mBLIrdaConProduct.windspeed[windSpeedIndex + 1]);
                    }
                } else {
                    mCloudAcInfo.setStatus(1);
                }
                sendCode(4);
            }
        });

        // A current code not found in the array maps to index 0, so down leaves it unchanged.
        mWindControlView.setOnDownClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mHasTemAc) {
                    int windSpeed = mCloudAcInfo.getWindSpeed();
                    int windSpeedIndex = getWindIndexByWindCode(windSpeed);
                    if (windSpeedIndex > 0) {
                        mCloudAcInfo.setWindSpeed(mBLIrdaConProduct.windspeed[windSpeedIndex - 1]);
                    }
                } else {
                    mCloudAcInfo.setStatus(1);
                }
                sendCode(4);
            }
        });

        // A failed load turns the button into a retry, a curve held by another module only shows a
        // notice, and otherwise the editor opens with the current on state.
        mSleepView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mIsSleepLoadFail) {
                    querySleepInfoFromDev();
                } else if (mIsSleepTokeUp) {
                    BLAlert.showDilog(RMCloudAcControlActivity.this, null,
                            getString(R.string.str_rm_sleep_token_up_tip),
                            RMCloudAcControlActivity.this.getString(R.string.str_common_ok), null, null);
                } else {
                    gotoEditActivity(mIsSleepOn);
                }
            }
        });
    }

    @Override
    protected String[] titleMenu() {
        return new String[] {getString(R.string.str_appliances_more_timing),
                getString(R.string.str_more_bakcup_code), getString(R.string.str_common_properties)};
    }

    /**
     * Positions follow the order of titleMenu: timers, backup codes, then properties.
     */
    @Override
    protected void onMoreMenuItemClick(int position) {
        if (position == 0) {
            toTimeListActivity();
        } else if (position == 1) {
            toBackUp();
        } else {
            toAttributeActivity();
        }
    }

    /**
     * 获取风速数组的下标
     * @param windCode
     * @return
     */
    private int getWindIndexByWindCode(int windCode) {
        for (int i = 0; i < mBLIrdaConProduct.windspeed.length; i++) {
            if (mBLIrdaConProduct.windspeed[i] == windCode) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Type says which key was pressed: 0 power or wind direction, 1 mode, 2 temperature up, 3
     * temperature down, 4 wind speed. While the record is off only type 0 goes out, so an off unit
     * cannot be changed by other keys.
     */
    private void sendCode(int type) {
        if ((mCloudAcInfo.getStatus() == 0) && (type != 0)) {
            return;
        }

        // While a previous send is still running nothing is sent, redrawn or saved for this press.
        if (!mRmSendIrCodeUtils.inSendCode()) {
            byte[] irCode = mBLCloudAcPrensenter.getAcIrCode(type,
                    mCloudAcInfo.getStatus(),
                    mCloudAcInfo.getTem(),
                    mCloudAcInfo.getMode(),
                    mCloudAcInfo.getWindSpeed(),
                    mCloudAcInfo.getWindIrect()
                    );

            // A null code from the presenter stops here, before the display refresh and the save.
            if (irCode == null) {
                return;
            }
            String code = BLCommonUtils.bytesToHexString(irCode);
            mRmSendIrCodeUtils.execute(mModuleInfo.getDid(), code);

            // The display is redrawn and the record saved only after the send was handed off, so
            // the stored state follows what was last transmitted.
            initHasTemView();
            // 保存
            try {
                new BLCloudAcInfoDao(getHelper()).createOrUpdate(mCloudAcInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 初始化静态数据
     */
    private void init() {
        // A database error here is only printed and leaves the record or relation null; a null
        // relation fails at getCodeUrl below.
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
        try {

            mCloudAcInfo = new BLCloudAcInfoDao(getHelper()).queryForId(mModuleInfo.getModuleId());
            mModuleRelationInfo = new ModuleRelationInfoDao(getHelper()).queryForId(mModuleInfo.getModuleId());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mModuleId = mModuleInfo.getModuleId();
        // The code number is the file name of the code URL up to its first dot, so a file named
        // "abc.bin" gives "abc"; it is later compared with the module id stored in sleep timers.
        String[] fileNames = BLFileUtils.getFileNameByUrlNew(mModuleRelationInfo.getCodeUrl()).split("\\.");
        mACNum = fileNames[0];

        // A module with no saved record starts from a new one tied to its module id; its fields
        // are repaired by initAcView once the product loads.
        if (mCloudAcInfo == null) {
            mCloudAcInfo = new BLCloudAcInfo();
            mCloudAcInfo.setModuleId(mModuleInfo.getModuleId());
        }
        mWindControlView.setTitle(R.string.str_devices_wind_velocity);
        mTempControlView.setTitle(R.string.str_devices_temperature);

        initIRCode(mModuleRelationInfo.getCodeUrl());
    }

    /**
     * 初始化红外码
     * @param codeId
     */
    private void initIRCode(String codeId) {
        // The callback is ignored for a null product or a finishing activity; otherwise it stores
        // the product and rebuilds the controls, which also resets out-of-range state.
        mBLCloudAcPrensenter = BLCloudAcPrensenter.init(this, codeId);
        mBLCloudAcPrensenter.getCloudAcModule(new BLCloudAcPrensenter.LoadIrCodeListener() {
            @Override
            public void complete(BLIrdaConProduct data) {
                if (data != null && !isFinishing()) {
                    mBLIrdaConProduct = data;
                    initAcView();
                }
            }
        });
    }

    /**
     * 根据红外码初始化空调界面
     */
    private void initAcView() {
        // The sleep button is hidden when the product lacks any of mode, wind speed, maximum or
        // minimum temperature. It is never shown again here, so hiding it before the product loads
        // keeps it hidden.
        if (mBLIrdaConProduct != null) {
            // 没有模式、风速或温度时，屏蔽睡眠功能
            if ((mBLIrdaConProduct.mode_count == 0) || (mBLIrdaConProduct.windspeed_count == 0) ||
                    (mBLIrdaConProduct.max_temperature == 0) || (mBLIrdaConProduct.min_temperature == 0)) {
                mSleepView.setVisibility(View.GONE);
            }
            // A product with no mode, status or wind codes is treated as simple: only the on
            // button and the screen remain, and the temperature text is made invisible.
            if ((mBLIrdaConProduct.mode_count == 0) &&
                (mBLIrdaConProduct.status_count == 0) &&
                (mBLIrdaConProduct.windspeed_count == 0)) {
                mHasTemAc = false;
                mScreenDisplayView.setVisibility(View.VISIBLE);
                mModeBtn.setVisibility(View.VISIBLE);
                mModeAutoBtn.setVisibility(View.GONE);
                mModeCoolBtn.setVisibility(View.GONE);
                mModeDehumidBtn.setVisibility(View.GONE);
                mModeHeatBtn.setVisibility(View.GONE);
                mModeVentilationBtn.setVisibility(View.GONE);
                mWindDirect.setVisibility(View.GONE);
                mCurTempView.setVisibility(View.INVISIBLE);
                mCurTempUnitView.setVisibility(View.INVISIBLE);
            } else {
                // Sorting the wind codes lets the wind buttons step up and down by array index.
                Arrays.sort(mBLIrdaConProduct.windspeed, 0, mBLIrdaConProduct.windspeed_count);
                // A stored temperature below the minimum is replaced by 25 when 25 lies strictly
                // inside the range, else by the minimum: range 16 to 30 gives 25, 26 to 30 gives
                // 26, and 16 to 25 gives 16. Mode and wind speed are reset to the product defaults
                // only in this same case.
                if(mCloudAcInfo.getTem() < mBLIrdaConProduct.min_temperature){
                    if ((mBLIrdaConProduct.min_temperature < 25) && (25 < mBLIrdaConProduct.max_temperature)) {
                        mCloudAcInfo.setTem(25);
                    } else {
                        mCloudAcInfo.setTem(mBLIrdaConProduct.min_temperature);
                    }
                    if (mBLIrdaConProduct.mode_count >= 1) {
                        mCloudAcInfo.setMode(BLRMCloudAcConstants.getDefaultMode(mBLIrdaConProduct.mode));
                    }
                    if (mBLIrdaConProduct.windspeed_count >= 1) {
                        mCloudAcInfo.setWindSpeed(BLRMCloudAcConstants.getDefaultWindSpeed(mBLIrdaConProduct.windspeed));
                    }
                }

                if (mBLIrdaConProduct.min_temperature == 0 && mBLIrdaConProduct.max_temperature == 0) {
                    mCurTempView.setVisibility(View.INVISIBLE);
                    mCurTempUnitView.setVisibility(View.INVISIBLE);
                }
                mHasTemAc = true;
                mScreenDisplayView.setVisibility(View.GONE);
                mModeBtn.setVisibility(View.GONE);
                // Only modes the product lists get their buttons made visible; any other mode code
                // is ignored.
                for (int i = 0; i < mBLIrdaConProduct.mode_count; i++) {
                    int mode = mBLIrdaConProduct.mode[i];
                    switch (mode) {
                    case 0:
                        mModeAutoBtn.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        mModeCoolBtn.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        mModeDehumidBtn.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        mModeVentilationBtn.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        mModeHeatBtn.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                    }
                }
            }

        } else {
            mSleepView.setVisibility(View.GONE);
        }

        initHasTemView();
        initRoomTempView();
    }

    /**
     * 室内温度
     */
    private void initRoomTempView() {
        // 室内温度
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());

        if (profileInfo != null) {
            BLDevSuidInfo curSuidInfo = profileInfo.getSuids().get(0);
            List<String> curMultiIntfList = curSuidInfo.getIntfsList();
            if (curMultiIntfList.contains("envtemp")) {
                mRoomTempLayout.setVisibility(View.VISIBLE);

            } else {
                mRoomTempLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The temperature text is always refreshed; the rest applies only to the full layout, where an
     * off record hides the screen and disables every control except power.
     */
    private void initHasTemView() {
        mCurTempView.setText(String.valueOf(mCloudAcInfo.getTem()));

        if (mHasTemAc) {
            if (mCloudAcInfo.getStatus() == 0) {
                mScreenDisplayView.setVisibility(View.INVISIBLE);
                mModeAutoBtn.setEnabled(false);
                mModeCoolBtn.setEnabled(false);
                mModeDehumidBtn.setEnabled(false);
                mModeHeatBtn.setEnabled(false);
                mModeVentilationBtn.setEnabled(false);

                mTempControlView.setButtonEnable(false);
                mWindControlView.setButtonEnable(false);
                mWindDirect.setEnabled(false);
            } else {
                mScreenDisplayView.setVisibility(View.VISIBLE);
                mModeAutoBtn.setEnabled(true);
                mModeCoolBtn.setEnabled(true);
                mModeDehumidBtn.setEnabled(true);
                mModeHeatBtn.setEnabled(true);
                mModeVentilationBtn.setEnabled(true);
                mTempControlView.setButtonEnable(true);
                mWindControlView.setButtonEnable(true);
                mWindDirect.setEnabled(true);
            }

            switch (mCloudAcInfo.getMode()) {
            case 0:
                mCurModeView.setImageResource(R.drawable.rm_ac_auto);
                break;
            case 1:
                mCurModeView.setImageResource(R.drawable.rm_mod_cool);
                break;
            case 4:
                mCurModeView.setImageResource(R.drawable.rm_mod_sun);
                break;
            case 2:
                mCurModeView.setImageResource(R.drawable.rm_mod_rain);
                break;
            case 3:
                mCurModeView.setImageResource(R.drawable.rm_mod_wind);
            }
            // Wind codes 1, 2 and 3 map to increasing icons; any other code, including an unset
            // one, shows the auto icon.
            switch (mCloudAcInfo.getWindSpeed()) {
            case 1:
                mCurWindView.setImageResource(R.drawable.rm_wind_1);
                break;
            case 2:
                mCurWindView.setImageResource(R.drawable.rm_wind_3);
                break;
            case 3:
                mCurWindView.setImageResource(R.drawable.rm_wind_5);
                break;
            default:
                mCurWindView.setImageResource(R.drawable.rm_ac_auto);
                break;
            }

            mCloudAcInfo.getWindIrect();
        }
    }

    @Override
    public void startQuery() {
    }

    /**
     * Results arriving after the activity starts finishing are dropped; a failed query leaves the
     * last shown room temperature in place.
     */
    @Override
    public void endQuery(BLStdControlResult result) {
        if (isFinishing()) {
            return;
        }
        if (result != null && result.succeed()) {
            mRoomTempView.setText(BLDevCtrDataUtils.rmTempParse(result.getData())
                    + getString(R.string.str_devices_celsius));
        }
    }

    /**
     * mIsSleepLoadFail 设置为false
     * @param isOn
     */
    private void setSleepToggleImg(boolean isOn) {
        mIsSleepOn = isOn;
        mIsSleepLoadFail = false;
        if (mIsSleepOn) {
            mSleepView.setImageResource(R.drawable.icon_sleep_on);

        } else {
            mSleepView.setImageResource(R.drawable.icon_sleep_off);
        }
    }

    private void setSleepLoadFail() {
        mIsSleepLoadFail = true;
        mSleepView.setImageResource(R.drawable.icon_sleep_abnormal);
    }

    /**
     * 跳转到备份码控制
     */
    private void toBackUp() {
        Intent backUpIntent = new Intent();
        backUpIntent.putExtra("INTENT_MODEL", mModuleInfo);
        backUpIntent.putExtra("INTENT_ROOM", mRoomInfo);
        backUpIntent.setClass(this, RmBackUpActivity.class);
        startActivity(backUpIntent);
    }

    /**
     * The timer limit is 15 unless the device profile gives an "rmtimer" limit, whose first value
     * is used, and six free slots are kept. With 12 timers and a limit of 15, 12 + 6 - 15 = 3
     * timers must be removed; with 9 the result is 0 and no prompt appears.
     */
    private void calcTimerNeed2Del(List<BLRmPeriodTaskInfo> taskInfos) {
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByDid(mModuleInfo.getDid());
        int timerLimit = 15;
        if (profileInfo != null) {
            List<Integer> limits = profileInfo.getLimitValue("rmtimer");
            if (limits != null) {
                timerLimit = limits.get(0);
            }
        }
        mTimerNeed2Del = taskInfos.size() + 6 - timerLimit;
    }

    /**
     * Callers pass mIsSleepOn as isFirst; when it is false and timers must be removed, a notice
     * with the count is shown and the editor does not open. Otherwise a held curve is edited, or a
     * default one is built from the product with fixed arguments.
     */
    public void gotoEditActivity(boolean isFirst) {
        if (!isFirst && mTimerNeed2Del > 0) {
            BLAlert.showDilog(this, null,
                    getString(R.string.fmt_need_del_timer, mTimerNeed2Del),
                    getString(R.string.str_common_ok), null,
                    new BLAlert.DialogOnClickListener() {

                @Override
                public void onPositiveClick() {
                }

                @Override
                public void onNegativeClick() {
                }
            });
            return;
        }
        if (mAcSleepCurve != null) {
            toEditActivity(mAcSleepCurve, isFirst);
        } else {
            // 按照空调能工作的角度设置一个默认状态
            AcSleepCurve curve = RMSleepCurveTool.getDefaultSleepCurve(mDeviceInfo,
                    mBLIrdaConProduct,
                    23,
                    0,
                    7,
                    0,
                    mModuleId);
            toEditActivity(curve, isFirst);
        }
    }

    /**
     * The curve goes under "INTENT_ACTION", the key onNewIntent reads when the editor returns one,
     * together with the state record and the isFirst flag.
     */
    private void toEditActivity(AcSleepCurve curve, boolean isFirst) {
        Intent intent = new Intent(RMCloudAcControlActivity.this, RmAcEditSleepActivity.class);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_MODULE", mModuleInfo);
        intent.putExtra("INTENT_RELATION", mModuleRelationInfo);
        intent.putExtra("INTENT_CODE_DATA", mCloudAcInfo);
        intent.putExtra("INTENT_ACTION", curve);
        intent.putExtra("INTENT_ADD_TIMER", isFirst);
        startActivity(intent);
    }

    /**
     * Negative results are failures and positive ones set the sleep icon.
     */
    private class QueryRMSleepCurveTask extends AsyncTask<Void, Void, Integer> {
        private static final int ERR_QUERY_TIMER = -1;
        private static final int ERR_SLEEPLINE = -2;
        private static final int RESULT_ON = 1;
        private static final int RESULT_OFF = 2;

        private BLProgressDialog mProgressDialog;

        /**
         * The token flag is cleared before each query, so a notice about another module's curve
         * reflects only the latest read; the dialog cannot be cancelled while the query runs.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsSleepTokeUp = false;
            mProgressDialog = BLProgressDialog.createDialog(RMCloudAcControlActivity.this,
                    R.string.querying);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // 拉取设备定时，最多重试3次
            BLStdControlParam param = BLDevCtrDataUtils.getDevStatus("rmtimer");
            BLStdControlResult controlResult = null;
            // Up to three attempts; if all fail or return nothing, the task reports a timer query
            // failure.
            for (int i = 0; i < 3; i++) {
                controlResult = BLLetWrapperUtil.dnaCtrl(null,
                        mModuleInfo.getDid(), null,
                        param);
                if (controlResult != null && controlResult.succeed()) {
                    break;
                }
            }
            if (controlResult == null || !controlResult.succeed()) {
                return ERR_QUERY_TIMER;
            }
            List<BLRmPeriodTaskInfo> taskInfos =
                    BLDevCtrDataUtils.rmPeriodTaskParse(controlResult.getData());

            // 过滤出空调睡眠曲线
            List<BLRmPeriodTaskInfo> sleepCurveList = RMSleepCurveTool.filterSleepTimer(taskInfos);
            // No sleep timers means sleep is off, and the removal count is computed from the full
            // timer list.
            if (sleepCurveList.size() == 0) {
                calcTimerNeed2Del(taskInfos);
                return RESULT_OFF;
            }

            // 尝试解析成睡眠曲线
            List<AcSleepCurvePointInfo> pointInfos =
                    RMSleepCurveTool.parseToSleepCurveIfComplete(sleepCurveList, 0L);
            // A complete curve whose first point names this module id or this code number is
            // rebuilt into mAcSleepCurve, and its first point's enable flag decides on or off; a
            // rebuild error reports off.
            if (pointInfos != null) {
                if (mModuleId.equals(pointInfos.get(0).moduleId)
                        || mACNum.equals(pointInfos.get(0).moduleId)) {
                    List<AcSleepCurvePointInfo> newPointInfos = new ArrayList<AcSleepCurvePointInfo>();
                    newPointInfos.addAll(pointInfos);
                    try {
                        mAcSleepCurve = RMSleepCurveTool.parsePointToSleepCurve(mDeviceInfo, newPointInfos);
                    } catch (Exception e) {
                        return RESULT_OFF;
                    }
                    if (newPointInfos.get(0).enable) {
                        return RESULT_ON;
                    } else {
                        return RESULT_OFF;
                    }
                } else {
                    // A complete curve owned by another module that the family still uses is left
                    // alone and flagged; one not in use falls through to deletion.
                    boolean isUsedInFamily = RMSleepCurveTool.isUsedInFamily(getHelper(), mACNum);
                    if (isUsedInFamily) {
                        mIsSleepTokeUp = true;
                        return RESULT_OFF;
                    }
                }
            } else {
                // An incomplete set of sleep timers counts all timers, including the sleep ones
                // deleted below, toward the removal number.
                calcTimerNeed2Del(taskInfos);
            }

            // 删除所有空调睡眠曲线
            for (BLRmPeriodTaskInfo task : sleepCurveList) {
                param = BLDevCtrDataUtils.rmTimerTaskDel(task.getIndex());
                BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, param);
            }
            return RESULT_OFF;
        }

        /**
         * A failure shows the alert only if the fail flag was already set, as when the retry
         * button started this query, then marks the button abnormal so the next press retries.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            mProgressDialog.dismiss();
            if (result == RESULT_ON || result == RESULT_OFF) {
                if (result == RESULT_ON) {
                    setSleepToggleImg(true);
                } else {
                    setSleepToggleImg(false);
                }
            } else {
                if (mIsSleepLoadFail) {
                    BLAlert.showDilog(RMCloudAcControlActivity.this, null,
                            getString(R.string.str_rm_code_download_fail_hint),
                            RMCloudAcControlActivity.this.getString(R.string.str_common_ok), null, null);
                }
                setSleepLoadFail();
            }
        }
    }
}
