/*
 * Picks a set of weekdays, received and returned in "INTENT_ARRAY" as an Integer list in which 1
 * is the first name in mWeeksName (Monday) and 7 the last (Sunday). List row i stands for day i+1:
 * tapping it adds or removes that number in mWeeks, while the "every day" row either clears the
 * list or fills it with 1–7. initView keeps isEveryDay and the tick icon in line with whether
 * mWeeks holds seven entries. back sorts the list and returns it with RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity;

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
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Collections;

public class SelectWeeksActivity extends TitleActivity {

    private RelativeLayout       mEveryDayLayout;

    private ImageView            mEveryDaySelect;

    private ListView             mWeekListView;

    private WeekAdapter          mWeekAdapter;

    /**
     * Replaced by the caller's list when one is passed. Only its size decides the every-day state,
     * so any seven entries count as every day.
     */
    private ArrayList<Integer>   mWeeks           = new ArrayList<Integer>();

    private String[]             mWeeksName;

    /**
     * Mirrors the tick icon and decides whether the every-day row clears or fills mWeeks.
     */
    private boolean              isEveryDay       = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_weeks_layout);
        setBackWhiteVisible();

        mWeeksName = new String[] { getString(R.string.str_common_monday_fullname),
                getString(R.string.str_common_tuesday_fullname),
                getString(R.string.str_common_wednesday_fullname),
                getString(R.string.str_common_thursday_fullname),
                getString(R.string.str_common_friday_fullname),
                getString(R.string.str_common_saturday_fullname),
                getString(R.string.str_common_sunday_fullname) };
        
        // Without the extra, mWeeks stays empty, so no day starts ticked.
        ArrayList<Integer> array = getIntent().getIntegerArrayListExtra("INTENT_ARRAY");
        if (array != null) {
            mWeeks = array;
        }

        findView();
        setListener();

        mWeekAdapter = new WeekAdapter();
        mWeekListView.setAdapter(mWeekAdapter);
        // Runs after the adapter is set so the every-day tick matches the list passed in.
        initView();
    }

    private void findView() {
        mEveryDayLayout = (RelativeLayout) findViewById(R.id.every_day_layout);
        mEveryDaySelect = (ImageView) findViewById(R.id.every_day_select);
        mWeekListView = (ListView) findViewById(R.id.week_lsit);
    }

    private void initView() {
        if (mWeeks.size() == 7) {
            isEveryDay = true;
            mEveryDaySelect.setVisibility(View.VISIBLE);
        } else {
            isEveryDay = false;
            mEveryDaySelect.setVisibility(View.GONE);
        }
    }

    @Override
    public void back() {
        // Sorting makes the result ascending whatever order days were tapped in, for example taps
        // on Friday then Monday give [5, 1], returned as [1, 5].
        Collections.sort(mWeeks);

        Intent intent = new Intent();
        intent.putExtra("INTENT_ARRAY", mWeeks);
        setResult(RESULT_OK, intent);
        super.back();
    }

    private void setListener() {
        mEveryDayLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Unticking every day clears all days rather than restoring an earlier selection;
                // this branch sets the state itself instead of calling initView.
                if (isEveryDay) {
                    isEveryDay = false;
                    mWeeks.clear();
                    mWeekAdapter.notifyDataSetChanged();
                    mEveryDaySelect.setVisibility(View.GONE);
                } else {
                    mWeeks.clear();
                    mWeeks.add(1);
                    mWeeks.add(2);
                    mWeeks.add(3);
                    mWeeks.add(4);
                    mWeeks.add(5);
                    mWeeks.add(6);
                    mWeeks.add(7);
                    isEveryDay = true;
                    mWeekAdapter.notifyDataSetChanged();
                    mEveryDaySelect.setVisibility(View.VISIBLE);
                }
            }
        });

        mWeekListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Boxing to Integer makes remove below take the remove(Object) overload and delete
                // the value; with an int it would remove by index instead, e.g. day 3 would drop
                // the fourth element.
                Integer week = position + 1;
                if (mWeeks.contains(week)) {
                    mWeeks.remove(week);
                } else {
                    mWeeks.add(week);
                }
                mWeekAdapter.notifyDataSetChanged();
                // Re-evaluates the every-day tick, so ticking the seventh day by hand also ticks
                // that row.
                initView();
            }
        });
    }

    private class WeekAdapter extends BaseAdapter {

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
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // Rows are inflated once per view and their children cached in a ViewHolder tag;
                // the tick is set in both branches below because recycled rows keep the previous
                // state.
                convertView = getLayoutInflater().inflate(R.layout.weeks_item_layout, null);
                holder.textView = (TextView) convertView.findViewById(R.id.week);
                holder.selected = (ImageView) convertView.findViewById(R.id.select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setText(mWeeksName[position]);
            // Row position 0 maps to day 1, the same offset the item click uses.
            if (mWeeks.contains(position + 1)) {
                holder.selected.setVisibility(View.VISIBLE);
            } else {
                holder.selected.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView  textView;

            ImageView selected;
        }
    }


}
