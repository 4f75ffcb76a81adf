/*
 * Walks the user through setting up each sub-device of a gateway, then creates modules for the
 * ones set up. Tapping a row looks up its product and opens AddModuleCommActivity. The returned
 * name, room, icon and extend are stored in mInstanceDeviceMap under the sub-device's did. The
 * adapter draws set-up rows from that map; for the other rows it fetches product info, running at
 * most one query per did at a time. Both Done and back call configFinish. With nothing set up, it
 * just opens the gateway; otherwise BLModulePresenter builds one module per entry, and on success
 * the gateway is opened and the screen closes.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.DeviceInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModuleDevPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AddGatewaySubDevActivity extends TitleActivity {
    /**
     * The gateway from the "INTENT_DEVICE" extra; it is opened with clickDevice when the flow
     * ends.
     */
    private BLDeviceInfo mGatewayDeviceInfo;
    private ListView mSubdeviceListView;
    /**
     * Sub-devices from the "INTENT_ARRAY" extra. This cast is unchecked, and the list also backs
     * the adapter.
     */
    private List<BLDNADevice> mSubDeviceList;
    private SubDeviceAdapter mSubDeviceAdapter;
    private Button mDoneBtn;
    /**
     * Set-up sub-devices keyed by did. Setting up the same did again overwrites the entry.
     */
    private HashMap<String, DeviceInstanceInfo> mInstanceDeviceMap = new HashMap<>();


    /**
     * Request code that links AddModuleCommActivity's result back to onActivityResult.
     */
    private static final int SELECT_ROOM = 104;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.add_gateway_subdev_layout);
        setTitle(R.string.str_config_gatway_accessories);
        setBackWhiteVisible();
        mGatewayDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mSubDeviceList = (List<BLDNADevice>) getIntent().getSerializableExtra("INTENT_ARRAY");
        findView();
        setListener();
        mSubDeviceAdapter = new SubDeviceAdapter(this, mSubDeviceList);
        mSubdeviceListView.setAdapter(mSubDeviceAdapter);
    }

    private void findView() {
        mSubdeviceListView = (ListView) findViewById(R.id.sub_device_listview);
        mDoneBtn = (Button) findViewById(R.id.done_btn);
    }

    private void setListener() {
        mSubdeviceListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                BLDNADevice deviceInfo = mSubDeviceList.get(position);
                new AddDeviceTask().execute(deviceInfo);
            }
        });

        mDoneBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                configFinish();
            }
        });
    }

    private class AddDeviceTask extends AsyncTask<BLDNADevice, Void, ProductInfoResult>{
        /**
         * Set in doInBackground and read in onPostExecute, so each task instance handles one
         * device.
         */
        BLDNADevice devInfo;
        private BLProductManager mProductManager = BLProductManager.getInstance();
        @Override
        protected ProductInfoResult doInBackground(BLDNADevice... params) {
            devInfo = params[0];
            return mProductManager.queryProducInfo(AddGatewaySubDevActivity.this, devInfo.getPid());
        }

        @Override
        protected void onPostExecute(ProductInfoResult result) {
            super.onPostExecute(result);
            // Null when this device has not been set up yet; otherwise its chosen room is passed
            // on below.
            DeviceInstanceInfo instance = mInstanceDeviceMap.get(devInfo.getDid());
            // If the product lookup fails, nothing happens and no screen opens.
            if (result != null && result.isSuccess() && result.getProductinfo() != null) {
                Intent i = new Intent();
                i.setClass(AddGatewaySubDevActivity.this, AddModuleCommActivity.class);
                i.putExtra("INTENT_MODEL", result.getProductinfo());
                i.putExtra("INTENT_DEVICE", devInfo);
                i.putExtra("INTENT_CONFIG", false);
                // Passes the names and rooms chosen so far, keyed by did. The returned object is a
                // HashMap, so the Serializable cast holds.
                i.putExtra("INTENT_DATA", (Serializable) hasChooseNameAndRome());
                if (instance != null) {
                    i.putExtra("INTENT_ROOM", instance.roomInfo);
                }
                startActivityForResult(i, SELECT_ROOM);
              
            }
        }
    }

    /**
     * Builds a map from did to a one-entry map of chosen name to room id, skipping entries with no
     * room or no device. For example, did "a" named "Lamp" in room "r1" gives {"a": {"Lamp":
     * "r1"}}.
     */
    private Map<String, Map<String, String>> hasChooseNameAndRome() {
        Map<String, Map<String, String>> map = new HashMap<>();
        Iterator<Map.Entry<String, DeviceInstanceInfo>> iter = mInstanceDeviceMap.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<String, DeviceInstanceInfo> entry = iter.next();
            DeviceInstanceInfo instanceInfo = entry.getValue();
            if (instanceInfo.roomInfo == null || instanceInfo.deviceInfo == null) {
                continue;
            }
            Map<String, String> roomAnName = new HashMap<>();
            roomAnName.put(instanceInfo.name, instanceInfo.roomInfo.getRoomId());
            map.put(instanceInfo.deviceInfo.getDid(), roomAnName);
        }
        return map;
    }

    @Override
    protected void back() {
        super.back();
        // Leaving by back also runs configFinish, so sub-devices already set up still get their
        // modules.
        configFinish();
    }
    
    private void configFinish() {
        // Nothing set up means no modules to create: open the gateway and close.
        if (mInstanceDeviceMap.isEmpty()) {
            new BLModuleDevPresenter(this, getHelper()).clickDevice(mGatewayDeviceInfo);
            this.finish();
            return;
        }
        BLModulePresenter modulePresenter = new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper());
        modulePresenter.createModuleList(new BLModuleModel.CreateModuleListInterfacer() {
            @Override
            public List<BLDNADevice> deviceList() {
                List<BLDNADevice> devList = new ArrayList<>();
                Iterator<Map.Entry<String, DeviceInstanceInfo>> iter = mInstanceDeviceMap
                        .entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, DeviceInstanceInfo> entry = iter.next();
                    devList.add(entry.getValue().deviceInfo);
                }
                return devList;
            }

            @Override
            public List<CreateModuleInfo> getCreateModuleList() {
                List<CreateModuleInfo> list = new ArrayList<CreateModuleInfo>();
                Iterator<Map.Entry<String, DeviceInstanceInfo>> iter = mInstanceDeviceMap
                        .entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, DeviceInstanceInfo> entry = iter.next();
                    DeviceInstanceInfo deviceInstanceInfo = entry.getValue();
                    list.add(createModule(deviceInstanceInfo.deviceInfo, deviceInstanceInfo.name, deviceInstanceInfo.icon,
                            deviceInstanceInfo.roomInfo.getRoomId(), deviceInstanceInfo.extend));
                }
                return list;
            }

            @Override
            public void updateFamilyInfo() {

            }

            @Override
            public void createSuccess(BLModuleInfo moduleInfo) {
                new BLModuleDevPresenter(AddGatewaySubDevActivity.this, getHelper()).clickDevice(mGatewayDeviceInfo);
                AddGatewaySubDevActivity.this.finish();
            }

            private CreateModuleInfo createModule(BLDNADevice blDeviceInfo, String name, String icon, String roomId, String extend) {
                // A sub-device with a parent becomes sdid under the parent's did. With pDid "P"
                // and did "S" this gives did "P" and sdid "S"; with an empty pDid it gives did "S"
                // and sdid null.
                String did = TextUtils.isEmpty(blDeviceInfo.getpDid()) ? blDeviceInfo.getDid() : blDeviceInfo.getpDid();
                String sdid = TextUtils.isEmpty(blDeviceInfo.getpDid()) ? null : blDeviceInfo.getDid();
                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                moduleInfo.setModuletype(3);
                moduleInfo.setFollowdev(1);
                moduleInfo.setIcon(icon);
                moduleInfo.setName(name);
                moduleInfo.setRoomid(roomId);
                moduleInfo.setExtend(extend);

                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(did);
                moduleContent.setSdid(sdid);
                // Each module holds exactly one device entry.
                moduleInfo.getModuledev().add(moduleContent);

                // The sub-device details go with the module, tagged with the same room and family.
                DeviceInfoParam param = new DeviceInfoParam(blDeviceInfo);
                param.setRoomid(roomId);
                param.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                CreateModuleInfo info = new CreateModuleInfo();
                info.setModuleinfo(moduleInfo);
                info.setSubdevinfo(param);
                return info;
            }



        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the device stays unconfigured.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SELECT_ROOM:
                    BLDNADevice deviceInfo = data.getParcelableExtra("INTENT_DEVICE");

                    DeviceInstanceInfo deviceInstanceInfo = new DeviceInstanceInfo();
                    deviceInstanceInfo.deviceInfo = deviceInfo;
                    deviceInstanceInfo.roomInfo = (BLRoomInfo) data.getSerializableExtra("INTENT_ROOM");
                    deviceInstanceInfo.name = data.getStringExtra("INTENT_NAME");
                    deviceInstanceInfo.icon = data.getStringExtra("INTENT_ICON");
                    deviceInstanceInfo.extend = data.getStringExtra("INTENT_EXTEND");

                    // Keyed by the did of the device returned in the result, not of the tapped
                    // row. A second setup of the same did replaces the first.
                    mInstanceDeviceMap.put(deviceInfo.getDid(), deviceInstanceInfo);
                    mSubDeviceAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows, so changes made while away show on return.
        mSubDeviceAdapter.notifyDataSetChanged();
    }

    private class DeviceInstanceInfo {
        BLDNADevice deviceInfo;
        BLRoomInfo roomInfo;
        String name;
        String icon;
        String extend;
    }

    private class SubDeviceAdapter extends ArrayAdapter<BLDNADevice> {
        /**
         * In-flight product queries keyed by did, so rows for the same device share one request.
         */
        private HashMap<String, QueryProduInfoTask> mTaskManger = new HashMap<>();
        private BLImageLoaderUtils imageLoaderUtils;
        public SubDeviceAdapter(Context context, List<BLDNADevice> objects) {
            super(context, 0, objects);
            imageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();;
                convertView = getLayoutInflater().inflate(R.layout.add_gateway_accessories_tem_layout, null);
                viewHolder.deviceIconView = (ImageView) convertView.findViewById(R.id.device_icon_view);
                viewHolder.deviceNameTv = (TextView) convertView.findViewById(R.id.device_name_tv);
                viewHolder.roomTv = (TextView) convertView.findViewById(R.id.room_tv);
                viewHolder.iconSelectView = (TextView) convertView.findViewById(R.id.icon_select_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();;
            }
            // Records which device this recycled row now shows, so a late query result for another
            // device is not drawn here.
            viewHolder.boundDid = getItem(position).getDid();

           DeviceInstanceInfo instanceInfo =  mInstanceDeviceMap.get(getItem(position).getDid());
            // For unconfigured rows, show the product model, or the device name if the lookup
            // failed, plus a prompt to pick a room.
            if (instanceInfo == null) {
                showProducInfo(getItem(position), viewHolder, new QueryProductListener() {
                    @Override
                    public void onQueryResult(BLDNADevice device, ViewHolder holder, ProductInfoResult.ProductDninfo productInfoResult) {
                        holder.deviceNameTv.setText(productInfoResult != null ? productInfoResult.getModel() : device.getName());
                        holder.roomTv.setVisibility(View.GONE);
                        holder.iconSelectView.setText(R.string.str_please_config_room);
                        if (productInfoResult != null) {
                            imageLoaderUtils.displayImage(BLCommonUtils.dnaKitIconUrl(productInfoResult.getShortcuticon()), holder.deviceIconView, null);
                        }


                    }
                });

            } else {
                // Configured rows show the chosen name and icon, clear the prompt, and show the
                // room name when one was chosen.
                viewHolder.deviceNameTv.setText(instanceInfo.name);
                viewHolder.iconSelectView.setText(null);
                if (instanceInfo.roomInfo != null) {
                    viewHolder.roomTv.setVisibility(View.VISIBLE);
                    viewHolder.roomTv.setText(instanceInfo.roomInfo.getName());
                }
                imageLoaderUtils.displayImage(instanceInfo.icon, viewHolder.deviceIconView, null);
            }
            return convertView;
        }

        private void showProducInfo(BLDNADevice deviceInfo, ViewHolder viewHolder, QueryProductListener listener) {
            if (listener == null) {
                return;
            }
            ProductDownLoadHolder downLoadHolder = new ProductDownLoadHolder();
            downLoadHolder.device = deviceInfo;
            downLoadHolder.viewHolder = viewHolder;
            downLoadHolder.queryProductListener = listener;

            // If a query for this did is already running, it just takes this row's holder.
            // addHolder keeps only the latest one, so only the most recent row gets the result.
            if (mTaskManger.containsKey(deviceInfo.getDid())) {
                QueryProduInfoTask task = mTaskManger.get(deviceInfo.getDid());
                task.addHolder(downLoadHolder);
            } else {
                QueryProduInfoTask task = new QueryProduInfoTask();
                task.addHolder(downLoadHolder);
                // Starts a new query on the app's FULL_TASK_EXECUTOR, keyed by the device's pid.
                task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR , deviceInfo.getPid());
            }
        }

        private class QueryProduInfoTask extends AsyncTask<String, Void, ProductInfoResult> {
            private ProductDownLoadHolder hoder;
            private BLProductManager mProductManager = BLProductManager.getInstance();
            void addHolder(ProductDownLoadHolder hoder) {
                this.hoder = hoder;
            }
            @Override
            protected ProductInfoResult doInBackground(String... params) {
                return mProductManager.queryProducInfo(AddGatewaySubDevActivity.this, params[0], false);
            }

            @Override
            protected void onPostExecute(ProductInfoResult result) {
                super.onPostExecute(result);
                if (hoder != null) {
                    // Draw only if the row still shows this device and the device was not set up
                    // while the query ran.
                    if (TextUtils.equals(hoder.device.getDid(), hoder.viewHolder.boundDid)
                            && !mInstanceDeviceMap.containsKey(hoder.device.getDid())) {
                        // The listener gets the product info only when the result is non-null,
                        // successful and has productinfo; otherwise it gets null.
                        hoder.queryProductListener.onQueryResult(hoder.device, hoder.viewHolder, result != null &&
                                result.isSuccess() && result.getProductinfo() != null ? result.getProductinfo() : null);
                    }
                    // Removing the entry lets a later getView for this did start a fresh query.
                    mTaskManger.remove(hoder.device.getDid());
                }
            }

        }

        private class ViewHolder{
            private String boundDid;
            private ImageView deviceIconView;
            private TextView deviceNameTv;
            private TextView roomTv;
            private TextView iconSelectView;
        }

        /**
         * Bundles a device, the row that asked for it and the callback that draws the result.
         */
        private class ProductDownLoadHolder {
            BLDNADevice device;
            ViewHolder viewHolder;
            QueryProductListener queryProductListener;
        }
    }


    /**
     * Callback that fills a row once its product lookup finishes; productInfoResult is null if the
     * lookup failed.
     */
    interface QueryProductListener {
        public void onQueryResult(BLDNADevice device, SubDeviceAdapter.ViewHolder holder, ProductInfoResult.ProductDninfo productInfoResult);
    }

}
