/*
 * Lets the user pick the days a timer repeats on and hands the choice back to the caller. The
 * caller passes an int array of flags under "INTENT_ADD_TIMER", where 1 means selected. Tapping a
 * row toggles the flag at that position in place, and WeekAdapter redraws the ticks from the same
 * array. Save returns the array under the same key with RESULT_OK; leaving any other way sets no
 * result. The "every day" tick is shown only while checkAllSelect finds no flag equal to 0.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class MS1SelectWeekActivity extends TitleActivity {

    private RelativeLayout      mEveryDayLayout;
    private ImageView           mEveryDaySelect;
    private ListView            mWeekListView;
    private WeekAdapter         mWeekAdapter;

    private String[]            mWeeksName;
    /**
     * Flags by day, shared by the listeners, the adapter and checkAllSelect. A value such as 2
     * draws as unticked yet does not count as 0 in checkAllSelect, so it still lets the every-day
     * tick show.
     */
    private int[]               mWeeks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_select_week_layout);
        setTitle(R.string.str_s1_repeat);
        setBackWhiteVisible();

        // The extra must be present, since mWeeks is dereferenced by the listeners, the adapter
        // and initView.
        mWeeks = getIntent().getIntArrayExtra("INTENT_ADD_TIMER");
        mWeeksName = getResources().getStringArray(R.array.m1_week_array);

        findView();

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
        if (checkAllSelect()) {
            mEveryDaySelect.setVisibility(View.VISIBLE);
        } else {
            mEveryDaySelect.setVisibility(View.GONE);
        }
    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.save, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                Intent intent = new Intent();
                // Sends back the array that was edited in place, so the caller gets every toggle
                // made on this screen.
                intent.putExtra("INTENT_ADD_TIMER", mWeeks);
                setResult(RESULT_OK, intent);
                back();
            }
        });

        mEveryDayLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                // Only ever selects all days; tapping "every day" again does not clear them, and
                // the tick is set directly here instead of through initView.
                for (int i = 0; i < mWeeks.length; i++) {
                    mWeeks[i] = 1;
                }
                mWeekAdapter.notifyDataSetChanged();
                mEveryDaySelect.setVisibility(View.VISIBLE);
            }
        });

        mWeekListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles 1 to 0 and any other value to 1, so an unexpected value such as 2
                // becomes 1 on the first tap.
                if (mWeeks[position] == 1) {
                    mWeeks[position] = 0;
                } else {
                    mWeeks[position] = 1;
                }
                mWeekAdapter.notifyDataSetChanged();
                initView();
            }
        });
    }

    /**
     * Returns true for an empty array as well, since the loop then finds no 0.
     */
    private boolean checkAllSelect() {

        for (int i = 0; i < mWeeks.length; i++) {
            if (mWeeks[i] == 0) {
                return false;
            }
        }
        return true;
    }

    class WeekAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows the names array, and row i reads and writes mWeeks[i].
            return mWeeksName.length;
        }

        @Override
        public Object getItem(int position) {
            // Row data lives in the two arrays, so the position itself serves as the item.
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
                convertView = getLayoutInflater().inflate(R.layout.ms1_weeks_item_layout, null);
                holder.textView = (TextView) convertView.findViewById(R.id.week);
                holder.selected = (ImageView) convertView.findViewById(R.id.select);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setText(mWeeksName[position]);
            // Only a flag of exactly 1 shows the tick; every other value hides it.
            if (mWeeks[position] == 1) {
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
