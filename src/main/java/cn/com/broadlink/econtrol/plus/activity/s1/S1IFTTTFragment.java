/*
 * Shows an S1 device's IFTTT rules in a pull-to-refresh list and lets the user add, open or delete
 * them. GetIFTTTListTask builds a frame with BLNetWorkDataParser and sends it to the device
 * through BLLet on a background task. The parsed S1IFTTT entries fill mIftttList, which backs
 * IFTTTAdapter. For each row, the adapter fetches the rule's cloud record by its hex id and fills
 * in the condition text, action text, timer and delay views. It caches that record in
 * mCloudIftttInfoList at the same position, so a tap can pass it on. The host activity must
 * implement DeviceProviderInterface, which supplies the device and the sensor list.
 */
package cn.com.broadlink.econtrol.plus.activity.s1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.S1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.S1SensorInfo;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.DeviceProviderInterface;
import cn.com.broadlink.econtrol.plus.common.s1.S1GetIftttInfoUnit;
import cn.com.broadlink.econtrol.plus.common.s1.S1SensorUnit;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudIftttInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CloudSensorInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CommandDevicelInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1CommandSceneInfo;
import cn.com.broadlink.econtrol.plus.http.data.S1GetIftttInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.S1IftttSensorInfo;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the rule list. Its two shared lists, mIftttList and mCloudIftttInfoList, are
 * indexed by the same row position, and GetIFTTTListTask rebuilds both together on every
 * successful load.
 */
public class S1IFTTTFragment extends BaseFragment {

    private ListView mIftttListView;
    private IFTTTAdapter mIFTTTAdapter;
    private BLImageLoaderUtils mBitmapUtils;
    private LinearLayout mBodyLayout;
    private RelativeLayout mTitleLayout;
    private TextView mTitleView;
    private ImageButton mAddIftttButton;

    private BLModuleInfoDao moduleInfoDao;
    private BLDeviceInfoDao deviceInfoDao;

    private S1SensorUnit mS1DowLoadSensorUnit;
    /**
     * Sensor list taken from the host activity. It is used to resolve sensor names and indexes for
     * the condition text, and is refilled on each successful list load.
     */
    private ArrayList<S1SensorInfo>  mS1SensorInfoList = new ArrayList<>();

    /**
     * Rules parsed from the device reply. The adapter wraps this list directly, so clearing and
     * refilling it followed by notifyDataSetChanged redraws the rows. Its size also caps adding at
     * 16 and gives the index passed for a new rule.
     */
    private ArrayList<S1IFTTT> mIftttList = new ArrayList<>();
    /**
     * Cloud details per rule, kept at the same position as mIftttList. Each load fills it with
     * empty S1CloudIftttInfo placeholders, and the adapter replaces an entry once the cloud answer
     * for that row arrives.
     */
    private ArrayList<S1CloudIftttInfo> mCloudIftttInfoList = new ArrayList<>();

    private PtrClassicFrameLayout mPtrClassicFrameLayout;

    /**
     * True while a GetIFTTTListTask is running. onResume and pull-to-refresh check it, so a second
     * load is not started on top of the first.
     */
    private boolean mOnRefresh = false;

    private BLDeviceInfo mDeviceInfo;

