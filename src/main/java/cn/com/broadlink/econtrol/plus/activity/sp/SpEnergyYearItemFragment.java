/*
 * Draws one year's energy totals for the host activity's device as a line graph, with one point
 * per returned record, labelled as months from 1. The year arrives in the fragment arguments. When
 * the parent pager calls onSelectedListener and no records are cached, QueryWeekPwrTask asks the
 * activity's energy model for that year. Its result is stored in mElecInfos and drawn. Nothing is
 * drawn when the view is created, only after a query or on a later selection with cached records.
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

public class SpEnergyYearItemFragment extends BaseFragment {

    /**
     * Monthly records from the last query that returned data; while this is null,
     * onSelectedListener starts a query.
     */
    private DevElecInfo.ElecInfo[]      mElecInfos;

    private int mYear;

    private SpMainActivity              mActivity;

    private LineGraph                   mEnergyGraph;
    private ScaleView                   mScaleView;

    private BLHorizontalScrollView      mBLHorizontalScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // The pager's adapter stores the year under this key as an Integer.
        mYear = arg.getInt("INTENT_ACTION");
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_energy_item_layout, container, false);

        // The query task reads the device and the energy model through this activity reference.
        mActivity = (SpMainActivity) getActivity();

        findView(view);

        init();

        return view;
    }

    private void findView(View view) {
        mBLHorizontalScrollView = (BLHorizontalScrollView) view.findViewById(R.id.line_scrollview);
        mEnergyGraph = (LineGraph) view.findViewById(R.id.energy_graph);
        mScaleView = (ScaleView) view.findViewById(R.id.scale_view);
    }

    public void onSelectedListener(){
        // If there is no data yet, it queries; otherwise it redraws from the cached records.
        if (mElecInfos == null) {
            new QueryWeekPwrTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        } else {
            initView();
        }
    }

    private void init(){
        mBLHorizontalScrollView.setParentWhidth(BLSettings.P_WIDTH);
        mScaleView.setColor(getResources().getColor(R.color.gray));
        mScaleView.setUnit("kwh");
    }

    private void initView() {
        if (getActivity() != null) {
            Line line = new Line();
            // Point i is labelled month i+1, and the number of points follows the number of
            // records returned.
            for (int i = 0; i < mElecInfos.length; i++) {
                LinePoint point = new LinePoint();
                point.setX(i);
                point.setName(getMonth(i + 1));
                point.setY(mElecInfos[i].getTotal());
                line.addPoint(point);
            }

            ViewGroup.LayoutParams layoutParams = mEnergyGraph.getLayoutParams();
            // The graph is 50 dp wide per record, so 12 records give 600 dp.
            layoutParams.width = mElecInfos.length * BLCommonUtils.dip2px(getActivity(), 50);
            mEnergyGraph.setLayoutParams(layoutParams);

            mEnergyGraph.setLineToFill(0);
            mEnergyGraph.addLine(line);

            mScaleView.addLine(line);
        }
    }

    private String getMonth(int i) {
        return getString(R.string.str_common_month, i);
    }

    private class QueryWeekPwrTask extends AsyncTask<Void, Void, List<DevElecInfo>>{

        @Override
        protected List<DevElecInfo> doInBackground(Void... params) {
            List<BLDeviceInfo> deviceList = new ArrayList<>();
            deviceList.add(mActivity.mDeviceInfo);
            // The query covers only the activity's device for mYear, and only the first entry of
            // the result is used.
            return mActivity.mEnergyConsumptionModel.queryYear(deviceList, mYear);
        }

        @Override
        protected void onPostExecute(List<DevElecInfo> data) {
            super.onPostExecute(data);
            // A null or empty result leaves mElecInfos null, so the next selection queries again.
            if (data != null && data.size() >= 1) {
                DevElecInfo devElecInfo = data.get(0);
                mElecInfos = devElecInfo.getElecInfos();
                initView();
            }
        }

    }

}
