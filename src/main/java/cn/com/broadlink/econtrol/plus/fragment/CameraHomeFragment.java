/*
 * Shows a live feed from one of a room's camera devices on the home screen. Each resume reloads
 * the room's cameras from the database and picks the one to show. A one-second Timer then resolves
 * that device's serial number, either from its extend data or from a passthrough command. With the
 * serial, the EZ open SDK is asked for device info, and playback starts on the main thread into a
 * SurfaceView. Player events come back through handleMessage, which moves mStatus and switches the
 * loading, success and fail views. Hiding, pausing or stopping the fragment stops playback and
 * sets mStatus to 4, so a later show or resume can restart it. A popup sends pan and tilt commands
 * over HTTP first and falls back to the SDK's controlPTZ.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.camera.CameraLandscapeActivity;
import cn.com.broadlink.econtrol.plus.activity.camera.EZUtils;
import cn.com.broadlink.econtrol.plus.activity.product.CaptureCommActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.common.camera.VerifyCodeInput;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.data.ezcam.EZBaseHttpResult;
import cn.com.broadlink.econtrol.plus.data.ezcam.HttpPtzParam;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.HomeSettingInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.HomeSettingInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListChooseAlert;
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself in three roles: the SurfaceHolder callback that hands the drawing surface to
 * the player, the Handler callback that receives player messages, and the listener for verify-code
 * input.
 */
