/*
 * Shows one month's per-day energy totals for the device held by SpMainActivity, as a horizontally
 * scrollable line graph with a "kwh" scale. The month comes from the "INTENT_ACTION" argument in
 * onCreate. Nothing is loaded from the lifecycle. Loading starts only when the caller invokes
 * onSelectedListener. The first such call runs QueryWeekPwrTask, which queries the current year
 * and mMonth and caches the first result's ElecInfo array in mElecInfos before drawing. Later
 * calls redraw from that cached array without querying again.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.data.DevElecInfo;
import cn.com.broadlink.econtrol.plus.view.BLHorizontalScrollView;
import cn.com.broadlink.econtrol.plus.view.Line;
import cn.com.broadlink.econtrol.plus.view.LineGraph;
import cn.com.broadlink.econtrol.plus.view.LinePoint;
import cn.com.broadlink.econtrol.plus.view.ScaleView;

import java.util.ArrayList;
import java.util.List;

public class SpEnergyMonthItemFragment extends BaseFragment {

    private BLHorizontalScrollView mBLHorizontalScrollView;
    private LineGraph              mEnergyGraph;
    private ScaleView              mScaleView;

    private SpMainActivity         mActivity;

    /**
     * Passed to queryMonth together with the current year, so the month is always taken in the
     * current year; the fragment must be created with an arguments Bundle holding this key.
     */
    private int                    mMonth;

    /**
     * Stays null until a query returns a non-empty list, and onSelectedListener uses that null as
     * its "not loaded yet" test.
     */
    private DevElecInfo.ElecInfo[] mElecInfos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMonth = getArguments().getInt("INTENT_ACTION");
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.sp_energy_item_layout, container, false);

        // The host must be SpMainActivity, because the query task reads its mDeviceInfo and
        // mEnergyConsumptionModel.
        mActivity = (SpMainActivity) getActivity();
        
        findView(content);

        init();

        return content;
    }

    private void findView(View view) {
        mBLHorizontalScrollView = (BLHorizontalScrollView) view.findViewById(R.id.line_scrollview);
        mEnergyGraph = (LineGraph) view.findViewById(R.id.energy_graph);
        mScaleView = (ScaleView) view.findViewById(R.id.scale_view);
    }

    public void onSelectedListener() {
        if (mElecInfos == null) {
            // Runs on the application's shared executor instead of the default serial one.
            new QueryWeekPwrTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        } else {
            initView();
        }
    }

    private void init() {
        mBLHorizontalScrollView.setParentWhidth(BLSettings.P_WIDTH);
        mScaleView.setColor(getResources().getColor(R.color.gray));
        mScaleView.setUnit("kwh");
    }

    private void initView() {
        // The task can finish after the fragment is detached, and initView can also be reached
        // before any data exists; either case draws nothing.
        if (getActivity() == null || mElecInfos == null) {
            return;
        }

        Line line = new Line();
        // One point per ElecInfo entry: x is the array index and the label is the index plus one,
        // so with 31 entries the labels run from day 1 to day 31.
        for (int i = 0; i < mElecInfos.length; i++) {
            LinePoint point = new LinePoint();
            point.setX(i);
            point.setName(getDay(i + 1));
            point.setY(mElecInfos[i].getTotal());
            line.addPoint(point);
        }

        ViewGroup.LayoutParams params = mEnergyGraph.getLayoutParams();
        // Each point gets 50dp, so 30 entries make the graph 1500dp wide in pixels, wider than the
        // screen, which is what lets the scroll view scroll.
        params.width = mElecInfos.length * BLCommonUtils.dip2px(getActivity(), 50.0F);
        mEnergyGraph.setLayoutParams(params);
        mEnergyGraph.setLineToFill(0);
        mEnergyGraph.addLine(line);

        // The same Line goes to the scale view so that its axis matches the plotted values.
        mScaleView.addLine(line);
    }

    private String getDay(int day) {
        return getString(R.string.str_common_day, day);
    }

    private class QueryWeekPwrTask extends AsyncTask<Void, Void, List<DevElecInfo>> {

        @Override
        protected List<DevElecInfo> doInBackground(Void... params) {
            List<BLDeviceInfo> data = new ArrayList<BLDeviceInfo>();
            // The query takes a list but holds only this device, and onPostExecute reads only
            // result.get(0).
            data.add(mActivity.mDeviceInfo);
            return mActivity.mEnergyConsumptionModel.queryMonth(data, BLDateUtils.getCurrrentYear(), mMonth);
        }

        @Override
        protected void onPostExecute(List<DevElecInfo> result) {
            super.onPostExecute(result);
            // A null or empty result leaves mElecInfos null, so the next onSelectedListener call
            // queries again.
            if (result == null || result.size() < 1) {
                return;
            }
            mElecInfos = result.get(0).getElecInfos();
            initView();
        }

    };
}
