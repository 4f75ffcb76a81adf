/*
 * Lists the device's on/off switch history for one chosen day. setContentView takes the device and
 * module from SpMainActivity, binds HistoryAdapter to mHistoryList and sets the selected date to
 * today. onResume reloads the selected day without a dialog. Choosing a date in the picker updates
 * the button text and reloads with a progress dialog. QueryHistoryInfoTask shifts the day's bounds
 * by the device time difference, fetches the history over HTTP GET and, on code 200, refills the
 * shared list in reverse of the server order. The adapter shifts each entry's time back before
 * showing it.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.BLHttpGetAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.SpMiniHistoryStatusInfo;
import cn.com.broadlink.econtrol.plus.http.data.SpMiniHistoryStatusParam;
import cn.com.broadlink.econtrol.plus.http.data.SpMiniHistoryStatusResult;
import cn.com.broadlink.econtrol.plus.view.BLDatePickerAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SpEnergySwitchStatusFragment extends BaseFragment {
    private ListView                     mHistoryListView;
    private HistoryAdapter               mHistoryAdapter;
    /**
     * The adapter holds this same list object, so it is refilled in place with clear and addAll,
     * never replaced.
     */
    private List<SpMiniHistoryStatusInfo> mHistoryList = new ArrayList<SpMiniHistoryStatusInfo>();

    private BLDeviceInfo                   mBLDeviceInfo;

    private Button                       mSelectDataButton;

    /**
     * The selected date. The month is one higher than BLDateUtils.getCurrrentMonth(), because both
     * init and the today check add 1 to it.
     */
    private int                          mCurYear;
    private int                          mCurMon;
    private int                          mCurDay;
    
    /**
     * Its name is the prefix of every row's status text.
     */
    private BLModuleInfo                   mBLModuleInfo;


    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.sp_energy_switch_status_layout, container, false);

        mBLDeviceInfo = ((SpMainActivity) getActivity()).mDeviceInfo;
        mBLModuleInfo = ((SpMainActivity) getActivity()).mModuleInfo;
        
        findView(content);

        setListener();

        // The list is still empty here and stays empty until the first query succeeds.
        mHistoryAdapter = new HistoryAdapter(getActivity(), mHistoryList);
        mHistoryListView.setAdapter(mHistoryAdapter);

        // Sets the date to today before onResume starts the first query, so that query covers
        // today.
        init();
        
        return content;
    }

    private void findView(View view) {
        mSelectDataButton = (Button) view.findViewById(R.id.btn_select_date);
        mHistoryListView = (ListView) view.findViewById(R.id.history_listview);
    }

    private void setListener() {

        mSelectDataButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                selectData();

            }
        });
        
    }

    private void selectData() {

        // Opens with the current selection as the initial date, and the chosen values become the
        // new selection.
        BLDatePickerAlert.showAlert(getActivity(), true, mCurYear, mCurMon, mCurDay, new BLDatePickerAlert.OnSelectListener() {
            @Override
            public void onSure(int year, int month, int day) {
                mCurYear = year;
                mCurMon = month;
                mCurDay = day;
                
                // The month is compared with the same +1 offset, so picking today's date shows the
                // "today" text and any other date shows the formatted year, month and day.
                if (mCurYear == BLDateUtils.getCurrrentYear()
                        && mCurMon == (BLDateUtils.getCurrrentMonth() + 1)
                        && mCurDay == BLDateUtils.getCurrrentDay()) {
                    mSelectDataButton.setText(R.string.str_common_today);
                } else {
                    mSelectDataButton.setText(getString(R.string.str_common_date, mCurYear, mCurMon, mCurDay));
                }

               
                // true shows a progress dialog, because this reload comes from a user action.
                new QueryHistoryInfoTask(true).execute();
            }
        });
    }

    
    
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // false loads without a dialog, so each return to the screen refreshes quietly.
            new QueryHistoryInfoTask(false).execute();
        }
    }

    private void init() {
        mCurYear = BLDateUtils.getCurrrentYear();
        mCurMon = BLDateUtils.getCurrrentMonth() + 1;
        mCurDay = BLDateUtils.getCurrrentDay();
    }

    class QueryHistoryInfoTask extends AsyncTask<Void, Void, SpMiniHistoryStatusResult> {

        /**
         * Created only when showDialog is true, so it stays null for the silent reloads.
         */
        private BLProgressDialog myProgressDialog;
        private boolean       showDialog;

        public QueryHistoryInfoTask(boolean showDialog) {

            this.showDialog = showDialog;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (showDialog) {
                myProgressDialog = BLProgressDialog.createDialog(getActivity(), null);
                myProgressDialog.show();
            }
        }

        @Override
        protected SpMiniHistoryStatusResult doInBackground(Void... params) {
            
            // Takes the selected day from 00:00:00 to 23:59:59 and adds the device time difference
            // to both ends, so a difference of 3600000 ms turns 00:00:00 into 01:00:00. getView
            // subtracts the same difference.
            long timeStartMillis = BLDateUtils.dateToMillis(mCurYear, mCurMon, mCurDay, 0, 0, 0)+ mBLDeviceInfo.getTimeDiff();
            long timeEndMillis = BLDateUtils.dateToMillis(mCurYear, mCurMon, mCurDay, 23, 59, 59)+ mBLDeviceInfo.getTimeDiff();
          
            SpMiniHistoryStatusParam param = new SpMiniHistoryStatusParam();
            param.setTimestamp(String.valueOf(System.currentTimeMillis()));
            // The MAC is sent with its colons removed, so "aa:bb:cc:dd:ee:ff" becomes
            // "aabbccddeeff".
            param.setMac(mBLDeviceInfo.getMac().replace(":", ""));
            // Both bounds are sent as text in the "yyyy-MM-dd/HH:mm:ss" pattern.
            param.setTimestart(BLDateUtils.getStringByFormat(timeStartMillis, "yyyy-MM-dd/HH:mm:ss"));
            param.setTimeend(BLDateUtils.getStringByFormat(timeEndMillis, "yyyy-MM-dd/HH:mm:ss"));
            
            // The result can be null, and onPostExecute treats null the same as a non-200 code.
            return new BLHttpGetAccessor(getActivity()).execute(BLApiUrls.SP_HOSTROY, param, null, SpMiniHistoryStatusResult.class);
        }

        @Override
        protected void onPostExecute(SpMiniHistoryStatusResult result) {

            super.onPostExecute(result);

            // Once the fragment is detached, the views and adapter are no longer touched.
            if(getActivity()==null){
                return;
            }
            
            if (showDialog) {
                if (myProgressDialog != null) {
                    myProgressDialog.dismiss();
                }
            }

            // On a null result or any code other than 200, the rows already shown stay as they
            // are.
            if (result != null && result.getCode() == 200) {
                
                mHistoryList.clear();
                mHistoryList.addAll(result.getList());
                // The list is reversed after every fill, so rows appear in the reverse of the
                // order the server returned.
                Collections.reverse(mHistoryList);
                mHistoryAdapter.notifyDataSetChanged();
                
              
            }
        }
    }

    
    /**
     * Resource ids 0 are passed to the super constructor because getView inflates its own row
     * layout.
     */
    private class HistoryAdapter extends ArrayAdapter<SpMiniHistoryStatusInfo> {
        private LayoutInflater mInflater;

        public HistoryAdapter(Context context, List<SpMiniHistoryStatusInfo> list) {
            super(context, 0, 0, list);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Each row layout is inflated once, and its child views are cached in the tag so that
            // recycled rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.sp_history_item_layout, null);
                holder.statustIconView = (ImageView) convertView.findViewById(R.id.dev_status_view);
                holder.timeView = (TextView) convertView.findViewById(R.id.operate_time_view);
                holder.timeAmPmView = (TextView) convertView.findViewById(R.id.operate_m_view);
                holder.statusView = (TextView) convertView.findViewById(R.id.operate_status_view);
                holder.lineView = convertView.findViewById(R.id.line_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Convert the device-side time back to local time
            long time = BLDateUtils.dateToMillis(getItem(position).getTime());
            time-= mBLDeviceInfo.getTimeDiff();
            
            // Only the hour, minute and second of the shifted time are shown, so a shifted time of
            // 14:05:09 shows through toTime(14, 5, 9) and the date part is dropped.
            Date d = new Date(time);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            
            String timeStr = BLDateUtils.toTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
            
            holder.timeView.setText(timeStr);

            // A task of "1" shows the on icon with the start text, and every other value shows the
            // off icon with the close text.
            if (getItem(position).getTask().equals(String.valueOf(1))) {
                holder.statustIconView.setImageResource(R.drawable.icon_light_on);
                holder.statusView.setText(mBLModuleInfo.getName() + getString(R.string.str_common_start));
            } else {
                holder.statustIconView.setImageResource(R.drawable.icon_light_off);
                holder.statusView.setText(mBLModuleInfo.getName() + getString(R.string.str_place_close));
            }
            // The divider is hidden on the last row only, so the list does not end with a line.
            if (position == getCount() - 1) {
                holder.lineView.setVisibility(View.INVISIBLE);
            } else {
                holder.lineView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView statustIconView;
            TextView  timeView;
            TextView  timeAmPmView;
            TextView  statusView;
            View      lineView;
        }
    }
    
}
