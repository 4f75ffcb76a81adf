/*
 * Lets the user name a new sub-module for an RM device, pick a room for it and save it. onCreate
 * reads the module and device details from the intent and loads the family's rooms into a grid
 * whose last tile opens room creation. Each name edit or room change reruns a duplicate-name
 * check, and the visibility of its hint decides whether saving may go ahead. Saving takes one of
 * two presenter paths depending on module type. On success, both paths store the relation data,
 * report the new sub-device and open a control screen chosen by type.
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
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMCloudAcControlActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMCurtainActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMCustomAcActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMLampActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMStbActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMTvActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmCustomActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmCustomPanelActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmModuleListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RoomNameEditActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.BaseModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.RmStbOrTvModuleCreatePresenter;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen state lives in the fields below and is shared between the UI listeners and the presenter
 * callbacks, which read the selected room, device and extend data whenever they are invoked.
 */
public class AddRmSubModuleActivity extends TitleActivity {

    /**
     * Built in onCreate from the home page's family info and used only by the createModule path.
     */
    private BLModulePresenter  mBLModulePresenter;

    private GridView           mLocationListView;
    private ImageView          mInfoImgView;
    private TextView           mIntoTypeView;
    private EditText           mNameInputView;
    private ImageView          mNameClearView;
    private TextView           mDoneBtnView;
    private BLFamilyInfo       mBlFamilyInfo;

    private RoomAdapter        mRoomAdapter;
    /**
     * The same list instance is handed to RoomAdapter, so queryFamilyRoomData clears and refills
     * it in place and only needs notifyDataSetChanged to redraw.
     */
    private List<BLRoomInfo>   mRoomList       = new ArrayList<BLRoomInfo>();

