/*
 * Stand-in for the camera SDK's com.videogo.openapi.EZPlayer (not served by any registry): a player
 * with no real video. Starting asks the camera platform stand-in for the stream and tells the
 * handler as the SDK does (EZConstants.EZRealPlayConstants): start, the connection steps, then
 * success with the picture's width and height in arg1/arg2, or failure with the error code in arg1.
 * Pictures it captures are plain frames; a recording is an empty file at the path given.
 */
package com.videogo.openapi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.alibaba.fastjson.JSONObject;
import com.videogo.exception.BaseException;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class EZPlayer {

    /** A player made from a stream address the stand-in does not have. */
    public static final int ERR_NO_STREAM = 400901;

    private final EZOpenSDK mSdk;

    private final String mDeviceSerial;

    private final int mCameraNo;

    private Handler mHandler;

    private SurfaceHolder mSurfaceHolder;

    private String mVerifyCode;

    private volatile boolean mPlaying;

    private boolean mSoundOpen;

    private boolean mVoiceTalk;

    private String mRecordFile;

    EZPlayer(EZOpenSDK sdk, String deviceSerial, int cameraNo) {
        mSdk = sdk;
        mDeviceSerial = deviceSerial;
        mCameraNo = cameraNo;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setSurfaceHold(SurfaceHolder holder) {
        mSurfaceHolder = holder;
    }

    public void setPlayVerifyCode(String verifyCode) {
        mVerifyCode = verifyCode;
    }

    public boolean startRealPlay() {
        return start("/api/lapp/live/play", null, null, EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_SUCCESS,
                EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL);
    }

    public boolean stopRealPlay() {
        mPlaying = false;
        return true;
    }

    /** Plays back the camera's recording between the two times. */
    public boolean startPlayback(Calendar startTime, Calendar endTime) {
        return start("/api/lapp/video/playback", startTime, endTime,
                EZConstants.EZRealPlayConstants.MSG_REMOTEPLAYBACK_PLAY_SUCCUSS,
                EZConstants.EZRealPlayConstants.MSG_REMOTEPLAYBACK_PLAY_FAIL);
    }

    public boolean stopPlayback() {
        mPlaying = false;
        return true;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public boolean openSound() {
        mSoundOpen = true;
        return true;
    }

    public boolean closeSound() {
        mSoundOpen = false;
        return true;
    }

    public boolean isSoundOpen() {
        return mSoundOpen;
    }

    public void setVoiceTalkStatus(boolean talking) {
        mVoiceTalk = talking;
    }

    /** A frame of the picture being played, or null when nothing plays. */
    public Bitmap capturePicture() {
        if (!mPlaying) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        return bitmap;
    }

    /** Records what plays into the file at the path; false when nothing plays or it can't be made. */
    public boolean startLocalRecordWithFile(String path) {
        if (!mPlaying) {
            return false;
        }
        File file = new File(path);
        try {
            file.getParentFile().mkdirs();
            if (!file.exists() && !file.createNewFile()) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        mRecordFile = path;
        return true;
    }

    public boolean stopLocalRecord() {
        boolean recording = mRecordFile != null;
        mRecordFile = null;
        return recording;
    }

    private boolean start(String path, Calendar startTime, Calendar endTime, int success, int fail) {
        mPlaying = false;
        send(EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_START, 0, 0);
        if (mDeviceSerial == null) {
            send(fail, ERR_NO_STREAM, 0);
            return false;
        }
        JSONObject data;
        try {
            JSONObject params = new JSONObject();
            params.put("deviceSerial", mDeviceSerial);
            params.put("channelNo", mCameraNo);
            params.put("verifyCode", mVerifyCode);
            if (startTime != null) {
                params.put("startTime", startTime.getTimeInMillis());
                params.put("endTime", endTime.getTimeInMillis());
            }
            data = mSdk.call(path, params).getJSONObject("data");
        } catch (BaseException e) {
            send(fail, e.getErrorCode(), 0);
            return false;
        }
        send(EZConstants.EZRealPlayConstants.MSG_REALPLAY_CONNECTION_START, 0, 0);
        send(EZConstants.EZRealPlayConstants.MSG_REALPLAY_CONNECTION_SUCCESS, 0, 0);
        send(EZConstants.EZRealPlayConstants.MSG_REALPLAY_STREAM_START, 0, 0);
        mPlaying = true;
        send(success, data.getIntValue("width"), data.getIntValue("height"));
        return true;
    }

    private void send(int what, int arg1, int arg2) {
        if (mHandler != null) {
            mHandler.obtainMessage(what, arg1, arg2).sendToTarget();
        }
    }
}
