/*
 * Exposes family cloud operations, covering families, rooms, members, modules, devices,
 * electricity pricing and private data, as static calls backed by one shared FamilyService
 * instance. init must run first: it creates that instance once and stores the app id, app key and
 * HTTP client on it. Most other calls forward their arguments to the service and return its
 * result. Before init, every call other than init returns null, or does nothing for
 * setCurrentFamilyId, so callers must treat null as not initialised. The two raw post helpers add
 * the service's token to each request and resolve relative paths against the family common URL.
 */
package cn.com.broadlink.family;

import cn.com.broadlink.base.BLAccountLoginListener;
import cn.com.broadlink.base.BLApiUrls;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.family.params.BLFamilyDeviceInfo;
import cn.com.broadlink.family.params.BLFamilyElectricityInfo;
import cn.com.broadlink.family.params.BLFamilyInfo;
import cn.com.broadlink.family.params.BLFamilyModuleInfo;
import cn.com.broadlink.family.params.BLFamilyRoomInfo;
import cn.com.broadlink.family.params.BLGroupDeviceInfo;
import cn.com.broadlink.family.params.BLPrivateData;
import cn.com.broadlink.family.result.BLAllFamilyInfoResult;
import cn.com.broadlink.family.result.BLDefineRoomTypeResult;
import cn.com.broadlink.family.result.BLFamilyBaseInfoListResult;
import cn.com.broadlink.family.result.BLFamilyConfigedDevicesResult;
import cn.com.broadlink.family.result.BLFamilyElectricityInfoResult;
import cn.com.broadlink.family.result.BLFamilyIdListGetResult;
import cn.com.broadlink.family.result.BLFamilyInfoResult;
import cn.com.broadlink.family.result.BLFamilyInviteQrcodeGetResult;
import cn.com.broadlink.family.result.BLFamilyInvitedQrcodePostResult;
import cn.com.broadlink.family.result.BLFamilyMemberInfoGetResult;
import cn.com.broadlink.family.result.BLManageRoomResult;
import cn.com.broadlink.family.result.BLModuleControlResult;
import cn.com.broadlink.family.result.BLPrivateDataIdResult;
import cn.com.broadlink.family.result.BLPrivateDataResult;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Only static members and a private constructor, so the class is never instantiated.
 */
public final class BLFamily {

    private BLFamily() {
    }

    /**
     * Null until init; the null check at the top of the other methods depends on it, and its
     * fields are written directly from here.
     */
    private static FamilyService mFamilyImpl;

    public static void init(String appId, String appKey) {
        // A second init keeps the existing service, so state already on it, such as the current
        // family id and token, survives while the ids, key and client are replaced.
        if (mFamilyImpl == null) {
            mFamilyImpl = new FamilyService();
        }

        mFamilyImpl.appKey = appKey;
        mFamilyImpl.appId = appId;
        mFamilyImpl.httpClient = FamilyHttpClient.getInstance();
        // The client holds its own copy of the key, so it follows whichever init ran last.
        mFamilyImpl.httpClient.appKey = mFamilyImpl.appKey;
    }

    public static BLAccountLoginListener getLoginListener() {
        // The service itself is the login listener, so registering it routes login events to the
        // same instance all calls here use; before init this returns null.
        return mFamilyImpl;
    }

    public static void setCurrentFamilyId(String familyId) {
        if (mFamilyImpl == null) {
            return;
        }
        // Calls made before init are dropped, not kept for later, so the id must be set again
        // after init.
        mFamilyImpl.currentFamilyId = familyId;
    }

    /**
     * Posts to a family service url; relative paths are resolved against the family common url.
     */
    public static String familyHttpPost(String url, Map<String, String> headerMap, String body) {
        if (mFamilyImpl == null) {
            return null;
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = BLApiUrls.Family.getFamilyCommonUrl(url);
        }

        // The token held on the service is passed with each request, and the client's response
        // string is returned.
        return mFamilyImpl.httpClient.post(url, headerMap, body, mFamilyImpl.token);
    }

    /**
     * Multipart post to a family service url; relative paths are resolved against the family common url.
     */
    public static String familyMutipartPost(String url, Map<String, String> headerMap, String body, File file) {
        if (mFamilyImpl == null) {
            return null;
        }

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = BLApiUrls.Family.getFamilyCommonUrl(url);
        }

