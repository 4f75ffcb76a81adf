/*
 * Edits an air conditioner's sleep curve: the curve, device, module and cloud AC data arrive as
 * intent extras, and the IR product is then loaded asynchronously. Only once that product arrives
 * are the curve points parsed, the chart and state list built, and the screen refreshed. The curve
 * is split into five editable points plus an optional sixth delayed switch-off point. That sixth
 * point is tracked apart through mDelayPoint and mSelectedDelayInMin. Every edit shows the save
 * button, and back() treats that visibility as the unsaved-changes flag. save() rebuilds the
 * six-point list and hands it to the sleep presenter together with the sleep switch state.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.adapter.SleepAcStateAdapter;
import cn.com.broadlink.econtrol.plus.common.rm.RMSleepCurveTool;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurve;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurvePointInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcSleepPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLInterceptScrollView;
import cn.com.broadlink.econtrol.plus.view.BLNumPickerAlert;
import cn.com.broadlink.econtrol.plus.view.BLSleepChartView;
import cn.com.broadlink.econtrol.plus.view.BLSleepPopupWindow;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;

public class RmAcEditSleepActivity extends TitleActivity {

    private AcSleepCurve                        mAcSleepCurve;
    /**
     * Curve points edited in place by the chart callback and shown by the adapter; after loading
     * it holds only the five curve points, because any sixth point is moved into mDelayPoint.
     */
    private ArrayList<AcSleepCurvePointInfo>    mAcSleepCurvePointInfos = new ArrayList<>();
    private BLDeviceInfo                        mDeviceInfo;
    private BLCloudAcInfo                       mCloudAcInfo;
    private ModuleRelationInfo                  mModuleRelationInfo;
    private BLIrdaConProduct                    mBLIrdaConProduct;
    private BLCloudAcPrensenter                 mBLCloudAcPrensenter;
    private BLModuleInfo                        mModuleInfo;
    private BLCloudAcSleepPresenter             mBLBlCloudAcSleepPresenter;

    private ImageView                           mIvSleepToggle;
    private ImageView                           mIvDelayToggle;
    private TextView                            mTvTipTop;
    private TextView                            mTvSleepTime;
    private LinearLayout                        mLlSleepOn;
    private RelativeLayout                      mRlSleepTime;
    private RelativeLayout                      mRlDelayTime;
    private BLSleepChartView                    mSleepLineGraph;
    private BLSleepPopupWindow                  mPopupWindow;
    private LinearLayoutManager                 mLinearLayoutManager;
    private SleepAcStateAdapter                 mSleepAcStateAdapter;
    private RecyclerView                        mRvSleepAcState;
    private TextView                            mTvDelayTime;
    private BLInterceptScrollView               mSvRoot;

    /**
     * Sleep switch state, first taken from the INTENT_ADD_TIMER extra; save() copies it into the
     * enable flag of each curve point.
     */
    private boolean                             mIsOpen = false;
    /**
     * Stays null until the loaded curve has a sixth point, the delay toggle is first switched on,
     * or save() runs.
     */
    private AcSleepCurvePointInfo               mDelayPoint;
    /**
     * Minutes between the curve's stop time and the delayed switch-off; the picker limits it to 1
     * to 120, and loading derives it from the stored point.
     */
    private int                                 mSelectedDelayInMin = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.title_sleep));
        setBackWhiteVisible();
        setSwipeBackEnable(false);
        setContentView(R.layout.activity_rm_ac_edit_sleep);
        findView();
        init();
        setListener();
    }

    private void setListener() {

        // The save button starts hidden and is shown by every edit handler below, so its
        // visibility marks pending changes.
        setRightButtonOnClickListener(R.string.save, getResources().getColor(R.color.no_find_device_bg), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                save();
            }
        });
        setRightButtonGone();

        mIvSleepToggle.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mIsOpen = !mIsOpen;
                setRightVisibility(View.VISIBLE);
                refreshView();
            }
        });

        mIvDelayToggle.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                setRightVisibility(View.VISIBLE);
                // A hidden delay row means the delay is currently off. In that case the toggle
                // either creates the point or flips its enable flag. A visible row means it is on,
                // so the toggle turns it off.
                if (mRlDelayTime.getVisibility() == View.GONE) {
                    if (mDelayPoint == null) {
                        // Worked example: a stop time of 23:45 is 1425 minutes; with a 30 minute
                        // delay that gives 1455, which wraps to 15, so the point is set to 00:15.
                        int stopTime = mAcSleepCurve.getHourStop() * 60 + mAcSleepCurve.getMinStop();
                        int delayTime = stopTime + mSelectedDelayInMin;
                        // One subtraction is enough because the stop time is below 1440 and the
                        // delay is at most 120.
                        if (delayTime >= 1440) {
                            delayTime -= 1440;
                        }
                        mDelayPoint = new AcSleepCurvePointInfo();
                        mDelayPoint.moduleId = mAcSleepCurve.getModule_id();
                        mDelayPoint.tem = 0;
                        mDelayPoint.mode = 1;
                        mDelayPoint.wind = 1;
                        mDelayPoint.hour = delayTime / 60;
                        mDelayPoint.min = delayTime % 60;
                        mDelayPoint.enable = true;
                        // Index 5 places this point after the five curve points, at the end of the
                        // saved list.
                        mDelayPoint.indexInSleepCurve = 5;
                    } else {
                        mDelayPoint.enable = !mDelayPoint.enable;
                    }

                }
                else {
                    mDelayPoint.enable = false;
                }
                refreshView();
            }
        });

        mTvDelayTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the current delay and allows 1 to 120; the point's own hour
                // and minute are recomputed only in save().
                BLNumPickerAlert.showAlert(RmAcEditSleepActivity.this, R.string.title_select_delay_min, mSelectedDelayInMin, 1, 120, new BLNumPickerAlert.OnSelectListener() {
                    @Override
                    public void onSure(int value) {
                        if (mSelectedDelayInMin != value) {
                            mSelectedDelayInMin = value;
                            setRightVisibility(View.VISIBLE);
                            refreshView();
                        }
                    }
                });
            }
        });

        mTvSleepTime.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The current start and stop times go out as a four-int array, and the chosen span
                // comes back in onActivityResult under request code 1.
                Intent intent = new Intent(mApplication, RmAcSelectTimeSpanActivity.class);
                int[] array = new int[]{
                        mAcSleepCurve.getHourStart(),
                        mAcSleepCurve.getMinStart(),
                        mAcSleepCurve.getHourStop(),
                        mAcSleepCurve.getMinStop()};
                intent.putExtra("INTENT_ARRAY", array);
                startActivityForResult(intent, 1);
            }
        });

        // Copies the chart's edited values into the list entry at the same index, then redraws the
        // adapter that shares the list.
        mSleepLineGraph.setOnChangeListener(new BLSleepChartView.OnPointChangeListener() {
            @Override
            public void onChange(int index, int tem, int mode, int wind, int hour, int min) {
                setRightVisibility(View.VISIBLE);
                mAcSleepCurvePointInfos.get(index).hour = hour;
                mAcSleepCurvePointInfos.get(index).min = min;
                mAcSleepCurvePointInfos.get(index).tem = tem;
                mAcSleepCurvePointInfos.get(index).mode = mode;
                mAcSleepCurvePointInfos.get(index).wind = wind;
                mSleepAcStateAdapter.notifyDataSetChanged();
            }
        });

        mSleepLineGraph.setPopListener(new BLSleepChartView.OnPointPopListener() {
            @Override
            public void onChange(int x, int y, int hour, String week, String temp, String state, String wind, boolean showSwitch) {
                // The chart reports y relative to itself, so its on-screen top is added to place
                // the popup; x is used unchanged.
                int[] loc = new int[2] ;
                mSleepLineGraph.getLocationOnScreen(loc);
                mPopupWindow.onChange(hour, week, temp, state, wind, showSwitch);
                mPopupWindow.showAtLocation(mSleepLineGraph, Gravity.NO_GRAVITY, x, loc[1] + y);
                mPopupWindow.update(x, loc[1] + y, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });

    }

    private void save() {
        // Takes the chart's current points so that dragged edits are included in what is saved.
        mAcSleepCurvePointInfos = mSleepLineGraph.getAcSleepPointList();

        for (AcSleepCurvePointInfo pointInfo : mAcSleepCurvePointInfos) {
            pointInfo.enable = mIsOpen;
        }

        // Creates a disabled delay point when none exists, so the list sent to the presenter still
        // carries a sixth entry.
        if (mDelayPoint == null) {
            mDelayPoint = new AcSleepCurvePointInfo();
            mDelayPoint.moduleId = mAcSleepCurve.getModule_id();
            mDelayPoint.tem = 0;
            mDelayPoint.mode = 1;
            mDelayPoint.wind = 1;
            mDelayPoint.enable = false;
            mDelayPoint.indexInSleepCurve = 5;
        }
        // Recomputed here because the stop time or the delay minutes may have changed since the
        // point was created.
        int stopTime = mAcSleepCurve.getHourStop() * 60 + mAcSleepCurve.getMinStop();
        int delayTime = stopTime + mSelectedDelayInMin;
        if (delayTime >= 1440) {
            delayTime -= 1440;
        }
        mDelayPoint.hour = delayTime / 60;
        mDelayPoint.min = delayTime % 60;
        // Turning sleep off also disables the delay; turning sleep on leaves the delay's own
        // enable flag as it is.
        if (!mIsOpen) {
            mDelayPoint.enable = false;
        }
        // Drops any sixth point the chart returned so that the delay point is not added twice.
        if (mAcSleepCurvePointInfos.size() == 6) {
            mAcSleepCurvePointInfos.remove(5);
        }
        mAcSleepCurvePointInfos.add(mDelayPoint);

        RMSleepCurveTool.fixPointName(mAcSleepCurvePointInfos);
        // Sends the assembled points and the sleep switch state to the presenter.
        mBLBlCloudAcSleepPresenter.enableSleep(mAcSleepCurvePointInfos, mIsOpen);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carrying exactly four ints updates the curve; a null or wrong-length
        // array only shows a toast and leaves everything unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            int[] array = data.getIntArrayExtra("INTENT_ARRAY");
            if (array != null && array.length == 4) {
                mAcSleepCurve.setHourStart(array[0]);
                mAcSleepCurve.setMinStart(array[1]);
                mAcSleepCurve.setHourStop(array[2]);
                mAcSleepCurve.setMinStop(array[3]);
                // Updates the model, the chart and the labels before the save button is shown as
                // dirty.
                mSleepLineGraph.refreshTime(array);
                refreshView();
                setRightVisibility(View.VISIBLE);
            } else {
                BLToast.show(mApplication, "Param invalid.");
            }
        }
    }

    private void findView() {
        mIvSleepToggle = (ImageView) findViewById(R.id.iv_sleep_toggle);
        mIvDelayToggle = (ImageView) findViewById(R.id.iv_delay_toggle);
        mTvTipTop = (TextView) findViewById(R.id.tv_tip_top);
        mTvSleepTime = (TextView) findViewById(R.id.tv_sleep_time);
        mTvDelayTime = (TextView) findViewById(R.id.tv_delay_time);
        mLlSleepOn = (LinearLayout) findViewById(R.id.ll_sleep_on);
        mRlSleepTime = (RelativeLayout) findViewById(R.id.rl_sleep_time);
        mRlDelayTime = (RelativeLayout) findViewById(R.id.rl_delay_time);
        mSleepLineGraph = (BLSleepChartView) findViewById(R.id.sleep_line_graph);
        mRvSleepAcState = (RecyclerView) findViewById(R.id.rv_ac_states);
        mSvRoot = (BLInterceptScrollView) findViewById(R.id.sv_root);
    }

    private void init() {
        // Every model object comes from a serializable extra keyed by the INTENT_ strings below.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        mAcSleepCurve = (AcSleepCurve) getIntent().getSerializableExtra("INTENT_ACTION");
        mCloudAcInfo = (BLCloudAcInfo) getIntent().getSerializableExtra("INTENT_CODE_DATA");
        mModuleRelationInfo = (ModuleRelationInfo) getIntent().getSerializableExtra("INTENT_RELATION");
        mIsOpen = getIntent().getBooleanExtra("INTENT_ADD_TIMER", false);
        mPopupWindow = new BLSleepPopupWindow(this, mSleepLineGraph);
        // Without both the cloud AC info and the relation, no presenter is built and no IR product
        // is requested, so initView never runs.
        if (mCloudAcInfo != null && mModuleRelationInfo != null) {
            mBLCloudAcPrensenter = BLCloudAcPrensenter.init(this, mModuleRelationInfo.getCodeUrl());
            mBLCloudAcPrensenter.getCloudAcModule(new BLCloudAcPrensenter.LoadIrCodeListener() {
                @Override
                public void complete(BLIrdaConProduct blIrdaConProduct) {
                    // initView runs only when a product is delivered; a null product leaves the
                    // chart and the list unfilled.
                    if (blIrdaConProduct != null) {
                        mBLIrdaConProduct = blIrdaConProduct;
                        initView();
                    }
                }
            });
            // Built right after the load request, so it exists before the load callback fires, as
            // long as that callback comes later.
            mBLBlCloudAcSleepPresenter = new BLCloudAcSleepPresenter(this, mDeviceInfo, mModuleInfo, mAcSleepCurve, mBLCloudAcPrensenter);
        }
    }

    /**
     * The points must be parsed first, because initModes hands that same list to the adapter.
     */
    private void initView() {
        initSleepPointInfos();
        initModes();
        initSleepView();
        refreshView();
    }

    private void initSleepView() {
        mSleepLineGraph.initView(mAcSleepCurve, mBLIrdaConProduct);
    }

    private void initSleepPointInfos() {
        if (mAcSleepCurve != null) {
            try {
                mAcSleepCurvePointInfos = RMSleepCurveTool.parseSleepCurveToPoint(mAcSleepCurve);
                // Only five points, or five plus a delay point, are accepted; any other count
                // shows a toast and leaves through back().
                if (mAcSleepCurvePointInfos == null || (mAcSleepCurvePointInfos.size() != 5 && mAcSleepCurvePointInfos.size() != 6)) {
                    BLToast.show(this, "Get sleep info fail.");
                    back();
                } else if (mAcSleepCurvePointInfos.size() == 6){
                    // The sixth point is the delayed switch-off point, kept apart from the curve
                    mDelayPoint = mAcSleepCurvePointInfos.get(5);
                    // Worked example: a stop time of 23:30 is 1410 minutes and a delay point at
                    // 00:20 is 20 minutes. The difference is -1390, which plus 1440 gives a 50
                    // minute delay.
                    int stopInMin = mAcSleepCurve.getHourStop() * 60 + mAcSleepCurve.getMinStop();
                    int delayInMin = mDelayPoint.hour * 60 + mDelayPoint.min;
                    int delay = delayInMin - stopInMin;
                    mSelectedDelayInMin = delay >= 0 ? delay : delay + 1440;
                    // Removed so that the chart and the adapter work with only the five curve
                    // points.
                    mAcSleepCurvePointInfos.remove(5);
                }
            } catch (Exception e) {
            }
        } else {
            // Without a curve there is nothing to edit, so the screen is left.
            back();
        }
    }

    private void refreshView() {
        if (mIsOpen) {
            mIvSleepToggle.setImageResource(R.drawable.icon_timer_switch_on);
            mTvTipTop.setText(R.string.tip_sleep_on);
            mLlSleepOn.setVisibility(View.VISIBLE);
        } else {
            mIvSleepToggle.setImageResource(R.drawable.icon_timer_switch_off);
            mTvTipTop.setText(R.string.tip_sleep_off);
            mLlSleepOn.setVisibility(View.GONE);
        }
        // The sleep time label always shows the curve's current start and stop times.
        mTvSleepTime.setText(getString(R.string.fmt_sleep_time, mAcSleepCurve.getHourStart(), mAcSleepCurve.getMinStart(),
                mAcSleepCurve.getHourStop(), mAcSleepCurve.getMinStop()));

        // The delay row is shown only when a delay point exists and is enabled. Its text comes
        // from mSelectedDelayInMin, not from the point's stored time.
        if (mDelayPoint != null && mDelayPoint.enable) {
            mIvDelayToggle.setImageResource(R.drawable.icon_timer_switch_on);
            mRlDelayTime.setVisibility(View.VISIBLE);
            mTvDelayTime.setText(getDelayTimeStr(mSelectedDelayInMin / 60, mSelectedDelayInMin % 60));
        } else {
            mIvDelayToggle.setImageResource(R.drawable.icon_timer_switch_off);
            mRlDelayTime.setVisibility(View.GONE);
        }
    }

    /**
     * Worked example: 90 minutes gives hour 1 and min 30, shown as the hour and minute units
     * together. 45 minutes gives hour 0, so only the minute part is shown.
     */
    private String getDelayTimeStr(int hour, int min) {
        if (hour > 0) {
            return hour + getString(R.string.str_common_hour) + min + getString(R.string.str_common_minute);
        }
        return min + getString(R.string.str_common_minute);
    }

    private void initModes() {
        mLinearLayoutManager = new LinearLayoutManager(this);
        mRvSleepAcState.setLayoutManager(mLinearLayoutManager);
        // The adapter receives the list reference held at this moment, the same one the chart
        // callback edits.
        mSleepAcStateAdapter = new SleepAcStateAdapter(this, mBLIrdaConProduct, mAcSleepCurvePointInfos);
        mRvSleepAcState.setAdapter(mSleepAcStateAdapter);
    }

    @Override
    protected void back() {
        // A visible save button means unsaved edits, so a dialog offers saving or discarding them.
        // Discarding calls finish() straight away, without saving.
        if (getRightButton().getVisibility() == View.VISIBLE) {
            BLAlert.showDilog(this, 0, R.string.tip_alert_save, R.string.save, R.string.str_not_save, new BLAlert.DialogOnClickListener() {
                @Override
                public void onPositiveClick() {
                    save();
                }

                @Override
                public void onNegativeClick() {
                    finish();
                }
            });
        } else {
            // With no pending edits, the default back handling of TitleActivity applies.
            super.back();
        }
    }
}
