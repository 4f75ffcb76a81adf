/*
 * Keeps an in-memory list of the current family's devices in step with the ORMLite database and
 * the BLLet SDK controller, and tracks devices heard on the local network. switchFamily empties
 * the list and the SDK registry, reloads the family's rows, then registers each device with the
 * SDK. updateDevice, insterDevice and deleteDevice change the cached record and the database
 * together, while insterDeviceList touches only the cache and the SDK. scanNewDevice stamps each
 * sighting, and getLoaclWifiDeviceList returns only devices stamped within the last 15 seconds.
 * The device collections are static, the database helper is acquired lazily, and destory clears
 * both device collections, drops the singleton and releases the helper.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLDevSuidInfo;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.GetConfigDevParam;
import cn.com.broadlink.econtrol.plus.http.data.GetConfigDevResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance is shared through getInstance; it keeps the Context it was built with until destory
 * resets the static reference.
 */
public class BLDeviceManager {

    private static BLDeviceManager mBLDeviceManager;
    private Context mContext;
    
    /** 当前局域网的设备 实时的 */
    public static volatile HashMap<String, BLDNADevice> mLocalDeviceList = new HashMap<String, BLDNADevice>();
    /** 设备最新广播时间 */
    private static volatile HashMap<String, Long> mDevScanLastTime = new HashMap<String, Long>();
    /** 设备最新新增配网模式时间 */
    private static volatile HashMap<String, Long> mDevNewConfigTime = new HashMap<String, Long>();
    /** 当前家庭的设备 与数据库同步 */
    private static volatile List<BLDeviceInfo> mFamilyDevList = new ArrayList<BLDeviceInfo>();
    
    private DatabaseHelper mDatabaseHelper;
    
    /**
     * Only the first call after startup or after destory uses its context argument; later calls
     * return the existing instance and ignore it.
     */
    public static BLDeviceManager getInstance(Context context) {
        
        if (mBLDeviceManager == null) {
            mBLDeviceManager = new BLDeviceManager(context);
        }
        
        return mBLDeviceManager;
    }

    private BLDeviceManager(Context context) {
        mContext = context;
    }
    
