/*
 * Lets the user name and place a newly added sub-device, its gateway and any sibling sub-devices
 * as modules in a room of the current family. Intent extras supply the product info, the gateway,
 * the device list and an optional preselected room, and the first listed device is the main
 * sub-device whose name the user edits. A room grid is filled from the local family-room table and
 * ends in an extra cell that starts room creation. While a room is chosen, name edits and room
 * picks re-run a duplicate-name check against modules already stored in that room. On save, the
 * code either hands everything to a rename screen when any planned name clashes, or has the module
 * presenter create one module per device and then passes the main device to a device presenter.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.DevApplianceSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.product.RenameDevListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmModuleListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RoomNameEditActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevParamsGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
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
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddSubDevModuleActivity extends TitleActivity {

    /**
     * Gateway from the INTENT_DEVICE extra. When null, no gateway module is created and no gateway
     * name is checked.
     */
    private BLDNADevice mGateWayDevice;

    /**
     * Devices from the INTENT_ARRAY extra. Index 0 is the main sub-device named by the user.
     * Indexes 1 onward get modules named after their product model.
     */
    private List<BLDNADevice> mDeviceList;

    private ImageView mInfoImgView;

    private TextView mIntoTypeView;

    private EditText mNameInputView;

    private ImageView mNameClearView;

    private TextView mDoneBtnView;

    /**
     * Shared message view: it shows the duplicate-name hint and also the validation messages set
     * in saveModule.
     */
    private TextView mTVDuplicateNameHint;

    /**
     * Holds the layout's original hint text, so the duplicate warning can be restored after
     * saveModule has replaced the text with another message.
     */
    private CharSequence mDuplicateNameHintText;

    private TextView mSelectApplianceNameView;

    /**
     * Passed by reference to RoomAdapter, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<BLRoomInfo> mRoomList = new ArrayList<BLRoomInfo>();

    /**
     * Product info of the main sub-device. It supplies the title, icon, type label and default
     * name.
     */
    private ProductInfoResult.ProductDninfo mProductInfo;

    /**
     * Currently selected room. Both checkRoomSameName overloads and the save path read its room
     * id, so callers test it for null first.
     */
    private BLRoomInfo mChooseRoom;

    private RoomAdapter mRoomAdapter;

    private GridView mLocationListView;

    private BLFamilyInfo mBlFamilyInfo;

    private BLModulePresenter mBLModulePresenter;

    /**
     * Id returned by the room-creation screen. queryFamilyRoomData uses it once to select the new
     * room and then clears it.
     */
    private String mNewCreateRoomId;

    /**
     * First entry of mDeviceList, or null when that list is null or empty.
     */
    private BLDNADevice mMainSubDev;

    private final int REQUEST_CREATE_NEW_ROOM = 1001;

    private static final int SELECT_APPLIANCE = 100;
    /**
     * Appliance picker row. Its tag holds the chosen BLInstantiationDevGroupInfo and stays null
     * until a pick comes back.
     */
    private LinearLayout mSelectLoadInfoLayout;
    /**
     * Parameter groups from the main sub-device's profile. A size of exactly one switches the
     * screen from a name field to the appliance picker.
     */
    private List<BLDevParamsGroupInfo> mDevGroupList = new ArrayList<>();
    private LinearLayout mNameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_module_comm_layout);
        setBackWhiteVisible();

        // The presenter is bound to the family currently held by HomePageActivity and to this
        // activity's database helper.
        mBLModulePresenter = new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper());

        // initData must run first: it creates the adapter and reads the extras that initView uses.
        // queryFamilyRoomData runs after the views exist because it notifies the adapter and may
        // pick a default room.
        initData();
        findView();
        initView();
        setListener();
        queryFamilyRoomData();

        // Both overloads of checkRoomSameName read the chosen room's id, so the check is skipped
        // until a room exists.
        if (mChooseRoom != null) {
            checkRoomSameName();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CREATE_NEW_ROOM) {
            // queryFamilyRoomData switches the selection to this id only if a reloaded room
            // matches it. Otherwise the earlier selection stays.
            mNewCreateRoomId = data.getStringExtra("INTENT_ID");
            queryFamilyRoomData();
            if (mChooseRoom != null) {
                checkRoomSameName();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == SELECT_APPLIANCE) {
            // The chosen appliance is stored as the picker's tag for saveModule. Its virtual
            // device name fills both the hidden name input, which becomes the module name, and the
            // visible label. Setting the input also fires the text watcher, so the duplicate check
            // re-runs.
            BLInstantiationDevGroupInfo devGroupInfo = data.getParcelableExtra("INTENT_DATA");
            if (devGroupInfo != null) {
                mSelectLoadInfoLayout.setTag(devGroupInfo);
                mNameInputView.setText(devGroupInfo.getVDevice().getName());
                mSelectApplianceNameView.setText(devGroupInfo.getVDevice().getName());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initData() {
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mProductInfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mGateWayDevice = getIntent().getParcelableExtra("INTENT_DEVICE");
        // Unchecked cast: the extra is assumed to be a serialized list of BLDNADevice.
        mDeviceList = (List<BLDNADevice>) getIntent().getSerializableExtra("INTENT_ARRAY");
        mChooseRoom = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");

        if (mDeviceList != null && mDeviceList.size() > 0) {
            mMainSubDev = mDeviceList.get(0);
        }

        mRoomAdapter = new RoomAdapter(this, mRoomList);
    }

    private void findView() {
        mInfoImgView = (ImageView) findViewById(R.id.info_img);
        mIntoTypeView = (TextView) findViewById(R.id.info_type);
        mNameInputView = (EditText) findViewById(R.id.name_input);
        mNameClearView = (ImageView) findViewById(R.id.name_clear);
        mDoneBtnView = (TextView) findViewById(R.id.done_btn);
        mLocationListView = (GridView) findViewById(R.id.location_list);
        mTVDuplicateNameHint = (TextView) findViewById(R.id.tv_duplicate_name_hint);
        mTVDuplicateNameHint = (TextView) findViewById(R.id.tv_duplicate_name_hint);
        // Captured before any validation message can overwrite the view's text.
        mDuplicateNameHintText = mTVDuplicateNameHint.getText();
        mSelectLoadInfoLayout = (LinearLayout) findViewById(R.id.select_loadinfo_layout);
        mSelectApplianceNameView = (TextView) findViewById(R.id.loadinfo_view);
        mNameLayout = (LinearLayout) findViewById(R.id.name_layout);
    }

    private void initView() {
        // Title is the localized "add" string followed by the product model.
        setTitle(getString(R.string.str_common_add) + mProductInfo.getModel());
        BLImageLoaderUtils.getInstence(this).displayImage(BLCommonUtils.dnaKitIconUrl(mProductInfo.getShortcuticon()), mInfoImgView, null);
        mIntoTypeView.setText(mProductInfo.getName());
        mNameInputView.setText(mProductInfo.getModel());
        mNameClearView.setVisibility(View.VISIBLE);
        mLocationListView.setAdapter(mRoomAdapter);

        mSelectLoadInfoLayout.setVisibility(mDevGroupList.size() == 1 ? View.VISIBLE : View.GONE);

        if (mMainSubDev != null) {
            // The profile is looked up by the main sub-device's pid. Without a main sub-device or
            // profile groups, the group list stays empty.
            BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(mMainSubDev.getPid());
            if (devProfileInfo != null && devProfileInfo.getGroups() != null) {
                mDevGroupList = devProfileInfo.getGroups();
            }
        }
        // Example: one profile group gives picker shown, name row hidden and name cleared, so an
        // appliance must be picked. Zero or two groups give the name row with the model as default
        // name.
        mSelectLoadInfoLayout.setVisibility(mDevGroupList.size() == 1 ? View.VISIBLE : View.GONE);
        mNameLayout.setVisibility(mDevGroupList.size() == 1 ? View.GONE : View.VISIBLE);
        mNameInputView.setText(mDevGroupList.size() == 1 ? null : mProductInfo.getModel());
    }

    private void setListener() {
        mNameInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is only offered while there is text to clear.
                if (s.length() == 0) {
                    mNameClearView.setVisibility(View.INVISIBLE);
                } else {
                    mNameClearView.setVisibility(View.VISIBLE);
                }
                // Re-checks on every edit, including programmatic setText calls, whenever a room
                // is chosen.
                if (mChooseRoom != null) {
                    checkRoomSameName();
                }
            }
        });

        mNameClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNameInputView.setText("");
            }
        });

        mDoneBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveModule();
            }
        });

        mLocationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter reports one more cell than there are rooms, and that last cell means
                // "new room". Example: with 3 rooms, positions 0 to 2 select rooms and position 3
                // opens RoomNameEditActivity with position 3.
                if (position == mRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(AddSubDevModuleActivity.this, RoomNameEditActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    intent.putExtra("INTENT_TYPE", 1);
                    intent.putExtra("INTENT_POSITION", mRoomList.size());
                    startActivityForResult(intent, REQUEST_CREATE_NEW_ROOM);
                } else {
                    mChooseRoom = mRoomList.get(position);
                    // Redraws the grid so the yellow highlight moves to the new room, then
                    // re-checks the name against that room.
                    mRoomAdapter.notifyDataSetChanged();
                    checkRoomSameName();
                }
            }
        });
        mSelectLoadInfoLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The tag holds an earlier pick. On the first open it is null, and the profile's
                // single group is wrapped instead, which is valid because this row is only shown
                // when exactly one group exists.
                BLInstantiationDevGroupInfo devGroupInfo = (BLInstantiationDevGroupInfo) v.getTag();
                if (devGroupInfo == null) {
                    devGroupInfo = new BLInstantiationDevGroupInfo(mDevGroupList.get(0));
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mChooseRoom);
                intent.putExtra("INTENT_DATA", devGroupInfo);
                intent.setClass(AddSubDevModuleActivity.this, DevApplianceSelectActivity.class);
                startActivityForResult(intent, SELECT_APPLIANCE);
            }
        });
    }

    private void queryFamilyRoomData() {
        if (mBlFamilyInfo != null) {
            try {
                FamilyRoomRelationDao dao = new FamilyRoomRelationDao(getHelper());
                // Cleared and refilled in place so the adapter, which holds this same list, sees
                // the new rooms.
                mRoomList.clear();
                mRoomList.addAll(dao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
                mRoomAdapter.notifyDataSetChanged();

                // A room id from the creation screen takes priority over the current choice, and
                // it is consumed so later reloads do not re-apply it.
                if (!TextUtils.isEmpty(mNewCreateRoomId)) {
                    for (BLRoomInfo roomInfo : mRoomList) {
                        if (roomInfo.getRoomId().equals(mNewCreateRoomId)) {
                            mChooseRoom = roomInfo;
                        }
                    }
                    mNewCreateRoomId = null;
                }
                // Falls back to the first room when nothing is chosen yet. With no rooms at all,
                // mChooseRoom stays null and saving shows the choose-room message.
                if (mChooseRoom == null) {
                    if (!mRoomList.isEmpty()) {
                        mChooseRoom = mRoomList.get(0);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares the raw input text, with exact case-sensitive equality, against the names of
     * modules stored for this family in the chosen room. The first match shows the warning and
     * disables the done button.
     */
    private void checkRoomSameName() {
        try {
            BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
            List<BLModuleInfo> moduleList = dao.queryModuleListByFamilyId(mBlFamilyInfo.getFamilyId(), mChooseRoom.getRoomId());

            for (BLModuleInfo moduleInfo : moduleList) {
                if (moduleInfo.getName().equals(mNameInputView.getText().toString())) {
                    mTVDuplicateNameHint.setText(mDuplicateNameHintText);
                    mTVDuplicateNameHint.setVisibility(View.VISIBLE);
                    mDoneBtnView.setEnabled(false);
                    return;
                }
            }

            // No match hides the warning and re-enables saving. A SQL error leaves the button and
            // hint as they were.
            mTVDuplicateNameHint.setVisibility(View.INVISIBLE);
            mDoneBtnView.setEnabled(true);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when a proposed name equals an existing module name in the room or an earlier
     * name in the same list, because each name is added after it is checked. Example: room holds
     * "Hub"; ["Plug","Hub"] gives true, ["Plug","Plug"] gives true, ["Plug","Lamp"] gives false. A
     * SQL error also gives false.
     */
    private boolean checkRoomSameName(List<String> nameList, String roomid) {
        try {
            BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
            List<BLModuleInfo> moduleList = dao.queryModuleListByFamilyId(mBlFamilyInfo.getFamilyId(), roomid);
            List<String> curNameList = new ArrayList<String>();
            for (BLModuleInfo moduleInfo : moduleList) {
                curNameList.add(moduleInfo.getName());
            }
            for (String s : nameList) {
                if (curNameList.contains(s)) {
                    return true;
                } else {
                    curNameList.add(s);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Validates in order: the appliance must be picked when the selector is shown, then the
     * trimmed name must be non-empty, then a room must be chosen. Each failure reuses the
     * duplicate-name hint view for its message.
     */
    private void saveModule() {
        // The picker row is visible only in the single-group case, and there a picked appliance is
        // required before anything else is checked.
        if (mSelectLoadInfoLayout.getVisibility() == View.VISIBLE && mSelectLoadInfoLayout.getTag() == null) {
            mTVDuplicateNameHint.setVisibility(View.VISIBLE);
            mTVDuplicateNameHint.setText(R.string.str_select_device_applliance);
            return;
        } else if (mNameInputView.getText().toString().trim().equals("")) {
            mTVDuplicateNameHint.setVisibility(View.VISIBLE);
            mTVDuplicateNameHint.setText(R.string.err_null_name);
            return;
        }

        if (mChooseRoom == null) {
            mTVDuplicateNameHint.setVisibility(View.VISIBLE);
            mTVDuplicateNameHint.setText(R.string.str_appliances_choose_room_please);
            return;
        }

        // The list matches the modules that would be created: the trimmed input for the main
        // sub-device, the gateway's model, then the model of each device from index 1.
        List<String> nameList = new ArrayList<String>();
        nameList.add(mNameInputView.getText().toString().trim());
        if (mGateWayDevice != null) {
            // Model names come from the product info file cached locally for each pid.
            nameList.add(getProductInfo(mGateWayDevice.getPid()).getProductinfo().getModel());
        }
        for (int i = 1; i < mDeviceList.size(); i++) {
            nameList.add(getProductInfo(mDeviceList.get(i).getPid()).getProductinfo().getModel());
        }

        // Any clash sends the whole batch to the rename screen instead of creating modules. The
        // appliance pick is forwarded only when one was made.
        if (checkRoomSameName(nameList, mChooseRoom.getRoomId())) {
            //跳转列表
            Intent intent = new Intent(this, RenameDevListActivity.class);
            BLInstantiationDevGroupInfo devGroupInfo = (BLInstantiationDevGroupInfo) mSelectLoadInfoLayout.getTag();
            if (devGroupInfo != null) {
                intent.putExtra("INTENT_DATA", devGroupInfo);
            }
            intent.putExtra("INTENT_DEVICE", mGateWayDevice);
            intent.putExtra("INTENT_ARRAY", (Serializable) mDeviceList);
            intent.putExtra("INTENT_ROOM", mChooseRoom);
            intent.putExtra("INTENT_NAME", mNameInputView.getText().toString().trim());
            intent.putExtra("INTENT_ICON", BLCommonUtils.dnaKitIconUrl(mProductInfo.getShortcuticon()));
            startActivity(intent);
        } else {
            //创建模组信息
            mBLModulePresenter.createModuleList(new BLModuleModel.CreateModuleListInterfacer() {
                @Override
                public List<BLDNADevice> deviceList() {
                    // Gateway first, then every entry of mDeviceList, including the main
                    // sub-device at index 0.
                    List<BLDNADevice> deviceList = new ArrayList<BLDNADevice>();
                    if (mGateWayDevice != null) {
                        deviceList.add(mGateWayDevice);
                    }
                    deviceList.addAll(mDeviceList);
                    return deviceList;
                }

                @Override
                public void updateFamilyInfo() {
                    // Reloads rooms after creation. Because mChooseRoom is already set, the
                    // selection is kept.
                    queryFamilyRoomData();
                }

                @Override
                public List<CreateModuleInfo> getCreateModuleList() {
                    // Modules are built in the same order as the name list checked in saveModule:
                    // gateway, main sub-device, then the remaining devices.
                    List<CreateModuleInfo> moduleInfoList = new ArrayList<CreateModuleInfo>();
                    //网关模组信息
                    if (mGateWayDevice != null) {

                        ProductInfoResult.ProductDninfo gproductinfo = getProductInfo(mGateWayDevice.getPid()).getProductinfo();
                        moduleInfoList.add(createModule(mGateWayDevice, gproductinfo.getModel(), BLCommonUtils.dnaKitIconUrl(gproductinfo.getShortcuticon()), mChooseRoom.getRoomId(), null));
                    }

                    if (mMainSubDev != null) {
                        // The default icon is the product's. A picked appliance replaces it with
                        // the virtual device's icon and supplies the module's extend data,
                        // repackaged from the group info.
                        String showIcon = BLCommonUtils.dnaKitIconUrl(mProductInfo.getShortcuticon());
                        String ext = null;
                        BLInstantiationDevGroupInfo devGroupInfo = (BLInstantiationDevGroupInfo) mSelectLoadInfoLayout.getTag();
                        if (devGroupInfo != null) {
                            ext = BLModuleUtils.rePackageModuleExtend(null, devGroupInfo);
                            showIcon = devGroupInfo.getVDevice().getShowIcon();
                        }
                        moduleInfoList.add(createModule(mMainSubDev, mNameInputView.getText().toString().trim(), showIcon, mChooseRoom.getRoomId(), ext));
                    }
                    //子设备模组信息
                    for (int i = 1; i < mDeviceList.size(); i++) {
                        // Sibling sub-devices keep their product model as the module name and
                        // their product icon.
                        ProductInfoResult.ProductDninfo productInfo = getProductInfo(mDeviceList.get(i).getPid()).getProductinfo();
                        moduleInfoList.add(createModule(mDeviceList.get(i), productInfo.getModel(), BLCommonUtils.dnaKitIconUrl(productInfo.getShortcuticon()), mChooseRoom.getRoomId(), null));
                    }

                    return moduleInfoList;
                }

                @Override
                public void createSuccess(BLModuleInfo blModuleInfo) {

                    // Other screens are closed first, then the main device at index 0 is looked up
                    // in the device cache by did and passed to clickDevice.
                    finishActivity();

                    BLDeviceInfo dev = mApplication.mBLDeviceManager.queryDeivceFromCache(mDeviceList.get(0).getDid());
                    BLModuleDevPresenter devPresenter = new BLModuleDevPresenter(AddSubDevModuleActivity.this, getHelper());
                    devPresenter.clickDevice(dev);
                }

                private CreateModuleInfo createModule(BLDNADevice dnaDevice, String name, String icon, String roomid, String ext) {
                    // A device with a parent did is a sub-device. Example: did "B" with parent "A"
                    // gives content did A and sdid B, and its parameters go in subdevinfo. Without
                    // a parent, did is its own, sdid is null, and the parameters go in devinfo.
                    String did = TextUtils.isEmpty(dnaDevice.getpDid()) ? dnaDevice.getDid() : dnaDevice.getpDid();
                    String subdid = TextUtils.isEmpty(dnaDevice.getpDid()) ? null : dnaDevice.getDid();
                    ModuleInfo moduleInfo = new ModuleInfo();
                    moduleInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                    // Each module is created as COMMON type, with followdev set to 1 and a single
                    // content entry for its device.
                    moduleInfo.setModuletype(BLModuleType.COMMON);
                    moduleInfo.setFollowdev(1);
                    moduleInfo.setIcon(icon);
                    moduleInfo.setName(name);
                    moduleInfo.setRoomid(roomid);
                    moduleInfo.setExtend(ext);
                    ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
                    content.setDid(did);
                    content.setSdid(subdid);
                    moduleInfo.getModuledev().add(content);

                    DeviceInfoParam deviceInfoParam = new DeviceInfoParam(dnaDevice);
                    deviceInfoParam.setRoomid(roomid);
                    deviceInfoParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());

                    CreateModuleInfo createModule = new CreateModuleInfo();
                    createModule.setModuleinfo(moduleInfo);
                    if (TextUtils.isEmpty(subdid)) {
                        createModule.setDevinfo(deviceInfoParam);
                    } else {
                        createModule.setSubdevinfo(deviceInfoParam);
                    }

                    return createModule;
                }
            });
        }
    }

    private void finishActivity() {
        // Goes through the application's activity list and finishes every activity that is not a
        // home page, RM module list or device H5 screen, including this activity.
        List<Activity> activityList = mApplication.mActivityList;

        for (Activity activity : activityList) {
            if (!(activity instanceof HomePageActivity) && !(activity instanceof RmModuleListActivity) && !(activity instanceof DeviceH5Activity))
                activity.finish();
        }
    }

    /**
     * Room grid adapter over the shared mRoomList. getItem and getItemId are placeholders because
     * the click handler works from positions directly.
     */
    private class RoomAdapter extends BaseAdapter {

        private List<BLRoomInfo> mRoomDataList = null;

        private Context context;

        public RoomAdapter(Context context, List<BLRoomInfo> roomList) {
            this.context = context;
            this.mRoomDataList = roomList;
        }

        @Override
        public int getCount() {
            // The extra cell at the end is the "add room" entry.
            return (mRoomDataList.size() + 1);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                // Cells are inflated without a parent and reused through the ViewHolder stored as
                // the view's tag.
                convertView = LayoutInflater.from(context).inflate(R.layout.add_module_comm_room_item_layout, null);
                viewHolder.textLayout = (LinearLayout) convertView.findViewById(R.id.text_layout);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.text_view);
                viewHolder.textImg = (ImageView) convertView.findViewById(R.id.text_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (position < mRoomDataList.size()) {
                viewHolder.textImg.setVisibility(View.GONE);
                viewHolder.textView.setVisibility(View.VISIBLE);
                // A room cell is highlighted yellow only when its id matches the selected room's
                // id. All other room cells are drawn gray.
                if (mChooseRoom != null && mRoomDataList.get(position).getRoomId().equals(mChooseRoom.getRoomId())) {
                    viewHolder.textLayout.setBackgroundResource(R.drawable.border_rect_yellow);
                    viewHolder.textView.setTextColor(context.getResources().getColor(R.color.bl_yellow_color));
                } else {
                    viewHolder.textLayout.setBackgroundResource(R.drawable.border_rect_gray);
                    viewHolder.textView.setTextColor(context.getResources().getColor(R.color.gray));
                }
                viewHolder.textView.setText(mRoomDataList.get(position).getName());
            } else {
                // The trailing cell shows only the image and a gray border.
                viewHolder.textLayout.setBackgroundResource(R.drawable.border_rect_gray);
                viewHolder.textView.setVisibility(View.GONE);
                viewHolder.textImg.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class ViewHolder {
            private LinearLayout textLayout;
            private ImageView textImg;
            private TextView textView;
        }
    }

    private ProductInfoResult getProductInfo(String pid) {
        // The path is the product info directory joined with the pid and the current language
        // suffix. The file's JSON is parsed with fastjson into a ProductInfoResult.
        String result = BLFileUtils.getStringByFile(BLStorageUtils.PRODUCT_INFO_PATH + File.separator + pid + BLCommonUtils.getLanguage());
        return JSON.parseObject(result, ProductInfoResult.class);
    }
}
