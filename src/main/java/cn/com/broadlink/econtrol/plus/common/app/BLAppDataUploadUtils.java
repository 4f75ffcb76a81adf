/*
 * Builds analytics event maps and passes them to BLPicker.onEvent. The nested helpers for family,
 * device config, settings, account, voice, device control, remote devices and user clicks each
 * fill a raw HashMap with their own fields. They then call onEvent with an EVENT_ID number, an
 * EVENT_CAT_ID category and an EVENT_FEATURE array. onEvent adds these three under the eventId,
 * cat and feature keys and sends the map under the data upload id and tag. h5DataUpload sends a
 * prepared map unchanged under the H5 id, and onError sends an error map under the error id.
 * onEvent and h5DataUpload drop a null or empty map without sending it.
 */
package cn.com.broadlink.econtrol.plus.common.app;

import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;
import cn.com.broadlink.sdkplugin.BLPicker;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLAppDataUploadUtils {
    
    /**
     * 错误上传
     */
    public static final String ID_ERR_UPLOAD = "10001";
    
    /**
     * Each upload id below has a matching tag, and the two are always passed together as the first
     * two arguments of BLPicker.onEvent.
     */
    public static final String TAG_ERR_UPLOAD = "app error";
    
    /**
     * 数据上传
     */
    public static final String ID_DATA_UPLOAD = "10003";
    
    public static final String TAG_DATA_UPLOAD = "app data";
    
    /**
     * 崩溃上传
     */
    public static final String ID_CRASH_UPLOAD = "10002";
    
    public static final String TAG_CRASH_UPLOAD = "app crash";

    /**
     * H5 数据上传
     */
    public static final String ID_H5_UPLOAD = "10004";
    
    public static final String TAG_H5_UPLOAD = "h5 data";
    
    /**
     * These are the three keys onEvent writes into every event map, so a value a caller put under
     * any of them is overwritten.
     */
    public static final String KEY_EVENT_NAME = "eventId";
    
    public static final String KEY_EVENT_CAT = "cat";
    
    public static final String KEY_EVENT_FEATURE = "feature";
    
    public static class Family {
        
        /**
         * 切换家庭
         */
        @SuppressWarnings("unchecked")
        public static void onSwitch(String familyId, String toFamily) {
            
            Map map = new HashMap();
            map.put("familyId", familyId);
            map.put("toFamily", toFamily);
            
            // The feature list holds FAMILY only, which onEvent sends as a one-element array under
            // the feature key.
            BLAppDataUploadUtils.onEvent(EVENT_ID.FAMILY_MANAGE.SWITCH, EVENT_CAT_ID.FAMILY_MANAGE, new int[]{EVENT_FEATURE.FAMILY}, map);
        }
    }
    
    public static class DeviceCfg {
        
        /**
         * 二维码手动输入
         */
        @SuppressWarnings("unchecked")
        public static void onQrManul(String qrText) {
            
            // HashMap allows a null value, so the map has one entry even when qrText is null; it
            // is therefore never empty, and onEvent always sends it.
            Map map = new HashMap();
            map.put("qrText", qrText);
            
            // An empty feature array makes onEvent store an empty JSON array under the feature
            // key.
            BLAppDataUploadUtils.onEvent(EVENT_ID.DEVICE_CONFIG.QR_MANUL, EVENT_CAT_ID.DEVICE_CONFIG, new int[]{}, map);
        }
        
        /**
         * 手动分类点击
         */
        @SuppressWarnings("unchecked")
        public static void onAddByCatClick(String pid) {
            
            Map map = new HashMap();
            map.put("pid", pid);
            
            BLAppDataUploadUtils.onEvent(EVENT_ID.DEVICE_CONFIG.ADD_BY_CAT_CLICK, EVENT_CAT_ID.DEVICE_CONFIG, new int[]{EVENT_FEATURE.PRODUCT}, map);
        }
        
        /**
         * 扫一扫
         */
        @SuppressWarnings("unchecked")
        public static void onAddByScan(String addByScan) {
            
            Map map = new HashMap();
            // The scanned value is stored under the pid key, the same key onAddByCatClick uses for
            // its product id.
            map.put("pid", addByScan);
            
            BLAppDataUploadUtils.onEvent(EVENT_ID.DEVICE_CONFIG.ADD_BY_SCAN, EVENT_CAT_ID.DEVICE_CONFIG, new int[]{EVENT_FEATURE.PRODUCT}, map);
        }
        
        /**
         * 配置
         */
        @SuppressWarnings("unchecked")
        public static void onConfig(String pid, int cfgType, boolean isSucc) {
            
            Map map = new HashMap();
            
            // 将配置方式映射为上报用的类型编号
            switch (cfgType) {
            // Config types 11 to 15 are sent as 1 to 5 (the value minus 10), and any other value
            // is sent unchanged. For example, 13 is sent as 3 and 7 is sent as 7.
            case 11:
                cfgType = 1;
                break;
                
            case 12:
                cfgType = 2;
                break;
                
            case 13:
                cfgType = 3;
                break;
            case 14:
                cfgType = 4;
                break;
            case 15:
                cfgType = 5;
                break;
            default:
                break;
            }
            
            map.put("pid", pid);
            // cfgType and isSucc are boxed into Integer and Boolean, which is why the map is raw
            // rather than typed as String values.
            map.put("cfgType", cfgType);
            map.put("isSucc", isSucc);
            
            BLAppDataUploadUtils.onEvent(EVENT_ID.DEVICE_CONFIG.CONFIG, EVENT_CAT_ID.DEVICE_CONFIG, new int[]{EVENT_FEATURE.PRODUCT}, map);
        }
    }
    
    public static class Settings {
        
        /**
         * 设置震动
         */
        @SuppressWarnings("unchecked")
        public static void onSetVibrate(boolean isOn) {
            
            Map map = new HashMap();
            map.put("isOn", isOn);
            
            // This event sends no features, only the switch state under isOn.
            BLAppDataUploadUtils.onEvent(EVENT_ID.USER_SETTINGS.VIBRATE, EVENT_CAT_ID.USER_SETTINGS, new int[]{}, map);
        }
        
        /**
         * 设置手势
         */
        @SuppressWarnings("unchecked")
        public static void onSetGestrue(boolean isOn) {
            
            Map map = new HashMap();
            map.put("isOn", isOn);
            
            BLAppDataUploadUtils.onEvent(EVENT_ID.USER_SETTINGS.GESTURE, EVENT_CAT_ID.USER_SETTINGS, new int[]{}, map);
        }
    }
    
    public static class Account {
        
        /**
         * 登录定位上传
         */
        @SuppressWarnings("unchecked")
        public static void onLoginLocation(double latitude, double longitude, String city, String address) {
            
            // Coordinates are boxed Doubles, and city and address are stored as given, even when
            // they are null.
            Map map = new HashMap();
            map.put("latitude", latitude);
            map.put("longitude", longitude);
            map.put("city", city);
            map.put("address", address);
            
            BLAppDataUploadUtils.onEvent(EVENT_ID.ACCOUNT_AND_SECURE.LOGIN_LOCATION, EVENT_CAT_ID.ACCOUNT_AND_SECURE, new int[]{}, map);
        }
    }
    
    /**
     * Numeric event ids passed as onEvent's eventId argument, grouped into nested classes by area.
     */
    public static class EVENT_ID {
        
        public static class ACCOUNT_AND_SECURE {
            /**
             * 注册
             */
            public static final int SIGN_UP = 1000;

            /**
             * 登录
             */
            public static final int SIGN_IN = 1001;

            /**
             * 找回密码
             */
            public static final int FORGET_PWD = 1002;

            /**
             * 修改密码
             */
            public static final int MODIFY_PWD = 1003;

            /**
             * 绑定邮箱
             */
            public static final int BIND_EMAIL = 1004;

            /**
             * 绑定手机号
             */
            public static final int BIND_PHONE = 1005;

            /**
             * 第三方登录
             */
            public static final int OAUTH = 1006;

            /**
             * 登录定位上传
             */
            public static final int LOGIN_LOCATION = 1007;
        }
        
        public static class FAMILY_MANAGE {
            /**
             * 创建家庭
             */
            public static final int CREATE = 2000;

            /**
             * 加入家庭
             */
            public static final int JOIN = 2001;

            /**
             * 删除家庭
             */
            public static final int DELETE = 2002;

            /**
             * 切换家庭
             */
            public static final int SWITCH = 2003;
        }
        
        /**
         * 房间管理
         */
        public static class ROOM_MANAGE {
            /**
             * 创建房间
             */
            public static final int CREATE = 3000;

            /**
             * 编辑房间
             */
            public static final int EDIT = 3001;

            /**
             * 删除房间
             */
            public static final int DELETE = 3002;
        }
        
        /**
         * 场景管理
         */
        public static class SCENE_MANAGE {
            /**
             * 创建场景
             */
            public static final int CREATE = 4000;

            /**
             * 编辑场景
             */
            public static final int EDIT = 4001;

            /**
             * 删除场景
             */
            public static final int DELETE = 4002;

            /**
             * 执行场景
             */
            public static final int EXE = 4002;
        }
        
        /**
         * 模组管理
         */
        public static class MODULE_MANAGE {
            /**
             * 创建模组
             */
            public static final int CREATE = 5000;

            /**
             * 编辑模组
             */
            public static final int EDIT = 5001;

            /**
             * 删除模组
             */
            public static final int DELETE = 5002;
        }
        
        /**
         * 设备管理
         */
        public static class DEVICE_MANAGE {
            /**
             * 加入设备
             */
            public static final int JOIN = 6000;

            /**
             * 删除设备
             */
            public static final int DELETE = 6001;
        }
        
        /**
         * SDK 上报
         */
        public static class SDK_UPLOAD {
            /**
             * 指令控制上报
             */
            public static final int DNA_CTRL = 7000;

            /**
             * 认证上报
             */
            public static final int AUTH = 7001;
        }
        
        /**
         * 用户个人设置
         */
        public static class USER_SETTINGS {
            /**
             * 手势
             */
            public static final int GESTURE = 8000;

            /**
             * 震动
             */
            public static final int VIBRATE = 8001;
        }
        
        /**
         * 设备配置
         */
        public static class DEVICE_CONFIG {
            /**
             * 二维码手动输入上报
             */
            public static final int QR_MANUL = 9000;

            /**
             * 手动分类点击
             */
            public static final int ADD_BY_CAT_CLICK = 9001;

            /**
             * 扫一扫
             */
            public static final int ADD_BY_SCAN = 9002;

            /**
             * 配置
             */
            public static final int CONFIG = 9003;
        }
        
        /**
         * 用户按钮点击功能上报
         */
        public static class USER_CLICK {
            /**
             * 菜单按钮点击
             */
            public static final int USER_CLICK_FUNCTION = 10000;

            /**
             * 遥控电视机点击选择资源
             */
            public static final int RM_TV_SELECT_CHANNEL = 10001;

            /**
             * 遥控面板重新学习按键
             */
            public static final int RM_PANEL_KEY_RELEARN = 10002;

            /**
             * 遥控面板按键点击
             */
            public static final int RM_PANEL_BTN_CLICK = 10003;
        }
        
        /**
         * 语音服务上报
         */
        public static class VOICE_SERVICE {
            /**
             * 语音控制上报
             */
            public static final int VOICE_CTRL = 11000;
        }
        
        /**
         * 遥控设备
         */
        public static class RM_DEVICE {
            /**
             * 添加子设备
             */
            public static final int ADD_SUB_DEV = 1001;

            /**
             * 按键学习
             */
            public static final int BTN_STUDY = 1002;
        }
    }
    
    /**
     * Category numbers passed as onEvent's cat argument and stored under the cat key.
     */
    public static class EVENT_CAT_ID {
        
        /**
         * 遥控设备
         */
        public static final int RM_DEVICE = 1000;
        
        /**
         * 账号与安全
         */
        public static final int ACCOUNT_AND_SECURE = 1;
        
        /**
         * 个人设置
         */
        public static final int USER_SETTINGS = 2;
        
        /**
         * 家庭管理
         */
        public static final int FAMILY_MANAGE = 3;
        
        /**
         * 房间管理
         */
        public static final int ROOM_MANAGE = 4;
        
        /**
         * 场景管理
         */
        public static final int SCENE_MANAGE = 5;
        
        /**
         * 模组管理
         */
        public static final int MODULE_MANAGE = 6;
        
        /**
         * 设备管理
         */
        public static final int DEVICE_MANAGE = 7;
        
        /**
         * 设备配置
         */
        public static final int DEVICE_CONFIG = 8;
        
        /**
         * 产品操作
         */
        public static final int PRODUCT_OPR = 9;
        
        /**
         * SDK 上报
         */
        public static final int SDK_UPLOAD = 10;
        
        /**
         * 用户点击
         */
        public static final int USER_CLICK = 11;
        
        /**
         * 语音服务
         */
        public static final int VOICE_SERVICE = 12;
    }
    
    /**
     * Feature numbers; callers pass zero or more of them in onEvent's eventfeature array, which is
     * sent as a JSON array under the feature key.
     */
    public static class EVENT_FEATURE {
        
        /**
         * 家庭
         */
        public static final int FAMILY = 1;
        
        /**
         * 设备
         */
        public static final int DEVICE = 2;
        
        /**
         * 房间
         */
        public static final int ROOM = 3;
        
        /**
         * 模组
         */
        public static final int MODULE = 4;
        
        /**
         * 产品
         */
        public static final int PRODUCT = 5;
        
        /**
         * 语音
         */
        public static final int VOICE = 6;
        
        /**
         * 遥控器
         */
        public static final int RM_CLICK = 7;
    }
    
    /**
     * 语音控制设备使用上传
     */
    public static class Voice {
        
        /**
         * Every argument is stored as given, nulls included, and isSucc and status are boxed.
         * Because the map always has eleven entries, onEvent always sends it.
         */
        public static void onControl(String familyId, String pid, String did, String sDid, String moduleId, String param, String textCmd, String textRet, boolean isSucc, int status, String msg) {
            
            Map map = new HashMap();
            map.put("familyId", familyId);
            map.put("textCmd", textCmd);
            map.put("textRet", textRet);
            map.put("isSucc", isSucc);
            map.put("status", status);
            map.put("msg", msg);
            map.put("did", did);
            map.put("sDid", sDid);
            map.put("pid", pid);
            map.put("moduleId", moduleId);
            map.put("param", param);
            
            BLAppDataUploadUtils.onEvent(EVENT_ID.VOICE_SERVICE.VOICE_CTRL, EVENT_CAT_ID.VOICE_SERVICE, new int[]{EVENT_FEATURE.VOICE}, map);
        }
        
    }
    
    public static class DeviceCtrl {
        
        public static void onDnaCtrl(String pid, String did, String sDid, BLStdControlParam sdkCtrlParam, BLStdControlResult result) {
            
            Map map = new HashMap();
            // Null ids become empty strings, so the pid, did and sDid keys always hold a String.
            map.put("pid", null == pid ? "" : pid);
            map.put("did", null == did ? "" : did);
            map.put("sDid", null == sDid ? "" : sDid);
            
            // fastjson serialises the SDK parameter object into a JSON string, and a null
            // parameter gives an empty string.
            String param = null != sdkCtrlParam ? JSON.toJSONString(sdkCtrlParam) : "";
            map.put("param", param);
            
            // Status and msg are added only when an SDK result is present; status is stored as its
            // decimal string, for example "0", not as a number.
            if (null != result) {
                map.put("status", String.valueOf(result.getStatus()));
                map.put("msg", result.getMsg());
            }
            
            BLAppDataUploadUtils.onEvent(EVENT_ID.SDK_UPLOAD.DNA_CTRL, EVENT_CAT_ID.SDK_UPLOAD, new int[]{EVENT_FEATURE.DEVICE}, map);
        }
        
        /**
         * Same event as the overload above, but it works from raw strings. The result text ret is
         * parsed as a JSON object to extract status and msg.
         */
        public static void onDnaCtrl(String pid, String did, String sDid, String param, String cmd, String ret) {
            
            try {
                Map map = new HashMap();
                map.put("pid", null == pid ? "" : pid);
                map.put("did", null == did ? "" : did);
                map.put("sDid", null == sDid ? "" : sDid);
                map.put("param", null == param ? "" : param);
                map.put("cmd", null == cmd ? "" : cmd);
                
                if (null != ret) {
                    
                    // If ret is not valid JSON, the JSONException jumps to the catch block before
                    // onEvent runs, so nothing is sent. A null ret skips parsing and sends the
                    // event without status and msg.
                    JSONObject result = new JSONObject(ret);
                    // optString returns an empty string when the key is missing, so status and msg
                    // are always strings once ret has parsed.
                    map.put("status", result.optString("status"));
                    map.put("msg", result.optString("msg"));
                }
                
                BLAppDataUploadUtils.onEvent(EVENT_ID.SDK_UPLOAD.DNA_CTRL, EVENT_CAT_ID.SDK_UPLOAD, new int[]{EVENT_FEATURE.DEVICE}, map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static class RMDevice {
        
        public static void onSubDevAdd(String pid, String did, ModuleRelationInfo moduleRelationInfo) {
            
            Map map = new HashMap();
            map.put("pid", pid);
            map.put("did", did);
            
            // The infrared code, brand, source, provider and province fields are added only when
            // relation info is supplied; otherwise only pid, did, country and version are sent.
            if (null != moduleRelationInfo) {
                
                map.put("irCodeId", moduleRelationInfo.getIrid());
                map.put("brandId", moduleRelationInfo.getBrandid());
                map.put("source", moduleRelationInfo.getIrsource());
                map.put("providerId", moduleRelationInfo.getProviderid());
                map.put("familyProvinceCode", moduleRelationInfo.getProvinceid());
            }
            
            String countryCode = "";
            // HomePageActivity.mBlFamilyInfo must already be set when this runs, because its
            // location is read without a null check on the object itself. The country is the
            // country field of that location's JSON text, or an empty string when there is no
            // location.
            if (null != HomePageActivity.mBlFamilyInfo.getLocation()) {
                countryCode = JSON.parseObject(HomePageActivity.mBlFamilyInfo.getLocation()).getString("country");
            }
            
            map.put("familyCountryCode", countryCode);
            // The service version is the fixed string v2 here and in onButtonStudy.
            map.put("serviceVersion", "v2");
            
            BLAppDataUploadUtils.onEvent(EVENT_ID.RM_DEVICE.ADD_SUB_DEV, EVENT_CAT_ID.RM_DEVICE, new int[]{}, map);
        }
        
        /**
         * 按钮学习上传
         */
        @SuppressWarnings("unchecked")
        public static void onButtonStudy(String pid, String did, String brandId, String cmd, String data) {
            
            Map map = new HashMap();
            map.put("pid", pid);
            map.put("did", did);
            // Only brandId is converted from null to an empty string; the other arguments are
            // stored as given.
            map.put("brandId", brandId == null ? "" : brandId);
            map.put("function", cmd);
            map.put("irCode", data);
            map.put("serviceVersion", "v2");
            
            BLAppDataUploadUtils.onEvent(EVENT_ID.RM_DEVICE.BTN_STUDY, EVENT_CAT_ID.RM_DEVICE, new int[]{}, map);
        }
    }
    
    public static class UserClick {
        
        /**
         * Codes sent as the function value in onClickFunEntry.
         */
        public static class Function {
            
            public static final int FAMILY = 1;
            public static final int ROOM = 2;
            public static final int SCENE = 3;
            public static final int DEVICE = 4;
            public static final int SETTING = 5;
            public static final int VOICE = 6;
        }
        
        /**
         * Codes sent as the entry value in onClickFunEntry, telling where the function was opened
         * from.
         */
        public static class Entry {
            
            public static final int HOMEPAGE = 1;
            public static final int SETTINGS = 2;
        }
        
        /**
         * Sends the opened function and its entry point. For example, Function.SETTING opened from
         * Entry.HOMEPAGE is sent as function 5 and entry 1.
         */
        @SuppressWarnings("unchecked")
        public static void onClickFunEntry(int function, int entry) {
            
            Map map = new HashMap();
            map.put("function", function);
            map.put("entry", entry);
            
            BLAppDataUploadUtils.onEvent(EVENT_ID.USER_CLICK.USER_CLICK_FUNCTION, EVENT_CAT_ID.USER_CLICK, new int[]{}, map);
        }
        
        /**
         * 遥控电视 频道点击
         * 
         * @param module 模组信息
         * @param channelString 频道号
         * @param channelId 频道 id
         */
        @SuppressWarnings("unchecked")
        public static void onRmTvSelectChannel(BLModuleInfo module, String channelString, String channelId) {
            
            // A null module means no event is sent, while null channel values are still stored.
            // The same guard protects the two panel methods below.
            if (null == module) {
                return;
            }
            
            Map map = new HashMap();
            map.put("channelString", channelString);
            map.put("channelId", channelId);
            map.put("moduleId", module.getModuleId());
            map.put("familyId", module.getFamilyId());
            map.put("roomId", module.getRoomId());
            
            BLAppDataUploadUtils.onEvent(EVENT_ID.USER_CLICK.RM_TV_SELECT_CHANNEL, EVENT_CAT_ID.USER_CLICK, new int[]{EVENT_FEATURE.RM_CLICK}, map);
        }
        
        /**
         * 面板遥控按键重新学习
         * 
         * @param module 模组信息
         * @param actionCommand 按键功能
         * @param actionName 按键名称
         * @param dataId 学习到的码
         */
        @SuppressWarnings("unchecked")
        public static void onRmPanelReLearn(BLModuleInfo module, String actionCommand, String actionName, String dataId) {
            
            if (null == module) {
                return;
            }
            
            Map map = new HashMap();
            map.put("function", actionCommand);
            map.put("name", actionName);
            // The learned code's id goes under learnedCode and the button's command under
            // function, the same key onRmPanelClick uses.
            map.put("learnedCode", dataId);
            map.put("moduleId", module.getModuleId());
            map.put("familyId", module.getFamilyId());
            map.put("roomId", module.getRoomId());
            
            BLAppDataUploadUtils.onEvent(EVENT_ID.USER_CLICK.RM_PANEL_KEY_RELEARN, EVENT_CAT_ID.USER_CLICK, new int[]{EVENT_FEATURE.RM_CLICK}, map);
        }
        
        /**
         * 面板遥控按键点击
         * 
         * @param module 模组信息
         * @param actionCommand 按键功能
         */
        @SuppressWarnings("unchecked")
        public static void onRmPanelClick(BLModuleInfo module, String actionCommand) {
            
            if (null == module) {
                return;
            }
            
            Map map = new HashMap();
            map.put("function", actionCommand);
            map.put("moduleId", module.getModuleId());
            map.put("familyId", module.getFamilyId());
            map.put("roomId", module.getRoomId());
            
            BLAppDataUploadUtils.onEvent(EVENT_ID.USER_CLICK.RM_PANEL_BTN_CLICK, EVENT_CAT_ID.USER_CLICK, new int[]{EVENT_FEATURE.RM_CLICK}, map);
        }
    }
    
    /**
     * Sends the map without adding the eventId, cat or feature keys, so the caller's map must
     * already hold everything the H5 upload needs.
     */
    public static void h5DataUpload(Map<String, Object> map) {
        
        if (null == map || map.isEmpty()) {
            return;
        }
        
        // The pretty-printed JSON string is built on every call, but BLLog.d prints it only when
        // its DEBUG flag is on.
        BLLog.d("onEvent", JSON.toJSONString(map, true));
        BLPicker.onEvent(ID_H5_UPLOAD, TAG_H5_UPLOAD, map);
    }
    
    /**
     * 数据上传
     * 
     * @param eventId 上传事件 id
     * @param cat 业务分类，由 EVENT_CAT_ID 定义
     * @param eventfeature 业务特性列表，由 EVENT_FEATURE 定义
     * @param map 上传数据
     */
    public static void onEvent(int eventId, int cat, int[] eventfeature, Map<String, Object> map) {
        
        // The empty check runs before the three standard keys are added, so an event with no
        // fields of its own is dropped rather than sent with only its id, category and features.
        if (null == map || map.isEmpty()) {
            return;
        }
        
        // 事件名称
        map.put(KEY_EVENT_NAME, eventId);
        // These puts write into the caller's own map, so the caller sees the eventId, cat and
        // feature entries after the call returns.
        map.put(KEY_EVENT_CAT, cat);
        
        // 事件业务特性列表
        JSONArray array = new JSONArray();
        // A features array of {5} becomes the JSON array [5] and an empty array becomes []; a null
        // array throws a NullPointerException in this loop before anything is sent.
        for (int feature : eventfeature) {
            array.put(feature);
        }
        map.put(KEY_EVENT_FEATURE, array);
        
        BLLog.d("onEvent", JSON.toJSONString(map, true));
        BLPicker.onEvent(ID_DATA_UPLOAD, TAG_DATA_UPLOAD, map);
    }
    
    /**
     * 错误上报
     * 
     * @param errno 错误码
     * @param msg 错误信息
     * @param function 方法名
     * @param param 参数
     * @param extArgs 扩展参数
     */
    public static void onError(int errno, String msg, String function, String param, Map<String, Object> extArgs) {
        
        // The error is not reported when errno is 0 or msg or function is null; param may be null
        // and is stored as given.
        if(errno == 0 ||  msg == null || function == null) {
            return;
        }
        
        Map map = new HashMap();
        if(extArgs != null) {
            // When extArgs is given, the four error fields are written into the caller's own map.
            // An extArgs entry named errno, msg, function or param is overwritten.
            map = extArgs;
        }
        
        map.put("errno", errno);
        map.put("msg", msg);
        map.put("function", function);
        map.put("param", param);
        
        // Unlike onEvent and h5DataUpload, this path does not log the map before sending it.
        BLPicker.onEvent(ID_ERR_UPLOAD, TAG_ERR_UPLOAD, map);
        
    }
}
