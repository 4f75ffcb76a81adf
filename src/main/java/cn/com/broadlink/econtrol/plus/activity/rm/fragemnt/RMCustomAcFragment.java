/*
 * Shows a custom air-conditioner remote: a list of learned buttons, a power (off) button, a
 * display of the last sent mode, temperature and fan speed, and an optional room-temperature
 * reading. initView loads the buttons from the local database. It runs on every onResume and after
 * the off button is learned. Tapping a row sends its IR code through the host activity, or in edit
 * mode opens the learning screen for that button. After a send succeeds, sendCmd parses the
 * button's extend string into mCloudAcInfo, redraws the display and saves that state, and init
 * reads it back on the next open.
 */
package cn.com.broadlink.econtrol.plus.activity.rm.fragemnt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.rm.RMCustomAcActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmAcCustomStudyActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevOfflineManager;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.RmQueryIrScoreTask;
import cn.com.broadlink.econtrol.plus.common.rm.RmSendIrCodeUtils;
import cn.com.broadlink.econtrol.plus.common.rm.RmStudyUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSuidInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLCloudAcInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.mvp.presenter.RMDevStatusQueryPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.RMDevStatusListener;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.RmGradeCommonView;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义遥控器空调页面
 *
 */
public class RMCustomAcFragment extends BaseFragment implements RMDevStatusListener {

    /**
     * Request code for the learning screen; onActivityResult only reacts to results that carry it
     * together with RESULT_OK.
     */
    public static final int                 REQUEST_CODE       = 1;                            // 学习页面跳转请求码
    private RMCustomAcActivity              mActivity;                                         // 主页面
    private ImageView                       mModeView;                                         // 模式显示
    private ImageView                       mWindView;                                         // 风速显示
    private TextView                        mCurrTempView;                                     // 温度显示
    private ImageButton                     mAddBtn;                                           // 添加按钮
    private Button                          mPowerBtn;                                         // 电源按钮
    private RelativeLayout                  mTempDisplyView;                                   // 温度显示区
    private ListView                        mBtnListView;                                      // 按钮列表
    private CustomBtnAdpter                 mCustomBtnAdpter;                                  // 列表适配器
    /**
     * Backing list shared with mCustomBtnAdpter. initView clears and refills it in place so the
     * adapter keeps the same reference. It holds custom buttons only; the off button is kept apart
     * in mOffBtnInfo.
     */
    private List<BLRmButtonInfo>            mBtnList           = new ArrayList<BLRmButtonInfo>(); // 列表
    /**
     * Null while no off button is learned; the power button then shows an alert or starts learning
     * instead of sending.
     */
    private BLRmButtonInfo                  mOffBtnInfo;                                       // 关闭按钮信息
    /**
     * Last sent AC state. Status 1 shows the display area and any other status hides it. init
     * makes sure it is never null afterwards.
     */
    private BLCloudAcInfo                   mCloudAcInfo;                                      // 显示空调信息
    /**
     * Set by setInEditBtn and cleared by exitInEditBtn. It switches row taps from sending to
     * re-learning and shows the delete icons.
     */
    private boolean                         mInEditBtn         = false;                        // 是否处于编辑状态
    private RmGradeCommonView               mRmGradeCommonView;                                // 遥控评分视图
    /**
     * Counts successful sends for the rating prompt; -1 marks that the prompt was already opened,
     * which stops the counting.
     */
    private int                             mBtnClickCount;
    private RMDevStatusQueryPresenter       mRMDevStatusQueryPresenter;

    private RmStudyUtils                    mRmStudyUtils;                                   // 学习工具类

    private RmSendIrCodeUtils               mRMSendIrCodeUtils;
    private TextView                        mRoomTempView;