        // Same URL resolution and token as familyHttpPost, with the file passed to the multipart
        // request.
        return mFamilyImpl.httpClient.multipartPost(url, headerMap, body, file, mFamilyImpl.token);
    }

    public static BLFamilyInfoResult createNewFamily(BLFamilyInfo familyInfo, File file) {

        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.createFamily(familyInfo, file);
    }

    public static BLFamilyInfoResult createDefaultFamily(String countryCode, String language, String location, String timeDiff) {

        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.createDefaultFamily(countryCode, language, location, timeDiff);
    }

    public static BLFamilyIdListGetResult queryLoginUserFamilyIdList() {

        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.queryFamilyIdList();
    }

    public static BLFamilyBaseInfoListResult queryLoginUserFamilyBaseInfoList() {

        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.queryFamilyBaseInfoList();
    }

    public static BLAllFamilyInfoResult queryAllFamilyInfos(String[] familysIds) {

        if (mFamilyImpl == null) {
            return null;
        }

        // The id array is passed through as given; an empty or null array is not checked here.
        return mFamilyImpl.queryAllFamilyInfos(familysIds);
    }

    public static BLFamilyInfoResult modifyFamilyInfo(BLFamilyInfo familyInfo) {
        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.modifyFamilyInfo(familyInfo);
    }

    public static BLFamilyInfoResult modifyFamilyIcon(BLFamilyInfo familyInfo, File file) {
        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.modifyFamilyIcon(familyInfo, file);
    }

    public static BLBaseResult delFamily(String familyId, String language) {
        if (mFamilyImpl == null) {
            return null;
        }
        // Delegates to deleteFamily, passing the language unchanged.
        return mFamilyImpl.deleteFamily(familyId, language);
    }

    public static BLDefineRoomTypeResult getSystemPreDefineRoomTypes() {
        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.getSystemPreDefineRoomTypes();
    }

    public static BLManageRoomResult manageFamilyRooms(String familyId, String operFlag, List<BLFamilyRoomInfo> roomInfos) {
        if (mFamilyImpl == null) {
            return null;
        }

        // operFlag and the room list are forwarded unchanged; this class does not check the flag's
        // value.
        return mFamilyImpl.manageRooms(familyId, operFlag, roomInfos);
    }

    public static BLFamilyInviteQrcodeGetResult getFamilyInviteQrCode(String familyId) {
        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.getInviteQrCode(familyId);
    }

    public static BLFamilyInvitedQrcodePostResult postScanFamilyInviteQrcode(String qrcodeValue) {
        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.scanInviteQrcode(qrcodeValue);
    }

    public static BLBaseResult joinFamilyWithQrcode(String qrcodeValue) {
        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.joinWithQrcode(qrcodeValue);
    }

    public static BLBaseResult joinFamily(String familyId) {
        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.joinFamily(familyId);
    }

    public static BLBaseResult quiteFamily(String familyId) {
        if (mFamilyImpl == null) {
            return null;
        }
        // Delegates to quitFamily with the id as given.
        return mFamilyImpl.quitFamily(familyId);
    }

    public static BLBaseResult deleteFamilyMembers(String familyId, List<String> statusList) {
        if (mFamilyImpl == null) {
            return null;
        }
        // statusList goes to deleteMembers as given.
        return mFamilyImpl.deleteMembers(familyId, statusList);
    }

    public static BLFamilyMemberInfoGetResult getFamilyMemberInfos(String familyId) {
        if (mFamilyImpl == null) {
            return null;
        }
        return mFamilyImpl.getMemberInfos(familyId);
    }

    public static BLFamilyConfigedDevicesResult chargeDevicesHavaFamilyConfiged(List<String> devicecList) {
        if (mFamilyImpl == null) {
            return null;
        }

        // Delegates to checkDevicesConfigured with the device list as given.
        return mFamilyImpl.checkDevicesConfigured(devicecList);
    }

    public static BLBaseResult removeDeviceFromFamily(String familyId, String roomId, String deviceId) {
        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.removeDevice(familyId, roomId, deviceId);
    }

    //<editor-fold desc="Module Operation">
    /**
     * add module to family room
     */
    public static BLModuleControlResult addModuleToFamily(BLFamilyModuleInfo moduleInfo, BLFamilyInfo familyInfo, BLFamilyDeviceInfo sourceDevice,
            BLFamilyDeviceInfo targetAddressDevice, BLGroupDeviceInfo[] groupDevices) {
        if (mFamilyImpl == null) {
            return null;
        }

        // The group device array is optional: the overload below passes null for it.
        return mFamilyImpl.addModule(moduleInfo, familyInfo, sourceDevice, targetAddressDevice, groupDevices);
    }

    /**
     * add module to family room
     */
    public static BLModuleControlResult addModuleToFamily(BLFamilyModuleInfo moduleInfo, BLFamilyInfo familyInfo, BLFamilyDeviceInfo sourceDevice,
            BLFamilyDeviceInfo targetAddressDevice) {
        if (mFamilyImpl == null) {
            return null;
        }

        // Same as the five-argument form with no group devices.
        return mFamilyImpl.addModule(moduleInfo, familyInfo, sourceDevice, targetAddressDevice, null);
    }

    public static BLModuleControlResult delModuleFromFamily(String familyId, String roomId, String moduleId) {
        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.deleteModule(familyId, roomId, moduleId);
    }

    /**
     * modify module information in family room
     */
    public static BLModuleControlResult modifyModuleFromFamily(BLFamilyModuleInfo module, String familyId, String roomId) {
        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.modifyModule(module, familyId, roomId);
    }

    public static BLModuleControlResult modifyModuleFlagFromFamily(String familyId, int favorite, String roomId, String moduleId) {
        if (mFamilyImpl == null) {
            return null;
        }

        // favorite is forwarded as a plain int with no range check here.
        return mFamilyImpl.modifyModuleFlag(familyId, favorite, roomId, moduleId);
    }

    public static BLModuleControlResult moveModuleRoomFromFamily(String familyId, String sourceRoomId, String targetRoomId, String moduleId) {
        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.moveModuleRoom(familyId, sourceRoomId, targetRoomId, moduleId);
    }

    public static BLModuleControlResult modifyAndMoveModuleFromFamily(BLFamilyModuleInfo module, String familyId, String sourceRoomId, String targetRoomId) {
        if (mFamilyImpl == null) {
            return null;
        }

        // Takes the module and both rooms in one call to modifyAndMoveModule.
        return mFamilyImpl.modifyAndMoveModule(module, familyId, sourceRoomId, targetRoomId);
    }
    //</editor-fold>

    public static BLFamilyElectricityInfoResult queryFamilyPeakValleyElectricityInfo() {
        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.queryPeakValleyElectricityInfo();
    }

    public static BLFamilyElectricityInfoResult configFamilyPeakValleyElectricityInfo(BLFamilyElectricityInfo info) {
        if (mFamilyImpl == null) {
            return null;
        }

        // The info object is forwarded as is, and the result type matches the query above.
        return mFamilyImpl.configPeakValleyElectricityInfo(info);
    }

    //<editor-fold desc="Private Data">
    public static BLPrivateDataIdResult getFamilyPrivateDataId() {
        if (mFamilyImpl == null) {
            return null;
        }

        // Takes no arguments, so anything the request needs comes from the shared service
        // instance.
        return mFamilyImpl.getPrivateDataId();
    }

    public static BLPrivateDataResult updateFamilyPrivateData(List<BLPrivateData> privateDatas) {
        if (mFamilyImpl == null) {
            return null;
        }

        // The list is forwarded as is; an empty list is not filtered out here.
        return mFamilyImpl.updatePrivateData(privateDatas);
    }

    public static BLBaseResult deleteFamilyPrivateData(List<BLPrivateData> privateDatas) {
        if (mFamilyImpl == null) {
            return null;
        }

        return mFamilyImpl.deletePrivateData(privateDatas);
    }

    public static BLPrivateDataResult queryFamilyPrivateData(String familyId) {
        if (mFamilyImpl == null) {
            return null;
        }

        // Unlike the update and delete calls, this one is scoped by a family id.
        return mFamilyImpl.queryPrivateData(familyId);
    }
    //</editor-fold>
}
