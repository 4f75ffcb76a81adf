/*
 * Keeps the signed-in user's families in step between a shared in-memory list, the local database
 * and the cloud service. init loads the list from the user-family relation table, and the write
 * paths update the database before merging the same rows into the list, matching them by family id
 * through queryFamilyInfo. Each cloud call first fetches a timestamp and key, signs the JSON
 * request with an MD5 digest, AES-encrypts the body and posts it with the user's session.
 * createOrUpdateFamilyDate turns cloud family data (rooms, devices, sub-devices, modules, remote
 * buttons) into table rows and writes each table in a fixed order. init must run with a user id
 * first, because writeFamilyInfo and createDefaultFamily depend on mUserId.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import android.content.Context;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.db.dao.BLActionsInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLFamilyInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleStatusInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.UserFamilyRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLActionsInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.FamilyDeviceRelation;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.ApplianceActionInfo;
import cn.com.broadlink.econtrol.plus.http.data.ApplianceInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLModuleSceneContent;
import cn.com.broadlink.econtrol.plus.http.data.BLQueryBaseFamilyInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.CreateDefaultFamilyResult;
import cn.com.broadlink.econtrol.plus.http.data.DeviceInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.EditFamilyIconParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyCreateParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyDataInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyVersionResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.MyFamilyVersionInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.RoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.SceneActionInfo;
import cn.com.broadlink.econtrol.plus.http.data.UserDataResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton; the family cache is a static field, so the one shared list is seen through
 * getInstance and getFamilyList.
 */
public class BLFamilyManager {
    /**
     * Entries are edited in place by pasteFamily, so callers holding this list see updates without
     * fetching it again.
     */
    private static ArrayList<BLFamilyInfo> mFamilyList     = new ArrayList<BLFamilyInfo>();

    /**
     * Created lazily on the first getInstance call and kept from then on, together with the
     * context it was given.
     */
    private static BLFamilyManager         mBLFamilyManager;
    
    /**
     * Used for string resources, HTTP accessors and reaching the application's device manager.
     */
    private Context mContext;
    
    /**
     * Set only by init with a non-null id. While it is null, writeFamilyInfo writes nothing, and
     * createDefaultFamily sends null as the user id.
     */
    private String mUserId;

