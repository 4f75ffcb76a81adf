/*
 * Lets the user set, on a dial, a delay after which a smart plug switches on or off, and shows
 * that delay counting down. On creation a background task reads the device's timer list and power
 * state. If the first timer entry holds a future on or off time, it sets the remaining seconds and
 * the action. A one-second Timer then counts down on the UI thread, and dragging the dial stops it
 * and maps dial progress to seconds. Releasing the dial, or confirming the clear dialog, writes
 * the list back with its first entry replaced, and a successful write closes the screen.
 */
package cn.com.broadlink.econtrol.plus.activity.alert;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.data.BLSmartPlugUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPTimerTaskInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.CircleProgressView;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlertShortcutSetDelayActivity extends BaseActivity {

	private BLModuleInfo	mBlModuleInfo;
	private BLDeviceInfo	mDeviceInfo;
	/**
	 * Timer list as read from the device; only its first entry is read or replaced here, and the
	 * rest is written back as it came.
	 */
	private List<BLSPTimerTaskInfo>	mTimerList				= new ArrayList<BLSPTimerTaskInfo>();
	private boolean mTimerLoaded = false;
	private RelativeLayout			mAlertBodyLayout;
	private CircleProgressView		mProgressView;
	private TextView				mDelayTimeView;
	private TextView				mDelayStateView;
	/**
	 * Action the delay performs: 1 switches on, 0 switches off.
	 */
	private int						mSwitchState			= 1;						// 开关状态改变
	/**
	 * Power state reported by the device, 0 until the query returns a value.
	 */
	private int						mCurrentDeviceSwitchState;
	/**
	 * Seconds left in the delay, shown as HH:MM:SS and as dial progress.
	 */
	private int						mDelayTime;
	/**
	 * Non-null only while the countdown runs; stopDelayTimer nulls it, and each tick checks that.
	 */
	private Timer					mDelayTimer;
	private BLProgressDialog		mQueryProgressDialog;
	private BLProgressDialog		mSaveProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_guid_set_delay_layout);

		mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

		findView();
		setListener();
		mDelayTimeView.setText(formatTime(mDelayTime));
		mProgressView.setProgress(0);
		// Without a device nothing is queried, so mTimerLoaded stays false and saveTimer refuses
		// every save.
		if(mDeviceInfo!=null){
			new QueryDeviceTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
		}
	}

	private void findView() {
		mAlertBodyLayout = (RelativeLayout) findViewById(R.id.body_layout);
		mProgressView = (CircleProgressView) findViewById(R.id.time_touch_view);
		mDelayStateView = (TextView) findViewById(R.id.deley_state_view);
		mDelayTimeView = (TextView) findViewById(R.id.deley_timer_view);
	}
	
	/** Saves the delay; until the device's timers are read, a save would overwrite them, so it is refused. */
	private void saveTimer() {
		if (!mTimerLoaded) {
			BLCommonUtils.toastShow(AlertShortcutSetDelayActivity.this, R.string.str_err_network);
			return;
		}
		new SaveTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	private void setListener() {

		mProgressView.setOnTouchCicleListener(new CircleProgressView.OnTouchCicleListener() {
			@Override
			public void onTouchUp(int progress) {
				saveTimer();

			}

			@Override
			public void onTouchDown() {
				BLAlert.showDilog(AlertShortcutSetDelayActivity.this, R.string.str_common_hint, R.string.alter_delay_delete_tip, R.string.str_common_sure, R.string.str_common_cancel, new BLAlert.DialogOnClickListener() {
					@Override
					public void onPositiveClick() {
						// The delay must do the opposite of the device's present power state, so
						// the action flips when it matches; a plug that is on gets an off delay.
						if (mSwitchState == mCurrentDeviceSwitchState) {
							mSwitchState = mCurrentDeviceSwitchState == 1 ? 0 : 1;
							mDelayStateView.setText(getString(R.string.str_appliances_delay)
									+ getString(mSwitchState == 0 ? R.string.str_scene_batch_switch_close : R.string.str_scene_batch_switch_open));
						}
						// Progress 0 is zero seconds, which SaveTimerTask writes as an entry with
						// both times disabled, clearing the delay.
						mDelayTime = progressToTime(0);
						mDelayTimeView.setText(formatTime(mDelayTime));
						saveTimer();
					}

					@Override
					public void onNegativeClick() {
					}
				});
			}

			@Override
			public void onTouchMove(int progress) {
				// Stopping the countdown keeps ticks from overwriting the value being dragged;
				// none of the dial callbacks restarts it.
				stopDelayTimer();
				// Progress 102 maps to (102-60)*30*60+10800 = 86400 seconds, so a drag sets at
				// most 24 hours.
				if (progress <= 102) {
					if (mSwitchState == mCurrentDeviceSwitchState) {
						mSwitchState = mCurrentDeviceSwitchState == 1 ? 0 : 1;
						mDelayStateView.setText(getString(R.string.str_appliances_delay)
								+ getString(mSwitchState == 0 ? R.string.str_scene_batch_switch_close : R.string.str_scene_batch_switch_open));
					}
					mDelayTime = progressToTime(progress);
					mDelayTimeView.setText(formatTime(mDelayTime));
				}
			}
		});

		mProgressView.setOutCircleListener(new CircleProgressView.OutCircleListener() {
			@Override
			public void down() {
				finish();
			}
		});

	}
	
	class QueryDeviceTimerTask extends AsyncTask<Void, Void, BLStdControlResult>{
		
		/**
		 * Stays -1 unless the first entry holds a future time, so a missing or past timer leaves
		 * mDelayTime as it was.
		 */
		int queryDelayTime = -1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mQueryProgressDialog=BLProgressDialog.createDialog(AlertShortcutSetDelayActivity.this, null);
			mQueryProgressDialog.show();
		}
		
		@Override
		protected BLStdControlResult doInBackground(Void... params) {
			BLStdControlResult timerTaskStr = BLSmartPlugUtils.getTimeTask(mDeviceInfo);
			if(timerTaskStr!=null && timerTaskStr.succeed()){
				mTimerList.clear();
				mTimerList.addAll(BLDevCtrDataUtils.timerTaskParse(timerTaskStr.getData()));
				mTimerLoaded = true;
				
				if (mTimerList.size() >=1) {
					long tmpTime=0;
					// The string "null" marks an unset time. The on time is checked first, so when
					// both are set the action becomes switch on.
					if(mTimerList.get(0).getOntime()!=null && !mTimerList.get(0).getOntime().equals("null")){
						// Subtracting the device's time difference turns the device clock time
						// into local epoch millis; SaveTimerTask adds it back when writing.
						tmpTime=BLDateUtils.dateToMillis("yyyyMMdd-HHmmss", mTimerList.get(0).getOntime())-mDeviceInfo.getTimeDiff();
						mSwitchState = 1;
					}else if(mTimerList.get(0).getOfftime()!=null && !mTimerList.get(0).getOfftime().equals("null")){
						tmpTime=BLDateUtils.dateToMillis("yyyyMMdd-HHmmss", mTimerList.get(0).getOfftime())-mDeviceInfo.getTimeDiff();
						mSwitchState = 0;
					}
					if(tmpTime!=0){
						if((tmpTime-System.currentTimeMillis())>0){
							// Whole seconds, truncated: a time 90500 ms ahead gives 90.
							queryDelayTime=(int)((tmpTime-System.currentTimeMillis())/1000);
						}
						
					}
				}
				// A null result keeps the previous power state.
				Integer tmpPwr = BLSmartPlugUtils.getPwrInfo(mDeviceInfo.getDid());
				if(tmpPwr!=null){
					mCurrentDeviceSwitchState = tmpPwr;
				}
			}
			
			return timerTaskStr;
		}
		
		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			// Dismissed before the finishing check, unlike in SaveTimerTask.
			mQueryProgressDialog.dismiss();
			if(isFinishing()){
				return;
			}
			if (queryDelayTime >= 0) {
				mDelayTime = queryDelayTime;
			}
			// Errors are only toasted; initView still runs so the label, time and dial show the
			// current values.
			if (result == null) {
				BLCommonUtils.toastShow(AlertShortcutSetDelayActivity.this, R.string.str_err_network);
			} else {
				if (!result.succeed()) {
					BLCommonUtils.toastShow(AlertShortcutSetDelayActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetDelayActivity.this, result.getStatus()));
				}
			}
			initView();
		}
	}


	/**
	 * Redraws the label, time and dial from mDelayTime; it is called after the query and on each
	 * tick. A negative value, reached when a tick counts past zero, is reset to 0, and the label
	 * then names the opposite of the device's power state instead of mSwitchState.
	 */
	private void initView() {
		if (mDelayTime >= 0) {
			startDelayTimer();
			mDelayStateView.setText(getString(R.string.str_appliances_delay)
					+ getString(mSwitchState == 0 ? R.string.str_scene_batch_switch_close : R.string.str_scene_batch_switch_open));
		} else {
			mDelayStateView.setText(getString(R.string.str_appliances_delay)
					+ getString(mCurrentDeviceSwitchState != 0 ? R.string.str_scene_batch_switch_close : R.string.str_scene_batch_switch_open));
			mDelayTime = 0;
		}
		mDelayTimeView.setText(formatTime(mDelayTime));
		mProgressView.setProgress(timeToProgress(mDelayTime));
	}

	/**
	 * Hours are not wrapped at 24; 3725 seconds gives 01:02:05.
	 */
	private String formatTime(int totalSecond) {
		int hour = totalSecond / 3600;
		int minute = totalSecond / 60 % 60;
		int second = totalSecond % 60;
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * Piecewise dial scale: one step per minute up to 30 minutes, per 5 minutes up to 3 hours, per
	 * 30 minutes beyond. For 3600 s that is (3600-1800)/5/60+30 = 36, and integer division rounds
	 * down to the step below.
	 */
	private int timeToProgress(int time) {
		if (time <= 1800) {
			return time / 60;
		} else if (time <= 3600 * 3) {
			return (time - 1800) / 5 / 60 + 30;
		} else {
			return (time - 3600 * 3) / 30 / 60 + 60;
		}
	}

	/**
	 * Inverse of timeToProgress at step boundaries: progress 36 gives 6*300+1800 = 3600 s.
	 */
	private int progressToTime(int progress) {
		if (progress <= 30) {
			return progress * 60;
		} else if (progress <= 60) {
			return (progress - 30) * 5 * 60 + 1800;
		} else {
			return (progress - 60) * 30 * 60 + 3600 * 3;
		}
	}
	
	private void startDelayTimer() {
		// The null check keeps a single timer across repeated calls from initView and onResume.
		if(mDelayTimer == null){
			mDelayTimer = new Timer();
			// First tick at once, then every second; the work is posted to the UI thread because
			// it changes views.
			mDelayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A tick queued before the dial was touched must not restart the
							// countdown.
							if (mDelayTimer == null) {
								return;
							}
							if (mDelayTime >= 0) {
								mDelayTime--;
								initView();
							} else {
								stopDelayTimer();
							}
						}
					});
				}
			}, 0, 1000);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown and closes any dialog the tasks left open, including the save dialog
		// that is not dismissed once the activity is finishing.
		stopDelayTimer();
		if(mQueryProgressDialog!=null && mQueryProgressDialog.isShowing()){
			mQueryProgressDialog.dismiss();
		}
		if(mSaveProgressDialog!=null && mSaveProgressDialog.isShowing()){
			mSaveProgressDialog.dismiss();
		}
	}
	
	private void stopDelayTimer() {
		if(mDelayTimer!=null){
			mDelayTimer.cancel();
			mDelayTimer = null;
		}
	}

	/**
	 * Time of the last pause; onResume takes the seconds spent away off the countdown.
	 */
	long	mOnPause	= System.currentTimeMillis();

	@Override
	protected void onPause() {
		super.onPause();
		mOnPause = System.currentTimeMillis();
		stopDelayTimer();
	}
	@Override
	protected void onResume() {
		super.onResume();

		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = BLSettings.P_HEIGHT; // 高度设置为屏幕的
		params.width = BLSettings.P_WIDTH; // 宽度设置为屏幕
		getWindow().setAttributes(params);

		// On the first resume mOnPause is the screen's creation time, so a delay the query has
		// already read is kept.
		int during = (int) ((System.currentTimeMillis() - mOnPause) / 1000);
		mDelayTime = mDelayTime - during;
		// Clamped so a delay that ran out while paused shows 00:00:00.
		if (mDelayTime < 0) {
			mDelayTime = 0;
		}
		startDelayTimer();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that inRangeOfView places outside the body layout calls back().
		if (!inRangeOfView(mAlertBodyLayout, event)) {
			back();
		}
		return super.onTouchEvent(event);
	}

	class  SaveTimerTask extends AsyncTask<Void, Void, BLBaseResult>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mSaveProgressDialog=BLProgressDialog.createDialog(AlertShortcutSetDelayActivity.this, null);
			mSaveProgressDialog.show();
		}
		
		@Override
		protected BLBaseResult doInBackground(Void... params) {
			// Works on a copy so the shared mTimerList stays as read.
			List<BLSPTimerTaskInfo> tmpTimerList = new ArrayList<BLSPTimerTaskInfo>();
			tmpTimerList.addAll(mTimerList);
			BLSPTimerTaskInfo devTask = new BLSPTimerTaskInfo();
			// Target moment shifted by the device's time difference, the inverse of the
			// subtraction in QueryDeviceTimerTask.
			long time = System.currentTimeMillis() + mDelayTime * 1000 + mDeviceInfo.getTimeDiff();// 本地时间
			String formatLong = BLDateUtils.getStringByFormat(time, "yyyyMMdd-HHmmss");
			// Only the action chosen by mSwitchState is enabled and the other time is written as
			// "null"; a zero delay disables both.
			if (mDelayTime > 0) {
				devTask.setOffenable(mSwitchState == 0);
				devTask.setOfftime(mSwitchState == 0 ? formatLong : "null");
				devTask.setOnenable(mSwitchState == 1);
				devTask.setOntime(mSwitchState == 1 ? formatLong : "null");;
			} else {
				devTask.setOffenable(false);
				devTask.setOnenable(false);
				devTask.setOfftime("null");
				devTask.setOntime("null");
			}
			// Replaces the first entry, or adds one to an empty list, so other entries keep their
			// place.
			if (tmpTimerList.size() >= 1) {
				tmpTimerList.set(0, devTask);
			} else {
				tmpTimerList.add(devTask);
			}
			
			return BLSmartPlugUtils.setTimeTask(mDeviceInfo, tmpTimerList);
		}
		
		@Override
		protected void onPostExecute(BLBaseResult result) {
			super.onPostExecute(result);
			// The dialog is not dismissed here once the activity is finishing; onDestroy dismisses
			// it then. On success the screen closes; on failure it stays open so the user can retry.
			if(isFinishing()){
				return;
			}
			mSaveProgressDialog.dismiss();
			if (result == null) {
				BLCommonUtils.toastShow(AlertShortcutSetDelayActivity.this, R.string.str_err_network);
			} else {
				if (!result.succeed()) {
					BLCommonUtils.toastShow(AlertShortcutSetDelayActivity.this, BLNetworkErrorMsgUtils.codeMessage(AlertShortcutSetDelayActivity.this, result.getStatus()));
					return;
				}
				finish();
			}
		}
		
	}

}
