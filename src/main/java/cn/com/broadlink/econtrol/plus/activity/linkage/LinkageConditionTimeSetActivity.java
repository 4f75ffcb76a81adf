/*
 * Edits the time-window condition of a linkage: a set of weekdays plus a list of time-period
 * strings. onCreate takes the incoming list of condition objects, treats its first entry as the
 * one being edited, fills the weekday list and the period list from it, and shows them. Weekdays
 * are picked in SelectWeeksActivity and each period in LinkageConditionTimeSelectActivity; both
 * return through onActivityResult. save writes both lists back into the condition object and
 * returns the whole list as the result.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.SelectWeeksActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageConditionTimeInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 联动条件-时段
 */
public class LinkageConditionTimeSetActivity extends TitleActivity {

    /**
     * Selected weekdays as numbers 1 to 7. They are shown in mWeekTime and saved as a digit
     * string.
     */
    private ArrayList<Integer> mWeeksList     = new ArrayList<Integer>();

    /**
     * Time-period strings shown by mTimeAdapter. The adapter holds this same list, so a change
     * here needs only notifyDataSetChanged.
     */
    private ArrayList<String>  mTimesList     = new ArrayList<String>();

    private LinearLayout       mTimeLayout;

    private TextView           mWeekTime;

    private ListView           mTimeListView;

    private TimeAdapter        mTimeAdapter;

    /**
     * Condition being edited. If the incoming list is empty it stays null until save, which then
     * creates one and appends it.
     */
    private LinkageConditionTimeInfo               mTimeInfo;

