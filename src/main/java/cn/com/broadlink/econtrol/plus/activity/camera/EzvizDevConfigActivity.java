/*
 * Guides the user through putting a camera onto the phone's current Wi-Fi network and then binding
 * it to the account by serial number. The submit button's label also serves as the state: in
 * configDev its text decides whether a tap starts pairing, cancels it, opens the failure help page
 * or adds the device. Starting pairing probes the serial on a worker thread. The main-thread
 * handler then either finishes at once or launches the EZOpenSDK Wi-Fi configuration under a
 * 60-second overtime timer. A registration callback, a probe after the timeout or a probe error
 * code then leads to the success or no-device label. exitDeviceConfig is the shared teardown that
 * stops the SDK configuration and the timers and re-enables the inputs.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceAPConfigActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.camera.AddEzvizDevTask;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.server.EzvizBroadcastReceiver;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLStyleDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.hikvision.wifi.configuration.DeviceInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZOpenSDKListener;
import com.videogo.openapi.bean.EZProbeDeviceInfo;
import com.videogo.util.LogUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class EzvizDevConfigActivity extends TitleActivity {
	
	private final String TAG = EzvizDevConfigActivity.class.getSimpleName();

	protected static final int MSG_QUERY_CAMERA_SUCCESS = 1;
	protected static final int MSG_QUERY_CAMERA_FAIL = 2;
	/**
	 * In milliseconds: 60 * 1000 = 60000, the delay after which startConfig's timer sets
	 * isOverTime and probes the device once more.
	 */
	private final static long OVERTIME_CONNECT_WIFI_REGIST = 60 * 1000;	//配置时间60s
	private LinearLayout			mSSIDLayout;
	private ImageView				mDevIconView;
	private TextView				mSSIDView;
	private EditText				mPasswordView;
	private Button					mSubmitButton;			
	private String					maskIpAddress;
	private BLRoomInfo				mRoomInfo;
	private String         			mVirtualMac;									//虚拟mac			
	private ProductInfoResult.ProductDninfo mProductinfo; 
	private WifiBroadcastReceiver mWifiBroadcastReceiver;
	
	private SharedPreferences		mWiFiPreferences;
	/**
	 * True from intoDeviceConfig until exitDeviceConfig. It gates the dotted label animation and
	 * the delayed retry in handleQueryCameraFail, and it turns a submit tap into a cancel.
	 */
	private boolean					mInConfigDevice;		//是否进入配置设备状态
	private Timer 					mRefrehConfigTextTimer;
	/**
	 * Cycles through 0, 1 and 2 to choose how many dots refreshConfigText appends.
	 */
	private int						mCount;
	private ArrayList<BLDNADevice>	mConfigSuccDevList = new ArrayList<BLDNADevice>();
	//设备序列号
	private String					mSerialNo;
	/**
	 * When this is empty, a tap on the success label asks for the code before addDev runs, and the
	 * dialog overwrites it.
	 */
	private String					mSerialVerifyCode;
	//超时定时器
	private Timer					overTimeTimer;
	/**
	 * Set by the overtime timer before its re-probe, so the handler treats that probe's result as
	 * final instead of starting another configuration round.
	 */
	private boolean					isOverTime		= false;//是否超时
	private EzvizBroadcastReceiver mEzvizReceiver;
	
	private EZOpenSDK				mEZOpenSDK						= null;

	private EZProbeDeviceInfo		mEZProbeDeviceInfo				= null;
	
	@SuppressLint("HandlerLeak")
	private Handler defiveFindHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					DeviceInfo deviceInfo = (DeviceInfo) msg.obj;
					// Messages with no device or no state are dropped before the overtime timer is
					// touched.
					if (deviceInfo == null || deviceInfo.getState() == null) {
						BLLog.i(TAG, "接收到无效的bonjour信息 为空");
						return;
					}
					//取消超时计时
					cancelOvertimeTimer();
					//如果是配置成功设备的序列号
					if (mSerialNo != null && mSerialNo.equals(deviceInfo.getSerialNo())) {
						BLLog.i(TAG, "搜索到设备序列号相同：" + deviceInfo.getSerialNo());
						stopConfigOnThread();
						exitDeviceConfig();
						mSubmitButton.setText(R.string.str_devices_configuration_suscess_enter);
					} else {
						//如果接收到的是和他无关的设备序列号，则不处理
						return;
					}
					break;
				case MSG_QUERY_CAMERA_SUCCESS:
					// After the timeout, a successful probe means the device is reachable, so
					// pairing ends as a success. The first probe, sent from configDev, instead
					// starts the Wi-Fi configuration.
					if (isOverTime) {
						handleQueryCameraSuccess();
					} else {
						startConfig(mSSIDView.getText().toString(), mPasswordView.getText().toString());
					}
					break;
				case MSG_QUERY_CAMERA_FAIL:
					if (isOverTime) {
						// After the timeout, a failed probe ends pairing. The no-device label
						// makes the next tap in configDev open the failure help page.
						isOverTime = false;
						stopConfigOnThread();
						exitDeviceConfig();
						mSubmitButton.setText(R.string.str_devices_no_device);
					} else {
						handleQueryCameraFail(msg.arg1);
					}
					break;
				default:
					// Any other message code starts a configuration round with the current field
					// values.
					startConfig(mSSIDView.getText().toString(), mPasswordView.getText().toString());
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_config_layout);
		setBackWhiteVisible();
		mEZOpenSDK = EZOpenSDK.getInstance();
		// All inputs come from the launching intent; mProductinfo is later read without a null
		// check in showBg and configDev.
		mVirtualMac = getIntent().getStringExtra("INTENT_ID");
		mSerialNo = getIntent().getStringExtra("com.videogo.EXTRA_DEVICE_ID");
		mSerialVerifyCode = getIntent().getStringExtra("com.videogo.EXTRA_DEVICE_CODE");
		mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
		mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
		// Maps each SSID to the last password submitted for it; it is written by
		// saveConfigWiFiInfp and read by initWiFiSSIDView.
		mWiFiPreferences = getSharedPreferences("SHARED_PRE_WIFI_FILE",
				Context.MODE_PRIVATE);
		findView();
		setListener();
		init();
		showBg();
	}
	
	private void findView() {
		mSSIDLayout = (LinearLayout) findViewById(R.id.ssid_view_wrapper);
		mDevIconView = (ImageView) findViewById(R.id.dev_icon_view);
		mSSIDView = (TextView) findViewById(R.id.ssid_view);
		mPasswordView = (EditText) findViewById(R.id.password_view);
		mSubmitButton = (Button) findViewById(R.id.btn_submit);
	}
	
	private void setListener() {
		mSSIDView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// Grey icon for an empty SSID, yellow once text is present; the password field
				// below follows the same pattern.
				if (s.length() == 0) {
					mSSIDView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_gray, 0, 0, 0);
				} else {
					mSSIDView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_yellow, 0, 0, 0);
				}
			}
		});
		
		mPasswordView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if (s.length() == 0) {
					mPasswordView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_password, 0, 0, 0);
				} else {
					mPasswordView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_password_yellow, 0, 0, 0);
				}
			}
		});
		
		mSubmitButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				String SSID = mSSIDView.getText().toString();
				String password = mPasswordView.getText().toString();
				configDev(SSID, password);
			}
		});
		
		mSSIDLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				
				// Opens the system Wi-Fi settings; onResume re-reads the connected SSID when the
				// user returns.
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}
		});
	}
	
	private void configDev(String SSID, String password) {
		// The label checks come before the SSID check, so the failure and success taps work even
		// when the SSID field is empty. Request code 5 returns to onActivityResult, which on
		// RESULT_OK resets the label and tears down configuration.
		if (mSubmitButton.getText().toString().equals(getString(R.string.str_devices_no_device))) {
			Intent intent = new Intent();
			intent.putExtra("INTENT_ACTION", DeviceAPConfigActivity.class.getName());
			intent.putExtra("INTENT_URL",
					BLCommonUtils.dnaKitIconToWebViewUrl(mProductinfo.getCfgfailedurl()));
			intent.putExtra("INTENT_TITLE", mProductinfo.getName());
			intent.setClass(this, BaseCordovaActivity.class);
			startActivityForResult(intent, 5);
			
		} else if (mSubmitButton.getText().toString().equals(
				getString(R.string.str_devices_configuration_suscess_enter))) {
			if (TextUtils.isEmpty(mSerialVerifyCode)) {
				showVerifyCodeEditDialog();
			} else {
				addDev();
			}
		} else if (TextUtils.isEmpty(SSID) || mInConfigDevice) {
			if (mInConfigDevice) {
				exitDeviceConfig();
				mSubmitButton.setText(R.string.str_start_devices_pairing);
			}
		} else {
			// intoDeviceConfig runs before the probe, so mInConfigDevice is already true when the
			// probe result reaches the handler.
			if (BLCommonUtils.isWifiConnect(this)) {
				intoDeviceConfig(SSID, password);
				queryDeviceInfo();
			} else {
				BLCommonUtils.toastShow(this, R.string.str_common_not_wifi_network);
			}
		
		}
	}
	
	private void showVerifyCodeEditDialog() {
		BLAlert.showEditDilog(this, getString(R.string.verify_code_title), null, null, null,
				getString(R.string.str_common_sure), getString(R.string.str_common_cancel),
				new BLAlert.BLEditDialogOnClickListener() {
			
			@Override
			public void onClink(String dilogStr) {
				// An empty entry or a cancel leaves the stored code unchanged and adds nothing.
				if (!TextUtils.isEmpty(dilogStr)) {
					mSerialVerifyCode = dilogStr.trim();
					addDev();
				}
			}
			
			@Override
			public void onClinkCacel(String dilogStr) {
			}
		});
	}
	
	private void addDev() {
		// The task runs on the shared application executor. The progress dialog created in
		// onPreExecute is dismissed first thing in onPostExecute, before the result code is
		// examined.
		new AddEzvizDevTask(this, new AddEzvizDevTask.TaskLisener() {
			BLProgressDialog	progressDialog;
			
			@Override
			public void onPreExecute() {
				progressDialog = BLProgressDialog.createDialog(EzvizDevConfigActivity.this, null);
				progressDialog.show();
			}
			
			@Override
			public void onPostExecute(BLDNADevice dev, int result) {
				progressDialog.dismiss();
				// These result codes show the prompt that the camera must be unbound; the dialog
				// is given no callback, so the screen stays open.
				if (result == 105001 || result == 120022 || result == 120024 || result == 120013) {
					CameraAccessTokenHelper.getInstance().showCameraNeedUnbind(EzvizDevConfigActivity.this, null);
				} else if (result == 120010 || result == 20010) {
					// These codes ask for the verify code again, and the answer re-runs addDev, so
					// the user can retry until the task accepts it or they cancel.
					showVerifyCodeEditDialog();
				} else if (result == 20019) {
					// This code shows the family-unbind prompt, and its button closes this screen.
					CameraAccessTokenHelper.getInstance().showCameraNeedUnbindFromFamily(
							EzvizDevConfigActivity.this, new BLStyleDialog.OnBLDialogBtnListener() {
						
						@Override
						public void onClick(Button btn) {
							finish();
						}
					});
				} else if (result == 20022 || result == 20024 || result == 20013) {
					CameraAccessTokenHelper.getInstance().showCameraNeedUnbind(EzvizDevConfigActivity.this, null);
				} else {
					// Only 200 with a non-null device moves on, handing the device, room and
					// product to AddModuleCommActivity. Any other code shows nothing further.
					if (result == 200) {
						if (dev != null) {
							Intent intent = new Intent();
							intent.putExtra("INTENT_DEVICE", dev);
							intent.putExtra("INTENT_ROOM", mRoomInfo);
							intent.putExtra("INTENT_MODEL", mProductinfo);
							intent.setClass(EzvizDevConfigActivity.this, AddModuleCommActivity.class);
							startActivity(intent);
						}
					}
				}
			}
		}, mVirtualMac, mSerialNo, mSerialVerifyCode).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}
	
	private void queryDeviceInfo() {
		// probeDeviceInfo is a blocking SDK call, so it runs off the main thread. Success stores
		// the probe info and posts MSG_QUERY_CAMERA_SUCCESS; a BaseException posts
		// MSG_QUERY_CAMERA_FAIL with its error code.
		Thread welTread = new Thread() {
			@Override
			public void run() {
				try {
					mEZProbeDeviceInfo = mEZOpenSDK.probeDeviceInfo(mSerialNo);
					
					sendMessage(MSG_QUERY_CAMERA_SUCCESS);
					LogUtil.infoLog(TAG, "getCameraInfo success");
					
				} catch (BaseException e) {
					sendMessage(MSG_QUERY_CAMERA_FAIL, e.getErrorCode());
					LogUtil.infoLog(TAG, "probeDeviceInfo fail :" + e.getErrorCode()+e.getMessage());
					e.printStackTrace();
				}
			}
		};
		welTread.start();
	}
	
	private void sendMessage(int what) {
		if (defiveFindHandler != null) {
			// Message.obtain takes a message from the framework pool rather than allocating one.
			Message msg = Message.obtain();
			msg.what = what;
			defiveFindHandler.sendMessage(msg);
		} else {
			LogUtil.errorLog(TAG, "sendMessage-> mMsgHandler object is null");
		}
	}
	
	private void sendMessage(int what, int arg1) {
		
		if (defiveFindHandler != null) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;
			defiveFindHandler.sendMessage(msg);
		} else {
			LogUtil.errorLog(TAG, "sendMessage-> mMsgHandler object is null");
		}
	}

	/*
	 * EzOpen sdk start config wifi
	 */
	private void startConfig(final String ssid,final String password) {
		
		// The timer is armed before the SDK thread starts, so the timeout path still runs if
		// startConfigWifi throws and the exception is only logged.
		startOvertimeTimer(OVERTIME_CONNECT_WIFI_REGIST, new Runnable() {
			@Override
			public void run() {
				isOverTime = true;
				queryDeviceInfo();
			}
		});
		Thread welTread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Stops any earlier configuration session before starting a new one for the
					// same serial.
					mEZOpenSDK.stopConfigWiFi();
					mEZOpenSDK.startConfigWifi(EzvizDevConfigActivity.this ,mSerialNo, ssid, password, new EZOpenSDKListener.EZStartConfigWifiCallback() {
						@Override
						public void onStartConfigWifiCallback(String deviceSerial, EZConstants.EZWifiConfigStatus status) {
							BLLog.i(TAG,"onStartConfigWifiCallback status" + status);
				            // Only the platform-registered status is forwarded, as message 0
				            // carrying the reported serial; every other status is only logged.
				            if(status == EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED){
				            	DeviceInfo deviceInfo = new DeviceInfo();
								deviceInfo.setSerialNo(deviceSerial);
								Message msg = new Message();  
								msg.what = 0;  
								msg.obj = deviceInfo;
								defiveFindHandler.sendMessage(msg);
				            }
						}});
				} catch (Exception e) {
					LogUtil.infoLog(TAG, "startConfig excepiton"+e.toString());
					e.printStackTrace();
				}
			}
		});
		welTread.start();
	}
	
	private void handleQueryCameraSuccess() {
		// The shared success ending: clears the timeout flag, stops configuration and shows the
		// label that routes the next tap to adding the device.
		isOverTime = false;
		stopConfigOnThread();
		exitDeviceConfig();
		mSubmitButton.setText(R.string.str_devices_configuration_suscess_enter);
	}
	
	private void handleQueryCameraFail(int errCode) {
		
		// This error code is handled exactly like a successful probe.
		if (errCode == 120020) {
			handleQueryCameraSuccess();
			return;
		}
		LogUtil.errorLog(TAG, "handleQueryCameraFail-> unkown error, errCode:" + errCode);
		
		// Any other code retries after 5000 ms, but only if configuration is still active then, so
		// a cancel or back during the wait prevents the retry.
		defiveFindHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mInConfigDevice) {
					startConfig(mSSIDView.getText().toString(), mPasswordView.getText().toString());
				}
			}
		}, 5000);
	}
	
	/*
	 * @ duration long 超时时间
	 * 开始超时计时
	 */
	private void startOvertimeTimer(long duration, final Runnable action) {
		// Each call replaces the previous one-shot timer, so only the latest action can fire; the
		// action runs on the UI thread.
		if (overTimeTimer != null) {
			overTimeTimer.cancel();
			overTimeTimer = null;
		}
		overTimeTimer = new Timer();
		overTimeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				LogUtil.debugLog(TAG, "startOvertimeTimer");
				runOnUiThread(action);
			}
		}, duration);
	}
	
	/*
	 * 取消超时计时
	 */
	private void cancelOvertimeTimer() {
		// Leaves the field set; a later startOvertimeTimer cancels it again before replacing it,
		// which Timer allows.
		if (overTimeTimer != null) {
			overTimeTimer.cancel();
		}
	}
	
	private void stopBonjour() {
		long lastTime = System.currentTimeMillis();
		long useTime = System.currentTimeMillis() - lastTime;
		LogUtil.debugLog(TAG, "stopBonjour cost time = " + useTime + "ms");
	}
	
	private synchronized void stopBonjourOnThread() {
		// Runs stopConfigAndBonjour(false) on a new thread and logs how long it took.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				long lastTime = System.currentTimeMillis();
				stopConfigAndBonjour(false);
				long useTime = System.currentTimeMillis() - lastTime;
				BLLog.i(TAG, "stopBonjourOnThread .cost time = " + useTime + "ms");
			}
		}).start();
		BLLog.i(TAG, "stopBonjourOnThread ..................");
	}
	
	private synchronized void stopConfigOnThread() {
		// Same as stopBonjourOnThread but passes true; the success paths call it before
		// exitDeviceConfig.
		new Thread(new Runnable() {
			@Override
			public void run() {
				long lastTime = System.currentTimeMillis();
				stopConfigAndBonjour(true);
				long useTime = System.currentTimeMillis() - lastTime;
				BLLog.i(TAG, "stopConfigOnThread .cost time = " + useTime + "ms");
			}
		}).start();
	}
	
	private synchronized void stopConfigAndBonjour(boolean isConfig) {
	}
	
	private void init() {
		
		// Both branches keep the keyboard hidden on entry; API 19 and later pan the window, while
		// older versions resize it.
		if (Build.VERSION.SDK_INT >= 19) {

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		if (mProductinfo != null) {
			setTitle(getString(R.string.str_devices_configure_device,mProductinfo.getName())) ;
		}
		
		// Registered here once and unregistered in unregisterReceiver from onDestroy.
		mEzvizReceiver = new EzvizBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.videogo.action.ADD_DEVICE_SUCCESS_ACTION");
		filter.addAction("com.videogo.action.OAUTH_SUCCESS_ACTION");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("com.videogo.androidpn.NOTIFICATION_RECEIVED_ACTION");
		registerReceiver(mEzvizReceiver, filter);
	}
	
	private void saveConfigWiFiInfp(String SSID, String password) {
		SharedPreferences.Editor editor = mWiFiPreferences.edit();
		// The SSID is the key; commit writes synchronously before returning.
		editor.putString(SSID, password);
		editor.commit();
	}
	
	private String getGateWay() {
		
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		
		// Turns the DHCP gateway, which is held as an int, into dotted text with
		// Formatter.formatIpAddress.
		int ipAddress = wifiManager.getDhcpInfo().gateway;
		
		return Formatter.formatIpAddress(ipAddress);
	}
	
	private void startScanNewDeviceTimer() {
		
		// Created only when none exists, and it fires immediately and then every 500 ms. The label
		// changes only while mInConfigDevice is true, and cancelScanNewDeviceTimer clears the
		// field so the next start creates a fresh timer.
		if (mRefrehConfigTextTimer == null) {
			mRefrehConfigTextTimer = new Timer();
			mRefrehConfigTextTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (mInConfigDevice) {
								refreshConfigText();
							}
						}
					});
				}
			}, 0, 500);
		}
	}
	
	private void cancelScanNewDeviceTimer() {
		
		if (mRefrehConfigTextTimer != null) {
			mRefrehConfigTextTimer.cancel();
			mRefrehConfigTextTimer = null;
		}
	}
	
	private void refreshConfigText() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSubmitButton.setText(R.string.str_devices_configuring);
				// Example: mCount 0, 1, 2 appends ".  ", ".. ", "..." (all three characters wide,
				// so the text keeps its width), then mCount wraps back to 0.
				switch (mCount) {
					case 0:
						mSubmitButton.append(".  ");
						break;
					case 1:
						mSubmitButton.append(".. ");
						break;
					case 2:
						mSubmitButton.append("...");
						break;
					
				}
				mCount++;
				if (mCount > 2) {
					mCount = 0;
				}
			}
		});
	}
	
	private void intoDeviceConfig(String SSID, String password) {
		
		// Swipe-back is disabled so the screen is left through back(), which runs exitDeviceConfig
		// first; the credentials are saved on every start.
		this.setSwipeBackEnable(false);
		mConfigSuccDevList.clear();
		saveConfigWiFiInfp(SSID, password);
		mSSIDView.setEnabled(false);
		mPasswordView.setEnabled(false);
		mInConfigDevice = true;
		mSubmitButton.setText(R.string.str_devices_configuring);
		startScanNewDeviceTimer();
	}
	
	private void exitDeviceConfig() {
		// Called from the success, no-device, cancel, back and result paths. The timers are
		// null-checked, so a repeated call only repeats the SDK stop and the flag reset.
		mEZOpenSDK.stopConfigWiFi();
		this.setSwipeBackEnable(true);
		mInConfigDevice = false;
		mSSIDView.setEnabled(true);
		mPasswordView.setEnabled(true);
		cancelScanNewDeviceTimer();
		cancelOvertimeTimer();
		stopConfigAndBonjour(false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			mSubmitButton.setText(R.string.str_start_devices_pairing);
			exitDeviceConfig();
		}
	}
	
	@Override
	protected void back() {
		exitDeviceConfig();
		super.back();
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Unregisters both receivers and the overtime timer; the label timer is cancelled only in
		// exitDeviceConfig.
		unregisterReceiver();
		cancelOvertimeTimer();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		// The null check in registerBroadcastReceiver keeps repeated resumes from registering a
		// second receiver; the SSID is re-read on every resume while on Wi-Fi.
		registerBroadcastReceiver();
		if (BLCommonUtils.isWifiConnect(this)) {
			initWiFiSSIDView();
		}
	}
	
	public void initWiFiSSIDView() {			
		String ssid = "";
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo;
		try {
			wifiInfo = wifiManager.getConnectionInfo();
			String replaceInfo = "" + wifiInfo.toString();
			String SSID = "" + wifiInfo.getSSID().toString();
			// If the raw SSID appears in the connection info text it is kept as is, otherwise one
			// pair of surrounding quotes is removed, as in a quoted "Home" becoming Home. Any
			// exception leaves ssid empty, so the fields below stay untouched.
			if (replaceInfo.contains(SSID)) {
				ssid = SSID;
			} else if (SSID.startsWith("\"") && SSID.endsWith("\"")) {
				ssid = SSID.substring(1, SSID.length() - 1);
			} else {
				ssid = SSID;
			}
		} catch (Exception e) {
			//failed to get SSID...
		}

		if(BLCommonUtils.isWifiConnect(this)){
			if (!TextUtils.isEmpty(ssid)) {
				mSSIDView.setText(ssid);
				// Prefills the password last saved for this SSID; an SSID never saved gives null,
				// which clears the field.
				mPasswordView.setText(mWiFiPreferences.getString(ssid, null));
			}
		}
	}

	private void showBg(){
		if(mProductinfo.getConfigpic() != null){
			BLImageLoaderUtils.getInstence(this).displayImage(BLCommonUtils.dnaKitIconUrl(mProductinfo.getConfigpic()), mDevIconView, null);
		}
	}

	public void registerBroadcastReceiver() {
		if (mWifiBroadcastReceiver == null) {
			mWifiBroadcastReceiver = new WifiBroadcastReceiver();
			// This action string is the value of ConnectivityManager.CONNECTIVITY_ACTION.
			IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			registerReceiver(mWifiBroadcastReceiver, filter);
		}
	}
	
	public void unregisterReceiver() {
		if (mWifiBroadcastReceiver != null) {
			unregisterReceiver(mWifiBroadcastReceiver);
			mWifiBroadcastReceiver = null;
		}
		if (mEzvizReceiver != null) {
			unregisterReceiver(mEzvizReceiver);
			mEzvizReceiver = null;
		}
	}
	
	class WifiBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refreshes the SSID and saved password whenever connectivity changes and Wi-Fi is
			// connected.
			if (BLCommonUtils.isWifiConnect(EzvizDevConfigActivity.this)) {
				initWiFiSSIDView();
			}
		}
	}
}
