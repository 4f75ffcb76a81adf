/*
 * Shows a form that creates or edits an energy-statistics module made of a name, an icon, a room
 * or the whole family, and a set of devices whose profile supports statistics. onCreate reads the
 * family from HomePageActivity and an optional room and module from the intent. QueryDeviceTask
 * then loads the devices off the UI thread and copies them, with each device's existing module and
 * any saved selection, into the lists the adapter draws. Taps on the list, the select-all row and
 * the room picker change the selection or reload the list. On finish, SaveTask gets a timestamp
 * key and sends an encrypted, signed request to the add or edit endpoint. On success, createMode
 * writes the module and its ordered devices to the local database before the screen returns or
 * opens the home page.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.ImageLibCmd;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.data.BLDevInterfacer;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSuidInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLModuleSceneContent;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLWheelViewAlert;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddModuleStatisticsActivity extends TitleActivity {

    /**
     * Request code for the icon picker; onActivityResult only takes a new icon path from a result
     * with this code and RESULT_OK.
     */
    private static final int EDIT_ICON = 4;

    private Button             mAllSelcectButton;
    private LinearLayout       mAllDeviceLayout;
    private TextView           mRoomView;
    private InputTextView      mModuleNameView;
    private ListView           mDeviceListView;
    private LinearLayout       mIconContent;
    private RelativeLayout    mIconLayout;
    private ImageView          mIconImage;

    /**
     * Written on the UI thread by onCreate and onActivityResult and read by SaveTask on a worker
     * thread; volatile makes the latest picked path visible to that thread.
     */
    private volatile String      mIconPath;

    private BLImageLoaderUtils mBlImageLoaderUtils;

    /**
     * The adapter wraps this same list object, so it is only refilled in
     * QueryDeviceTask.onPostExecute on the UI thread, right before the adapter is notified.
     */
    private List<BLDeviceInfo>           mDeviceList      = new ArrayList<BLDeviceInfo>();
    private List<BLRoomInfo> mRoomList        = new ArrayList<BLRoomInfo>();
    /**
     * Maps a device did to the first module found for that device; rows use it for their name and
     * icon, and SaveTask puts that module's id in the request.
     */
    private HashMap<String, BLModuleInfo> mDeviceModuleMap = new HashMap<String, BLModuleInfo>();
    /**
     * Selected devices in the order they were ticked; contains and remove follow BLDeviceInfo's
     * equals, and both the request and the local rows keep this order.
     */
    private List<BLDeviceInfo>           mSelectDeviceMap = new ArrayList<BLDeviceInfo>();
    private DeviceAdpater mDeviceAdpater;

    private BLFamilyInfo mBlFamilyInfo;
    private BLRoomInfo mRoomInfo;
    /**
     * Non-null when editing a module passed as INTENT_MODULE, null for a new one; this choice
     * picks the endpoint, where the module id comes from and how the screen exits.
     */
    private BLModuleInfo               mModuleInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_module_statistics_layout);
        setTitle(R.string.str_statistics_energy_consumption);
        setBackWhiteVisible();

        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        // When editing, the module's own icon is kept; if there is no module or its icon is null,
        // the default statistics icon URL is used.
        if (mModuleInfo != null) {
            mIconPath = mModuleInfo.getIconPath();
        }
        if (mIconPath == null) {
            mIconPath = BLApiUrls.Family.RM_STATISTICS();
        }
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        // findView needs mIconPath set above, and initView creates mDeviceAdpater, which the
        // listeners from setListener call notifyDataSetChanged on when clicked.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mAllSelcectButton = (Button) findViewById(R.id.btn_all_select);
        mAllDeviceLayout = (LinearLayout) findViewById(R.id.btn_all_device_layout);
        mRoomView = (TextView) findViewById(R.id.room_view);
        mModuleNameView = (InputTextView) findViewById(R.id.module_name_view);
        mDeviceListView = (ListView) findViewById(R.id.device_listview);
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);
        // The icon block's visibility is decided once here from the path set in onCreate; later
        // picks only change the image.
        if (mIconPath == null) {
            mIconContent.setVisibility(View.GONE);
        } else {
            mIconContent.setVisibility(View.VISIBLE);
            mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
        }
    }

    private void setListener() {
        mAllDeviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by count: if any device is unticked, all are selected, otherwise the
                // selection is cleared. Example: 3 devices with 1 ticked gives 3 ticked; 3 ticked
                // gives none.
                if (mSelectDeviceMap.size() != mDeviceList.size()) {
                    mSelectDeviceMap.clear();
                    mSelectDeviceMap.addAll(mDeviceList);
                } else {
                    mSelectDeviceMap.clear();
                }
                mDeviceAdpater.notifyDataSetChanged();
            }
        });
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips one device; a newly ticked device goes to the end of the selection, which
                // later becomes its order index when saved.
                if (mSelectDeviceMap.contains(mDeviceList.get(position))) {
                    mSelectDeviceMap.remove(mDeviceList.get(position));
                } else {
                    mSelectDeviceMap.add(mDeviceList.get(position));
                }
                mDeviceAdpater.notifyDataSetChanged();
            }
        });
        mRoomView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Entry 0 is the whole family and entry i is mRoomList item i-1. Example: rooms A
                // and B with B current gives [family, A, B] and checkIndex 2; with no match the
                // wheel starts at 0.
                String[] names = new String[mRoomList.size() + 1];
                String name = getString(R.string.str_place_whole_family);
                names[0] = name;
                int checkIndex = 0;
                for (int i = 1; i < names.length; i++) {
                    names[i] = mRoomList.get(i - 1).getName();
                    if (mRoomInfo != null && mRoomList.get(i-1).getRoomId().equals(mRoomInfo.getRoomId())) {
                        checkIndex = i;
                    }
                }
                BLWheelViewAlert.showAlert(AddModuleStatisticsActivity.this, names, checkIndex, new BLListAlert.OnItemClickLister() {
                    @Override
                    public void onClick(int position) {
                        // Position 0 clears the room, so the device query covers the whole family
                        // and no room id is sent. Either choice reloads the list, which resets the
                        // selection.
                        if (position == 0) {
                            mRoomInfo = null;
                            mRoomView.setText(mBlFamilyInfo.getName());
                        }
                        else {
                            mRoomInfo = mRoomList.get(position - 1);
                            mRoomView.setText(mRoomInfo.getName());
                        }
                        new QueryDeviceTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    }
                });
            }
        });
        setRightButtonOnClickListener(R.string.str_common_finish, getResources().getColor(R.color.green),
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // Only a non-empty name with at least one ticked device starts SaveTask,
                        // and the name is passed as its single parameter.
                        String name = mModuleNameView.getTextString();
                        if (check(name)) {
                            new SaveTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, name);
                        }
                    }

                });
        mIconLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker gets the device update command; the module id is set only when
                // editing, and the chosen path returns through onActivityResult under EDIT_ICON.
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                updateTypeBean.setUpdateCmd(ImageLibCmd.UPDATE_CMD_DEVICE);
                if (mModuleInfo != null) {
                    updateTypeBean.setId(mModuleInfo.getModuleId());
                }
                updateTypeBean.setIdType(String.valueOf(1));
                Intent intent = new Intent(AddModuleStatisticsActivity.this, ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", updateTypeBean);
                startActivityForResult(intent, EDIT_ICON);
            }
        });
    }

    /**
     * Shows a toast for the first failed rule and returns false: an empty or null name first, then
     * an empty selection.
     */
    private boolean check(String name) {
        if (TextUtils.isEmpty(name)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
            return false;
        }
        if (mSelectDeviceMap.size() <= 0) {
            BLCommonUtils.toastShow(this, R.string.str_statistics_choose_appliances);
            return false;
        }
        return true;
    }

    /**
     * 初始化控件的值
     */
    private void initView() {
        // The adapter is set before the query starts, so the task's onPostExecute always has an
        // adapter to notify.
        mDeviceAdpater = new DeviceAdpater(this, mDeviceList);
        mDeviceListView.setAdapter(mDeviceAdpater);
        new QueryDeviceTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        if (mRoomInfo != null) {
            mRoomView.setText(mRoomInfo.getName());
        } else {
            mRoomView.setText(mBlFamilyInfo.getName());
        }
        // Rooms for the picker load synchronously on the UI thread; after an SQLException the list
        // stays empty and the picker offers only the whole family.
        try {
            FamilyRoomRelationDao dao = new FamilyRoomRelationDao(getHelper());
            mRoomList.clear();
            mRoomList.addAll(dao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // 如果是修改
        if (mModuleInfo != null) {
            mModuleNameView.setText(mModuleInfo.getName());
        }
        mModuleNameView.setMaxLength(50);
    }

    /**
     * Shows a progress dialog, builds and sends the request in the background, then saves locally
     * and leaves the screen only when the server reports error 0.
     */
    private class SaveTask extends AsyncTask<String, Void, CreateModuleResult> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AddModuleStatisticsActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected CreateModuleResult doInBackground(String... params) {

            // Each save first fetches a timestamp and key; if that fails or reports an error, null
            // is returned and onPostExecute only dismisses the dialog.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(AddModuleStatisticsActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {

                String name = params[0];

                CreateModuleParam createModuleParam = new CreateModuleParam();
                createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
                createModuleParam.setVersion(mBlFamilyInfo.getVersion());

                ModuleInfo moduleInfo = new ModuleInfo();
                if (mModuleInfo != null) {
                    moduleInfo.setModuleid(mModuleInfo.getModuleId());
                }
                moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
                // Uses the same module type value as setType(BLModuleType.STATISTICS) in
                // createMode, so the server record and the local row agree.
                moduleInfo.setModuletype(BLModuleType.STATISTICS);
                // Uses the same icon fallback as createMode, so the server record and the local
                // row get the same path.
                if (mIconPath != null) {
                    moduleInfo.setIcon(mIconPath);
                } else {
                    moduleInfo.setIcon(BLApiUrls.Family.RM_STATISTICS());
                }
                moduleInfo.setName(name);
                if (mRoomInfo != null) {
                    moduleInfo.setRoomid(mRoomInfo.getRoomId());
                }
                for (int i = 0; i < mSelectDeviceMap.size(); i++) {
                    BLDeviceInfo deviceInfo = mSelectDeviceMap.get(i);
                    ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                    moduleContent.setDid(deviceInfo.getDid());
                    // A device that already belongs to a module sends that module's id as JSON
                    // content; any other device sends only its did.
                    BLModuleInfo module = mDeviceModuleMap.get(deviceInfo.getDid());
                    if (module != null) {
                        BLModuleSceneContent moduleSceneContent = new BLModuleSceneContent();
                        moduleSceneContent.setModuleId(module.getModuleId());
                        moduleContent.setContent(JSON.toJSONString(moduleSceneContent));
                    }
                    moduleInfo.getModuledev().add(moduleContent);
                }
                createModuleParam.setModuleinfo(moduleInfo);
                // Only edits carry a move: type 1 with the chosen room id, or type 2 with a null
                // room id when the whole family was picked.
                if (mModuleInfo != null) {
                    createModuleParam.setMovetype(mRoomInfo != null ? 1 : 2);
                    createModuleParam.setNewroomid(mRoomInfo != null ? mRoomInfo.getRoomId() : null);
                }
                String json = JSON.toJSONString(createModuleParam);
                // The request body is the JSON above, encrypted with the key from the timestamp
                // response.
                byte[] content = BLEncryptUtils.aesNoPadding(timestampResult.getKey(),json);

                // The signature is an MD5 over the same JSON string, then a fixed string, the
                // timestamp and the user id joined in that order, so the body and the signature
                // come from one serialization.
                UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(json + "YOUR_SIGN_SALT" + timestampResult.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                // Edits go to the module-and-room edit URL and new modules go to the add URL; the
                // reply is parsed into CreateModuleResult.
                return new FamilyHttpPostAccesser(AddModuleStatisticsActivity.this)
                        .execute(mModuleInfo != null ? BLApiUrls.Family.EDIT_MODULE_INFO_AND_ROOM()
                                : BLApiUrls.Family.ADD_MODULE(),
                                mBlFamilyInfo.getFamilyId(), userHeadParam, content,
                                CreateModuleResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(CreateModuleResult result) {
            super.onPostExecute(result);
            // The dialog closes in every case; on failure the screen stays open with no message
            // from this method.
            progressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // Local tables are written first, then the family version from the reply is stored
                // and passed to the family manager.
                createMode(result);
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                // A new module opens HomePageActivity with the chosen room, if any. An edit
                // returns the renamed module with RESULT_OK to the caller.
                if (mModuleInfo == null) {
                    Intent intent = new Intent();
                    if (mRoomInfo != null) {
                        intent.putExtra("INTENT_ROOM", mRoomInfo);
                    }
                    intent.setClass(AddModuleStatisticsActivity.this, HomePageActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    mModuleInfo.setName(mModuleNameView.getTextString());
                    intent.putExtra("INTENT_MODULE", mModuleInfo);
                    setResult(RESULT_OK, intent);
                }
                back();
            }
        }
    }

    /**
     * 添加或者修改模块
     */
    private void createMode(CreateModuleResult result) {

        try {
            BLModuleInfo sceneModeInfo = new BLModuleInfo();
            // For an edit the existing id is kept; a new module takes the id assigned in the
            // server reply.
            sceneModeInfo.setModuleId(mModuleInfo != null ? mModuleInfo.getModuleId() : result.getModuleid());
            sceneModeInfo.setFamilyId(mBlFamilyInfo.getFamilyId());
            sceneModeInfo.setName(mModuleNameView.getTextString());
            if (mRoomInfo != null) {
                sceneModeInfo.setRoomId(mRoomInfo.getRoomId());
            }
            sceneModeInfo.setType(BLModuleType.STATISTICS);
            if (mIconPath != null) {
                sceneModeInfo.setIconPath(mIconPath);
            } else {
                sceneModeInfo.setIconPath(BLApiUrls.Family.RM_STATISTICS());
            }
            new BLModuleInfoDao(getHelper()).createOrUpdate(sceneModeInfo);
            // 保存设备列表
            BLModuleDevTableDao sceneDevListDao = new BLModuleDevTableDao(getHelper());
            // 如果是修改，则先删除所有
            if (mModuleInfo != null) {
                // All device rows of an edited module are deleted first, so unticked devices drop
                // out before the current selection is written back.
                sceneDevListDao.deleteByModuleId(mModuleInfo.getModuleId());
            }
            for (int i = 0; i < mSelectDeviceMap.size(); i++) {
                BLDeviceInfo deviceInfo = mSelectDeviceMap.get(i);
                BLModuleDevInfo sceneDevInfo = new BLModuleDevInfo();
                sceneDevInfo.setDid(deviceInfo.getDid());
                // The order index is the device's position in the selection. Example: ticking C,
                // then A stores C at 0 and A at 1.
                sceneDevInfo.setOrderIndex(i);
                sceneDevInfo.setModuleId(mModuleInfo != null ? mModuleInfo.getModuleId() : result.getModuleid());
                sceneDevListDao.createOrUpdate(sceneDevInfo);
            }
        } catch (SQLException e) {
            // An SQLException is only logged; onPostExecute still updates the version and leaves
            // the screen.
            e.printStackTrace();
        }
    }

    private class DeviceAdpater extends ArrayAdapter<BLDeviceInfo> {
        private BLImageLoaderUtils mBlImageLoaderUtils;

        public DeviceAdpater(Context context, List<BLDeviceInfo> mDeviceList) {
            // The adapter holds the activity's mDeviceList itself, so refilling that list and then
            // notifying is enough to redraw the rows.
            super(context, 0, 0, mDeviceList);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            if (mSelectDeviceMap.size() == 0 || mSelectDeviceMap.size() != mDeviceList.size()) {
                mAllSelcectButton.setBackgroundResource(R.drawable.icon_unchose);
            }
            else {
                mAllSelcectButton.setBackgroundResource(R.drawable.icon_chosen);
            }
        }




        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled with a ViewHolder kept in the view tag, so each call overwrites
            // every field it shows.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.device_select_item_layout, null);
                holder.deivceIconView = (ImageView) convertView.findViewById(R.id.device_icon_view);
                holder.selectView = (ImageView) convertView.findViewById(R.id.icon_select_view);
                holder.deivceNameView = (TextView) convertView.findViewById(R.id.device_name_tv);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A device that belongs to a module shows that module's name and icon; otherwise it
            // shows its own name and a null image path.
            BLModuleInfo moduleInfo = mDeviceModuleMap.get(getItem(position).getDid());
            if (moduleInfo != null) {
                holder.deivceNameView.setText(moduleInfo.getName());
                mBlImageLoaderUtils.displayImage(moduleInfo.getIconPath(), holder.deivceIconView, null);
            } else {
                holder.deivceNameView.setText(getItem(position).getName());
                mBlImageLoaderUtils.displayImage(null, holder.deivceIconView, null);
            }
            // The tick mark follows membership in the selection list each time the row is drawn.
            if (mSelectDeviceMap.contains(getItem(position))) {
                holder.selectView.setBackgroundResource(R.drawable.icon_chosen);
            } else {
                holder.selectView.setBackgroundResource(R.drawable.icon_unchose);
            }
            return convertView;
        }

        private class ViewHolder {
            ImageView deivceIconView;
            ImageView selectView;
            TextView  deivceNameView;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
            // If the picker returns no INTENT_PHONE extra, the previous path is kept and the
            // current image stays.
            mIconPath = data.getStringExtra("INTENT_PHONE") == null ? mIconPath : data
                    .getStringExtra("INTENT_PHONE");
            if (mIconPath != null) {
                mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
            }
        }
    }

    private class QueryDeviceTask extends AsyncTask<Void , Void , Void > {

        /**
         * Results are built in task-local fields on the worker thread and copied in onPostExecute,
         * so the adapter's lists only change on the UI thread.
         */
        private HashMap<String, BLModuleInfo> deviceModuleMap = new HashMap<String, BLModuleInfo>();
        private List<BLDeviceInfo> selectDevices = new ArrayList<BLDeviceInfo>();
        private List<BLDeviceInfo> devices;

        @Override
        protected Void doInBackground(Void... params) {
            if (mBlFamilyInfo != null) {
                try {
                    List<BLDeviceInfo> deviceInfos = new ArrayList<BLDeviceInfo>();
                    BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                    FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
                    List<BLDeviceInfo> dvcList;
                    // With no room chosen, every device of the family is loaded; otherwise only
                    // the devices of that room.
                    if (mRoomInfo == null) {
                       dvcList = familyDeviceRelationDao.queryDeviceAllListByFamilyId(mBlFamilyInfo.getFamilyId());
                    }
                    else {
                        dvcList =familyDeviceRelationDao.queryDeviceListByRoomId(mRoomInfo.getRoomId());
                    }
                    
                    deviceModuleMap.clear();
                    selectDevices.clear();
                    
                    for (int i = 0; i < dvcList.size(); i++) {
                        BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(dvcList.get(i).getPid());
                        // A device is listed only if its profile is found, the first suid has an
                        // interface list and supportStatistics accepts it. The module map gets an
                        // entry for any device that passes the first two checks, even one that is
                        // not listed.
                        if (devProfileInfo != null&&devProfileInfo.getSuids().get(0).getIntfsList() != null) {
                            if (BLDevInterfacer.supportStatistics(devProfileInfo.getSuids().get(0)
                                    .getIntfsList())) {
                                deviceInfos.add(dvcList.get(i));
                            }
                            List<BLModuleInfo> sceneModeInfos = moduleInfoDao
                                    .queryModuleInfoByDeviceId(dvcList.get(i)
                                            .getDid());
                            if (!sceneModeInfos.isEmpty()) {
                                // Only the first module returned for the device is kept.
                                deviceModuleMap.put(dvcList.get(i).getDid(), sceneModeInfos.get(0));
                            }
                        }
                    }
                    devices = deviceInfos;
                    // When editing, saved devices still in the filtered list are preselected,
                    // matched by did, and any others are dropped. For a new module the selection
                    // becomes empty, so a room change clears manual ticks.
                    if (mModuleInfo != null) {
                        List<BLModuleDevInfo> sceneDevInfos = new BLModuleDevTableDao(getHelper()).queryModuleDevList(mModuleInfo.getModuleId());
                        for(BLModuleDevInfo sceneDevInfo : sceneDevInfos) {
                            for(int i = 0; i < deviceInfos.size(); i++) {
                                if (deviceInfos.get(i).getDid().equals(sceneDevInfo.getDid())) {
                                    selectDevices.add(deviceInfos.get(i));
                                    break;
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread: applies the rebuilt lists, then redraws rows and the
            // select-all button.
            if (devices != null) {
                // devices stays null when there is no family or the query threw, and then the old
                // lists are kept while rows are still redrawn.
                mDeviceModuleMap.clear();
                mDeviceModuleMap.putAll(deviceModuleMap);
                mSelectDeviceMap.clear();
                mSelectDeviceMap.addAll(selectDevices);
                mDeviceList.clear();
                mDeviceList.addAll(devices);
            }
            mDeviceAdpater.notifyDataSetChanged();
        }

    }
}
