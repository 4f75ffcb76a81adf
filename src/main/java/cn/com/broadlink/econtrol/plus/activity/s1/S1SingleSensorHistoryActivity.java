/*
 * Shows the history records of one sensor for a chosen day, split over two pager pages that query
 * the "main" and "more" message types. Opening the screen, choosing a date or changing page each
 * start a GetHistoryInfoTask. The task turns the selected day into a start and end time shifted by
 * the device's time difference and sends them as a query string built by reflection. It then
 * refills one list that both page ListViews share. A result for a page that is no longer shown is
 * discarded. The right title button opens S1SensorInfoActivity, and the title is redrawn from the
 * sensor info that comes back.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.BLAesHttpAccessor;
import cn.com.broadlink.econtrol.plus.http.DataParseUtils;
import cn.com.broadlink.econtrol.plus.http.data.S1BaseHeader;
import cn.com.broadlink.econtrol.plus.http.data.S1GetHistoryStausParam;
import cn.com.broadlink.econtrol.plus.http.data.S1GetSingleHistoryStausResult;
import cn.com.broadlink.econtrol.plus.http.data.S1SensorHistoryInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1SingleSensorHistoryInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.s1.S1ApiUrls;
import cn.com.broadlink.econtrol.plus.view.BLDatePickerAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Expects the launching intent to carry a BLDeviceInfo under "INTENT_DEVICE" and an S1SensorInfo
 * under "INTENT_OBJECT"; onCreate dereferences the sensor info at once.
 */
public class S1SingleSensorHistoryActivity extends TitleActivity {
    
    /**
     * The same layout is inflated twice, so each page gets its own list view and no-data view even
     * though the ids inside are the same.
     */
    private View                        mBaseHistoryInfoView;
    private View                        mMoreHistoryInfoView;
    
    private TextView                    mDateView;
    private TextView                    mHintView;
    private TextView                    mMoreView;
    private TextView                    mLeftBlueView;
    private TextView                    mRightBlueView;
    private ViewPager                   mHistoryInfoPager;
    private ListView                    mBaseHistoryListView;
    private ListView                    mMoreHistoryListView;
    private TextView                    mBaseNoDataView;
    private TextView                    mMoreNoDataView;
    /**
     * Page order is fixed: index 0 is the base view and index 1 is the more view, matching the
     * positions compared against mPosition.
     */
    private List<View>                  mHistoryInfoViewList     = new ArrayList<>();
    
    private boolean                     isSelectMore             = false;
    /**
     * Index of the page shown; it stays 0 until onPageSelected first runs. It picks the message
     * type for a date change and filters out stale task results.
     */
    private int                         mPosition;
    /**
     * One adapter instance serves both list views, so both always display the same backing list.
     */
    private HistoryStateListAdapter     mHistoryStateListAdapter;
    
    /**
     * Holds only the latest accepted query result, with a null placeholder at index 0 whenever it
     * is non-empty.
     */
    private List<S1SensorHistoryInfo>   mS1SensorHistoryInfoList = new ArrayList<>();
    private S1SensorInfo                mS1SensorInfo;
    private BLDeviceInfo                mDeviceInfo;
    
