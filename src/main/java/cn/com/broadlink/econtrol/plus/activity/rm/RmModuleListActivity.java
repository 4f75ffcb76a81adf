/*
 * Lists the modules stored for one base device in the current family and keeps the list in step
 * with the database, device state and an optional sensor header. onCreate builds the adapter over
 * the shared mModuleList, starts a time-difference query when the device has none, reads the
 * device's profile string, wires the listeners and starts a firmware check. Each onResume reloads
 * the list through initView, which may redirect when the list is empty. When the profile mentions
 * lb_online1, it also runs QueryRMSensorTask, whose result adds or removes the temperature and
 * humidity header. mShowSensor records whether that header is attached, and the click handlers use
 * it to turn list positions into module indexes.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DevFirmwareVersionInfoActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.product.GatewaySubProductCategoryListActivity;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLCheckFamilyLocUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevOfflineManager;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.FwVersionInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.BLFwVersionModule;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFwVersionParser;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModuleDevPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLStyleDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 底座设备模块列表
 */
public class RmModuleListActivity extends RMBaseActivity {
    /**
     * Backing list shared with the adapter; initView clears and refills this same instance in
     * place, so the adapter picks up changes through notifyDataSetChanged without being rebuilt.
     */
    private List<BLModuleInfo> mModuleList     = new ArrayList<BLModuleInfo>();
    private ModuleAdpter       mModuleAdpter;
    private ListView           mModuleListView;
    private LinearLayout       mAddMoreBtn;

    //传感器数据
    private TextView        mTVSensorTemp;
    private TextView        mTVSensorHum;
    private RelativeLayout  mRLSensorTemp;
    private RelativeLayout  mRLSensorHum;
    private View            mSensorView;
    /**
     * True only while mSensorView is attached as a list header; ListView counts the header as
     * position 0, so click handlers subtract one while this is set.
     */
    private boolean         mShowSensor;

    /**
     * Profile text for the device's pid, set once in onCreate; onResume only queries the sensor
     * when it contains lb_online1.
     */
    private String          mProfileInfo;

