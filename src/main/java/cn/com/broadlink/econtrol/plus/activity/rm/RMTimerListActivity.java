/*
 * Lists the timers stored on a remote-control device for one module, and lets the user add, open,
 * switch on or off, and delete them. Each refresh fetches every timer from the device off the UI
 * thread. setCodeList then parses each timer's dotted name to attach module or device info and IR
 * codes from the local database. Timers of the current module go into the list backing the
 * adapter, while the full list drives the add limit and the auto-deletion of timers that resolve
 * to nothing. Edit mode holds a selection set and switches the bottom bar from add to delete;
 * switching and deleting go through observers that show progress dialogs.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDeviceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.rm.RmTimerUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmQueryTimeListResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.bumptech.glide.Glide;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RMTimerListActivity extends TitleActivity {
    /**
     * Every timer the device returned, for any module. The add limit counts this list, and timers
     * here that resolve to neither a module nor a device are deleted automatically.
     */
    private List<BLRmPeriodTaskInfo>     mAllTimerList      = new ArrayList<BLRmPeriodTaskInfo>();
    /**
     * Timers of the current module only, sorted after each refresh. The adapter wraps this list
     * itself, so row positions index it directly.
     */
    private List<BLRmPeriodTaskInfo>     mNormalTimerList   = new ArrayList<BLRmPeriodTaskInfo>();
    /**
     * Timers chosen in edit mode. selectTimer toggles membership, intoEdit clears it, and the
     * delete confirmation passes this same list to deleteTimerList.
     */
    private List<BLRmPeriodTaskInfo>     mSelectTimerList   = new ArrayList<BLRmPeriodTaskInfo>();
    private RMTimerAdapter               mRMTimerAdapter;
    private TextView                     mTVNoData;
    private ImageView                    mIVNoData;
    private LinearLayout                 mLLNoData;
    private Button                       mBtnNoData;
    private LinearLayout                 mLLBottom;
    private ImageView                    mIVBottom;
    private TextView                     mTVBottom;
    /**
     * Read from the profile's "rmtimer" limit; stays 0 when the profile or the limit is missing.
     */
    private int mMaxTimerTaskSize;
    /**
     * True while selecting for deletion. It blocks pull-to-refresh, turns row clicks into toggles
     * and swaps each row's switch for a selection icon.
     */
    private boolean              mInEdit;
    private PtrClassicFrameLayout        mPtrClassicFrameLayout;
    private BLRoomInfo               mRoomInfo;
    private BLModuleInfo             mModuleInfo;
    /**
     * Looked up from the device cache by the module's did. Its time difference shifts every
     * displayed time, and every device call is sent to it.
     */
    private BLDeviceInfo             mDeviceInfo;

    private ListView                     mTimerListView;

    /**
     * Subtracted from mMaxTimerTaskSize to give how many timers may exist before adding is
     * refused; with a limit of 16, adding is allowed while fewer than 10 timers are on the device.
     */
    private int                          mSleepTaskSize = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_timer_list_layout);
        setTitle(R.string.str_appliances_more_timing);
        setBackWhiteVisible();
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // The "INTENT_MODEL" extra must be present, since getDid is called on it right away.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
        findView();
        setListener();
        // Runs after findView because it sets the adapter on the list view found there; the first
        // load itself starts in onResume.
        init();
        // Runs on the application's shared executor alongside the first refresh. The adapter reads
        // the time difference from this same mDeviceInfo object when it draws rows.
        new BLQueryDeviceTimeDiffTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDeviceInfo);

    }

    private void findView() {
        mPtrClassicFrameLayout = (PtrClassicFrameLayout) findViewById(R.id.load_more_list_view_ptr_frame);
        mTimerListView = (ListView) findViewById(R.id.load_more_small_image_list_view);
        mLLNoData = (LinearLayout) findViewById(R.id.ll_no_data);
        mIVNoData = (ImageView) findViewById(R.id.iv_no_data);
        mTVNoData = (TextView) findViewById(R.id.tv_no_data);
        mBtnNoData = (Button) findViewById(R.id.btn_no_data);
        mLLBottom = (LinearLayout) findViewById(R.id.ll_bottom);
        mIVBottom = (ImageView) findViewById(R.id.iv_bottom);
        mTVBottom = (TextView) findViewById(R.id.tv_bottom);
    }

    private void setListener() {

        mPtrClassicFrameLayout.setPtrHandler(new PtrHandler(){

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is refused in edit mode so a reload cannot replace rows while a
                // selection is open.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mTimerListView, header) && !mInEdit;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // queryTimerList ends the header animation from its onComplete.
                queryTimerList();
            }
        });

        mTimerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press both enters edit mode and toggles the pressed row, so the first
                // long press starts with exactly that row selected.
                if (!mInEdit) {
                    intoEdit();
                }
                List<BLRmPeriodTaskInfo> list = new ArrayList<BLRmPeriodTaskInfo>();
                list.add(mNormalTimerList.get(position));
                selectTimer(list);
                // Returning true consumes the press, so the plain click listener does not fire as
                // well.
                return true;
            }

        });

        mTimerListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mInEdit) {
                    // Outside edit mode a tap opens the editor, after the checks in
                    // checkTimerCanModify.
                    checkTimerCanModify(mNormalTimerList.get(position));
                } else {
                    List<BLRmPeriodTaskInfo> list = new ArrayList<BLRmPeriodTaskInfo>();
                    list.add(mNormalTimerList.get(position));
                    selectTimer(list);
                }

            }
        });

    }
    /**
     * Decides whether a tapped timer can be opened in the editor. If its module no longer exists,
     * the user is offered deletion instead. A type 10 timer without codes first gets its code
     * library, downloaded behind a progress dialog if absent, then has a code built from its name.
     * A name of two dot fields or fewer, with the current module not of type 23, only shows the
     * old-data alert. Every other timer opens directly.
     */
    private void checkTimerCanModify(final BLRmPeriodTaskInfo timerTaskInfo) {
        if (timerTaskInfo.getModuleInfo() == null) {
            showDeleteHint(timerTaskInfo);
            return;
        }
        if (timerTaskInfo.getModuleInfo().getType() == 10 && (timerTaskInfo.getCodeList() == null || timerTaskInfo.getCodeList().isEmpty())) {
            // 云空调 无数据 查询码库
            try {
                final BLCloudAcPrensenter bLCloudAcPrensenter = BLCloudAcPrensenter.init(this,
                        new ModuleRelationInfoDao(getHelper()).queryForId(timerTaskInfo.getModuleInfo().getModuleId()).getCodeUrl());
                if (!bLCloudAcPrensenter.cloudAcCodeExit()) {
                    final BLProgressDialog progressDialog = BLProgressDialog.createDialog(RMTimerListActivity.this);
                    progressDialog.show();
                    bLCloudAcPrensenter.downLoadIrCodeAsyn(new BLCloudAcPrensenter.LoadIrCodeListener() {

                        @Override
                        public void complete(BLIrdaConProduct irdaLib) {
                            progressDialog.dismiss();
                            // Codes must be attached before the editor opens, because the task
                            // object is what gets passed to it.
                            setAcCodeList(bLCloudAcPrensenter.cloudAcCodePath(), timerTaskInfo);
                            editTimerTask(timerTaskInfo);
                        }
                    });
                } else {
                    setAcCodeList(bLCloudAcPrensenter.cloudAcCodePath(), timerTaskInfo);
                    editTimerTask(timerTaskInfo);
                }
            } catch (SQLException e) {
                // A database failure here only prints, so the editor does not open.
                e.printStackTrace();
            }

        } else if (timerTaskInfo.getName().split("\\.").length <= 2 && mModuleInfo.getType() != 23) {
            // 旧数据没有名称，无法解析 计时器数据
            BLAlert.showDilog(RMTimerListActivity.this, null, getString(R.string.str_rm_timer_old_data_hint), getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {

            });

        } else {
            // Reached by timers with a module whose code list is present or that are not type 10,
            // and whose names have at least three dot fields or whose screen module is type 23.
            editTimerTask(timerTaskInfo);
        }

    }

    /**
     * A null task means creating a new timer, and the screen's module is then passed. A task whose
     * module is missing returns without opening anything, so the new-timer path is the only one
     * that falls back to mModuleInfo.
     */
    private void editTimerTask(BLRmPeriodTaskInfo timerTaskInfo) {
        if (timerTaskInfo != null && timerTaskInfo.getModuleInfo() == null) {
            return;
        }
        BLModuleInfo blModuleInfo = null;
        if (timerTaskInfo != null && timerTaskInfo.getModuleInfo() != null) {
            if (timerTaskInfo.getModuleInfo() != null) {
                blModuleInfo = timerTaskInfo.getModuleInfo();
            }
        } else {
            blModuleInfo = mModuleInfo;
        }

        // The extras use the same keys this activity reads in onCreate and onNewIntent, with
        // "INTENT_OBJECT" null for a new timer.
        Intent intent = new Intent();
        intent.putExtra("INTENT_OBJECT", timerTaskInfo);
        intent.putExtra("INTENT_MODEL", blModuleInfo);
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        intent.setClass(RMTimerListActivity.this, RMTimerModuleSetActivity.class);
        startActivity(intent);
    }

    private void init() {
        // 设置允许添加的计时器数量
        BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByDid(mModuleInfo.getDid());
        if (devProfileInfo != null) {
            List<Integer> list = devProfileInfo.getLimitValue("rmtimer");
            if (list != null) {
                // Only the first value of the limit list is used.
                mMaxTimerTaskSize = list.get(0).intValue();
            }
        }

        // The adapter holds mNormalTimerList itself, not a copy, so clearing and refilling that
        // list followed by notifyDataSetChanged is enough to redraw.
        mRMTimerAdapter = new RMTimerAdapter(this, mNormalTimerList);
        mTimerListView.setAdapter(mRMTimerAdapter);
    }

    /**
     * Shown when the current module has no timers. Its add button still checks the device-wide
     * count, so with a limit of 16 and 10 timers on the device for other modules, it shows the
     * limit alert.
     */
    private void showEmptyView() {
        mIVNoData.setImageResource(R.drawable.icon_time);
        mTVNoData.setText(R.string.str_rm_timer_empty_hint);
        mBtnNoData.setText(R.string.str_appliances_more_add_timing);
        mBtnNoData.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (mAllTimerList.size() >= mMaxTimerTaskSize - mSleepTaskSize) {
                    BLAlert.showDilog(RMTimerListActivity.this, null, getString(R.string.str_rm_timer_add_max_hint),
                            getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {


                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                }
                            });
                } else {
                    editTimerTask(null);
                }
            }
        });
        mLLNoData.setVisibility(View.VISIBLE);
        // The edit button is hidden because there is nothing to select.
        setRightVisibility(View.GONE);
    }

    private void showErrorView() {
        mIVNoData.setImageResource(R.drawable.icon_fail);
        mTVNoData.setText(R.string.str_rm_timer_error_hint);
        mBtnNoData.setText(R.string.str_web_view_reload);
        mBtnNoData.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                dismissErrorView();
                // setRefreshing fires the pull handler's onRefreshBegin, which runs queryTimerList
                // again.
                mPtrClassicFrameLayout.setRefreshing();
            }
        });
        mLLNoData.setVisibility(View.VISIBLE);
        setRightVisibility(View.GONE);
    }

    private void dismissErrorView() {
        mLLNoData.setVisibility(View.GONE);
    }

    /**
     * Enters selection mode. The selection starts empty, the title shows a count of 0, the left
     * button becomes select-all and the right button becomes cancel. The bottom bar becomes a
     * disabled delete button.
     */
    private void intoEdit() {
        mInEdit = true;
        mSelectTimerList.clear();
        mRMTimerAdapter.notifyDataSetChanged();
        setTitle(getString(R.string.str_rm_timer_delete_select_num, 0));
        setLeftButtonOnClickListener(R.string.str_manage_backup_all_select, Color.parseColor("#FFAA00"), 0, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Select-all toggles. With 3 rows and 1 selected, the selection is cleared and all
                // 3 are toggled on. With all 3 selected, toggling all 3 empties it, matching the
                // clear label selectTimer puts on the button.
                if (mSelectTimerList.size() < mNormalTimerList.size()) {
                    mSelectTimerList.clear();
                }
                selectTimer(mNormalTimerList);
            }
        });
        setRightButtonOnClickListener(R.string.str_common_cancel, Color.parseColor("#FFFFFF"), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                exitEdit();
            }
        });
        initDeleteView();
    }

    /**
     * Leaves selection mode without clearing mSelectTimerList; intoEdit clears it on the next
     * entry.
     */
    private void exitEdit() {
        mInEdit = false;
        mRMTimerAdapter.notifyDataSetChanged();
        setTitle(R.string.str_appliances_more_timing);
        setLeftButtonOnClickListener("", 0, getResources().getDrawable(R.drawable.btn_back_white), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                back();

            }
        });
        setRightButtonOnClickListener(R.string.str_common_edit, Color.parseColor("#FFFFFF"), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Edit mode is not entered while a refresh is running, matching the pull block in
                // checkCanDoRefresh.
                if (!mPtrClassicFrameLayout.isRefreshing()) {
                    intoEdit();
                }
            }
        });
        initAddView();
    }

    /**
     * The limit compares all timers on the device, not just this module's, against the profile
     * limit minus mSleepTaskSize. At or over it, the bar is greyed and only shows an alert;
     * otherwise it opens the editor for a new timer.
     */
    private void initAddView() {
        if (mAllTimerList.size() >= mMaxTimerTaskSize - mSleepTaskSize) {
            mLLBottom.setBackgroundColor(Color.parseColor("#BFBFBF"));
            mTVBottom.setTextColor(Color.parseColor("#FFFFFF"));
            mIVBottom.setImageResource(R.drawable.icon_add_white_circle);
            mTVBottom.setText(R.string.str_appliances_more_add_timing);
            mLLBottom.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    BLAlert.showDilog(RMTimerListActivity.this, null, getString(R.string.str_rm_timer_add_max_hint),
                            getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {


                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                }
                            });
                }
            });
        } else {
            mLLBottom.setBackgroundColor(Color.parseColor("#FFFFFF"));
            mTVBottom.setTextColor(Color.parseColor("#FFAA00"));
            mIVBottom.setImageResource(R.drawable.icon_add_yellow_circle);
            mTVBottom.setText(R.string.str_appliances_more_add_timing);
            mLLBottom.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    editTimerTask(null);
                }
            });
        }

    }

    private void initDeleteView() {
        // With nothing selected the delete bar is greyed and its click listener removed.
        if (mSelectTimerList.isEmpty()) {
            mLLBottom.setBackgroundColor(Color.parseColor("#BFBFBF"));
            mTVBottom.setTextColor(Color.parseColor("#FFFFFF"));
            mIVBottom.setImageResource(R.drawable.icon_delete_white);
            mTVBottom.setText(R.string.str_common_delete);
            mLLBottom.setOnClickListener(null);
        } else {
            mLLBottom.setBackgroundColor(Color.parseColor("#FFFFFF"));
            mTVBottom.setTextColor(Color.parseColor("#FFAA00"));
            mIVBottom.setImageResource(R.drawable.icon_delete);
            mTVBottom.setText(R.string.str_common_delete);
            mLLBottom.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    BLAlert.showDilog(RMTimerListActivity.this, null, getString(R.string.str_rm_timer_delete_hint),
                            getString(R.string.str_common_delete), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {


                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                    // The live selection list is passed, so it deletes whatever is
                                    // selected when the user confirms.
                                    deleteTimerList(mSelectTimerList);
                                }
                            });
                }
            });
        }

    }

    /**
     * Used for timers whose module no longer exists. Confirming replaces the current selection
     * with just this timer and deletes it.
     */
    private void showDeleteHint(final BLRmPeriodTaskInfo periodTaskInfo) {
        BLAlert.showDilog(RMTimerListActivity.this, null, getString(R.string.str_rm_timer_delete_device_control_hint), getString(R.string.str_common_delete),
                getString(R.string.str_common_cancel), new BLDialogOnClickListener() {


                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        mSelectTimerList.clear();
                        mSelectTimerList.add(periodTaskInfo);
                        deleteTimerList(mSelectTimerList);
                    }
                });
    }

    /**
     * Toggles each given timer in or out of the selection, relying on the task type's equals for
     * contains and remove. Passing mNormalTimerList toggles every row. The title count, delete bar
     * and left button are then refreshed, and the left button reads clear-select only when the
     * counts match.
     */
    private void selectTimer(List<BLRmPeriodTaskInfo> list) {

        for (BLRmPeriodTaskInfo rmTimerInfo : list) {
            if (mSelectTimerList.contains(rmTimerInfo)) {
                mSelectTimerList.remove(rmTimerInfo);
            } else {
                mSelectTimerList.add(rmTimerInfo);
            }
        }
        mRMTimerAdapter.notifyDataSetChanged();
        setTitle(getString(R.string.str_rm_timer_delete_select_num, mSelectTimerList.size()));
        initDeleteView();
        if (mSelectTimerList.size() == mNormalTimerList.size()) {
            getLeftButton().setText(R.string.str_manage_backup_clear_select);
        } else {
            getLeftButton().setText(R.string.str_manage_backup_all_select);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        dismissErrorView();
        // Reloads each time the screen returns to the foreground, so edits made in the editor show
        // up.
        mPtrClassicFrameLayout.setRefreshing();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mRoomInfo = (BLRoomInfo) intent.getSerializableExtra("INTENT_ROOM");
        mModuleInfo = (BLModuleInfo) intent.getSerializableExtra("INTENT_MODEL");
        // Android calls onResume after onNewIntent, so the refresh there runs with these new
        // values.
        mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
    }

    private class RMTimerAdapter extends ArrayAdapter<BLRmPeriodTaskInfo> {

        public RMTimerAdapter(Context context, List<BLRmPeriodTaskInfo> objects) {
            // Resource ids are 0 because getView inflates its own row layout.
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                view = getLayoutInflater().inflate(R.layout.rm_timer_list_period_layout, parent, false);
                holder = new ViewHolder();
                holder.timeView = (TextView) view.findViewById(R.id.time_view);
                holder.nameView = (TextView) view.findViewById(R.id.name_view);
                holder.weekView = (TextView) view.findViewById(R.id.weeks_view);
                holder.enableBtn = (Button) view.findViewById(R.id.btn_enable);
                holder.selectView = (ImageView) view.findViewById(R.id.iv_select);
                holder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            holder.weekView.setText(BLDateUtils.rmWeeksDateString(RMTimerListActivity.this, getItem(position).getRepeat()));
            // The listener is re-bound on every bind, so a recycled row toggles the timer now at
            // this position.
            holder.enableBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    changeTimerEnable(getItem(position));
                }
            });

            holder.selectView.setImageResource(mSelectTimerList.contains(getItem(position)) ? R.drawable.icon_list_select : R.drawable.icon_list_unselect);
            if (mInEdit) {
                holder.selectView.setVisibility(View.VISIBLE);
                holder.enableBtn.setVisibility(View.GONE);
            } else {
                holder.selectView.setVisibility(View.GONE);
                holder.enableBtn.setVisibility(View.VISIBLE);
            }
            // The stored hour and minute, with seconds set to 30, are turned into a time of day.
            // The device's time difference is subtracted, and the hour and minute of the result
            // are shown. A difference that crosses midnight shows as a time on the other side of
            // it.
            Date strToDate = BLDateUtils.strToDate(BLDateUtils.toTime(getItem(position).getHour(), getItem(position).getMin(), 30), "HH:mm:ss");
            long mills = BLDateUtils.dateToMillis(strToDate.getHours(), strToDate.getMinutes(), strToDate.getSeconds()) - mDeviceInfo.getTimeDiff();
            Date renderStrToDate = new Date(mills);
            StringBuffer sb = new StringBuffer().append(BLDateUtils.toTime(renderStrToDate.getHours(), renderStrToDate.getMinutes()));
            holder.timeView.setText(sb.toString());
            // Dotted names carry a module id in field 0. A single-field name is shown as-is, with
            // no icon or switch state set here.
            String[] split = getItem(position).getName().split("\\.");
            if (split.length > 1) {
                BLModuleInfo moduleInfo = getItem(position).getModuleInfo();
                if (moduleInfo != null) {
                    holder.nameView.setText(timeName(moduleInfo, split));
                    Glide.with(RMTimerListActivity.this).load(moduleInfo.getIconPath()).placeholder(R.drawable.default_module_icon)
                        .error(R.drawable.default_module_icon).into(holder.iconView);
                    holder.enableBtn.setBackgroundResource(getItem(position).getEnable() == 1 ? R.drawable.switch_on : R.drawable.switch_off);
                } else {
                    // The timer's module is gone, so a default label and icon are shown and the
                    // switch is drawn off whatever the stored state is.
                    holder.nameView.setText(R.string.str_rm_timer_delete_device_hint);
                    Glide.with(RMTimerListActivity.this).load(R.drawable.default_module_icon).into(holder.iconView);
                    holder.enableBtn.setBackgroundResource(R.drawable.switch_off);
                }
            } else {
                holder.nameView.setText(getItem(position).getName());
            }
            return view;
        }

        /**
         * Builds a label from the dotted name. For type 10, fields 1 to 4 are status, temperature,
         * mode and wind speed. With "<moduleId>.1.26.1.2", status 1 picks the on-string with 26,
         * the refrigeration mode text and the middle speed text; any other status picks the
         * off-string. Other types show field 1. A non-numeric field or too few fields returns an
         * empty string.
         */
        private String timeName(BLModuleInfo moduleInfo, String[] action) {
            StringBuffer stringBuffer = new StringBuffer();
            try {
                if (moduleInfo.getType() == 10) {
                    int status = Integer.parseInt(action[1]);
                    int temperature = Integer.parseInt(action[2]);
                    int mode = Integer.parseInt(action[3]);
                    int wind_speed = Integer.parseInt(action[4]);
                    if (status == 1) {
                        String modeName = null;
                        switch (mode) {
                        case 0:
                            modeName = getString(R.string.str_devices_mode_auto);
                            break;
                        case 1:
                            modeName = getString(R.string.str_devices_mode_refrigeration);
                            break;
                        case 2:
                            modeName = getString(R.string.str_devices_mode_dehumidification);
                            break;
                        case 3:
                            modeName = getString(R.string.str_devices_mode_ventilation);
                            break;
                        case 4:
                            modeName = getString(R.string.str_devices_mode_heating);
                            break;
                        default:
                            break;
                        }
                        String windSpeedName = null;
                        switch (wind_speed) {
                        case 0:
                            windSpeedName = getString(R.string.str_devices_mode_auto);
                            break;
                        case 1:
                            windSpeedName = getString(R.string.str_common_low);
                            break;
                        case 2:
                            windSpeedName = getString(R.string.str_common_middle);
                            break;
                        case 3:
                            windSpeedName = getString(R.string.str_common_high);
                            break;
                        default:
                            break;
                        }
                        return getString(R.string.str_devices_air_conditioner_timing_on, temperature, modeName, windSpeedName);
                    } else {
                        return getString(R.string.str_devices_air_conditioner_timing_off);
                    }
                } else {
                    return action[1];

                }
            } catch (Exception e) {
                return stringBuffer.toString();
            }
        }

        private class ViewHolder {
            TextView  timeView;
            TextView  nameView;
            ImageView iconView;
            TextView  weekView;
            ImageView selectView;
            Button    enableBtn;
        }
    }

    /**
     * Applies the same checks as checkTimerCanModify, but ends in modifyTime, which sends the
     * flipped enable state to the device.
     */
    private void changeTimerEnable(final BLRmPeriodTaskInfo periodTaskInfo) {
        if (periodTaskInfo.getModuleInfo() == null) {
            showDeleteHint(periodTaskInfo);
            return;
        }
        if (periodTaskInfo.getModuleInfo().getType() == 10 && (periodTaskInfo.getCodeList() == null || periodTaskInfo.getCodeList().isEmpty())) {
            // 云空调 无数据 查询码库
            try {
                final BLCloudAcPrensenter bLCloudAcPrensenter = BLCloudAcPrensenter.init(this,
                        new ModuleRelationInfoDao(getHelper()).queryForId(periodTaskInfo.getModuleInfo().getModuleId()).getCodeUrl());

                if (!bLCloudAcPrensenter.cloudAcCodeExit()) {
                    final BLProgressDialog progressDialog = BLProgressDialog.createDialog(RMTimerListActivity.this);
                    progressDialog.show();
                    bLCloudAcPrensenter.downLoadIrCodeAsyn(new BLCloudAcPrensenter.LoadIrCodeListener() {

                        @Override
                        public void complete(BLIrdaConProduct irdaLib) {
                            progressDialog.dismiss();
                            setAcCodeList(bLCloudAcPrensenter.cloudAcCodePath(), periodTaskInfo);
                            modifyTime(periodTaskInfo);
                        }
                    });
                } else {
                    setAcCodeList(bLCloudAcPrensenter.cloudAcCodePath(), periodTaskInfo);
                    modifyTime(periodTaskInfo);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

        } else if (periodTaskInfo.getName().split("\\.").length <= 2 && mModuleInfo.getType() != 23) {
            // 旧数据没有名称，无法解析 计时器数据
            BLAlert.showDilog(RMTimerListActivity.this, null, getString(R.string.str_rm_timer_old_data_hint), getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {

            });

        } else {
            modifyTime(periodTaskInfo);
        }

    }

    /**
     * Returns without a message unless the timer has a module and at least one code, so a type 10
     * timer whose code file could not be read never toggles.
     */
    private void modifyTime(final BLRmPeriodTaskInfo periodTaskInfo) {
        if (periodTaskInfo.getModuleInfo() == null || periodTaskInfo.getCodeList() == null || periodTaskInfo.getCodeList().isEmpty()) {
            return;
        }
        // The state is flipped before sending; both failure paths flip it back, so the object ends
        // where it started when the device refuses.
        periodTaskInfo.setEnable(periodTaskInfo.getEnable() == 1 ? 0 : 1);

        // The call runs on the io scheduler and callbacks return to the main thread, where the
        // dialog and the adapter are touched.
        RmTimerUtils.getInstance().modfiyTimer(mDeviceInfo, periodTaskInfo).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<BLStdControlResult>(){
            private BLProgressDialog mProgressDialog;

            @Override
            public void onComplete() {
                mProgressDialog.dismiss();
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                // RxJava calls onSubscribe before any other callback, so the dialog exists when
                // onComplete dismisses it.
                mProgressDialog = BLProgressDialog.createDialog(RMTimerListActivity.this, R.string.saving);
                mProgressDialog.show();
            }

            @Override
            public void onNext(BLStdControlResult result) {
                if (result == null || !result.succeed()) {
                    // 修改失败，恢复原状态
                    periodTaskInfo.setEnable(periodTaskInfo.getEnable() == 1 ? 0 : 1);
                } else {
                    mRMTimerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                periodTaskInfo.setEnable(periodTaskInfo.getEnable() == 1 ? 0 : 1);
                // The error path calls onComplete itself so the progress dialog is dismissed.
                onComplete();
            }

        });
    }

    /**
     * Deletes the given timers on the device. On success they are removed from both lists, and on
     * failure the error panel is shown. Completion always leaves edit mode, then shows either the
     * empty view or the bottom bar and edit button. Called both from the UI and from
     * queryTimerList for unresolvable timers.
     */
    private void deleteTimerList(final List<BLRmPeriodTaskInfo> selectList) {
        RmTimerUtils.getInstance().deleteTimerList(mDeviceInfo, selectList).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<BLStdControlResult>(){
            private BLProgressDialog mProgressDialog;

            @Override
            public void onComplete() {
                mProgressDialog.dismiss();
                exitEdit();
                initAddView();
                if (mNormalTimerList.isEmpty()) {
                    showEmptyView();
                } else {
                    mLLBottom.setVisibility(View.VISIBLE);
                    setRightVisibility(View.VISIBLE);
                    setRightButtonOnClickListener(R.string.str_common_edit, Color.parseColor("#FFFFFF"), new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {
                            intoEdit();
                        }
                    });
                }
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                mProgressDialog = BLProgressDialog.createDialog(RMTimerListActivity.this, R.string.deleting);
                mProgressDialog.show();
            }

            @Override
            public void onNext(BLStdControlResult result) {
                if (result != null && result.succeed()) {
                    // Removing from mAllTimerList as well keeps the add limit in step without
                    // another query.
                    mAllTimerList.removeAll(selectList);
                    mNormalTimerList.removeAll(selectList);
                    mRMTimerAdapter.notifyDataSetChanged();
                } else {
                    showErrorView();
                }
            }

            @Override
            public void onError(Throwable e) {
                showErrorView();
                // onComplete runs after the error panel, so an empty module list then replaces
                // that panel with the empty view.
                onComplete();
            }

        });


    }

    /**
     * Fetches every timer from the device. The first pass resolves module, device and codes for
     * every timer. The second pass keeps those whose module id matches this screen; the first pass
     * must come first because it sets the modules the filter reads. The list is sorted, and timers
     * that resolved to neither a module nor a device are deleted, leaving the UI update to
     * deleteTimerList.
     */
    private void queryTimerList() {
        RmTimerUtils.getInstance().timerList(mDeviceInfo).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<BLRmQueryTimeListResult>(){

            @SuppressWarnings("unchecked")
            @Override
            public void onNext(BLRmQueryTimeListResult timerListResult) {
                if (timerListResult != null && timerListResult.succeed()) {
                        mNormalTimerList.clear();
                        mAllTimerList.clear();
                        if (timerListResult.getTimerList() != null) {
                            for (BLRmPeriodTaskInfo blRmTimerInfo : timerListResult.getTimerList()) {
                                setCodeList(getHelper(), blRmTimerInfo);
                            }
                            for (BLRmPeriodTaskInfo blRmTimerInfo : timerListResult.getTimerList()) {
                                if (blRmTimerInfo.getModuleInfo() != null && blRmTimerInfo.getModuleInfo().getModuleId().equals(mModuleInfo.getModuleId())) {
                                    mNormalTimerList.add(blRmTimerInfo);
                                }
                            }
                            mAllTimerList.addAll(timerListResult.getTimerList());
                        }
                        // Sorting uses the task type's own ordering.
                        Collections.sort(mNormalTimerList);
                        final List<BLRmPeriodTaskInfo> deleteList = new ArrayList<BLRmPeriodTaskInfo>();
                        for (final BLRmPeriodTaskInfo blRmTimerInfo : mAllTimerList) {
                            // 数据库没有可用数据，自动删除
                            if (blRmTimerInfo.getModuleInfo() == null && blRmTimerInfo.getDeviceInfo() == null) {
                                deleteList.add(blRmTimerInfo);
                            }
                        }
                        if (deleteList.size() > 0) {
                            // deleteTimerList's completion redraws the list and bottom bar, so
                            // this branch skips the redraw below.
                            deleteTimerList(deleteList);
                        } else {
                            mRMTimerAdapter.notifyDataSetChanged();
                            initAddView();
                            if (mNormalTimerList.isEmpty()) {
                                showEmptyView();
                            } else {
                                mLLBottom.setVisibility(View.VISIBLE);
                                setRightVisibility(View.VISIBLE);
                                setRightButtonOnClickListener(R.string.str_common_edit, Color.parseColor("#FFFFFF"), new OnSingleClickListener() {

                                    @Override
                                    public void doOnClick(View v) {
                                        intoEdit();
                                    }
                                });
                            }
                        }
                    } else {
                        // A null or failed result keeps the old rows in the adapter and shows the
                        // error panel over them.
                        showErrorView();
                    }
            }

            @Override
            public void onError(Throwable e) {
                showErrorView();
                // Calls onComplete so the pull header stops on error too.
                onComplete();

            }

            @Override
            public void onComplete() {
                // Stops the pull-to-refresh header on every outcome.
                mPtrClassicFrameLayout.refreshComplete();
            }

            @Override
            public void onSubscribe(Disposable disposable) {

            }

        });

    }

    // ---------------------------------------取单个红外码--------------------------------------------------//

    public void setCodeList(DatabaseHelper helper, BLRmPeriodTaskInfo rmTimerInfo) {
        // Resolves a timer from its name. A name split on dots into a single field is split on
        // commas, and its first part is looked up as a device did. With two or more fields, field
        // 0 is a module id, or a device did if no module matches. Codes are attached only when a
        // module is found and the name has more than two fields or the module is type 23. Type 10
        // needs exactly five fields; type 14 and other types use field 2; type 23 uses field 1. An
        // outer database error is ignored, leaving whatever was already set.
        try {
            String[] split = rmTimerInfo.getName().split("\\.");
            // 旧数据没有用到"."分割数据
            if (split.length == 0) {
                return;
            }
            if (split.length == 1) {
                String[] split2 = rmTimerInfo.getName().split(",");
                if (split2.length > 1) {
                    // A comma name such as "abc,xyz" looks up device "abc"; a name without a comma
                    // resolves to nothing and is later auto-deleted.
                    rmTimerInfo.setDeviceInfo(BLDeviceManager.getInstance(this).queryDeivceFromCache(split2[0]));
                }
                return;
            }
            rmTimerInfo.setModuleInfo(new BLModuleInfoDao(getHelper()).queryForId(split[0]));
            BLModuleInfo blModuleInfo = rmTimerInfo.getModuleInfo();
            if (blModuleInfo == null) {
                rmTimerInfo.setDeviceInfo(BLDeviceManager.getInstance(this).queryDeivceFromCache(split[0]));
            }
            if (blModuleInfo != null && (split.length > 2 || blModuleInfo.getType() == 23)) {
                if (blModuleInfo.getType() == 10) {
                    // 空调：名称带有状态数据时从码库生成红外码
                    if (split.length == 5) {
                        ModuleRelationInfo queryForId = new ModuleRelationInfoDao(helper).queryForId(blModuleInfo.getModuleId());
                        // The code file is the one under CONCODE_PATH named by the MD5 of the
                        // module's code URL.
                        setAcCodeList(BLStorageUtils.CONCODE_PATH + File.separator + BLEncryptUtils.MD5String(queryForId.getCodeUrl()), rmTimerInfo);
                    }
                } else if (blModuleInfo.getType() == 14) {
                    ModuleRelationInfo queryForId = new ModuleRelationInfoDao(getHelper()).queryForId(blModuleInfo.getModuleId());
                    // 电风扇按子通道查询按键红外码
                    if (queryForId != null) {
                        // Fan codes are looked up by the relation id, one key per character of
                        // field 2.
                        rmTimerInfo.setCodeList((ArrayList<BLRmButtonCodeInfo>) queryChannelCodeList(queryForId.getRelationId(), split[2]));
                    }
                } else if (blModuleInfo.getType() == 23) {
                    rmTimerInfo.setCodeList(
                            (ArrayList<BLRmButtonCodeInfo>) new BLRmButtonInfoDao(getHelper()).queryBtnIrCodeListByName(blModuleInfo.getModuleId(), split[1]));
                } else {
                    // 按功能查询不到按键时，按子通道查询
                    try {
                        ArrayList<BLRmButtonCodeInfo> queryBtnIrCodeListByFuncation = (ArrayList<BLRmButtonCodeInfo>) new BLRmButtonInfoDao(getHelper())
                                .queryBtnIrCodeListByFuncation(blModuleInfo.getModuleId(), split[2]);
                        if (queryBtnIrCodeListByFuncation == null || queryBtnIrCodeListByFuncation.isEmpty()) {
                            // When field 2 matches no single function, each of its characters is
                            // tried as a function of the module instead.
                            rmTimerInfo.setCodeList(
                                    (ArrayList<BLRmButtonCodeInfo>) queryChannelCodeList(blModuleInfo.getModuleId(), split[2]));
                        } else {
                            rmTimerInfo.setCodeList(queryBtnIrCodeListByFuncation);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (SQLException e) {
        }

    }

    private void setAcCodeList(String codePath, BLRmPeriodTaskInfo blRmTimerInfo) {
        // 云空调 准备数据
        String[] split = blRmTimerInfo.getName().split("\\.");
        if (split.length < 5) {
            return;
        }
        // A name with fewer than five dot fields adds no code. Fields 1 to 4 must be integers, or
        // this throws. The current hour and minute are put into the state passed to the library.
        // A null code list is replaced with an empty one, since the generated code is appended to
        // it as a hex string.
        BLIrdaConState blIrdaConStateData = new BLIrdaConState();
        blIrdaConStateData.status = Integer.parseInt(split[1]);
        blIrdaConStateData.temperature = Integer.parseInt(split[2]);
        blIrdaConStateData.mode = Integer.parseInt(split[3]);
        blIrdaConStateData.wind_speed = Integer.parseInt(split[4]);
        blIrdaConStateData.hour = BLDateUtils.getCurrrentHour();
        blIrdaConStateData.minute = BLDateUtils.getCurrrentMin();
        // 获取码
        File f = new File(codePath);
        // With no file at the path, nothing is appended. The code list then stays as it was, and
        // modifyTime returns early when it is still empty.
        if (f.exists()) {
            byte[] irdaDataOutput = new BLIrdaConLib().irda_low_data_output(codePath, 0, 38,
                    blIrdaConStateData);
            BLRmButtonCodeInfo buttonCodeInfo = new BLRmButtonCodeInfo();
            buttonCodeInfo.setCode(BLCommonUtils.bytesToHexString(irdaDataOutput));
            if (blRmTimerInfo.getCodeList() == null) {
                blRmTimerInfo.setCodeList(new ArrayList<BLRmButtonCodeInfo>());
            }
            // Each call appends one more code, so the code list grows with every call on the same
            // task.
            blRmTimerInfo.getCodeList().add(buttonCodeInfo);
        }
    }

    /**
     * 查询电风扇所有子通道按键红外码
     * 
     * @param relationId
     * @param name
     * @return
     */
    private List<BLRmButtonCodeInfo> queryChannelCodeList(String relationId, String name) {
        // Each character of name is queried as a separate function. For "135" it looks up
        // functions "1", "3" and "5" and keeps the first code found for each, skipping any with
        // none. An empty or null name returns an empty list. A database error stops the loop and
        // returns what was collected so far.
        List<BLRmButtonCodeInfo> _list = new ArrayList<BLRmButtonCodeInfo>();
        if (!TextUtils.isEmpty(name)) {
            try {
                for (int i = 0; i < name.length(); i++) {
                    BLRmButtonInfoDao rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
                    List<BLRmButtonCodeInfo> codeList = rmButtonInfoDao.queryBtnIrCodeListByFuncation(relationId, String.valueOf(name.charAt(i)));
                    if (codeList != null && !codeList.isEmpty()) {
                        _list.add(codeList.get(0));
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return _list;
    }

}
