/*
 * Creates, reorders, edits and deletes a family's modules and devices on the family cloud service,
 * then mirrors each accepted change into the local database and the in-memory managers. Each
 * remote call follows the same chain: fetch a timestamp and key, serialise a parameter object to
 * JSON, AES-encrypt it with that key, sign the plaintext with an MD5 header, and post it through
 * FamilyHttpPostAccesser. Most operations run as AsyncTasks that show a progress dialog on the
 * main thread, post in the background, and on a success result store the server's new family
 * version, update local tables, set BLSettings.MEED_REFRESH_ROOM and notify the caller's listener.
 * The family version held in mFamilyInfo is read into every module request and replaced by the
 * server's version after success, so later requests carry the newest one. Device deletion and
 * module editing also read or write the static HomePageActivity.mBlFamilyInfo.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.common.rm.RMSleepCurveTool;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.fragment.CameraHomeFragment;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleListParam;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleListResult;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleResult;
import cn.com.broadlink.econtrol.plus.http.data.DeleteDevParam;
import cn.com.broadlink.econtrol.plus.http.data.DeviceInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.ModuleListDeleteParam;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BLModuleModel by turning each call into one of the inner tasks below, except
 * updateModuleList, which fetches the timestamp and posts on the calling thread and returns the
 * server result directly.
 */
public class BLModulePresenter implements BLModuleModel{

    /**
     * Used to build progress dialogs, reach the application object and create the HTTP accessor;
     * dialogs need a context that can show windows.
     */
    private Context        mContext;
    private DatabaseHelper mDBHelper;
    /**
     * Shared by every task: its family id goes into each request and header, and its version is
     * sent and then overwritten with the version the server returns.
     */
    private BLFamilyInfo   mFamilyInfo;
    /**
     * Cached cast of the application context, used to reach mBLDeviceManager and mBLFamilyManager
     * without casting again in each task.
     */
    private EControlApplication mApplication;

    public BLModulePresenter(Context context, BLFamilyInfo familyInfo, DatabaseHelper dbHelper) {
        mContext = context;
        mDBHelper = dbHelper;
        mFamilyInfo = familyInfo;
        // Throws ClassCastException unless the application context is an EControlApplication, so
        // the presenter can only be built inside this app.
        mApplication = (EControlApplication) mContext.getApplicationContext();
    }

