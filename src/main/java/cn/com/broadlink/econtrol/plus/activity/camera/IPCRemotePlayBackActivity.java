/*
 * Plays a stretch of a camera's stored recording through an EZPlayer, from a start time parsed
 * from the intent to PLAYBACK_MINUTES later. onCreate fixes both times once; onResume starts
 * playback each time the screen shows, and onPause stops it. Player messages drive the loading
 * percentage, clear the overlay, or show a failure tip with the play icon to retry. The player is
 * created on the first start, reused after that and released in onDestroy.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.view.LoadingTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Plays back a camera's recording from the time of an alarm ("com.videogo.EXTRA_ALARM_TIME",
 * "yyyy-MM-dd HH:mm:ss") for PLAYBACK_MINUTES minutes.
 */
public class IPCRemotePlayBackActivity extends TitleActivity implements SurfaceHolder.Callback, Handler.Callback {

    /**
     * This is the window's length. With 5, an alarm at 23:58:00 plays until 00:03:00 on the next
     * day, because Calendar.add rolls the date over.
     */
    private static final int PLAYBACK_MINUTES = 5;

    private EZCameraInfo mCameraInfo;
    private EZDeviceInfo mDeviceInfo;
    private EZPlayer mEZPlayer;
    private Handler mHandler;
    private Calendar mStartTime;
    private Calendar mEndTime;

    private SurfaceView mPlaybackSv;
    private RelativeLayout mLoadingLayout;
    private LoadingTextView mLoadingTv;
    private TextView mTipTv;
    private TextView mTimeTv;
    private ImageView mPlayIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ipc_remote_playback_layout);
        setBackWhiteVisible();
        setTitle(R.string.ipc_playback);

        mCameraInfo = (EZCameraInfo) getIntent().getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
        mDeviceInfo = (EZDeviceInfo) getIntent().getParcelableExtra("INTENT_DEVICE");
        String alarmTime = getIntent().getStringExtra("com.videogo.EXTRA_ALARM_TIME");
        mHandler = new Handler(this);

        mPlaybackSv = (SurfaceView) findViewById(R.id.remote_playback_sv);
        mLoadingLayout = (RelativeLayout) findViewById(R.id.remote_playback_loading_rl);
        mLoadingTv = (LoadingTextView) findViewById(R.id.remote_playback_loading);
        mTipTv = (TextView) findViewById(R.id.remote_playback_tip_tv);
        mTimeTv = (TextView) findViewById(R.id.remote_playback_time_tv);
        mPlayIv = (ImageView) findViewById(R.id.remote_playback_play_iv);
        mPlaybackSv.getHolder().addCallback(this);

        // Calendar.getInstance holds the current time, and that time stays in place when the extra
        // is missing or does not parse.
        mStartTime = Calendar.getInstance();
        try {
            // A null extra makes parse throw NullPointerException, and the catch treats it the
            // same as a bad format.
            mStartTime.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(alarmTime));
        } catch (ParseException | NullPointerException e) {
            // no alarm time: play back from now on
        }
        // The end is cloned from the start so that moving the end does not also move the start.
        mEndTime = (Calendar) mStartTime.clone();
        mEndTime.add(Calendar.MINUTE, PLAYBACK_MINUTES);
        mTimeTv.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(mStartTime.getTime()));

        mPlayIv.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                startPlayback();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume plays the window again from its start time.
        startPlayback();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mEZPlayer != null) {
            mEZPlayer.stopPlayback();
        }
        mPlayIv.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mEZPlayer != null) {
            EZOpenSDK.getInstance().releasePlayer(mEZPlayer);
            mEZPlayer = null;
        }
        // Drops any player messages still queued, so none reach this finished screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void startPlayback() {
        // Unlike live play, device info may be missing here; without it, no verify code is set.
        if (mCameraInfo == null) {
            return;
        }
        if (!ConnectionDetector.isNetworkAvailable(this)) {
            showFail(getString(R.string.realplay_play_fail_becauseof_network));
            return;
        }
        mPlayIv.setVisibility(View.GONE);
        mTipTv.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
        mLoadingTv.setText("0%");
        if (mEZPlayer == null) {
            mEZPlayer = EZOpenSDK.getInstance().createPlayer(mCameraInfo.getDeviceSerial(), mCameraInfo.getCameraNo());
        }
        if (mDeviceInfo != null && mDeviceInfo.getIsEncrypt() == 1) {
            mEZPlayer.setPlayVerifyCode(AppContents.getSettingInfo().getHikVerifyCode(mCameraInfo.getDeviceSerial()));
        }
        mEZPlayer.setHandler(mHandler);
        // Uses the window fixed in onCreate. The surface reaches the player only through
        // surfaceCreated.
        mEZPlayer.startPlayback(mStartTime, mEndTime);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only the start and stream stages move the percentage, to 20 and 80. Success hides the
        // overlay, and a failure carries its error code in arg1.
        switch (msg.what) {
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_START:
                mLoadingTv.setText("20%");
                break;
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_STREAM_START:
                mLoadingTv.setText("80%");
                break;
            case EZConstants.EZRealPlayConstants.MSG_REMOTEPLAYBACK_PLAY_SUCCUSS:
                mLoadingLayout.setVisibility(View.GONE);
                mTipTv.setVisibility(View.GONE);
                break;
            case EZConstants.EZRealPlayConstants.MSG_REMOTEPLAYBACK_PLAY_FAIL:
                if (msg.arg1 == 400003) {
                    showFail(getString(R.string.camera_not_online));
                } else {
                    showFail(Utils.getErrorTip(this, R.string.realplay_play_fail, msg.arg1));
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void showFail(String tip) {
        mLoadingLayout.setVisibility(View.VISIBLE);
        mLoadingTv.setText("");
        mTipTv.setVisibility(View.VISIBLE);
        mTipTv.setText(tip);
        mPlayIv.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is not stored, so only a player that exists when the surface appears receives
        // it.
        if (mEZPlayer != null) {
            mEZPlayer.setSurfaceHold(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mEZPlayer != null) {
            mEZPlayer.setSurfaceHold(null);
        }
    }
}