public class CameraHomeFragment extends BaseFragment implements SurfaceHolder.Callback, Handler.Callback, VerifyCodeInput.VerifyCodeInputListener {
    private static final String TAG = "CameraHomeFragment";
    /**
     * Kept so initCameraUI does not open a second mobile-network dialog while one is still
     * showing.
     */
    private AlertDialog mHintdialog;
    /**
     * Read from the "INTENT_ID" argument; when it is null, initData finds no devices and the
     * camera list stays empty.
     */
    private String mRoomId;
    /**
     * The room's camera devices, cleared and rebuilt on every initData call.
     */
    private List<BLDeviceInfo> mDevList = new ArrayList<>();
    /**
     * Non-null only while serial polling runs; it is read and written only inside the synchronized
     * start and stop methods.
     */
    private Timer mGetSerialNumTimer;
    /**
     * A null value means the serial is not yet known. The timer thread writes it, and it is
     * cleared on pause and when the shown device changes.
     */
    private String mSerialNum;
    /**
     * The device whose feed is shown. It is replaced only when initData or the chooser picks a
     * different device ID.
     */
    private BLDeviceInfo mShowDevInfo;
    private boolean mIsHidden;
    /**
     * Volatile because queryDevCamera sets it on the timer thread or in the AsyncTask background,
     * while the UI thread reads it.
     */
    private volatile EZCameraInfo mCameraInfo = null;
    private String mRtspUrl = null; 
    private LocalInfo mLocalInfo = null;
    private Handler mHandler = null;
    /**
     * Height-to-width ratio of the video, starting at 16:9; handlePlaySuccess never lets it exceed
     * this starting value.
     */
    private float mRealRatio = 0.5625f;
    /**
     * Play state as the code uses it. 0 is the start value, 1 is set when playing starts, 3 on the
     * success message, 2 in stopRealPlay, and 4 after a stop caused by hiding, pausing, stopping,
     * switching device or a password error. startLoadingVideo also accepts 5 as startable, but
     * nothing here sets 5.
     */
    private int mStatus = 0;
    /**
     * Decides in setRealPlaySvLayout whether the navigation bar height is subtracted from the
     * available height.
     */
    private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    private SurfaceView mRealPlaySv = null;
    /**
     * The current surface, or null between surfaceDestroyed and the next surfaceCreated;
     * startRealPlay passes whatever is stored here to the player.
     */
    private SurfaceHolder mRealPlaySh = null;
    private RelativeLayout mLoadingLayout;
    private LoadingTextView mRealPlayLoadingTv = null;
    private TextView mRealPlayTipTv = null;
    private ImageView mRealPlayPlayIv = null;
    private PopupWindow mPtzPopupWindow = null;
    private LinearLayout mPtzControlLy = null;
    private int mControlDisplaySec = 0;
    private float mPlayScale = 1.0f;
    private EZOpenSDK mEZOpenSDK = EZOpenSDK.getInstance();
    /**
     * Created lazily in startRealPlay and reused across restarts. It is released only on a device
     * switch and in onDestroy.
     */
    private EZPlayer mEZPlayer = null;
    private ImageButton mPlayPztBtn;
    private ImageButton mMoreBtn;
    /**
     * Set together with mCameraInfo in queryDevCamera; device status, encryption and PTZ support
     * are all read from it.
     */
    private EZDeviceInfo mDeviceInfo = null;
    public static final int MSG_PLAY_UI_UPDATE = 200;
    /**
     * queryDevCamera only ever returns GET_CAMERALIST_ERR or GET_CAMERA_SUCCESS.
     */
    private final int GET_CAMERALIST_EMPTY = 0;
    private final int GET_CAMERALIST_ERR = 1;
    private final int GET_CAMERA_SUCCESS = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The room ID is read once here, so a later change to the arguments has no effect.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mRoomId = bundle.getString("INTENT_ID");
		}
	}
	
	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.camera_home_show_layout, container, false);
        findView(view);
        setListener();
        init();
        return view;
	}
	
    private void init() {
        // Created during view creation on the main thread, so player messages posted to it reach
        // handleMessage on that thread.
        mHandler = new Handler(this);
        mRealPlaySv.getHolder().addCallback(this);
        initLocalInfo();
    }

    /**
     * Stores screen metrics in the SDK's shared LocalInfo, which setRealPlaySvLayout reads later.
     * The navigation bar height is taken as ceil(25 × density): density 3.0 gives 75 px and
     * density 1.5 gives 38 px.
     */
    private void initLocalInfo() {
        mLocalInfo = LocalInfo.getInstance();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mLocalInfo.setScreenWidthHeight(dm.widthPixels, dm.heightPixels);

        float density = getResources().getDisplayMetrics().density;

        mLocalInfo.setNavigationBarHeight((int) Math.ceil(25 * density));
    }

    private void findView(View view) {
        mRealPlaySv = (SurfaceView) view.findViewById(R.id.realplay_sv);
        mLoadingLayout = (RelativeLayout) view.findViewById(R.id.realplay_loading_rl);
        mRealPlayLoadingTv = (LoadingTextView) view.findViewById(R.id.realplay_loading);
        mRealPlayTipTv = (TextView) view.findViewById(R.id.realplay_tip_tv);
        mRealPlayPlayIv = (ImageView) view.findViewById(R.id.realplay_play_iv);
        mPlayPztBtn = (ImageButton)view.findViewById(R.id.btn_pzt);
        mMoreBtn = (ImageButton)view.findViewById(R.id.btn_more);
    }


    private void setListener() {
        mRealPlayPlayIv.setOnClickListener(new OnSingleClickListener() {
    		@Override
    		public void doOnClick(View v) {
    			// The play button does nothing until a camera lookup has filled mCameraInfo.
    			if(mCameraInfo != null)
    				initCameraUI();
    		}
		});
        // A double tap opens the landscape player for the shown device; it does nothing while no
        // device is chosen.
        mRealPlaySv.setOnClickListener(new OnDoubleClickListener() {
            @Override
            public void doDoubleOnClick(View v) {
            	if (mShowDevInfo != null) {
            		Intent intent = new Intent();
            		intent.setClass(getActivity(), CameraLandscapeActivity.class);
            		intent.putExtra("INTENT_DEVICE", mShowDevInfo);
            		startActivity(intent);
            	}
            }
        });
        
        mMoreBtn.setOnClickListener(new OnSingleClickListener() {
    		@Override
    		public void doOnClick(View v) {
    			// With one camera the button goes straight to its details, and with several it
    			// opens the chooser. With no cameras it does nothing.
    			if (mDevList.size() == 1 && mShowDevInfo != null) {
    				gotoCameraHomeActvity(mShowDevInfo);
    			} else if (mDevList.size() > 1) {
    				devSelectAlert();
    			}
    		}
		});
        
        mPlayPztBtn.setOnClickListener(new OnSingleClickListener() {
    		@Override
    		public void doOnClick(View v) {
    			openPtzPopupWindow(v);
    		}
		});
    }
    
    /**
     * Builds the chooser from device names. The shown device's index is preselected, and the first
     * entry is used when none matches.
     */
    private void devSelectAlert() {
        String[] items = new String[mDevList.size()];
        int defaultId = 0;
        for (int i = 0; i < mDevList.size(); i++) {
        	items[i] = mDevList.get(i).getName();
        	if (mShowDevInfo != null && mDevList.get(i).getDid().equals(mShowDevInfo.getDid())) {
        		defaultId = i;
        	}
        }
        
		// Tapping an entry opens that camera's details. Selecting an entry asks whether to make it
		// the home display, unless it is already shown.
		BLListChooseAlert.showAlert(getActivity(), items, defaultId, new BLListChooseAlert.OnItemClickLister() {
			@Override
			public void onClick(Dialog alert, int which) {
        		gotoCameraHomeActvity(mDevList.get(which));
			}
			
			@Override
			public void onSelect(Dialog alert, int which) {
				BLDeviceInfo info = mDevList.get(which);
				if(mShowDevInfo != null && mShowDevInfo.getDid().equals(info.getDid())){
					return;
				}
				setOnHomeShowAlert(alert, info);
			}
		});
    }
    
    private void setOnHomeShowAlert(final Dialog dialog, final BLDeviceInfo deviceInfo) {
		BLAlert.showDilog(getActivity(), 
				getString(R.string.str_main_device_default_display), 
				getString(R.string.str_main_confirm_display, deviceInfo.getName()), 
				getString(R.string.str_common_sure), 
				getString(R.string.str_common_cancel), 
				new BLDialogOnClickListener() {@Override
					public void onPositiveClick() {
						super.onPositiveClick();
						dialog.dismiss();

						try {
							// The choice is assigned only after the database write succeeds,
							// together with the stop and the serial re-fetch below.
							new HomeSettingInfoDao(getHelper()).putCameraHomeShow(
									HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId, deviceInfo.getDid());
							mShowDevInfo = deviceInfo;
							
	                        // Stopping and releasing the player here makes the next play create a
	                        // player for the new device. Setting status 4 lets startLoadingVideo
	                        // start it again.
	                        stopRealPlay();
	                        if (mEZPlayer != null) {
	                        	mEZOpenSDK.releasePlayer(mEZPlayer);
	                        }
	                        mEZPlayer = null;
	                        mStatus = 4;
							mCameraInfo = null;
							// With the serial and camera info cleared, the restarted timer
							// resolves the newly chosen device from scratch.
							mSerialNum = null;
							startGetSerialNumTimer();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});
    }
    
    private void gotoCameraHomeActvity(BLDeviceInfo deviceInfo) {
        // The target device is passed on through these static fields, so they must be set before
        // loginCamera is called.
        BLCameraInfo.deviceInfo = deviceInfo;
        BLCameraInfo.toType = BLCameraInfo.Type.TO_CAMERA_DETAIL;
        CameraAccessTokenHelper.getInstance().loginCamera(getContext());
    }
    
    /**
     * Picks the shown camera. A device counts as a camera when its product ID equals one of two
     * fixed values. The saved home-setting device ID wins; with no saved setting the loop keeps
     * overwriting, so the last camera wins. With cameras A, B and C and no setting, C is chosen.
     * With B saved, B is chosen. If the saved ID names none of them, A is chosen through the
     * fallback below.
     */
    private void initData() {
    	initLocalInfo();
    	
        // Cleared first so repeated resumes do not add the same devices twice.
        mDevList.clear();
        ArrayList<BLDeviceInfo> listDev = new ArrayList<BLDeviceInfo>();
        try {
        	FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
        	HomeSettingInfoDao homeSettingInfoDao = new HomeSettingInfoDao(getHelper());
        	HomeSettingInfo homeSettingInfo = 
        			homeSettingInfoDao.queryCameraHomeShowInfo(HomePageActivity.mBlFamilyInfo.getFamilyId(), mRoomId);
    		
    		BLDeviceInfo discoverInfo = null;
            if (mRoomId != null) {
            	listDev.addAll(familyDeviceRelationDao.queryDeviceListByRoomId(mRoomId));
        	}
            
            // 显示摄像机列表
            for (int i = 0; i < listDev.size(); i++) {
            	BLDeviceInfo deviceInfo = listDev.get(i);
                if (deviceInfo.getPid().equals("00000000000000000000000021270000")
                		|| deviceInfo.getPid().equals("0000000000000000000000008d270000")) {
                	mDevList.add(deviceInfo);
                	if (homeSettingInfo == null 
                			|| homeSettingInfo.getDid().equals(deviceInfo.getDid())) {
        	            discoverInfo = deviceInfo;
                	}
                }
            }
            
            if (discoverInfo == null && !mDevList.isEmpty()) {
            	discoverInfo = mDevList.get(0);
            }
            
            // The serial is reset only when the chosen device differs from the one already shown,
            // so the timer fetches it again for the new device.
            if (discoverInfo != null && 
            		(mShowDevInfo == null || !mShowDevInfo.getDid().equals(discoverInfo.getDid()))) {
            	mShowDevInfo = discoverInfo;
            	mSerialNum = null;
            }
            
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
    	super.onHiddenChanged(hidden);
    	mIsHidden = hidden;
    	
    	if (!hidden) {
	        if (mCameraInfo != null) {
	            initCameraUI();
	        }
    	} else {
    		if (mStatus != 2) {
                stopRealPlay();
                setRealPlayStopUI();
                mStatus = 4;
    		}
    	}
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        initData();
        
        // The timer is started even when no device was found; each tick checks mShowDevInfo for
        // null on its own.
        if (mSerialNum == null) {
        	startGetSerialNumTimer();
        }
        
        if (AppContents.getSettingInfo().hikLogin() && mSerialNum != null && mCameraInfo == null) {
            new QueryDevCameraTask().execute();
        }
        
        // 主页显示摄像机画面
        if (mCameraInfo != null && !mIsHidden) {
            initCameraUI();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
    	// Without camera info nothing was ever played, so neither the stop nor the hiding is done.
    	if (mCameraInfo == null) return;
    	
		if (mStatus != 2) {
            stopRealPlay();
            setRealPlayStopUI();
            mStatus = 4;
		}

    	// Hiding the surface view here is undone by setVisibility(View.VISIBLE) in
    	// startLoadingVideo and setRealPlayLoadingUI.
    	setVisibility(View.INVISIBLE);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // The timer is stopped first so no tick can start a lookup or playback while the fragment
        // is paused.
        stopGetSerialNumTimer();
        
        if(mStatus != 2){
            stopRealPlay();
            setRealPlayStopUI();
            mStatus = 4;
        }
        
        // Clearing the serial makes onResume restart polling and fetch it again.
        mSerialNum = null;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released only here and on a device switch; stopRealPlay alone keeps it for
        // reuse.
        if (mEZPlayer != null) {
            mEZOpenSDK.releasePlayer(mEZPlayer);
            mEZPlayer = null;
        }
    }
    
	private void setVisibility(int visibility){
    	mRealPlaySv.setVisibility(visibility);
	}
    
    /**
     * Runs the blocking SDK lookup off the main thread; onPostExecute then runs on the main
     * thread. A successful lookup starts the UI, and any other result opens the scanning screen
     * with "isIPCScan" set, if an activity is attached.
     */
    private class QueryDevCameraTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            return queryDevCamera(mSerialNum);
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result != null && result == GET_CAMERA_SUCCESS) { // 查找设备成功
                initCameraUI();
            } else if (result != null && result != GET_CAMERALIST_EMPTY &&
            		getActivity() != null) {
            	// 查找设备失败
            	Intent intent = new Intent(getActivity(), CaptureCommActivity.class);
            	intent.putExtra("isIPCScan", true);
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(intent);
            }
        }
    }
    
    /**
     * Synchronized with the stop method so a stop from a tick and a start from the UI cannot race
     * over the field. It does nothing if a timer already runs. Ticks begin at once and repeat
     * every 1000 ms on the Timer's own thread. Once a serial is found, playCmera stops the timer;
     * until then it retries every second.
     */
    private synchronized void startGetSerialNumTimer() {
    	if (mGetSerialNumTimer == null) {
    		mGetSerialNumTimer = new Timer();
			mGetSerialNumTimer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				if (mShowDevInfo != null) {
	                    // For the second product ID the serial is derived from the device's extend
	                    // data without any network call. For other devices the passthrough is
	                    // skipped while the SDK reports device state 3.
	                    if (mShowDevInfo.getPid().equals("0000000000000000000000008d270000")) {
	                    	mSerialNum = BLConstants.EZCameraConstants.getExtendSn(
	                    			mShowDevInfo.getDid(), mShowDevInfo.getExtend());
	                    }  else if (BLLet.Controller.queryDeviceState(mShowDevInfo.getDid()) != 3) {
		            		mSerialNum = getSerialNumTimer();
		                }
	                    
	                    if (mSerialNum != null) {
	                    	playCmera();
	                    }
    				}
    			}
    		}, 0, 1000);
    	}
    }
    
    private synchronized void stopGetSerialNumTimer() {
    	if (mGetSerialNumTimer != null) {
    		// The field is nulled after cancel because a cancelled java.util.Timer cannot be
    		// scheduled again, so the next start must create a new one.
    		mGetSerialNumTimer.cancel();
    		mGetSerialNumTimer = null;
    	}
    }
    
    /**
     * Sends the serial request as a passthrough and parses the JSON reply. The serial is returned
     * only when the reply's code is 0. A failed call, an unparsable reply or a nonzero code gives
     * null, and the timer tries again on its next tick.
     */
    private String getSerialNumTimer() {
    	BLPassthroughResult pResult = 
    			BLLet.Controller.dnaPassthrough(mShowDevInfo.getDid(), null, getSerialNum());
    	String serialNum = null;
        if (pResult != null && pResult.succeed()) {
	        SerialNumberInfo serial = getSerialNum(pResult.getData());
        	if (serial != null && serial.getCode() == 0) {
        		serialNum = serial.getSerial_number();
        	}
        }
        
        return serialNum;
    }
    
    /**
     * Runs on the timer thread, so queryDevCamera's blocking network call stays off the main
     * thread; only initCameraUI is moved to the UI thread. The timer is stopped first so a single
     * lookup follows each resolved serial. If hik login is off or camera info already exists,
     * nothing more happens here.
     */
    private void playCmera() {
    	stopGetSerialNumTimer();
    	
        if (AppContents.getSettingInfo().hikLogin() && mCameraInfo == null) {
            int ret = queryDevCamera(mSerialNum);
            if (ret == GET_CAMERA_SUCCESS && getActivity() != null) {
            	getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
			            initCameraUI();
					}
				});
            }
        }
    }
    
    @Override
    public void onInputVerifyCode(String code) {
        LogUtil.debugLog(TAG, "verify code is "+code);
        //save play password for encryption
        AppContents.getSettingInfo().setHikVerifyCode(mCameraInfo.getDeviceSerial(), code);
        if(mEZPlayer != null) {
            startRealPlay();
        }
        return;
    }
    
    /**
     * A blocking SDK call. On success it sets mDeviceInfo and then builds mCameraInfo from the
     * device's camera at index 0. A null serial, a null reply or a BaseException all return
     * GET_CAMERALIST_ERR and leave both fields unchanged.
     */
    private int queryDevCamera(String devSerial) {
        try {
            EZDeviceInfo deviceInfo = mEZOpenSDK.getDeviceInfo(devSerial);
            if (devSerial != null && deviceInfo != null) {
                mDeviceInfo = deviceInfo;
                mCameraInfo = EZUtils.getCameraInfoFromDevice(deviceInfo, 0);
                return GET_CAMERA_SUCCESS;
            } else {
                return GET_CAMERALIST_ERR;
            }
            
        } catch (BaseException e) {
            e.printStackTrace();
            return GET_CAMERALIST_ERR;
        }
    }
    
    /**
     * Frames the JSON command with a length prefix. The compact JSON
     * {"command":"get_serial_number"} is 31 characters, so the payload is "LEN:31", a newline,
     * then the JSON. The character count equals the byte count only because the text is ASCII.
     */
    private byte[] getSerialNum() {
        JsonObject jSerialNumber = new JsonObject();
        jSerialNumber.addProperty("command", "get_serial_number");
        
        String payload =  "LEN:" + jSerialNumber.toString().length() + "\n" + jSerialNumber.toString();
        return payload.getBytes();
    }
    
    /**
     * Gson fills this by field name, so "code" and "serial_number" must match the reply's JSON
     * keys exactly.
     */
    public class SerialNumberInfo {
        private int code;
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
    
    /**
     * Trims surrounding whitespace before parsing, and returns null instead of throwing when Gson
     * rejects the text.
     */
    private SerialNumberInfo getSerialNum(byte [] data) {
        String s = new String(data).trim();
        SerialNumberInfo info = null;
        try {
            Gson gson = new Gson();
            info = gson.fromJson(s, SerialNumberInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

	/**
	 * Does nothing without an attached activity. On a mobile data connection it asks first;
	 * otherwise loading starts at once.
	 */
	private void initCameraUI() {
		if (getActivity() != null) {
			if (BLCommonUtils.is3GConnect(getActivity())) {
				if (mHintdialog == null || !mHintdialog.isShowing()) {
					showNetWorkChangeDialog();
				}
			} else {
				startLoadingVideo();
			}
		}
    }
	
    /**
     * Confirming starts loading the video; cancelling leaves playback as it was.
     */
    private void showNetWorkChangeDialog() {
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.MATCH_PARENT,
    			LinearLayout.LayoutParams.WRAP_CONTENT);
    	lp.gravity = Gravity.CENTER;
    	TextView tv = new TextView(getActivity());
    	tv.setText(R.string.str_main_camera_unavailable_wifi);
    	tv.setPadding(20, 20, 20, 20);
    	tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.newwork_3g_phone);
    	tv.setLayoutParams(lp);
    	mHintdialog = BLAlert.showCustomViewDilog(getActivity(), tv, getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
			@Override
			public void onPositiveClick() {
                startLoadingVideo();
            }
		});
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mEZPlayer != null) {
            // A player that already exists is handed the new surface at once. Otherwise the holder
            // is stored for startRealPlay to attach later.
            mEZPlayer.setSurfaceHold(holder);
        }
        mRealPlaySh = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaching first keeps the player from drawing on a surface that is being destroyed.
        if (mEZPlayer != null) {
            mEZPlayer.setSurfaceHold(null);
        }
        mRealPlaySh = null;
    }
    
    /**
     * Applies the saved sound preference, only for SDK camera playback where mRtspUrl is null.
     */
    private void setRealPlaySound() {
        if (mEZPlayer != null && mRtspUrl == null) {
            if (mLocalInfo.isSoundOpen()) {
                mEZPlayer.openSound();
            } else {
                mEZPlayer.closeSound();
            }
        }
    }

    private void setQualityMode(EZConstants.EZVideoLevel mode) {
    }

    /**
     * Returns early while starting (1) or playing (3). The status becomes 1 before the player
     * exists. An encrypted device gets its saved verify code before start. The handler and surface
     * are attached before startRealPlay, so the first player messages reach handleMessage.
     */
    private void startRealPlay() {
        LogUtil.debugLog(TAG, "startRealPlay");
        if (mStatus == 1 || mStatus == 3) {
            return;
        }
        // With no network the fail text is shown and the status is left unchanged, so a later
        // attempt is still allowed.
        if (!ConnectionDetector.isNetworkAvailable(getActivity())) {
            setRealPlayFailUI(getString(R.string.realplay_play_fail_becauseof_network));
            return;
        }
        mStatus = 1;
        setRealPlayLoadingUI();

        if (mCameraInfo != null) {
            if (mEZPlayer == null) {
                mEZPlayer = mEZOpenSDK.createPlayer(mCameraInfo.getDeviceSerial(), mCameraInfo.getCameraNo());
            }
            if(mEZPlayer == null){
                return;
            }
            if (mDeviceInfo == null) {
            	return;
            }
            if(mDeviceInfo.getIsEncrypt()==1){
                mEZPlayer.setPlayVerifyCode(AppContents.getSettingInfo().getHikVerifyCode(mCameraInfo.getDeviceSerial()));
            }
            mEZPlayer.setHandler(mHandler);
            mEZPlayer.setSurfaceHold(mRealPlaySh);
            mEZPlayer.startRealPlay();
        } else if (mRtspUrl != null) {
            mEZPlayer = mEZOpenSDK.createPlayerWithUrl(mRtspUrl);
            if(mEZPlayer == null){
                return;
            }
            mEZPlayer.setHandler(mHandler);
            mEZPlayer.setSurfaceHold(mRealPlaySh);
            mEZPlayer.startRealPlay();
        }
        // Starts the loading text at 0%; handleMessage raises it as player messages arrive.
        updateLoadingProgress(0);
    }
    
    /**
     * Makes the surface and loading views visible, then starts playback only from status 0, 4 or
     * 5, so repeated calls while loading or playing do nothing. For an SDK camera, playback starts
     * only when mDeviceInfo reports status 1. Any other status stops playback if it is not already
     * stopped and shows the device-not-exist text.
     */
    private void startLoadingVideo() {
    	setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.VISIBLE);

        if (mRtspUrl != null) {
            if (mStatus == 0 || mStatus == 4) {
                startRealPlay();
            }
        } else if (mCameraInfo != null) {
        	if (mDeviceInfo.getStatus() == 1) {
        		if (mStatus == 0 
        				|| mStatus == 4
        				|| mStatus == 5) {
                    setRealPlayLoadingUI();
                    startRealPlay();
        		}
        	} else {
        		if (mStatus != 2) {
            		stopRealPlay();
        		}
        		setRealPlayFailUI(getString(R.string.realplay_fail_device_not_exist));
        	}
        }
    }
    
    /**
     * Returns 1 when a player exists and the device supports PTZ or zoom; otherwise it returns 0.
     * handlePlaySuccess uses the value to show or hide the PTZ button.
     */
    private int getSupportPtz() {
        if (mEZPlayer == null) {
            return 0;
        }
        
        if (mDeviceInfo.isSupportPTZ() || mDeviceInfo.isSupportZoom()) {
        	return 1;
        } else {
        	return 0;
        }
    }
    
    private void stopRealPlay() {
        LogUtil.debugLog(TAG, "stopRealPlay");
        // Status 2 is set even when there is no player, so the lifecycle methods skip a second
        // stop.
        mStatus = 2;
        if (mEZPlayer != null) {
            mEZPlayer.stopRealPlay();
        }
    }

    private void setRealPlayLoadingUI() {
    	setVisibility(View.VISIBLE);
        mRealPlayTipTv.setVisibility(View.GONE);
        mRealPlayPlayIv.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void setRealPlayStopUI() {
        mLoadingLayout.setVisibility(View.GONE);
        mRealPlayTipTv.setVisibility(View.GONE);
        mRealPlayPlayIv.setVisibility(View.VISIBLE);
    }

    private void setRealPlayFailUI(String errorStr) {
        mLoadingLayout.setVisibility(View.VISIBLE);
        mRealPlayTipTv.setVisibility(View.VISIBLE);
        mRealPlayTipTv.setText(errorStr);
        mRealPlayPlayIv.setVisibility(View.GONE);
    }

    private void setRealPlaySuccessUI() {
        mLoadingLayout.setVisibility(View.GONE);
        mRealPlayTipTv.setVisibility(View.GONE);
        mRealPlayPlayIv.setVisibility(View.GONE);
        setRealPlaySound();
    }
    
    /**
     * Shows the given value, then 500 ms later shows that value plus a random 0 to 19. For
     * example, 40 shows "40%" and then somewhere from "40%" to "59%". The steps passed in are 0 at
     * start, then 20, 40, 60 and 80 from handleMessage.
     */
    private void updateLoadingProgress(final int progress) {
    	if (mRealPlayLoadingTv == null) return;
        mRealPlayLoadingTv.setText(progress + "%");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRealPlayLoadingTv != null) {
                    final Random random = new Random();
                    mRealPlayLoadingTv.setText((progress + random.nextInt(20)) + "%");
                }
            }
        }, 500);

    }

    @Override
    public boolean handleMessage(Message msg) {
        LogUtil.infoLog(TAG, "handleMessage:" + msg.what);
        switch (msg.what) {
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_START:
            	updateLoadingProgress(20);
                break;
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_SUCCESS:
                handlePlaySuccess(msg);
                break;
            case EZConstants.EZRealPlayConstants.MSG_REALPLAY_PLAY_FAIL:
                handlePlayFail(msg.arg1);
                break;
            case 108:
                Utils.showToast(getActivity(), R.string.remoteplayback_record_fail);
                break;
            case 110:
            	Utils.showToast(getActivity(), R.string.remoteplayback_capture_fail);
            	break;
            case 111:
            	handlePasswordError(R.string.realplay_password_error_title, R.string.realplay_password_error_message3, R.string.realplay_password_error_message1);
                break;
            case 112:
                handlePasswordError(R.string.realplay_encrypt_password_error_title, R.string.realplay_encrypt_password_error_message, 0);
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
            case MSG_PLAY_UI_UPDATE:
            	updateRealPlayUI();
            	break;
            default:
                break;
        }
        return false;
    }
    
    private void updateRealPlayUI() {
    	if (mControlDisplaySec == 5) {
    		mControlDisplaySec = 0;
    	}
    }
    
    private void handlePasswordError(int titleId, int message2Id, int message3Id) {
        stopRealPlay();
        setRealPlayStopUI();
        mStatus = 4;
        // Play stays stopped, with the play button shown, until the user confirms the dialog or
        // taps the play button, either of which starts the player again.
        LogUtil.debugLog(TAG, "startRealPlay");
        if (mCameraInfo != null) {
        	BLAlert.showDilog(getActivity(), getString(titleId), getString(message2Id),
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
    
    private void handlePlaySuccess(Message msg) {
        // Status 3 makes startRealPlay and startLoadingVideo ignore further start requests while
        // playing.
        mStatus = 3;
        if (msg.arg1 != 0) {
            // The ratio is arg2 divided by arg1, capped at 0.5625. arg1 = 1280 and arg2 = 720
            // gives 0.5625; 640 by 480 gives 0.75, which is capped to 0.5625. When arg1 is 0 the
            // previous ratio stays.
            mRealRatio = Math.min((float) msg.arg2 / msg.arg1, 0.5625f);
        }
        setRealPlaySuccessUI();
        setRealPlaySvLayout();
        
        mPlayPztBtn.setVisibility(getSupportPtz() == 1 ? View.VISIBLE : View.GONE);
        
        BLLog.i("Camera support Pzt", "value"+getSupportPtz());
    }
    
    /**
     * Playback is stopped first, leaving status 2. Most codes set a message and fall through to
     * the fail view. 380045 shows its own message and returns. One group of codes opens the SDK
     * login page and returns without the fail view.
     */
    private void handlePlayFail(int errorCode) {
        LogUtil.debugLog(TAG, "handlePlayFail:" + errorCode);
        stopRealPlay();

        String errorStr = null;
        switch (errorCode) {
            case 400034:
                errorStr = getString(R.string.realplay_fail_connect_device);
                break;
            case 400003:
                errorStr = getString(R.string.camera_not_online);
                break;
            case 400901:
                // 设备不存在
                errorStr = getString(R.string.realplay_fail_device_not_exist);
                break;
            case 101011:
                errorStr = Utils.getErrorTip(getActivity(), R.string.check_feature_code_fail, errorCode);
                break;
            case 380045:
                setRealPlayFailUI(getString(R.string.remoteplayback_over_link));
                return;
            case 110002:
            case 110003:
            case 120004:
            case 380128:
            case 380253:
            case 400902:
                EzvizAPI.getInstance().gotoLoginPage(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                return;
            case 120005:
                errorStr = Utils.getErrorTip(getActivity(), R.string.check_feature_code_fail, errorCode);
            	EzvizAPI.getInstance().gotoLoginPage(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	return;
            case 400035:
            case 400036:
                // The stored code is cleared before asking again; the user's entry comes back
                // through onInputVerifyCode, which restarts playback.
                AppContents.getSettingInfo().setHikVerifyCode(mCameraInfo.getDeviceSerial(), null);
                VerifyCodeInput.VerifyCodeInputDialog(getActivity(), this).show();
                return;
            case 400037:
                mRealPlaySv.getHolder().addCallback(this);
                break;
            default:
                errorStr = Utils.getErrorTip(getActivity(), R.string.realplay_play_fail, errorCode);
                break;

        }
        setRealPlayFailUI(errorStr);
    }
    
    /**
     * In portrait the navigation bar height is taken off the screen height. The suggested frame is
     * the full screen width by 0.5625 of that width: 1080 px wide gives 607 px, since 607.5 is
     * truncated. Only width and height are copied onto the view's existing params, so the layout
     * rules from the XML are kept.
     */
    private void setRealPlaySvLayout() {
        int screenWidth = mLocalInfo.getScreenWidth();
        int screenHeight = mOrientation == Configuration.ORIENTATION_PORTRAIT ?
                (mLocalInfo.getScreenHeight() - mLocalInfo.getNavigationBarHeight())
                : mLocalInfo.getScreenHeight();
        
        RelativeLayout.LayoutParams lp = Utils.getPlayViewLp(mRealRatio, mOrientation,
                mLocalInfo.getScreenWidth(), (int) (mLocalInfo.getScreenWidth() * 0.5625f),
                screenWidth, screenHeight);
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) mRealPlaySv.getLayoutParams();
        rllp.height = lp.height;
        rllp.width = lp.width;
        mRealPlaySv.setLayoutParams(rllp);
    	BLLog.e("ezRealplay", String.format("setRealPlaySvLayout[h%d, w%d] - mLocalInfo[h%d, w%d]",
    			rllp.height, rllp.width, screenHeight, screenWidth));
    }
    
    private void openPtzPopupWindow(View v) {
        // Any earlier popup is closed first, so at most one is open; without a player nothing more
        // happens.
        closePtzPopupWindow();
        
        if (mEZPlayer == null) {
            return;
        }
        LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = mLayoutInflater.inflate(R.layout.realplay_ptz_wnd, null, true);
        mPtzControlLy = (LinearLayout)popupView.findViewById(R.id.ptz_control_ly);
        
        ((ImageButton)popupView.findViewById(R.id.ptz_close_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePtzPopupWindow();
			}
		});
        
        ((ImageButton)popupView.findViewById(R.id.ptz_top_btn)).setOnTouchListener(mOnTouchListener);
        ((ImageButton)popupView.findViewById(R.id.ptz_bottom_btn)).setOnTouchListener(mOnTouchListener);
        ((ImageButton)popupView.findViewById(R.id.ptz_left_btn)).setOnTouchListener(mOnTouchListener);
        ((ImageButton)popupView.findViewById(R.id.ptz_right_btn)).setOnTouchListener(mOnTouchListener);
        ImageButton ptzFlipBtn = (ImageButton)popupView.findViewById(R.id.ptz_flip_btn);
        
        // The panel is as tall as two home modules plus the tab bar, and spans the full width.
        int panelHeight = (int) getResources().getDimension(R.dimen.home_module_height_size) * 2
                + (int) getResources().getDimension(R.dimen.home_tabl_height);
        mPtzPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, panelHeight, true);
        mPtzPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPtzPopupWindow.setAnimationStyle(R.style.DataSheetAnimation);
        mPtzPopupWindow.setFocusable(true);
        mPtzPopupWindow.setOutsideTouchable(true);
        mPtzPopupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
        // The fields are nulled before closePtzPopupWindow is called, so that call finds nothing
        // to dismiss and does not dismiss the window again.
        mPtzPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            
            @Override
            public void onDismiss() {
                LogUtil.infoLog(TAG, "KEYCODE_BACK DOWN");
                mPtzPopupWindow = null;
                mPtzControlLy = null;
                closePtzPopupWindow();
            }
        });
        mPtzPopupWindow.update();
    }
    
    private void setPtzFlip() {
        if (!ConnectionDetector.isNetworkAvailable(getActivity())) {
            Utils.showToast(getActivity(), R.string.local_network_exception);
        }
    }
    
    private void closePtzPopupWindow() {
        if (mPtzPopupWindow != null) {
            dismissPopWindow(mPtzPopupWindow);
            mPtzPopupWindow = null;
            mPtzControlLy = null;
        }
    }
    
    /**
     * Dismisses only a window that is showing, and ignores any exception dismiss throws.
     */
    private void dismissPopWindow(PopupWindow pw) {
        if (pw != null && pw.isShowing()) {
            try {
                pw.dismiss();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * A press on a direction button highlights that direction and starts movement; releasing
     * restores the plain background and stops it. Returning false leaves the buttons' normal touch
     * handling in place.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @SuppressWarnings("deprecation")
		@Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	switch (v.getId()) {
					case R.id.ptz_top_btn:
                        mPtzControlLy.setBackgroundResource(R.drawable.ptz_up_sel);
                        ptzOption(EZConstants.EZPTZCommand.EZPTZCommandUp, EZConstants.EZPTZAction.EZPTZActionSTART);
                        break;
					case R.id.ptz_bottom_btn:
                        mPtzControlLy.setBackgroundResource(R.drawable.ptz_bottom_sel);
                        ptzOption(EZConstants.EZPTZCommand.EZPTZCommandDown, EZConstants.EZPTZAction.EZPTZActionSTART);
						break;
					case R.id.ptz_left_btn:
                        mPtzControlLy.setBackgroundResource(R.drawable.ptz_left_sel);
                        ptzOption(EZConstants.EZPTZCommand.EZPTZCommandLeft, EZConstants.EZPTZAction.EZPTZActionSTART);
						break;
					case R.id.ptz_right_btn:
                        mPtzControlLy.setBackgroundResource(R.drawable.ptz_right_sel);
                        ptzOption(EZConstants.EZPTZCommand.EZPTZCommandRight, EZConstants.EZPTZAction.EZPTZActionSTART);
						break;
					case R.id.talkback_control_btn:
                        mEZPlayer.setVoiceTalkStatus(true);
						break;

					default:
						break;
					}
                    break;
                case MotionEvent.ACTION_UP:
                	switch (v.getId()) {
					case R.id.ptz_top_btn:
                        mPtzControlLy.setBackgroundResource(R.drawable.ptz_bg);
                        ptzOption(EZConstants.EZPTZCommand.EZPTZCommandUp, EZConstants.EZPTZAction.EZPTZActionSTOP);
                        break;
					case R.id.ptz_bottom_btn:
                        mPtzControlLy.setBackgroundResource(R.drawable.ptz_bg);
                        ptzOption(EZConstants.EZPTZCommand.EZPTZCommandDown, EZConstants.EZPTZAction.EZPTZActionSTOP);
						break;
					case R.id.ptz_left_btn:
                        mPtzControlLy.setBackgroundResource(R.drawable.ptz_bg);
                        ptzOption(EZConstants.EZPTZCommand.EZPTZCommandLeft, EZConstants.EZPTZAction.EZPTZActionSTOP);
						break;
					case R.id.ptz_right_btn:
                        mPtzControlLy.setBackgroundResource(R.drawable.ptz_bg);
                        ptzOption(EZConstants.EZPTZCommand.EZPTZCommandRight, EZConstants.EZPTZAction.EZPTZActionSTOP);
						break;
					case R.id.talkback_control_btn:
                        mEZPlayer.setVoiceTalkStatus(false);
						break;

					default:
						break;
					}
                    break;
            }
            return false;
        }
    };

    /**
     * Runs on a new thread because both the HTTP call and the SDK call block. The HTTP endpoint is
     * tried first, and the SDK's controlPTZ is used only when HTTP did not report success.
     */
    private void ptzOption(final EZConstants.EZPTZCommand command, final EZConstants.EZPTZAction action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                // The action string "START" selects the start endpoint; any other action goes to
                // the stop endpoint.
                if (action.getAction().equals("START")){ 
                    ret = httpPtzOpr(command.getCommand());
                }else{
                    ret = httpPtzOprStop(command.getCommand());
                }
                if (!ret) {
                    try {
                        ret = EZOpenSDK.getInstance().controlPTZ(mCameraInfo.getDeviceSerial(), mCameraInfo.getCameraNo(), command, action, 1);
                    } catch (BaseException e) {
                        e.printStackTrace();
                    }
                    LogUtil.i(TAG, "controlPTZ ptzCtrl result: " + ret);
                }
            }
        }).start();
    }
    
    /**
     * Error toasts are turned off, so a failure shows up only as a false return. Success requires
     * a non-null result whose code is the string "200".
     */
    private boolean httpPtzOpr(int index) {
        String url = BLApiUrls.EzCameraUrl.URL_PTZ_START;
        BLHttpPostAccessor mPtzAccessor = new BLHttpPostAccessor(getActivity());
        mPtzAccessor.setToastError(false);
        mPtzAccessor.enableJsonLog(true);
        HttpPtzParam httpPtzParam = new HttpPtzParam(mCameraInfo,index);
        EZBaseHttpResult result = mPtzAccessor.execute(url,
        		null, 
        		httpPtzParam, 
        		EZBaseHttpResult.class);
        return result != null && "200".equals(result.code);
    }
    
    /**
     * Works like httpPtzOpr, but posts the same camera and direction index to the stop URL.
     */
    private boolean httpPtzOprStop(int index) {
        String url = BLApiUrls.EzCameraUrl.URL_PTZ_STOP;
        BLHttpPostAccessor mPtzAccessor = new BLHttpPostAccessor(getActivity());
        mPtzAccessor.setToastError(false);
        mPtzAccessor.enableJsonLog(true);
        HttpPtzParam httpPtzParam = new HttpPtzParam(mCameraInfo,index);
        EZBaseHttpResult result = mPtzAccessor.execute(url,
            null,
            httpPtzParam,
            EZBaseHttpResult.class);
        return result != null && "200".equals(result.code);
    }
}
