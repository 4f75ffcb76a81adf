/*
 * Lists the channel areas stored for the classification passed as INTENT_INDEX, naming each in
 * Chinese or English by the device locale. A tapped area opens MS1NetRadioActivity with the area's
 * English name as INTENT_CONFIG and no INTENT_INDEX, so that screen queries stations by area.
 * INTENT_ACTION, INTENT_DATA and INTENT_ID are forwarded unchanged for the later bind step. The
 * area list is filled once in onCreate, before the adapter wraps it.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.dao.MS1ChannelAreaInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.MS1ChannelAreaInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MS1NetRadioAreaActivity extends TitleActivity {
    private ListView                  mAreaListView;

    /**
     * Filled by queryAll and then wrapped by AreaAdapter. Click positions index into this same
     * list.
     */
    private List<MS1ChannelAreaInfo>  mAreainfo = new ArrayList<MS1ChannelAreaInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_divider_layout);

        setBackWhiteVisible();

        setTitle(getIntent().getStringExtra("INTENT_NAME"));

        // The query runs before setAdapter, so the adapter starts with the full list. On an
        // SQLException the list stays empty.
        queryAll();
        findView();
        setListener();

        mAreaListView.setAdapter(new AreaAdapter(this, mAreainfo));
    }

    private void findView() {
        mAreaListView = (ListView) findViewById(R.id.listview);
    }

    private void setListener() {
        mAreaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Intent intent = new Intent();
                intent.setClass(MS1NetRadioAreaActivity.this, MS1NetRadioActivity.class);
                if(BLCommonUtils.isZh(MS1NetRadioAreaActivity.this)){
                    intent.putExtra("INTENT_NAME", mAreainfo.get(position).getChannelAreas());
                }else{
                    intent.putExtra("INTENT_NAME", mAreainfo.get(position).getChannelEnAreas());
                }
                // The English area name is always sent as the filter key, whatever the locale.
                // Only the title follows the locale.
                intent.putExtra("INTENT_CONFIG", mAreainfo.get(position).getChannelEnAreas());
                intent.putExtra("INTENT_ACTION",
                        getIntent().getStringExtra("INTENT_ACTION"));
                // These extras are not used here. They are passed through for
                // MS1NetRadioActivity's bind request.
                intent.putExtra("INTENT_DATA", getIntent().getSerializableExtra("INTENT_DATA"));
                intent.putExtra("INTENT_ID", getIntent().getStringExtra("INTENT_ID"));
                startActivity(intent);
            }
        });
    }

    /**
     * The resource ids passed are 0 because getView inflates its own row layout and never uses
     * ArrayAdapter's default inflation.
     */
    class AreaAdapter extends ArrayAdapter<MS1ChannelAreaInfo> {
        private boolean isZH;

        public AreaAdapter(Context context, List<MS1ChannelAreaInfo> list) {
            super(context, 0, 0, list);
            // The locale is read once, when the adapter is built, and used for every row.
            isZH = BLCommonUtils.isZh(MS1NetRadioAreaActivity.this);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // New rows are inflated with a holder in their tag. Recycled rows reuse that holder
            // and skip the findViewById lookup.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.ms1_area_list_item_layout, null);
                holder.name = (TextView) convertView.findViewById(R.id.area_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if(isZH)
                holder.name.setText(this.getItem(position).getChannelAreas());
            else{
                holder.name.setText(this.getItem(position).getChannelEnAreas());
            }
            return convertView;
        }

        class ViewHolder {
            TextView name;
        }

    }

    private void queryAll() {
        MS1ChannelAreaInfoDao dao = null;
        try {
            dao = new MS1ChannelAreaInfoDao(getHelper());
            // Results are appended rather than replacing the list. queryAll is called only once,
            // from onCreate.
            mAreainfo.addAll(dao.queryAreaList(getIntent().getStringExtra("INTENT_INDEX")));

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
