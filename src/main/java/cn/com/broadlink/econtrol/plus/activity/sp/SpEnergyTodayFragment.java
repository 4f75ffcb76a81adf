/*
 * Plots today's power readings for the device held by SpMainActivity as a line graph with a "W"
 * scale. Each onResume runs QueryDeviceMonthPwrTask on the application's executor. The task calls
 * queryToday for that single device and keeps the first result's powers array. initView then walks
 * the array from its end and gives each point a clock label, starting at the current time rounded
 * down to a half hour and moving back 30 minutes per point.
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
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.data.DevRealTimePowerInfo;
import cn.com.broadlink.econtrol.plus.view.Line;
import cn.com.broadlink.econtrol.plus.view.LineGraph;
import cn.com.broadlink.econtrol.plus.view.LinePoint;
import cn.com.broadlink.econtrol.plus.view.ScaleView;

import java.util.ArrayList;
import java.util.List;

public class SpEnergyTodayFragment extends BaseFragment {

    private LineGraph     mEnergyGraph;
    private ScaleView     mScaleView;
    /**
     * Null until a query returns powers, and initView reads it only after that null check.
     */
    private float[]     mTodayDataList;

    private SpMainActivity mActivity;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.sp_energy_today_layout, container, false);

        // The host must be SpMainActivity, because the task reads its mDeviceInfo and
        // mEnergyConsumptionModel.
        mActivity = (SpMainActivity) getActivity();
        
        findView(content);

        init();

        return content;
    }

    /**
     * Find all view
     * @param view
     */
    private void findView(View view) {
        mEnergyGraph = (LineGraph) view.findViewById(R.id.energy_graph);
        mScaleView = (ScaleView) view.findViewById(R.id.scale_view);

    }

    private void init() {
        mScaleView.setColor(getResources().getColor(R.color.gray));
        mScaleView.setUnit("W");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            new QueryDeviceMonthPwrTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
    }

    private void initView() {
        Line line = new Line();

        int currentHour = BLDateUtils.getCurrrentHour();
        int currentMin = BLDateUtils.getCurrrentMin();
        int min = 0;
        // Rounds the current time down to a half hour, so 14:47 starts at 14:30 and 14:12 starts
        // at 14:00.
        if (currentMin < 30) {
            min = 0;
        } else {
            min = 30;
        }

        // Newest value first, labelled backwards in half-hour steps from now
        int hourIndex = -1;
        // At 00:10 with three readings, the labels are 00:00, then 23:30 after the hour drops to
        // -1 and wraps, then 23:00.
        for (int i = mTodayDataList.length - 1; i >= 0; i--) {
            LinePoint point = new LinePoint();
            // The last array entry is plotted at x = 0, and earlier entries get larger x values.
            point.setX(mTodayDataList.length - i - 1);
            point.setName(String.format("%02d:%02d", currentHour, min));
            point.setY(mTodayDataList[i]);
            line.addPoint(point);
            if (min == 0) {
                min = 30;
                currentHour = currentHour - 1;
            } else {
                min = 0;
            }
            // Wraps the hour across midnight so labels never go negative.
            if (currentHour < 0) {
                currentHour += 24;
            }
            if (currentHour == 0 && hourIndex == -1) {
                hourIndex = mTodayDataList.length - i + 1;
            }
        }

        ViewGroup.LayoutParams params = mEnergyGraph.getLayoutParams();
        // Each reading gets 50dp of width, so 48 readings make the graph 2400dp wide in pixels.
        params.width = mTodayDataList.length * BLCommonUtils.dip2px(getActivity(), 50.0F);
        mEnergyGraph.setLayoutParams(params);
        mEnergyGraph.setLineToFill(0);
        mEnergyGraph.addLine(line);

        mScaleView.addLine(line);
    }

    

    private class QueryDeviceMonthPwrTask extends AsyncTask<Void, Void, List<DevRealTimePowerInfo>> {
        @Override
        protected List<DevRealTimePowerInfo> doInBackground(Void... params) {
            List<BLDeviceInfo> data = new ArrayList<BLDeviceInfo>();
            data.add(mActivity.mDeviceInfo);
            return mActivity.mEnergyConsumptionModel.queryToday(data);
        }

        @Override
        protected void onPostExecute(List<DevRealTimePowerInfo> result) {
            super.onPostExecute(result);

            // A finishing or detached activity gets no drawing.
            if(getActivity() == null || getActivity().isFinishing()){
                return;
            }
            
            // An empty or null result leaves the graph as it was.
            if (result == null || result.size() < 1) {
                return;
            }

            DevRealTimePowerInfo powerInfo = result.get(0);
            
            mTodayDataList = powerInfo.getPowers();
            
            // A result without a powers array leaves the graph empty instead of reaching initView.
            if(mTodayDataList!=null){
                initView();
            }
        }
    };
}
