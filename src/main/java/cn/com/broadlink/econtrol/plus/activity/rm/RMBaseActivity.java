/*
 * Provides the shared base for infrared remote control screens: onCreate reads the module, room
 * and device from the intent, adds the voice and more-menu title buttons, sets the title and
 * prunes device timers that point at nothing local. Subclasses supply the menu entries and their
 * click handling, and call sendIRCode with a function key or a button record. Codes come from the
 * button table, matched by module id and key. When an INTENT_ACTION component name is present the
 * screen acts as a picker: the title buttons are not added and chosen codes are forwarded to
 * DevCmdsTransferStationActivity instead of being sent.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleDevCtrlActivity;
import cn.com.broadlink.econtrol.plus.activity.module.CommonModuleMoreActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.DevCmdsTransferStationActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDeviceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.rm.RmSendIrCodeUtils;
import cn.com.broadlink.econtrol.plus.common.rm.RmTimerUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmQueryTimeListResult;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 控制红外设备的基类
 */
public abstract class RMBaseActivity extends TitleDevCtrlActivity {

    /**
     * Request code that links the launch in toAttributeActivity to the branch in onActivityResult
     * that reloads the module and room.
     */
    private static final int REQUEST_CODE_ATTR = 5;

    protected Button                 mBtnTitleMenu;
    protected Button                 mBtnVoice;
    protected Button                 mBtnBack;
    protected RmSendIrCodeUtils      mRmSendIrCodeUtils;

    public BLModuleInfo              mModuleInfo;
    public BLRoomInfo                mRoomInfo;
    public BLDeviceInfo              mDeviceInfo;

