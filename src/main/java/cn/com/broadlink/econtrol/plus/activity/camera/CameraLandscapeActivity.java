/*
 * Plays one camera's live video in this screen. On resume, a one-second timer on a background
 * thread gets the camera serial number, either from the device's extend data for one product id or
 * through a passthrough command to the device. When a serial is found, the timer stops itself and
 * the matching camera is looked up in the cloud camera list. With camera info known,
 * startLoadingVideo and startRealPlay create an EZPlayer on a worker thread and bind it to the
 * surface kept in mRealPlaySh, and the player reports progress, success and failure as messages to
 * handleMessage. mStatus is shared by all these paths: 1 while starting, 3 after success, 2 after
 * a stop, 4 after a stop from pause, stop or a password error, and 0 at first or after a
 * device-info failure.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.LoadingTextView;
import cn.com.broadlink.econtrol.plus.view.OnDoubleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.LocalInfo;
import com.videogo.util.LogUtil;
import com.videogo.util.Utils;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as both the surface callback and the Handler callback, so surface lifecycle events and
 * player messages both arrive in this class.
 */
public class CameraLandscapeActivity extends BaseActivity implements SurfaceHolder.Callback, Handler.Callback {

	private static final String TAG = "CameraHomeFragment";

	public static final int MSG_PLAY_UI_UPDATE    = 200;
	private EZCameraInfo       mCameraInfo        = null;
	private LocalInfo          mLocalInfo         = null;
	private Handler            mHandler           = null;
	/**
	 * Height-to-width ratio of the video, capped at 0.5625 and updated in handlePlaySuccess from
	 * the sizes the player reports.
	 */
	private float              mRealRatio         = 0.5625F;
	/**
	 * Play state shared by the UI thread, the timer thread and the worker thread; see the values
	 * listed at the top of the file.
	 */
	private int                mStatus            = 0;
	private int                mOrientation       = Configuration.ORIENTATION_PORTRAIT;

	private SurfaceView        mRealPlaySv        = null;
	private SurfaceHolder      mRealPlaySh        = null;
	private LoadingTextView    mRealPlayLoadingTv = null;
	private TextView           mRealPlayTipTv     = null;
	private ImageView          mRealPlayPlayIv    = null;
	private int                mControlDisplaySec = 0;
	private float              mPlayScale         = 1.0F;
	private EZOpenSDK          mEZOpenSDK         = EZOpenSDK.getInstance();
	private EZPlayer           mEZPlayer          = null;
	/**
	 * When camera info is null and this is set, startRealPlay plays the URL directly; a non-null
	 * value also makes setRealPlaySound leave sound alone.
	 */
	private String             mRtspUrl           = null;
	private EZDeviceInfo       mDeviceInfo        = null;

	/**
	 * Non-null only while the serial poll is scheduled; stopGetSerialNumTimer cancels it and
	 * resets it to null, so startGetSerialNumTimer can schedule it again.
	 */
	private Timer              mGetSerialNumTimer;

	private RelativeLayout     mLoadingLayout;
	private BLDeviceInfo       mShowDevInfo;
	private String             mSerialNum;

	/**
	 * Gson target for the device's passthrough reply; the field names are the JSON keys, so
	 * serial_number keeps its underscore. querySerialNum accepts the serial only when code is 0.
	 */
	public class SerialNumberInfo {

		private int    code;

		private String serial_number;

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public String getSerial_number() {
			return serial_number;
		}

		public void setSerial_number(String serial_number) {
			this.serial_number = serial_number;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_landscape_layout);
		// May be null, in which case each timer tick returns without finding a serial.
		mShowDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
		findView();
		setListener();
		init();
		// Logs in to the camera cloud when the stored setting shows no login yet; the camera
		// lookups below check the same flag.
		if (!AppContents.getSettingInfo().hikLogin()) {
			CameraAccessTokenHelper.getInstance().loginCamera(this);
		}
	}

	private void init() {
		mHandler = new Handler(this);
		mLocalInfo = LocalInfo.getInstance();
		// Registering here lets surfaceCreated store the holder in mRealPlaySh, which
		// startRealPlay later gives to the player.
		mRealPlaySv.getHolder().addCallback(this);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mLocalInfo.setScreenWidthHeight(metric.widthPixels, metric.heightPixels);

		float density = getResources().getDisplayMetrics().density;
		// 25 dp converted to pixels and rounded up; e.g. density 2.0 gives 50 and density 1.5
		// gives 38 (from 37.5).
		mLocalInfo.setNavigationBarHeight((int) Math.ceil(density * 25));
	}

