/*
 * Lists the devices of a family that a scene, a linkage or device control can use, and opens the
 * screen where the user picks parameters for a chosen device. A query runs an AsyncTask that reads
 * rooms and modules from the local database. It filters them by module type and device profile,
 * plus optional protocol and product-id lists, then hands the kept modules to a
 * DevLinkQueryListener. While scanning, it records each module's room in a map that queryDevRoom
 * reads. A room lookup therefore returns null until a family-wide query has reached that module.
 * toLinkDevParamSelectActivity picks the target activity from the module type, or else from the
 * device profile and product id.
 */
package cn.com.broadlink.econtrol.plus.mvp.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity;
import cn.com.broadlink.econtrol.plus.activity.Ms1CmdSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.LinkDevParamSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.RMAcParamSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMCurtainActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMCustomAcActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMFanActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMLampActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMStbActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMStbChannelActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMTcSwitchActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMTvActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmCustomActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmCustomPanelActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneRmAcSetActivity;
import cn.com.broadlink.econtrol.plus.activity.sp.SpParamSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.vartual.TTSDevActivity;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLPidConstants;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.mvp.model.DevLinkModel;
import cn.com.broadlink.econtrol.plus.mvp.view.DevLinkQueryListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevLinkPresenter implements DevLinkModel {
    
    /**界面类型，每中界面类型对应的操作界面不一样*/
    public static final int SCENE_LINK          = 1;                     // 场景联动
    public static final int LINKAGE_LINK        = 0;                     // 设备联动
    /**
     * This is the query task's link type unless the link-type constructor sets another one.
     */
    public static final int DEVICE_LINK         = -1;                    // 设备控制
    
    /**设备联动的情况下，是否是联动条件设备*/
    public static final int TYPE_LINKAGE_TRIGGER_DEV    = 1;
    /**
     * The type given to toLinkDevParamSelectActivity is passed unchanged in the INTENT_TYPE extra.
     */
    public static final int TYPE_LINKAGE_CONDITION_DEV  = 2;
    
    /**场景选择执行动作设备*/
    public static final int TYPE_SELECT_SCENE_EXECUTE_DEV  = 0;
    
    /**
     * Maps a module id to its room. It is filled by the query task as it walks the rooms and is
     * only ever added to, so entries from earlier queries and families remain.
     */
    private Map<String, BLRoomInfo> mRoomMap;

    public DevLinkPresenter() {
    	mRoomMap = new HashMap<String, BLRoomInfo>();
    }
    
    @Override
    public BLRoomInfo queryDevRoom(String moduldId) {
    	
    	// Returns null for a module that no family-wide query has reached. The single-device query
    	// by id never fills this map.
    	return mRoomMap.get(moduldId);
    }
    
    @Override
    public void queryFamilyLinkDevList(DevLinkQueryListener devLinkQueryListener, DatabaseHelper helper, String familyid, String excludeId, ArrayList<String> pidList, ArrayList<String> protocolList) {
        // excludeId becomes the task's device id. When it is non-empty, the task returns only that
        // device's module. Otherwise the pid and protocol lists filter the result, and the link
        // type stays DEVICE_LINK.
        new QuryFamilyLinkDevListTask(helper, devLinkQueryListener, excludeId, pidList, protocolList).execute(familyid);
    }
    
    @Override
    public void queryFamilyLinkDevList(DevLinkQueryListener devLinkQueryListener, DatabaseHelper helper, String familyid, int linkType) {
        // No filter lists are set here, so only the link type and the device profiles decide which
        // devices are kept.
        new QuryFamilyLinkDevListTask(helper, devLinkQueryListener, linkType).execute(familyid);
    }

    private class QuryFamilyLinkDevListTask extends AsyncTask<String, Void, Void> {
        
        /**
         * Filled on the background thread and passed to the listener after doInBackground returns.
         * Each task starts with its own empty list.
         */
        private List<BLModuleInfo>  moduleList = new ArrayList<BLModuleInfo>();
        private DatabaseHelper         helper;
        private DevLinkQueryListener  devLinkQueryListener;
        private String              mDid;
        private ArrayList<String>   mProtocolList;
        private ArrayList<String>   mPidList;
        private int                 mLinkType = DEVICE_LINK;
        
        
        public QuryFamilyLinkDevListTask(DatabaseHelper helper, DevLinkQueryListener devLinkQueryListener, String did, ArrayList<String> pidList, ArrayList<String> protocolList) {
            this.helper = helper;
            this.devLinkQueryListener = devLinkQueryListener;
            this.mDid = did;
            this.mPidList = pidList;
            this.mProtocolList = protocolList;
        }
        
        public QuryFamilyLinkDevListTask(DatabaseHelper helper, DevLinkQueryListener devLinkQueryListener, int linkType) {
            this.helper = helper;
            this.devLinkQueryListener = devLinkQueryListener;
            this.mLinkType = linkType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The listener is optional. As AsyncTask callbacks, this one and onPostExecute run on
            // the UI thread.
            if(devLinkQueryListener != null) {
                devLinkQueryListener.onPreExecute();
            }
        }
        
        @Override
        protected Void doInBackground(String... params) {
            // Only the first parameter is read, and it is used as the family id.
            String familyid = params[0];
            boolean isFilterProtocol = false;
            boolean isFilterPid = false;
            // An empty list counts as no filter, the same as null.
            if(mProtocolList != null && !mProtocolList.isEmpty()) {
                isFilterProtocol = true;
            }
            if(mPidList != null && !mPidList.isEmpty()) {
                isFilterPid = true;
            }

            // Any exception in the scan is swallowed. The listener still receives the modules
            // gathered before it.
            try {
                FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(helper);
                BLDeviceInfoDao deviceInfoDao = new BLDeviceInfoDao(helper);
                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(helper);

                List<BLRoomInfo> familyAllRoomList = familyRoomRelationDao.queryFamilyAllRoomList(familyid);
                
                // With a device id, the task returns at most one module: the master module for
                // that id, or else the first module that lists it as a sub-device. Rooms, module
                // types and filters are skipped.
                if(!TextUtils.isEmpty(mDid)) {
                    BLModuleInfo masterModuleInfo = moduleInfoDao.queryMasterModuleInfo(mDid);
                    if(masterModuleInfo == null) {
                        List<BLModuleInfo> queryModuleInfoBySubDeviceId = moduleInfoDao.queryModuleInfoBySubDeviceId(mDid);
                        if(queryModuleInfoBySubDeviceId != null && !queryModuleInfoBySubDeviceId.isEmpty()) {
                            masterModuleInfo = queryModuleInfoBySubDeviceId.get(0);
                        }
                    }
                    if(masterModuleInfo != null) {
                        moduleList.add(masterModuleInfo);
                    }
                    return null;
                }
                // Each module found is mapped to its room before any check, so modules dropped
                // below still get a room entry.
                for(int i = 0; i < familyAllRoomList.size(); i++) {
                    List<BLModuleInfo> devModuleList = moduleInfoDao.queryDevModuleListByFamilyId(familyid, familyAllRoomList.get(i).getRoomId());
                    if (!devModuleList.isEmpty()) {
                        for (BLModuleInfo moduleInfo : devModuleList) {
                        	
                            mRoomMap.put(moduleInfo.getModuleId(), familyAllRoomList.get(i));
                            
                            // Type 3 modules are checked against their device record. The device
                            // is looked up by sub-device id when one is set, otherwise by the
                            // module's did. If no device record is found, the module is dropped.
                            if(moduleInfo.getType() == 3) {
                                
                                BLDeviceInfo queryForId = null; 
                                if(TextUtils.isEmpty(moduleInfo.getSubDevId())) {
                                    queryForId = deviceInfoDao.queryForId(moduleInfo.getDid());
                                } else {
                                    queryForId = deviceInfoDao.queryForId(moduleInfo.getSubDevId());
                                }
                                
                                if(queryForId != null) {
                                    BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(queryForId.getPid());
                                    
                                    // Devices with no profile, in the RM category, or with a
                                    // sensor or camera product id are never offered.
                                    if(profileInfo == null || BLDevSrvConstans.isRMCategory(profileInfo.getSrvs())
                                            || BLPidConstants.isSensorDev(queryForId.getPid()) 
                                            || BLPidConstants.isCamera(queryForId.getPid())) {
                                        continue;
                                    }
                                    
                                    boolean isCurrentProtocol = false;
                                    if(isFilterProtocol && mProtocolList.contains(BLDevSrvConstans.getDevProtocol(profileInfo.getSrvs()))) {
                                        isCurrentProtocol = true;
                                    }
                                    
                                    boolean isCurrentPid = false;
                                    if(isFilterPid && mPidList.contains(queryForId.getPid())){
                                        isCurrentPid = true;
                                    }
                                    
                                    // A device is kept if any of these holds: its protocol or
                                    // product id is in a given list; the link type is scene or
                                    // linkage and its profile supports that; or no list is given
                                    // and the type is DEVICE_LINK. For example, with LINKAGE_LINK
                                    // and no lists, a device whose profile supports linkage is
                                    // kept and any other is dropped.
                                    if((isFilterProtocol && isCurrentProtocol) || (isFilterPid && isCurrentPid) || (mLinkType == SCENE_LINK && BLProfileTools.isSupportSceneDevice(profileInfo)) ||
                                            (mLinkType == LINKAGE_LINK && BLProfileTools.isSupportLinkDevice(profileInfo))
                                            || (!isFilterProtocol && !isFilterPid && mLinkType == DEVICE_LINK)) {
                                        moduleList.add(moduleInfo);
                                    }
                                    
                                }
                            } else {
                                // Modules of any other type are kept only when neither a protocol
                                // list nor a product-id list is given.
                                if(isFilterProtocol || isFilterPid) {
                                    continue;
                                }
                                moduleList.add(moduleInfo);
                            }
                            
                        }
                    }
                }
            } catch (Exception ignored) {
                
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(devLinkQueryListener != null) {
                // Called even when nothing matched, with an empty list.
                devLinkQueryListener.onPostExecute(moduleList);
            }
        }
    }
    
	@Override
	public void toLinkDevParamSelectActivity(Context context, BLModuleInfo linkModel, String action) {
		// Defaults the type to scene execution, which is the only type that can open an H5 scene
		// page.
		toLinkDevParamSelectActivity(context, linkModel, action, TYPE_SELECT_SCENE_EXECUTE_DEV);
	}

	// 场景选择执行动作
    @Override
    public void toLinkDevParamSelectActivity(Context context, BLModuleInfo linkModel, String action, int type) {
        
        // The device is looked up in the application's device cache, by sub-device id when set,
        // else by did. If it is not cached, the method returns and no screen opens.
        String devId = null;
        if(TextUtils.isEmpty(linkModel.getSubDevId())) {
            devId = linkModel.getDid();
        } else {
            devId = linkModel.getSubDevId();
        }
        
        BLDeviceInfo deviceInfo = ((EControlApplication) context.getApplicationContext()).mBLDeviceManager.queryDeivceFromCache(devId);
        if (deviceInfo == null) 
            return;
        
        // Every target activity receives the action, the device, the module and the type as
        // extras.
        Intent intent = new Intent();
        intent.putExtra("INTENT_ACTION", action);
        intent.putExtra("INTENT_DEVICE", deviceInfo);
        intent.putExtra("INTENT_MODEL", linkModel);
        intent.putExtra("INTENT_TYPE", type);

        // The module type is checked first, before any profile is read. For example, types 15, 16
        // and 17 all open RMTcSwitchActivity.
        if (linkModel.getType() == 11
            || linkModel.getType() == 24) {
            intent.setClass(context, RMTvActivity.class);
        } else if (linkModel.getType() == 10) {
            intent.setClass(context, SceneRmAcSetActivity.class);
        } else if (linkModel.getType() == 12
                   || linkModel.getType() == 25) {
            intent.setClass(context, RMStbActivity.class);
        } else if(linkModel.getType() == 26) {
            intent.setClass(context, RMFanActivity.class);
        } else if (linkModel.getType() == 14) {
            intent.setClass(context, RMStbChannelActivity.class);
        } else if (linkModel.getType() == 19
                   || linkModel.getType() == 21) {
            intent.setClass(context, RMLampActivity.class);
        } else if (linkModel.getType() == 18
                   || linkModel.getType() == 22) {
            intent.setClass(context, RMCurtainActivity.class);
        } else if (linkModel.getType() == 15
                   || linkModel.getType() == 16
                   || linkModel.getType() == 17) {
            intent.setClass(context, RMTcSwitchActivity.class);
        } else if (linkModel.getType() == 20) {
            intent.setClass(context, RmCustomActivity.class);
        } else if (linkModel.getType() == 23) {
            intent.setClass(context, RMCustomAcActivity.class);
        } else if(linkModel.getType() == 27) {
            intent.setClass(context, RmCustomPanelActivity.class);
        } else {
            // Any other module type is routed by the device's profile. With no profile, no screen
            // opens.
            BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
            if(profileInfo == null) {
                return;
            }
            // The SP category test runs before the product-id checks, so an SP device always goes
            // to SpParamSelectActivity.
            if (BLDevSrvConstans.isSPCategory(profileInfo.getSrvs())) {
                intent.setClass(context, SpParamSelectActivity.class);
            } else if("000000000000000000000000489c0000".equals(deviceInfo.getPid())) {     //tts设备
                intent.setClass(context, TTSDevActivity.class);
            } else if("0000000000000000000000008c270000".equals(deviceInfo.getPid())) {
                intent.setClass(context, RMAcParamSelectActivity.class);
            } else if (deviceInfo.getPid().equals("0000000000000000000000001f270000")) {
                intent.setClass(context, Ms1CmdSelectActivity.class);
            } else if (selectSelectCmdAndExitSceneHtml(type, deviceInfo.getPid())) {
                intent.putExtra("INTENT_PARAM", "?type=scene");
                intent.setClass(context, DeviceH5Activity.class);
            } else {
                // All remaining devices use the generic parameter selection screen.
                intent.setClass(context, LinkDevParamSelectActivity.class);
            }
        }

        context.startActivity(intent);
    }
    
    /**
     * Returns true only when the type is TYPE_SELECT_SCENE_EXECUTE_DEV and the product's H5
     * parameter path exists on disk. A null path, or any other type, gives false.
     */
    private boolean selectSelectCmdAndExitSceneHtml(int existType, String pid) {
        
        boolean existSceneHtml = false;
        
        if(existType == TYPE_SELECT_SCENE_EXECUTE_DEV) {
            String h5DeviceParamPath = BLStorageUtils.getH5DeviceParamPath(pid);
            if(h5DeviceParamPath != null) {
                existSceneHtml = new File(h5DeviceParamPath).exists();
            }
        }
        
        return existSceneHtml;
    }

}