    public void createModule(BLProgressDialog progressDialog, int flag, String name, String iconPath, int type, int followDev, String extend, CreateModuleInterfacer createModuleInterfacer){
        // Runs on the application's FULL_TASK_EXECUTOR rather than the default serial executor, so
        // it can overlap with other tasks started the same way; the dialog, if given, is dismissed
        // by the task when it finishes.
        new CreateModuleTask(progressDialog, flag, name, iconPath, type, followDev, extend, createModuleInterfacer).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    public void createModule(BLProgressDialog progressDialog, String name, String iconPath, int type, int followDev, String extend, CreateModuleInterfacer createModuleInterfacer){
        // Flag 0 is the default written into the module's flag field; it is copied into the local
        // BLModuleInfo as well.
        createModule(progressDialog, 0, name, iconPath, type, followDev, extend, createModuleInterfacer);
    }

    @Override
    public void createModule(String name, String iconPath, int moduleType, int followDev, String extend, CreateModuleInterfacer createModuleInterfacer){
        // Passing a null dialog makes CreateModuleTask create and show its own saving dialog in
        // onPreExecute.
        createModule(null, name, iconPath, moduleType, followDev, extend, createModuleInterfacer);
    }

    public void createRmSubModule(String name, String iconPath,int rmType, String extend,
            CreateModuleInterfacer createModuleInterfacer) {
        // Uses a separate task because it builds the module's device content from the listener's
        // device and picks the follow-device value from the type.
        new CreateRmModuleSaveTask(name,rmType,iconPath,extend,createModuleInterfacer).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }
    
    public void createModuleList(CreateModuleListInterfacer createModuleListInterfacer){
        // The listener supplies both the module list and the device list from the background
        // thread when the task runs, not when this method is called.
        new CreateModuleListTask(createModuleListInterfacer).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }
    
    /***update module sort list***/
    @Override
    public FamilyEditResult updateModuleList(List<BLModuleInfo> moduleInfos){
        // Posts without a load listener, so no extra callback fires when the server accepts the
        // new order; the caller still gets the result or null.
        return updateModuleList(moduleInfos, null);
    }
    
    @Override
    public void updateModuleInfo(ModuleInfo moduleInfo, OnEditModuleListener moduleListener){
        // The ModuleInfo is sent as given, so the caller must fill in the module id and every
        // field it wants to keep.
        new EditModuleInfoTask(moduleInfo, moduleListener).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }
    
    /**
     * Returns null when no usable timestamp is available (null result or non-zero error);
     * otherwise returns whatever the post produced, which may itself be null or carry an error.
     */
    public FamilyEditResult updateModuleList(List<BLModuleInfo> moduleInfos, FamilyDataUpdateSingleTask.OnLoadListener loadListener){
        RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if(timestamp != null && timestamp.getError() == 0){
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject objitem = null;
            // Each module becomes one {"moduleid", "order"} object; for modules A at index 0 and B
            // at index 1 the array is [{"moduleid":"A","order":0},{"moduleid":"B","order":1}]. A
            // JSONException only skips that item.
            for (BLModuleInfo blModuleInfo : moduleInfos) {
                objitem = new JSONObject();
                try {
                    objitem.put("moduleid", blModuleInfo.getModuleId());
                    objitem.put("order", blModuleInfo.getOrderIndex());
                    array.put(objitem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The current family version travels with the new order so the server can check it
                // against its own copy.
                json.put("version", mFamilyInfo.getVersion());
                json.put("moduleorder", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String data = json.toString();
            // The body is encrypted with the key from the same timestamp response that supplies
            // the header timestamp, so both must come from one getTimestamp call.
            byte[] body = BLEncryptUtils.aesNoPadding(timestamp.getKey(), data);
            // The signature covers the plaintext JSON followed by the fixed string constant, the
            // timestamp and the user id, in that order; changing the order or hashing the
            // encrypted bytes would give a different digest.
            UserHeadParam userHeadParam = new UserHeadParam(timestamp.getTimestamp(), BLEncryptUtils.MD5String(data + "SIGN_SALT_PLACEHOLDER" + timestamp.getTimestamp()+AppContents.getUserInfo().getUserId()));
            // Session, user id and family id go into the header so the server can tie the request
            // to the logged-in user and the family.
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setFamilyid(mFamilyInfo.getFamilyId());
            FamilyHttpPostAccesser familyHttpPostAccesser = new FamilyHttpPostAccesser(mContext);
            // A null listener is passed straight through when called from the one-argument
            // overload.
            familyHttpPostAccesser.setOnLoadListener(loadListener);
            return familyHttpPostAccesser.execute(BLApiUrls.Family.MODIFY_MODULE_ORDER(), mFamilyInfo.getFamilyId(), userHeadParam, body, FamilyEditResult.class);
        }
        return null;
    }

    /**
     * Posts several modules in one request, then for each sent entry replaces the local modules of
     * its device, records the device in its room, and reports one chosen module to the listener.
     */
    private class CreateModuleListTask extends AsyncTask<Void, Void, CreateModuleListResult> {

        private BLModuleModel.CreateModuleListInterfacer listener;
        BLProgressDialog                                 progressDialog;
        /**
         * Kept from doInBackground for onPostExecute, where index i of this list is paired with
         * index i of the server's returned module list.
         */
        List<CreateModuleInfo>                           modulelist;
        /**
         * Source for queryDeviceInfo, which maps each sent entry back to its device object.
         */
        List<BLDNADevice>                                deviceList;

        public CreateModuleListTask(CreateModuleListInterfacer createModuleListInterfacer){
            this.listener = createModuleListInterfacer;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike CreateModuleTask, this task always makes its own dialog.
            progressDialog = BLProgressDialog.createDialog(mContext, R.string.str_common_saving);
            progressDialog.show();
        }

        @Override
        protected CreateModuleListResult doInBackground(Void... params) {
            // Both listener methods are called on the background thread, so they must not touch
            // views.
            deviceList = listener.deviceList();
            modulelist = listener.getCreateModuleList();
            // A null list ends the task with no request; onPostExecute then only dismisses the
            // dialog.
            if(modulelist == null){
                return null;
            }
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(mContext);
            if(timestamp != null && timestamp.getError() == 0){
                CreateModuleListParam listParam = new CreateModuleListParam();
                listParam.setVersion(mFamilyInfo.getFamilyVersion());
                listParam.setModulelist(modulelist);
                String data = JSON.toJSONString(listParam);
                byte[] body = BLEncryptUtils.aesNoPadding(timestamp.getKey(), data);
                UserHeadParam userHeadParam = new UserHeadParam(timestamp.getTimestamp(), BLEncryptUtils.MD5String(data + "SIGN_SALT_PLACEHOLDER" + timestamp.getTimestamp()+AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser familyHttpPostAccesser = new FamilyHttpPostAccesser(mContext);
                // After the server accepts the list, the success hook asks the listener to refresh
                // family data.
                familyHttpPostAccesser.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                    @Override
                    public void success() {
                        listener.updateFamilyInfo();
                    }
                });
               return familyHttpPostAccesser.execute(BLApiUrls.Family.ADD_MODULE_LIST(), mFamilyInfo.getFamilyId(), userHeadParam, body, CreateModuleListResult.class);
            }
            return null;
        }
        /**
         * Linear search of the device list by did; returns the first match or null when none
         * matches.
         */
        private BLDNADevice queryDeviceInfo(String did){
            for (BLDNADevice blDNADevice : deviceList) {
                if(blDNADevice.getDid().equals(did)){
                return blDNADevice;
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(CreateModuleListResult result) {
            super.onPostExecute(result);
            // The server's data block is also required, since the new module ids and family
            // version are read from it.
            if(result != null && result.getError() == 0 && result.getData() != null){
                DeviceInfoParam deviceInfoParam;
                BLDNADevice blDNADevice = null;
                String moduleId; 
                BLModuleInfo blModuleInfo;
                CreateModuleInfo cModuleInfo;
                List<BLModuleInfo> moduleList = new ArrayList<BLModuleInfo>();
                // Walks the sent list, not the server list, and reads the server's module id at
                // the same index, so the server must answer in the same order and with at least as
                // many entries.
                for(int i = 0; i < modulelist.size(); i++){
                    cModuleInfo = modulelist.get(i);
                    deviceInfoParam = cModuleInfo.getDevinfo();
                    // A top-level device entry clears the local modules stored under its did;
                    // otherwise the entry is taken as a sub-device and modules stored under its
                    // sdid are cleared, so the new ones replace them.
                    if(deviceInfoParam != null){
                        try {
                            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mDBHelper);
                            blModuleInfoDao.deleteModuleList(blModuleInfoDao.queryModuleInfoByDeviceId(deviceInfoParam.getDid()));
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }else{
                        deviceInfoParam = cModuleInfo.getSubdevinfo();
                        try {
                            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mDBHelper);
                            blModuleInfoDao.deleteModuleList(blModuleInfoDao.queryModuleInfoBySubDeviceId(deviceInfoParam.getSdid()));
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    if(deviceInfoParam != null){
                        // The device is looked up by sdid when present, else by did; for an entry
                        // with did "G" and sdid "S" the lookup key is "S".
                        blDNADevice = queryDeviceInfo(TextUtils.isEmpty(deviceInfoParam.getSdid()) ? deviceInfoParam.getDid() : deviceInfoParam.getSdid());
                        moduleId = result.getData().getModulelist().get(i).getModuleid();
                        ((EControlApplication)mContext.getApplicationContext()).mBLDeviceManager.insterDevice(blDNADevice, deviceInfoParam.getRoomid(), mFamilyInfo.getFamilyId());
                        // createMode splits the device into did and sub-device id again from its
                        // parent did before the row is stored.
                        blModuleInfo = createMode(moduleId, cModuleInfo.getModuleinfo(), blDNADevice);
                        moduleList.add(blModuleInfo);
                    }
                }
                // The version comes from the data block, and is persisted through the family
                // manager before the modules are inserted.
                mFamilyInfo.setVersion(result.getData().getVersion());
                ((EControlApplication)mContext.getApplicationContext()).mBLFamilyManager.updateFamilyInfo(mDBHelper, mFamilyInfo);
                insertModuleListToDB(moduleList);
                // Only one module from the batch is reported back, chosen by getwayModuleInfo.
                listener.createSuccess(getwayModuleInfo(moduleList));
                BLSettings.MEED_REFRESH_ROOM = true;  
            }
            progressDialog.dismiss();
        }
        
        /**
         * With one module, returns it; otherwise returns the first one without a sub-device id, or
         * null if every module has one. For [G(sub null), S(sub "S1")] it returns G.
         */
        private BLModuleInfo getwayModuleInfo(List<BLModuleInfo> moduleList){
            if(moduleList.size() == 1){
                return moduleList.get(0);
            }
            for (BLModuleInfo blModuleInfo : moduleList) {
                if(TextUtils.isEmpty(blModuleInfo.getSubDevId())){
                    return blModuleInfo;
                }
            }
            return null;
        }
    }

    /**
     * Creates one module, optionally bound to a device or sub-device, then stores the module
     * locally and moves the device into the chosen room.
     */
    private class CreateModuleTask extends AsyncTask<Void, Void, CreateModuleResult> {

        private int                                   flag;
        private String                                name;
        private String                                path;
        private int                                   type;
        /**
         * Holds the followDev argument; 1 means the module must be bound to a device.
         */
        private int                                   flowDev;
        private String                                extend;
        /**
         * Set in doInBackground from the listener's room and reused in onPostExecute for the
         * device's room.
         */
        private String                                roomId;
        private BLProgressDialog                      progressDialog;
        private CreateModuleInterfacer                listener;
        private BLDNADevice                           deviceInfo;
        /**
         * Built in the background and reused in onPostExecute as the source of the local row's
         * fields.
         */
        private ModuleInfo                            createModuleInfo;

        public CreateModuleTask(BLProgressDialog progressDialog, int flag, String name, String path, int type, int flowDev, String extend, CreateModuleInterfacer createModuleInterfacer){
            this.progressDialog = progressDialog;
            this.flag = flag;
            this.name = name;
            this.path = path;
            this.type = type;
            this.flowDev = flowDev;
            this.extend = extend;
            this.listener = createModuleInterfacer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A caller-supplied dialog is neither created nor shown here, but it is still
            // dismissed at the end of onPostExecute.
            if(progressDialog == null){
                progressDialog = BLProgressDialog.createDialog(mContext, R.string.str_common_saving);
                progressDialog.show();
            }
        }

        @Override
        protected CreateModuleResult doInBackground(Void... params) {
            deviceInfo = listener.deviceInfo();
            BLRoomInfo roomInfo = listener.selectRoom();
            // A null room leaves the room id null for both the module and the device parameter.
            roomId = roomInfo == null ? null : roomInfo.getRoomId();
            // A device-following module without a device ends with no request; the listener gets
            // no callback in that case.
            if(flowDev == 1 && deviceInfo == null){
                return null;
            }
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(mContext);
            if(timestamp != null && timestamp.getError() == 0){
                CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                moduleParam.setVersion(mFamilyInfo.getVersion());
                createModuleInfo = new ModuleInfo();
                createModuleInfo.setFamilyid(mFamilyInfo.getFamilyId());
                createModuleInfo.setIcon(path);
                createModuleInfo.setModuletype(type);
                createModuleInfo.setFollowdev(flowDev);
                createModuleInfo.setName(name);
                createModuleInfo.setRoomid(roomId);
                createModuleInfo.setExtend(extend);
                createModuleInfo.setFlag(flag);
                // Called before moduleParam is serialised below, so it runs ahead of the JSON
                // snapshot that is encrypted and signed.
                listener.moduleContet(createModuleInfo.getModuledev());
                
                moduleParam.setModuleinfo(createModuleInfo);
                if(deviceInfo != null){
                    // A device with a parent did is a sub-device: for parent "P1" and did "S1"
                    // this gives did "P1" and subDid "S1"; a device without a parent gives its own
                    // did and a null subDid.
                    String did = TextUtils.isEmpty(deviceInfo.getpDid()) ? deviceInfo.getDid() : deviceInfo.getpDid();
                    String subDid = TextUtils.isEmpty(deviceInfo.getpDid()) ? null : deviceInfo.getDid();
                    DeviceInfoParam deviceInfoParam = new DeviceInfoParam();
                    deviceInfoParam.setFamilyid(mFamilyInfo.getFamilyId());
                    deviceInfoParam.setRoomid(roomId);
                    deviceInfoParam.setDid(did);
                    deviceInfoParam.setSdid(subDid);
                    deviceInfoParam.setMac(deviceInfo.getMac());
                    deviceInfoParam.setAeskey(deviceInfo.getKey());
                    deviceInfoParam.setDevtype(deviceInfo.getType());
                    deviceInfoParam.setPid(deviceInfo.getPid());
                    deviceInfoParam.setLock(deviceInfo.isLock());
                    deviceInfoParam.setName(deviceInfo.getName());
                    deviceInfoParam.setPassword(deviceInfo.getPassword());
                    deviceInfoParam.setTerminalid(deviceInfo.getId());
                    deviceInfoParam.setExtend(deviceInfo.getExtend());
                    // Exactly one of devinfo and subdevinfo is filled, chosen by whether a
                    // sub-device id was derived.
                    if(TextUtils.isEmpty(subDid)){
                        moduleParam.setDevinfo(deviceInfoParam);
                    }else{
                        moduleParam.setSubdevinfo(deviceInfoParam);;
                    }
                    
                }
                String data = JSON.toJSONString(moduleParam);
                byte[] body = BLEncryptUtils.aesNoPadding(timestamp.getKey(), data);
                UserHeadParam userHeadParam = new UserHeadParam(timestamp.getTimestamp(), BLEncryptUtils.MD5String(data + "SIGN_SALT_PLACEHOLDER" + timestamp.getTimestamp()+AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser familyHttpPostAccesser = new FamilyHttpPostAccesser(mContext);
                // On the server's success hook the listener refreshes family data.
                familyHttpPostAccesser.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                    @Override
                    public void success() {
                        listener.updateFamilyInfo();
                    }
                });
                return familyHttpPostAccesser.execute(BLApiUrls.Family.ADD_MODULE(), mFamilyInfo.getFamilyId(), userHeadParam, body, CreateModuleResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(CreateModuleResult result) {
            super.onPostExecute(result);
            // A null or error result only dismisses the dialog; the listener is not told of the
            // failure here.
            if(result != null && result.getError() == 0){
                BLSettings.MEED_REFRESH_ROOM = true;
                if(deviceInfo != null){
                    try {
                        BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mDBHelper);
                        // Local modules stored under the device's own did are removed before the
                        // new one is inserted, so the device ends with the module just created.
                        blModuleInfoDao.deleteModuleList(blModuleInfoDao.queryModuleInfoByDeviceId(deviceInfo.getDid()));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    String did = TextUtils.isEmpty(deviceInfo.getpDid()) ? deviceInfo.getDid() : deviceInfo.getpDid();
                    String subDid = TextUtils.isEmpty(deviceInfo.getpDid()) ? null : deviceInfo.getDid();
                    // Clears the room relation and module rows of the device before insterDevice
                    // re-adds the device under the new room.
                    deleteDeviceRelation(did, subDid);
                    ((EControlApplication)mContext.getApplicationContext()).mBLDeviceManager.insterDevice(deviceInfo, roomId, mFamilyInfo.getFamilyId());
                }
                // The server's new version is saved before the module row, so the stored family
                // matches the server state that created it.
                mFamilyInfo.setVersion(result.getVersion());
                ((EControlApplication)mContext.getApplicationContext()).mBLFamilyManager.updateFamilyInfo(mDBHelper, mFamilyInfo);
                // Uses the server's module id and the request's fields; with no device, the row
                // gets no did or sub-device id.
                BLModuleInfo blModuleInfo = createMode(result.getModuleid(), createModuleInfo, deviceInfo);
                insertModuleToDB(blModuleInfo);
                listener.createSuccess(blModuleInfo);
            }
            // Dismisses whichever dialog is held, including one passed in by the caller.
            progressDialog.dismiss();
        }
    }

    /**
     * Creates a module from the listener's device and type in one step, with its device content
     * set to that device's did.
     */
    private class CreateRmModuleSaveTask extends AsyncTask<Void, Void, CreateModuleResult> {

        BLProgressDialog               progressDialog;
        private String                 mName;
        private int                    mRmType;
        private String                 mIconPath;
        private String                 extend;
        ModuleInfo                     mModuleInfo;
        BLDNADevice                    mDeviceInfo;
        private CreateModuleInterfacer listener;

        public CreateRmModuleSaveTask(String name, int rmType, String iconPath, String extend,
                CreateModuleInterfacer createModuleInterfacer) {
            mName = name;
            mRmType = rmType;
            mIconPath = iconPath;
            listener = createModuleInterfacer;
            this.extend = extend;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(mContext, R.string.str_common_saving);
            progressDialog.show();
        }

        @Override
        protected CreateModuleResult doInBackground(Void... params) {
            // The device must be non-null, since its did is read below without a check.
            mDeviceInfo = listener.deviceInfo();
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(mContext);
            if (timestamp != null && timestamp.getError() == 0) {
                CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                moduleParam.setVersion(mFamilyInfo.getVersion());
                mModuleInfo = new ModuleInfo();
                // Types that BLModuleType.isRmModule accepts get followdev 0; every other type
                // gets 1.
                if(BLModuleType.isRmModule(mRmType)){
                    mModuleInfo.setFollowdev(0);
                }else{
                    mModuleInfo.setFollowdev(1);
                }
                mModuleInfo.setFamilyid(mFamilyInfo.getFamilyId());
                mModuleInfo.setModuletype(mRmType);
                mModuleInfo.setName(mName);
                mModuleInfo.setExtend(extend);
                if(listener != null){
                    // The room comes from selectRoom, whose result is dereferenced here, so it
                    // must not return null.
                    mModuleInfo.setRoomid(listener.selectRoom().getRoomId());
                }
                mModuleInfo.setIcon(mIconPath);
                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(mDeviceInfo.getDid());
                // Adds one entry holding the device's did to the module's device list before the
                // listener sees that list.
                mModuleInfo.getModuledev().add(moduleContent);
                listener.moduleContet(mModuleInfo.getModuledev());

                // Serialised after the listener call, so the JSON snapshot is taken after
                // moduleContet returns.
                moduleParam.setModuleinfo(mModuleInfo);
                String data = JSON.toJSONString(moduleParam);
                byte[] body = BLEncryptUtils.aesNoPadding(timestamp.getKey(), data);
                UserHeadParam userHeadParam = new UserHeadParam(timestamp.getTimestamp(),
                        BLEncryptUtils.MD5String(data + "SIGN_SALT_PLACEHOLDER" + timestamp.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser familyHttpPostAccesser = new FamilyHttpPostAccesser(mContext);
                familyHttpPostAccesser.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                    @Override
                    public void success() {
                        listener.updateFamilyInfo();
                    }
                });
                return familyHttpPostAccesser.execute(BLApiUrls.Family.ADD_MODULE(), mFamilyInfo.getFamilyId(),
                        userHeadParam, body, CreateModuleResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(CreateModuleResult result) {
            super.onPostExecute(result);
            // Unlike CreateModuleTask, this task updates no device records, only the family
            // version and the new module row.
            if (result != null && result.getError() == 0) {
                BLSettings.MEED_REFRESH_ROOM = true;
                mFamilyInfo.setVersion(result.getVersion());
                ((EControlApplication) mContext.getApplicationContext()).mBLFamilyManager.updateFamilyInfo(
                        mDBHelper, mFamilyInfo);
                BLModuleInfo blModuleInfo = createMode(result.getModuleid(),
                        mModuleInfo, mDeviceInfo);
                insertModuleToDB(blModuleInfo);
                listener.createSuccess(blModuleInfo);
            }else {
                // Null results and server errors both end in createFail.
                listener.createFail();
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Removes the room relation keyed by the sub-device id when one exists, else by did, then the
     * module rows and device-relation modules for the pair; an SQL error stops the remaining steps
     * and is only printed.
     */
    private void deleteDeviceRelation(String did, String subDevId) {
        try {
            FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(mDBHelper);
            familyDeviceRelationDao
                    .deleteRoomDeviceRelationByDeviceId(TextUtils.isEmpty(subDevId) ? did : subDevId);
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mDBHelper);
            blModuleInfoDao.deleteModuleByDeviceId(did, subDevId);
            blModuleInfoDao.deleteDevRelationModule(did, subDevId);

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the local row for a newly created module; did and sub-device id follow the same
     * parent rule as the request, so a sub-device row stores its parent's did plus its own id.
     */
    private BLModuleInfo createMode(String modelid, ModuleInfo createModuleInfo, BLDNADevice deviceInfo) {
        BLModuleInfo blModuleInfo = new BLModuleInfo();
        blModuleInfo.setFamilyId(mFamilyInfo.getFamilyId());
        blModuleInfo.setIconPath(createModuleInfo.getIcon());
        if (deviceInfo != null) {
            String did = TextUtils.isEmpty(deviceInfo.getpDid()) ? deviceInfo.getDid() : deviceInfo.getpDid();
            String subDid = TextUtils.isEmpty(deviceInfo.getpDid()) ? null : deviceInfo.getDid();
            blModuleInfo.setDid(did);
            blModuleInfo.setSubDevId(subDid);
        }
        blModuleInfo.setModuleId(modelid);
        blModuleInfo.setFlag(createModuleInfo.getFlag());
        blModuleInfo.setName(createModuleInfo.getName());
        blModuleInfo.setRoomId(createModuleInfo.getRoomid());
        blModuleInfo.setType(createModuleInfo.getModuletype());
        blModuleInfo.setFollowDev(createModuleInfo.getFollowdev());
        blModuleInfo.setExtend(createModuleInfo.getExtend());
        return blModuleInfo;
    }

    private void insertModuleToDB(BLModuleInfo blModuleInfo) {
        try {
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mDBHelper);
            // createOrUpdate writes a new row or replaces one with the same key, so inserting the
            // same module twice leaves one row.
            blModuleInfoDao.createOrUpdate(blModuleInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    private void insertModuleListToDB(List<BLModuleInfo> moduleList) {
        try {
            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mDBHelper);
            // Same upsert for a whole list; an SQL error is printed and the rest of the caller's
            // work continues.
            blModuleInfoDao.createOrUpdate(moduleList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteModule(Object object, DeleteInterfacer deleteInterfacer) {
        // A BLModuleInfo is removed as a module, a BLDeviceInfo as a whole device; any other
        // object is ignored with no callback.
        if(object instanceof BLModuleInfo){
            BLModuleInfo blModuleInfo = (BLModuleInfo) object;
            // A type-3 module bound directly to a device (did set, no sub-device) removes the
            // device from the family instead; if the device is not in the cache nothing happens
            // and the listener is not called.
            if(!TextUtils.isEmpty(blModuleInfo.getDid()) && TextUtils.isEmpty(blModuleInfo.getSubDevId()) && blModuleInfo.getType() == 3){
                BLDeviceInfo blDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(blModuleInfo.getDid());
                if (blDeviceInfo != null) {
                    new DeleteDevOutFamilyTask(deleteInterfacer).execute(blDeviceInfo);
                }
            }else{
                new DeleteModuleTask(deleteInterfacer).execute(blModuleInfo);
            }
            
        }else if(object instanceof BLDeviceInfo){
            new DeleteDevOutFamilyTask(deleteInterfacer).execute((BLDeviceInfo) object);
        }
        
    }
    
    
    /**
     * Deletes a module, and for some types its linked module, on the server, then removes the
     * sub-device or matching timers on the device and cleans up local rows.
     */
    private class DeleteModuleTask extends AsyncTask<BLModuleInfo, Void, FamilyEditResult> {
        private BLModuleInfo mModuleInfo;
        /**
         * Filled only when a linked module is found; onPostExecute then deletes its row too.
         */
        private BLModuleInfo mRelationModuleInfo;
        BLProgressDialog     progressDialog;
        private DeleteInterfacer mDeleteInterfacer;

        public DeleteModuleTask(DeleteInterfacer deleteInterfacer) {
            mDeleteInterfacer = deleteInterfacer;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(mContext, R.string.str_common_saving);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(BLModuleInfo... params) {
            mModuleInfo = params[0];
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(mContext);
            if (timestamp != null && timestamp.getError() == 0) {
                ModuleListDeleteParam moduleParam = new ModuleListDeleteParam();
                moduleParam.setVersion(mFamilyInfo.getVersion());
                // The request always starts with the module's own id; a linked id may follow.
                moduleParam.getModuleidlist().add(mModuleInfo.getModuleId());
                // For types 11 and 12 the linked module found by queryStbChannelModule is added to
                // the same request; any exception during lookup is swallowed and only the main id
                // is sent.
                if(mModuleInfo.getType() == 12 || mModuleInfo.getType() == 11){
                    try {
                        ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfoDao(mDBHelper).queryStbChannelModule(mModuleInfo.getModuleId());
                        if(moduleRelationInfo != null){
                            mRelationModuleInfo = new BLModuleInfoDao(mDBHelper).queryForId(moduleRelationInfo.getModuleId());
                            if(mRelationModuleInfo != null){
                                moduleParam.getModuleidlist().add(mRelationModuleInfo.getModuleId());
                            }
                        }

                    } catch (Exception e) {
                    }
                }

                String data = JSON.toJSONString(moduleParam);
                byte[] body = BLEncryptUtils.aesNoPadding(timestamp.getKey(), data);
                UserHeadParam userHeadParam = new UserHeadParam(timestamp.getTimestamp(), BLEncryptUtils.MD5String(data + "SIGN_SALT_PLACEHOLDER" + timestamp.getTimestamp() + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser familyHttpPostAccesser = new FamilyHttpPostAccesser(mContext);
                // On the server's success hook the delete listener is told family data changed, if
                // one was given.
                familyHttpPostAccesser.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                    @Override
                    public void success() {
                       if(mDeleteInterfacer != null){
                           mDeleteInterfacer.onFamilyDataUpdate();
                       }
                    }                
                });
                FamilyEditResult familyEditResult = familyHttpPostAccesser.execute(BLApiUrls.Family.DELETE_MODULE_LIST(), mFamilyInfo.getFamilyId(), userHeadParam, body, FamilyEditResult.class);

                // Only after the server deletes a sub-device's module is the sub-device removed
                // from its gateway, trying up to three times and stopping at the first success;
                // the outcome does not change the returned result.
                if(familyEditResult != null && familyEditResult.getError() == 0 && !TextUtils.isEmpty(mModuleInfo.getSubDevId())){
                    BLBaseResult baseResult = null;
                    for (int i = 0; i < 3; i++) {
                        baseResult = BLLet.Controller.subDevDel(mModuleInfo.getDid(), mModuleInfo.getSubDevId());
                        if(baseResult != null && baseResult.succeed()){
                            break;
                        }
                    }
                }
                
                BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByDid(mModuleInfo.getDid());
                // Timer cleanup runs only when the server delete succeeded and the device's
                // profile marks it as an RM device.
                if(familyEditResult != null && familyEditResult.getError() == 0 && devProfileInfo != null && BLDevSrvConstans.isRMDevice(devProfileInfo)){
                    // Reads the device's "rmtimer" status, retrying up to three times; if all
                    // attempts fail no timers are touched.
                    BLStdControlParam blStdControlParam = BLDevCtrDataUtils.getDevStatus("rmtimer");
                    BLStdControlResult blStdControlResult = null;
                    for (int i = 0; i < 3; i++) {
                        blStdControlResult =  BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, blStdControlParam);
                        if(blStdControlResult != null && blStdControlResult.succeed()){
                            break;
                        }
                    }
                    if(blStdControlResult != null && blStdControlResult.succeed()){
                        List<BLRmPeriodTaskInfo> infoList = BLDevCtrDataUtils.rmPeriodTaskParse(blStdControlResult.getData());
                        for (BLRmPeriodTaskInfo blRmPeriodTaskInfo : infoList) {
                            // Timer names are split on dots; a task named "abc.on" with module id
                            // "abc" has two parts and a first part equal to the id, so it is
                            // deleted by its index.
                            String splitstr[] = blRmPeriodTaskInfo.getName().split("\\.");
                            if(splitstr.length > 1 && mModuleInfo.getModuleId().equals(splitstr[0])){
                                blStdControlParam = BLDevCtrDataUtils.rmTimerTaskDel(blRmPeriodTaskInfo.getIndex());
                                BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, blStdControlParam);
                            }
                            // A second naming scheme is tried on every task; when it yields the
                            // module id the task is deleted and the loop moves on.
                            String moduleId = RMSleepCurveTool.try2ParseModuleId(blRmPeriodTaskInfo.getName());
                            if (!TextUtils.isEmpty(moduleId)) {
                                if (mModuleInfo.getModuleId().equals(moduleId)) {
                                    blStdControlParam = BLDevCtrDataUtils
                                            .rmTimerTaskDel(blRmPeriodTaskInfo.getIndex());
                                    BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, blStdControlParam);
                                    continue;
                                }
                                if (moduleId.length() < 16) {
                                    // Shorter ids are matched against the AC cloud id of the module
                                    String cloudId = RMSleepCurveTool.try2GetAcCloudId(mDBHelper, mModuleInfo);
                                    // Logs both ids so a missed match between the timer and the
                                    // module's cloud id can be traced.
                                    BLLog.d("BLModulePresenter.del.sleepTimer",
                                            String.format("moduleId[%s], acCloudId[%s]", moduleId, cloudId));
                                    if (moduleId.equals(cloudId)) {
                                        blStdControlParam = BLDevCtrDataUtils
                                                .rmTimerTaskDel(blRmPeriodTaskInfo.getIndex());
                                        BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, blStdControlParam);
                                    }
                                }
                            }
                        }
                    }
                }
                // Returned whether or not the device-side cleanup succeeded; only the server
                // result decides the local cleanup.
                return familyEditResult;
            }
            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // Local rows change only after the server accepted the delete, so a failed request
            // leaves the database as it was.
            if(result != null && result.getError() == 0){
                BLSettings.MEED_REFRESH_ROOM = true;
                try {
                    BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mDBHelper);
                    blModuleInfoDao.deleteModule(mModuleInfo);
                    if(mRelationModuleInfo != null){
                        blModuleInfoDao.deleteModule(mRelationModuleInfo);
                    }
                    // The new version is stored before checking whether the device is still in
                    // use.
                    mFamilyInfo.setVersion(result.getVersion());
                    mApplication.mBLFamilyManager.updateFamilyInfo(mDBHelper, mFamilyInfo);
                    if(!TextUtils.isEmpty(mModuleInfo.getDid()) || !TextUtils.isEmpty(mModuleInfo.getSubDevId())){
                    // do/while(false) lets break skip the device removal while any local module
                    // still refers to it. For a sub-device "S1" with one remaining module, the
                    // query returns it and the device stays.
                    do {
                        String did = TextUtils.isEmpty(mModuleInfo.getSubDevId()) ? mModuleInfo.getDid() : mModuleInfo.getSubDevId();
                        // A sub-device's modules are looked up by its own id; a top-level device's
                        // by its did.
                        List<BLModuleInfo> blModuleInfos = TextUtils.isEmpty(mModuleInfo.getSubDevId()) ? blModuleInfoDao.queryModuleInfoByDeviceId(did) : blModuleInfoDao.queryModuleInfoBySubDeviceId(did);
                        if(!blModuleInfos.isEmpty()){
                            break;
                        }
                        BLDeviceInfo blDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
                        // Reached only when no module remains for the device, so the device leaves
                        // the cache and local tables once its last module is gone.
                        mApplication.mBLDeviceManager.deleteDevice(blDeviceInfo);
                        } while (false);
                    }
                    if(mDeleteInterfacer != null){
                        // The module is passed and the device is null, matching the module branch
                        // of the callback.
                        mDeleteInterfacer.onDeleteSuccess(mModuleInfo, null);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                
            }
            // Dismissed on every outcome, including a null result when no timestamp could be
            // obtained.
            progressDialog.dismiss();
        }

    }
    
  
    /**
     * Removes one device from the family on the server, unregisters it from the camera cloud for
     * two product ids, then deletes it and its modules locally.
     */
    private class DeleteDevOutFamilyTask extends AsyncTask<BLDeviceInfo, Void, FamilyEditResult> {
        
        private DeleteInterfacer mDeleteInterfacer;
        private BLProgressDialog     progressDialog;
        private BLDeviceInfo         mDevInfo;

        public DeleteDevOutFamilyTask(DeleteInterfacer deleteInterfacer) {
            mDeleteInterfacer = deleteInterfacer;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(mContext, R.string.str_common_saving);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(BLDeviceInfo... params) {
            // Stays null when no usable timestamp is available, which onPostExecute treats as
            // failure.
            FamilyEditResult result = null;
            BLPassthroughResult passthroughResult = null;
            mDevInfo = params[0];
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(mContext);
            if (timestamp != null && timestamp.getError() == 0) {

                DeleteDevParam devParam = new DeleteDevParam();
                // Family id and version come from the static HomePageActivity.mBlFamilyInfo, not
                // from mFamilyInfo; the same object gets the new version afterwards.
                devParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                devParam.setUserid(AppContents.getUserInfo().getUserId());
                devParam.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());

                // Only the device's did is sent; the server removes the device by that id.
                devParam.setDid(mDevInfo.getDid());
                String data = JSON.toJSONString(devParam);
                byte[] body = BLEncryptUtils.aesNoPadding(timestamp.getKey(), data);
                UserHeadParam userHeadParam = new UserHeadParam(timestamp.getTimestamp(),
                        BLEncryptUtils.MD5String(data + "SIGN_SALT_PLACEHOLDER"
                                + timestamp.getTimestamp() + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());

                FamilyHttpPostAccesser familyHttpPostAccesser = new FamilyHttpPostAccesser(
                        mContext);
                familyHttpPostAccesser.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                    @Override
                    public void success() {
                        if(mDeleteInterfacer != null){
                            mDeleteInterfacer.onFamilyDataUpdate();
                        }
                    }
                });
                result = familyHttpPostAccesser.execute(
                        BLApiUrls.Family.DELETE_DEV(),
                        HomePageActivity.mBlFamilyInfo.getFamilyId(), userHeadParam, body,
                        FamilyEditResult.class);
                // Camera cleanup runs only after the server removed the device.
                if (result != null && result.getError() == 0) {
                    if (mDevInfo.getPid().equals("00000000000000000000000021270000")) {
                        for (int i = 0; i < 3; i++) {
                            // For this product id the serial number is fetched from the device by
                            // passthrough, with up to three attempts stopping at the first
                            // success.
                            passthroughResult = BLLet.Controller.dnaPassthrough(mDevInfo.getDid(), null,
                                    CameraAccessTokenHelper.getInstance().getSerialNum());
                            if (passthroughResult != null && passthroughResult.succeed()) {
                                break;
                            }

                        }

                        if (passthroughResult != null && passthroughResult.succeed()) {
                            CameraHomeFragment.SerialNumberInfo serialNumberInfo = CameraAccessTokenHelper.getInstance()
                                    .getSerialNum(passthroughResult.getData());
                            // The camera is unregistered only when the reply parses and its code
                            // is 0.
                            if (serialNumberInfo != null && serialNumberInfo.getCode() == 0) {
                                CameraAccessTokenHelper.getInstance().delDevSync(mContext, serialNumberInfo.getSerial_number());
                            }
                        }
                    }else if(mDevInfo.getPid().equals("0000000000000000000000008d270000")){
                        // For this other product id the serial number is built from the did and
                        // extend fields, with no device round trip.
                        CameraAccessTokenHelper.getInstance().delDevSync(mContext, BLConstants.EZCameraConstants.getExtendSn(mDevInfo.getDid(), mDevInfo.getExtend()));
                    }
                }
            }
            return result;
        }
        
        
        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            if (result != null && result.getError() == 0) {
                // The version is stored on the static family object that supplied it for the
                // request.
                HomePageActivity.mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(mDBHelper, HomePageActivity.mBlFamilyInfo);
                // Removes the device and its local modules before the listener hears of it, so the
                // listener reads the updated state.
                deleteDevice(mDevInfo);
                // The module is null and the device is passed, matching the device branch of the
                // callback.
                mDeleteInterfacer.onDeleteSuccess(null, mDevInfo);
                BLSettings.MEED_REFRESH_ROOM = true;
            }
            progressDialog.dismiss();
        }
        
        /**
         * Called only with mDevInfo, so the manager deletion and the module query both refer to
         * the same device.
         */
        private void deleteDevice(BLDeviceInfo infoParam) {
            mApplication.mBLDeviceManager.deleteDevice(mDevInfo);
            try {
                BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mDBHelper);
                // Deletes every local module stored under the device's did.
                blModuleInfoDao.deleteModuleList(blModuleInfoDao.queryModuleInfoByDeviceId(infoParam.getDid()));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    

    /**
     * Sends an edited module to the server and, on success, stores the new family version; the
     * listener always gets the result.
     */
    private class EditModuleInfoTask extends AsyncTask<Void, Void, FamilyEditResult> {
        private ModuleInfo        moduleInfo;
        private BLProgressDialog  progressDialog;
        private OnEditModuleListener onEditModuleListener;

        private EditModuleInfoTask(ModuleInfo moduleInfo, OnEditModuleListener onEditModuleListener){
            super();
            this.moduleInfo = moduleInfo;
            this.onEditModuleListener = onEditModuleListener;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses R.string.saving, unlike the other tasks' dialog text.
            progressDialog = BLProgressDialog.createDialog(mContext, R.string.saving);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(Void... params) {
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(mContext);
            if (timestamp != null && timestamp.getError() == 0) {
                CreateModuleParam moduleParam = new CreateModuleParam();
                moduleParam.setUserid(AppContents.getUserInfo().getUserId());
                moduleParam.setVersion(mFamilyInfo.getVersion());
                // The module is serialised exactly as the caller built it.
                moduleParam.setModuleinfo(moduleInfo);

                String data = JSON.toJSONString(moduleParam);
                // The signature is taken over the plaintext before encryption, the same input the
                // other requests sign.
                UserHeadParam userHeadParam = new UserHeadParam(timestamp.getTimestamp(), BLEncryptUtils.MD5String(data + "SIGN_SALT_PLACEHOLDER" + timestamp.getTimestamp() + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                // The header family id comes from the static HomePageActivity.mBlFamilyInfo while
                // the version above comes from mFamilyInfo.
                userHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                byte[] body = BLEncryptUtils.aesNoPadding(timestamp.getKey(), data);
                FamilyHttpPostAccesser familyHttpPostAccesser = new FamilyHttpPostAccesser(mContext);
                // On the server's success hook the edit listener is told family data changed, if
                // one was given.
                familyHttpPostAccesser.setOnLoadListener(new FamilyDataUpdateSingleTask.OnLoadListener() {
                    @Override
                    public void success() {
                        if(onEditModuleListener != null){
                            onEditModuleListener.onFamilyDataUpdate();
                        }
                    }
                });
                return familyHttpPostAccesser.execute(BLApiUrls.Family.EDIT_MODULE(), HomePageActivity.mBlFamilyInfo.getFamilyId(), userHeadParam, body, FamilyEditResult.class);
            }
            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // The dialog closes before any result handling, so it is gone even when the result is
            // null.
            progressDialog.dismiss();

            // Success here is decided by isSuccess rather than an error code of 0.
            if (result != null && result.isSuccess()) {
                mFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(mDBHelper, mFamilyInfo);
            }
            if(onEditModuleListener != null){
                // Called for every outcome, so the listener gets null when no timestamp was
                // available or the post gave no result.
                onEditModuleListener.onResult(result);
            }
        }
    }
    

}