    private int                         mCurrentYear;
    private int                         mCurrentMonth;
    private int                         mCurrentDay;
    /**
     * The selected date feeds both the query time range and the date text printed on every row, so
     * changing it without requerying would mislabel rows.
     */
    private int                         mSelectYear;
    private int                         mSelectMonth;
    private int                         mSelectDay;
    /**
     * Sent as the msgtype parameter; in onPostExecute TYPE_MORE maps to page 1 and any other type
     * to page 0.
     */
    private final String                TYPE_MAIN                = "main";
    private final String                TYPE_MORE                = "more";
    /**
     * Drawable id chosen from the product id in onCreate; it stays 0 when no listed id matches.
     */
    private int                         sensorIcon;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_single_sensor_history_layout);
        setBackWhiteVisible();
        setTitle(R.string.place_be_used);
        
        // The returned array holds year, month and day at indices 0 to 2, and hour, minute and
        // second at 3 to 5, as read elsewhere in this class.
        int[] nowTime = BLDateUtils.millsToDateArray(System.currentTimeMillis());
        mCurrentYear = nowTime[0];
        mCurrentMonth = nowTime[1];
        mCurrentDay = nowTime[2];
        
        mSelectYear = mCurrentYear;
        mSelectMonth = mCurrentMonth;
        mSelectDay = mCurrentDay;
        
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mS1SensorInfo = (S1SensorInfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        // Product id 49 selects s1_sensor_door; 33, 35 and 36 select s1_sensor_infrared; 81
        // selects s1_sensor_smoke; and 145 selects s1_sensor_remote.
        if (mS1SensorInfo.getProduct_id() == 49L) {
            sensorIcon = R.drawable.s1_sensor_door;
        } else if (mS1SensorInfo.getProduct_id() == 33L
                || mS1SensorInfo.getProduct_id() == 35L
                || mS1SensorInfo.getProduct_id() == 36L) {
            sensorIcon = R.drawable.s1_sensor_infrared;
        } else if (mS1SensorInfo.getProduct_id() == 81L) {
            sensorIcon = R.drawable.s1_sensor_smoke;
        } else if (mS1SensorInfo.getProduct_id() == 145L) {
            sensorIcon = R.drawable.s1_sensor_remote;
        }
        
        // Order matters here: the page views must be inflated before findView looks up children
        // inside them, and findView must run before setListener and the adapters touch those
        // views.
        initHistoryInfoView();
        findView();
        setListener();
        mHistoryInfoPager.setAdapter(new SourceInfoPagerAdapter(mHistoryInfoViewList));
        
        // Runs after findView because it writes into mDateView and mHintView.
        init();
        
        // The adapter is attached before the first task starts, because onPostExecute calls
        // notifyDataSetChanged on it.
        mHistoryStateListAdapter = new HistoryStateListAdapter();
        mBaseHistoryListView.setAdapter(mHistoryStateListAdapter);
        mMoreHistoryListView.setAdapter(mHistoryStateListAdapter);
        
        // Page 0 is loaded directly here; later loads come from onPageSelected and the date
        // picker.
        getMainHistoryState();
    }
    
    private void initHistoryInfoView() {
        // Inflated without a parent; SourceInfoPagerAdapter adds and removes them from the pager
        // container.
        mBaseHistoryInfoView = getLayoutInflater().inflate(R.layout.s1_sensor_history_layout, null);
        mMoreHistoryInfoView = getLayoutInflater().inflate(R.layout.s1_sensor_history_layout, null);
        mHistoryInfoViewList.add(mBaseHistoryInfoView);
        mHistoryInfoViewList.add(mMoreHistoryInfoView);
    }
    
    private void findView() {
        mDateView = (TextView) findViewById(R.id.date_view);
        mHintView = (TextView) findViewById(R.id.select_hint);
        mMoreView = (TextView) findViewById(R.id.more_history);
        mLeftBlueView = (TextView) findViewById(R.id.left_blue_line);
        mRightBlueView = (TextView) findViewById(R.id.right_blue_line);
        mHistoryInfoPager = (ViewPager) findViewById(R.id.history_info_pager);
        
        // Looked up inside each page view rather than the activity, since both pages share the
        // same child ids.
        mBaseHistoryListView = (ListView) mBaseHistoryInfoView.findViewById(R.id.sub_sensor_listview);
        mMoreHistoryListView = (ListView) mMoreHistoryInfoView.findViewById(R.id.sub_sensor_listview);
        mBaseNoDataView = (TextView) mBaseHistoryInfoView.findViewById(R.id.no_data_view);
        mMoreNoDataView = (TextView) mMoreHistoryInfoView.findViewById(R.id.no_data_view);
    }
    
    /**
     * Also called again from onActivityResult, so it resets the date text, hint colour and title
     * each time.
     */
    private void init() {
        // Year is padded to four digits, and month and day to two, so month 3 and day 5 print as
        // "03" and "05".
        mDateView.setText(String.format("%04d.%02d.%02d", mSelectYear, mSelectMonth, mSelectDay));
        mHintView.setTextColor(getResources().getColor(R.color.sp_mini_bar_text_blue));
        mHintView.setText(R.string.history_state);

        if (mS1SensorInfo != null) {
            try {
                // The name is held as bytes and decoded as UTF-8; if decoding fails, the title
                // keeps the placeholder set in onCreate.
                setTitle(new String(mS1SensorInfo.getName(), "utf-8"), getResources().getColor(R.color.bl_white));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    
    private void setListener() {
        
        mDateView.setOnClickListener(new OnSingleClickListener(){

            @Override
            public void doOnClick(View view) {
                // The picker opens on the current selection. On confirm the new date is stored and
                // the visible page is queried again, because the query range depends on it.
                BLDatePickerAlert.showAlert(S1SingleSensorHistoryActivity.this, mSelectYear, mSelectMonth, mSelectDay,
                        new BLDatePickerAlert.OnSelectListener() {
                            
                            @Override
                            public void onSure(int year, int month, int day) {
                                mSelectYear = year;
                                mSelectMonth = month;
                                mSelectDay = day;
                                mDateView.setText(String.format("%04d.%02d.%02d", year, month, day));
                                if (mPosition == 0) {
                                    getMainHistoryState();
                                }else{
                                    getMoreHistoryState();
                                }
                            }
                        });
            }
        });
        
        mHintView.setOnClickListener(new OnSingleClickListener(){

            @Override
            public void doOnClick(View view) {
                // Only moves the pager; the query and the tab styling happen in onPageSelected.
                mHistoryInfoPager.setCurrentItem(0);
            }
            
        });
        
        mMoreView.setOnClickListener(new OnSingleClickListener(){

            @Override
            public void doOnClick(View view) {
                mHistoryInfoPager.setCurrentItem(1);
            }
            
        });
        
        mHistoryInfoPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                // Stored before the task starts so the task's completion check compares against
                // the page the user is now on.
                mPosition = position;
                if (position == 0) {
                    mHintView.setTextColor(getResources().getColor(R.color.sp_mini_bar_text_blue));
                    mMoreView.setTextColor(getResources().getColor(R.color.sp_mini_bar_text_gray));
                    
                    mLeftBlueView.setVisibility(View.VISIBLE);
                    mRightBlueView.setVisibility(View.INVISIBLE);
                    
                    // Every page switch sends a fresh request, even if that page was loaded
                    // before, because both pages share one data list.
                    getMainHistoryState();
                    
                }else{
                    mMoreView.setTextColor(getResources().getColor(R.color.sp_mini_bar_text_blue));
                    mHintView.setTextColor(getResources().getColor(R.color.sp_mini_bar_text_gray));
                    
                    mLeftBlueView.setVisibility(View.INVISIBLE);
                    mRightBlueView.setVisibility(View.VISIBLE);
                    
                    getMoreHistoryState();
                }
                
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            
            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });
        
        // Opens the sensor settings screen with request code 1. The sensor info goes under
        // "INTENT_ACTION", the same key onActivityResult reads back.
        setRightButtonOnClickListener(R.string.more_set, getResources().getColor(R.color.bl_white),
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        intent.putExtra("INTENT_ACTION", mS1SensorInfo);
                        intent.setClass(S1SingleSensorHistoryActivity.this, S1SensorInfoActivity.class);
                        startActivityForResult(intent, 1);
                    }
                });
    }
    
    /**
     * Pages are the two prebuilt views, so no view is ever created here. instantiateItem returns
     * the view itself as the page key, which is why isViewFromObject can compare by identity.
     */
    class SourceInfoPagerAdapter extends PagerAdapter {
        
        private List<View> mListViews;
        
        public SourceInfoPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mListViews.get(position));// 删除页卡
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
            // The same view object is re-added whenever the pager instantiates that position again
            // after destroyItem removed it.
            container.addView(mListViews.get(position), 0);// 添加页卡
            return mListViews.get(position);
        }
        
        @Override
        public int getCount() {
            return mListViews.size();// 返回页卡的数量
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
    
    private void getMainHistoryState(){
        // Each call starts a new task, and earlier tasks are not cancelled. Overlapping requests
        // are settled by the position check in onPostExecute.
        new GetHistoryInfoTask().execute(TYPE_MAIN);
    }
    
    private void getMoreHistoryState(){
        new GetHistoryInfoTask().execute(TYPE_MORE);
    }
    
    /**
     * Reads mS1SensorHistoryInfoList directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class HistoryStateListAdapter extends BaseAdapter {
        
        @Override
        public int getCount() {
            return mS1SensorHistoryInfoList.size();
        }
        
        @Override
        public S1SensorHistoryInfo getItem(int position) {
            return mS1SensorHistoryInfoList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View vi = convertView;
            // Rows are recycled: a new row is inflated and its child views cached in a ViewHolder
            // tag only when no convertView is offered.
            if (convertView == null) {
                holder = new ViewHolder();
                vi = getLayoutInflater().inflate(R.layout.s1_sensor_history_list_item_layout, null);
                holder.timeView = (TextView) vi.findViewById(R.id.time_view);
                holder.dateView = (TextView) vi.findViewById(R.id.date_view);
                holder.sepUpLine = (TextView) vi.findViewById(R.id.sep_up_line);
                holder.sensorIcon = (ImageView) vi.findViewById(R.id.sensor_icon);
                holder.sensorState = (TextView) vi.findViewById(R.id.state_view);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // a null item is the blank first row
            if (getItem(position) == null) {
                holder.timeView.setText("");
                holder.dateView.setText("");
                holder.sepUpLine.setVisibility(View.GONE);
                // Resource id 0 clears the image, so a recycled row does not keep the previous
                // sensor icon.
                holder.sensorIcon.setImageResource(0);
                holder.sensorState.setText("");
            } else {
                // toMill parses the record time and removes the device time difference. Indices 3
                // to 5 of the array are the hour, minute and second shown in the row.
                int[] times = BLDateUtils.millsToDateArray(toMill(getItem(position).getTime()));
                holder.timeView.setText(BLDateUtils.toTime(times[3], times[4], times[5]));
                // The date column shows the selected query date rather than a date parsed from the
                // record.
                holder.dateView.setText("" + String.format("%04d-%02d-%02d", mSelectYear, mSelectMonth, mSelectDay));
                holder.sepUpLine.setVisibility(View.VISIBLE);
                
                holder.sensorIcon.setImageResource(sensorIcon);
                holder.sensorState.setText(getItem(position).getValue());
            }
            return vi;
        }
        
        class ViewHolder{
            TextView timeView;
            TextView dateView;
            TextView sepUpLine;
            ImageView sensorIcon;
            TextView sensorState;
        }
    }
    
    /**
     * Takes the message type as its only argument and returns the parsed server result, or null,
     * to onPostExecute on the UI thread.
     */
    private class GetHistoryInfoTask extends AsyncTask <String, Void, S1GetSingleHistoryStausResult>{
        
        private BLProgressDialog myProgressDialog;
        
        private String mMsgType;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each task creates and shows its own dialog before the background work and dismisses
            // it in onPostExecute, whatever the result.
            myProgressDialog = BLProgressDialog.createDialog(S1SingleSensorHistoryActivity.this,
                    R.string.querying);
            myProgressDialog.show();
        }

        @Override
        protected S1GetSingleHistoryStausResult doInBackground(String... params) {
            
            S1BaseHeader header = new S1BaseHeader(S1SingleSensorHistoryActivity.this);
            S1GetHistoryStausParam param = new S1GetHistoryStausParam(S1SingleSensorHistoryActivity.this);
            // The range runs from 00:00:00 to 23:59:59 of the selected day, both moved by the
            // device time difference. With a difference of 3600000 ms, the start becomes 01:00:00
            // of that day. The shift is undone by toMill when records are displayed.
            long timestart = BLDateUtils.dateToMillis(mSelectYear, mSelectMonth, mSelectDay, 0, 0, 0) + mDeviceInfo.getTimeDiff();
            long timeend = BLDateUtils.dateToMillis(mSelectYear, mSelectMonth, mSelectDay, 23, 59, 59) + mDeviceInfo.getTimeDiff();
            
            // The shifted millis are split back into fields so toDate can format them as
            // "yyyy-MM-dd HH:mm:ss" strings for the request.
            int[] startD = BLDateUtils.millsToDateArray(timestart);
            int[] endD = BLDateUtils.millsToDateArray(timeend);
            
            param.setTimestart(toDate(startD[0], startD[1], startD[2], startD[3], startD[4], startD[5]));
            param.setTimeend(toDate(endD[0], endD[1], endD[2], endD[3], endD[4], endD[5]));
            param.setDevice_id("" + mS1SensorInfo.getDevice_id());
            param.setProduct_id("" + mS1SensorInfo.getProduct_id());
            param.setVendor_id("" + mS1SensorInfo.getVendor_id());
            
            // The MAC is sent without separators.
            param.setMac(BLCommonUtils.getNoSplitMac(mDeviceInfo.getMac()));
            // Kept on the task so onPostExecute can tell which page this result belongs to.
            mMsgType = params[0];
            param.setMsgtype(params[0]);
            
            // Posts to the history URL with the header and the reflected query string.
            // onPostExecute treats a null return as a network error.
            return new BLAesHttpAccessor(S1SingleSensorHistoryActivity.this).execute(
                    S1ApiUrls.S1_GET_HISTORY_INFO2(), header, getParamString(param), S1GetSingleHistoryStausResult.class);
        }
        
        @Override
        protected void onPostExecute(S1GetSingleHistoryStausResult result) {
            super.onPostExecute(result);
            myProgressDialog.dismiss();
            // For example, if a "main" request finishes after the user swiped to page 1, then 1 !=
            // 0 and the result is ignored, leaving the list and views untouched.
            if (mPosition != (TYPE_MORE.equals(mMsgType) ? 1 : 0)) {
                return;
            }
            // The single shared list is emptied on every completion for the page shown, so it
            // only ever holds the result of the latest query.
            mS1SensorHistoryInfoList.clear();
            // Notifying right after clearing keeps the adapter's count in step with the now-empty
            // list before it is refilled.
            mHistoryStateListAdapter.notifyDataSetChanged();
            if (result != null) {
                // Only code 200 is treated as success; any other code just shows the network error
                // toast and leaves the list empty.
                if (result.getCode() == 200) {
                    if (result.getList() != null) {
                        for (S1SingleSensorHistoryInfoResult mS1SensorHistoryInfo : result.getList()) {
                            // Each server record is copied into a display object that carries only
                            // the time and value.
                            S1SensorHistoryInfo info = new S1SensorHistoryInfo();
                            info.setTime(mS1SensorHistoryInfo.getTime());
                            info.setValue(mS1SensorHistoryInfo.getValue());
                            mS1SensorHistoryInfoList.add(info);
                        }
                        
                        // Results for a page no longer shown are dropped above, so mPosition
                        // matches the type that was requested.
                        if (mPosition == 1) {
                            if (!mS1SensorHistoryInfoList.isEmpty()) {
                                // The leading null becomes the blank first row drawn by getView,
                                // so 3 records give an adapter count of 4.
                                mS1SensorHistoryInfoList.add(0, null);
                                mMoreNoDataView.setVisibility(View.GONE);
                                mMoreHistoryListView.setVisibility(View.VISIBLE);
                            } else {
                                mMoreHistoryListView.setVisibility(View.GONE);
                                mMoreNoDataView.setVisibility(View.VISIBLE);
                            }
                        }else{
                            if (!mS1SensorHistoryInfoList.isEmpty()) {
                                mS1SensorHistoryInfoList.add(0, null);
                                mBaseNoDataView.setVisibility(View.GONE);
                                mBaseHistoryListView.setVisibility(View.VISIBLE);
                            } else {
                                mBaseHistoryListView.setVisibility(View.GONE);
                                mBaseNoDataView.setVisibility(View.VISIBLE);
                            }
                        }
                        mHistoryStateListAdapter.notifyDataSetChanged();
                    }else{
                        if (mPosition == 1) {
                            mMoreHistoryListView.setVisibility(View.GONE);
                            mMoreNoDataView.setVisibility(View.VISIBLE);
                        }else{
                            mBaseHistoryListView.setVisibility(View.GONE);
                            mBaseNoDataView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // On an error only a toast is shown; the visibility of the list and no-data
                    // views stays as the previous result left it.
                    BLCommonUtils.toastShow(S1SingleSensorHistoryActivity.this, R.string.err_network);
                }
            }else{
                BLCommonUtils.toastShow(S1SingleSensorHistoryActivity.this, R.string.err_network);
            }
        }
        
    }
    
    /**
     * Field order in the output follows the order returned by DataParseUtils.getFields. If an
     * exception occurs, the pairs built so far are still returned.
     */
    private String getParamString(S1GetHistoryStausParam val) {
        String string = new String();
        try {
            // Builds a query string of name=value pairs joined by "&", from every field of the
            // parameter object and its superclasses up to Object. Fields whose value is null are
            // left out entirely rather than sent empty. The trailing "&" is cut on return.
            List<Field> fieldlist = DataParseUtils.getFields(val.getClass(), Object.class);
            for (Field field : fieldlist) {
                field.setAccessible(true);
                if (field.get(val) != null) {
                    string += field.getName();
                    string += "=";
                    string += String.valueOf(field.get(val));
                    string += "&";
                }
            }

        } catch (Exception e) {
        }
        // With one non-null field a=1, the loop builds "a=1&" and the cut returns "a=1".
        return string.substring(0, string.length() - 1).toString();
    }
    
    /**
     * Expects "yyyy-MM-dd HH:mm:ss" with one space between date and time; an empty or null string
     * returns 0. For example, a time part of "08:30:15" gives hour 8, minute 30 and second 15
     * before the time difference is subtracted.
     */
    private long toMill(String val){
        
        long mill = 0;
        
        if (TextUtils.isEmpty(val)) {
            return mill;
        }
        
        String[] vArray = val.split(" ");
        String datePart = vArray[0];
        String timePart = vArray[1];
        
        String[] date = datePart.split("-");
        int year = Integer.parseInt(date[0]);
        int month = Integer.parseInt(date[1]);
        int day = Integer.parseInt(date[2]);
        
        String[] time = timePart.split(":");
        int hour = Integer.parseInt(time[0]);
        int minute = Integer.parseInt(time[1]);
        int second = Integer.parseInt(time[2]);
        
        // Subtracting the device time difference reverses the offset added to the query range in
        // doInBackground.
        mill = BLDateUtils.dateToMillis(year, month, day, hour, minute, second) - mDeviceInfo.getTimeDiff();

        return mill;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Request code 1 matches the startActivityForResult call for S1SensorInfoActivity. On
        // success the updated sensor info is taken back and init redraws the title from it.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                mS1SensorInfo = (S1SensorInfo) data.getSerializableExtra("INTENT_ACTION");
            }
            // Runs for any successful result, not only request code 1, so the title, date text and
            // hint colour are refreshed either way.
            init();
        }
        
    }
    
    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale. Month 3, day 9 and hour 7
     * are written as "03", "09" and "07".
     */
    private String toDate(int year, int month, int day, int hour, int minute, int second) {
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }
}