    /**
     * Private so that instances are created only through getInstance.
     */
    private BLFamilyManager(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Only the context passed on the first call is kept; later calls return the existing instance
     * and ignore their argument.
     */
    public static BLFamilyManager getInstance(Context context) {
        if (null == mBLFamilyManager) {
            mBLFamilyManager = new BLFamilyManager(context);
        }

        return mBLFamilyManager;
    }

    /**
     * A null userId leaves both the id and the list unchanged and returns the current list. The
     * list is cleared before the query runs, so if the query throws, the method returns an empty
     * list.
     */
    public ArrayList<BLFamilyInfo> init(DatabaseHelper dbHelper, String userId) {
        if (userId != null) {
            mUserId = userId;
            try {
                UserFamilyRelationDao familyRelationDao = new UserFamilyRelationDao(dbHelper);
                mFamilyList.clear();
                mFamilyList.addAll(familyRelationDao.queryFamilyList(mUserId));
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return mFamilyList;

    }

    /**
     * Returns the live shared list itself, so any change a caller makes to it also changes the
     * cache.
     */
    public ArrayList<BLFamilyInfo> getFamilyList() {
        return mFamilyList;
    }

    /**
     * Any SQLException is printed and not rethrown, so the caller cannot tell whether the write
     * succeeded.
     */
    public void creatFamilyInfo(DatabaseHelper dbHelper, List<BLFamilyInfo> list) {
        try {
            writeFamilyInfo(dbHelper, list);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is written when no user is set or the list is empty. The database rows are written
     * first; after that, each family whose id is already cached has the new values pasted into the
     * cached object, and each new family is appended.
     */
    private void writeFamilyInfo(DatabaseHelper dbHelper, List<BLFamilyInfo> list) throws SQLException {
        if ((mUserId != null) && (!list.isEmpty())) {
            BLFamilyInfoDao blFamilyInfoDao = new BLFamilyInfoDao(dbHelper);
            blFamilyInfoDao.createFamilyList(list, mUserId);
            for (int i = 0; i < list.size(); i++) {
                // The lookup is by family id, so one id never gets two cache entries from this
                // path.
                BLFamilyInfo familyInfo = queryFamilyInfo(list.get(i).getFamilyId());
                if (null == familyInfo) {
                    mFamilyList.add(list.get(i));
                } else {
                    familyInfo.pasteFamily(list.get(i));
                }
            }
        }
    }

    /**
     * The cache is changed before the database write, so if createOrUpdate throws, the in-memory
     * entry already holds the new values while the table does not.
     */
    public void updateFamilyInfo(DatabaseHelper dbHelper, BLFamilyInfo familyInfo) {
        try {
            BLFamilyInfo mQueryCacheFamilyInfo = queryFamilyInfo(familyInfo.getFamilyId());
            // Logs true when the family is not yet cached and is about to be appended.
            BLLog.i("FamilyManger", "QueryCacheFamilyInfo:" + (mQueryCacheFamilyInfo == null));
            if (null != mQueryCacheFamilyInfo) {
                mQueryCacheFamilyInfo.pasteFamily(familyInfo);
            } else {
                mFamilyList.add(familyInfo);
            }

            BLFamilyInfoDao blFamilyInfoDao = new BLFamilyInfoDao(dbHelper);
            blFamilyInfoDao.createOrUpdate(familyInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Linear scan by id; returns null for an empty or null id and when no entry matches.
     */
    public BLFamilyInfo queryFamilyInfo(String familyId) {
        if (!TextUtils.isEmpty(familyId)) {
            for (int i = 0; i < mFamilyList.size(); i++) {
                if (mFamilyList.get(i).getFamilyId().equals(familyId)) {
                    return mFamilyList.get(i);
                }
            }
        }

        return null;

    }

    /**
     * Calls cleanDB on the helper and empties the cache, so the next hasLocalFamilyData returns
     * false.
     */
    public void deleteAllFamilyUserFamilyRelation(DatabaseHelper dbHelper) {
        dbHelper.cleanDB();
        mFamilyList.clear();
    }

    /**
     * The relation rows are deleted before the cache is checked. The method returns true only when
     * the family was also found in the cache and removed; a family that is absent from the cache
     * gives false even though the database delete ran.
     */
    public boolean deleteFamily(DatabaseHelper dbHelper, String familyId) {
        boolean success = false;
        try {
            UserFamilyRelationDao familyRelationDao = new UserFamilyRelationDao(dbHelper);
            familyRelationDao.deleteFamilyRelationData(familyId);
            BLFamilyInfo familyInfo = queryFamilyInfo(familyId);
            if (familyInfo != null) {
                success = mFamilyList.remove(familyInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Any SQLException counts as failure, even if the cache entry had already been
            // removed.
            success = false;
        }
        return success;

    }

    /**
     * True exactly when the cache holds at least one family.
     */
    public boolean hasLocalFamilyData() {
        if (getFamilyList().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检查家庭列表是否存在更新
     * @param dbHelper
     */
    public void checkFamilyListUpdateState(DatabaseHelper dbHelper) {
        // A null result means the request or signing step failed, and nothing local is touched. An
        // empty list means the cloud has no families for this user.
        List<FamilyDataInfo> cloudFamilyData = loadCloudBaseFamilyData();
        if (cloudFamilyData != null) {
            if (cloudFamilyData.isEmpty()) {
                // The cloud reports no families, so all local family data and the cache are
                // cleared.
                deleteAllFamilyUserFamilyRelation(dbHelper);
            } else {
                // 获取要新加载的全部家庭信息
                List<BLFamilyInfo> newCloudFamilyList = new ArrayList<BLFamilyInfo>();
                // Cloud families with no cached entry are converted and queued to be written.
                for (FamilyDataInfo familyDataInfo : cloudFamilyData) {
                    // 获取需要添加的云端家庭列表
                    if (queryFamilyInfo(familyDataInfo.getFamilyinfo().getFamilyid()) == null) {
                        newCloudFamilyList.add(toDBFamilyInfo(familyDataInfo.getFamilyinfo(), familyDataInfo
                                .getCreateuser()));
                    }

                    // 获取需要删除的家庭列表
                    ArrayList<String> mDeleteFamilyList = new ArrayList<String>();
                    // Collects cached families whose id no longer appears anywhere in the cloud
                    // response.
                    for (BLFamilyInfo blFamilyInfo : mFamilyList) {
                        if (!inNewFamilyList(cloudFamilyData, blFamilyInfo.getFamilyId())) {
                            mDeleteFamilyList.add(blFamilyInfo.getFamilyId());
                        }
                    }

                    // 删除云端已不存在的家庭数据
                    for (String familyId : mDeleteFamilyList) {
                        // deleteFamily also removes each one from mFamilyList, so the cache loses
                        // these entries as well.
                        deleteFamily(dbHelper, familyId);
                    }
                    // Writes the queued new families and appends them to the cache through
                    // writeFamilyInfo.
                    creatFamilyInfo(dbHelper, newCloudFamilyList);
                }
            }
        }

    }

    /** 是否在新的家庭列表中 */
    private boolean inNewFamilyList(List<FamilyDataInfo> cloudFamilyData, String deviceId) {
        // Compares against each cloud family id; the parameter named deviceId holds a family id.
        for (FamilyDataInfo familyDataInfo : cloudFamilyData) {
            if (familyDataInfo.getFamilyinfo().getFamilyid().equals(deviceId)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * 同步获取家庭信息版本信息
     * @param familyId
     * @return
     */
    public FamilyVersionResult getCloudFamilyVersionSync(String familyId) {

        // The timestamp result supplies both the timestamp for the signature and the AES key for
        // the body. A null result or a non-zero error makes the method return null.
        RequestTimestampResult mTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);

        if ((mTimestampResult != null) && (0 == mTimestampResult.getError())) {
            EditFamilyIconParam familyEditParam = new EditFamilyIconParam();
            familyEditParam.setUserid(AppContents.getUserInfo().getUserId());
            familyEditParam.setFamilyid(familyId);

            // The same JSON string is used both in the signature and as the encrypted body, so
            // both must come from this one serialization.
            String jsonParamString = JSON.toJSONString(familyEditParam);
            // The signature source is the JSON, a fixed key string, the timestamp and the user id,
            // joined in that order, then hashed with MD5 for the header.
            String source = jsonParamString + "API_SIGN_KEY_PLACEHOLDER" + mTimestampResult.getTimestamp()
                    + AppContents.getUserInfo().getUserId();

            UserHeadParam userHeadParam = new UserHeadParam(mTimestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(source));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setFamilyid(familyId);

            // Converts the key string from the timestamp result into the raw bytes used for AES.
            byte[] aesPwd = BLCommonUtils.parseStringToByte(mTimestampResult.getKey());

            byte[] postBody = BLEncryptUtils.aesNoPadding(aesPwd, jsonParamString);

            BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);
            // Posts the encrypted body with the signed header and parses the reply as a
            // FamilyVersionResult.
            FamilyVersionResult result = accessor.execute(BLApiUrls.Family.GET_FAMILY_VERSION(), userHeadParam,
                    postBody, FamilyVersionResult.class);

            // Returns the parsed result as is; a null result gives null, and its error field is
            // not checked here.
            return result != null ? (result) : null;
        }
        return null;
    }


    /**
     * A null name makes createDefaultFamily use the default-family string resource.
     */
    public String createDefaultFamilyInfo(DatabaseHelper dbHelper) {
        return createDefaultFamilyInfo(dbHelper, null);
    }

    /**
     * 创建默认初识的家庭信息
     * @param dbHelper
     * @param familyName
     * @return
     */
    public String createDefaultFamilyInfo(DatabaseHelper dbHelper, String familyName) {

        // On success the new family is stored through the same path as cloud data, and the id of
        // its single entry is returned. Any failure returns null and stores nothing.
        List<FamilyDataInfo> familyData = createDefaultFamily(familyName);

        if (familyData != null) {
            createOrUpdateFamilyDate(dbHelper, familyData);
            return familyData.get(0).getFamilyinfo().getFamilyid();
        }
        return null;

    }

    /**
     * 创建一个默认家庭
     * 
     * @param familyName
     */
    private List<FamilyDataInfo> createDefaultFamily(String familyName) {

        // Same timestamp, signing and encryption steps as the other cloud calls, but the user id
        // comes from mUserId and not from AppContents.
        RequestTimestampResult mTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);

        if ((mTimestampResult != null) && (0 == mTimestampResult.getError())) {
            FamilyCreateParam createParam = new FamilyCreateParam();
            // A null familyName falls back to the localized default name.
            createParam.setName(familyName == null ? mContext.getString(R.string.str_defalut_family_name)
                    : familyName);
            createParam.setUserid(mUserId);
            // A fixed family limit is sent with every default family created here.
            createParam.setFamilylimit(2);
            String jsonParamString = JSON.toJSONString(createParam);
            String source = jsonParamString + "API_SIGN_KEY_PLACEHOLDER" + mTimestampResult.getTimestamp()
                    + mUserId;

            UserHeadParam userHeadParam = new UserHeadParam(mTimestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(source));

            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(mUserId);

            byte[] aesPwd = BLCommonUtils.parseStringToByte(mTimestampResult.getKey());
            byte[] postBody = BLEncryptUtils.aesNoPadding(aesPwd, jsonParamString);

            BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);
            CreateDefaultFamilyResult result = accessor.execute(BLApiUrls.Family.CREATE_DEFAULT_FAMILY(),
                    userHeadParam, postBody, CreateDefaultFamilyResult.class);

            // Only error 0 counts as success. The create parameters, filled in with the server's
            // id and version, become the family info, along with the rooms returned. No device or
            // module lists are set, so createOrUpdateFamilyDate skips those parts for this entry.
            if ((null != result) && (result.getError() == 0)) {
                createParam.setFamilyid(result.getFamilyid());
                createParam.setVersion(result.getVersion());
                FamilyDataInfo familyDataInfo = new FamilyDataInfo();
                familyDataInfo.setCreateuser(mUserId);
                familyDataInfo.setFamilyinfo(createParam);
                familyDataInfo.setRoominfo(result.getRoominfo());
                List<FamilyDataInfo> familyData = new ArrayList<FamilyDataInfo>();
                familyData.add(familyDataInfo);
                return familyData;
            }
        }
        return null;
    }

    /**
     * Three outcomes: null when the cloud request fails, false when the cloud has no families
     * (local data is cleared) or the write fails, and true when the data was written.
     */
    public Boolean checkoutCloudBaseFamilyDataToDB(DatabaseHelper dbHelper) {
        List<FamilyDataInfo> familyData = loadCloudBaseFamilyData();
        if (familyData != null) {
            if (!familyData.isEmpty()) {
                return createOrUpdateFamilyDate(dbHelper, familyData);
            } else {
                deleteAllFamilyUserFamilyRelation(dbHelper);
                return false;
            }
        } else {
            return null;
        }
    }

    /**
     * Sends an empty JSON object as the body. A status of 0 is required, and a missing families
     * field becomes an empty list, so callers can tell no families apart from a failed request,
     * which returns null.
     */
    public List<FamilyDataInfo> loadCloudBaseFamilyData() {
        RequestTimestampResult mTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if ((mTimestampResult != null) && (0 == mTimestampResult.getError())) {
            String jsonParamString = "{}";
            String source = jsonParamString + "API_SIGN_KEY_PLACEHOLDER" + mTimestampResult.getTimestamp()
                    + AppContents.getUserInfo().getUserId();

            UserHeadParam userHeadParam = new UserHeadParam(mTimestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(source));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());

            byte[] aesPwd = BLCommonUtils.parseStringToByte(mTimestampResult.getKey());
            byte[] postBody = BLEncryptUtils.aesNoPadding(aesPwd, jsonParamString);

            BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);
            BLQueryBaseFamilyInfoResult result = accessor.execute(BLApiUrls.Family.GET_BASE_FAMILY_LIST(),
                    userHeadParam, postBody, BLQueryBaseFamilyInfoResult.class);

            if ((result != null) && (result.getStatus() == 0)) {
                return result.getFamilies() != null ? result.getFamilies() : new ArrayList<FamilyDataInfo>();
            }
        }
        return null;
    }

    /**
     * The version list is serialized as the request body. The returned family data list is passed
     * back as is and may be null even when the status is 0.
     */
    public List<FamilyDataInfo> loadCloudFamilyData(List<MyFamilyVersionInfo> versionList) {
        RequestTimestampResult mTimestampResult = BLFamilyTimestampPresenter.getTimestamp(mContext);
        if ((mTimestampResult != null) && (0 == mTimestampResult.getError())) {
            String jsonParamString = JSON.toJSONString(versionList);
            String source = jsonParamString + "API_SIGN_KEY_PLACEHOLDER" + mTimestampResult.getTimestamp()
                    + AppContents.getUserInfo().getUserId();

            UserHeadParam userHeadParam = new UserHeadParam(mTimestampResult.getTimestamp(),
                    BLEncryptUtils.MD5String(source));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());

            byte[] aesPwd = BLCommonUtils.parseStringToByte(mTimestampResult.getKey());
            byte[] postBody = BLEncryptUtils.aesNoPadding(aesPwd, jsonParamString);

            BLHttpPostAccessor accessor = new BLHttpPostAccessor(mContext);
            UserDataResult result = accessor.execute(BLApiUrls.Family.GET_FAMILY_INFO_BY_VERSION(), userHeadParam,
                    postBody, UserDataResult.class);

            if ((result != null) && (result.getStatus() == 0)) {
                return result.getAllfamilyinfo();
            }
        }
        return null;
    }

    /**
     * Maps a cloud family to a database row; the creating user becomes the admin id, and the
     * family limit is stored as permissions.
     */
    private BLFamilyInfo toDBFamilyInfo(FamilyInfo familyInfo, String createUser) {
        BLFamilyInfo cacheFamiluInfo = new BLFamilyInfo();
        cacheFamiluInfo.setAddress(familyInfo.getMailaddress());
        cacheFamiluInfo.setAdminId(createUser);
        cacheFamiluInfo.setDescription(familyInfo.getDescription());
        cacheFamiluInfo.setFamilyId(familyInfo.getFamilyid());
        cacheFamiluInfo.setIconPath(familyInfo.getIcon());
        cacheFamiluInfo.setLatitude(familyInfo.getLatitude());
        cacheFamiluInfo.setLongitude(familyInfo.getLongitude());
        cacheFamiluInfo.setName(familyInfo.getName());
        cacheFamiluInfo.setOrderIndex(familyInfo.getOrder());
        cacheFamiluInfo.setPermissions(familyInfo.getFamilylimit());
        cacheFamiluInfo.setPostcode(familyInfo.getPostcode());
        cacheFamiluInfo.setVersion(familyInfo.getVersion());
        cacheFamiluInfo.setCountry(familyInfo.getCountry());
        cacheFamiluInfo.setProvince(familyInfo.getProvince());
        cacheFamiluInfo.setCity(familyInfo.getCity());
        cacheFamiluInfo.setArea(familyInfo.getArea());
        // The location object is stored as a JSON string, and only when present; otherwise the
        // field is left unset.
        if(familyInfo.getLocation() != null){
            cacheFamiluInfo.setLocation(JSON.toJSONString(familyInfo.getLocation()));
        }
        
        return cacheFamiluInfo;
    }

    /**
     * Synchronized on the instance, so two imports never build and write their batches at the same
     * time. All rows are first collected in memory, then written table by table, with families
     * last. An SQLException returns false, but any tables written before it keep their rows.
     */
    public synchronized boolean createOrUpdateFamilyDate(DatabaseHelper dbHelper, List<FamilyDataInfo> familyData) {
        // Start time for the elapsed-time logs below, which are measured from the start of the
        // method and not per step.
        long start = System.currentTimeMillis();
        if (familyData == null) {
            return false;
        }
        try {
            List<BLFamilyInfo> mFamilyInfoList = new ArrayList<BLFamilyInfo>();
            // Rooms are grouped by family id and remote buttons by module id, the keys the DAO
            // batch writers expect.
            HashMap<String, List<BLRoomInfo>> mRoomInfoList = new HashMap<String, List<BLRoomInfo>>();
            HashMap<String, List<BLRmButtonInfo>> mRmButtonInfoList = new HashMap<String, List<BLRmButtonInfo>>();
            ArrayList<BLDeviceInfo> mDeviceInfoList = new ArrayList<BLDeviceInfo>();
            ArrayList<FamilyDeviceRelation> mFamilyDeviceRelationList = new ArrayList<FamilyDeviceRelation>();
            ArrayList<BLModuleDevInfo> mModuleDevList = new ArrayList<BLModuleDevInfo>();
            ArrayList<BLModuleInfo> mModuleList = new ArrayList<BLModuleInfo>();

            for (int i = 0; i < familyData.size(); i++) {
                FamilyInfo familyInfo = familyData.get(i).getFamilyinfo();
                mFamilyInfoList.add(toDBFamilyInfo(familyInfo, familyData.get(i).getCreateuser()));

                List<BLRoomInfo> blRoomList = new ArrayList<BLRoomInfo>();

                // A family with no room list still gets an empty room list stored under its id.
                List<RoomInfo> roomInfoList = familyData.get(i).getRoominfo();
                if (roomInfoList != null) {
                    for (int j = 0; j < roomInfoList.size(); j++) {
                        RoomInfo roomInfo = roomInfoList.get(j);
                        BLRoomInfo blRoomInfo = new BLRoomInfo();
                        blRoomInfo.setName(roomInfo.getName());
                        blRoomInfo.setOrderIndex(roomInfo.getOrder());
                        blRoomInfo.setRoomId(roomInfo.getRoomid());
                        blRoomInfo.setType(roomInfo.getType());
                        blRoomList.add(blRoomInfo);
                    }

                }
                BLLog.i("FamilyDataUpdateTime", "InitData:" + (System.currentTimeMillis() - start) + "ms");
                mRoomInfoList.put(familyInfo.getFamilyid(), blRoomList);
                BLLog.i("FamilyDataUpdateTime", "RoomList:" + (System.currentTimeMillis() - start) + "ms");
                // Main devices and sub-devices go through the same conversion into the same shared
                // lists, tagged with this family's id.
                createOrUpdateDeviceInfo(mDeviceInfoList, mFamilyDeviceRelationList, familyData.get(i).getDevinfo(),
                        familyInfo.getFamilyid());
                BLLog.i("FamilyDataUpdateTime", "Device:" + (System.currentTimeMillis() - start) + "ms");
                createOrUpdateDeviceInfo(mDeviceInfoList, mFamilyDeviceRelationList, familyData.get(i).getSubdevinfo(),
                        familyInfo.getFamilyid());
                BLLog.i("FamilyDataUpdateTime", "SubDevice:" + (System.currentTimeMillis() - start) + "ms");

                List<ModuleInfo> moduleInfoList = familyData.get(i).getModuleinfo();
                // Module conversion can write action, status and relation rows straight away,
                // during this loop and before the batched writes below.
                createOrUpdateModuleInfo(dbHelper, mModuleDevList, mModuleList, mRmButtonInfoList, moduleInfoList);
                BLLog.i("FamilyDataUpdateTime", "Module::" + (System.currentTimeMillis() - start) + "ms");
            }
            BLRoomInfoDao blRoomInfoDao = new BLRoomInfoDao(dbHelper);
            // Batched writes start here; none of them runs unless every family converted without
            // an SQLException.
            blRoomInfoDao.createRoomList(mRoomInfoList);
            
            BLDeviceInfoDao blDeviceInfoDao = new BLDeviceInfoDao(dbHelper);
            blDeviceInfoDao.insertData(mDeviceInfoList);

            FamilyDeviceRelationDao blFamilyDevRelationDao = new FamilyDeviceRelationDao(dbHelper);
            blFamilyDevRelationDao.insertData(mFamilyDeviceRelationList);

            BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(dbHelper);
            blModuleInfoDao.createOrUpdate(mModuleList);

            BLModuleDevTableDao blModuleDevTableDao = new BLModuleDevTableDao(dbHelper);
            blModuleDevTableDao.insertData(mModuleDevList);

            BLRmButtonInfoDao blRmButtonInfoDao = new BLRmButtonInfoDao(dbHelper);
            blRmButtonInfoDao.create(mRmButtonInfoList);

            // Family rows are written last and then merged into the cache; this needs mUserId to
            // be set, or no family rows are written.
            writeFamilyInfo(dbHelper, mFamilyInfoList);
            BLLog.i("FamilyDataUpdateTime", "Family:" + (System.currentTimeMillis() - start) + "ms");
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 更新设备信息和家庭设备关联信息
     * 
     * @param mDeviceInfoList
     * @param mFamilyDeviceRelationList
     * @param devInfoList
     * @param familyId
     */
    private void createOrUpdateDeviceInfo(List<BLDeviceInfo> mDeviceInfoList,
            List<FamilyDeviceRelation> mFamilyDeviceRelationList, List<DeviceInfoParam> devInfoList, String familyId) {
        if (devInfoList != null) {
            for (int j = 0; j < devInfoList.size(); j++) {
                DeviceInfoParam deviceInfo = devInfoList.get(j);
                // When a sub-device id is present, it becomes the device id and the main id
                // becomes the parent. For example, did A with sdid B stores did B and pdid A,
                // while did A with an empty sdid stores did A and pdid null.
                String did = TextUtils.isEmpty(deviceInfo.getSdid()) ? deviceInfo.getDid() : deviceInfo.getSdid();
                String pdid = TextUtils.isEmpty(deviceInfo.getSdid()) ? null : deviceInfo.getDid();
                // 加入设备信息列表
                BLDeviceInfo cacheDeviceInfo = new BLDeviceInfo();
                cacheDeviceInfo.setDid(did);
                cacheDeviceInfo.setPdid(pdid);
                cacheDeviceInfo.setTerminalId(deviceInfo.getTerminalid());
                cacheDeviceInfo.setKey(deviceInfo.getAeskey());
                cacheDeviceInfo.setLock(deviceInfo.isLock());
                cacheDeviceInfo.setMac(deviceInfo.getMac());
                cacheDeviceInfo.setName(deviceInfo.getName());
                cacheDeviceInfo.setPassword(deviceInfo.getPassword());
                cacheDeviceInfo.setDeviceType(deviceInfo.getDevtype());
                cacheDeviceInfo.setPid(deviceInfo.getPid());
                cacheDeviceInfo.setExtend(deviceInfo.getExtend());
                mDeviceInfoList.add(cacheDeviceInfo);
                // 加入家庭设备关联信息
                FamilyDeviceRelation mFamilyDeviceRelation = new FamilyDeviceRelation();
                // The relation holds the same device object that was added to the device list,
                // plus the room and family it belongs to.
                mFamilyDeviceRelation.setDeviceInfo(cacheDeviceInfo);
                mFamilyDeviceRelation.setRoomId(deviceInfo.getRoomid());
                mFamilyDeviceRelation.setFamilyId(familyId);
                mFamilyDeviceRelationList.add(mFamilyDeviceRelation);

                ((EControlApplication) mContext.getApplicationContext()).mBLDeviceManager.insterDeviceList(
                        cacheDeviceInfo, familyId);
            }
        }
    }

    /**
     * 更新模块信息
     * 
     * @param dbHelper
     * @param mModuleDevList
     * @param mModuleList
     * @param mRmButtonInfoList
     * @param moduleInfoList
     */
    private void createOrUpdateModuleInfo(DatabaseHelper dbHelper, List<BLModuleDevInfo> mModuleDevList,
            List<BLModuleInfo> mModuleList, HashMap<String, List<BLRmButtonInfo>> mRmButtonInfoList,
            List<ModuleInfo> moduleInfoList) {
        // A null module list adds nothing. Each module is converted and added to mModuleList
        // whichever branch it takes below.
        if (moduleInfoList != null) {
            for (int j = 0; j < moduleInfoList.size(); j++) {
                ModuleInfo moduleInfo = moduleInfoList.get(j);
                BLModuleInfo modudleDBInfo = new BLModuleInfo();
                modudleDBInfo.setFamilyId(moduleInfo.getFamilyid());
                modudleDBInfo.setFlag(moduleInfo.getFlag());
                modudleDBInfo.setIconPath(moduleInfo.getIcon());
                modudleDBInfo.setModuleId(moduleInfo.getModuleid());
                modudleDBInfo.setName(moduleInfo.getName());
                modudleDBInfo.setOrderIndex(moduleInfo.getOrder());
                // A null or empty room id is stored as null, so the two cases are never told apart
                // later.
                modudleDBInfo.setRoomId(moduleInfo.getRoomid() == null ? null : (moduleInfo.getRoomid().equals("") ? null
                        : moduleInfo.getRoomid()));
                modudleDBInfo.setType(moduleInfo.getModuletype());
                modudleDBInfo.setFollowDev(moduleInfo.getFollowdev());
                modudleDBInfo.setSceneType(moduleInfo.getScenetype());
                modudleDBInfo.setExtend(moduleInfo.getExtend());

                // 类型 2、4、0、5 的模块保存模块设备关联信息
                if ((modudleDBInfo.getType() == 2)
                        || (modudleDBInfo.getType() == 4)
                        || (modudleDBInfo.getType() == 0)
                        || (modudleDBInfo.getType() == 5)) {
                    // For these types, each module-device entry becomes its own row, built by
                    // createOrUpdateModule.
                    if (moduleInfo.getModuledev() != null && !moduleInfo.getModuledev().isEmpty()) {
                        mModuleDevList.addAll(createOrUpdateModule(dbHelper, modudleDBInfo,
                                moduleInfo.getModuledev(), moduleInfo));
                    }
                } else {
                    if (moduleInfo.getModuledev() != null && !moduleInfo.getModuledev().isEmpty()) {
                        // Other types keep only the first entry's device and sub-device ids on the
                        // module row itself.
                        modudleDBInfo.setDid(moduleInfo.getModuledev().get(0).getDid());
                        modudleDBInfo.setSubDevId(moduleInfo.getModuledev().get(0).getSdid());
                    }

                    // Remote-type modules get their button lists parsed. Type 1 modules with
                    // device content get their appliance actions and on/off status rows written.
                    if (BLModuleType.isRmModule(modudleDBInfo.getType())) {
                        createOrUpdateRmBtn(dbHelper, mRmButtonInfoList, moduleInfo);
                    } else if (modudleDBInfo.getType() == 1 && moduleInfo.getModuledev() != null
                            && !moduleInfo.getModuledev().isEmpty()) {
                        createOrUpdateModuleSpContent(dbHelper, modudleDBInfo,
                                moduleInfo.getModuledev().get(0).getContent());
                    }
                }

                // Added after the branches, so the did and sdid set above are included in the
                // batched module write.
                mModuleList.add(modudleDBInfo);
            }
        }
    }

    /**
     * The extend JSON, when present, is parsed into a relation row and written at once. The first
     * entry's content is parsed as a button array and saved under the module id for the batched
     * write. Any exception ends the method quietly, which skips the remaining steps for this
     * module only.
     */
    private void createOrUpdateRmBtn(DatabaseHelper dbHelper, HashMap<String, List<BLRmButtonInfo>> mRmButtonInfoList,
            ModuleInfo moduleInfo) {
        List<BLRmButtonInfo> blRmButtonList;
        try {
            String buttonContent = null;
            if (moduleInfo.getModuledev() != null && !moduleInfo.getModuledev().isEmpty()) {
                buttonContent = moduleInfo.getModuledev().get(0).getContent();
            }
            String extend = moduleInfo.getExtend();
            if (!TextUtils.isEmpty(extend)) {
                ModuleRelationInfoDao moduleRelationInfoDao = new ModuleRelationInfoDao(dbHelper);
                ModuleRelationInfo modelInfo = JSON.parseObject(extend, ModuleRelationInfo.class);
                // The module id comes from the cloud module, not from the extend JSON, so the
                // relation row is always keyed to this module.
                modelInfo.setModuleId(moduleInfo.getModuleid());
                moduleRelationInfoDao.createOrUpdate(modelInfo);
            }
            if (!TextUtils.isEmpty(buttonContent)) {
                blRmButtonList = JSON.parseArray(buttonContent, BLRmButtonInfo.class);

                mRmButtonInfoList.put(moduleInfo.getModuleid(), blRmButtonList);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 创建模块设备关联信息及场景动作
     * 
     * @param dbHelper
     * @param cacheModuleInfo
     * @param moduleDevList
     * @param moduleInfo
     * @return
     */
    private List<BLModuleDevInfo> createOrUpdateModule(DatabaseHelper dbHelper, BLModuleInfo cacheModuleInfo,
            List<ModuleInfo.ModuleContent> moduleDevList, ModuleInfo moduleInfo) {
        // Builds one row per module-device entry, in the cloud's order, each carrying that entry's
        // order index.
        List<BLModuleDevInfo> moduleDevInfoList = new ArrayList<BLModuleDevInfo>();
        try {
            for (ModuleInfo.ModuleContent moduleContent : moduleDevList) {
                BLModuleDevInfo moduleDevInfo = new BLModuleDevInfo();
                moduleDevInfo.setModuleId(cacheModuleInfo.getModuleId());
                moduleDevInfo.setSdid(moduleContent.getSdid());
                moduleDevInfo.setDid(moduleContent.getDid());
                moduleDevInfo.setOrderIndex(moduleContent.getOrder());
                // Type 5 keeps the raw content string as the row's extend. Other types parse
                // non-empty content as scene content and keep only its module id.
                if (moduleInfo.getModuletype() == 5) {
                    moduleDevInfo.setExtend(moduleContent.getContent());
                } else if(!TextUtils.isEmpty(moduleContent.getContent())){
                    BLModuleSceneContent module = JSON.parseObject(moduleContent.getContent(),
                            BLModuleSceneContent.class);
                    moduleDevInfo.setDevModuleId(module.getModuleId());
                }

                moduleDevInfoList.add(moduleDevInfo);
            }
            // For type 0 modules, extend holds a JSON array of scene actions. Each action is
            // written with createIfNotExists, so an action row that already exists is not
            // overwritten. An exception stops processing and returns the rows built so far.
            if(!TextUtils.isEmpty(moduleInfo.getExtend()) && moduleInfo.getModuletype() == 0){
                List<SceneActionInfo> actionInfoList = JSON.parseArray(moduleInfo.getExtend(), SceneActionInfo.class);
                BLActionsInfoDao actionsInfoDao = new BLActionsInfoDao(dbHelper);
                
                for (SceneActionInfo actionInfo : actionInfoList) {
                    BLActionsInfo actionsInfo = new BLActionsInfo();
                    actionsInfo.setActionName(actionInfo.getActionname());
                    actionsInfo.setIconPath(actionInfo.getActionicon());
                    actionsInfo.setModuleId(cacheModuleInfo.getModuleId());
                    // The related data for each action is kept as serialized JSON in the action's
                    // extend field.
                    actionsInfo.setExtend(JSON.toJSONString(actionInfo.getBlifrelated()));
                    actionsInfoDao.createIfNotExists(actionsInfo);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moduleDevInfoList;
    }

    /**
     * Parses the content as appliance data, writes each action with createOrUpdate, and then
     * writes two status rows: value 1 with the open icon and value 0 with the close icon. Empty
     * content writes nothing, and any exception is swallowed.
     */
    private void createOrUpdateModuleSpContent(DatabaseHelper dbHelper, BLModuleInfo modudleDBInfo,
            String applianceContent) {
        try {
            if(!TextUtils.isEmpty(applianceContent)){
                ApplianceInfo applianceInfo = JSON.parseObject(applianceContent, ApplianceInfo.class);
                
                BLActionsInfoDao blActionsInfoDao = new BLActionsInfoDao(dbHelper);
                for (ApplianceActionInfo applianceActionInfo : applianceInfo.getActions()) {
                    BLActionsInfo actionsInfo = new BLActionsInfo();
                    actionsInfo.setActionName(applianceActionInfo.getName());
                    actionsInfo.setActionType(applianceActionInfo.getType());
                    actionsInfo.setIconPath(applianceActionInfo.getHighlighticon());
                    actionsInfo.setModuleId(modudleDBInfo.getModuleId());
                    actionsInfo.setOrderIndex(applianceActionInfo.getOrder());
                    blActionsInfoDao.createOrUpdate(actionsInfo);
                }
                
                // The status rows pair each on/off value with its icon, so both share this module
                // id.
                BLModuleStatusInfo startInfo = new BLModuleStatusInfo();
                startInfo.setModuleId(modudleDBInfo.getModuleId());
                startInfo.setIconPath(applianceInfo.getOpenicon());
                startInfo.setValue(1);
                
                BLModuleStatusInfo stopInfo = new BLModuleStatusInfo();
                stopInfo.setModuleId(modudleDBInfo.getModuleId());
                stopInfo.setIconPath(applianceInfo.getCloseicon());
                stopInfo.setValue(0);
                
                BLModuleStatusInfoDao blModuleStatusInfoDao = new BLModuleStatusInfoDao(dbHelper);
                blModuleStatusInfoDao.createOrUpdate(startInfo);
                blModuleStatusInfoDao.createOrUpdate(stopInfo);
            }
        } catch (Exception e) {
        }
    }
}
