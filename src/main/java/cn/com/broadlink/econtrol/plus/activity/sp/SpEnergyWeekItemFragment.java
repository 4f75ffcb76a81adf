/*
 * Draws one week's daily energy totals for the host activity's device as a seven-point line graph
 * with a matching scale. The week number arrives in the fragment arguments. Data is fetched only
 * when the parent pager calls onSelectedListener, which runs QueryWeekPwrTask. The result is kept
 * in mElecInfos, so later selections redraw without a new query. The task reads the device and the
 * energy model from the hosting SpMainActivity, so this fragment must be hosted by that activity.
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

public class SpEnergyWeekItemFragment extends BaseFragment {

    /**
     * Per-day records from the last query that returned data; while this is null,
     * onSelectedListener starts a query.
     */
    private DevElecInfo.ElecInfo[]      mElecInfos;

    private int                         mWeek;

    private SpMainActivity              mActivity;

    private LineGraph                   mEnergyGraph;
    private ScaleView                   mScaleView;

    private BLHorizontalScrollView      mBLHorizontalScrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // The pager's adapter stores the week under this key as an Integer; the arguments must be
        // set before the fragment is created.
        mWeek = arg.getInt("INTENT_ACTION");
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_energy_item_layout, container, false);

        // The cast fails under any other activity, and the query task depends on this reference.
        mActivity = (SpMainActivity) getActivity();

        findView(view);

        init();

        // Draws only if mElecInfos is already set, for example when the view is rebuilt after data
        // was loaded; otherwise nothing appears until the first query completes.
        initView();

        return view;
    }

    private void findView(View view) {
        mBLHorizontalScrollView = (BLHorizontalScrollView) view.findViewById(R.id.line_scrollview);
        mEnergyGraph = (LineGraph) view.findViewById(R.id.energy_graph);
        mScaleView = (ScaleView) view.findViewById(R.id.scale_view);
    }

    public void onSelectedListener(){
        // If there is no data yet, or the last query returned nothing, it queries again; otherwise
        // it redraws from the cached records.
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
        if (getActivity() != null && mElecInfos != null) {
            Line line = new Line();
            // There are always seven points, labelled Sunday to Saturday; with only 4 records,
            // points 4 to 6 keep whatever y a new LinePoint starts with.
            for (int i = 0; i < 7; i++) {
                LinePoint point = new LinePoint();
                point.setX(i);
                point.setName(getWeek(i));
                if (i < mElecInfos.length) {
                    point.setY(mElecInfos[i].getTotal());
                }
                line.addPoint(point);
            }

            ViewGroup.LayoutParams layoutParams = mEnergyGraph.getLayoutParams();
            // The graph is 50 dp wide per day, 350 dp for the whole week.
            layoutParams.width = BLCommonUtils.dip2px(getActivity(), 50) * 7;
            mEnergyGraph.setLayoutParams(layoutParams);

            mEnergyGraph.setLineToFill(0);
            mEnergyGraph.addLine(line);

            mScaleView.addLine(line);
        }
    }

    private String getWeek(int i) {
        // Index 0 is Sunday, and any value outside 0..6 also yields Sunday.
        switch (i) {
            case 0:
                return getString(R.string.str_common_sunday);
            case 1:
                return getString(R.string.str_common_monday);
            case 2:
                return getString(R.string.str_common_tuesday);
            case 3:
                return getString(R.string.str_common_wednesday);
            case 4:
                return getString(R.string.str_common_thursday);
            case 5:
                return getString(R.string.str_common_friday);
            case 6:
                return getString(R.string.str_common_saturday);
            default:
                return getString(R.string.str_common_sunday);
        }
    }

    private class QueryWeekPwrTask extends AsyncTask<Void, Void, List<DevElecInfo>>{

        @Override
        protected List<DevElecInfo> doInBackground(Void... params) {
            List<BLDeviceInfo> deviceList = new ArrayList<>();
            deviceList.add(mActivity.mDeviceInfo);
            // The list holds only the activity's device, and onPostExecute reads only the first
            // entry of the result.
            return mActivity.mEnergyConsumptionModel.queryWeek(deviceList, mWeek);
        }

        @Override
        protected void onPostExecute(List<DevElecInfo> data) {
            super.onPostExecute(data);
            // A null or empty result leaves mElecInfos null, so the next selection retries the
            // query.
            if (data != null && data.size() >= 1) {
                DevElecInfo devElecInfo = data.get(0);
                mElecInfos = devElecInfo.getElecInfos();
                initView();
            }
        }

    }

}