	private void findView() {
		mRealPlaySv = (SurfaceView) findViewById(R.id.realplay_sv);
		mLoadingLayout = (RelativeLayout) findViewById(R.id.realplay_loading_rl);
		mRealPlayLoadingTv = (LoadingTextView) findViewById(R.id.realplay_loading);
		mRealPlayTipTv = (TextView) findViewById(R.id.realplay_tip_tv);
		mRealPlayPlayIv = (ImageView) findViewById(R.id.realplay_play_iv);
	}

	private void setListener() {
		mRealPlayPlayIv.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				// The play button restarts video only once a camera has been resolved.
				if (mCameraInfo != null) {
					initCameraUI();
				}
			}
		});
		mRealPlaySv.setOnClickListener(new OnDoubleClickListener() {
			@Override
			public void doDoubleOnClick(View v) {
				back();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The serial is kept across resumes, so the poll runs only until it first succeeds.
		if (mSerialNum == null) {
			startGetSerialNumTimer();
		}
		// Covers a serial found earlier whose cloud lookup gave no camera, so the lookup is tried
		// again off the main thread.
		if (AppContents.getSettingInfo().hikLogin() && mSerialNum != null && mCameraInfo == null) {
			new QueryDevCameraTask().execute();
		}

		if (mCameraInfo != null) {
			initCameraUI();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Nothing to stop before a camera has been resolved.
		if (mCameraInfo == null) {
			return;
		}
		// Status 2 means play is already stopped, so the stop is not repeated.
		if (mStatus != 2) {
			stopRealPlay();
			setRealPlayStopUI();
			mStatus = 4;
		}
		mRealPlaySv.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops polling while the screen is not in the foreground; onResume starts it again if no
		// serial was found.
		stopGetSerialNumTimer();
		if (mStatus != 2) {
			stopRealPlay();
			setRealPlayStopUI();
			mStatus = 4;
		}
	}

	private void startGetSerialNumTimer() {
		if (mGetSerialNumTimer == null) {
			mGetSerialNumTimer = new Timer();
			// Runs on the Timer thread, first at once and then every 1000 ms, until a serial is
			// found and playCmera cancels the timer.
			mGetSerialNumTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (mShowDevInfo == null) {
						return;
					}
					// For this product id the serial comes from the device's extend data, with no
					// query to the device.
					if (mShowDevInfo.getPid().equals("0000000000000000000000008d270000")) {
						mSerialNum = BLConstants.EZCameraConstants.getExtendSn(mShowDevInfo.getDid(), mShowDevInfo.getExtend());
					} else {
						int deviceState = BLLet.Controller.queryDeviceState(mShowDevInfo.getDid());
						// A device state of 3 skips the query for this tick, so the poll keeps
						// retrying until the state changes.
						if (deviceState != 3) {
							// dna get serial number
							mSerialNum = querySerialNum();
						}
					}
					if (mSerialNum != null) {
						playCmera();
					}
				}
			}, 0, 1000);
		}
	}

	/**
	 * Called from onPause on the main thread and from playCmera on the timer thread, so it is
	 * synchronized to cancel and clear the timer once.
	 */
	private synchronized void stopGetSerialNumTimer() {
		if (mGetSerialNumTimer != null) {
			mGetSerialNumTimer.cancel();
			mGetSerialNumTimer = null;
		}
	}

	private String querySerialNum() {
		// Sends the payload from getSerialNum() and returns the serial only when the call
		// succeeds, the reply parses and its code is 0; any other case returns null, and the poll
		// tries again a second later.
		BLPassthroughResult model = BLLet.Controller.dnaPassthrough(mShowDevInfo.getDid(), null, getSerialNum());
		if (model != null && model.succeed()) {
			SerialNumberInfo info = getSerialNum(model.getData());
			if (info != null) {
				if (info.getCode() == 0) {
					return info.getSerial_number();
				}
			}
		}
		return null;
	}

	private void playCmera() {
		// The timer is cancelled first, so the cloud lookup runs once here; if it finds nothing,
		// QueryDevCameraTask in onResume retries it.
		stopGetSerialNumTimer();
		if (AppContents.getSettingInfo().hikLogin() && mCameraInfo == null) {
			EZCameraInfo cameraIfno = queryDevCamera(mSerialNum);
			if (cameraIfno != null) {
				mCameraInfo = cameraIfno;
				// initCameraUI changes views, so it is posted to the main thread from the timer
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initCameraUI();
					}
				});
			}
		}
	}

	private EZCameraInfo queryDevCamera(String serialNum) {
		try {
			// A camera matches when its serial contains serialNum, and the first match is
			// returned; a BaseException, a null serial or an empty list gives null.
			List<EZCameraInfo> cameras = EzvizAPI.getInstance().getCameraListNewApi(0, 30);
			if (serialNum == null || cameras == null || cameras.isEmpty()) {
				return null;
			}
			for (EZCameraInfo info : cameras) {
				if (info.getDeviceSerial().contains(serialNum)) {
					return info;
				}
			}
		} catch (BaseException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs the cloud lookup off the main thread and starts the video on the main thread in
	 * onPostExecute when a camera is found.
	 */
	private class QueryDevCameraTask extends AsyncTask<Void, Void, EZCameraInfo> {

		@Override
		protected EZCameraInfo doInBackground(Void... voids) {
			return queryDevCamera(mSerialNum);
		}

		@Override
		protected void onPostExecute(EZCameraInfo info) {
			super.onPostExecute(info);
			if (info != null) {
				mCameraInfo = info;
				initCameraUI();
			}
		}
	}

	/**
	 * Builds a length header, a newline, then the JSON; e.g. {"command":"get_serial_number"} is 31
	 * characters, so the bytes are LEN:31, newline, then the JSON.
	 */
	private byte[] getSerialNum() {
		JsonObject json = new JsonObject();
		json.addProperty("command", "get_serial_number");
		String data = json.toString();
		String cmd = "LEN:" + data.length() + "\n" + data;
		return cmd.getBytes();
	}

	private SerialNumberInfo getSerialNum(byte[] reply) {
		// trim also drops leading and trailing characters at or below space, such as padding zero
		// bytes, before Gson parses the reply; malformed JSON returns null.
		String strRes = new String(reply);
		strRes = strRes.trim();
		Gson gson = new Gson();
		SerialNumberInfo info = null;
		try {
			info = gson.fromJson(strRes, SerialNumberInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return info;
	}

	private void initCameraUI() {
		startLoadingVideo();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A player that already exists is rebound to the new surface; the holder is also kept for
		// players created later.
		if (mEZPlayer != null) {
			mEZPlayer.setSurfaceHold(holder);
		}
		mRealPlaySh = holder;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mEZPlayer != null) {
			mEZPlayer.setSurfaceHold(null);
		}
		mRealPlaySh = null;
	}

	/**
	 * 根据本地设置打开或关闭声音
	 */
	private void setRealPlaySound() {
		// Only camera playback follows the stored sound setting; URL playback keeps the player's
		// default.
		if (mEZPlayer != null && mRtspUrl == null) {
			if (mLocalInfo.isSoundOpen()) {
				mEZPlayer.openSound();
			} else {
				mEZPlayer.closeSound();
			}
		}
	}

	/**
	 * 开始直播.
	 */
	private void startRealPlay() {
		LogUtil.debugLog(TAG, "startRealPlay");
		// Status 1 (starting) or 3 (playing) means a play is already under way, so repeated calls
		// are ignored.
		if (mStatus == 1 || mStatus == 3) {
			return;
		}
		if (!ConnectionDetector.isNetworkAvailable(this)) {
			setRealPlayFailUI(getString(R.string.realplay_play_fail_becauseof_network));
			return;
		}
		// Status is set before the worker thread starts, so a second call during start-up returns
		// early.
		mStatus = 1;
		setRealPlayLoadingUI();

		if (mCameraInfo != null) {
			// 开启子线程
			Runnable r = new Runnable() {
				@Override
				public void run() {
					if (mEZPlayer != null) {
						// Any earlier player is released before a new one is created for the same
						// camera.
						mEZOpenSDK.releasePlayer(mEZPlayer);
					}
					mEZPlayer = mEZOpenSDK.createPlayer(mCameraInfo.getDeviceSerial(), mCameraInfo.getCameraNo());
					if (null == mEZPlayer) {
						return;
					}

					// Device info is fetched once and then reused. If the fetch fails, the status
					// goes back to 0 and the failure is shown on the UI thread.
					if (mDeviceInfo == null) {
						try {
							mDeviceInfo = mEZOpenSDK.getDeviceInfo(mCameraInfo.getDeviceSerial());
						} catch (final BaseException e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mStatus = 0;
									setRealPlayFailUI(Utils.getErrorTip(CameraLandscapeActivity.this, R.string.realplay_play_fail, e.getErrorCode()));
								}
							});
							return;
						}
					}

					// 加密设备需要设置验证码
					if (mDeviceInfo.getIsEncrypt() == 1) {
						mEZPlayer.setPlayVerifyCode(AppContents.getSettingInfo().getHikVerifyCode(mCameraInfo.getDeviceSerial()));
					}
					// mHandler was created on the main thread in init, so player messages reach
					// handleMessage there.
					mEZPlayer.setHandler(mHandler);

					// mRealPlaySh is null until the surface exists; surfaceCreated then hands the
					// holder to this player.
					mEZPlayer.setSurfaceHold(mRealPlaySh);

					mEZPlayer.startRealPlay();
				}
			};
			Thread t = new Thread(r);
			t.start();
		} else if (mRtspUrl != null) {
			// The URL path creates and starts the player on the calling thread, with no worker
			// thread.
			mEZPlayer = mEZOpenSDK.createPlayerWithUrl(mRtspUrl);
			if (null == mEZPlayer) {
				return;
			}

			mEZPlayer.setHandler(mHandler);
			mEZPlayer.setSurfaceHold(mRealPlaySh);
			mEZPlayer.startRealPlay();
		}
		// Shows 0% at once and a random 0 to 19% after 500 ms; later player messages raise the
		// base to 20, 40, 60 and 80.
		updateLoadingProgress(0);
	}

	private void startLoadingVideo() {
		// Shown even before a camera is known, which undoes the INVISIBLE set in onStop.
		mRealPlaySv.setVisibility(View.VISIBLE);
		if (mCameraInfo == null) {
			return;
		}

		// Play is allowed only when the camera's shared flag is 1; otherwise any play is stopped
		// and the device-not-exist tip is shown.
		if (mCameraInfo.getIsShared() != 1) {
			if (mStatus != 2) {
				stopRealPlay();
			}
			setRealPlayFailUI(getString(R.string.realplay_fail_device_not_exist));
		} else {
			// Only status 0 or 4 starts a new play.
			if (mStatus == 0 || mStatus == 4) {
				startRealPlay();
			}
		}
	}

	/**
	 * 停止直播.
	 */
	private void stopRealPlay() {
		LogUtil.debugLog(TAG, "stopRealPlay");

		// Status becomes 2 even with no player, which makes onStop and onPause skip a second stop.
		mStatus = 2;
		if (mEZPlayer != null) {
			mEZPlayer.stopRealPlay();
		}
	}

	private void setRealPlayLoadingUI() {
		mRealPlaySv.setVisibility(View.INVISIBLE);
		mRealPlaySv.setVisibility(View.VISIBLE);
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
		mRealPlayTipTv.setVisibility(View.VISIBLE);
		mRealPlayTipTv.setText(tip);
		mRealPlayPlayIv.setVisibility(View.GONE);
	}

	private void setRealPlaySuccessUI() {
		mLoadingLayout.setVisibility(View.GONE);
		mRealPlayTipTv.setVisibility(View.GONE);
		mRealPlayPlayIv.setVisibility(View.GONE);
		// The sound setting is applied only once the stream is playing.
		setRealPlaySound();
	}

	private void updateLoadingProgress(final int progress) {
		if (mRealPlayLoadingTv == null) {
			return;
		}
		mRealPlayLoadingTv.setText(progress + "%");
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mRealPlayLoadingTv != null) {
					final Random random = new Random();
					// The sum is numeric before "%" is appended, so e.g. progress 40 later shows a
					// value from 40 to 59.
					mRealPlayLoadingTv.setText(progress + random.nextInt(20) + "%");
				}
			}
		}, 500);
	}

	@Override
	public boolean handleMessage(Message msg) {
		LogUtil.infoLog(TAG, "handleMessage:" + msg.what);
		// 播放器回调消息
		switch (msg.what) {
		case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_SUCCESS:
			handlePlaySuccess(msg);
			break;
		case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL:
			handlePlayFail(msg.arg1);
			break;
		// Codes 111 and 112 both stop play and show a password dialog, each with its own title and
		// message.
		case 111:
			handlePasswordError(R.string.realplay_password_error_title, R.string.realplay_password_error_message3, R.string.realplay_password_error_message1);
			break;
		case 112:
			handlePasswordError(R.string.realplay_encrypt_password_error_title, R.string.realplay_encrypt_password_error_message, 0);
			break;
		case MSG_PLAY_UI_UPDATE:
			updateRealPlayUI();
			break;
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
		// Codes 108 and 110 only show a toast and leave play state unchanged.
		case 108:
			Utils.showToast(this, R.string.remoteplayback_record_fail);
			break;
		case 110:
			Utils.showToast(this, R.string.remoteplayback_capture_fail);
			break;
		default:
			break;
		}
		return false;
	}

	private void setQualityMode(int mode) {
	}

	private void updateRealPlayUI() {
		if (mControlDisplaySec == 5) {
			mControlDisplaySec = 0;
		}
	}

	private void handlePlaySuccess(Message msg) {
		mStatus = 3;
		if (msg.arg1 != 0) {
			// The ratio is arg2 divided by arg1; e.g. 1280 and 720 give 0.5625, while 640 and 480
			// give 0.75, capped to 0.5625. A zero arg1 keeps the old ratio and avoids division by
			// zero.
			mRealRatio = Math.min((float) msg.arg2 / msg.arg1, 0.5625F);
		}
		setRealPlaySuccessUI();
	}

	private void handlePlayFail(int error) {
		LogUtil.debugLog(TAG, "handlePlayFail:" + error);
		String errorStr = null;
		// Stopping first sets status 2 before any branch, so every path below leaves play stopped.
		stopRealPlay();
		switch (error) {
		case 110002:
		case 110003:
		case 120004:
		case 380128:
		case 380253:
		case 400902:
			// These codes send the user to the cloud login page and show no fail tip.
			EzvizAPI.getInstance().gotoLoginPage(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			return;
		case 120005:
			Utils.getErrorTip(this, R.string.check_feature_code_fail, error);
			EzvizAPI.getInstance().gotoLoginPage(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			return;
		case 101011:
			errorStr = Utils.getErrorTip(this, R.string.check_feature_code_fail, error);
			break;
		case 400037:
			// For this code the surface callback is registered again and errorStr stays null, so
			// the tip text is empty.
			mRealPlaySv.getHolder().addCallback(this);
			break;
		case 400901:
			errorStr = getString(R.string.realplay_fail_device_not_exist);
			break;
		case 400034:
			errorStr = getString(R.string.realplay_fail_connect_device);
			break;
		case 400003:
			errorStr = getString(R.string.camera_not_online);
			break;
		case 380045:
			errorStr = getString(R.string.remoteplayback_over_link);
			break;
		case 400035:
		case 400036:
			// These two codes get the same password dialog as message 111 from the player.
			handlePasswordError(R.string.realplay_password_error_title, R.string.realplay_password_error_message3, R.string.realplay_password_error_message1);
			return;
		default:
			errorStr = Utils.getErrorTip(this, R.string.realplay_play_fail, error);
			break;
		}

		setRealPlayFailUI(errorStr);
	}

	private void handlePasswordError(int titleId, int message1, int message2) {
		// Stops the player and shows the play button. Play starts again when the user confirms
		// the dialog or taps the play button.
		stopRealPlay();
		setRealPlayStopUI();
		// Status 4 lets a later startRealPlay or startLoadingVideo begin a new play.
		mStatus = 4;

		LogUtil.debugLog(TAG, "startRealPlay");
		// The dialog appears only once a camera is known; its positive button calls startRealPlay
		// directly.
		if (mCameraInfo != null) {
			BLAlert.showDilog(this, getString(titleId), getString(message1),
					getString(R.string.str_common_sure), getString(R.string.str_common_cancel),
					new BLDialogOnClickListener() {
						@Override
						public void onPositiveClick() {
							super.onPositiveClick();
							startRealPlay();
						}
					});
		}
	}

}
