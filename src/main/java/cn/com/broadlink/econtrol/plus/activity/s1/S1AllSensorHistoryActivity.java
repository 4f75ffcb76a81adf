/*
 * Shows, for one chosen day, the sensor state history of the S1 sensors passed in through the
 * intent. onCreate reads today's date and the sensor list, then starts GetHistoryInfoTask;
 * confirming another date in the date dialog stores it in the mSelect fields and starts a new
 * task. The task builds a day window shifted by the device's time difference, sends the joined
 * sensor ids to the history URL, and on the UI thread flattens the reply into
 * mS1SensorHistoryInfoList. AllHistoryStateListAdapter draws rows from that shared list and the
 * sensor list, and toMill shifts each record time back by the same difference.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.os.AsyncTask;
import android.os.Bundle;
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
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.BLAesHttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.S1AllSensorHistoryInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.S1BaseHeader;
import cn.com.broadlink.econtrol.plus.http.data.S1GetAllSensorHistoryStausResult;
import cn.com.broadlink.econtrol.plus.http.data.S1SensorHistoryInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1SensorHistoryInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.s1.S1ApiUrls;
import cn.com.broadlink.econtrol.plus.view.BLDatePickerAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class S1AllSensorHistoryActivity extends TitleActivity {

    private TextView                            mDateView;
    private TextView                            mNoDataView;
    private TextView                            mHistoryHint;
    private TextView                            mMoreHistoryHint;
    private AllHistoryStateListAdapter          mHistoryStateListAdapter;
    private ListView                            mHistoryListView;
    private BLDeviceInfo                        mDeviceInfo;

    /**
     * Today's date, taken once in init; it only seeds the selection and the first date label.
     */
    private int                                 mCurrentYear;
    private int                                 mCurrentMonth;
    private int                                 mCurrentDay;
    /**
     * The day being queried; the background task reads these fields, so they must be set before a
     * task starts.
     */
    private int                                 mSelectYear;
    private int                                 mSelectMonth;
    private int                                 mSelectDay;

    /**
     * Rows for the list, rebuilt by each task result; index 0 holds a null placeholder whenever
     * the list is not empty.
     */
    private List<S1SensorHistoryInfo>           mS1SensorHistoryInfoList   = new ArrayList<S1SensorHistoryInfo>();
    /**
     * Sensors supplied by the caller: their ids form the query and their names label the rows.
     */
    private List<S1SensorInfo>                  mS1SensorInfoList          = new ArrayList<S1SensorInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s1_all_sensor_history_layout);
        findView();
        init();
        initView();
        setListener();
        // The adapter is attached only after init has filled the sensor list that getView reads.
        mHistoryStateListAdapter = new AllHistoryStateListAdapter();
        mHistoryListView.setAdapter(mHistoryStateListAdapter);

        // Initial query for today's date.
        new GetHistoryInfoTask().execute();
    }

    private void findView() {
        mDateView = (TextView) findViewById(R.id.date_view);
        mNoDataView = (TextView) findViewById(R.id.no_data_view);
        mHistoryHint = (TextView) findViewById(R.id.select_hint);
        mMoreHistoryHint = (TextView) findViewById(R.id.more_history);
        mHistoryListView = (ListView) findViewById(R.id.sub_sensor_listview);
    }

    private void init() {
        setBackWhiteVisible();
        setTitle(R.string.s1_warning_hint, getResources().getColor(R.color.bl_white));
        int[] time = BLDateUtils.millsToDateArray(System.currentTimeMillis());
        mCurrentYear = time[0];
        mCurrentMonth = time[1];
        mCurrentDay = time[2];

        mSelectYear = mCurrentYear;
        mSelectMonth = mCurrentMonth;
        mSelectDay = mCurrentDay;

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        mS1SensorInfoList = new ArrayList<S1SensorInfo>();
        // Copies the caller's list; the task later strips the last character of the joined id
        // string, so this list is expected to hold at least one sensor.
        mS1SensorInfoList.addAll((List<S1SensorInfo>) getIntent().getSerializableExtra("INTENT_OBJECT"));
    }

    private void setListener() {
        mDateView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The picker opens on the current selection, not on today.
                BLDatePickerAlert.showAlert(S1AllSensorHistoryActivity.this, mSelectYear, mSelectMonth, mSelectDay, new BLDatePickerAlert.OnSelectListener() {

                    @Override
                    public void onSure(int year, int month, int day) {
                        mSelectYear = year;
                        mSelectMonth = month;
                        mSelectDay = day;
                        mDateView.setText(String.format("%04d.%02d.%02d", year, month, day));
                        // Each confirmed date launches its own task, which clears and refills the
                        // shared row list when it finishes.
                        new GetHistoryInfoTask().execute();
                    }
                });
            }
        });
    }

    private void initView() {
        mDateView.setText(String.format("%04d.%02d.%02d", mCurrentYear, mCurrentMonth, mCurrentDay));
        mHistoryHint.setVisibility(View.GONE);
        mMoreHistoryHint.setVisibility(View.GONE);
    }

    private class GetHistoryInfoTask extends AsyncTask<Void, Void, S1GetAllSensorHistoryStausResult> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, so every task shows exactly one
         * dialog.
         */
        private BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(S1AllSensorHistoryActivity.this, R.string.querying);
            myProgressDialog.show();
        }

        @Override
        protected S1GetAllSensorHistoryStausResult doInBackground(Void... params) {
            S1BaseHeader mS1BaseHeader = new S1BaseHeader(S1AllSensorHistoryActivity.this);

            // The local day boundaries 00:00:00 and 23:59:59 are moved by the device time
            // difference; for example, a difference of 3,600,000 ms turns the window into 01:00:00
            // of that day through 00:59:59 of the next.
            long mTimeStart = BLDateUtils.dateToMillis(mSelectYear, mSelectMonth, mSelectDay, 0, 0, 0) + mDeviceInfo.getTimeDiff();
            long mTimeEnd = BLDateUtils.dateToMillis(mSelectYear, mSelectMonth, mSelectDay, 23, 59, 59) + mDeviceInfo.getTimeDiff();

            // The shifted times go back into calendar fields, indexes 0 to 5 being year through
            // second, so the header can carry them as text.
            int[] dateStrat = BLDateUtils.millsToDateArray(mTimeStart);
            int[] dateEnd = BLDateUtils.millsToDateArray(mTimeEnd);
            mS1BaseHeader.setTimestart(toDate(dateStrat[0], dateStrat[1], dateStrat[2], dateStrat[3], dateStrat[4], dateStrat[5]));
            mS1BaseHeader.setTimeend(toDate(dateEnd[0], dateEnd[1], dateEnd[2], dateEnd[3], dateEnd[4], dateEnd[5]));

            // Builds ids followed by "&", for example ids 5 and 7 give "5&7&"; the trailing "&" is
            // removed below to give "5&7".
            String mDeviceIDString = new String();
            for (S1SensorInfo mS1SensorInfo : mS1SensorInfoList) {
                mDeviceIDString += mS1SensorInfo.getDevice_id();
                mDeviceIDString += "&";
            }

            // The accessor posts the header and id string to the all-sensor history URL and parses
            // the reply into the result class; a null result is handled in onPostExecute.
            return new BLAesHttpAccessor(S1AllSensorHistoryActivity.this).execute(S1ApiUrls.S1_GET_ALL_SENSOR_HISTORY_INFO(), mS1BaseHeader, mDeviceIDString.substring(0, mDeviceIDString.length()-1), S1GetAllSensorHistoryStausResult.class);
        }

        @Override
        protected void onPostExecute(S1GetAllSensorHistoryStausResult result) {
            super.onPostExecute(result);
            myProgressDialog.dismiss();

            // Old rows are cleared and the list is redrawn before parsing, so a failed or empty
            // reply never leaves the previous day's rows on screen.
            mS1SensorHistoryInfoList.clear();
            mHistoryStateListAdapter.notifyDataSetChanged();
            try {
                // A reply counts as successful only when it is non-null with code 200; anything
                // else only raises the network error toast.
                if (null != result && 200 == result.getCode()) {
                    if (null != result.getList()) {
                        for (S1AllSensorHistoryInfoResult mS1AllSensorHistoryInfoResult : result.getList()) {
                            if (null != mS1AllSensorHistoryInfoResult.getData()) {
                                for (S1SensorHistoryInfoResult mS1SensorHistoryInfoResult : mS1AllSensorHistoryInfoResult.getData()) {
                                    // Records whose value list is empty are skipped, which
                                    // protects the size() - 1 index used below.
                                    if (mS1SensorHistoryInfoResult.getValue().isEmpty()) {
                                        continue;
                                    }
                                    S1SensorHistoryInfo mS1SensorHistoryInfo = new S1SensorHistoryInfo();
                                    mS1SensorHistoryInfo.setTime(mS1SensorHistoryInfoResult.getTime());
                                    // Only the last element of each value list is kept. Entries
                                    // with an empty value list are skipped above.
                                    mS1SensorHistoryInfo.setValue(mS1SensorHistoryInfoResult.getValue().get(mS1SensorHistoryInfoResult.getValue().size() - 1));
                                    // Vendor, device and product ids come from the enclosing
                                    // per-sensor result, so each row knows which sensor it belongs
                                    // to.
                                    mS1SensorHistoryInfo.setVendor_id(mS1AllSensorHistoryInfoResult.getVendor_id());
                                    mS1SensorHistoryInfo.setDevice_id(mS1AllSensorHistoryInfoResult.getDevice_id());
                                    mS1SensorHistoryInfo.setProduct_id(mS1AllSensorHistoryInfoResult.getProduct_id());
                                    mS1SensorHistoryInfoList.add(mS1SensorHistoryInfo);
                                }
                            }
                        }

                        if (!mS1SensorHistoryInfoList.isEmpty()) {
                            // empty first row rendered as a blank header item
                            mS1SensorHistoryInfoList.add(0, null);
                            mNoDataView.setVisibility(View.GONE);
                            mHistoryListView.setVisibility(View.VISIBLE);
                        } else {
                            mHistoryListView.setVisibility(View.GONE);
                            mNoDataView.setVisibility(View.VISIBLE);
                        }

                        mHistoryStateListAdapter.notifyDataSetChanged();
                    } else {
                        mHistoryListView.setVisibility(View.GONE);
                        mNoDataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    BLCommonUtils.toastShow(S1AllSensorHistoryActivity.this, R.string.err_network);
                }
            } catch (Exception e) {
                // Any exception during parsing is only logged; the views stay as the last
                // completed step left them.
                BLLog.e("s1 warning history", e.getMessage());
            }
        }
    }

    private class AllHistoryStateListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count includes the null placeholder row at index 0.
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
            ViewHolder viewHolder = null;

            // Rows are inflated once and reused by the ListView; the ViewHolder in the tag saves
            // repeated lookups, so every branch below must reset all five views.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.s1_sensor_history_list_item_layout, null);

                viewHolder.timeView = (TextView) convertView.findViewById(R.id.time_view);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.date_view);
                viewHolder.sepUpLine = (TextView) convertView.findViewById(R.id.sep_up_line);
                viewHolder.sensorIcon = (ImageView) convertView.findViewById(R.id.sensor_icon);
                viewHolder.sensorState = (TextView) convertView.findViewById(R.id.state_view);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // A null item is the placeholder row and goes to the blank branch below.
            if (null != getItem(position)) {
                viewHolder.sepUpLine.setVisibility(View.VISIBLE);

                String mSensorName = "";
                // The row's device id is a string, so it is compared with the string form of each
                // sensor's id; if none matches, the name stays empty.
                for (S1SensorInfo mS1SensorInfo : mS1SensorInfoList) {
                    if (getItem(position).getDevice_id().equals(String.valueOf(mS1SensorInfo.getDevice_id()))) {
                        try {
                            // Sensor names are held as bytes and decoded as UTF-8.
                            mSensorName = new String(mS1SensorInfo.getName(), "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }

                // toMill turns the server time string into local milliseconds, and only the hour,
                // minute and second are shown.
                int[] dateArray = BLDateUtils.millsToDateArray(toMill(getItem(position).getTime()));
                viewHolder.timeView.setText(BLDateUtils.toTime(dateArray[3], dateArray[4], dateArray[5]));
                // The date column shows the selected day, not the date parsed from the record.
                viewHolder.dateView.setText(String.format("%04d-%02d-%02d", mSelectYear, mSelectMonth, mSelectDay));

                // icon chosen by sensor product id
                if (Integer.parseInt(getItem(position).getProduct_id()) == 49) {
                    viewHolder.sensorIcon.setImageResource(R.drawable.s1_sensor_door);
                } else if (Integer.parseInt(getItem(position).getProduct_id()) == 33 || Integer.parseInt(getItem(position).getProduct_id()) == 35
                        || Integer.parseInt(getItem(position).getProduct_id()) == 36) {
                    viewHolder.sensorIcon.setImageResource(R.drawable.s1_sensor_infrared);
                } else if (Integer.parseInt(getItem(position).getProduct_id()) == 81) {
                    viewHolder.sensorIcon.setImageResource(R.drawable.s1_sensor_smoke);
                } else if (Integer.parseInt(getItem(position).getProduct_id()) == 145) {
                    viewHolder.sensorIcon.setImageResource(R.drawable.s1_sensor_remote);
                } else {
                    // Resource 0 clears the icon for any product id not listed above.
                    viewHolder.sensorIcon.setImageResource(0);
                }
                // The state text is the sensor name, a space and the lower-cased value; an
                // unmatched sensor therefore starts with a space.
                viewHolder.sensorState.setText(mSensorName + " " + getItem(position).getValue().toLowerCase());
            } else {
                // The placeholder row blanks every field and hides the separator, so a recycled
                // data row leaves nothing behind.
                viewHolder.timeView.setText("");
                viewHolder.dateView.setText("");
                viewHolder.sepUpLine.setVisibility(View.GONE);
                viewHolder.sensorIcon.setImageResource(0);
                viewHolder.sensorState.setText("");
            }

            return convertView;
        }

        class ViewHolder {
            TextView timeView;
            TextView dateView;
            TextView sepUpLine;
            ImageView sensorIcon;
            TextView sensorState;
        }
    }

    /**
     * Expects "YYYY-MM-DD hh:mm:ss", splitting on the space, then on "-" and ":".
     */
    private long toMill(String strDate) {

        String year = strDate.split(" ")[0];
        String timeStr = strDate.split(" ")[1];

        String[] yearStr = year.split("-");
        int yearInt = Integer.parseInt(yearStr[0]);
        int monthInt = Integer.parseInt(yearStr[1]);
        int dayInt = Integer.parseInt(yearStr[2]);

        String[] day = timeStr.split(":");
        int hour = Integer.parseInt(day[0]);
        int minute = Integer.parseInt(day[1]);
        int second = Integer.parseInt(day[2]);

        // Subtracting the time difference undoes the shift added when the query window was built,
        // turning server time back into local time.
        return BLDateUtils.dateToMillis(yearInt, monthInt, dayInt, hour, minute, second) - mDeviceInfo.getTimeDiff();
    }

    /**
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale, which matches the form
     * toMill parses.
     */
    private String toDate(int year, int month, int day, int hour, int minute, int second) {
        return String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }
}
