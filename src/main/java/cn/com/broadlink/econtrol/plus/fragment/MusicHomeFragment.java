/*
 * Shows and controls one music device of a room on the home screen. onResume loads the room's
 * devices from the database, keeps those whose profile is in the MS1 category, picks one to show,
 * and starts a timer that polls it every 4 seconds. Each tick reads the device state ("devstate")
 * and the playback state ("pbstate") through BLLetWrapperUtil.dnaCtrl on the timer thread. It
 * stores them in mM1QueryDeviceInfoResult and mM1PalyInfoResult and posts initView to the UI
 * thread, which redraws the title, play button, play mode, volume, battery and sleep icons. Button
 * handlers send commands through ControlMS1Task, which sets mInCotrolDev while a command is in
 * flight so the poll does not store state meanwhile. The bound-source list, used to show and cycle
 * the play mode, is reloaded on the first tick and then about every 61 ticks.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.ms1.MS1MenuActivity;
import cn.com.broadlink.econtrol.plus.activity.ms1.MS1SetSoureListActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1TaobaoUtil;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.HomeSettingInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.HomeSettingInfo;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.M1PalyInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.M1QueryDeviceInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.M1SourceNumResult;
import cn.com.broadlink.econtrol.plus.http.data.SearchSongResult;
import cn.com.broadlink.econtrol.plus.http.data.SongInfo;
import cn.com.broadlink.econtrol.plus.http.data.XiamiSearchParam;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListChooseAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MusicHomeFragment extends BaseFragment {

    /**
     * Device currently shown and controlled. It is chosen in initData or by the user in
     * setOnHomeShowAlert. It is null when the room has no MS1-category device; then no timer
     * starts and most buttons do nothing.
     */
    private BLDeviceInfo                                    mShowDevInfo;

    private ImageButton                                     mPlayModeBtn;

    private ImageButton                                     mUpBtn;

    private ImageButton                                     mStopBtn;

    private ImageButton                                     mNextBtn;

    private ImageButton                                     mMoreBtn;

    private ImageButton                                     mSleepModeBtn;

    private ImageButton                                     mBoundSoureBtn;

    private ImageButton                                     mPowerBtn;

    private ImageButton                                     mMinVolumeBtn;

    private ImageButton                                     mMaxVolumeBtn;

    private ImageView                                       mMusicBgView;

    private TextView                                        mMusicNameView;

    private TextView                                        mMusicAuthorView;

    private ImageView                                       mBatteryView;

    private SeekBar                                         mVoiceSeekBar;

    /**
     * MS1-category devices of the room, rebuilt by initData on every resume. With more than one
     * entry, the more button opens a chooser instead of the menu.
     */
    private List<BLDeviceInfo>                              mDevList                = new ArrayList<BLDeviceInfo>();

    /**
     * Last device state stored by the poll. It stays null until the first successful read, which
     * keeps the power, sleep and source buttons inactive until then.
     */
    private M1QueryDeviceInfoResult                         mM1QueryDeviceInfoResult;

    /**
     * Last playback state stored by the poll. Its status, name and source drive the play button,
     * the title and the play-mode icon.
     */
    private M1PalyInfoResult                                mM1PalyInfoResult;

    /**
     * The refresh timer's thread fills this list and UI click handlers read it. It is replaced by a
     * new list, never changed in place.
     */
    private volatile List<BindSoureInfo>                    mBindSoureList          = new ArrayList<BindSoureInfo>();

    /**
     * Host activity, cast in onAttach. It receives onDevSwitch, onSelectCDPostion and
     * onRefreshMusicState calls from this fragment.
     */
    private HomeWindowFragment.OnHomeMusicSelectListener    mOnHomeMusicSelectListener;

    private BLImageLoaderUtils                              mBlImageLoaderUtils;

    /**
     * Set in ControlMS1Task.onPreExecute and cleared in onPostExecute. While it is true, the poll
     * stores no results and the play/pause button ignores taps.
     */
    private boolean                                         mInCotrolDev            = false;

    /**
     * Non-null only between startRefreshTimer and stopRefershTimer, so each resume runs at most
     * one timer.
     */
    private Timer                                           mRefershTimer;

    /**
     * Tick counter for reloading bound sources. onResume sets it to 70, so the first tick (71 >
     * 60) reloads at once. After that it restarts at 0, so reloads repeat every 61 ticks of 4 s,
     * about 244 s.
     */
    private int                                             mBoudRefreshTime;

    private LinearLayout                                    mContentCtrlLayout;

    private LinearLayout                                    mSeekbarLayout;

    /**
     * Room taken from the INTENT_ID argument. When it is null, initData loads no devices.
     */
    private String                                          mRoomId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity does not implement the listener
        // interface.
        mOnHomeMusicSelectListener = (HomeWindowFragment.OnHomeMusicSelectListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mRoomId = bundle.getString("INTENT_ID");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_home_show_layout, container, false);
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(getActivity());

        // Views must be found before setListener runs, because the listeners dereference them.
        findView(view);

        setListener();

        return view;
    }

    private void findView(View view) {
        mContentCtrlLayout = (LinearLayout) view.findViewById(R.id.content_contorl_layout);
        mSeekbarLayout = (LinearLayout) view.findViewById(R.id.seekbar_layout);

        mMusicNameView = (TextView) view.findViewById(R.id.music_name_view);
        mMusicAuthorView = (TextView) view.findViewById(R.id.music_author_view);
        mMusicBgView = (ImageView) view.findViewById(R.id.music_bg_view);
        mBatteryView = (ImageView) view.findViewById(R.id.battery_view);

        mPlayModeBtn = (ImageButton) view.findViewById(R.id.btn_play_mode);
        mUpBtn = (ImageButton) view.findViewById(R.id.btn_up);
        mStopBtn = (ImageButton) view.findViewById(R.id.btn_stop);
        mNextBtn = (ImageButton) view.findViewById(R.id.btn_next);
        mMoreBtn = (ImageButton) view.findViewById(R.id.btn_more);
        mSleepModeBtn = (ImageButton) view.findViewById(R.id.btn_sleep);
        mBoundSoureBtn = (ImageButton) view.findViewById(R.id.btn_soure);
        mMinVolumeBtn = (ImageButton) view.findViewById(R.id.btn_min_volume);
        mMaxVolumeBtn = (ImageButton) view.findViewById(R.id.btn_max_volume);
        mPowerBtn = (ImageButton) view.findViewById(R.id.btn_power);

        mVoiceSeekBar = (SeekBar) view.findViewById(R.id.voice_seekbar);
    }

    /**
     * Wires every control. Most handlers do nothing until a device is chosen, and some also wait
     * until the first poll has returned device or playback state.
     */
    private void setListener() {
        mPowerBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Power-off waits for the device state because closeMs1 reads its adapter flag to
                // pick the hint text.
                if (mM1QueryDeviceInfoResult != null) {
                    closeMs1();
                }
            }
        });
        // One-shot layout check before the first draw. When the control area is shorter than 300
        // dp, the seek bar's top margin is cut to 5 px so the controls fit.
        mContentCtrlLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // The listener is removed first so the check runs once; returning true lets this
                // frame draw.
                mContentCtrlLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                if (mContentCtrlLayout.getHeight() < BLCommonUtils.dip2px(getActivity(), 300.0F)) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mSeekbarLayout.getLayoutParams();
                    layoutParams.topMargin = 5;

                    mSeekbarLayout.setLayoutParams(layoutParams);
                }
                return true;
            }
        });

        mPlayModeBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                setPlayType();
            }
        });

        mUpBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                controlDev("playprev");
            }
        });

        mStopBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Taps are ignored while a command is in flight, because the status this toggle
                // relies on may be stale.
                if (mInCotrolDev) {
                    return;
                }

                // Toggles on the last polled status. "play" or "loading" sends a pause; any other
                // status resumes. The icon is switched at once, before the device confirms, and a
                // later poll redraws it from the real status.
                if (mM1PalyInfoResult != null && mShowDevInfo != null) {
                    if (mM1PalyInfoResult.getStatus().equals("play") || mM1PalyInfoResult.getStatus().equals("loading")) {
                        mStopBtn.setImageResource(R.drawable.btn_ms1_play);
                        controlDev("pausesource");
                    } else {
                        mStopBtn.setImageResource(R.drawable.btn_ms1_stop);

                        // Resumes by template index, which is the current source's position in
                        // MS1Constat.SOURCE_ARRAY. For example, a source at index 2 sends
                        // playcursource 2. A source not found in the array uses the host's
                        // selected CD position instead.
                        int templateId = Arrays.asList(MS1Constat.SOURCE_ARRAY).indexOf(mM1PalyInfoResult.getSource());
                        if (templateId == -1) {
                            templateId = mOnHomeMusicSelectListener.onSelectCDPostion();
                        }
                        BLStdControlParam controlParam = BLDevCtrDataUtils.setDevStatus("playcursource", templateId);

                        // Sent directly, not through controlDev, so no online check runs before
                        // this command.
                        new ControlMS1Task().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, controlParam);
                    }
                }
            }
        });

        mNextBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                controlDev("playnext");
            }
        });

        mSleepModeBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mM1QueryDeviceInfoResult != null && mShowDevInfo != null) {
                    // Needs the device state for the current sleep mode and an online device. When
                    // the device is offline, a network toast is shown instead.
                    if (isOnLine(mShowDevInfo)) {
                        setSleepModule();
                    }
                }
            }
        });

        mBoundSoureBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mShowDevInfo != null && mM1QueryDeviceInfoResult != null) {
                    if (isOnLine(mShowDevInfo)) {
                        // The current bound sources are wrapped in one result object, so the list
                        // screen gets them as a single extra along with the device and its state.
                        M1BindSourceResult bindSourceResult = new M1BindSourceResult();
                        bindSourceResult.setMap(mBindSoureList);

                        Intent intent = new Intent();
                        intent.putExtra("INTENT_DEVICE", mShowDevInfo);
                        intent.putExtra("INTENT_ID", mShowDevInfo.getDid());
                        intent.putExtra("INTENT_BIND_LIST", bindSourceResult);
                        intent.putExtra("INTENT_DATA", mM1QueryDeviceInfoResult);
                        intent.setClass(getActivity(), MS1SetSoureListActivity.class);
                        getActivity().startActivity(intent);
                    }
                }
            }
        });

        mMinVolumeBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mShowDevInfo != null) {
                    // The min and max buttons skip the online check and set the volume straight to
                    // 0 or to the seek bar's max.
                    BLStdControlParam controlParam = BLDevCtrDataUtils.setDevStatus("setvol", 0);
                    new ControlMS1Task().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, controlParam);
                }
            }
        });

        mMaxVolumeBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mShowDevInfo != null) {
                    BLStdControlParam controlParam = BLDevCtrDataUtils.setDevStatus("setvol", mVoiceSeekBar.getMax());
                    new ControlMS1Task().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, controlParam);
                }
            }
        });

        mVoiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
                // Volume is sent only when the drag ends, not on each progress change, so each
                // gesture produces one command.
                int volumeProgress = sb.getProgress();

                if (mShowDevInfo != null) {
                    BLStdControlParam controlParam = BLDevCtrDataUtils.setDevStatus("setvol", volumeProgress);
                    new ControlMS1Task().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, controlParam);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onProgressChanged(SeekBar sb, int volume, boolean fromUser) {
            }
        });

        mMoreBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // With several music devices this button first asks which one to use. With one or
                // none, it opens the menu for the shown device, if there is one.
                if (mDevList.size() > 1) {
                    devSelectAlert();
                } else {
                    if (mShowDevInfo != null) {
                        new QueryDevPlayInfoTask().execute(mShowDevInfo);
                    }
                }
            }
        });
    }

    /**
     * Asks for confirmation before power-off. An adapter value of 1 selects close_m1_hint; any
     * other value selects close_m1_hint_no_adapter.
     */
    private void closeMs1() {

        int hintRes = mM1QueryDeviceInfoResult.getAdapter() == 1 ? R.string.close_m1_hint : R.string.close_m1_hint_no_adapter;

        BLAlert.showDilog(getActivity(), R.string.str_common_hint, hintRes, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {

            @Override
            public void onPositiveClick() {
                super.onPositiveClick();

                // controlDev still checks the device is online before sending.
                controlDev("poweroff");
            }
        });
    }

    /**
     * Lists device names with the shown device preselected. A tap opens that device's menu;
     * onSelect asks whether to make it the home default.
     */
    private void devSelectAlert() {

        String[] cs = new String[mDevList.size()];
        // Falls back to index 0 when the shown device is not in the list.
        int select = 0;
        for (int i = 0; i < mDevList.size(); i++) {
            cs[i] = mDevList.get(i).getName();

            if (mShowDevInfo != null && mDevList.get(i).getDid().equals(mShowDevInfo.getDid())) {
                select = i;
            }
        }

        BLListChooseAlert.showAlert(getActivity(), cs, select, new BLListChooseAlert.OnItemClickLister() {

            @Override
            public void onClick(Dialog dialog, int which) {
                // Opens the menu for the tapped device without changing which device is shown.
                new QueryDevPlayInfoTask().execute(mDevList.get(which));
            }

            @Override
            public void onSelect(final Dialog dialog, int which) {
                final BLDeviceInfo selectDevInfo = mDevList.get(which);
                setOnHomeShowAlert(dialog, selectDevInfo);
            }
        });
    }

    /**
     * On confirm, closes the chooser and makes the device the shown one. It then stores the choice
     * per family and room, so initData picks it on the next resume, and tells the host.
     */
    private void setOnHomeShowAlert(final Dialog dialog, final BLDeviceInfo deviceInfo) {
        BLAlert.showDilog(getActivity(), getString(R.string.str_main_device_default_display), getString(R.string.str_main_confirm_display, deviceInfo.getName()), getString(R.string.str_common_sure), getString(R.string.str_common_cancel),
                new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();

                        dialog.dismiss();

                        try {
                            // Assigned before the database write, so the choice holds for the
                            // session even if the write throws. The running timer reads this field
                            // each tick, so polling moves to the new device without a restart.
                            mShowDevInfo = deviceInfo;
                            new HomeSettingInfoDao(getHelper()).putMusicHomeShow(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, deviceInfo.getDid());
                            mOnHomeMusicSelectListener.onDevSwitch(mShowDevInfo.getDid());
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Sleep mode 1 means on: the prompt asks to quit, and confirming sends 0. Any other value
     * prompts to start, and confirming sends 1.
     */
    private void setSleepModule() {

        int alertMsg = mM1QueryDeviceInfoResult.getSleepMode() == 1 ? R.string.str_main_confirm_quit_sleeping_mode : R.string.str_main_start_sleeping_mode;

        BLAlert.showDilog(getActivity(), R.string.str_common_hint, alertMsg, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {

            @Override
            public void onPositiveClick() {
                super.onPositiveClick();

                // The mode is read again at confirm time, so a poll landing between prompt and tap
                // decides the value sent.
                BLStdControlParam controlParam = BLDevCtrDataUtils.setDevStatus("setsleepmode", mM1QueryDeviceInfoResult.getSleepMode() == 1 ? 0 : 1);
                new ControlMS1Task().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, controlParam);
            }
        });
    }

    /**
     * Cycles the current source's play type. Values below PLAY_ORDER step up by one; PLAY_ORDER or
     * above wraps to PLAY_LIST. The cached BindSoureInfo itself is changed, then sent alone as
     * "source-setting" JSON under pbtype. Nothing happens when the source is not in
     * mBindSoureList.
     */
    private void setPlayType() {
        if (mM1PalyInfoResult != null && mShowDevInfo != null) {
            BindSoureInfo bindSoureInfo = queryBindSourceInfo(mM1PalyInfoResult.getSource());
            if (bindSoureInfo != null) {
                if (bindSoureInfo.getPbType() < MS1Constat.PBType.PLAY_ORDER) {
                    bindSoureInfo.setPbType(bindSoureInfo.getPbType() + 1);
                } else {
                    bindSoureInfo.setPbType(MS1Constat.PBType.PLAY_LIST);
                }
                M1BindSourceResult bindSourceResult = new M1BindSourceResult();
                bindSourceResult.setCommand("source-setting");
                List<BindSoureInfo> list = new ArrayList<BindSoureInfo>();
                list.add(bindSoureInfo);
                bindSourceResult.setMap(list);

                BLStdControlParam controlParam = BLDevCtrDataUtils.setDevStatus("pbtype", JSON.toJSONString(bindSourceResult));

                // The icon is updated before the device answers.
                refreshPlayTypeView(bindSoureInfo);

                new ControlMS1Task().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, controlParam);
            }
        }
    }

    /**
     * Sends a parameterless command to the shown device. It is skipped when no device is shown,
     * and skipped with a network toast when the device is offline.
     */
    private void controlDev(String action) {
        if (mShowDevInfo == null || !isOnLine(mShowDevInfo)) {
            return;
        }

        BLStdControlParam controlParam = BLDevCtrDataUtils.setDevStatus(action);
        new ControlMS1Task().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, controlParam);
    }

    /**
     * Queries the SDK's device state synchronously and shows a toast as a side effect when
     * offline. Every state other than 3 counts as online.
     */
    private boolean isOnLine(BLDeviceInfo deviceInfo) {
        // device state 3 is treated as offline
        if (BLLet.Controller.queryDeviceState(deviceInfo.getDid()) == 3) {
            BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);
            return false;
        }

        return true;
    }

    /**
     * Rebuilds mDevList from the room's devices, keeping those whose product profile is in the MS1
     * category, and chooses which one to show.
     */
    private void initData() {
        mDevList.clear();
        try {
            List<BLDeviceInfo> originDevList = new ArrayList<BLDeviceInfo>();

            FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
            // Saved home choice for this family and room; it is null when nothing was stored.
            HomeSettingInfo homeSettingInfo = new HomeSettingInfoDao(getHelper()).queryMusicHomeShowInfo(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId);

            if (mRoomId != null) {
                originDevList.addAll(familyDeviceRelationDao.queryDeviceListByRoomId(mRoomId));
            }

            BLDeviceInfo showDev = null;
            for (int i = 0; i < originDevList.size(); i++) {
                BLDeviceInfo deviceInfo = originDevList.get(i);
                BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
                if (profileInfo != null) {
                    if (BLDevSrvConstans.isMS1Category(profileInfo.getSrvs())) {
                        mDevList.add(deviceInfo);

                        // With no saved choice, every match is assigned, so the last MS1 device
                        // wins. With a saved choice, only the matching did is assigned. For
                        // example, for devices A and B with no setting B is shown; with A saved, A
                        // is shown.
                        if (homeSettingInfo == null || homeSettingInfo.getDid().equals(deviceInfo.getDid())) {
                            showDev = deviceInfo;
                        }
                    }
                }
            }
            // A saved device that is no longer in the room falls back to the first device in the
            // list.
            if (showDev == null && !mDevList.isEmpty()) {
                showDev = mDevList.get(0);
            }
            mShowDevInfo = showDev;

            // The host is told on every resume, even when the device did not change.
            if (mOnHomeMusicSelectListener != null && mShowDevInfo != null) {
                mOnHomeMusicSelectListener.onDevSwitch(mShowDevInfo.getDid());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The counter is reset before the timer starts, so the first tick reloads sources. initData
     * must run before startRefreshTimer, because the timer starts only once a device is chosen.
     */
    @Override
    public void onResume() {
        super.onResume();

        mBoudRefreshTime = 70;
        initData();
        startRefreshTimer();
    }

    /**
     * Polling stops while the fragment is paused; onResume builds a new timer.
     */
    @Override
    public void onPause() {
        super.onPause();

        stopRefershTimer();
    }

    /**
     * Builds the two query commands once, then polls on a background Timer thread, starting at
     * once and repeating every 4000 ms. It does nothing if a timer already runs or no device is
     * shown.
     */
    private void startRefreshTimer() {
        if (mRefershTimer == null && mShowDevInfo != null) {
            final BLStdControlParam m1DevInfoCmd = BLDevCtrDataUtils.getDevStatus("devstate");
            final BLStdControlParam m1PlayInfoCmd = BLDevCtrDataUtils.getDevStatus("pbstate");
            mRefershTimer = new Timer();

            mRefershTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if (mShowDevInfo == null) {
                        return;
                    }

                    // While the device reports state 3, the whole tick is skipped, including the
                    // counter.
                    if (BLLet.Controller.queryDeviceState(mShowDevInfo.getDid()) == 3) {
                        return;
                    }

                    mBoudRefreshTime++;
                    // An empty list forces a reload on every tick until sources arrive.
                    if (mBindSoureList.isEmpty() || mBoudRefreshTime > 60) {
                        mBoudRefreshTime = 0;
                        queryBoudSourceInfo();
                    }

                    // These calls block the timer thread. A Timer runs its tasks on one thread, so
                    // a slow tick delays the following ones.
                    if (!mInCotrolDev) {
                        refreshMusicPlayInfo(mShowDevInfo, m1DevInfoCmd, m1PlayInfoCmd);
                    }

                }
            }, 0L, 4000L);
        }
    }

    private void stopRefershTimer() {
        if (mRefershTimer != null) {
            mRefershTimer.cancel();
            mRefershTimer = null;
        }
    }

    /**
     * Asks the device for its bound-source count, then fetches each source by index 0 to n-1. The
     * new list replaces the old one only when the entries gathered equal the count, so a partly
     * failed read keeps the old list.
     */
    private void queryBoudSourceInfo() {
        if (mShowDevInfo == null) {
            return;
        }

        int boudSoureNum = queryBoudSoureNum(mShowDevInfo);
        List<BindSoureInfo> bindSoureInfos = new ArrayList<BindSoureInfo>();
        for (int i = 0; i < boudSoureNum; i++) {
            M1BindSourceResult bindSourceResult = queryBindSoureInfo(mShowDevInfo, i);
            if (bindSourceResult != null && bindSourceResult.getCode() == 0) {
                bindSoureInfos.addAll(bindSourceResult.getMap());
            }
        }

        // For example, a count of 3 with one failed fetch gives 2 entries and leaves
        // mBindSoureList unchanged. A count of 0, which includes a failed count query, installs an
        // empty list.
        if (boudSoureNum == bindSoureInfos.size()) {
            mBindSoureList = bindSoureInfos;
        }

    }

    /**
     * Returns 0 on any failure: no result, a failed call, a missing rqsourcenum value, or a
     * non-zero code.
     */
    private int queryBoudSoureNum(BLDeviceInfo deviceInfo) {
        BLStdControlParam controlParam = BLDevCtrDataUtils.getDevStatus("rqsourcenum");
        BLStdControlResult controlResult = BLLetWrapperUtil.dnaCtrl(deviceInfo.getPid(), deviceInfo.getDid(), null, controlParam);
        if (controlResult != null && controlResult.succeed()) {
            String jsonResult = (String) BLDevCtrDataUtils.checkOutItfValue(controlResult.getData(), "rqsourcenum");
            if (jsonResult != null) {
                M1SourceNumResult result = JSON.parseObject(jsonResult, M1SourceNumResult.class);
                if (result != null && result.getCode() == 0) {
                    return result.getValue();
                }
            }
        }
        return 0;
    }

    /**
     * Returns the parsed result even when its code is non-zero, so callers check getCode. Returns
     * null when the call fails or carries no rqsource value.
     */
    private M1BindSourceResult queryBindSoureInfo(BLDeviceInfo deviceInfo, int soureId) {
        BLStdControlParam controlParam = BLDevCtrDataUtils.getDevStatus("rqsource", soureId);
        BLStdControlResult controlResult = BLLetWrapperUtil.dnaCtrl(deviceInfo.getPid(), deviceInfo.getDid(), null, controlParam);
        if (controlResult != null && controlResult.succeed()) {
            String jsonResult = (String) BLDevCtrDataUtils.checkOutItfValue(controlResult.getData(), "rqsource");
            if (jsonResult != null) {
                return JSON.parseObject(jsonResult, M1BindSourceResult.class);
            }
        }
        return null;
    }

    /**
     * Reads devstate. Any exception, including a JSON parse error, is swallowed and gives null, as
     * a failed call does.
     */
    private M1QueryDeviceInfoResult queryMs1DevInfo(BLDeviceInfo deviceInfo, BLStdControlParam controlParam) {
        try {
            BLStdControlResult controlResult = BLLetWrapperUtil.dnaCtrl(deviceInfo.getPid(), deviceInfo.getDid(), null, controlParam);
            if (controlResult != null && controlResult.succeed()) {
                String jsonResult = (String) BLDevCtrDataUtils.checkOutItfValue(controlResult.getData(), "devstate");
                if (jsonResult != null) {
                    return JSON.parseObject(jsonResult, M1QueryDeviceInfoResult.class);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Loads a device's state and all its bound sources behind a progress dialog, then opens
     * MS1MenuActivity with them. Sources are fetched only if the state read succeeds, and the menu
     * opens only in that case.
     */
    private class QueryDevPlayInfoTask extends AsyncTask<BLDeviceInfo, Void, Void> {
        private M1QueryDeviceInfoResult queryDeviceInfoResult;
        /**
         * Collects the sources from every index into this one object's map, which is passed to the
         * menu as a single extra.
         */
        private M1BindSourceResult      bindSourceResult = new M1BindSourceResult();
        private BLDeviceInfo            deviceInfo;
        private BLProgressDialog        progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = BLProgressDialog.createDialog(getActivity(), null);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(BLDeviceInfo... params) {
            // Only the first device argument is used.
            deviceInfo = params[0];

            final BLStdControlParam m1DevInfoCmd = BLDevCtrDataUtils.getDevStatus("devstate");

            queryDeviceInfoResult = queryMs1DevInfo(deviceInfo, m1DevInfoCmd);
            if (queryDeviceInfoResult != null) {
                int boudSoureNum = queryBoudSoureNum(deviceInfo);
                for (int i = 0; i < boudSoureNum; i++) {
                    M1BindSourceResult bindSourceResult = queryBindSoureInfo(deviceInfo, i);
                    if (bindSourceResult != null && bindSourceResult.getCode() == 0) {
                        this.bindSourceResult.getMap().addAll(bindSourceResult.getMap());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            // Skipped when the fragment has been detached while the task ran.
            if (queryDeviceInfoResult != null && getActivity() != null) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", deviceInfo);
                intent.putExtra("INTENT_BIND_LIST", bindSourceResult);
                intent.putExtra("INTENT_DATA", queryDeviceInfoResult);
                intent.setClass(getActivity(), MS1MenuActivity.class);
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Runs on the timer thread and makes two independent reads, so either may fail without
     * stopping the other. Each read stores its result and posts initView only when no command is
     * in flight and the fragment is attached.
     */
    private void refreshMusicPlayInfo(BLDeviceInfo deviceInfo, final BLStdControlParam m1DevInfoCmd, final BLStdControlParam m1PlayInfoCmd) {
        if (deviceInfo == null) {
            return;
        }

        M1QueryDeviceInfoResult queryDeviceInfoResult = queryMs1DevInfo(deviceInfo, m1DevInfoCmd);
        if (getActivity() != null && queryDeviceInfoResult != null) {

            if (!mInCotrolDev) {
                mM1QueryDeviceInfoResult = queryDeviceInfoResult;

                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        initView();
                    }
                });
            }
        }

        BLStdControlResult controlResult = BLLetWrapperUtil.dnaCtrl(deviceInfo.getPid(), deviceInfo.getDid(), null, m1PlayInfoCmd);
        if (controlResult != null && controlResult.succeed()) {
            String jsonResult = (String) BLDevCtrDataUtils.checkOutItfValue(controlResult.getData(), "pbstate");
            if (jsonResult != null) {
                M1PalyInfoResult palyInfoResult = JSON.parseObject(jsonResult, M1PalyInfoResult.class);
                if (getActivity() != null && palyInfoResult != null) {
                    if (!mInCotrolDev) {
                        mM1PalyInfoResult = palyInfoResult;

                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                initView();
                            }
                        });
                    }
                }
            }
        }

        // Called on the timer thread every tick with the last stored values. These may be older
        // than this tick, or null if no read has succeeded yet.
        if (mOnHomeMusicSelectListener != null) {
            mOnHomeMusicSelectListener.onRefreshMusicState(mM1PalyInfoResult, mM1QueryDeviceInfoResult);
        }
    }

    /**
     * Runs on the UI thread and redraws from the two stored results. Each half is skipped while
     * its result is null.
     */
    private void initView() {
        if (mM1PalyInfoResult != null && mM1PalyInfoResult.getStatus() != null) {

            // The song-info lookup runs only when a non-empty name differs from the shown title,
            // so a track is searched once rather than every 4 s. The artist is cleared until the
            // lookup returns.
            if (!TextUtils.isEmpty(mM1PalyInfoResult.getName()) && !mM1PalyInfoResult.getName().equals(mMusicNameView.getText().toString())) {
                mMusicNameView.setText(mM1PalyInfoResult.getName());
                mMusicAuthorView.setText(null);

                new QuerySongInfoTask().execute(mM1PalyInfoResult.getName());
            }

            mStopBtn.setImageResource((mM1PalyInfoResult.getStatus().equals("play") || mM1PalyInfoResult.getStatus().equals("loading")) ? R.drawable.btn_ms1_stop : R.drawable.btn_ms1_play);

            BindSoureInfo bindSoureInfo = queryBindSourceInfo(mM1PalyInfoResult.getSource());
            if (bindSoureInfo != null) {
                refreshPlayTypeView(bindSoureInfo);
            }
        }

        if (mM1QueryDeviceInfoResult != null) {
            // The volume is not overwritten while the seek bar has focus. Mute 1 shows 0, and
            // otherwise the device volume is shown.
            if (!mVoiceSeekBar.isFocused()) {
                if (mM1QueryDeviceInfoResult.getMute() == 1) {
                    mVoiceSeekBar.setProgress(0);
                } else {
                    mVoiceSeekBar.setProgress(mM1QueryDeviceInfoResult.getVol());
                }
            }
            // The low-battery icon shows below 25: for example, 24 is visible and 25 is hidden.
            mBatteryView.setVisibility(mM1QueryDeviceInfoResult.getBattery() >= 25 ? View.INVISIBLE : View.VISIBLE);
            mSleepModeBtn.setImageResource(mM1QueryDeviceInfoResult.getSleepMode() == 1 ? R.drawable.btn_ms1_sleep_enable : R.drawable.btn_ms1_sleep);
        }
    }

    /**
     * Maps the play type to an icon. Any value other than the three named constants shows the
     * single-track icon.
     */
    private void refreshPlayTypeView(BindSoureInfo bindSoureInfo) {
        if (bindSoureInfo.getPbType() == MS1Constat.PBType.PLAY_LIST) {
            mPlayModeBtn.setImageResource(R.drawable.m1_music_cycle_selector);
        } else if (bindSoureInfo.getPbType() == MS1Constat.PBType.PLAY_RANDOM) {
            mPlayModeBtn.setImageResource(R.drawable.m1_music_random_selector);
        } else if (bindSoureInfo.getPbType() == MS1Constat.PBType.PLAY_ORDER) {
            mPlayModeBtn.setImageResource(R.drawable.m1_music_order_selector);
        } else {
            mPlayModeBtn.setImageResource(R.drawable.m1_music_single_selector);
        }
    }

    /**
     * Linear search of the current bound sources by source name; returns null when none matches.
     */
    private BindSoureInfo queryBindSourceInfo(String soure) {
        for (BindSoureInfo bindSoureInfo : mBindSoureList) {
            if (bindSoureInfo.getSource().equals(soure)) {
                return bindSoureInfo;
            }
        }
        return null;
    }

    /**
     * Sends one control command to the shown device on FULL_TASK_EXECUTOR. A null result shows a
     * network toast; an unsuccessful one shows the message for its status code.
     */
    private class ControlMS1Task extends AsyncTask<BLStdControlParam, Void, BLBaseResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mInCotrolDev = true;
        }

        @Override
        protected BLBaseResult doInBackground(BLStdControlParam... params) {
            // mShowDevInfo is read when the task runs, so the command goes to whichever device is
            // shown at that moment.
            return BLLetWrapperUtil.dnaCtrl(mShowDevInfo.getPid(), mShowDevInfo.getDid(), null, params[0]);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);

            // Cleared before the detach check, so the poll resumes storing results even if the
            // fragment has left its activity.
            mInCotrolDev = false;

            if (getActivity() == null) {
                return;
            }

            if (result == null) {

                BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);

            } else if (!result.succeed()) {
                BLCommonUtils.toastShow(getActivity(), BLNetworkErrorMsgUtils.codeMessage(getActivity(), result.getStatus()));
            }
        }
    }

    /**
     * Searches online for the current title with a limit of one and shows the first hit's artist.
     * A missing response, data object or empty song list returns null, which leaves the artist
     * blank.
     */
    private class QuerySongInfoTask extends AsyncTask<String, Void, SongInfo> {

        @Override
        protected SongInfo doInBackground(String... param) {
            MS1TaobaoUtil taobaoUtil = new MS1TaobaoUtil();
            XiamiSearchParam xiamiSearchParam = new XiamiSearchParam();
            xiamiSearchParam.setKey(param[0]);
            xiamiSearchParam.setLimit(1);
            SearchSongResult searchSongResult = taobaoUtil.getResult(xiamiSearchParam, "alibaba.xiami.api.search.songs.get", SearchSongResult.class);
            if (searchSongResult != null && searchSongResult.getUser_get_response() != null && searchSongResult.getUser_get_response().getData() != null) {
                if (!searchSongResult.getUser_get_response().getData().getSongs().getData().isEmpty()) {
                    return searchSongResult.getUser_get_response().getData().getSongs().getData().get(0);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(SongInfo result) {
            super.onPostExecute(result);

            if (result != null) {
                mMusicAuthorView.setText(result.getArtist_name());
            }
        }
    }
}
