/*
 * Lists the sound sources bound to the device and returns the one the user taps. initData builds a
 * map from source code to display name, choosing the name array by the device's firmware version.
 * onCreate then loads the bound source list and the currently selected url from the intent and
 * attaches SourceAdapter. The adapter draws each bound source with its mapped name, its bound
 * name, and a check mark on the row matching the selected url. A tap finishes with RESULT_OK and
 * the source url under INTENT_ACTION, which MS1AlarmSetActivity reads for request code 1.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1BindSourceResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MS1AlarmSourceActivity extends TitleActivity {

    private SourceAdapter         mSourceAdapter;
    private ListView              mSuorceListView;

    /**
     * Url of the selected source; getView compares against it to place the check mark.
     */
    private String                mBoudSouceUrl;

    private TextView              mPageName;

    /**
     * Bound sources shown in the list; it stays empty when no bind list was passed.
     */
    private List<BindSoureInfo>   mBindSoureList   = new ArrayList<BindSoureInfo>();
    /**
     * Source code to display name, keyed by SOURCE_ARRAY entries.
     */
    private HashMap<String, String> mSoureMap         = new HashMap<String, String>();

    public BLDeviceInfo           mDeviceInfo     = null;
    private M1BindSourceResult    ms1BindSourceResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1_soure_list_layout);
        setBackWhiteVisible();
        setTitle(R.string.ring);
        // initData runs before the other extras are read, so it fetches the device itself.
        initData();

        ms1BindSourceResult = (M1BindSourceResult) getIntent().getSerializableExtra(
                "INTENT_BIND_LIST");
        if (ms1BindSourceResult != null) {
            mBindSoureList.addAll(ms1BindSourceResult.getMap());
        }

        mBoudSouceUrl = getIntent().getStringExtra("INTENT_TYPE");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        findView();
        setListener();

        mSourceAdapter = new SourceAdapter();
        mSuorceListView.setAdapter(mSourceAdapter);

        mPageName.setText(R.string.m1_select_source_alarm);
    }

    private void initData() {
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // The firmware version looked up by device id decides which name array applies.
        int version = AppContents.getSettingInfo().ms1FwVersion(mDeviceInfo.getDid());

        // Version 71 and above names every entry of SOURCE_ARRAY, which the v71 array must cover;
        // older versions name only the first six codes, taken from the older array.
        if (version >= 71) {
            String[] soureArray = getResources().getStringArray(R.array.m1_source_v71_array);
            for (int i = 0; i < MS1Constat.SOURCE_ARRAY.length; i++) {
                mSoureMap.put(MS1Constat.SOURCE_ARRAY[i], soureArray[i]);
            }
        } else {
            String[] soureArray = getResources().getStringArray(R.array.m1_source_array);
            for (int i = 0; i < 6; i++) {
                mSoureMap.put(MS1Constat.SOURCE_ARRAY[i], soureArray[i]);
            }
        }
    }

    /*
     * 查询控件
     */
    private void findView() {
        mSuorceListView = (ListView) findViewById(R.id.source_listview);
        mPageName = (TextView) findViewById(R.id.page_name);
    }

    /*
     * 设置事件监听
     */
    private void setListener() {
        mSuorceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is stored and the list redrawn before the result is returned.
                mBoudSouceUrl = mBindSoureList.get(position).getSource();

                mSourceAdapter.notifyDataSetChanged();

                Intent intent = new Intent();
                intent.setClass(MS1AlarmSourceActivity.this, MS1AlarmSetActivity.class);
                // The url goes under INTENT_ACTION, the key MS1AlarmSetActivity reads, and the
                // device is passed back as well.
                intent.putExtra("INTENT_ACTION", mBindSoureList.get(position).getSource());
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                setResult(RESULT_OK, intent);
                finish();
            }

        });
    }

    /**
     * Adapter over mBindSoureList that reads mSoureMap and mBoudSouceUrl from the activity.
     */
    private class SourceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mBindSoureList.size();
        }

        @Override
        public Object getItem(int position) {
            return mBindSoureList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // New rows are inflated once and their views cached in a ViewHolder tag; recycled rows
            // reuse the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.ms1_alarm_bind_source_item_layout,
                        null);

                holder.name = (TextView) convertView.findViewById(R.id.source_name);
                holder.bindName = (TextView) convertView.findViewById(R.id.bind_value);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.select_icon);
                holder.lineView = convertView.findViewById(R.id.line_view);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The source code is upper-cased before lookup, so it matches only upper-case map
            // keys; a code missing from the map shows no name.
            holder.name.setText(mSoureMap.get(mBindSoureList.get(position).getSource().toUpperCase()));
            holder.bindName.setText(mBindSoureList.get(position).getName());

            // An exact, case-sensitive comparison with the selected url decides the check mark;
            // INVISIBLE keeps the row layout the same on every row.
            if (mBoudSouceUrl.equals(mBindSoureList.get(position).getSource())) {
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectIcon.setVisibility(View.INVISIBLE);
            }
            // The last row has no divider line.
            if (position == getCount() - 1) {
                holder.lineView.setVisibility(View.GONE);
            } else {
                holder.lineView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        class ViewHolder {

            TextView  name;
            TextView  bindName;
            ImageView selectIcon;
            View      lineView;
        }
    }
}