    /**
     * Optional listener that receives the total button count, meaning the custom buttons plus one
     * if the off button exists.
     */
    private OnBtnListListener               mOnBtnListListener;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rm_custom_ac_layout, container, false);
        // The cast requires the host to be RMCustomAcActivity; its device, module and component
        // fields are read throughout this fragment.
        mActivity = (RMCustomAcActivity) getActivity();
        mRmStudyUtils = RmStudyUtils.getInstance(mActivity);
        mRMSendIrCodeUtils = RmSendIrCodeUtils.getInstance(mActivity);
        mRMDevStatusQueryPresenter = new RMDevStatusQueryPresenter(this);
        findView(view);
        setListener();
        // The adapter wraps mBtnList directly; the list stays empty until initView runs from
        // onResume.
        mCustomBtnAdpter = new CustomBtnAdpter(mActivity, mBtnList);
        mBtnListView.setAdapter(mCustomBtnAdpter);
        queryIrScoreStatus();
        // Runs after findView because updateDisplayView writes to the display views.
        init();
        return view;
    }


    // 初始化房间温度视图
    private void initRoomTempView () {
        // Room temperature is only queried when the product profile's first suid lists the
        // "envtemp" interface; the result arrives later in endQuery.
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mActivity.mDeviceInfo.getPid());
        if (profileInfo != null) {
            BLDevSuidInfo suidInfo = (BLDevSuidInfo) profileInfo.getSuids().get(0);
            if (suidInfo.getIntfsList().contains("envtemp")) {
                mRMDevStatusQueryPresenter.queryDevStatus(mActivity.mModuleInfo.getDid());
            }
        }
    }

    /**
     * 视图查找
     *
     * @param view 视图
     */
    private void findView(View view) {
        mRoomTempView = (TextView) view.findViewById(R.id.room_temp_view);
        mCurrTempView = (TextView) view.findViewById(R.id.cur_ac_temp_view);
        mModeView = (ImageView) view.findViewById(R.id.mode_view);
        mWindView = (ImageView) view.findViewById(R.id.wind_view);
        mAddBtn = (ImageButton) view.findViewById(R.id.btn_add);
        mPowerBtn = (Button) view.findViewById(R.id.btn_power);
        mTempDisplyView = (RelativeLayout) view.findViewById(R.id.screen_display_view);
        mBtnListView = (ListView) view.findViewById(R.id.btn_listview);

        mRmGradeCommonView = (RmGradeCommonView) view.findViewById(R.id.rm_grade_view);
    }

    /**
     * 初始化
     */
    private void init() {
        try {
            // The module id is the key that sendCmd stores with the state. A failed query leaves
            // the field null, which the next check replaces with an empty object.
            mCloudAcInfo = new BLCloudAcInfoDao(getHelper()).queryForId(mActivity.mModuleInfo.getModuleId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (mCloudAcInfo == null) {
            mCloudAcInfo = new BLCloudAcInfo();
        }
        updateDisplayView();
    }

    // 设置监听器
    private void setListener() {
        // 添加按钮点击
        mAddBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                studyCustomBtn(null);
            }
        });

        // 电源按钮点击
        mPowerBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Outside edit mode a learned off button is sent. Otherwise an alert is shown when
                // a component name is set, or learning of the off button starts, so in edit mode
                // the power button re-learns it.
                if (mOffBtnInfo != null && !mInEditBtn) {
                    sendCmd(mOffBtnInfo);
                } else {
                    if (mActivity.mComponentName != null) {
                        BLAlert.showDilog(mActivity, null, getString(R.string.str_rm_btn_unstudy), getString(R.string.str_common_sure),
                                null, new BLDialogOnClickListener() {

                                });
                    } else {
                        studyOffBtn();
                    }
                }
            }
        });

        // listview 按钮点击
        mBtnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mBtnList directly because the list view has no header rows.
                if (mInEditBtn) {
                    studyCustomBtn(mBtnList.get(position));
                } else {
                    sendCmd(mBtnList.get(position));
                }
            }
        });

        // After this registration, the room temperature is queried each time the offline manager
        // reports the device online.
        setOfflineListener();

        // Hiding the rating view also stops further prompts, because showIrCodeGradeTip only opens
        // it while it is visible.
        mRmGradeCommonView.setCancelListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mRmGradeCommonView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 学习自定义按钮
     *
     * @param btnInfo
     */
    private void studyCustomBtn(BLRmButtonInfo btnInfo) {
        // A null btnInfo means a new button is learned rather than an existing one.
        btnStudy(false, btnInfo);
    }

    /**
     * 学习关闭按钮
     *
     */
    private void studyOffBtn() {
        btnStudy(true, null);
    }

    /**
     * 学习按钮
     *
     * @param isStudyOffBtn
     */
    private void btnStudy(boolean isStudyOffBtn, BLRmButtonInfo info) {
        // The learning screen receives the off-button flag, the device, the module and the button
        // to re-learn (null for a new one); its result returns through onActivityResult with
        // REQUEST_CODE.
        Intent intent = new Intent(mActivity, RmAcCustomStudyActivity.class);
        intent.putExtra("INTENT_TYPE", isStudyOffBtn);
        intent.putExtra("INTENT_DEVICE", mActivity.mDeviceInfo);
        intent.putExtra("INTENT_MODEL", mActivity.mModuleInfo);
        intent.putExtra("INTENT_DATA", info);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * 控制设备
     *
     * @param info
     */
    private void sendCmd(BLRmButtonInfo info) {
        // The display state only changes when the host activity reports that the code was sent.
        if (mActivity.sendIRCode(info)) {
            showIrCodeGradeTip();
            String ext = info.getExtend();
            if (!TextUtils.isEmpty(ext)) {
                // Extend holds "mode|temp" or "mode|temp|wind", split on an escaped pipe because
                // split takes a regex. For example "1|26|2" gives mode 1, temperature 26 and wind
                // 2, while "4|30" leaves wind at 0.
                String[] tips = ext.split("\\|");
                int mode = Integer.parseInt(tips[0]);
                int temp = Integer.parseInt(tips[1]);
                int windSpeed = 0;
                if (tips.length == 3) {
                    windSpeed = Integer.parseInt(tips[2]);
                }
                // Status 1 makes updateDisplayView show the values. A button without extend sets
                // status 0 and hides the area, while the other fields keep their earlier values.
                mCloudAcInfo.setStatus(1);
                mCloudAcInfo.setMode(mode);
                mCloudAcInfo.setTem(temp);
                mCloudAcInfo.setWindSpeed(windSpeed);
                // Stores the module id so that init's queryForId finds this row on the next open.
                mCloudAcInfo.setModuleId(mActivity.mModuleInfo.getModuleId());
            } else {
                mCloudAcInfo.setStatus(0);
            }
            updateDisplayView();
            // Saved after each send so the display can be restored when the page is opened again.
            try {
                new BLCloudAcInfoDao(getHelper()).createOrUpdate(mCloudAcInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新显示视图
     */
    private void updateDisplayView() {
        // Modes 0 to 4 each pick an icon; any other mode keeps the icon that is already shown.
        if (mCloudAcInfo.getStatus() == 1) {
            mTempDisplyView.setVisibility(View.VISIBLE);
            mCurrTempView.setText("" + mCloudAcInfo.getTem());

            final int mode = mCloudAcInfo.getMode();
            switch (mode) {
            case 0:
                mModeView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.rm_ac_auto));
                break;

            case 1:
                mModeView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.rm_mod_cool));
                break;

            case 2:
                mModeView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.rm_mod_rain));
                break;

            case 3:
                mModeView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.rm_mod_wind));
                break;

            case 4:
                mModeView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.rm_mod_sun));
                break;

            default:
                break;
            }

            int windSpeed = mCloudAcInfo.getWindSpeed();
            // Wind 1, 2 and 3 map to the rm_wind_1, rm_wind_3 and rm_wind_5 images; 0 and any
            // other value show the auto icon.
            switch (windSpeed) {
            case 1:
                mWindView.setImageResource(R.drawable.rm_wind_1);
                break;

            case 2:
                mWindView.setImageResource(R.drawable.rm_wind_3);
                break;

            case 3:
                mWindView.setImageResource(R.drawable.rm_wind_5);
                break;

            default:
                mWindView.setImageResource(R.drawable.rm_ac_auto);
                break;
            }
        } else {
            mTempDisplyView.setVisibility(View.GONE);
        }
    }

    /**
     * 查询是否触发设置评分
     */
    private void queryIrScoreStatus() {
        // Rating is only offered for user-shared codes and when no component name is set; the task
        // runs asynchronously with the irid and reports whether it is already scored.
        if (isFromUserBrand() && mActivity.mComponentName == null) {
            RmQueryIrScoreTask irScoreTask = new RmQueryIrScoreTask(mActivity, new RmQueryIrScoreTask.OnQueryIrScoreListener() {
                @Override
                public void onQuerySuccess(boolean isScored) {
                    if (!isScored) {
                        // 未评分时显示评分视图
                        mRmGradeCommonView.setIrid(getIrId());
                        mRmGradeCommonView.setVisibility(View.VISIBLE);
                    } else {
                        mRmGradeCommonView.setVisibility(View.GONE);
                    }
                }
            });
            irScoreTask.execute(getIrId());
        }
    }

    /**
     * Reads irid from the module's extend JSON and returns it as a string; returns null when
     * extend is null or parses to null.
     */
    private String getIrId() {
        String extend = mActivity.mModuleInfo.getExtend();
        if (extend != null) {
            JSONObject rmExt = JSONObject.parseObject(extend);
            if (rmExt != null) {
                long irid = rmExt.getLongValue("irid");
                return "" + irid;
            }
        }
        return null;
    }

    /**
     * Returns null when the query throws, so the off button's code list can be null.
     */
    private List<BLRmButtonCodeInfo> queryCodeList(BLRmButtonInfo info) {
        try {
            return new BLRmButtonCodeInfoDao(getHelper()).queryCodeListbyBtnId(info.getButtonId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so buttons changed on other screens show up here.
        initView();
    }

    public void setInEditBtn() {
        mInEditBtn = true;
        // Redraws the rows so each getView shows or hides its delete icon.
        mCustomBtnAdpter.notifyDataSetChanged();
    }

    public boolean isInEditBtn() {
        return mInEditBtn;
    }

    public void exitInEditBtn() {
        mInEditBtn = false;
        mCustomBtnAdpter.notifyDataSetChanged();
    }

    private void showIrCodeGradeTip() {
        if (isFromUserBrand()) {
            if (mBtnClickCount != -1) {
                mBtnClickCount++;
                // The prompt opens at the fifth send only while the rating view is visible. For
                // example, if the view is hidden at count 5 the count keeps rising, and each later
                // send checks again.
                if (mBtnClickCount >= 5 && mRmGradeCommonView.getVisibility() == View.VISIBLE) {
                    mRmGradeCommonView.showOpenView();
                    mBtnClickCount = -1;
                }
            }
        }
    }

    /**
     * True only when the extend JSON has irsource equal to "UserShared"; a null extend or a
     * missing key gives false.
     */
    private boolean isFromUserBrand() {
        String extend = mActivity.mModuleInfo.getExtend();
        if (extend != null) {
            JSONObject rmExt = JSONObject.parseObject(extend);
            if (rmExt != null) {
                String source = rmExt.getString("irsource");
                return source != null && source.equals("UserShared");
            }
        }
        return false;
    }

    public void initView() {
        // 初始化视图 查询按钮信息
        try {
            BLRmButtonInfoDao btnInfoDao = new BLRmButtonInfoDao(getHelper());
            // The list is cleared before the query, so if the query throws, the list stays empty.
            mBtnList.clear();
            mBtnList.addAll(btnInfoDao.queryCustomBtnlistWithCode(mActivity.mModuleInfo.getModuleId()));
            // The off button is looked up by its function "off", and its code list is attached so
            // sendCmd can send it.
            mOffBtnInfo = btnInfoDao.queryBtnInfoByFuncation(mActivity.mModuleInfo.getModuleId(), "off");
            if (mOffBtnInfo != null) {
                mOffBtnInfo.setCodeList(queryCodeList(mOffBtnInfo));
            }
            if (mOnBtnListListener != null){
                // For example, 3 custom buttons plus a learned off button report 4.
                mOnBtnListListener.getBtnListListenerSize(mBtnList.size() + ((mOffBtnInfo == null) ? 0 : 1));
            }
            mCustomBtnAdpter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mActivity.setTitle(mActivity.mModuleInfo.getName());

        // 隐藏添加按钮
        if (mActivity.mComponentName != null) {
            // With a component name set, adding buttons is hidden and an unlearned power button
            // gets the unlearned text color.
            mAddBtn.setVisibility(View.GONE);
            if (mOffBtnInfo == null) {
                mPowerBtn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Boolean isStudyOffBtn = data.getBooleanExtra("INTENT_TYPE", false);
            // After off-button learning the list is simply reloaded. After custom learning, the
            // learned code and button go to the activity's edit fragment to be completed there.
            if (isStudyOffBtn) {
                initView();
            } else {
                String code = data.getStringExtra("INTENT_CODE");
                BLRmButtonInfo info = (BLRmButtonInfo) data.getSerializableExtra("INTENT_DATA");
                mActivity.toEditButtonFragment(info, code);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 自定义按钮列表适配器
     *
     */
    private class CustomBtnAdpter extends ArrayAdapter<BLRmButtonInfo> {

        public CustomBtnAdpter(Context context, List<BLRmButtonInfo> objects) {
            // The layout resource is 0 because getView inflates its own item layout.
            super(context, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Recycled rows reuse their ViewHolder from the view tag instead of looking up the
            // child views again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mActivity.getLayoutInflater().inflate(R.layout.rm_custom_ac_item_layout, null);
                holder.modeView = (TextView) convertView.findViewById(R.id.mode_view);
                holder.tempView = (TextView) convertView.findViewById(R.id.temp_view);
                holder.windView = (TextView) convertView.findViewById(R.id.wind_view);
                holder.deleteBtn = (ImageView) convertView.findViewById(R.id.btn_delete_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The delete icon follows edit mode; toggling the mode calls notifyDataSetChanged so
            // every row is redrawn.
            holder.deleteBtn.setVisibility(mInEditBtn ? View.VISIBLE : View.GONE);
            BLRmButtonInfo btnInfo = getItem(position);
            String ext = btnInfo.getExtend();
            // Parse errors are caught here, so one malformed entry does not stop the rest of the
            // list from rendering.
            try {
                if (!TextUtils.isEmpty(ext)) {
                    String[] tips = ext.split("\\|");
                    // Same extend format as sendCmd; the temperature text is shown with a Celsius
                    // suffix without being parsed.
                    holder.tempView.setText(tips[1] + getString(R.string.str_devices_celsius));
                    int mode = Integer.parseInt(tips[0]);
                    int windSpeed = 0;
                    if (tips.length == 3) {
                        windSpeed = Integer.parseInt(tips[2]);
                    }
                    switch (mode) {
                    case 0:
                        holder.modeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ac_mode_auto_black, 0, 0, 0);
                        holder.modeView.setText(R.string.str_devices_mode_auto);
                        break;

                    case 1:
                        holder.modeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ac_mode_cool_black, 0, 0, 0);
                        holder.modeView.setText(R.string.str_devices_mode_refrigeration);
                        break;

                    case 2:
                        holder.modeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ac_mode_humidity_black, 0, 0, 0);
                        holder.modeView.setText(R.string.str_devices_mode_dehumidification);
                        break;
                    case 3:
                        holder.modeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ac_mode_wind_black, 0, 0, 0);
                        holder.modeView.setText(R.string.str_devices_mode_ventilation);
                        break;
                    case 4:
                        holder.modeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ac_mode_heat_black, 0, 0, 0);
                        holder.modeView.setText(R.string.str_devices_mode_heating);
                        break;

                    default:
                        break;
                    }
                    switch (windSpeed) {
                    case 0:
                        holder.windView.setText(R.string.str_devices_mode_auto);
                        break;
                    case 1:
                        holder.windView.setText(R.string.str_common_wind_low);
                        break;
                    case 2:
                        holder.windView.setText(R.string.str_common_wind_middle);
                        break;
                    case 3:
                        holder.windView.setText(R.string.str_common_wind_high);
                        break;
                    default:
                        break;
                    }
                } else {
                    // Rows without extend clear every field, because a recycled view may still
                    // show another button's values.
                    holder.modeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.modeView.setText("");
                    holder.tempView.setText("");
                    holder.windView.setText("");
                }
            } catch (Exception e) {
            }
            // The listener is set again on each bind so that it captures this row's current
            // position.
            holder.deleteBtn.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    deleteBtn(position);
                }
            });
            return convertView;
        }

        /**
         * 删除按钮
         *
         * @param position 按钮在列表中位置
         */
        private void deleteBtn(final int position) {
            // Nothing is removed unless the user confirms in the dialog.
            BLAlert.showDilog(mActivity, getString(R.string.str_common_hint), getString(R.string.str_settings_place_confirm_delete_member),
                    getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            // 确认删除 重置按钮列表
                            List<BLRmButtonInfo> invisibleList = new ArrayList<BLRmButtonInfo>();
                            // A copy without the chosen item is built; mBtnList itself is not
                            // changed here.
                            invisibleList.addAll(mBtnList);
                            invisibleList.remove(position);
                            if (mOnBtnListListener != null){
                                // The size is taken before the off button is appended, so the off
                                // button is counted explicitly as +1.
                                mOnBtnListListener.getBtnListListenerSize(invisibleList.size() + ((mOffBtnInfo == null) ? 0 : 1));
                            }
                            if (mOffBtnInfo != null) {
                                // The off button is appended so that the presenter receives the
                                // full set of buttons to keep, including it.
                                invisibleList.add(mOffBtnInfo);
                            }
                            mActivity.mRMBtnEditPresenter.editRMModuleBtnList(invisibleList);
                        }
                    });

        }

        private class ViewHolder {
            TextView  modeView;
            TextView  tempView;
            TextView  windView;
            ImageView deleteBtn;
        }
    }

    @Override
    public void startQuery() {
    }

    @Override
    public void endQuery(BLStdControlResult result) {
        // The parsed room temperature is cast to int, which drops any fraction before it is shown.
        if (result != null && result.succeed()) {
            int temp = (int) BLDevCtrDataUtils.rmTempParse(result.getData());
            mRoomTempView.setText(String.valueOf(temp));
        }
    }

    /**
     * Receives the button count each time it is reported.
     */
    public interface OnBtnListListener{
        void getBtnListListenerSize(int size);
    }

    /**
     * initView and deleteBtn report the count to this listener after it is set.
     */
    public void setBtnListListener(OnBtnListListener onBtnListListener) {
        mOnBtnListListener = onBtnListListener;
    }

    public void removeBtnListListener() {
        if (mOnBtnListListener != null) {
            mOnBtnListListener = null;
        }
    }

    /**
     * The listener is registered on the offline manager's shared instance; going offline triggers
     * nothing.
     */
    private void setOfflineListener() {
        BLDevOfflineManager.getInstance(mActivity).setOnStateChangeListener(new BLDevOfflineManager.DevStateChangeListener() {
            @Override
            public void onDevOnline() {
                initRoomTempView();
            }

            @Override
            public void onDevOffline() {

            }
        });
    }
}