    private BLDeviceInfo       mDeviceInfo;
    /**
     * Stays null until initData finds the device's room or queryFamilyRoomData falls back to the
     * first room; checkInput refuses to save while it is null.
     */
    private BLRoomInfo         mChooseRoom;
    /**
     * JSON text from the intent, parsed into ModuleRelationInfo by both save paths and also passed
     * unparsed to the presenters.
     */
    private String             mExtendData;
    /**
     * Its visibility doubles as state: checkInput treats a visible hint as a duplicate name and
     * blocks the save.
     */
    private TextView           mTVDuplicateNameHint;
    private String             mIconPath;
    private String             mDefalutName;
    private String             mContent;
    /**
     * Defaults to 3 when the extra is absent; it picks the save path in saveModule, and the
     * created model's type later picks the target screen.
     */
    private int                mModuleType;
    private RmTvCodeInfoResult mTvCodeInfoResult;
    /**
     * Room id returned by RoomNameEditActivity; queryFamilyRoomData consumes it once and then
     * resets it to null.
     */
    private String             mNewCreatRoomId;
    /**
     * True while no creation is running; saveModule clears it and only createFail sets it back, so
     * extra taps during a pending creation do nothing.
     */
    private boolean            mIsCreateModuleFinish    = true;
    /**
     * Only matters for RM_NEW_STB with parsable extend data, where it adds channel buttons to the
     * button list.
     */
    private boolean            mIsNeedQueryChannelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.str_devices_add_sucess_title);
        setBackWhiteVisible();
        setContentView(R.layout.add_module_comm_layout);
        mBLModulePresenter = new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper());
        // Must run before initView, because it creates mRoomAdapter, which initView attaches to
        // the grid.
        initData();
        findView();
        initView();
        setListener();
        // Runs after the adapter is attached so the refreshed list is drawn, and may select the
        // first room when the device has no room.
        queryFamilyRoomData();
        // The text watcher is registered after the name is prefilled, so it never sees the default
        // name; this explicit call checks that name once.
        if (mChooseRoom != null) checkRoomSameName();
    }

    private void initData() {
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mTvCodeInfoResult = (RmTvCodeInfoResult) getIntent().getSerializableExtra("INTENT_OBJECT");
        mExtendData = getIntent().getStringExtra("INTENT_EXTEND");
        mContent = getIntent().getStringExtra("INTENT_CONTENT");
        mDefalutName = getIntent().getStringExtra("INTENT_NAME");
        mIconPath = getIntent().getStringExtra("INTENT_ICON");
        // 3 is the fallback type when the caller sends none.
        mModuleType = getIntent().getIntExtra("INTENT_TYPE", 3);
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mIsNeedQueryChannelList = getIntent().getBooleanExtra("INTENT_VALUE", false);

        mRoomAdapter = new RoomAdapter(this, mRoomList);
        // On first creation mChooseRoom is always null here, so the room the device already
        // belongs to becomes the default selection; if the query fails the selection stays null
        // and queryFamilyRoomData picks the first room instead.
        if (mChooseRoom == null && mDeviceInfo != null) {
            try {
                mChooseRoom = new FamilyDeviceRelationDao(getHelper()).queryDeviceRoom(mDeviceInfo.getDid());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void findView() {
        mInfoImgView = (ImageView) findViewById(R.id.info_img);
        mIntoTypeView = (TextView) findViewById(R.id.info_type);

        mNameInputView = (EditText) findViewById(R.id.name_input);
        mNameClearView = (ImageView) findViewById(R.id.name_clear);

        mDoneBtnView = (TextView) findViewById(R.id.done_btn);
        mLocationListView = (GridView) findViewById(R.id.location_list);
        mTVDuplicateNameHint = (TextView) findViewById(R.id.tv_duplicate_name_hint);
    }

    private void initView() {
        // The same icon path is later stored as the module icon on save.
        BLImageLoaderUtils.getInstence(this).displayImage(mIconPath, mInfoImgView, null);
        mIntoTypeView.setText(mDefalutName);
        // The default name is both the type label and the editable starting name.
        mNameInputView.setText(mDefalutName);
        // Set by hand because the watcher that normally toggles this button does not exist yet.
        mNameClearView.setVisibility(View.VISIBLE);

        mLocationListView.setAdapter(mRoomAdapter);
    }

    private void setListener() {
        mNameInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // An empty field hides the clear button; any text shows it.
                if (s.length() == 0) {
                    mNameClearView.setVisibility(View.INVISIBLE);
                } else {
                    mNameClearView.setVisibility(View.VISIBLE);
                }
                // Every edit rechecks duplicates, so the hint follows the typed name.
                checkRoomSameName();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        mNameClearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the watcher, which hides this button and reruns the
                // duplicate check.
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
                // the item after the last room opens room creation
                if (position == mRoomList.size()) {
                    // Request code 5 is the one handled in onActivityResult; INTENT_POSITION
                    // passes the current room count, which is also the index of the add tile.
                    Intent intent = new Intent();
                    intent.setClass(AddRmSubModuleActivity.this, RoomNameEditActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    intent.putExtra("INTENT_TYPE", 1);
                    intent.putExtra("INTENT_POSITION", mRoomList.size());
                    startActivityForResult(intent, 5);
                } else {
                    // Picking a room redraws the grid to move the highlight, then rechecks the
                    // name against that room's modules.
                    mChooseRoom = mRoomList.get(position);
                    mRoomAdapter.notifyDataSetChanged();
                    checkRoomSameName();
                }
            }
        });
    }

    /**
     * Reloads every room of the current family and picks the selection in this order: a newly
     * created room if its id is found, else the existing selection, else the first room. Nothing
     * happens when no family info is set.
     */
    private void queryFamilyRoomData() {
        if (mBlFamilyInfo != null) {
            try {
                FamilyRoomRelationDao dao = new FamilyRoomRelationDao(getHelper());
                mRoomList.clear();
                mRoomList.addAll(dao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
                mRoomAdapter.notifyDataSetChanged();
                // After room creation returns an id, the matching room replaces any earlier
                // choice; the id is then cleared so later reloads do not reselect it.
                if (!TextUtils.isEmpty(mNewCreatRoomId)) {
                    for (BLRoomInfo info : mRoomList) {
                        if (info.getRoomId().equals(mNewCreatRoomId)) {
                            mChooseRoom = info;
                        }
                    }
                    mNewCreatRoomId = null;
                }
                // An empty room list leaves the selection null, which makes checkInput show the
                // choose-room toast.
                if (mChooseRoom == null && !mRoomList.isEmpty()) {
                    mChooseRoom = mRoomList.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveModule() {
        // The name is trimmed before validation and saving.
        String name = mNameInputView.getText().toString().trim();
        // The flag check drops taps while a creation is still in progress.
        if (checkInput(name) && mIsCreateModuleFinish) {
            mIsCreateModuleFinish = false;
            // These five types build their button list through RmStbOrTvModuleCreatePresenter;
            // every other type, including RM_AC, goes through createModule.
            if (mModuleType == BLModuleType.RM_NEW_TV
                    || mModuleType == BLModuleType.RM_NEW_STB
                    || mModuleType == BLModuleType.RM_LAMP
                    || mModuleType == BLModuleType.RM_CUSTONM_PANEL_TYPE
                    || mModuleType == BLModuleType.RM_CUSTOM_AC) {
                saveTVStbModule(name);
            } else {
                createModule(name);
            }
        }
    }

    /**
     * Builds a BaseModuleInfo from the name, icon, type and extend data and hands it to the
     * presenter along with callbacks that supply the device id, the room and the buttons.
     * createSuccess records relation data only when btnList has already parsed it into the shared
     * field.
     */
    private void saveTVStbModule(String name) {
        final RmStbOrTvModuleCreatePresenter modulePresenter = new RmStbOrTvModuleCreatePresenter(this, getHelper());
        BaseModuleInfo baseMoudleInfo = new BaseModuleInfo();
        baseMoudleInfo.setName(name);
        baseMoudleInfo.setIcon(mIconPath);
        baseMoudleInfo.setModuletype(mModuleType);
        baseMoudleInfo.setExtend(mExtendData);

        modulePresenter.createModule(null, baseMoudleInfo, new RmStbOrTvModuleCreatePresenter.CreateRMModuleInterfacer() {
            // Shared between btnList, which fills it, and createSuccess, which reads it.
            private ModuleRelationInfo moduleRelationInfo;

            @Override
            public String rmDid() {
                return mDeviceInfo.getDid();
            }

            @Override
            public BLRoomInfo selectRoom() {
                return mChooseRoom;
            }

            @Override
            public List<BLRmButtonInfo> btnList() {
                List<BLRmButtonInfo> btnList;
                // Without code info the list starts empty, but channel buttons can still be
                // appended.
                if (mTvCodeInfoResult == null) {
                    btnList = new ArrayList<BLRmButtonInfo>();
                } else {
                    btnList = modulePresenter.cloueIrCodeTOBtnInfo(mTvCodeInfoResult.getFunctionList());
                }

                if (mExtendData != null) {
                    moduleRelationInfo = JSON.parseObject(mExtendData, ModuleRelationInfo.class);
                }
                // Channel buttons are added only for a new set-top box with parsed relation data
                // and the query flag set; a null result adds nothing.
                if (mModuleType == BLModuleType.RM_NEW_STB && moduleRelationInfo != null && mIsNeedQueryChannelList) {
                    List<BLRmButtonInfo> chanelList = modulePresenter.queryChanelList(moduleRelationInfo.getCityid(), moduleRelationInfo.getProviderid());
                    if (chanelList != null) {
                        btnList.addAll(chanelList);
                    }
                }
                return btnList;
            }

            @Override
            public void createSuccess(BLModuleInfo model) {
                if (moduleRelationInfo != null) {
                    moduleRelationInfo.setModuleId(model.getModuleId());
                    saveRelationToDB(moduleRelationInfo);
                    // A custom panel uses the pid stored in its relation data; other types derive
                    // the pid from the module type.
                    String pid = model.getType() == BLModuleType.RM_CUSTONM_PANEL_TYPE ? moduleRelationInfo.getPid() : BLCommonUtils.rmModuleType2Pid(model.getType());
                    BLAppDataUploadUtils.RMDevice.onSubDevAdd(pid, mDeviceInfo.getDid(), moduleRelationInfo);
                }
                // Navigation happens whether or not relation data existed.
                toActivity(model);
            }

            @Override
            public void createFail() {
                // Re-enables the Done button so the user can retry.
                mIsCreateModuleFinish = true;
            }
        });
    }

    /**
     * Creates the module through mBLModulePresenter; for RM_AC the relation data parsed in
     * moduleContet is saved and reported in createSuccess.
     */
    private void createModule(final String name) {
        mBLModulePresenter.createRmSubModule(name, mIconPath, mModuleType, mExtendData, new BLModuleModel.CreateModuleInterfacer() {
            private ModuleRelationInfo relationInfo = null;

            @Override
            public BLDNADevice deviceInfo() {
                return mDeviceInfo.cloneBLDNADevice();
            }

            @Override
            public BLRoomInfo selectRoom() {
                return mChooseRoom;
            }

            @Override
            public void moduleContet(List<ModuleInfo.ModuleContent> listContent) {
                // Only RM_AC with non-empty extend data parses the relation and fetches its code
                // file; other types ignore the content list.
                if (mModuleType == BLModuleType.RM_AC) {
                    if (!TextUtils.isEmpty(mExtendData)) {
                        relationInfo = JSON.parseObject(mExtendData, ModuleRelationInfo.class);
                        // Skips the download when the code file already exists locally.
                        dowlanLoadAcIrCode(relationInfo.getCodeUrl());
                    }
                }
            }

            @Override
            public void updateFamilyInfo() {
            }

            @Override
            public void createSuccess(BLModuleInfo model) {
                // relationInfo is set only by moduleContet, so non-AC modules skip storing and
                // reporting.
                if (mModuleType == BLModuleType.RM_AC && relationInfo != null) {
                    relationInfo.setModuleId(model.getModuleId());
                    saveRelationToDB(relationInfo);
                    BLAppDataUploadUtils.RMDevice.onSubDevAdd(BLCommonUtils.rmModuleType2Pid(model.getType()), mDeviceInfo.getDid(), relationInfo);
                }
                toActivity(model);
            }

            @Override
            public void createFail() {
                // Re-enables the Done button so the user can retry.
                mIsCreateModuleFinish = true;
            }

        });
    }

    /**
     * Chooses the control screen from the created model's type. Lamp, curtain, custom AC, AC and
     * common modules receive the device's room as stored in the database, while a custom panel and
     * the fallback home screen receive the room picked here. A SQLException skips startActivity,
     * but cleanup and back() still run.
     */
    private void toActivity(BLModuleInfo model) {
        try {
            Intent intent = new Intent();
            intent.putExtra("INTENT_MODEL", model);
            if (model.getType() == BLModuleType.RM_TV || model.getType() == BLModuleType.RM_NEW_TV) {
                intent.setClass(AddRmSubModuleActivity.this, RMTvActivity.class);
            } else if (model.getType() == BLModuleType.RM_TOPBOX || model.getType() == BLModuleType.RM_NEW_STB) {
                intent.setClass(AddRmSubModuleActivity.this, RMStbActivity.class);
            } else if (model.getType() == BLModuleType.RM_LAMP || model.getType() == BLModuleType.RM_LAMP_RADIO) {
                BLRoomInfo roomInfo = new FamilyDeviceRelationDao(getHelper()).queryDeviceRoom(mDeviceInfo.getDid());
                intent.putExtra("INTENT_ROOM", roomInfo);
                intent.setClass(AddRmSubModuleActivity.this, RMLampActivity.class);
            } else if (model.getType() == BLModuleType.RM_CURTAIN || model.getType() == BLModuleType.RM_CURTAIN_RADIO) {
                BLRoomInfo roomInfo = new FamilyDeviceRelationDao(getHelper()).queryDeviceRoom(mDeviceInfo.getDid());
                intent.putExtra("INTENT_ROOM", roomInfo);
                intent.setClass(AddRmSubModuleActivity.this, RMCurtainActivity.class);
            } else if (model.getType() == BLModuleType.RM_CUSTONM_PANEL_TYPE) {
                // A custom panel also needs the default name and the device to build its panel.
                intent.putExtra("INTENT_ROOM", mChooseRoom);
                intent.putExtra("INTENT_NAME", mDefalutName);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.setClass(AddRmSubModuleActivity.this, RmCustomPanelActivity.class);
            } else if (model.getType() == BLModuleType.RM_CUSTOM_AC) {
                BLRoomInfo roomInfo = new FamilyDeviceRelationDao(getHelper()).queryDeviceRoom(mDeviceInfo.getDid());
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_ROOM", roomInfo);
                intent.setClass(AddRmSubModuleActivity.this, RMCustomAcActivity.class);
            } else if (model.getType() == BLModuleType.RM_AC) {
                BLRoomInfo roomInfo = new FamilyDeviceRelationDao(getHelper()).queryDeviceRoom(mDeviceInfo.getDid());
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_ROOM", roomInfo);
                intent.setClass(AddRmSubModuleActivity.this, RMCloudAcControlActivity.class);
            } else if (model.getType() == BLModuleType.RM_COMMON) {
                BLRoomInfo roomInfo = new FamilyDeviceRelationDao(getHelper()).queryDeviceRoom(mDeviceInfo.getDid());
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_ROOM", roomInfo);
                intent.setClass(AddRmSubModuleActivity.this, RmCustomActivity.class);
            } else {
                // Types with no dedicated screen return to the home page with the chosen room.
                intent.putExtra("INTENT_ROOM", mChooseRoom);
                intent.setClass(AddRmSubModuleActivity.this, HomePageActivity.class);
            }
            startActivity(intent);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Finishes the stacked screens before leaving, so only the home page and the module list
        // stay behind the new screen.
        cleanActivityList();
        back();
    }

    /**
     * Linear scan that returns true at the first button whose function equals the given one; an
     * empty list gives false, and the function argument must not be null.
     */
    private boolean isExitFunction(String function, List<BLRmButtonInfo> buttonInfos) {
        for (BLRmButtonInfo buttonInfo : buttonInfos) {
            if (function.equals(buttonInfo.getFunction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finishes every tracked activity except instances of HomePageActivity and
     * RmModuleListActivity.
     */
    private void cleanActivityList() {
        for (Activity activity : mApplication.mActivityList) {
            if (!(activity instanceof HomePageActivity) && !(activity instanceof RmModuleListActivity)) {
                activity.finish();
            }
        }
    }

    /**
     * The local path is CONCODE_PATH plus the file name taken from the URL; the download runs only
     * when that file is missing, so a cached code file is reused.
     */
    private void dowlanLoadAcIrCode(String url) {
        String filename = BLFileUtils.getFileNameByUrlNew(url);
        File codefile = new File(BLStorageUtils.CONCODE_PATH + File.separator + filename);
        if (!codefile.exists()) {
            BLCloudAcPrensenter.init(AddRmSubModuleActivity.this, url).downLoadIrCodeSyn();
        }
    }

    /**
     * createOrUpdate writes a relation with an existing key as an update rather than a second row;
     * failures are only logged, and creation still counts as a success.
     */
    private void saveRelationToDB(ModuleRelationInfo relationInfo) {
        try {
            new ModuleRelationInfoDao(getHelper()).createOrUpdate(relationInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order: empty name, then no room, then duplicate. The first two show a toast;
     * the duplicate case returns false silently because the visible hint is already the feedback.
     */
    private boolean checkInput(String name) {
        if (name.equals("")) {
            Toast.makeText(this, R.string.err_null_name, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mChooseRoom == null) {
            Toast.makeText(this, R.string.str_appliances_choose_room_please, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (mTVDuplicateNameHint.getVisibility() == View.VISIBLE) return false;
        return true;
    }

    /**
     * Loads the family's modules in the chosen room and compares each name with the raw field text
     * using exact, case-sensitive equals. For example, if a module named TV exists in that room,
     * typing TV shows the hint and TV2 hides it. A null room leaves the hint as it was.
     */
    private void checkRoomSameName() {
        if (mChooseRoom == null) return;
        try {
            List<BLModuleInfo> moduleInfoList = new BLModuleInfoDao(getHelper()).queryModuleListByFamilyId(mBlFamilyInfo.getFamilyId(), mChooseRoom.getRoomId());
            for (BLModuleInfo info : moduleInfoList) {
                if (info.getName().equals(mNameInputView.getText().toString())) {
                    mTVDuplicateNameHint.setVisibility(View.VISIBLE);
                    return;
                }
            }
            mTVDuplicateNameHint.setVisibility(View.INVISIBLE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports one more cell than there are rooms, and the extra last cell is the add-room tile.
     * With 3 rooms there are 4 cells and position 3 is the tile, matching the position ==
     * mRoomList.size() test in the click listener.
     */
    private class RoomAdapter extends BaseAdapter {
        private Context          context;
        private List<BLRoomInfo> mRoomDataList;

        public RoomAdapter(Context context, List<BLRoomInfo> roomList) {
            this.context = context;
            this.mRoomDataList = roomList;
        }

        @Override
        public int getCount() {
            return mRoomDataList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The click listener indexes mRoomList directly, so this and getItemId return
            // placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflated views are reused through the ViewHolder stored as the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.add_module_comm_room_item_layout, null);

                holder.textLayout = (LinearLayout) convertView.findViewById(R.id.text_layout);
                holder.textView = (TextView) convertView.findViewById(R.id.text_view);
                holder.textImg = (ImageView) convertView.findViewById(R.id.text_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Both branches set the visibility of the image and text, so a recycled add tile
            // correctly turns back into a room cell and vice versa.
            if (position < mRoomDataList.size()) {
                holder.textImg.setVisibility(View.GONE);
                holder.textView.setVisibility(View.VISIBLE);
                // The selected room is matched by room id, not by object identity, so the
                // highlight survives a reload that creates new room objects.
                if (mChooseRoom != null && mRoomDataList.get(position).getRoomId().equals(mChooseRoom.getRoomId())) {
                    holder.textLayout.setBackgroundResource(R.drawable.border_rect_yellow);
                    holder.textView.setTextColor(context.getResources().getColor(R.color.bl_yellow_color));
                } else {
                    holder.textLayout.setBackgroundResource(R.drawable.border_rect_gray);
                    holder.textView.setTextColor(context.getResources().getColor(R.color.gray));
                }
                holder.textView.setText(mRoomDataList.get(position).getName());
            } else {
                holder.textLayout.setBackgroundResource(R.drawable.border_rect_gray);
                holder.textView.setVisibility(View.GONE);
                holder.textImg.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        private class ViewHolder {
            private LinearLayout textLayout;
            private TextView     textView;
            private ImageView    textImg;
        }
    }

    /**
     * Acts only on RESULT_OK for request 5: it reloads the rooms, selects the new one and rechecks
     * the name against it. A cancelled room creation leaves the selection unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case 5:
                    // The id of the new room, which queryFamilyRoomData uses to select it.
                    mNewCreatRoomId = data.getStringExtra("INTENT_ID");
                    queryFamilyRoomData();
                    checkRoomSameName();
                    break;

                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
