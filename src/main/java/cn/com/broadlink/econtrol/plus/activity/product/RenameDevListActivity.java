/*
 * Turns the devices handed over by the previous screen into pending module records, shows them for
 * renaming, and blocks submission while any name clashes within its room. The optional gateway
 * comes first, then the primary device with the caller's name and icon, then each remaining device
 * named after its product model. Tapping a row opens AddModuleCommActivity, whose result is
 * written back into the record with the same device id; duplicates are then recomputed and the
 * list redrawn. The adapter reads both mModuleList and mDuplicateNameMap, so checkDuplicateName
 * must run after every change to the records. On submit the presenter creates all modules, then
 * the activity closes the flow's screens and opens the primary device.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmModuleListActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.DeviceInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModuleDevPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLStyleDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RenameDevListActivity extends TitleActivity {
    /*======UI=====*/
    private ListView                                mLVDev;
    private Button                                  mBtnNext;
    /*======data=====*/
    private List<BLDNADevice>                       mAllDevList       = new ArrayList<>();
    /**
     * One record per device, in display order; the adapter and the create request both use this
     * list directly.
     */
    private List<CreateModuleInfo>                  mModuleList       = new ArrayList<>();
    private BLRoomInfo                              mChooseRoomInfo;
    private BLInstantiationDevGroupInfo             mDevGroupInfo;
    private BLFamilyInfo                            mBlFamilyInfo;
    private BLDNADevice                             mGatewayDevice;
    /**
     * Room id to the names in that room that clash with a stored module or an earlier record;
     * checkDuplicateName gives every room in mModuleList an entry, even if empty.
     */
    private Map<String, List<String>>               mDuplicateNameMap = new HashMap<>();
    private final int                               REQUEST_REEDIT_DEV = 1001;
    /*======adapter======*/
    private DevListAdapter                          mAdapter;

    private BLModulePresenter                       mBLModulePresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rename_dev_list_layout);
        setBackWhiteVisible();
        setTitle(R.string.str_add_subdev_rename_title);
        // Reads the family from HomePageActivity's static field, so that field must already be set
        // when this screen starts.
        mBLModulePresenter = new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper());
        findView();
        // Must run before initView, because the adapter draws from mModuleList and
        // mDuplicateNameMap, which are filled here.
        initData();
        initView();
        setListener();
    }

    private void findView() {
        mLVDev = (ListView) findViewById(R.id.lv_dev);
        mBtnNext = (Button) findViewById(R.id.btn_next);
    }

    private void initData(){
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mGatewayDevice = getIntent().getParcelableExtra("INTENT_DEVICE");
        mAllDevList = (List<BLDNADevice>) getIntent().getSerializableExtra("INTENT_ARRAY");
        mChooseRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mDevGroupInfo = (BLInstantiationDevGroupInfo) getIntent().getParcelableExtra("INTENT_DATA");
         // The gateway record is named after its product model and uses the product's DNA kit
         // icon; mChooseRoomInfo must be present, since its room id is read unguarded.
         if (mGatewayDevice != null) {
             ProductInfoResult.ProductDninfo productdni = getProductInfo(mGatewayDevice.getPid()).getProductinfo();
             mModuleList.add(createModule(mGatewayDevice, productdni.getModel(), BLCommonUtils.dnaKitIconUrl(productdni.getShortcuticon()), mChooseRoomInfo.getRoomId(), null));
         }

        String iconUrl = getIntent().getStringExtra("INTENT_ICON");
        String extend = null;
        // When group info is passed, its extend data is packed into the primary record and its
        // virtual device icon replaces the "INTENT_ICON" extra.
        if (mDevGroupInfo != null) {
            extend = BLModuleUtils.rePackageModuleExtend(null, mDevGroupInfo);
            iconUrl = mDevGroupInfo.getVDevice().getShowIcon();
        }
        // Needs at least one device in the array; the primary record takes its name from
        // "INTENT_NAME" rather than the product model.
        mModuleList.add(createModule(mAllDevList.get(0), getIntent().getStringExtra("INTENT_NAME"), iconUrl, mChooseRoomInfo.getRoomId(), extend));

        // Starts at 1 because index 0 was added above with the caller's name and icon.
        for(int i=1;i<mAllDevList.size();i++){
            ProductInfoResult.ProductDninfo productdni = getProductInfo(mAllDevList.get(i).getPid()).getProductinfo();
            mModuleList.add(createModule(mAllDevList.get(i), productdni.getModel(), BLCommonUtils.dnaKitIconUrl(productdni.getShortcuticon()), mChooseRoomInfo.getRoomId(), null));
        }

        // Fills mDuplicateNameMap before the adapter first draws, since getView looks up each
        // record's room there.
        checkDuplicateName();
    }

    private void initView() {
        mAdapter = new DevListAdapter();
        mLVDev.setAdapter(mAdapter);
    }

    private void setListener(){
        mLVDev.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceInfoParam deviceParam = null;
                Intent intent = new Intent(RenameDevListActivity.this, AddModuleCommActivity.class);
                intent.putExtra("INTENT_CONFIG", false);
                intent.putExtra("INTENT_NAME", mModuleList.get(position).getModuleinfo().getName());
                // A record without devinfo was built for a sub-device, so the matching BLDNADevice
                // is found by comparing its sdid with each did; if nothing matches, no device
                // extra is sent.
                if(mModuleList.get(position).getDevinfo()==null){
                    deviceParam = mModuleList.get(position).getSubdevinfo();
                    for (BLDNADevice device : mAllDevList) {
                        if (deviceParam.getSdid().equals(device.getDid())) {
                            intent.putExtra("INTENT_DEVICE", device);
                            break;
                        }
                    }
                }else{
                    // Records with devinfo are sent with mGatewayDevice as the device extra.
                    deviceParam = mModuleList.get(position).getDevinfo();
                    intent.putExtra("INTENT_DEVICE", mGatewayDevice);
                }

                intent.putExtra("INTENT_MODEL", getProductInfo(deviceParam.getPid()).getProductinfo());
                try {
                    // The room is looked up by the record's room id; if the query throws, the room
                    // extra is left out and the edit screen still opens.
                    BLRoomInfo roomInfo = (BLRoomInfo) new BLRoomInfoDao(getHelper()).queryForId(mModuleList.get(position).getModuleinfo().getRoomid());
                    intent.putExtra("INTENT_ROOM", roomInfo);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                startActivityForResult(intent, REQUEST_REEDIT_DEV);
            }
        });


        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Adds up the clashing names across all rooms; any count above zero shows the hint and
            // stops the create call.
            int num=0;
                for (String key : mDuplicateNameMap.keySet()) {
                    num+=mDuplicateNameMap.get(key).size();
                }
                if(num>0){
                    BLAlert.showAlert(RenameDevListActivity.this, getString(R.string.str_common_hint), getString(R.string.str_add_subdev_rename_hint), getString(R.string.str_common_got_it), new BLStyleDialog.OnBLDialogBtnListener() {
                        @Override
                        public void onClick(Button button) {
                        }
                    }, null, null);
                    return;
                }else{
                    mBLModulePresenter.createModuleList(new BLModuleModel.CreateModuleListInterfacer() {
                        @Override
                        public List<BLDNADevice> deviceList() {
                            // The gateway, if any, goes first, followed by every device from the
                            // intent, so the device list follows the order of mModuleList.
                            List<BLDNADevice> list = new ArrayList<BLDNADevice>();
                            if (mGatewayDevice != null) {
                                list.add(mGatewayDevice);
                            }
                            list.addAll(mAllDevList);
                            return list;
                        }

                        @Override
                        public List<CreateModuleInfo> getCreateModuleList() {
                            return mModuleList;
                        }

                        @Override
                        public void createSuccess(BLModuleInfo moduleInfo) {
                            // Closes the add-flow screens first, then opens the primary device,
                            // read from the device manager cache by its did.
                            finishActivity();
                            BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mAllDevList.get(0).getDid());
                            new BLModuleDevPresenter(RenameDevListActivity.this, getHelper()).clickDevice(deviceInfo);
                        }

                        @Override
                        public void updateFamilyInfo() {
                        }
                    });
                }

            }
        });
    }

    /**
     * Finishes every tracked activity except the home page, RM module list and H5 device screens,
     * which stay on the back stack.
     */
    private void finishActivity() {
        List<Activity> activityList = mApplication.mActivityList;
        for (Activity activity : activityList) {
            if (!(activity instanceof HomePageActivity) && !(activity instanceof RmModuleListActivity)
                    && !(activity instanceof DeviceH5Activity)) {
                activity.finish();
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply to REQUEST_REEDIT_DEV is handled; cancelled or other results
        // leave the records as they were.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case REQUEST_REEDIT_DEV:
                        for (CreateModuleInfo createModule : mModuleList) {
                            BLDNADevice device =  data.getParcelableExtra("INTENT_DEVICE");
                            // Top-level records are matched by devinfo did and sub-device records
                            // by subdevinfo sdid, the same ids createModule stored.
                            String did= createModule.getDevinfo()!=null?createModule.getDevinfo().getDid():createModule.getSubdevinfo().getSdid();
                            // Only the first record whose id matches is updated, because of the
                            // break below.
                            if(did.equals(device.getDid())){
                                BLRoomInfo roomInfo = (BLRoomInfo) data.getSerializableExtra("INTENT_ROOM");
                                createModule.getModuleinfo().setIcon(data.getStringExtra("INTENT_ICON"));
                                createModule.getModuleinfo().setName(data.getStringExtra("INTENT_NAME"));
                                createModule.getModuleinfo().setExtend(data.getStringExtra("INTENT_EXTEND"));
                                // The new room goes into both the module info and the device param
                                // so the create request carries the same room for both.
                                createModule.getModuleinfo().setRoomid(roomInfo.getRoomId());
                                if(createModule.getDevinfo()!=null){
                                    createModule.getDevinfo().setRoomid(roomInfo.getRoomId());
                                }else{
                                    createModule.getSubdevinfo().setRoomid(roomInfo.getRoomId());
                                }
                                break;
                            }
                        }
                        // Names or rooms may have changed, so duplicates are recomputed before the
                        // list is redrawn.
                        checkDuplicateName();
                        mAdapter.notifyDataSetChanged();
                        break;
                }
                break;
        }
    }

    /**
     * A device with a parent did becomes a sub-device: for pDid "P" and did "S", the module
     * content gets did "P" and sdid "S", and the param is stored as subdevinfo. With an empty
     * pDid, did is the device's own did, sdid is null, and the param is stored as devinfo.
     */
    private CreateModuleInfo createModule(BLDNADevice dna, String name, String icon, String roomId, String extend) {
        String did = TextUtils.isEmpty(dna.getpDid())?dna.getDid():dna.getpDid();
        String sdid = TextUtils.isEmpty(dna.getpDid())?null:dna.getDid();
        ModuleInfo moduleinfo = new ModuleInfo();
        moduleinfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
        moduleinfo.setModuletype(3);
        moduleinfo.setFollowdev(1);
        moduleinfo.setIcon(icon);
        moduleinfo.setName(name);
        moduleinfo.setRoomid(roomId);
        moduleinfo.setExtend(extend);
        ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
        moduleContent.setDid(did);
        moduleContent.setSdid(sdid);
        moduleinfo.getModuledev().add(moduleContent);

        // The device param is given the same room and family as the module, so both sides of the
        // record agree until the user edits them.
        DeviceInfoParam devinfoBean = new DeviceInfoParam(dna);
        devinfoBean.setRoomid(roomId);
        devinfoBean.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
        CreateModuleInfo createModule=new CreateModuleInfo();
        createModule.setModuleinfo(moduleinfo);
        if(TextUtils.isEmpty(sdid)){
            createModule.setDevinfo(devinfoBean);
        }else{
            createModule.setSubdevinfo(devinfoBean);
        }
        return createModule;
    }

    /**
     * The first time a room appears, its known names are seeded from the modules already stored
     * for that family and room; later records in that room are checked against the seed plus
     * earlier records. Example: room R stores "Lamp", and the records "Lamp", "Fan", "Fan" give R
     * the clash list ["Lamp", "Fan"].
     */
    private void checkDuplicateName() {
        mDuplicateNameMap.clear();
        Map<String, List<String>> roomlist = new HashMap<>();
        for (CreateModuleInfo createModule : mModuleList) {
            List<String> existList = roomlist.get(createModule.getModuleinfo().getRoomid());
            // Creates an empty entry for every room, so the adapter's lookup for any record's room
            // never returns null.
            if (mDuplicateNameMap.get(createModule.getModuleinfo().getRoomid()) == null) {
                mDuplicateNameMap.put(createModule.getModuleinfo().getRoomid(), new ArrayList<String>());
            }
            if (existList != null) {
                // Only the later record is added here, but getView tests membership by name, so
                // every row in the room with that name shows the hint.
                if (existList.contains(createModule.getModuleinfo().getName())) {
                    mDuplicateNameMap.get(createModule.getModuleinfo().getRoomid()).add(createModule.getModuleinfo().getName());
                } else {
                    existList.add(createModule.getModuleinfo().getName());
                    roomlist.put(createModule.getModuleinfo().getRoomid(), existList);
                }
            } else {
                try {
                    List<BLModuleInfo> moduleList = new BLModuleInfoDao(getHelper()).queryModuleListByFamilyId(mBlFamilyInfo.getFamilyId(), createModule.getModuleinfo().getRoomid());
                    List<String> names = new ArrayList<>();
                    for (BLModuleInfo moduleInfo : moduleList) {
                        names.add(moduleInfo.getName());
                    }
                    if (names.contains(createModule.getModuleinfo().getName())) {
                        mDuplicateNameMap.get(createModule.getModuleinfo().getRoomid()).add(createModule.getModuleinfo().getName());
                    } else {
                        names.add(createModule.getModuleinfo().getName());
                    }
                    roomlist.put(createModule.getModuleinfo().getRoomid(), names);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the cached product description for the pid, with the current language suffix added to
     * the file name, and parses it as JSON into ProductInfoResult.
     */
    private ProductInfoResult getProductInfo(String pid) {
        String jasonString = BLFileUtils.getStringByFile(BLStorageUtils.PRODUCT_INFO_PATH + File.separator + pid + BLCommonUtils.getLanguage());
        return JSON.parseObject(jasonString, ProductInfoResult.class);
    }

    private class DevListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mModuleList.size();
        }

        @Override
        public CreateModuleInfo getItem(int position) {
            return mModuleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: the holder is stored in the view's tag when inflated and read
            // back when convertView is reused.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rename_dev_list_item_layout, parent, false);
                holder.mIVIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.mTVName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.mTVRoom = (TextView) convertView.findViewById(R.id.tv_room);
                holder.mTVHint = (TextView) convertView.findViewById(R.id.tv_duplicate_hint);
                holder.mVBottom = convertView.findViewById(R.id.v_bottom);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // Looks up the room on every draw; if the query throws, the row keeps whatever the
                // recycled view last showed.
                BLRoomInfo roomInfo = (BLRoomInfo) new BLRoomInfoDao(getHelper()).queryForId(mModuleList.get(position).getModuleinfo().getRoomid());
                BLImageLoaderUtils.getInstence(RenameDevListActivity.this).displayImage(mModuleList.get(position).getModuleinfo().getIcon(), holder.mIVIcon, null);
                holder.mTVName.setText(mModuleList.get(position).getModuleinfo().getName());
                holder.mTVRoom.setText(roomInfo.getName());
                // Shows the clash hint when this row's name is in its room's duplicate list, and
                // clears it otherwise, because recycled rows keep old text.
                if (mDuplicateNameMap.get(mModuleList.get(position).getModuleinfo().getRoomid()).contains(mModuleList.get(position).getModuleinfo().getName())) {
                    holder.mTVHint.setText(R.string.str_add_subdev_rename_list_hint);
                } else {
                    holder.mTVHint.setText("");
                }
                // The bottom view is hidden only on the last row, and set visible again on other
                // rows that reuse a hidden one.
                if (position == mModuleList.size() - 1) {
                    holder.mVBottom.setVisibility(View.INVISIBLE);
                } else {
                    holder.mVBottom.setVisibility(View.VISIBLE);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView mIVIcon;
            TextView mTVName;
            TextView mTVRoom;
            TextView mTVHint;
            View     mVBottom;
        }
    }


}
