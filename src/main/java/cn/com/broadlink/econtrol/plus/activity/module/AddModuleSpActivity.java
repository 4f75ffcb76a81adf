/*
 * Adds a smart plug device to the current family as a module: the user edits the module name,
 * picks a room and can pick an icon, then saves. onCreate reads the intent extras, looks up the
 * family, and wires the views and listeners in order. onResume rebuilds the room list and the
 * current selection. onActivityResult records a newly created room id or a picked icon path for
 * the next resume or save. SaveTask posts an encrypted create-module request on a background
 * thread, and on success replaces the device's local module rows, registers the device in the
 * chosen room, and opens the home page.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.family.CloudRoomListActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.ImageLibCmd;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RoomNameEditActivity;
import cn.com.broadlink.econtrol.plus.activity.sp.SpMainActivity;
import cn.com.broadlink.econtrol.plus.adapter.RoomSelectAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLActionsInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleStatusInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLActionsInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ApplianceActionInfo;
import cn.com.broadlink.econtrol.plus.http.data.ApplianceInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleResult;
import cn.com.broadlink.econtrol.plus.http.data.DeviceInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.FloatGuideView;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddModuleSpActivity extends TitleActivity {

    /**
     * Request code for the image library screen; the room list screen uses the literal 5, and the
     * two must differ so onActivityResult can tell the results apart.
     */
    private static final int        EDIT_ICON = 4;

    /**
     * Queried from the family manager using the id of HomePageActivity's family.
     * queryFamilyRoomData does nothing when this is null.
     */
    private BLFamilyInfo            mBlFamilyInfo;

    /**
     * Room passed in the intent. It becomes the selection only when a room with the same id is
     * still in the family's room list.
     */
    private BLRoomInfo              mRoomInfo;

    private ListView                mRoomGirdView;

    /**
     * The adapter is built with this same list instance, and queryFamilyRoomData clears and
     * refills it in place rather than replacing it.
     */
    private List<BLRoomInfo>        mMyRoomList          = new ArrayList<BLRoomInfo>();

    /**
     * Only whether this is empty matters: a non-empty id makes the next room query select the last
     * room in the list, and the id itself is never compared.
     */
    private String                  mNewCreatRoomId;

    /**
     * Null means no room is selected, and check then blocks saving.
     */
    private BLRoomInfo              mChooseRoom          = null;

    private InputTextView           mModuleNameView;

    private LinearLayout            mIconContent;

    private RelativeLayout          mIconLayout;

    private ImageView               mIconImage;

    private TextView                mIconText;

    private RoomSelectAdapter       mMyRoomAdapter;

    /**
     * Icon path picked in the image library; null means the appliance's default icon is used, both
     * in the server request and in the local module row.
     */
    private String                  mIconPath;

    private View.OnClickListener    mIconListener;

    private BLImageLoaderUtils      mBlImageLoaderUtils;

    /**
     * Set on the first layout that finds a row, so the guide is shown at most once per activity
     * instance.
     */
    private View                    mGuidViewTarget;

    private BLDNADevice mDeviceInfo;

    private ApplianceInfo mApplianceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.module_common_add_layout);

        setBackWhiteVisible();

        // The appliance template supplies the default name, icon, actions and open/close icons
        // used when saving.
        mApplianceInfo = (ApplianceInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        mDeviceInfo = getIntent().getParcelableExtra("INTENT_DEVICE");
        // Looked up again by id rather than taking the home page object, so the version stored
        // after saving goes through the family manager's copy.
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(HomePageActivity.mBlFamilyInfo.getFamilyId());
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");

        mIconPath = null;
        mGuidViewTarget = null;
        // Created before findView and init, because init attaches it to the list view.
        mMyRoomAdapter = new RoomSelectAdapter(AddModuleSpActivity.this, mBlFamilyInfo, mMyRoomList);
        // Order matters: setListener and init dereference the views that findView looks up.
        findView();
        setListener();
        init();
        initModuleIconView();

    }

    private void findView() {
        mModuleNameView = (InputTextView) findViewById(R.id.module_name_view);
        mRoomGirdView = (ListView) findViewById(R.id.room_listview);
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);
        mIconText = (TextView) findViewById(R.id.module_icon_content_str);
        // The icon picker row is hidden, though setListener still attaches click handlers to its
        // children.
        mIconContent.setVisibility(View.GONE);
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
    }

    private void setListener() {
        mRoomGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row after the last room opens the room list to add a new room
                if (position == mMyRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(AddModuleSpActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    // Request code 5 is matched in onActivityResult; the new room becomes selected
                    // in onResume, which runs after the result is delivered.
                    startActivityForResult(intent, 5);

                } else {
                    // Position indexes mMyRoomList directly; the adapter highlights the selection
                    // by room id.
                    mChooseRoom = mMyRoomList.get(position);
                    mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
                }
            }
        });

        // Saving starts only when check passes, so SaveTask can rely on a non-empty name and a
        // non-null mChooseRoom.
        setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String name = mModuleNameView.getTextString();
                if (check(name)) {
                    SaveTask task = new SaveTask();
                    // The name read at click time is passed as params[0]; createMode later reads
                    // the text field again for the local row.
                    task.execute(new String[] { name });
                }
            }
        });

        mIconListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                updateTypeBean.setUpdateCmd(ImageLibCmd.UPDATE_CMD_DEVICE);
                // The image library request is keyed by the device's did, with id type -1.
                updateTypeBean.setId(mDeviceInfo.getDid());
                updateTypeBean.setIdType(String.valueOf(-1));
                Intent mainImgIntent = new Intent(AddModuleSpActivity.this, ImageLibMainActivity.class);
                mainImgIntent.putExtra("imagelib_update_cmd", updateTypeBean);
                startActivityForResult(mainImgIntent, EDIT_ICON);
            }
        };

        mIconLayout.setOnClickListener(mIconListener);
        mIconImage.setOnClickListener(mIconListener);
        mIconText.setOnClickListener(mIconListener);
        // Fires on every layout pass; the null check on mGuidViewTarget limits the guide to one
        // showing.
        mRoomGirdView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                if (mGuidViewTarget == null) {
                    // On the first layout the first visible position is 0, so this is the first
                    // room row. If the list has no rows yet the child is null, the field stays
                    // null, and the check passes again on a later layout.
                    mGuidViewTarget = mRoomGirdView.getChildAt(mRoomGirdView.getFirstVisiblePosition());
                    showGuideView("GUIDE_CONFIG_COMMON", mGuidViewTarget, true, 0,
                            getResources().getString(R.string.str_config_common_guid), 0,
                            new FloatGuideView.OnFloatViewClickListener() {

                                // Both guide callbacks are empty, so taps on the guide only
                                // dismiss whatever the guide view itself closes.
                                @Override
                                public void onFloatShadowClick() {
                                }

                                @Override
                                public void onClick() {
                                }
                            });
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the id's presence is used later; it is read by onResume and queryFamilyRoomData.
        if (resultCode == RESULT_OK && requestCode == 5) {
            mNewCreatRoomId = data.getStringExtra("INTENT_ID");
        }
        if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
            // Stored for saving only; the preview image keeps the default icon set in
            // initModuleIconView.
            mIconPath = data.getStringExtra("INTENT_PHONE");
        }
    }

    /**
     * Checks run in order, so an empty name is reported even when no room is chosen. For example,
     * name "" with no room shows only the enter-name toast and returns false.
     */
    private boolean check(String name) {
        if (TextUtils.isEmpty(name)) {
            BLCommonUtils.toastShow(AddModuleSpActivity.this, R.string.str_settings_enter_place_name);
            return false;
        } else if (mChooseRoom == null) {
            BLCommonUtils.toastShow(AddModuleSpActivity.this, R.string.str_appliances_choose_room_please);
            return false;
        } else {
            return true;
        }
    }

    private void init() {
        // Both the title and the editable name start as the appliance template's name.
        setTitle(mApplianceInfo.getName());
        mModuleNameView.getEditText().setTextColor(getResources().getColor(R.color.black));
        mModuleNameView.getEditText().setText(mApplianceInfo.getName());
        // The rename screen is started without a result; the rename shows up because onResume
        // reloads rooms from the database on return.
        mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {
            @Override
            public void click(BLRoomInfo roomInfo) {
                Intent intent = new Intent();
                intent.setClass(AddModuleSpActivity.this, RoomNameEditActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_ROOM", roomInfo);
                startActivity(intent);
            }
        });
        mRoomGirdView.setAdapter(mMyRoomAdapter);
        // Caps module names at 50 characters.
        mModuleNameView.setMaxLength(50);
    }

    private void initModuleIconView() {
        mIconImage.setImageResource(R.drawable.default_module_icon);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The selection is rebuilt on every resume. The order is: a newly created room first,
        // then a room picked by hand if it is still in the family, then the room passed in the
        // intent if it is still in the family, then the first room.
        String lastRoomId = (mChooseRoom != null && TextUtils.isEmpty(mNewCreatRoomId)) ? mChooseRoom.getRoomId() : null;
        // Cleared so that queryFamilyRoomData applies its defaults; the loop below then restores
        // the previous choice by id if it still exists.
        mChooseRoom = null;
        queryFamilyRoomData();
        for (BLRoomInfo roomInfo : mMyRoomList) {
            if (roomInfo.getRoomId().equals(lastRoomId)) {
                mChooseRoom = roomInfo;
                break;
            }
        }
        // The adapter is refreshed with the final selection id, or null when the family has no
        // rooms.
        mMyRoomAdapter.notifyDataSetChanged((mChooseRoom != null) ? mChooseRoom.getRoomId() : null);
    }

    private void queryFamilyRoomData() {
        if (mBlFamilyInfo != null) {
            try {
                FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
                mMyRoomList.clear();
                // Rooms are read fresh from the database each time, so rooms added or renamed on
                // other screens appear here.
                mMyRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
                // A pending new room id causes the last room in the list to be chosen: the room list
                // adds the new room after the family's highest order. The id is cleared right away so
                // that later resumes keep the room chosen then.
                if (!TextUtils.isEmpty(mNewCreatRoomId) && !mMyRoomList.isEmpty()) {
                    mNewCreatRoomId = null;
                    mChooseRoom = mMyRoomList.get(mMyRoomList.size() - 1);
                    mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
                } else {
                    if (mRoomInfo != null) {
                        for (int i = 0; i < mMyRoomList.size(); i++) {
                            if (mMyRoomList.get(i).getRoomId().equals(mRoomInfo.getRoomId())) {
                                // The intent's object is kept rather than the list element; the
                                // adapter matches the selection by id, so either highlights the
                                // same row.
                                mChooseRoom = mRoomInfo;
                                break;
                            }
                        }
                    }
                }

                // Last fallback; with an empty room list mChooseRoom stays null and check will
                // block saving.
                if ((mChooseRoom == null) && !mMyRoomList.isEmpty()) {
                    mChooseRoom = mMyRoomList.get(0);
                }
            } catch (SQLException e) {
                // On a database error the failure is only logged, and the list and selection keep
                // whatever state they reached before the throw.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs when the post accesser reports success. It re-reads rooms through queryFamilyRoomData,
     * whose rules may change mChooseRoom, then swaps mChooseRoom for the fresh list element with
     * the same id, or null if that room is gone.
     */
    private void updateFamilyInfo() {
        queryFamilyRoomData();

        String roomId = null;
        if (mChooseRoom != null) {
            roomId = mChooseRoom.getRoomId();
            mChooseRoom = null;
            for (BLRoomInfo roomInfo : mMyRoomList) {
                if (roomInfo.getRoomId().equals(roomId)) {
                    mChooseRoom = roomInfo;
                    break;
                }
            }
        }

        mMyRoomAdapter.notifyDataSetChanged((mChooseRoom != null) ? mChooseRoom.getRoomId() : null);
    }

    /**
     * Removes the device's existing room relation and the module rows tied to its did, so that
     * createMode leaves a single module for the device.
     */
    private void deleteDeviceRelation(){
        try{
            FamilyDeviceRelationDao deviceRelationDao = new FamilyDeviceRelationDao(getHelper());
            deviceRelationDao.deleteRoomDeviceRelationByDeviceId(mDeviceInfo.getDid());

            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
            blModuleInfoDao.deleteModuleByDeviceId(mDeviceInfo.getDid(), null);
            blModuleInfoDao.deleteDevRelationModule(mDeviceInfo.getDid(), null);
        }catch(SQLException e){
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the server request locally under the server's module id: one module row, one action
     * row per appliance action, and two status rows.
     */
    private void createMode(CreateModuleResult createModuleResult){
        try {
            BLModuleInfo blModuleInfo = new BLModuleInfo();
            blModuleInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
            // Same icon rule as the request: the picked path, otherwise the appliance icon.
            blModuleInfo.setIconPath(mIconPath != null ? mIconPath : mApplianceInfo.getIcon());
            blModuleInfo.setDid(mDeviceInfo.getDid());
            blModuleInfo.setModuleId(createModuleResult.getModuleid());
            blModuleInfo.setName(mModuleNameView.getTextString());
            blModuleInfo.setRoomId(mChooseRoom.getRoomId());
            blModuleInfo.setType(BLModuleType.SP);
            // Matches followdev 1 sent in the request.
            blModuleInfo.setFollowDev(1);
            new BLModuleInfoDao(getHelper()).createOrUpdate(blModuleInfo);

            BLActionsInfoDao blActionsInfoDao = new BLActionsInfoDao(getHelper());
            BLActionsInfo blActionsInfo = null;
            for (ApplianceActionInfo act : mApplianceInfo.getActions()){
                blActionsInfo = new BLActionsInfo();
                blActionsInfo.setActionName(act.getName());
                blActionsInfo.setActionType(act.getType());
                blActionsInfo.setIconPath(act.getHighlighticon());
                blActionsInfo.setModuleId(createModuleResult.getModuleid());
                blActionsInfo.setOrderIndex(act.getOrder());
                // createIfNotExists does not overwrite an existing matching row.
                blActionsInfoDao.createIfNotExists(blActionsInfo);
            }

            // Status value 1 maps to the open icon and 0 to the close icon.
            BLModuleStatusInfo openStatus = new BLModuleStatusInfo();
            openStatus.setModuleId(createModuleResult.getModuleid());
            openStatus.setIconPath(mApplianceInfo.getOpenicon());
            openStatus.setValue(1);
            BLModuleStatusInfo closeStatus = new BLModuleStatusInfo();
            closeStatus.setModuleId(createModuleResult.getModuleid());
            closeStatus.setIconPath(mApplianceInfo.getCloseicon());
            closeStatus.setValue(0);

            BLModuleStatusInfoDao blModuleStatusInfoDao = new BLModuleStatusInfoDao(getHelper());
            blModuleStatusInfoDao.createOrUpdate(openStatus);
            blModuleStatusInfoDao.createOrUpdate(closeStatus);
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    private void createDevice(){
        // Relies on mChooseRoom being non-null, which check ensures before SaveTask starts.
        mApplication.mBLDeviceManager.insterDevice(mDeviceInfo, mChooseRoom.getRoomId(), mBlFamilyInfo.getFamilyId());
    }

    /**
     * The progress dialog is shown before the request and dismissed after the result, whether or
     * not the request succeeded.
     */
    private class SaveTask extends AsyncTask<String, Void, CreateModuleResult> {

        BLProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AddModuleSpActivity.this, R.string.str_common_saving);
            progressDialog.show();
        }

        @Override
        protected CreateModuleResult doInBackground(String... params) {

            // The timestamp result supplies both the encryption key and the timestamp used for
            // signing. If it is null or has a non-zero error, the task returns null and
            // onPostExecute only dismisses the dialog.
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(AddModuleSpActivity.this);

            CreateModuleResult createModuleResult = null;
            if (timestamp != null && timestamp.getError() == 0) {
                String moduleName = params[0];

                CreateModuleParam param = new CreateModuleParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the locally stored family version; a successful result's version is
                // written back in onPostExecute.
                param.setVersion(mBlFamilyInfo.getVersion());

                // Carries the device's full record, including its key and password, so the server
                // can register it in the chosen room.
                DeviceInfoParam deviceInfoParam = new DeviceInfoParam();
                deviceInfoParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                deviceInfoParam.setRoomid(mChooseRoom.getRoomId());
                deviceInfoParam.setDid(mDeviceInfo.getDid());
                deviceInfoParam.setMac(mDeviceInfo.getMac());
                deviceInfoParam.setAeskey(mDeviceInfo.getKey());
                deviceInfoParam.setDevtype(mDeviceInfo.getType());
                deviceInfoParam.setPid(mDeviceInfo.getPid());
                deviceInfoParam.setLock(mDeviceInfo.isLock());
                deviceInfoParam.setName(mDeviceInfo.getName());
                deviceInfoParam.setPassword(mDeviceInfo.getPassword());
                deviceInfoParam.setTerminalid(mDeviceInfo.getId());
                deviceInfoParam.setExtend(mDeviceInfo.getExtend());
                param.setDevinfo(deviceInfoParam);


                ModuleInfo moduleInfo = new ModuleInfo();
                moduleInfo.setFollowdev(1);
                moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
                if (mIconPath != null){
                    moduleInfo.setIcon(mIconPath);
                } else {
                    moduleInfo.setIcon(mApplianceInfo.getIcon());
                }
                moduleInfo.setModuletype(BLModuleType.SP);
                moduleInfo.setName(moduleName);
                moduleInfo.setRoomid(mChooseRoom.getRoomId());
                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                // The whole appliance template is stored as JSON content of the module, tied to
                // this device's did.
                moduleContent.setContent(JSON.toJSONString(mApplianceInfo));
                moduleContent.setDid(mDeviceInfo.getDid());
                moduleInfo.getModuledev().add(moduleContent);

                param.setModuleinfo(moduleInfo);

                // Serialized once; the same string is both encrypted and signed, so any change to
                // the request must happen before this line.
                String jsonStr = JSON.toJSONString(param);

                // The body is AES-encrypted with the key returned alongside the timestamp.
                byte[] aesData = BLEncryptUtils.aesNoPadding(timestamp.getKey(), jsonStr);

                // The signature is an MD5 of the JSON, a fixed string, the timestamp and the user
                // id, concatenated in that order.
                UserHeadParam headParam = new UserHeadParam(timestamp.getTimestamp(), BLEncryptUtils.MD5String(jsonStr
                        + "APP_SECRET_PLACEHOLDER" + timestamp.getTimestamp() + AppContents.getUserInfo().getUserId()));
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                headParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser addMoudle = new FamilyHttpPostAccesser(AddModuleSpActivity.this);

                // This listener runs updateFamilyInfo from the accesser's success path.
                addMoudle.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {

                    @Override
                    public void success() {
                        updateFamilyInfo();
                    }
                });

                // Blocks this background thread until the response is parsed into a
                // CreateModuleResult; a null or error result skips all local updates.
                createModuleResult = addMoudle.execute(BLApiUrls.Family.ADD_MODULE(), mBlFamilyInfo.getFamilyId(), headParam,
                        aesData, CreateModuleResult.class);

            }

            return createModuleResult;

        }

        @Override
        protected void onPostExecute(CreateModuleResult result) {
            super.onPostExecute(result);
            // Local changes happen only for error 0, so a failed request leaves the database
            // untouched.
            if (result != null && result.getError() == 0) {
                // Saves the new family version first; then old relations are deleted before the
                // new module and device are written, and that order keeps them from being removed.
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                deleteDeviceRelation();
                createMode(result);
                createDevice();

                // The device's profile decides which screen the home page opens: the plug screen
                // for SP-category services, otherwise the H5 device page.
                BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
                if (profileInfo != null){
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_SHOW_DEV_GUID_ONHONE",true);
                    intent.putExtra("INTENT_ROOM",mChooseRoom);
                    intent.putExtra("INTENT_DEVICE",
                            mApplication.mBLDeviceManager.queryDeivceFromCache(mDeviceInfo.getDid()));
                    if (BLDevSrvConstans.isSPCategory(profileInfo.getSrvs())) {
                        intent.putExtra("INTENT_CLASS", SpMainActivity.class.getName());
                    } else {
                        intent.putExtra("INTENT_CLASS", DeviceH5Activity.class.getName());
                    }
                    intent.setClass(AddModuleSpActivity.this, HomePageActivity.class);
                    startActivity(intent);
                    // This screen closes only when a profile was found; without one, the dialog is
                    // dismissed and the user stays here.
                    AddModuleSpActivity.this.back();
                }
            }

            // Runs on every outcome, including a failed timestamp or request.
            progressDialog.dismiss();

        }

    }


}
