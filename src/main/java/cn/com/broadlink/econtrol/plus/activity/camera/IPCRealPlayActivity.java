/*
 * Plays one camera live through an EZPlayer, and lets the user capture stills, record to a file,
 * toggle sound and open a landscape view. onResume starts playback and onPause stops it, and
 * mStatus blocks a second start while one is pending or running. The player reports its stages as
 * Handler messages, which handleMessage turns into the loading percentage, the cleared overlay or
 * handlePlayFail. A failure either refreshes the camera token, asks for a new verify code or shows
 * a tip with the play icon to retry. The player is created once, reused across restarts and
 * released in onDestroy.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonCallback;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.common.camera.VerifyCodeInput;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.view.LoadingTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.LocalInfo;
import com.videogo.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The live picture of one camera (the video tab of IPCHomeActivity, or opened from an alarm
 * message). Pictures it captures go to VideoGo/Picture and recordings to VideoGo/Records, each in
 * a folder of the day (yyyyMMdd), where IPCLocalPicActivity and IPCLocalVideoActivity list them.
 * The status is 0 at first, 1 while starting, 3 while playing and 2 once stopped.
 */
public class IPCRealPlayActivity extends TitleActivity implements SurfaceHolder.Callback, Handler.Callback,
        VerifyCodeInput.VerifyCodeInputListener {

    private static final int STATUS_INIT = 0;
    private static final int STATUS_START = 1;
    private static final int STATUS_STOP = 2;
    private static final int STATUS_PLAY = 3;

    private EZCameraInfo mCameraInfo;
    private EZDeviceInfo mDeviceInfo;
    private EZPlayer mEZPlayer;
    private Handler mHandler;
    /**
     * Three places write this: startRealPlay sets START, a play-success message sets PLAY and
     * stopRealPlay sets STOP. startRealPlay and onResume read it so they do not start twice.
     */
    private int mStatus = STATUS_INIT;
    /**
     * This is true only between a successful startLocalRecordWithFile and stopRecord. It picks
     * what the record button does and makes onPause finish the file.
     */
    private boolean mRecording;

    private SurfaceView mRealPlaySv;
    /**
     * Holds the live surface's holder: null until surfaceCreated and null again after
     * surfaceDestroyed. startRealPlay passes whatever it holds at that moment.
     */
    private SurfaceHolder mRealPlaySh;
    private RelativeLayout mLoadingLayout;
    private LoadingTextView mRealPlayLoadingTv;
    private TextView mRealPlayTipTv;
    private ImageView mRealPlayPlayIv;
    private Button mCaptureBtn;
    private Button mRecordBtn;
    private Button mSoundBtn;
    private Button mFullScreenBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ipc_realplay_layout);
        setBackWhiteVisible();
        setSwipeBackEnable(false);

        mCameraInfo = (EZCameraInfo) getIntent().getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
        mDeviceInfo = (EZDeviceInfo) getIntent().getParcelableExtra("INTENT_DEVICE");
        if (mCameraInfo != null) {
            setTitle(mCameraInfo.getCameraName());
        }
        mHandler = new Handler(this);

        findView();
        setListener();
        // Registering the callback lets surfaceCreated hand the holder to a player that was
        // started before the surface existed.
        mRealPlaySv.getHolder().addCallback(this);
        refreshSoundButton();
    }

    private void findView() {
        mRealPlaySv = (SurfaceView) findViewById(R.id.realplay_sv);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.realplay_loading_rl);
        mRealPlayLoadingTv = (LoadingTextView) findViewById(R.id.realplay_loading);
        mRealPlayTipTv = (TextView) findViewById(R.id.realplay_tip_tv);
        mRealPlayPlayIv = (ImageView) findViewById(R.id.realplay_play_iv);
        mCaptureBtn = (Button) findViewById(R.id.realplay_capture_btn);
        mRecordBtn = (Button) findViewById(R.id.realplay_record_btn);
        mSoundBtn = (Button) findViewById(R.id.realplay_sound_btn);
        mFullScreenBtn = (Button) findViewById(R.id.realplay_full_screen_btn);
    }

    private void setListener() {
        mRealPlayPlayIv.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                startRealPlay();
            }
        });

        mCaptureBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                capture();
            }
        });

        mRecordBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mRecording) {
                    stopRecord();
                } else {
                    startRecord();
                }
            }
        });

        mSoundBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The sound flag lives in the LocalInfo singleton rather than in this screen, so
                // the choice carries over to later plays. The label and the running player are
                // then brought in line with it.
                LocalInfo.getInstance().setSoundOpen(!LocalInfo.getInstance().isSoundOpen());
                refreshSoundButton();
                setRealPlaySound();
            }
        });

        // The landscape screen plays the camera of the device the camera login was made for.
        mFullScreenBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (BLCameraInfo.deviceInfo != null) {
                    Intent intent = new Intent(IPCRealPlayActivity.this, CameraLandscapeActivity.class);
                    intent.putExtra("INTENT_DEVICE", BLCameraInfo.deviceInfo);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This restarts playback after onPause, which leaves the status at STOP; a play that is
        // still starting or running is left alone.
        if (mStatus != STATUS_START && mStatus != STATUS_PLAY) {
            startRealPlay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any recording is ended first, so mRecording is false and the button reads record again
        // when the screen returns.
        if (mRecording) {
            stopRecord();
        }
        stopRealPlay();
        setRealPlayStopUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEZPlayer != null) {
            // The handler is detached before release so the player posts no more messages to this
            // finished screen.
            mEZPlayer.setHandler(null);
            EZOpenSDK.getInstance().releasePlayer(mEZPlayer);
            mEZPlayer = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The tab bar of the host hides in landscape; the buttons below the picture go with it.
        int visibility = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE;
        findViewById(R.id.realplay_control_layout).setVisibility(visibility);
    }

    private void startRealPlay() {
        // Both objects are needed: the player is built from the camera info, and the encryption
        // flag comes from the device info.
        if (mCameraInfo == null || mDeviceInfo == null) {
            return;
        }
        // Stops a second start while the player is connecting or playing, for example from the
        // play icon and onResume together.
        if (mStatus == STATUS_START || mStatus == STATUS_PLAY) {
            return;
        }
        // Without a network the fail tip shows and mStatus stays unchanged, so the play icon or
        // the next onResume can try again.
        if (!ConnectionDetector.isNetworkAvailable(this)) {
            setRealPlayFailUI(getString(R.string.realplay_play_fail_becauseof_network));
            return;
        }
        mStatus = STATUS_START;
        setRealPlayLoadingUI();
        updateLoadingProgress(0);

        // The same player serves every restart, which is why the handler, surface and verify code
        // are set again each time.
        if (mEZPlayer == null) {
            mEZPlayer = EZOpenSDK.getInstance().createPlayer(mCameraInfo.getDeviceSerial(), mCameraInfo.getCameraNo());
        }
        if (mDeviceInfo.getIsEncrypt() == 1) {
            // The code is read from settings by serial on each start, so a code just typed into
            // onInputVerifyCode takes effect on the retry.
            mEZPlayer.setPlayVerifyCode(AppContents.getSettingInfo().getHikVerifyCode(mCameraInfo.getDeviceSerial()));
        }
        mEZPlayer.setHandler(mHandler);
        // This holder may still be null if the surface is not created yet; surfaceCreated supplies
        // it later.
        mEZPlayer.setSurfaceHold(mRealPlaySh);
        mEZPlayer.startRealPlay();
    }

    private void stopRealPlay() {
        // STOP is set even when there is no player, so the next startRealPlay always passes its
        // status guard.
        mStatus = STATUS_STOP;
        if (mEZPlayer != null) {
            mEZPlayer.stopRealPlay();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Progress climbs 0, 20, 40, 60, 80 as the stages arrive, and success clears the overlay.
        // On failure, arg1 carries the error code.
        switch (msg.what) {
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_START:
                updateLoadingProgress(20);
                break;
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_CONNECTION_START:
                updateLoadingProgress(40);
                break;
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_CONNECTION_SUCCESS:
                updateLoadingProgress(60);
                break;
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_STREAM_START:
                updateLoadingProgress(80);
                break;
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_SUCCESS:
                mStatus = STATUS_PLAY;
                setRealPlaySuccessUI();
                break;
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL:
                handlePlayFail(msg.arg1);
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run afterwards, and for a plain
        // Handler like this one that does nothing.
        return false;
    }

    private void handlePlayFail(int errorCode) {
        // Stopping first sets STOP, so none of the retries below is blocked by startRealPlay's
        // guard.
        stopRealPlay();
        switch (errorCode) {
            case 110001:
            case 110002:
            case 110003:
            case 120004:
                // The session of the camera account is gone: a new token, then play again.
                CameraAccessTokenHelper.getInstance().getAccessTokenAsync(this, false, new BLCommonCallback<String>() {
                    @Override
                    public void onSucc(String msg) {
                        startRealPlay();
                    }

                    @Override
                    public void onFail(String error) {
                        // errorCode here is the original play error, not anything from the token
                        // request.
                        setRealPlayFailUI(Utils.getErrorTip(IPCRealPlayActivity.this, R.string.realplay_play_fail, errorCode));
                    }
                });
                break;
            case 400035:
            case 400036:
                // The stored code was missing or wrong: it is cleared and asked for again.
                AppContents.getSettingInfo().setHikVerifyCode(mCameraInfo.getDeviceSerial(), null);
                setRealPlayFailUI(getString(errorCode == 400035 ? R.string.realplay_encrypt_password_error_title
                        : R.string.realplay_password_error_title));
                // This activity is both the context and the listener, so the typed code comes back
                // through onInputVerifyCode.
                VerifyCodeInput.VerifyCodeInputDialog(this, this).show();
                break;
            case 400003:
                setRealPlayFailUI(getString(R.string.camera_not_online));
                break;
            case 400901:
                setRealPlayFailUI(getString(R.string.realplay_fail_device_not_exist));
                break;
            default:
                setRealPlayFailUI(Utils.getErrorTip(this, R.string.realplay_play_fail, errorCode));
                break;
        }
    }

    @Override
    public void onInputVerifyCode(String verifyCode) {
        // The code is stored per serial before restarting; startRealPlay then reads it. After
        // handlePlayFail the status is STOP, so the start goes ahead.
        AppContents.getSettingInfo().setHikVerifyCode(mCameraInfo.getDeviceSerial(), verifyCode);
        startRealPlay();
    }

    /** Saves the picture being played as VideoGo/Picture/yyyyMMdd/yyyyMMddHHmmssSSS.jpg. */
    private void capture() {
        // If there is no player yet, or the SDK returns no frame, the fail toast shows.
        Bitmap bitmap = mEZPlayer == null ? null : mEZPlayer.capturePicture();
        if (bitmap == null) {
            Utils.showToast(this, R.string.remoteplayback_capture_fail);
            return;
        }
        File file = localFile("VideoGo/Picture", ".jpg");
        try {
            // The day folder may not exist yet, so mkdirs creates it along with any missing
            // parents.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            BLCommonUtils.toastShow(this, R.string.ipc_capture_saved);
        } catch (Exception e) {
            Utils.showToast(this, R.string.remoteplayback_capture_fail);
        }
    }

    /** Records what plays into VideoGo/Records/yyyyMMdd/yyyyMMddHHmmssSSS.mp4. */
    private void startRecord() {
        File file = localFile("VideoGo/Records", ".mp4");
        // If there is no player or the SDK refuses, mRecording stays false and the button keeps
        // its label.
        if (mEZPlayer == null || !mEZPlayer.startLocalRecordWithFile(file.getAbsolutePath())) {
            Utils.showToast(this, R.string.remoteplayback_record_fail);
            return;
        }
        mRecording = true;
        mRecordBtn.setText(R.string.ipc_record_stop);
    }

    private void stopRecord() {
        // The flag and label reset before the SDK call, so the button reads record even when
        // stopping fails. The saved toast shows only when stopLocalRecord returns true.
        mRecording = false;
        mRecordBtn.setText(R.string.ipc_record);
        if (mEZPlayer != null && mEZPlayer.stopLocalRecord()) {
            BLCommonUtils.toastShow(this, R.string.ipc_record_saved);
        }
    }

    private File localFile(String folder, String suffix) {
        // One Date feeds both formats, so the day folder and the file name always agree, even
        // across midnight. Locale.US keeps the digits ASCII. Each name is 17 digits (year, month,
        // day, hour, minute, second, milliseconds) followed by the suffix.
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String name = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(now) + suffix;
        return new File(Environment.getExternalStorageDirectory().getPath() + File.separator + folder
                + File.separator + day + File.separator + name);
    }

    private void refreshSoundButton() {
        // The label offers the opposite action: with sound open it reads sound off.
        mSoundBtn.setText(LocalInfo.getInstance().isSoundOpen() ? R.string.ipc_sound_off : R.string.ipc_sound_on);
    }

    private void setRealPlaySound() {
        if (mEZPlayer != null) {
            // This is applied on each toggle and again on play success, so every newly playing
            // stream follows the saved setting.
            if (LocalInfo.getInstance().isSoundOpen()) {
                mEZPlayer.openSound();
            } else {
                mEZPlayer.closeSound();
            }
        }
    }

    private void setRealPlayLoadingUI() {
        mRealPlayTipTv.setVisibility(View.GONE);
        mRealPlayPlayIv.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void setRealPlayStopUI() {
        mLoadingLayout.setVisibility(View.GONE);
        mRealPlayTipTv.setVisibility(View.GONE);
        mRealPlayPlayIv.setVisibility(View.VISIBLE);
    }

    private void setRealPlayFailUI(String tip) {
        mLoadingLayout.setVisibility(View.VISIBLE);
        mRealPlayLoadingTv.setText("");
        mRealPlayTipTv.setVisibility(View.VISIBLE);
        mRealPlayTipTv.setText(tip);
        mRealPlayPlayIv.setVisibility(View.VISIBLE);
    }

    private void setRealPlaySuccessUI() {
        mLoadingLayout.setVisibility(View.GONE);
        mRealPlayTipTv.setVisibility(View.GONE);
        mRealPlayPlayIv.setVisibility(View.GONE);
        setRealPlaySound();
    }

    private void updateLoadingProgress(int progress) {
        mRealPlayLoadingTv.setText(progress + "%");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A player that already exists gets the new surface at once; otherwise startRealPlay
        // passes the stored holder later.
        if (mEZPlayer != null) {
            mEZPlayer.setSurfaceHold(holder);
        }
        mRealPlaySh = holder;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mEZPlayer != null) {
            // The player lets go of the surface before it disappears, and the stored holder is
            // cleared so a later start cannot pass a dead one.
            mEZPlayer.setSurfaceHold(null);
        }
        mRealPlaySh = null;
    }
}
