/*
 * Stand-in for the camera SDK's com.videogo.openapi.EZOpenSDK (not served by any registry). It holds
 * the access token the app sets and asks the camera platform stand-in (cloud.CameraEndpoints, in
 * process) for devices, alarms and pan/tilt; a refusal comes back as a BaseException whose code is
 * the platform's code plus 100000 (10002 -> 110002). Wi-Fi setup reaches the camera of the serial
 * when it is in the world; there is no login page (the token comes from the app's cloud).
 */
package com.videogo.openapi;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZAccessToken;
import com.videogo.openapi.bean.EZAlarmInfo;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZProbeDeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import cloud.CameraEndpoints;

public class EZOpenSDK {

    private static final String TAG = "EZOpenSDK";

    /** No access token set. */
    public static final int ERR_NO_TOKEN = 110001;

    private static EZOpenSDK sInstance;

    private volatile String mAccessToken;

    private volatile boolean mConfiguring;

    public static synchronized EZOpenSDK getInstance() {
        if (sInstance == null) {
            sInstance = new EZOpenSDK();
        }
        return sInstance;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public EZAccessToken getEZAccessToken() {
        return new EZAccessToken(mAccessToken, 0);
    }

    public void logout() {
        mAccessToken = null;
    }

    public void openLoginPage() {
        Log.i(TAG, "no login page in the stand-in: the access token comes from the app's cloud");
    }

    public EZDeviceInfo getDeviceInfo(String deviceSerial) throws BaseException {
        JSONObject params = new JSONObject();
        params.put("deviceSerial", deviceSerial);
        JSONObject data = call("/api/lapp/device/info", params).getJSONObject("data");
        List<EZCameraInfo> cameras = new ArrayList<EZCameraInfo>();
        for (Object o : data.getJSONArray("cameras")) {
            cameras.add(camera((JSONObject) o));
        }
        return new EZDeviceInfo(data.getString("deviceSerial"), data.getString("deviceName"), data.getString("model"),
                data.getString("version"), data.getIntValue("status"), data.getIntValue("isEncrypt"),
                data.getBooleanValue("supportPtz"), data.getBooleanValue("supportZoom"), cameras);
    }

    /** One page of the camera's alarms between the two times, newest first. */
    public List<EZAlarmInfo> getAlarmList(String deviceSerial, int pageIndex, int pageSize, Calendar startTime,
            Calendar endTime) throws BaseException {
        JSONObject params = new JSONObject();
        params.put("deviceSerial", deviceSerial);
        params.put("pageStart", pageIndex);
        params.put("pageSize", pageSize);
        params.put("startTime", startTime.getTimeInMillis());
        params.put("endTime", endTime.getTimeInMillis());
        List<EZAlarmInfo> list = new ArrayList<EZAlarmInfo>();
        for (Object o : call("/api/lapp/alarm/device/list", params).getJSONArray("data")) {
            JSONObject alarm = (JSONObject) o;
            list.add(new EZAlarmInfo(alarm.getString("alarmId"), alarm.getString("deviceSerial"),
                    alarm.getString("alarmName"), alarm.getString("alarmStartTime"), alarm.getString("alarmPicUrl")));
        }
        return list;
    }

    public boolean controlPTZ(String deviceSerial, int cameraNo, EZConstants.EZPTZCommand command,
            EZConstants.EZPTZAction action, int speed) throws BaseException {
        JSONObject params = new JSONObject();
        params.put("deviceSerial", deviceSerial);
        params.put("channelNo", cameraNo);
        params.put("direction", command.getCommand());
        params.put("speed", speed);
        call("START".equals(action.getAction()) ? "/api/lapp/device/ptz/start" : "/api/lapp/device/ptz/stop", params);
        return true;
    }

    /** The camera of the serial as the platform knows it before it is added. */
    public EZProbeDeviceInfo probeDeviceInfo(String deviceSerial) throws BaseException {
        JSONObject params = new JSONObject();
        params.put("deviceSerial", deviceSerial);
        JSONObject data = call("/api/lapp/device/probe", params).getJSONObject("data");
        return new EZProbeDeviceInfo(data.getString("deviceSerial"), data.getString("model"));
    }

    /**
     * Sends the network to the camera of the serial, on a thread of its own: the callback hears
     * each step up to the camera registering with the platform; a camera not in range never answers.
     */
    public void startConfigWifi(Context context, final String deviceSerial, final String ssid, String password,
            final EZOpenSDKListener.EZStartConfigWifiCallback callback) {
        mConfiguring = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!mConfiguring) {
                    return;
                }
                callback.onStartConfigWifiCallback(deviceSerial, EZConstants.EZWifiConfigStatus.DEVICE_WIFI_CONNECTING);
                if (!CameraEndpoints.cameraJoinWifi(deviceSerial, ssid) || !mConfiguring) {
                    return;
                }
                callback.onStartConfigWifiCallback(deviceSerial, EZConstants.EZWifiConfigStatus.DEVICE_WIFI_CONNECTED);
                callback.onStartConfigWifiCallback(deviceSerial, EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED);
            }
        }, "ez-wifi-config").start();
    }

    public void stopConfigWiFi() {
        mConfiguring = false;
    }

    public EZPlayer createPlayer(String deviceSerial, int cameraNo) {
        return new EZPlayer(this, deviceSerial, cameraNo);
    }

    /** Frees a player: it stops playing and its recording ends. */
    public boolean releasePlayer(EZPlayer player) {
        player.stopLocalRecord();
        return player.stopRealPlay();
    }

    /** A player of a stream address; the stand-in has no streams but the cameras'. */
    public EZPlayer createPlayerWithUrl(String url) {
        return new EZPlayer(this, null, 0);
    }

    /** The cameras of the account, a page at a time. */
    List<EZCameraInfo> getCameraList(int pageStart, int pageSize) throws BaseException {
        JSONObject params = new JSONObject();
        params.put("pageStart", pageStart);
        params.put("pageSize", pageSize);
        List<EZCameraInfo> list = new ArrayList<EZCameraInfo>();
        JSONArray data = call("/api/lapp/camera/list", params).getJSONArray("data");
        for (Object o : data) {
            list.add(camera((JSONObject) o));
        }
        return list;
    }

    /** One platform call with the account's token; a refusal throws its code plus 100000. */
    JSONObject call(String path, JSONObject params) throws BaseException {
        if (mAccessToken == null) {
            throw new BaseException("no access token", ERR_NO_TOKEN);
        }
        params.put("accessToken", mAccessToken);
        JSONObject answer = CameraEndpoints.openApi(path, params);
        String code = answer.getString("code");
        if (!CameraEndpoints.OK.equals(code)) {
            int value = Integer.parseInt(code);
            throw new BaseException(answer.getString("msg"), value < 100000 ? 100000 + value : value);
        }
        return answer;
    }

    private static EZCameraInfo camera(JSONObject o) {
        return new EZCameraInfo(o.getString("deviceSerial"), o.getIntValue("channelNo"), o.getString("channelName"),
                o.getIntValue("isShared"));
    }
}