    /**
     * 家庭切换 获取设备列表
     * @param familyId
     * @return
     */
    public List<BLDeviceInfo> switchFamily(String familyId) {
        
        try {
            FamilyDeviceRelationDao dao = new FamilyDeviceRelationDao(getHelper());
            // Clearing comes before the query, so if the query throws, the cache stays empty and
            // that empty list is returned.
            clearUserDevDate();
            mFamilyDevList.addAll(dao.queryDeviceAllListByFamilyId(familyId));
            // 添加所有设备到EcontrolNetWorkLib中
            addDevListToEContolNetWorkLib();
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        // This is the live shared list itself, so callers see later changes made by the other
        // methods.
        return mFamilyDevList;
    }
    
    /**
     * 添加所有设备到EcontrolNetWorkLib中
     */
    private void addDevListToEContolNetWorkLib() {
        if (mFamilyDevList != null) {
            for (int i = 0; i < mFamilyDevList.size(); i++) {
                // Each record is converted with cloneBLDNADevice before registration, and
                // addToDevToNetWorkInit may still skip it because of its pid.
                addToDevToNetWorkInit(mFamilyDevList.get(i).cloneBLDNADevice());
            }
        }

    }
    
    /**
     * 清理设备
     */
    public void clearUserDevDate() {
        mFamilyDevList.clear();
        // Also empties the SDK controller, so afterwards it knows only devices re-added through
        // addToDevToNetWorkInit.
        BLLet.Controller.removeAllDevice();
    }
    
    /**
     * 获取设备列表
     */
    public List<BLDeviceInfo> getDevList() {
        // Same live list that switchFamily returns.
        return mFamilyDevList;
    }
    
    /**
     * 从缓存查找设备
     * 
     * @param did
     */
    public synchronized BLDeviceInfo queryDeivceFromCache(String did) {
        
        // Null or empty did gives null without scanning.
        if (TextUtils.isEmpty(did)) {
            return null;
        }
        
        // Linear search by did: the first match wins, and entries with a null did are skipped.
        for (int i = 0; i < mFamilyDevList.size(); i++) {
            BLDeviceInfo devInfo = mFamilyDevList.get(i);
            if (devInfo != null && devInfo.getDid() != null) {
                if (devInfo.getDid().equals(did)) {
                    return devInfo;
                }
            }
        }
        
        return null;
    }
    
    /**
     * 从数据库查找设备
     * 
     * @param did
     */
    public BLDeviceInfo queryDeivceFromDB(String did) {
        if (TextUtils.isEmpty(did)) {
            return null;
        }
        try {
            BLDeviceInfoDao dao = new BLDeviceInfoDao(getHelper());
            // did is passed as the row id, so this is a primary-key lookup; the result is null
            // when there is no row or on SQLException.
            return dao.queryForId(did);
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * 局域网新设备加入
     * @param device
     */
    public synchronized void scanNewDevice(BLDNADevice device, boolean isFromBrocast) {
        // Both maps are keyed by did, so a later sighting of the same device replaces its object
        // and refreshes its timestamp.
        mDevScanLastTime.put(device.getDid(), System.currentTimeMillis());
        mLocalDeviceList.put(device.getDid(), device);
        // The new-config time is only ever set here; getLoaclWifiDeviceList decides from its age
        // whether the flag still holds.
        if (device.isNewconfig()) {
            mDevNewConfigTime.put(device.getDid(), System.currentTimeMillis());
        }
    }

    /**
     * 更新设备
     */
    public void updateDevice(BLDeviceInfo deviceInfo) {
        try { 
            BLDeviceInfoDao dao = new BLDeviceInfoDao(getHelper());
            // An existing cached object is reused so other holders of that reference see the new
            // values; otherwise a fresh record is appended to the cache before saving.
            BLDeviceInfo devInfo = queryDeivceFromCache(deviceInfo.getDid());
            if (devInfo == null) {
                devInfo = new BLDeviceInfo();
                mFamilyDevList.add(devInfo);
            }
            
            // pdid is not among the copied fields, so a cached record keeps whatever pdid it
            // already had.
            devInfo.setDid(deviceInfo.getDid());
            devInfo.setMac(deviceInfo.getMac());
            devInfo.setDeviceType(deviceInfo.getDeviceType());
            devInfo.setPid(deviceInfo.getPid());
            devInfo.setKey(deviceInfo.getKey());
            devInfo.setLock(deviceInfo.isLock());
            devInfo.setName(deviceInfo.getName());
            devInfo.setPassword(deviceInfo.getPassword());
            devInfo.setSubDevice(deviceInfo.getSubDevice());
            devInfo.setTerminalId(deviceInfo.getTerminalId());
            devInfo.setExtend(deviceInfo.getExtend());
            
            dao.createOrUpdate(devInfo);
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 同步设备到当前家庭的设备列表
     */
    public void insterDeviceList(BLDeviceInfo deviceInfo, String familyId) {
        // Does anything only when the given family is the one HomePageActivity currently holds; it
        // writes to the cache and the SDK, never to the database.
        if (HomePageActivity.mBlFamilyInfo != null
                && HomePageActivity.mBlFamilyInfo.getFamilyId().equals(familyId)) {
            BLDeviceInfo devInfo = queryDeivceFromCache(deviceInfo.getDid());
            if (devInfo == null) {
                devInfo = new BLDeviceInfo();
                mFamilyDevList.add(devInfo);
            }
            devInfo.setDid(deviceInfo.getDid());
            devInfo.setPdid(deviceInfo.getPdid());
            devInfo.setTerminalId(deviceInfo.getTerminalId());
            devInfo.setKey(deviceInfo.getKey());
            devInfo.setLock(deviceInfo.isLock());
            devInfo.setMac(deviceInfo.getMac());
            devInfo.setName(deviceInfo.getName());
            devInfo.setPassword(deviceInfo.getPassword());
            devInfo.setDeviceType(deviceInfo.getDeviceType());
            devInfo.setPid(deviceInfo.getPid());
            devInfo.setExtend(deviceInfo.getExtend());
            // 添加到网络库
            addToDevToNetWorkInit(devInfo.cloneBLDNADevice());
        }
    }
    
    /**
     * 添加设备
     */
    public void insterDevice(BLDNADevice deviceInfo, String roomId, String familyId) {
        try {
            BLDeviceInfo devInfo = queryDeivceFromCache(deviceInfo.getDid());
            if (devInfo == null) {
                devInfo = new BLDeviceInfo();
                mFamilyDevList.add(devInfo);
            }
                
            BLDeviceInfoDao dao = new BLDeviceInfoDao(getHelper());
            devInfo.setDid(deviceInfo.getDid());
            devInfo.setMac(deviceInfo.getMac());
            devInfo.setDeviceType(deviceInfo.getType());
            devInfo.setPid(deviceInfo.getPid());
            devInfo.setKey(deviceInfo.getKey());
            devInfo.setLock(deviceInfo.isLock());
            devInfo.setName(deviceInfo.getName());
            devInfo.setPassword(deviceInfo.getPassword());
            // The SDK device's id becomes terminalId, and its type becomes deviceType.
            devInfo.setTerminalId(deviceInfo.getId());
            devInfo.setPdid(deviceInfo.getpDid());
            devInfo.setExtend(deviceInfo.getExtend());
            // The device row is written before the relation row that points to it.
            dao.createOrUpdate(devInfo);
            
            FamilyDeviceRelationDao relationDao = new FamilyDeviceRelationDao(getHelper());
            FamilyDeviceRelation relation = new FamilyDeviceRelation();
            relation.setDeviceInfo(devInfo);
            relation.setRoomId(roomId);
            relation.setFamilyId(familyId);
            // create inserts a new relation row rather than updating an existing one.
            relationDao.create(relation);

            // 添加到网络库
            addToDevToNetWorkInit(deviceInfo);
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 添加到网络库
     * @param deviceInfo
     */
    private void addToDevToNetWorkInit(final BLDNADevice deviceInfo) {
        // 通用设备的pid不加入网络库
        if (deviceInfo != null && deviceInfo.getPid() != null
                && !deviceInfo.getPid().equals("0000000000000000000000008d270000")) {
            // Reached only for a non-null device whose pid is non-null and differs from the fixed
            // pid above; all other devices are left out of the SDK controller without notice.
            BLLet.Controller.addDevice(deviceInfo);
        }
    }
    
    /**
     * 绑定设备
     */
    public void boundDevToUser(final BLDNADevice devInfo) {
        // The server binding runs on a new thread so the caller returns at once; the result of
        // bindWithServer is discarded.
        new Thread(new Runnable() {
            @Override
            public void run() {// 网络请求，放在子线程执行
                BLLet.Controller.bindWithServer(devInfo);
            }
        }).start();
    }
    
    /**
     * 获取WIFI设备列表
     */
    public synchronized List<BLDNADevice> getLoaclWifiDeviceList() {
        // 设备扫描的内容在15秒以内
        List<BLDNADevice> loaclWifiDeviceList = new ArrayList<BLDNADevice>();
        
        // The loop runs under this object's lock, the same lock scanNewDevice takes when it writes
        // these maps.
        Iterator<Map.Entry<String, BLDNADevice>> iterator = mLocalDeviceList.entrySet().iterator();

        while (iterator.hasNext()) {
            BLDNADevice blLocalDevie = (BLDNADevice) iterator.next().getValue();
            Long lastTime = mDevScanLastTime.get(blLocalDevie.getDid());
            
            // Only devices heard within the last 15 seconds are listed; e.g. a device last seen at
            // 100000 ms is included at 114999 ms and left out at 115000 ms, though it stays in the
            // map.
            if (lastTime != null && System.currentTimeMillis() - lastTime.longValue() < 15 * 1000) {
                Long newConfigTime = mDevNewConfigTime.get(blLocalDevie.getDid());
                // The new-config flag on the shared device object is recomputed with the same
                // 15-second window on every call, so it turns false once that window passes.
                boolean setted = newConfigTime != null 
                        && System.currentTimeMillis() - newConfigTime.longValue() < 15 * 1000;
                blLocalDevie.setNewconfig(setted);
                
                BLLog.d("LoaclWifiDevice", "did:" + blLocalDevie.getDid() +
                        "Newconfig:" + blLocalDevie.isNewconfig());
                
                loaclWifiDeviceList.add(blLocalDevie);
            }
        }
        
        return loaclWifiDeviceList;
    }
    
    /**
     * 删除设备
     */
    public synchronized void deleteDevice(BLDeviceInfo device) {
        try {
            BLDeviceInfoDao deviceInfoDao = new BLDeviceInfoDao(getHelper());
            // The row is deleted first; the cache entry and the SDK registration are removed only
            // if that succeeds.
            deviceInfoDao.deleteDevice(device);
            // The cached object is found by did because the argument may be a different instance
            // from the one held in the list.
            mFamilyDevList.remove(queryDeivceFromCache(device.getDid()));
            // 从网络库中移除设备
            BLLet.Controller.removeDevice(device.getDid());
            
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 销毁数据
     */
    public void destory() {
        // The scan-time maps are not cleared; with the singleton dropped, the next getInstance
        // builds a new instance with the context it is given.
        mFamilyDevList.clear();
        mLocalDeviceList.clear();
        mBLDeviceManager = null;
        releaseHelper();
    }

    private DatabaseHelper getHelper() {
        // Acquired once per instance and reused by every DAO this class creates.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    /**
     * Release the database helper when finish the variables.
     */
    private void releaseHelper() {
        if (mDatabaseHelper != null) {
            // Balances the one getHelper acquisition; the field is reset so a later use acquires
            // again.
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }
    
    /**
     * 获取支持ifttt设备
     * 
     * @return List<BLDeviceInfo>
     */
    @SuppressWarnings({"rawtypes" })
    public List<BLDeviceInfo> iftttDevList(){
        List<BLDeviceInfo> iftttDevs = new ArrayList<BLDeviceInfo>();
        for (BLDeviceInfo deviceInfo : mFamilyDevList) {
            // Only devices without a parent did are considered.
            if (TextUtils.isEmpty(deviceInfo.getPdid())) {// 子设备没有
                // Devices with no profile are skipped; for the others only the first suid's
                // interface list decides.
                BLDevProfileInfo devProfile = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
                if (devProfile != null) {
                    List<BLDevSuidInfo> suids = devProfile.getSuids();
                    if (BLDevSrvConstans.isIFTTTCategory(suids.get(0).getIntfsList())) {
                        iftttDevs.add(deviceInfo);
                    }
                }
            }
        }
        return iftttDevs;
    }
    
    /**
     * 获取遥控设备
     * 
     * @return List<BLDeviceInfo>
     */
    public List<BLDeviceInfo> rmDevList() {
        List<BLDeviceInfo> rmDevs = new ArrayList<BLDeviceInfo>();
        for (BLDeviceInfo deviceInfo : mFamilyDevList) {
            if (TextUtils.isEmpty(deviceInfo.getPdid())) {// 子设备没有
                BLDevProfileInfo devProfile = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
                if (devProfile != null) {
                    // Chosen from the profile's srvs list, not from its interfaces.
                    if (BLDevSrvConstans.isRMCategory(devProfile.getSrvs())) {
                        rmDevs.add(deviceInfo);
                    }
                }
            }
        }
        return rmDevs;
    }
    
    /**
     * 获取支持rfsend的遥控设备
     * 
     * @return List<BLDeviceInfo>
     */
    @SuppressWarnings({"rawtypes" })
    public List<BLDeviceInfo> rmRFDevList() {
        List<BLDeviceInfo> rmRFDevs = new ArrayList<BLDeviceInfo>();
        for (BLDeviceInfo deviceInfo : mFamilyDevList) {
            if (TextUtils.isEmpty(deviceInfo.getPdid())) {// 子设备没有
                BLDevProfileInfo devProfile = BLProfileTools.queryProfileInfoByPid(deviceInfo.getPid());
                if (devProfile != null) {
                    if (BLDevSrvConstans.isRMCategory(devProfile.getSrvs())) {
                        List<BLDevSuidInfo> suids = devProfile.getSuids();
                        // Narrows the RM devices to those whose first suid lists the "rfsend"
                        // interface.
                        List<String> suidsList = suids.get(0).getIntfsList();
                        if(suidsList.contains("rfsend")) {
                            rmRFDevs.add(deviceInfo);
                        }
                    }
                }
            }
        }
        return rmRFDevs;
    }

    /**
     * 向服务器查询设备配置列表
     * @return 
     */
    public List<String> queryAddFamilyDevList(List<String> dids, List<String> sdids) {
        
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        
        // The timestamp result supplies both the AES key and the signing timestamp; any result
        // other than one with error 0 makes this method return null.
        if (timestampResult != null && timestampResult.getError() == 0) { 
            // 上传参数
            GetConfigDevParam params = new GetConfigDevParam();
            params.setDids(dids);
            params.setSdids(sdids);
            // The same JSON text is encrypted as the request body and, joined with a fixed string,
            // the timestamp and the user id, hashed with MD5 into the header signature.
            String jsonParam = JSON.toJSONString(params);
            // 根据时间戳和秘钥加密参数
            byte[] param = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), jsonParam);
            // 请求头签名
            UserHeadParam userHead = new UserHeadParam(timestampResult.getTimestamp(), 
                    BLEncryptUtils.MD5String(jsonParam + "SIGN_SALT_PLACEHOLDER" 
                            + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
            userHead.setLoginsession(AppContents.getUserInfo().getSession());
            userHead.setUserid(AppContents.getUserInfo().getUserId());
            // 加密执行
            BLHttpPostAccessor postAccessor = new BLHttpPostAccessor(mContext);
            // Errors are not shown as toasts; callers learn of failure only from the null return.
            postAccessor.setToastError(false);
            // execute hands back the parsed result directly, so this method waits for the request
            // to finish.
            GetConfigDevResult loginResult = postAccessor.execute(BLApiUrls.Family.GET_CONFIG_DEVICE_LIST(), 
                    userHead, param, GetConfigDevResult.class);
            
            if (loginResult != null && loginResult.getError() == 0) {
                // The server's configdev list is the result; every failed step above ends in null
                // instead.
                return loginResult.getConfigdev();
            }
        }
        
        return null;
    }
    
    /**
     * @disc: 分页查询子设备列表
     * @param pdid
     */
    public BLSubDevListResult queryGetSubDevList(String pdid) {

        // The first page asks for 5 entries from offset 0.
        BLSubDevListResult subDevListResult = BLLet.Controller.devSubDevListQuery(pdid,
                0, 5);
        if (subDevListResult != null && subDevListResult.succeed()
                && subDevListResult.getData() != null
                && subDevListResult.getData().getList() != null
                && !subDevListResult.getData().getList().isEmpty()) {
            int total = subDevListResult.getData().getTotal();
            // Further pages are fetched only when the first page is non-empty and shorter than
            // total; e.g. total 12 gives offsets 0, 5 and 10, with the list growing to 5, 10 and
            // 12.
            if (subDevListResult.getData().getList().size() < total) {// 未取完则继续分页查询
                do {
                    int index = subDevListResult.getData().getList().size();
                    BLSubDevListResult devListResult =null;
                    // 查询失败时最多尝试3次
                    for (int i = 0; i < 3; i++) {
                        // Each page is tried up to 3 times, at an offset equal to the number of
                        // entries gathered so far.
                        devListResult = BLLet.Controller.devSubDevListQuery(
                                pdid, index, 5);
                        if (devListResult != null && devListResult.succeed()) {
                            break;
                        }
                    }
                    if (devListResult != null && devListResult.succeed()
                            && devListResult.getData() != null  && devListResult.getData().getList() != null
                            && !devListResult.getData().getList().isEmpty()) {
                        // Pages are appended into the first result's list and its index is taken
                        // from the latest page, so the first result ends up holding every entry.
                        subDevListResult.getData().getList().addAll(devListResult.getData().getList());
                        subDevListResult.getData().setIndex(
                                devListResult.getData().getIndex());       
                    } else {
                        // A page still failing after 3 attempts, or coming back empty, ends the
                        // paging and returns that page's result, possibly null, instead of the
                        // partial list.
                        return devListResult;
                    }
                    
                } while (subDevListResult.getData().getList().size() < total);
            }
        }
        
        // The first result is returned unchanged when its page failed, was empty, or already held
        // total entries.
        return subDevListResult;
    }
}
