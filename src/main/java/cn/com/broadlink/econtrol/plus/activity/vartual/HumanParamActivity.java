/*
 * Lists the human sensor's parameter categories from a string array and opens HumanValueActivity
 * for the one tapped, passing on the device from this screen's INTENT_DEVICE extra.
 */
package cn.com.broadlink.econtrol.plus.activity.vartual;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;

/**
 * The human sensor's command categories (emotion, light, temperature, fatigue, hunger, air,
 * noise, sleep). A tap opens HumanValueActivity for that category (INTENT_INDEX, in the order of
 * human_param_array).
 */
public class HumanParamActivity extends TitleActivity {

    private BLDeviceInfo mDevInfo;

    private ListView mParamListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_human_param_title);
        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        mParamListView = (ListView) findViewById(R.id.listview);
        // Each row uses human_param_item_layout, with the text put in value_view.
        mParamListView.setAdapter(new ArrayAdapter<String>(this, R.layout.human_param_item_layout, R.id.value_view,
                getResources().getStringArray(R.array.human_param_array)));
        mParamListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDevInfo);
                // The position is the row's index in human_param_array, so the array's order fixes
                // which category each index means.
                intent.putExtra("INTENT_INDEX", position);
                intent.setClass(HumanParamActivity.this, HumanValueActivity.class);
                startActivity(intent);
            }
        });
    }
}
