/*
 * Shows the non-master sub-sensors of one S1 sensor, each with a name and a current state. The
 * sensor arrives in the intent, and its local sub-sensor readings are filtered at once. The
 * matching descriptions (names, types, units and value labels) are fetched through S1SensorUnit
 * and filtered when the callback fires. The adapter builds one row per description and pairs it by
 * index with a local reading, turning the reading into text through getNotMasterSensorState. The
 * list stays empty until the fetch returns.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.dataparse.data.S1SubSensorInfo;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.s1.S1SensorUnit;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudSensorInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudSubSensorInfo;

import java.util.ArrayList;
import java.util.List;

public class S1SensorMoreInfoActivity extends TitleActivity  {

    private S1SensorInfo mS1SensorInfo;
    private ListView mSubSendorListView;
    /**
     * Filled only from the load callback. The adapter's row count and getItem both read it.
     */
    private List<S1CloudSubSensorInfo> mS1CloudSensorInfoList = new ArrayList<>();
    private List<S1SubSensorInfo> mS1SubSensorInfolist = new ArrayList<>();
    private SubSensorListAdapter mSubSensorListAdapter;
    private S1SensorUnit mS1DowLoadSensorUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_sensor_more_info_layout);
        setTitle(R.string.more_info, getResources().getColor(R.color.bl_white));

        // When this extra is missing, init skips everything and the list stays empty.
        mS1SensorInfo = (S1SensorInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        mS1DowLoadSensorUnit = new S1SensorUnit(S1SensorMoreInfoActivity.this);
        findView();
        mSubSensorListAdapter = new SubSensorListAdapter();
        mSubSendorListView.setAdapter(mSubSensorListAdapter);
        init();
    }


    private void init() {
        if(mS1SensorInfo != null) {
            setBackWhiteVisible();
            // getView pairs this list with the cloud list by position. After the master entries
            // are dropped, both lists must keep the same order. The row count comes from the cloud
            // list; rows past the end of the local list show empty state text.
            mS1SubSensorInfolist = getNotMasterSensorInfoList(mS1SensorInfo.getSub());
            mS1DowLoadSensorUnit.getS1CloudSensorInfo(mS1SensorInfo, new S1SensorUnit.OnLoadSensorInfoListener() {
                @Override
                public void onLoad(S1CloudSensorInfo s1CloudSensorInfo) {
                    if(s1CloudSensorInfo != null) {
                        // Cleared before refilling so a repeated callback replaces the rows
                        // instead of appending duplicates. A null result leaves the existing rows
                        // as they were.
                        mS1CloudSensorInfoList.clear();
                        mS1CloudSensorInfoList.addAll(getNotMasterCloudSensorInfoList(s1CloudSensorInfo.getSensor()));
                        mSubSensorListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
    private void findView() {
        mSubSendorListView = (ListView) findViewById(R.id.sub_sensor_listview);
    }

    private class SubSensorListAdapter extends BaseAdapter {

        public SubSensorListAdapter() {

        }

        @Override
        public int getCount() {
            return mS1CloudSensorInfoList.size();
        }

        @Override
        public S1CloudSubSensorInfo getItem(int position) {
            return mS1CloudSensorInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView== null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.s1_sensor_list_item_layout, null);
                viewHolder.sensorTypeView = (TextView) convertView.findViewById(R.id.sensor_type);
                viewHolder.sensorStateView = (TextView) convertView.findViewById(R.id.sensor_state);
                viewHolder.sensorIcon = (ImageView) convertView.findViewById(R.id.sensor_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // Icon, drawables and colour are reset on every bind because a recycled convertView
            // may come from another row.
            viewHolder.sensorIcon.setVisibility(View.GONE);
            viewHolder.sensorTypeView.setText(getItem(position).getSub_name());
            // Example: with three cloud entries and two local readings, row 2 has no reading and
            // gets null state text.
            viewHolder.sensorStateView.setText(position < mS1SubSensorInfolist.size()
                    ? getNotMasterSensorState(getItem(position), mS1SubSensorInfolist.get(position).getValue()) : null);
            viewHolder.sensorStateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            viewHolder.sensorStateView.setTextColor(getResources().getColor(R.color.color_green));
            return convertView;
        }

        class ViewHolder {
            TextView sensorTypeView;
            TextView sensorStateView;
            ImageView sensorIcon;
        }
    }

    /**
     * Example: a "cont" item with value 25 and unit "%" gives "25%". For other types with data
     * entries valued "0" and "1", value 1 returns the name of the "1" entry. If nothing matches,
     * or if a null type or a non-integer data value throws, the exception is printed and the
     * result is null.
     */
    private String getNotMasterSensorState(S1CloudSubSensorInfo item, int value) {
        try {
            // Continuous sensors show the raw value with its unit; others map the value to a named state
            if(item.getType().equals("cont")) {
                return value + item.getUnit();
            }
            if(item.getData() != null) {
                for(S1CloudSubSensorInfo.DataInfo data: item.getData()) {
                    if(Integer.parseInt(data.getValue()) == value) {
                        return data.getName();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Keeps, in their original order, the entries whose master is not 1; the positional pairing in
     * getView relies on that order. sub must not be null, or the loop throws.
     */
    private List<S1SubSensorInfo> getNotMasterSensorInfoList(List<S1SubSensorInfo> sub) {
        List<S1SubSensorInfo> resultList = new ArrayList<>();
        for(S1SubSensorInfo s1SubSensorInfo : sub) {
            if(s1SubSensorInfo.getMaster() != 1) {
                resultList.add(s1SubSensorInfo);
            }
        }
        return resultList;
    }

    /**
     * Applies the same filter to the cloud list, but here master is a string parsed as an integer.
     * A non-numeric value throws NumberFormatException, which is not caught here, so it escapes
     * the load callback.
     */
    private List<S1CloudSubSensorInfo> getNotMasterCloudSensorInfoList(List<S1CloudSubSensorInfo> sensor) {
        List<S1CloudSubSensorInfo> resultList = new ArrayList<>();
        for(S1CloudSubSensorInfo s1CloudSubSensorInfo : sensor) {
            if(Integer.parseInt(s1CloudSubSensorInfo.getMaster()) != 1) {
                resultList.add(s1CloudSubSensorInfo);
            }
        }
        return resultList;
    }
}