    /**
     * Non-null when the intent carries INTENT_ACTION; it suppresses the voice and menu buttons,
     * makes executeCmd forward instead of send, and replaces the study flow with an unlearned-key
     * alert.
     */
    public String                    mComponentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBtnBack = setBackVisible();
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
        // intentData must run first: the two button setups test mComponentName, initTitleNameView
        // reads mModuleInfo and deleteUselessTimer queries timers of mDeviceInfo.
        intentData();
        addVoiceBtn();
        initMoreBtn();
        initTitleNameView();
        deleteUselessTimer();
    }

    /**
     * Applies the parent style, then swaps the title button icons. voiceId is also stored as the
     * voice button's tag so showVoiceGuide can draw the same icon in its hint. Each button changes
     * only if it was added, and the back icon changes only when backId is given.
     */
    protected void setStyle(int style, Integer bgId, Integer voiceId, Integer menuId, Integer backId) {
        super.setStyle(style, bgId);
        if (mBtnVoice != null) {
            mBtnVoice.setTag(voiceId);
            mBtnVoice.setCompoundDrawablesWithIntrinsicBounds(voiceId, 0, 0, 0);
        }
        if (mBtnTitleMenu != null) {
            mBtnTitleMenu.setCompoundDrawablesWithIntrinsicBounds(menuId, 0, 0, 0);
        }
        if (backId != null) {
            mBtnBack.setCompoundDrawablesWithIntrinsicBounds(backId, 0, 0, 0);
        }
    }

    private void intentData() {
        // The module comes from INTENT_MODEL. The room is read from the database by the module's
        // room id, and the device is taken from the device manager cache by the module's did. If
        // the room query throws, mRoomInfo stays null and initTitleNameView just skips the
        // subtitle.
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mComponentName = getIntent().getStringExtra("INTENT_ACTION");
        try {
            mRoomInfo = new BLRoomInfoDao(getHelper()).queryForId(mModuleInfo.getRoomId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
    }

    private void initMoreBtn() {
        // The menu is added only when the subclass returns at least one entry and the screen is
        // not in picker mode; item clicks pass the position to onMoreMenuItemClick.
        if (titleMenu() != null && titleMenu().length > 0 && mComponentName == null) {
            mBtnTitleMenu = addMoreBtn(titleMenu(), new OnSingleItemClickListener() {
                @Override
                public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                    onMoreMenuItemClick(position);
                }
            });
        }
    }

    private void addVoiceBtn() {
        // Subclasses can hide the voice button by overriding showVoiceBtn; picker mode always
        // hides it.
        if (showVoiceBtn() && mComponentName == null) {
            mBtnVoice = addRightBtn(getResources().getDrawable(R.drawable.icon_rm_voice), new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    toVoiceHelpActivity();
                }
            });
        }
    }

    protected boolean showVoiceBtn() {
        return true;
    }

    protected abstract String[] titleMenu();

    protected abstract void onMoreMenuItemClick(int pos);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the attribute screen opened by toAttributeActivity lands
        // here; the edited module and room replace the current ones, and the title and subtitle
        // are redrawn.
        if (requestCode == REQUEST_CODE_ATTR && resultCode == RESULT_OK) {
            mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
            mRoomInfo = (BLRoomInfo) data.getSerializableExtra("INTENT_ROOM");
            initTitleNameView();
        }
    }

    private void initTitleNameView() {
        setTitle(mModuleInfo.getName());
        if (mRoomInfo != null) {
            setSubTitle(mRoomInfo.getName());
        }
    }

    /**
     * Overlays a hint layer on the content, showing the voice icon and a text naming the module.
     * Tapping the layer dismisses it; tapping the icon dismisses it and also opens the voice help
     * page. Does nothing when no voice button was added.
     */
    public void showVoiceGuide() {
        if (mBtnVoice == null) {
            return;
        }

        final View voiceHelpFloatView = LayoutInflater.from(this).inflate(R.layout.title_voice_help_float_layout, null);
        mContentLayout.addView(voiceHelpFloatView);

        final ImageView ivVoiceHelp = (ImageView) voiceHelpFloatView.findViewById(R.id.iv_voice_help);
        TextView tvVoiceHelp = (TextView) voiceHelpFloatView.findViewById(R.id.tv_voice_help);
        tvVoiceHelp.setText(getString(R.string.str_rm_voice_help_hint, mModuleInfo.getName()));
        // The tag holds the drawable id stored by setStyle; with no tag, the layout's own image is
        // kept.
        if (mBtnVoice.getTag() != null) {
            ivVoiceHelp.setImageDrawable(getResources().getDrawable(Integer.parseInt(String.valueOf(mBtnVoice.getTag()))));
        }

        voiceHelpFloatView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mContentLayout.removeView(voiceHelpFloatView);
            }
        });
        ivVoiceHelp.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mContentLayout.removeView(voiceHelpFloatView);
                toVoiceHelpActivity();
            }
        });

        // Positioning waits for the next pre-draw pass so the button has a screen location and a
        // width; the listener removes itself so it runs once.
        mBtnVoice.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mBtnVoice.getViewTreeObserver().removeOnPreDrawListener(this);
                initVoiceFloatLocation(ivVoiceHelp);
                return true;
            }
        });
    }

    private void initVoiceFloatLocation(ImageView ivVoiceHelp) {
        int[] location = new int[2];
        mBtnVoice.getLocationOnScreen(location);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivVoiceHelp.getLayoutParams();
        // Centres the hint icon horizontally over the voice button, taking P_WIDTH as the parent
        // width. With P_WIDTH 1080, button x 960, button width 96 and icon width 120, the margin
        // is 1080 - 960 - 60 - 48 = 12, which puts both centres at 1008.
        params.rightMargin = BLSettings.P_WIDTH - location[0] - ivVoiceHelp.getWidth() / 2 - mBtnVoice.getWidth() / 2;
        // The icon's top edge matches the button's screen y.
        params.topMargin = location[1];
        ivVoiceHelp.setLayoutParams(params);
    }

    private void toVoiceHelpActivity() {
        Intent intent = new Intent(this, BaseCordovaActivity.class);
        String url = BLApiUrls.BL_SUPPORT_VOICE_CONTROL;
        JSONObject deviceInfo = new JSONObject();
        // For module type 27 the pid is read from the module's extend JSON; every other type is
        // mapped to a pid by rmModuleType2Pid.
        if (mModuleInfo.getType() == 27) {
            deviceInfo.put("pid", ((JSONObject) JSON.parse(mModuleInfo.getExtend())).getString("pid"));
        } else {
            deviceInfo.put("pid", BLCommonUtils.rmModuleType2Pid(mModuleInfo.getType()));
        }
        deviceInfo.put("name", mModuleInfo.getName());
        // The pid and module name travel as one URL-encoded JSON object in the deviceInfo query
        // parameter of the voice support page.
        intent.putExtra("INTENT_URL", url + "?deviceInfo=" + Uri.encode(deviceInfo.toJSONString()));
        startActivity(intent);
    }

    @Override
    protected BLDeviceInfo provideDevInfo() {
        return mDeviceInfo;
    }

    protected void toAttributeActivity() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        // Types 15, 16 and 17 open RMModuleMoreActivity; every other type opens
        // CommonModuleMoreActivity. Both receive the device, module and room, and the result comes
        // back through REQUEST_CODE_ATTR.
        if (mModuleInfo.getType() == 15
              || mModuleInfo.getType() == 16
              || mModuleInfo.getType() == 17) {
            intent.setClass(RMBaseActivity.this, RMModuleMoreActivity.class);
        } else {
            intent.setClass(RMBaseActivity.this, CommonModuleMoreActivity.class);
        }
        startActivityForResult(intent, REQUEST_CODE_ATTR);
    }

    protected void toTimeListActivity() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        intent.setClass(RMBaseActivity.this, RMTimerListActivity.class);
        startActivity(intent);
    }

    /***
     * 发送指令
     */
    public boolean sendIRCode(String key) {
        // Looks up the learned codes for the function key; a null from a failed query is handled
        // like an empty list. Returns true only when codes were sent to the device, and false when
        // they were forwarded in picker mode or the key is unlearned.
        List<BLRmButtonCodeInfo> rmBtnList = queryCodeList(key);
        if (rmBtnList != null && !rmBtnList.isEmpty()) {
            return executeCmd(functionName(key), key, rmBtnList);
        } else {
            // In normal mode an unlearned key goes to toStudyIRCode, which does nothing unless a
            // subclass overrides it; in picker mode the user only gets an alert.
            if (mComponentName == null) {
                toStudyIRCode(key);
            } else {
                //该按键未学习
                BLAlert.showDilog(this, null, getString(R.string.str_rm_btn_unstudy), getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {

                });
            }
            return false;
        }
    }

    /**
     * Variant for a button record that already carries its codes. The button's name labels the
     * command and no function key is passed on; an empty code list shows a learn-first toast
     * instead.
     */
    public boolean sendIRCode(BLRmButtonInfo btnInfo) {
        List<BLRmButtonCodeInfo> rmBtnList = btnInfo.getCodeList();
        if (rmBtnList != null && !rmBtnList.isEmpty()) {
            return executeCmd(btnInfo.getName(), null, rmBtnList);
        } else {
            BLCommonUtils.toastShow(this, R.string.str_devices_learn_button_first);
            return false;
        }
    }

    protected void toStudyIRCode(String funcKey) {
    }

    /**
     * In picker mode the codes, key, name, module and component name go into an intent for
     * DevCmdsTransferStationActivity with CLEAR_TOP, and the method reports false. Otherwise the
     * codes are sent through RmSendIrCodeUtils for this module.
     */
    private boolean executeCmd(String name, String funKey, List<BLRmButtonCodeInfo> rmBtnList) {
        if (mComponentName != null) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_ARRAY", (ArrayList<BLRmButtonCodeInfo>) rmBtnList);
            intent.putExtra("INTENT_CODE", funKey);
            intent.putExtra("INTENT_NAME", name);
            intent.putExtra("INTENT_MODEL", mModuleInfo);
            intent.putExtra("INTENT_ACTION", mComponentName);
            intent.setClass(RMBaseActivity.this, DevCmdsTransferStationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return false;
        } else {
            mRmSendIrCodeUtils.execute(mModuleInfo, rmBtnList);
            return true;
        }
    }

    /**
     * Builds the label passed with a command. For modules that isRmTCModule accepts, only all_on,
     * all_off and line_1 to line_3 on or off get a label. For example, line_2_on gives the open
     * prefix followed by the stored name of that line's button. Any other key yields null.
     */
    private String functionName(String funKey) {
        if (BLModuleType.isRmTCModule(mModuleInfo.getType())) {
            String functionName = null;
            if (funKey.equals("all_on")) {
                functionName = getString(R.string.str_audio_all_open);
            } else if (funKey.equals("all_off")) {
                functionName = getString(R.string.str_audio_all_close);
            } else if (funKey.equals("line_1_on") || funKey
                    .equals("line_2_on") || funKey
                    .equals("line_3_on")) {
                BLRmButtonInfo btnInfo = queryBtnInfo(funKey);
                functionName = getString(R.string.str_scene_batch_switch_open) + btnInfo.getName();
            } else if (funKey.equals("line_1_off") || funKey
                    .equals("line_2_off") || funKey.equals("line_3_off")) {
                BLRmButtonInfo btnInfo = queryBtnInfo(funKey);
                functionName = getString(R.string.str_scene_batch_switch_close) + btnInfo.getName();
            }
            return functionName;
        } else {
            // Other modules take the fixed name for the key from BLRMConstants and fall back to
            // the stored button's name, so a key with neither returns null.
            String name = BLRMConstants.getRmBtnNameByFuncation(this, funKey);
            if (name == null) {
                BLRmButtonInfo btnInfo = queryBtnInfo(funKey);
                if (btnInfo != null) {
                    name = btnInfo.getName();
                }
            }
            return name;
        }
    }

    /**
     * Both lookups match on this module's id and the function key, and return null when the
     * database query throws.
     */
    private BLRmButtonInfo queryBtnInfo(String funKey) {
        try {
            BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
            return dao.queryBtnInfoByFuncation(mModuleInfo.getModuleId(), funKey);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<BLRmButtonCodeInfo> queryCodeList(String funKey) {
        try {
            BLRmButtonInfoDao dao = new BLRmButtonInfoDao(getHelper());
            return dao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), funKey);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 清理无效定时任务
     */
    private void deleteUselessTimer() {
        // Fetches the device's timer list off the main thread and handles the result on the main
        // thread. Timers whose name points at no local module or cached device are collected, then
        // deleted in one call once the stream completes.
        RmTimerUtils.getInstance().timerList(mDeviceInfo).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BLRmQueryTimeListResult>() {

                    // Filled in onNext and read in onComplete; an error ends the stream without
                    // deleting anything.
                    List<BLRmPeriodTaskInfo> mDeleteList = new ArrayList<>();

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BLRmQueryTimeListResult result) {
                        if (result != null && result.succeed()) {
                            try {
                                BLModuleInfoDao mModuleInfoDao = new BLModuleInfoDao(getHelper());
                                BLDeviceManager deviceManager = BLDeviceManager.getInstance(RMBaseActivity.this);
                                for (BLRmPeriodTaskInfo timerInfo : result.getTimerList()) {
                                    // A dotted name uses its first segment as an id: "abc.1" is
                                    // looked up as module id abc and, if no module has that id,
                                    // tried as a device did. Names without dots fall through to
                                    // the comma format below. A name made only of dots splits into
                                    // nothing and is skipped entirely.
                                    String[] parseName = timerInfo.getName().split("\\.");
                                    if (parseName.length == 0) {
                                        continue;
                                    } else if (parseName.length == 1) {
                                        //名称以逗号分隔，首段为设备did
                                        parseName = timerInfo.getName().split(",");
                                        // A name with no comma matches nothing here, so the timer
                                        // gets neither a module nor a device.
                                        if (parseName.length > 1) {
                                            timerInfo.setDeviceInfo(deviceManager.queryDeivceFromCache(parseName[0]));
                                        }
                                    } else {
                                        BLModuleInfo moduleInfo = mModuleInfoDao.queryForId(parseName[0]);
                                        if (moduleInfo == null) {
                                            timerInfo.setDeviceInfo(deviceManager.queryDeivceFromCache(parseName[0]));
                                        } else {
                                            timerInfo.setModuleInfo(moduleInfo);
                                        }
                                    }
                                    // A timer left with neither a module nor a device, for example
                                    // one whose first segment found nothing, is queued for
                                    // deletion.
                                    if (timerInfo.getModuleInfo() == null && timerInfo.getDeviceInfo() == null) {
                                        mDeleteList.add(timerInfo);
                                    }
                                }
                            } catch (SQLException e) {
                                // An SQLException stops the scan, but timers already queued are
                                // still deleted in onComplete.
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        // The delete call runs only when something was queued; its result is
                        // subscribed to but not observed.
                        if (mDeleteList.size() > 0) {
                            RmTimerUtils.getInstance().deleteTimerList(mDeviceInfo, mDeleteList)
                                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                    .subscribe();
                        }
                    }
                });
    }

}