    private ArrayList<LinkageConditionTimeInfo>    mTimeInfoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.linkage_condition_time_set_layout);

        this.setTitle(R.string.str_time);
        this.setBackWhiteVisible();

        // A missing extra becomes an empty list, so save can always append to it.
        mTimeInfoList = getIntent().getParcelableArrayListExtra("INTENT_VALUE");
        if (mTimeInfoList == null) {
            mTimeInfoList = new ArrayList<LinkageConditionTimeInfo>();
        }
        if (mTimeInfoList.size() >= 1) {
            mTimeInfo = mTimeInfoList.get(0);
        }

        // Order matters: views must be found before listeners and the adapter are attached, and
        // initData must fill mWeeksList before refefreshView renders it.
        findView();
        setListener();
        initData();
        refefreshView();
    }

    private void findView() {
        mTimeLayout = (LinearLayout)findViewById(R.id.set_weeks_layout);

        mTimeListView = (ListView)findViewById(R.id.time_listview);

        mWeekTime = (TextView)findViewById(R.id.weeks);
    }

    private void setListener() {
        mTimeLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ARRAY", mWeeksList);
                intent.setClass(LinkageConditionTimeSetActivity.this, SelectWeeksActivity.class);
                // Request code 2 marks a weekday result in onActivityResult. The current selection
                // is sent so the picker can start from it.
                startActivityForResult(intent, 2);
            }
        });

        mTimeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setTimeActivity(position);
            }
        });

        setRightButtonOnClickListener(R.drawable.btn_add_white, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Position -1 means add a new period rather than edit an existing row.
                setTimeActivity(-1);
            }
        });
    }

    /**
     * Opens the period picker with request code 8. For an existing row it sends that row's string
     * and index; for -1 it sends no string. The position the picker returns decides whether
     * onActivityResult appends or replaces.
     */
    private void setTimeActivity(int position){
        Intent intent = new Intent();
        intent.setClass(this, LinkageConditionTimeSelectActivity.class);
        intent.putExtra("INTENT_VALUE", position < 0 ? null : mTimesList.get(position));
        intent.putExtra("INTENT_POSITION", position);
        startActivityForResult(intent, 8);
    }

    /**
     * Does nothing unless at least one period and one weekday are set. The time zone is read from
     * the device on every save, so an edited condition takes the current zone rather than its
     * stored one.
     */
    public void save(View view){
        if(!mTimesList.isEmpty() && !mWeeksList.isEmpty()){
            if(mTimeInfo == null){
                mTimeInfo = new LinkageConditionTimeInfo();
                mTimeInfoList.add(mTimeInfo);
            }
            mTimeInfo.setValidperiod(mTimesList);
            mTimeInfo.setWeekdays(weekListToStr());
            mTimeInfo.setTimezone(BLDateUtils.getCurrentTimeZoneInt());

            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("INTENT_VALUE", mTimeInfoList);
            setResult(Activity.RESULT_OK, intent);
            back();
        }
    }

    /**
     * Joins the weekday numbers with no separators; for example [1, 3, 5] gives "135".
     * weeksDateStrToList turns such a string back into a list.
     */
    private String weekListToStr(){
        StringBuffer buffer = new StringBuffer();
        for (Integer week : mWeeksList) {
            buffer.append(week);
        }
        return buffer.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            // A weekday result replaces the whole selection and refreshes the label.
            if (requestCode == 2) {
                ArrayList<Integer> weeks = data.getIntegerArrayListExtra("INTENT_ARRAY");
                mWeeksList.clear();
                mWeeksList.addAll(weeks);
                refefreshView();
            }

            // This step does not check requestCode: any OK result that carries a non-null period
            // string updates the period list.
            String time = data.getStringExtra("INTENT_VALUE");
            int position = data.getIntExtra("INTENT_POSITION", -1);
            if(time != null){
                // A negative position appends, as after the add button; otherwise the string
                // replaces the row at that index.
                if(position < 0){
                    mTimesList.add(time);
                }else {
                    mTimesList.set(position, time);
                }
                mTimeAdapter.notifyDataSetChanged();
            }

        }
    }

    private void initData() {
        // With no existing condition, every day from 1 to 7 is preselected and the period list
        // stays empty.
        String weeks = "1234567";
        if(mTimeInfo != null){
            weeks = mTimeInfo.getWeekdays();
            mTimesList.clear();
            mTimesList.addAll(mTimeInfo.getValidperiod());
        }

        weeksDateStrToList(weeks);

        mTimeAdapter = new TimeAdapter(this, mTimesList);
        mTimeListView.setAdapter(mTimeAdapter);

    }

    private void refefreshView(){
        mWeekTime.setText(BLDateUtils.weeksDateString(this, mWeeksList));
    }

    private class TimeAdapter extends ArrayAdapter<String> {

        public TimeAdapter(Context context, List<String> objects) {
            // Resource id 0 is never inflated, because getView builds each row itself.
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.linkage_condition_time_item_layout, null);

                viewHolder.timeIndexView = (TextView)convertView.findViewById(R.id.time_index_view);
                viewHolder.mTimeView = (TextView)convertView.findViewById(R.id.time_view);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Rows are numbered from 1; for example position 0 shows the time label followed by 1.
            viewHolder.timeIndexView.setText(getString(R.string.str_time) + (position + 1));
            viewHolder.mTimeView.setText(getItem(position));

            return convertView;
        }

        private class ViewHolder {
            TextView timeIndexView;
            TextView mTimeView;
        }
    }

    /**
     * Checks for each digit from 1 to 7 in turn, so the result is ascending with no duplicates
     * whatever order the string has; for example "531" gives [1, 3, 5]. Other characters are
     * ignored. It appends to mWeeksList without clearing it first.
     */
    private void weeksDateStrToList(String timeStr){
        if(timeStr.contains(String.valueOf(1))){
            mWeeksList.add(1);
        }
        if(timeStr.contains(String.valueOf(2))){
            mWeeksList.add(2);
        }
        if(timeStr.contains(String.valueOf(3))){
            mWeeksList.add(3);
        }
        if(timeStr.contains(String.valueOf(4))){
            mWeeksList.add(4);
        }
        if(timeStr.contains(String.valueOf(5))){
            mWeeksList.add(5);
        }
        if(timeStr.contains(String.valueOf(6))){
            mWeeksList.add(6);
        }
        if(timeStr.contains(String.valueOf(7))){
            mWeeksList.add(7);
        }
    }

}
