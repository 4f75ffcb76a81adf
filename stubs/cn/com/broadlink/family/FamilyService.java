/*
 * Stand-in for the maker's family SDK (not the real one): the service behind BLFamily. Each call is
 * a plain JSON post to the family endpoints of the cloud stand-in (stubs/cloud/FamilyEndpoints), with
 * the user and session of the account SDK's login. A cloud that gives
 * no answer makes error -4000.
 */
package cn.com.broadlink.family;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLAccountLoginListener;
import cn.com.broadlink.base.BLApiUrls;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLLoginResult;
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FamilyService implements BLAccountLoginListener {
    String appKey;
    String appId;
    FamilyHttpClient httpClient;
    String currentFamilyId;
    String token;

    private String userid;
    private String loginsession;

    @Override
    public void onLogin(BLLoginResult loginResult) {
        userid = loginResult.getUserid();
        loginsession = loginResult.getLoginsession();
        token = loginsession;
    }

    BLFamilyInfoResult createFamily(BLFamilyInfo familyInfo, File file) {
        JSONObject answer = call("/family/create_family", null, familyInfo, file);
        BLFamilyInfoResult result = result(answer, BLFamilyInfoResult.class);
        if (result.getError() == 0) {
            familyInfo.setFamilyid(answer.getString("familyid"));
            familyInfo.setVersion(answer.getString("version"));
            familyInfo.setIcon(answer.getString("iconpath"));
            result.setFamilyInfo(familyInfo);
        }
        return result;
    }

    BLFamilyInfoResult createDefaultFamily(String countryCode, String language, String location, String timeDiff) {
        JSONObject body = new JSONObject();
        body.put("country", countryCode);
        body.put("location", location);
        JSONObject answer = call("/family/create_default_family", null, body, null);
        BLFamilyInfoResult result = result(answer, BLFamilyInfoResult.class);
        if (result.getError() == 0) {
            BLFamilyInfo info = new BLFamilyInfo();
            info.setFamilyid(answer.getString("familyid"));
            info.setVersion(answer.getString("version"));
            info.setName(answer.getString("name"));
            info.setCountry(countryCode);
            result.setFamilyInfo(info);
        }
        return result;
    }

    BLFamilyIdListGetResult queryFamilyIdList() {
        JSONObject answer = call("/family/get_base_family_list", null, new JSONObject(), null);
        BLFamilyIdListGetResult result = result(answer, BLFamilyIdListGetResult.class);
        if (result.getError() == 0) {
            List<BLFamilyInfo> ids = new ArrayList<>();
            for (Object o : answer.getJSONArray("families")) {
                ids.add(((JSONObject) o).getObject("familyinfo", BLFamilyInfo.class));
            }
            result.setIdInfoList(ids);
        }
        return result;
    }

    BLFamilyBaseInfoListResult queryFamilyBaseInfoList() {
        JSONObject answer = call("/family/get_base_family_list", null, new JSONObject(), null);
        BLFamilyBaseInfoListResult result = result(answer, BLFamilyBaseInfoListResult.class);
        if (result.getError() == 0) {
            List<BLFamilyBaseInfoListResult.FamilyBaseInfo> list = new ArrayList<>();
            for (Object o : answer.getJSONArray("families")) {
                JSONObject family = (JSONObject) o;
                BLFamilyBaseInfoListResult.FamilyBaseInfo info = new BLFamilyBaseInfoListResult.FamilyBaseInfo();
                info.setFamilyInfo(family.getObject("familyinfo", BLFamilyInfo.class));
                info.setCreateUser(family.getString("createuser"));
                info.setRoomInfos(family.getJSONArray("roominfo").toJavaList(BLFamilyRoomInfo.class));
                list.add(info);
            }
            result.setInfoList(list);
        }
        return result;
    }

    BLAllFamilyInfoResult queryAllFamilyInfos(String[] familysIds) {
        JSONArray asked = new JSONArray();
        for (String id : familysIds) {
            JSONObject one = new JSONObject();
            one.put("familyid", id);
            asked.add(one);
        }
        JSONObject answer = call("/family/get_family_info_by_version", null, asked, null);
        BLAllFamilyInfoResult result = result(answer, BLAllFamilyInfoResult.class);
        if (result.getError() == 0) {
            List<BLAllFamilyInfoResult.AllInfo> list = new ArrayList<>();
            for (Object o : answer.getJSONArray("allfamilyinfo")) {
                JSONObject family = (JSONObject) o;
                if (family.getJSONObject("familyinfo") == null) {
                    continue;
                }
                BLAllFamilyInfoResult.AllInfo info = new BLAllFamilyInfoResult.AllInfo();
                info.setFamilyInfo(family.getObject("familyinfo", BLFamilyInfo.class));
                info.setRoomInfos(family.getJSONArray("roominfo").toJavaList(BLFamilyRoomInfo.class));
                info.setDeviceInfos(family.getJSONArray("devinfo").toJavaList(BLFamilyDeviceInfo.class));
                info.setSubDeviceInfos(family.getJSONArray("subdevinfo").toJavaList(BLFamilyDeviceInfo.class));
                info.setModuleInfos(family.getJSONArray("moduleinfo").toJavaList(BLFamilyModuleInfo.class));
                list.add(info);
            }
            result.setAllInfos(list);
        }
        return result;
    }

    BLFamilyInfoResult modifyFamilyInfo(BLFamilyInfo familyInfo) {
        return familyChanged(call("/family/edit_family_info", familyInfo.getFamilyid(), familyInfo, null), familyInfo);
    }

    BLFamilyInfoResult modifyFamilyIcon(BLFamilyInfo familyInfo, File file) {
        JSONObject answer = call("/family/edit_family_icon", familyInfo.getFamilyid(), familyInfo, file);
        if (answer != null && answer.getIntValue("error") == 0) {
            familyInfo.setIcon(answer.getString("iconpath"));
        }
        return familyChanged(answer, familyInfo);
    }

    private BLFamilyInfoResult familyChanged(JSONObject answer, BLFamilyInfo familyInfo) {
        BLFamilyInfoResult result = result(answer, BLFamilyInfoResult.class);
        if (result.getError() == 0) {
            familyInfo.setVersion(answer.getString("version"));
            result.setFamilyInfo(familyInfo);
        }
        return result;
    }

    BLBaseResult deleteFamily(String familyId, String language) {
        return result(call("/family/delete_family", familyId, new JSONObject(), null), BLBaseResult.class);
    }

    BLDefineRoomTypeResult getSystemPreDefineRoomTypes() {
        JSONObject answer = call("/appmanage/query_default_room", null, new JSONObject(), null);
        BLDefineRoomTypeResult result = result(answer, BLDefineRoomTypeResult.class);
        if (result.getError() == 0) {
            result.setRoomList(answer.getJSONArray("defineroom").toJavaList(BLFamilyRoomInfo.class));
        }
        return result;
    }

    /** operFlag is the action for every room given: "add", "modify" or "del". */
    BLManageRoomResult manageRooms(String familyId, String operFlag, List<BLFamilyRoomInfo> roomInfos) {
        JSONArray manage = new JSONArray();
        for (BLFamilyRoomInfo room : roomInfos) {
            JSONObject one = (JSONObject) JSON.toJSON(room);
            one.put("action", operFlag);
            manage.add(one);
        }
        JSONObject body = new JSONObject();
        body.put("manageinfo", manage);
        JSONObject answer = call("/family/edit_room_list", familyId, body, null);
        BLManageRoomResult result = result(answer, BLManageRoomResult.class);
        if (result.getError() == 0) {
            result.setVersion(answer.getString("version"));
            result.setRoomInfos("add".equals(operFlag)
                    ? answer.getJSONArray("addroom").toJavaList(BLFamilyRoomInfo.class) : roomInfos);
        }
        return result;
    }

    BLFamilyInviteQrcodeGetResult getInviteQrCode(String familyId) {
        JSONObject answer = call("/family/request_family_qrcode", familyId, new JSONObject(), null);
        BLFamilyInviteQrcodeGetResult result = result(answer, BLFamilyInviteQrcodeGetResult.class);
        if (result.getError() == 0) {
            result.setQrcode(answer.getString("qrcode"));
        }
        return result;
    }

    BLFamilyInvitedQrcodePostResult scanInviteQrcode(String qrcodeValue) {
        JSONObject answer = call("/family/request_qrcode_family_info", null, qrcode(qrcodeValue), null);
        BLFamilyInvitedQrcodePostResult result = result(answer, BLFamilyInvitedQrcodePostResult.class);
        if (result.getError() == 0) {
            result.setFamilyId(answer.getString("familyid"));
            result.setFamilyName(answer.getString("familyname"));
            result.setFamilyIcon(answer.getString("icon"));
            result.setCreateUser(answer.getString("createuser"));
        }
        return result;
    }

    BLBaseResult joinWithQrcode(String qrcodeValue) {
        return result(call("/family/family_join_by_qr", null, qrcode(qrcodeValue), null), BLBaseResult.class);
    }

    private static JSONObject qrcode(String qrcodeValue) {
        JSONObject body = new JSONObject();
        body.put("qrcode", qrcodeValue);
        return body;
    }

    BLBaseResult joinFamily(String familyId) {
        return result(call("/family/join_public_family", familyId, new JSONObject(), null), BLBaseResult.class);
    }

    BLBaseResult quitFamily(String familyId) {
        return result(call("/family/quit_family", familyId, new JSONObject(), null), BLBaseResult.class);
    }

    BLBaseResult deleteMembers(String familyId, List<String> statusList) {
        JSONObject body = new JSONObject();
        body.put("familymember", statusList);
        return result(call("/family/family_num_delete", familyId, body, null), BLBaseResult.class);
    }

    BLFamilyMemberInfoGetResult getMemberInfos(String familyId) {
        JSONObject answer = call("/family/family_num_query", familyId, new JSONObject(), null);
        BLFamilyMemberInfoGetResult result = result(answer, BLFamilyMemberInfoGetResult.class);
        if (result.getError() == 0) {
            result.setMemberInfos(answer.getJSONArray("familymember").toJavaList(BLFamilyMemberInfoGetResult.MemberInfo.class));
        }
        return result;
    }

    BLFamilyConfigedDevicesResult checkDevicesConfigured(List<String> devicecList) {
        JSONObject body = new JSONObject();
        body.put("dids", devicecList);
        JSONObject answer = call("/family/get_config_device_list", null, body, null);
        BLFamilyConfigedDevicesResult result = result(answer, BLFamilyConfigedDevicesResult.class);
        if (result.getError() == 0) {
            result.setConfigedDevices(answer.getJSONArray("configdev").toJavaList(String.class));
        }
        return result;
    }

    BLBaseResult removeDevice(String familyId, String roomId, String deviceId) {
        JSONObject body = new JSONObject();
        body.put("did", deviceId);
        return result(call("/family/delete_dev", familyId, body, null), BLBaseResult.class);
    }

    /**
     * The module is made on sourceDevice (kept as a sub-device when it has an sdid); a
     * targetAddressDevice is kept among the family's devices too; groupDevices, when given, are
     * the module's devices instead of the source alone.
     */
    BLModuleControlResult addModule(BLFamilyModuleInfo moduleInfo, BLFamilyInfo familyInfo, BLFamilyDeviceInfo sourceDevice,
                                    BLFamilyDeviceInfo targetAddressDevice, BLGroupDeviceInfo[] groupDevices) {
        JSONObject module = (JSONObject) JSON.toJSON(moduleInfo);
        JSONArray devs = new JSONArray();
        if (groupDevices != null) {
            devs.addAll(Arrays.asList(groupDevices));
        } else if (sourceDevice != null) {
            BLGroupDeviceInfo dev = new BLGroupDeviceInfo();
            dev.setDid(sourceDevice.getDid());
            dev.setSdid(sourceDevice.getSdid());
            dev.setContent(moduleInfo.getContent());
            devs.add(dev);
        }
        module.put("moduledev", JSON.toJSON(devs));
        JSONObject body = new JSONObject();
        body.put("version", familyInfo.getVersion());
        body.put("moduleinfo", module);
        if (sourceDevice != null) {
            boolean sub = sourceDevice.getSdid() != null && !sourceDevice.getSdid().isEmpty();
            body.put(sub ? "subdevinfo" : "devinfo", sourceDevice);
            if (sub && targetAddressDevice != null) {
                body.put("devinfo", targetAddressDevice);
            }
        }
        JSONObject answer = call("/family/add_module", familyInfo.getFamilyid(), body, null);
        BLModuleControlResult result = moduleChanged(answer);
        if (result.getError() == 0) {
            result.setModuleId(answer.getString("moduleid"));
            moduleInfo.setModuleid(answer.getString("moduleid"));
            familyInfo.setVersion(result.getVersion());
        }
        return result;
    }

    BLModuleControlResult deleteModule(String familyId, String roomId, String moduleId) {
        JSONObject body = new JSONObject();
        body.put("moduleid", moduleId);
        return moduleChanged(call("/family/delete_module", familyId, body, null));
    }

    BLModuleControlResult modifyModule(BLFamilyModuleInfo module, String familyId, String roomId) {
        JSONObject info = (JSONObject) JSON.toJSON(module);
        info.put("roomid", roomId);
        JSONObject body = new JSONObject();
        body.put("moduleinfo", info);
        return moduleChanged(call("/family/edit_module", familyId, body, null));
    }

    BLModuleControlResult modifyModuleFlag(String familyId, int favorite, String roomId, String moduleId) {
        JSONObject body = new JSONObject();
        body.put("moduleid", moduleId);
        body.put("newflag", favorite);
        return moduleChanged(call("/family/edit_module_flag", familyId, body, null));
    }

    BLModuleControlResult moveModuleRoom(String familyId, String sourceRoomId, String targetRoomId, String moduleId) {
        JSONObject body = new JSONObject();
        body.put("moduleid", moduleId);
        body.put("roomid", targetRoomId);
        return moduleChanged(call("/family/modify_module_room", familyId, body, null));
    }

    BLModuleControlResult modifyAndMoveModule(BLFamilyModuleInfo module, String familyId, String sourceRoomId,
                                              String targetRoomId) {
        JSONObject body = new JSONObject();
        body.put("moduleinfo", module);
        body.put("movetype", 1);
        body.put("newroomid", targetRoomId);
        return moduleChanged(call("/family/edit_module_info_and_room", familyId, body, null));
    }

    private BLModuleControlResult moduleChanged(JSONObject answer) {
        BLModuleControlResult result = result(answer, BLModuleControlResult.class);
        if (result.getError() == 0) {
            result.setVersion(answer.getString("version"));
        }
        return result;
    }

    BLFamilyElectricityInfoResult queryPeakValleyElectricityInfo() {
        return electricity(call("/family/query_peak_info", currentFamilyId, new JSONObject(), null));
    }

    BLFamilyElectricityInfoResult configPeakValleyElectricityInfo(BLFamilyElectricityInfo info) {
        BLFamilyElectricityInfoResult result = electricity(call("/family/set_peak_info", currentFamilyId, info, null));
        if (result.getError() == 0 && result.getInfo() == null) {
            result.setInfo(info);
        }
        return result;
    }

    private BLFamilyElectricityInfoResult electricity(JSONObject answer) {
        BLFamilyElectricityInfoResult result = result(answer, BLFamilyElectricityInfoResult.class);
        if (result.getError() == 0 && answer.getJSONObject("electricpriinfo") != null) {
            result.setInfo(answer.getObject("electricpriinfo", BLFamilyElectricityInfo.class));
        }
        return result;
    }

    BLPrivateDataIdResult getPrivateDataId() {
        JSONObject answer = call("/family/private_data_id", currentFamilyId, new JSONObject(), null);
        BLPrivateDataIdResult result = result(answer, BLPrivateDataIdResult.class);
        if (result.getError() == 0) {
            result.setDataId(answer.getString("dataid"));
        }
        return result;
    }

    BLPrivateDataResult updatePrivateData(List<BLPrivateData> privateDatas) {
        return privateData(call("/family/private_data_update", currentFamilyId, dataList(privateDatas), null));
    }

    BLBaseResult deletePrivateData(List<BLPrivateData> privateDatas) {
        return result(call("/family/private_data_delete", currentFamilyId, dataList(privateDatas), null), BLBaseResult.class);
    }

    BLPrivateDataResult queryPrivateData(String familyId) {
        return privateData(call("/family/private_data_query", familyId, new JSONObject(), null));
    }

    private static JSONObject dataList(List<BLPrivateData> privateDatas) {
        JSONObject body = new JSONObject();
        body.put("datalist", privateDatas);
        return body;
    }

    private BLPrivateDataResult privateData(JSONObject answer) {
        BLPrivateDataResult result = result(answer, BLPrivateDataResult.class);
        if (result.getError() == 0) {
            result.setDataList(answer.getJSONArray("datalist").toJavaList(BLPrivateData.class));
        }
        return result;
    }

    /**
     * Posts the body (as JSON) for the family named; the answer, or null when none came. The
     * session is the account SDK's current one when it has one.
     */
    private JSONObject call(String path, String familyId, Object body, File file) {
        BLLoginResult login = BLAccount.isLoginSuccess();
        if (login != null && login.getError() == 0) {
            onLogin(login);
        }
        Map<String, String> head = new HashMap<>();
        head.put("userid", userid);
        head.put("loginsession", loginsession);
        head.put("familyid", familyId);
        String url = BLApiUrls.Family.getFamilyCommonUrl(path);
        String json = JSON.toJSONString(body);
        String text = file == null ? httpClient.post(url, head, json, token)
                : httpClient.multipartPost(url, head, json, file, token);
        try {
            return text == null ? null : JSON.parseObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    private static <T extends BLBaseResult> T result(JSONObject answer, Class<T> cls) {
        try {
            T result = cls.newInstance();
            if (answer == null) {
                result.setError(-4000);
                result.setMsg("no answer");
            } else {
                result.setError(answer.getIntValue("error"));
                result.setMsg(answer.getString("msg"));
            }
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