    private BLModuleDevPresenter mDevPresenter;
    private BLFwVersionModule    mBLFwVersionModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_module_list_layout);
        mDevPresenter = new BLModuleDevPresenter(this, getHelper());
        mBLFwVersionModule = new BLFwVersionParser();
        findView();

        // The adapter wraps mModuleList itself, not a copy, which is why initView mutates the list
        // rather than replacing it.
        mModuleAdpter = new ModuleAdpter(this, mModuleList);
        mModuleListView.setAdapter(mModuleAdpter);
        mModuleListView.setDivider(null);

        // The time difference is queried only when the device has none yet. The profile string is
        // read for every device so onResume can query the sensor.
        if(mDeviceInfo != null && mDeviceInfo.getTimeDiff() == 0){
            BLQueryDeviceTimeDiffTask queryTimeDiffTask = new BLQueryDeviceTimeDiffTask();
            queryTimeDiffTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDeviceInfo);
        }
        if(mDeviceInfo != null){
            mProfileInfo = BLProfileTools.queryProfileStrByPid(mDeviceInfo.getPid());
        }

        setListener();
        checkDevFwVersion();
    }

    private void findView() {
        mModuleListView = (ListView) findViewById(R.id.listview);
        mAddMoreBtn = (LinearLayout) findViewById(R.id.btn_add);

        // Inflated against the list for layout params but not attached; it becomes a header only
        // after a sensor query reports the device online.
        mSensorView = this.getLayoutInflater().inflate(R.layout.rm_sensor_header_layout, mModuleListView, false);
        mTVSensorHum = (TextView) mSensorView.findViewById(R.id.tv_hum);
        mTVSensorTemp = (TextView) mSensorView.findViewById(R.id.tv_temp);

        mRLSensorHum = (RelativeLayout) mSensorView.findViewById(R.id.rl_hum);
        mRLSensorTemp = (RelativeLayout) mSensorView.findViewById(R.id.rl_temp);
    }

    private void setListener() {
        setOfflineListener();

        mModuleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the header shown, tapping list position 2 maps to mModuleList index 1;
                // without it the position is used as is.
                position = (mShowSensor ? position - 1 : position);
                mDevPresenter.toRmModuleActivity(mModuleList.get(position), null);
            }
        });
        mAddMoreBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Without a current family there is nothing to add modules to, so the click is
                // ignored.
                if (HomePageActivity.mBlFamilyInfo == null) {
                    return;
                }
                // Adding is refused only when the family location is not set up and the user is
                // not an admin; either condition alone lets the add screen open.
                if (!BLCheckFamilyLocUtils.getInstance(RmModuleListActivity.this).isLocSetUp() && !BLCheckFamilyLocUtils.getInstance(RmModuleListActivity.this).isFamilyAdmin()) {
                    BLAlert.showDilog(RmModuleListActivity.this, getString(R.string.str_func_unaviable), getString(R.string.str_func_unaviable_tip), getString(R.string.str_common_sure), null, null);
                } else {
                    toAddActivity(false);
                }
            }
        });
        mModuleListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                position = (mShowSensor ? position - 1 : position);
                deleteModuHint(position);
                return true;
            }
        });
        mRLSensorTemp.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(RmModuleListActivity.this, RMSensorChartActivity.class);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                // The chart screen gets type 0 from the temperature row and type 1 from the
                // humidity row.
                intent.putExtra("INTENT_TYPE", 0);
                startActivity(intent);
            }
        });
        mRLSensorHum.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(RmModuleListActivity.this, RMSensorChartActivity.class);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_TYPE", 1);
                startActivity(intent);
            }
        });

        addRightBtn(getResources().getDrawable(R.drawable.btn_more), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                toAttributeActivity();
            }
        });
    }

    /**
     * Online and offline callbacks are posted through runOnUiThread so the add button's visibility
     * always changes on the main thread. INVISIBLE keeps the button's layout space while hidden.
     */
    private void setOfflineListener() {
        BLDevOfflineManager.getInstance(this).setOnStateChangeListener(new BLDevOfflineManager.DevStateChangeListener() {
            @Override
            public void onDevOnline() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAddMoreBtn.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onDevOffline() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAddMoreBtn.setVisibility(View.INVISIBLE);

                    }
                });
            }
        });
    }

    /**
     * The position passed in has already been adjusted for the header. The module is read again
     * from mModuleList when the user confirms, so it indexes whatever the list holds at that
     * moment.
     */
    private void deleteModuHint(final int position) {
        BLAlert.showDilog(this, getString(R.string.str_common_hint), getString(R.string.str_appliances_confirm_delete, mModuleList.get(position).getName()), getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                deleteModule(mModuleList.get(position));
            }
        });

    }

    /**
     * Both outcomes reload the list through initView, so deleting the last module can lead to the
     * empty-list navigation in refreshView.
     */
    private void deleteModule(BLModuleInfo info) {
        BLModulePresenter presenter = new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper());
        presenter.deleteModule(info, new BLModuleModel.DeleteInterfacer() {

            @Override
            public void onFamilyDataUpdate() {
                initView();
            }

            @Override
            public void onDeleteSuccess(BLModuleInfo module, BLDeviceInfo device) {
                initView();
            }
        });

    }

    @Override
    protected BLDeviceInfo provideDevInfo() {
        return mDeviceInfo;
    }

    /**
     * Makes the automatic jump to the add screen happen only once. The first empty result opens it
     * with isFirst true. A later empty result, such as returning without adding anything, calls
     * back() instead.
     */
    private boolean mToAddActivity=false;

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume makes the list reflect modules added or deleted on other
        // screens.
        initView();

        if(!TextUtils.isEmpty(mProfileInfo) && mProfileInfo.contains("lb_online1")){
            new QueryRMSensorTask(this).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mDeviceInfo.getDid());
        }
    }

    /**
     * Static, and holds the activity only through a WeakReference, so a pending query does not
     * keep a closed screen alive. Results are applied only if the activity still exists and is not
     * finishing.
     */
    private static class QueryRMSensorTask extends AsyncTask<String, Void, BLStdControlResult> {
        private final WeakReference<RmModuleListActivity> mReference;

        private QueryRMSensorTask(RmModuleListActivity activity) {
            this.mReference = new WeakReference<RmModuleListActivity>(activity);
        }

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            // The order of these names fixes the result indexes read in onPostExecute: 0 is the
            // online flag, 1 is humidity and 2 is temperature.
            List<String> paramList = new ArrayList<>();
            paramList.add("lb_online1");
            paramList.add("humsensor");
            paramList.add("tempsensor");

            BLStdControlParam controlParam = BLDevCtrDataUtils.getDevStatus(paramList);

            BLStdControlResult controlResult = null;
            // Tries up to three times and stops at the first success; if all three fail, the last
            // result, which may be null or unsuccessful, is returned and ignored by onPostExecute.
            for(int i = 0;i < 3; i++){
                controlResult = BLLetWrapperUtil.dnaCtrl(null, params[0], null,controlParam);
                if (controlResult != null && controlResult.succeed())
                    break;
            }
            return controlResult;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(BLStdControlResult controlResult) {
            super.onPostExecute(controlResult);

            RmModuleListActivity activity = mReference.get();

            if(activity != null && !activity.isFinishing() && (controlResult != null && controlResult.succeed())){

                // An online value of 0 removes the header and 1 fills and shows it. Any other
                // value leaves the header as it was.
                int onlineType = (int) controlResult.getData().getVals().get(0).get(0).getVal();
                if(onlineType == 0){
                    activity.dismissSensorView();
                }else if(onlineType == 1){
                    if(controlResult.getData().getVals().get(1).get(0) != null){
                        // The raw integer is divided by 100 and truncated to one decimal place, so
                        // a raw 4567 becomes 45.6 and the humidity unit string is appended.
                        String value = new BigDecimal((int) controlResult.getData().getVals().get(1).get(0).getVal()).divide(new BigDecimal(100), 1, BigDecimal.ROUND_DOWN).doubleValue() + activity.getString(R.string.str_rm_sensor_hum_unit);
                        activity.mTVSensorHum.setText(value);
                    }else{
                        // With no humidity reading, the label shows two dashes followed by the
                        // unit.
                        String value = "--" + activity.getString(R.string.str_rm_sensor_hum_unit);
                        activity.mTVSensorHum.setText(value);
                    }
                    if(controlResult.getData().getVals().get(2).get(0) != null){
                        // The temperature uses the same scaling as humidity: a raw 2349 shows as
                        // 23.4 followed by the temperature unit.
                        String value = new BigDecimal((int) controlResult.getData().getVals().get(2).get(0).getVal()).divide(new BigDecimal(100), 1, BigDecimal.ROUND_DOWN).doubleValue() + activity.getString(R.string.str_rm_sensor_temp_unit);
                        activity.mTVSensorTemp.setText(value);
                    }else{
                        String value = "--" + activity.getString(R.string.str_rm_sensor_temp_unit);
                        activity.mTVSensorTemp.setText(value);
                    }
                    activity.showSensorView();
                }
            }
        }
    }

    /**
     * Reads the modules created for this device and the modules of gateway sub-devices under it,
     * joins them, and filters the result into mModuleList. It relies on
     * HomePageActivity.mBlFamilyInfo and mDeviceInfo being set. On SQLException the list is left
     * as far as it got, and the adapter refresh and refreshView still run on it.
     */
    private void initView() {
        try {
            mModuleList.clear();
            BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
            String info = null;
            List<BLModuleInfo> createList = dao.queryModuleListByDeviceId(HomePageActivity.mBlFamilyInfo.getFamilyId(), mDeviceInfo.getDid(), info);

            List<BLModuleInfo> getwaySubModuels = dao.queryGetwaySubDevModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), mDeviceInfo.getDid());
            createList.addAll(getwaySubModuels);

            // type 3 entries need a sub device id; type 14 entries are never listed
            for (BLModuleInfo moduleInfo : createList) {
                if (moduleInfo.getType() == BLModuleType.COMMON) {
                    if (!TextUtils.isEmpty(moduleInfo.getSubDevId())) {
                        mModuleList.add(moduleInfo);
                    }
                } else if (moduleInfo.getType() != BLModuleType.RM_TOPBOX_CHANNEL) {
                    mModuleList.add(moduleInfo);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Notify before refreshView so the list view shows the new contents before any empty-list
        // navigation.
        mModuleAdpter.notifyDataSetChanged();
        refreshView();
    }

    /**
     * An empty list sends a user who can't add modules, because the location is not set up and
     * they are not an admin, to HomePageActivity. Otherwise it opens the add screen once and calls
     * back() on later empty results. A non-empty list is made visible.
     */
    private void refreshView() {
        if (mModuleList.isEmpty()) {
            if (!BLCheckFamilyLocUtils.getInstance(this).isLocSetUp() && !BLCheckFamilyLocUtils.getInstance(this).isFamilyAdmin()) {
                Intent intent = new Intent();
                intent.setClass(this, HomePageActivity.class);
                startActivity(intent);
                return;
            }
            if (!mToAddActivity) {
                mToAddActivity = true;
                toAddActivity(true);
            } else {
                back();
            }
        } else {
            mModuleListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Safe to call repeatedly because the header is added only when not already attached. It is
     * added as non-selectable, so taps on it don't reach the item click listeners; its two rows
     * have their own listeners.
     */
    private void showSensorView(){
        if(!mShowSensor){
            mModuleListView.addHeaderView(mSensorView, null, false);
        }
        mShowSensor = true;
    }

    /**
     * Removes the header only if it was attached, then clears the flag so position adjustment
     * stops.
     */
    private void dismissSensorView(){
        if(mShowSensor){
            mModuleListView.removeHeaderView(mSensorView);
        }
        mShowSensor = false;
    }

    /**
     * isFirst is sent as INTENT_RM_EMPTY. It is true when the add screen opens automatically for
     * an empty list and false when opened from the add button.
     */
    private void toAddActivity(boolean isFirst) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_RM_EMPTY", isFirst);
        intent.setClass(this, GatewaySubProductCategoryListActivity.class);
        startActivity(intent);
    }

    protected boolean showVoiceBtn() {
        return false;
    }

    @Override
    protected String[] titleMenu() {
        return new String[0];
    }

    @Override
    protected void onMoreMenuItemClick(int position) {
    }

    /**
     * The cloud firmware check runs only when the device has no pdid value.
     */
    private void checkDevFwVersion(){
        if(TextUtils.isEmpty(mDeviceInfo.getPdid())) {
            QueryFwNewVersionTask queryFwNewVersionTask = new QueryFwNewVersionTask();
            queryFwNewVersionTask.execute();
        }
    }

    /**
     * Inner task that reads mDeviceInfo and mBLFwVersionModule from the activity. A non-null
     * result means a newer firmware is available, and the user is prompted unless the screen is
     * finishing.
     */
    private class QueryFwNewVersionTask extends AsyncTask<Void, Void, FwVersionInfo>{

        @Override
        protected FwVersionInfo doInBackground(Void... voids) {
            return mBLFwVersionModule.queryCloudNewFwVersion(RmModuleListActivity.this, mDeviceInfo);
        }

        @Override
        protected void onPostExecute(final FwVersionInfo fwVersionInfo) {
            super.onPostExecute(fwVersionInfo);
            if(fwVersionInfo != null && !isFinishing()){
                BLAlert.showAlert(RmModuleListActivity.this, getString(R.string.str_common_hint),
                        getString(R.string.str_new_fw_update_hint),
                        getString(R.string.str_common_upgrade),
                        new BLStyleDialog.OnBLDialogBtnListener() {
                            @Override
                            public void onClick(Button btn) {
                                // Upgrade opens the firmware screen with the device id and the
                                // version info found.
                                Intent intent = new Intent();
                                intent.putExtra("INTENT_ID", mDeviceInfo.getDid());
                                intent.putExtra("INTENT_OBJECT", fwVersionInfo);
                                intent.putExtra("INTENT_ACTION",true);
                                intent.setClass(RmModuleListActivity.this, DevFirmwareVersionInfoActivity.class);
                                startActivity(intent);
                            }
                        }, getString(R.string.str_common_cancel), new BLStyleDialog.OnBLDialogBtnListener() {
                            @Override
                            public void onClick(Button btn) {
                                // Declining the upgrade closes this module list.
                                finish();
                            }
                        });
            }
        }
    }


    /**
     * Adapter over mModuleList that builds each row from the module's name, icon, room and live
     * device state.
     */
    private class ModuleAdpter extends ArrayAdapter<BLModuleInfo> {
        private LayoutInflater mInflater;
        private BLImageLoaderUtils mBlImageLoaderUtils;
        private BLRoomInfoDao mDao;

        public ModuleAdpter(Context context, List<BLModuleInfo> list) {
            // The resource ids are 0 because getView inflates its own row layout instead of using
            // the adapter's default one.
            super(context, 0, 0, list);
            mInflater = LayoutInflater.from(context);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
            try {
                mDao = new BLRoomInfoDao(getHelper());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = null;
            // Holder pattern: a new row caches its child views in a ViewHolder stored as the
            // view's tag, and recycled rows reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.user_device_list_layout, null);
                holder.deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
                holder.roomName = (TextView) view.findViewById(R.id.device_room);
                holder.lineView = (View) view.findViewById(R.id.line_view);
                holder.groupName = (TextView) view.findViewById(R.id.device_group_name);
                holder.deivceName = (TextView) view.findViewById(R.id.device_name);
                holder.deviceState = (TextView) view.findViewById(R.id.device_state);
                holder.dividerView = (View) view.findViewById(R.id.v_divider);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // position here is the adapter's own index, which excludes the header, so only the
            // first module row hides its top divider.
            if(position == 0){
                holder.dividerView.setVisibility(View.GONE);
            }else{
                holder.dividerView.setVisibility(View.VISIBLE);
            }
            holder.lineView.setVisibility(View.GONE);
            holder.groupName.setVisibility(View.GONE);
            holder.deivceName.setText(getItem(position).getName());
            mBlImageLoaderUtils.displayImage(getItem(position).getIconPath(), holder.deviceIcon, null);
            try {
                // Looks up the module's room for each row. A missing room hides the label, and if
                // the lookup throws, the exception is caught and a recycled row keeps its previous
                // room text.
                BLRoomInfo info = mDao.queryForId(getItem(position).getRoomId());
                if (info != null) {
                    holder.roomName.setVisibility(View.VISIBLE);
                    holder.roomName.setText(info.getName());
                } else {
                    holder.roomName.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // State 1 shows the local-online text, 2 the remote-online text and 3 the offline
            // text. Any other value shows the initial status text.
            int state = BLLet.Controller.queryDeviceState(getItem(position).getDid());
            switch (state) {
                case 1:
                    holder.deviceState.setText(R.string.str_main_device_online_local);
                    break;
                case 2:
                    holder.deviceState.setText(R.string.str_main_device_online_remote);
                    break;
                case 3:
                    holder.deviceState.setText(R.string.str_main_device_offline);
                    break;
                default:
                    holder.deviceState.setText(R.string.str_device_status_init);
                    break;
            }
            return view;
        }

        /**
         * Caches one row's child views so getView skips findViewById on recycled rows.
         */
        private class ViewHolder {
            ImageView deviceIcon;
            TextView roomName;
            View lineView;
            TextView groupName;
            TextView deivceName;
            TextView deviceState;
            View dividerView;
        }

    }

}
