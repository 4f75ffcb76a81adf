/*
 * Lets the user choose which weekdays a timer repeats on and returns the choice to the caller. The
 * choice is one int array of flags, 1 for a chosen day and 0 otherwise, read from the launching
 * intent (or all zeros if the extra is absent) and sent back under the same key on close. An
 * adapter marks each flagged day, and an "every day" row sets or clears all flags at once. After
 * any change the list is redrawn and the every-day marker is recomputed from the array.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class S1SelectWeeksActivity  extends TitleActivity {
    private RelativeLayout mEveryDayLayout;
    private ImageView mEveryDaySelect;
    private ListView mWeekListView;
    private String[] mWeeksName;
    private WeekAdapter mWeekAdapter;
    /**
     * Decides which way the every-day row toggles, so initView must refresh it after each
     * single-day change.
     */
    private boolean isEveryDay = false;
    /**
     * Shared by the adapter, both click handlers and back(). Each list row reads the entry at its
     * own position, so the array must be at least as long as the names array.
     */
    private int[] mWeeks;
    private BLDeviceInfo mDeviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_select_weeks_layout);
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mWeeks = getIntent().getIntArrayExtra("INTENT_ADD_TIMER");
        if(mWeeks == null) {
            mWeeks = new int[7];
        }
        mWeeksName = getResources().getStringArray(R.array.week_array);
        findView();
        // Listeners are attached before the adapter exists. This works because mWeekAdapter is
        // only read inside the click callbacks, which cannot fire until onCreate returns.
        setListener();
        mWeekAdapter = new WeekAdapter();
        mWeekListView.setAdapter(mWeekAdapter);
        initView();
    }

    private void findView() {
        mEveryDayLayout = (RelativeLayout) findViewById(R.id.every_day_layout);
        mEveryDaySelect = (ImageView) findViewById(R.id.every_day_select);
        mWeekListView = (ListView) findViewById(R.id.week_lsit);
    }

    private void initView() {
        setTitle(R.string.str_s1_repeat);
        setBackWhiteVisible();
        if(checkAllSelect()) {
            isEveryDay = true;
            mEveryDaySelect.setVisibility(View.VISIBLE);
        } else {
            isEveryDay = false;
            mEveryDaySelect.setVisibility(View.GONE);
        }
    }

    @Override
    public void back() {
        Intent data = new Intent();
        data.putExtra("INTENT_ADD_TIMER", mWeeks);
        setResult(RESULT_OK,data);
        super.back();
    }

    class WeekAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mWeeksName.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.weeks_item_layout, null);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.week);
                viewHolder.selected = (ImageView) convertView.findViewById(R.id.select);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.textView.setText(mWeeksName[position]);
            // Only the value 1 shows the marker. Both branches set visibility because a recycled
            // convertView may keep the previous row's state.
            if(mWeeks[position] == 1) {
                viewHolder.selected.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selected.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {
            TextView textView;
            ImageView selected;
        }
    }

    private void setListener() {
        mEveryDayLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Toggles from the current state: if every day is set, all flags become 0;
                // otherwise all become 1, even when only some were set.
                if(isEveryDay) {
                    isEveryDay = false;
                    for(int i = 0; i < mWeeks.length; i++) {
                        mWeeks[i] = 0;
                    }
                    mWeekAdapter.notifyDataSetChanged();
                    mEveryDaySelect.setVisibility(View.GONE);
                } else {
                    isEveryDay = true;
                    for(int i = 0; i < mWeeks.length; i++) {
                        mWeeks[i] = 1;
                    }
                    mWeekAdapter.notifyDataSetChanged();
                    mEveryDaySelect.setVisibility(View.VISIBLE);
                }
            }
        });
        mWeekListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mWeeks[position] == 1) {
                    mWeeks[position] = 0;
                } else {
                    mWeeks[position] = 1;
                }
                mWeekAdapter.notifyDataSetChanged();
                // Recomputes isEveryDay after a single toggle. For example, ticking the last unset
                // day turns the every-day marker on, and unticking any day turns it off.
                initView();
            }
        });
    }

    /**
     * Returns false at the first 0. Any other value counts as selected, not only 1, and an empty
     * array returns true.
     */
    private boolean checkAllSelect() {
        for(int i = 0; i < mWeeks.length; i++) {
            if(mWeeks[i] == 0) {
                return false;
            }
        }
        return true;
    }
}
