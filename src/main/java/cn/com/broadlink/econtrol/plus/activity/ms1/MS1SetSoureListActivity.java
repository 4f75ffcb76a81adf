/*
 * Lists the music source slots of a device and shows, for each slot, the name bound to it or an
 * "unbound" label. Row labels come from one of two string arrays, chosen by the device's firmware
 * version, while the source code for each row comes from MS1Constat.SOURCE_ARRAY at the same
 * position. Tapping a row opens MS1SourceListActivity for that source and forwards the device id,
 * device info, query result and bind result received by this screen. Bindings are looked up in
 * mBindSoureList, which is filled once from the "INTENT_BIND_LIST" extra; onResume only redraws
 * from it.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.M1QueryDeviceInfoResult;

import java.util.ArrayList;
import java.util.List;

public class MS1SetSoureListActivity extends TitleActivity {

    private ListView                    mSoureListView;
    private String[]                    mSourceNames;
    private SoureBindAdapter            mSoureBindAdapter;

    /**
     * Defaults to an empty list, so every row shows as unbound when no bind result extra was
     * passed.
     */
    private List<BindSoureInfo>         mBindSoureList                 = new ArrayList<BindSoureInfo>();

    private M1QueryDeviceInfoResult     mQueryDeviceInfoResult;
    private M1BindSourceResult          mBindInfo;

    /**
     * Source codes by row position; a row's label, its binding lookup and the action sent on tap
     * all use the same index.
     */
    private String[]                    mSources                       = MS1Constat.SOURCE_ARRAY;

    private BLDeviceInfo                mDeviceInfo                    = null;
    private String                      did                            = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m1_soure_list_layout);
        setBackWhiteVisible();
        setTitle(R.string.set_music);

        findView();

        setListener();

        did = getIntent().getStringExtra("INTENT_ID");
        // mDeviceInfo must be non-null, since its did is read below to pick the label set.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        mQueryDeviceInfoResult = (M1QueryDeviceInfoResult) getIntent().getSerializableExtra("INTENT_DATA");
        mBindInfo = (M1BindSourceResult) getIntent().getSerializableExtra("INTENT_BIND_LIST");
        if (mBindInfo != null) {
            // Replaces the empty default with the entries of the received bind result.
            mBindSoureList = mBindInfo.getMap();
        }

        // This value is always overwritten by the if/else that follows.
        mSourceNames = getResources().getStringArray(R.array.m1_source_array);
        // A stored firmware version of 71 or more selects the v71 label array; 70, for example,
        // keeps the default labels.
        if (AppContents.getSettingInfo().ms1FwVersion(mDeviceInfo.getDid()) >= 71) {
            mSourceNames = getResources().getStringArray(R.array.m1_source_v71_array);
        } else {
            mSourceNames = getResources().getStringArray(R.array.m1_source_array);
        }

        mSoureBindAdapter = new SoureBindAdapter();
        mSoureListView.setAdapter(mSoureBindAdapter);
    }

    private void findView() {
        mSoureListView = (ListView) findViewById(R.id.source_listview);
    }

    private void setListener() {
        mSoureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();

                intent.putExtra("INTENT_ID", did);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.setClass(MS1SetSoureListActivity.this, MS1SourceListActivity.class);
                // The chosen source code travels as "INTENT_ACTION"; mBindInfo is forwarded even
                // when it is null.
                intent.putExtra("INTENT_ACTION", mSources[position]);
                intent.putExtra("INTENT_BIND_LIST", mBindInfo);
                intent.putExtra("INTENT_DATA", mQueryDeviceInfoResult);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows when the screen comes back into view; nothing here reloads
        // mBindSoureList, so rows reflect the list as it was received.
        mSoureBindAdapter.notifyDataSetChanged();
    }

    class SoureBindAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSourceNames.length;
        }

        @Override
        public String getItem(int position) {
            return mSourceNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.ms1_bind_soure_item_layout, null);
                holder.name = (TextView) convertView.findViewById(R.id.source_name);
                holder.bindName = (TextView) convertView.findViewById(R.id.bind_value);
                holder.bindIcon = (TextView) convertView.findViewById(R.id.source_icon);
                holder.lineView = convertView.findViewById(R.id.line_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(mSourceNames[position]);
            // The icon shows a 1-based slot number: row 0 shows "1".
            holder.bindIcon.setText(String.valueOf(position + 1));
            // A null lookup marks the slot as unbound, which gets the unbound text, the m1_souse_2
            // background and black digits; a bound slot shows the bound name with white digits on
            // m1_souse_1.
            if (bindSoureName(mSources[position]) == null) {
                holder.bindName.setText(R.string.unbind_music);
                holder.bindIcon.setBackgroundResource(R.drawable.m1_souse_2);
                holder.bindIcon.setTextColor(Color.BLACK);
            } else {
                holder.bindName.setText(bindSoureName(mSources[position]));
                holder.bindIcon.setBackgroundResource(R.drawable.m1_souse_1);
                holder.bindIcon.setTextColor(Color.WHITE);
            }

            // Hides the divider under the last row only.
            if (position == getCount() - 1) {
                holder.lineView.setVisibility(View.GONE);
            } else {
                holder.lineView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Returns the name of the first entry whose source equals the code, or null when none
         * does. Each entry's source must be non-null, because equals is called on it.
         */
        private String bindSoureName(String name) {
            for (BindSoureInfo info : mBindSoureList) {
                if (info.getSource().equals(name)) {
                    return info.getName();
                }
            }
            return null;
        }

        class ViewHolder {
            TextView name;
            TextView bindName;
            TextView bindIcon;
            View     lineView;
        }
    }
}