    private BLNetWorkDataParser mBlEairDataParse;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.s1_ifttt_list_layout, container, false);
        mBlEairDataParse = BLNetWorkDataParser.getInstace();
        // The host activity must implement DeviceProviderInterface; any other activity makes this
        // cast throw ClassCastException.
        mDeviceInfo = ((DeviceProviderInterface) getActivity()).getDeviceInfo();

        mBitmapUtils = BLImageLoaderUtils.getInstence(getActivity());
        mS1DowLoadSensorUnit = new S1SensorUnit(getActivity());
        // Takes a first snapshot of the activity's sensor list before the adapter exists, so
        // condition text can resolve names from the first draw.
        mS1SensorInfoList.addAll(getS1SensorInfoList());

        // findView must run before init and setListener, because both use the views it looks up.
        findView(view);
        init();
        setListener();
        initView();

        // ArrayAdapter keeps a reference to mIftttList rather than a copy, so the tasks can change
        // the list in place and only need notifyDataSetChanged.
        mIFTTTAdapter = new IFTTTAdapter(getActivity(), mIftttList);
        mIftttListView.setAdapter(mIFTTTAdapter);

        return view;
    }

    private void findView(View container) {
        mPtrClassicFrameLayout  = (PtrClassicFrameLayout) container.findViewById(R.id.ptr_layout);

        mTitleView = (TextView) container.findViewById(R.id.title);
        mBodyLayout = (LinearLayout) container.findViewById(R.id.body_layout);
        mTitleLayout = (RelativeLayout) container.findViewById(R.id.title_layout);
        mIftttListView = (ListView) container.findViewById(R.id.ifttt_list);
        mAddIftttButton = (ImageButton) container.findViewById(R.id.btn_add);
    }

    private void init() {
        // On KitKat and later, the title layout is pushed down by BLSettings.STATUS_HEIGHT as a
        // top margin; earlier versions keep the layout margins unchanged.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTitleLayout.getLayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.setMargins(0, BLSettings.STATUS_HEIGHT, 0, 0);
        }

        // If creating a DAO throws, the error is only printed and the DAO field stays null.
        // DeviceIconAdapter wraps its lookups in its own catch, so icon loading then fails quietly
        // per item.
        try {
            moduleInfoDao = new BLModuleInfoDao(getHelper());
            deviceInfoDao = new BLDeviceInfoDao(getHelper());
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    private void initView() {
        mTitleView.setTextColor(Color.WHITE);
    }

    /**
     * Reads the full rule list from the device. mOnRefresh is raised before the background call
     * and cleared on the UI thread after it, so the flag covers the whole round trip.
     */
    private class GetIFTTTListTask extends AsyncTask<Void, Void, BLPassthroughResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mOnRefresh = true;
        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {
            // The frame is built and sent off the main thread; dnaPassthrough returns the device's
            // answer as its result, so this call waits for the reply.
            byte[] sendFrameData = mBlEairDataParse.s1GetIfttt();
            return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, sendFrameData);
        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);

            mOnRefresh = false;

            // If the result is null, the call did not succeed, or parsing gives null, the old rows
            // stay on screen unchanged.
            if (result != null && result.succeed()) {

                ArrayList<S1IFTTT> list = mBlEairDataParse.s1ParseIftttList(result.getData());
                if (list != null) {
                    mIftttList.clear();
                    mIftttList.addAll(list);

                    mCloudIftttInfoList.clear();
                    // Adds one empty placeholder per rule, keeping mCloudIftttInfoList the same
                    // length as mIftttList. The adapter's set(position, ...) and the item click's
                    // get(position) rely on this to stay in range.
                    for (int i=0; i < mIftttList.size(); i++) {
                        S1CloudIftttInfo info = new S1CloudIftttInfo();
                        mCloudIftttInfoList.add(info);
                    }

                    mS1SensorInfoList.clear();
                    // Re-reads the activity's sensor list, so names and indexes used by the
                    // condition text match the current sensors.
                    mS1SensorInfoList.addAll(getS1SensorInfoList());
                    mIFTTTAdapter.notifyDataSetChanged();
                }
            }

            // Ends the pull-to-refresh animation whether the load worked or not.
            mPtrClassicFrameLayout.refreshComplete();
        }
    }

    /**
     * Deletes one rule behind a progress dialog. The device's reply to the delete frame is parsed
     * as the remaining rule list and replaces mIftttList.
     */
    private class DeleteIftttTask extends AsyncTask<Void, Void, BLPassthroughResult> {

        private BLProgressDialog mBLProgressDialog;

        private S1IFTTT   mIfttt;

        public DeleteIftttTask(S1IFTTT mIfttt) {
            this.mIfttt = mIfttt;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mBLProgressDialog = BLProgressDialog.createDialog(getActivity(), R.string.str_loading);
            mBLProgressDialog.show();
        }

        @Override
        protected BLPassthroughResult doInBackground(Void... params) {

            // The rule is named to the device by its own stored index, not by its row position in
            // the list.
            byte[] sendFrameData = mBlEairDataParse.s1DeleteIfttt(mIfttt.getIndex());
            return BLLet.Controller.dnaPassthrough(mDeviceInfo.getDid(), null, sendFrameData);

        }

        @Override
        protected void onPostExecute(BLPassthroughResult result) {
            super.onPostExecute(result);

            // The dialog is dismissed before the result is checked, so it closes on failure as
            // well.
            mBLProgressDialog.dismiss();

            if (result != null && result.succeed()) {
                ArrayList<S1IFTTT> list = mBlEairDataParse.s1ParseIftttList(result.getData());
                if (list != null) {
                    mIftttList.clear();
                    mIftttList.addAll(list);

                    mIFTTTAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setListener() {

        mAddIftttButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

                // At 16 or more rules, a toast is shown instead of opening the editor.
                if (mIftttList.size() >= 16) {
                    BLCommonUtils.toastShow(getActivity(), R.string.str_error_s1_max_time_list);
                } else {

                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    intent.putExtra("INTENT_OBJECT", getS1SensorInfoList());
                    // The current count is passed as the new rule's index: with 3 rules, the new
                    // one gets index 3.
                    intent.putExtra("INTENT_INDEX", mIftttList.size());

                    intent.setClass(getActivity(), S1AddIFTTTActivity.class);
                    startActivity(intent);
                }
            }
        });

        mIftttListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                Intent intent = new Intent();
                intent.setClass(getActivity(), S1AddIFTTTActivity.class);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_OBJECT", getS1SensorInfoList());
                // Passes the cloud record cached for this row. It stays the empty placeholder
                // until the adapter's cloud load for this row has returned code 200.
                intent.putExtra("INTENT_ACTION", mCloudIftttInfoList.get(position));
                intent.putExtra("IFTTT", mIftttList.get(position));

                startActivity(intent);
            }
        });

        mIftttListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // A long press asks for confirmation, and only the positive button starts
                // DeleteIftttTask. Returning true consumes the long press, so the normal item
                // click does not fire as well.
                BLAlert.showDilog(getActivity(),R.string.app_name, R.string.str_delete_task_hint, R.string.str_common_sure, R.string.str_common_cancel,
                        new BLDialogOnClickListener(){
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                // position is the row that was long-pressed, captured as final
                                // when the dialog opened.
                                new DeleteIftttTask(mIftttList.get(position)).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                            }
                        });

                return true;
            }
        });

        mPtrClassicFrameLayout.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                // No new load starts while one is running. The refresh header then stays until the
                // running task calls refreshComplete.
                if (!mOnRefresh) {
                    new GetIFTTTListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Whether the pull can start is left to PtrDefaultHandler, with the list view
                // passed as the content to check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mIftttListView, header);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, for example after returning from
        // S1AddIFTTTActivity, so rules added or edited there show up.
        if (!mOnRefresh) {
            new GetIFTTTListTask().execute();
        }
    }

    /**
     * Returns the value stored under the key S1SensorInfoList in the activity's data map. If
     * getActivity is null, as when the fragment is detached, it returns a new empty list instead.
     */
    private ArrayList<S1SensorInfo> getS1SensorInfoList(){
        if((DeviceProviderInterface) getActivity() != null){
            return (ArrayList<S1SensorInfo>)((DeviceProviderInterface) getActivity()).getData().get("S1SensorInfoList");
        }
        return new ArrayList<>();
    }

    /**
     * Row adapter over mIftttList. A row's texts and icons come from the cloud record; the S1IFTTT
     * entry supplies only its id as the lookup key.
     */
    public class IFTTTAdapter extends ArrayAdapter<S1IFTTT> {

        private LayoutInflater mInflater;
        private S1GetIftttInfoUnit mS1GetIftttInfoUnit;
        private String[] mWeeksDay;

        public IFTTTAdapter(Context context, List<S1IFTTT> entityList) {
            super(context, 0, 0, entityList);

            mInflater = LayoutInflater.from(context);
            mS1GetIftttInfoUnit = new S1GetIftttInfoUnit(getActivity());
            // Day labels for getweeks, which indexes this array by day slot, so it needs at least
            // as many entries as the week array it receives.
            mWeeksDay = getResources().getStringArray(R.array.week_array);
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            S1IftttViewHolder holder;
            // A new row is inflated and its views are stored in a holder on the tag. A recycled
            // row reuses its holder, so every view state must be set again below.
            if (v == null) {
                holder = new S1IftttViewHolder();
                v = mInflater.inflate(R.layout.s1_ifttt_list_item_layout, null);
                holder.ifAllValue = (TextView) v.findViewById(R.id.iftt_all);
                holder.thenAllValue = (TextView) v.findViewById(R.id.then_all);

                holder.deviceIconGridView = (GridView) v.findViewById(R.id.device_icon_grid_view);
                holder.sensorIconGridView = (GridView) v.findViewById(R.id.s1_sensor_grid_view);
                holder.exectueTime = (TextView) v.findViewById(R.id.exectue_time);
                holder.theNextDayView = (TextView) v.findViewById(R.id.the_next_day_view);
                holder.exectueWeek = (TextView) v.findViewById(R.id.exectue_week);
                holder.keepTime = (TextView) v.findViewById(R.id.keep_time);
                holder.enableButton = (Button) v.findViewById(R.id.btn_enable);

                v.setTag(holder);
            } else {
                holder = (S1IftttViewHolder) v.getTag();
            }

            // The icon grids are disabled and made non-clickable, so they do not handle touches
            // themselves.
            holder.deviceIconGridView.setClickable(false);
            holder.deviceIconGridView.setPressed(false);
            holder.deviceIconGridView.setEnabled(false);

            holder.sensorIconGridView.setClickable(false);
            holder.sensorIconGridView.setPressed(false);
            holder.sensorIconGridView.setEnabled(false);

            // The rule id bytes become a hex string used as the cloud key. The holder is handed to
            // the loader and given back to onLoad, which writes into that holder.
            mS1GetIftttInfoUnit.downLoadIftttInfo(BLCommonUtils.bytesToHexString(getItem(position).getId()), holder, new S1GetIftttInfoUnit.OnLoadIftttInfoListener() {

                @Override
                public void onLoad(S1IftttViewHolder holder, S1GetIftttInfoResult result) {
                    try {
                        // Anything other than a non-null result with code 200 hides every detail
                        // view of the row. Any exception thrown while filling the row is caught
                        // and ignored.
                        if (result != null && result.getCode() == 200) {


                            holder.ifAllValue.setVisibility(View.VISIBLE);
                            holder.thenAllValue.setVisibility(View.VISIBLE);

                            holder.deviceIconGridView.setVisibility(View.VISIBLE);
                            holder.sensorIconGridView.setVisibility(View.VISIBLE);

                            S1CloudIftttInfo data = result.getData();
                            // Caches this row's cloud record at its position, so the item click
                            // can pass it to the editor.
                            mCloudIftttInfoList.set(position, data);


                            //run time
                            if (data.getTimerEnable() == 1) {

                                holder.exectueTime.setVisibility(View.VISIBLE);
                                holder.exectueWeek.setVisibility(View.VISIBLE);

                                // Start and end times are turned into millis, shifted by the
                                // device's time difference, then split back into date fields.
                                // Fields 3 and 4 of each array are read as hour and minute.
                                long startTimerDeviceMillis =  BLDateUtils.dateToMillis(data.getStartTimerHour(), data.getStartTimerMin(), 0) - mDeviceInfo.getTimeDiff();
                                long endTimerDeviceMillis =   BLDateUtils.dateToMillis(data.getEndTimerHour(), data.getEndTimerMin(), 0) - mDeviceInfo.getTimeDiff();

                                int[] startDateArray = BLDateUtils.millsToDateArray(startTimerDeviceMillis);
                                int[]   endDateArray = BLDateUtils.millsToDateArray(endTimerDeviceMillis);

                                int wTimerStartHour = startDateArray[3];
                                int wTimerStartMin = startDateArray[4];
                                int wTimerEndHour = endDateArray[3];
                                int wTimerEndMin = endDateArray[4];

                                holder.exectueTime.setText((formatTime(wTimerStartHour, wTimerStartMin, wTimerEndHour, wTimerEndMin)));
                                // A start at or after the end means the window runs past midnight.
                                // For example, start 22:00 and end 06:00 give 1320 >= 360, so the
                                // next-day label is shown; equal times also count as next day.
                                if (wTimerStartHour*60+wTimerStartMin >= wTimerEndHour*60+wTimerEndMin) {

                                    holder.theNextDayView.setVisibility(View.VISIBLE);
                                } else {

                                    holder.theNextDayView.setVisibility(View.GONE);
                                }

                                // Counts the days between the unshifted and the shifted start
                                // time; the week flags are moved by this many days so the weekdays
                                // match the shifted start.
                                int startDiffDay = BLDateUtils.getDiffDay(BLDateUtils.dateToMillis(data.getStartTimerHour(), data.getStartTimerMin(), 0), startTimerDeviceMillis);

                                // getNewWeeksFromDeviceToPhone returns the moved flags, which
                                // getweeks turns into label text.
                                holder.exectueWeek.setText(getweeks(BLDateUtils.getNewWeeksFromDeviceToPhone(data.getWeek(), startDiffDay)));
                            } else {
                                holder.exectueTime.setVisibility(View.GONE);
                                holder.theNextDayView.setVisibility(View.GONE);
                                holder.exectueWeek.setVisibility(View.GONE);
                            }


                            //delay time
                            if (data.getKeepEnable() == 1) {

                                // The delay is shown as the hours and minutes from the cloud
                                // record, filled into the format string.
                                holder.keepTime.setText(getString(R.string.str_format_delay_time, data.getKeepHour(), data.getKeepMin()));
                                holder.keepTime.setVisibility(View.VISIBLE);
                            } else {
                                holder.keepTime.setVisibility(View.GONE);
                            }



                            /*
					    	 * 条件信息更新
					    	 */
                            List<S1IftttSensorInfo> sensorList = data.getSensorList();

                            // Builds the condition text and icon list from the rule's sensor
                            // entries, in the order the cloud record gives them.
                            StringBuffer ifAllValue = new StringBuffer();
                            final ArrayList<Integer> s1SensorIconList = new ArrayList<>();
                            for (final S1IftttSensorInfo s1IftttSensorInfo : sensorList) {

                                // Entries with sensor code 64 skip the device lookup and instead
                                // add the caution text and the warning icon.
                                if (s1IftttSensorInfo.getSensor() != 64) {

                                    final S1SensorInfo s1SensorInfo = new S1SensorInfo();
                                    s1SensorInfo.setDevice_id(s1IftttSensorInfo.getDevice_id());
                                    s1SensorInfo.setVendor_id(s1IftttSensorInfo.getVendor_id());
                                    s1SensorInfo.setProduct_id(s1IftttSensorInfo.getProduct_id());

                                    // Product ids map to icon drawables. An id matching none of
                                    // these branches adds no icon, so the grid can show fewer
                                    // icons than there are conditions.
                                    if (s1IftttSensorInfo.getProduct_id() == 0x31) {
                                        s1SensorIconList.add(R.drawable.s1_sensor_door);
                                    } else if (s1IftttSensorInfo.getProduct_id() == 0x21 || s1IftttSensorInfo.getProduct_id() == 0x24
                                            || s1IftttSensorInfo.getProduct_id() == 0x23) {
                                        s1SensorIconList.add(R.drawable.s1_sensor_infrared);
                                    } else if(s1IftttSensorInfo.getProduct_id() == 0x51) {
                                        s1SensorIconList.add(R.drawable.s1_sensor_smoke);
                                    } else if(s1IftttSensorInfo.getProduct_id() == 0x91) {
                                        s1SensorIconList.add(R.drawable.s1_sensor_remote);
                                    }

                                    // The text for a device sensor is appended inside this
                                    // callback. holder.ifAllValue below shows the buffer as it
                                    // stands when the loop ends.
                                    mS1DowLoadSensorUnit.getS1CloudSensorInfo(s1SensorInfo, new S1SensorUnit.OnLoadSensorInfoListener() {
                                        @Override
                                        public void onLoad(S1CloudSensorInfo entityInfo) {

                                            if (entityInfo != null) {

                                                // Packs the integer and decimal parts into tenths:
                                                // integer 2 and decimal 5 give 25.
                                                int sensorValue = s1IftttSensorInfo.getInteger() * 10 + s1IftttSensorInfo.getDecimal();

                                                String sensorName = mS1DowLoadSensorUnit.getSensroName(s1SensorInfo, mS1SensorInfoList);

                                                // The state text is built from four inputs: the
                                                // cloud sensor descriptor, the packed value, the
                                                // condition's sensor code, and the sensor's index in
                                                // mS1SensorInfoList.
                                                String sensorState = mS1DowLoadSensorUnit.getSensorState(entityInfo.getSensor(), sensorValue, s1IftttSensorInfo.getSensor(), mS1DowLoadSensorUnit.getSensorIndex(s1SensorInfo, mS1SensorInfoList));

                                                String sensorAllValue = sensorName + " " + sensorState;

                                                ifAllValue.append(sensorAllValue + ",");
                                            }
                                        }
                                    });
                                } else {
                                    ifAllValue.append(getString(R.string.caution) + ",");
                                    s1SensorIconList.add(R.drawable.s1_warning_on);
                                }

                            }

                            // Drops the trailing comma, so a,b, becomes a,b; a buffer without any
                            // comma, including an empty one, is shown as is.
                            holder.ifAllValue.setText(ifAllValue.toString().contains(",") ? (ifAllValue.toString().substring(0, ifAllValue.toString().lastIndexOf(","))) : ifAllValue.toString());
                            SensorIconAdapter sensorIconAdapter = new SensorIconAdapter(s1SensorIconList);
                            holder.sensorIconGridView.setAdapter(sensorIconAdapter);

                            /*
					    	 * 执行信息更新
					    	 */
                            StringBuffer thenAllValue = new StringBuffer();
                            final ArrayList<String> macList = new ArrayList<>();
                            // Device commands add their names to the action text and their MACs to
                            // macList, which drives the device icon grid.
                            for (S1CommandDevicelInfo devicelInfo : data.getCommandInfo().getDeviceCommandList()) {

                                thenAllValue.append(devicelInfo.getCommandName());
                                thenAllValue.append(",");

                                macList.add(devicelInfo.getMac());

                            }

                            // Scene commands add their names only, so they get no icon in the
                            // device grid.
                            for (S1CommandSceneInfo sceneInfo : data.getCommandInfo().getSceneCommandList()) {

                                thenAllValue.append(sceneInfo.getName());
                                thenAllValue.append(",");
                            }

                            // Trims the trailing comma of the action text the same way as the
                            // condition text above.
                            holder.thenAllValue.setText(thenAllValue.toString().contains(",") ? (thenAllValue.toString().substring(0, thenAllValue.toString().lastIndexOf(","))) : thenAllValue.toString());
                            DeviceIconAdapter deviceIconAdapter = new DeviceIconAdapter(macList);
                            holder.deviceIconGridView.setAdapter(deviceIconAdapter);

                        } else {

                            holder.ifAllValue.setVisibility(View.GONE);
                            holder.thenAllValue.setVisibility(View.GONE);

                            holder.deviceIconGridView.setVisibility(View.GONE);
                            holder.sensorIconGridView.setVisibility(View.GONE);

                            holder.exectueTime.setVisibility(View.GONE);
                            holder.theNextDayView.setVisibility(View.GONE);
                            holder.exectueWeek.setVisibility(View.GONE);
                            holder.keepTime.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {

                    }
                }
            });

            return v;
        }

        /**
         * Formats zero-padded start and end times: 7, 5, 22, 30 give 07:05-22:30.
         */
        public String formatTime(int wTimerStartHour, int wTimerStartMin, int wTimerEndHour, int wTimerEndMin) {

            return String.format("%02d:%02d-%02d:%02d", wTimerStartHour, wTimerStartMin, wTimerEndHour, wTimerEndMin);
        }


        /**
         * Joins the labels of the days flagged 1. No flagged day gives the current-day text, and
         * all days flagged gives the every-day text. For [1,0,1,0,0,0,0], the result is labels 0
         * and 2 joined by a comma.
         */
        private String getweeks(int[] week) {
            StringBuffer weekSb = new StringBuffer();


            boolean isFullWeek = true;

            for (int i = 0; i < week.length; i++) {

                if (week[i] == 1) {
                    weekSb.append(mWeeksDay[i]);
                    weekSb.append(",");
                } else {

                    isFullWeek = false;
                }
            }

            String weekText = null;
            if(TextUtils.isEmpty(weekSb)) {
                weekText =  getString(R.string.excute_current_day);
            } else if(isFullWeek) {
                weekText =  getString(R.string.every_day);
            } else {
                weekText = weekSb.toString().substring(0, weekSb.toString().lastIndexOf(","));
            }

            return weekText;
        }



        /**
         * Views of one rule row, kept on the row's tag so recycled rows skip findViewById.
         */
        public class S1IftttViewHolder {

            TextView ifAllValue;
            TextView thenAllValue;
            GridView deviceIconGridView;
            GridView sensorIconGridView;
            TextView exectueTime;
            TextView theNextDayView;
            TextView exectueWeek;
            TextView keepTime;
            Button enableButton;
        }
    }

    /**
     * Grid adapter for the devices a rule commands, with one icon per MAC in the order the
     * commands were listed.
     */
    private class DeviceIconAdapter extends BaseAdapter {
        private ArrayList<String> maclist;
        private BLImageLoaderUtils mImageLoaderUtils;
        public DeviceIconAdapter(ArrayList<String> list) {
            this.maclist = list;
            mImageLoaderUtils = BLImageLoaderUtils.getInstence(getActivity());
        }

        @Override
        public int getCount() {
            return maclist.size();
        }

        @Override
        public Object getItem(int position) {
            return maclist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;
            if(v == null) {
                holder = new ViewHolder();
                v = getActivity().getLayoutInflater().inflate(R.layout.s1_ifttt_gridview_item_layout, null);
                holder.deviceIcon = (ImageView) v.findViewById(R.id.icon);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            try {
                // The MAC is normalised by formatMac before the database lookup, and the device's
                // first module picks the icon. RM-type modules get the fixed remote icon, while
                // others load their icon path. An unknown MAC gets the default module icon, and
                // any exception is only printed.
                BLDeviceInfo deviceInfo = deviceInfoDao.queryDevInfoByMac(BLCommonUtils.formatMac(maclist.get(position)));
                if(deviceInfo != null) {
                    List<BLModuleInfo> moduleInfoList =  moduleInfoDao.queryModuleInfoByDeviceId(deviceInfo.getDid());
                    if(!moduleInfoList.isEmpty()) {
                        BLModuleInfo moduleInfo = moduleInfoList.get(0);
                        if(BLModuleType.isRmModule(moduleInfo.getType())){
                            holder.deviceIcon.setImageResource(R.drawable.icon_dev_remote);
                        }else{
                            mImageLoaderUtils.displayImage(moduleInfo.getIconPath(), holder.deviceIcon, null);
                        }
                    }
                } else {
                    holder.deviceIcon.setImageResource(R.drawable.default_module_icon);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return v;
        }

        class ViewHolder {
            ImageView deviceIcon;
        }
    }


    /**
     * Grid adapter for sensor icons; each item is a drawable resource id from the list built in
     * IFTTTAdapter.
     */
    class SensorIconAdapter extends BaseAdapter {


        private List<Integer> mS1SensorIconList;

        public SensorIconAdapter(List<Integer> s1SensorIconList) {
            this.mS1SensorIconList = s1SensorIconList;
        }

        @Override
        public int getCount() {
            return mS1SensorIconList.size();
        }

        @Override
        public Integer getItem(int position) {
            return mS1SensorIconList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new item is inflated when there is nothing to recycle; otherwise the old view and
            // its holder are reused, and the icon is set again either way.
            View v = null;
            if(convertView == null) {
                holder = new ViewHolder();
                v = getActivity().getLayoutInflater().inflate(R.layout.s1_ifttt_sensor_gridview_item_layout, null);
                holder.sensorIcon = (ImageView) v.findViewById(R.id.icon);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            holder.sensorIcon.setImageResource(mS1SensorIconList.get(position));

            return v;
        }

        class ViewHolder {
            ImageView sensorIcon;
        }
    }

}
