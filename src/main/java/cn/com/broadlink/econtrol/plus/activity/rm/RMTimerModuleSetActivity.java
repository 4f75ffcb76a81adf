/*
 * Creates or edits a repeating timer task for an infrared remote module and sends it to the
 * device. onCreate reads the room, the module and an optional existing task from the intent, and
 * init fills the 24-hour picker, repeat days and action from that task. Repeat days come back from
 * RMTimerRepeatSetActivity (request 5) and air-conditioner actions from RMTimerModuleAcSetActivity
 * (request 6). Other module types open a control screen tagged with this class name, and
 * onNewIntent takes the key, name and code list it sends back. Saving converts the local time to
 * device time and sends a period-task set command, deleting the old task first when editing.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLRmSetPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RMTimerModuleSetActivity extends TitleActivity {

	private TimePicker mTPTime;
	private LinearLayout mLLRepeat;
	private LinearLayout mLLAction;
	private TextView mTVRepeat;
	private TextView mTVAction;
	private Button mBtnDelete;
	private Button mBtnSave;

	private BLRoomInfo mRoomInfo;
	private BLModuleInfo mModuleInfo;
	private BLDeviceInfo mDeviceInfo;
	private BLRmPeriodTaskInfo mPeriodTaskInfo;
	/**
	 * Repeat days handed to the repeat screen and copied onto the saved task. It starts empty and
	 * is replaced by the existing task's list or the repeat screen's result.
	 */
	private ArrayList<Integer> mWeeks = new ArrayList<Integer>();
	/**
	 * Set before a save starts and cleared in onPostExecute, so repeated taps start only one
	 * SaveTimeTaskTask at a time.
	 */
	private boolean mIsSaving;
	/**
	 * Set only in SaveTimeTaskTask and never cleared, so it stays true for the rest of this
	 * activity's life once the old task is gone.
	 */
	private boolean mOldTaskDeleted;
	
	/**
	 * Key part of the task name. For top-box channel modules each character is looked up as a
	 * separate button.
	 */
	private String mBtnKeyStr;
	/**
	 * Action label. For air conditioners it holds the whole dotted state string that timeName
	 * parses and that is saved as the task name.
	 */
	private String mBtnNameStr;
	/**
	 * Codes sent with the task. Save shows the empty-action alert while this is null or empty.
	 */
	private ArrayList<BLRmButtonCodeInfo> mCodeList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_timer_module_set_layout);
		setBackWhiteVisible();
		mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		mPeriodTaskInfo = (BLRmPeriodTaskInfo) getIntent().getSerializableExtra("INTENT_OBJECT");
		// The device's time difference is used both to show the stored time and to convert the
		// picked time on save.
		mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mModuleInfo.getDid());
		findView();
		setListener();
		// init must run before the two view setters, because it fills mWeeks and mBtnNameStr from
		// an existing task.
		init();
		this.initRepeatView();
		this.initActionView();
	}


	private void findView() {
		mTPTime = (TimePicker) findViewById(R.id.tp_time);
		mLLRepeat = (LinearLayout) findViewById(R.id.ll_repeat);
		mTVRepeat = (TextView) findViewById(R.id.tv_repeat);
		mLLAction = (LinearLayout) findViewById(R.id.ll_action);
		mTVAction = (TextView) findViewById(R.id.tv_action);
		mBtnDelete = (Button) findViewById(R.id.btn_delete);
		mBtnSave = (Button) findViewById(R.id.btn_save);
	}

	private void setListener() {
		mLLRepeat.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RMTimerModuleSetActivity.this, RMTimerRepeatSetActivity.class);
				intent.putIntegerArrayListExtra("INTENT_ARRAY", mWeeks);
				startActivityForResult(intent, 5);
			}
		});

		mLLAction.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				chooseRmCode();
			}
		});

		mBtnDelete.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// The delete button is made visible only by init when an existing task was passed,
				// so mPeriodTaskInfo is set whenever this runs.
				BLAlert.showDilog(RMTimerModuleSetActivity.this, null, getString(R.string.str_rm_timer_add_delete_hint), getString(R.string.str_common_delete), getString(R.string.str_common_cancel),
						new BLDialogOnClickListener() {
							@Override
							public void onPositiveClick() {
								super.onPositiveClick();
								new DeleteTimeTask().execute();
							}
						}
					);
			}
		});

		mBtnSave.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				if (mCodeList == null || mCodeList.isEmpty()) {
					BLAlert.showDilog(RMTimerModuleSetActivity.this, null, getString(R.string.str_rm_timer_add_operation_empty_hint), getString(R.string.str_common_sure), null,
							new BLDialogOnClickListener() {});
				} else {
					// Hour and minute are passed as task parameters, so the background thread
					// doesn't read the picker.
					if (!mIsSaving) {
						mIsSaving = true;
						new SaveTimeTaskTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mTPTime.getCurrentHour(), mTPTime.getCurrentMinute());
					}
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces key, name and code list together. onActivityResult for request 6 sets only name
		// and codes.
		mBtnKeyStr = intent.getStringExtra("INTENT_ACTION");
		mBtnNameStr = intent.getStringExtra("INTENT_NAME");
		mCodeList = (ArrayList<BLRmButtonCodeInfo>) intent.getSerializableExtra("INTENT_ARRAY");
		this.initActionView();
		this.setBtnSaveEnable();
	}
	
	private void chooseRmCode() {
		// Type 10 is the air conditioner, which has its own setting screen
		if (mModuleInfo.getType() == BLModuleType.RM_AC) {
			Intent intent = new Intent(this, RMTimerModuleAcSetActivity.class);
			intent.putExtra("INTENT_MODEL", mModuleInfo);
			intent.putExtra("INTENT_OBJECT", mPeriodTaskInfo);
			startActivityForResult(intent, 6);
		} else {
			// INTENT_ACTION carries this class name for the control screen. Module types not
			// listed below return without opening anything.
			Intent intent = new Intent();
			intent.putExtra("INTENT_ACTION", RMTimerModuleSetActivity.class.getName());
			intent.putExtra("INTENT_MODEL", mModuleInfo);
			intent.putExtra("INTENT_ROOM", mRoomInfo);
			intent.putExtra("INTENT_DEVICE", mDeviceInfo);
			if (mModuleInfo.getType() == BLModuleType.RM_TV || mModuleInfo.getType() == BLModuleType.RM_NEW_TV) {
				intent.setClass(this, RMTvActivity.class);
			} else if (mModuleInfo.getType() == BLModuleType.RM_TOPBOX || mModuleInfo.getType() == BLModuleType.RM_NEW_STB) {
				intent.setClass(this, RMStbActivity.class);
			} else if (mModuleInfo.getType() == BLModuleType.RM_TOPBOX_CHANNEL) {
				intent.setClass(this, RMStbChannelActivity.class);
			} else if (mModuleInfo.getType() == BLModuleType.RM_CURTAIN || mModuleInfo.getType() == BLModuleType.RM_CURTAIN_RADIO) {
				intent.setClass(this, RMCurtainActivity.class);
			} else if (mModuleInfo.getType() == BLModuleType.RM_LAMP || mModuleInfo.getType() == BLModuleType.RM_LAMP_RADIO) {
				intent.setClass(this, RMLampActivity.class);
			} else if (mModuleInfo.getType() == BLModuleType.RM_TC_1 || mModuleInfo.getType() == BLModuleType.RM_TC_2 || mModuleInfo.getType() == BLModuleType.RM_TC_3) {
				intent.setClass(this, RMTcSwitchActivity.class);
			} else if (mModuleInfo.getType() == BLModuleType.RM_COMMON) {
				intent.setClass(this, RmCustomActivity.class);
			} else if (mModuleInfo.getType() == BLModuleType.RM_CUSTOM_AC) {
				intent.setClass(this, RMCustomAcActivity.class);
			} else if (mModuleInfo.getType() == BLModuleType.RM_CUSTONM_PANEL_TYPE) {
				intent.setClass(this, RmCustomPanelActivity.class);
			} else {
				return;
			}
			this.startActivity(intent);
		}
	}

	private void init() {
		this.setTitle(R.string.str_rm_timer_add_title);
		mTPTime.setIs24HourView(true);
		try {
			if (mPeriodTaskInfo != null) {
				// The task time is stored in device time; shift it back to local time
				Date date1 = BLDateUtils.strToDate(BLDateUtils.toTime(mPeriodTaskInfo.getHour(), mPeriodTaskInfo.getMin()), "HH:mm");
				// Device time back to local time, the reverse of the addition on save. With a
				// stored 08:00 and a difference worth one hour, the picker shows 07:00.
				long millis = BLDateUtils.dateToMillis(date1.getHours(), date1.getMinutes(), date1.getSeconds()) - mDeviceInfo.getTimeDiff();
				Date date = new Date(millis);
				mTPTime.setCurrentHour(date.getHours());
				mTPTime.setCurrentMinute(date.getMinutes());
				mWeeks = mPeriodTaskInfo.getRepeat();
				if (mModuleInfo.getType() == BLModuleType.RM_AC) {
					mBtnNameStr = mPeriodTaskInfo.getName();
					ModuleRelationInfo relationInfo = new ModuleRelationInfoDao(getHelper()).queryForId(mModuleInfo.getModuleId());
					// The code file is named by the MD5 of the relation's code URL, and the IR
					// code is rebuilt from the state stored in the task name.
					this.initAcCodeList(BLStorageUtils.CONCODE_PATH + File.separator + BLEncryptUtils.MD5String(relationInfo.getCodeUrl()), mPeriodTaskInfo);
				} else {
					// Non-AC names have the form moduleId.name.key, as built on save. For
					// "12.Power.3" the label is "Power" and the key is "3". A name with only two
					// parts gets no key and no codes.
					String[] nameInfo = mPeriodTaskInfo.getName().split("\\.");
					if (nameInfo.length >= 2) {
						mBtnNameStr = nameInfo[1];
						if (nameInfo.length >= 3) {
							mBtnKeyStr = nameInfo[2];
							this.initCodeList();
						}
					}
				}
				mBtnDelete.setVisibility(View.VISIBLE);
				this.setBtnSaveEnable();
			} else {
				mTPTime.setCurrentHour(BLDateUtils.getCurrrentHour());
				mTPTime.setCurrentMinute(BLDateUtils.getCurrrentMin());
			}
		} catch (Exception e) {}
	}
	
	private void initCodeList() {
		if (!TextUtils.isEmpty(mBtnKeyStr)) {
			// Channel keys are looked up character by character under the relation id. Other keys
			// take one query by module id.
			if (mModuleInfo.getType() == BLModuleType.RM_TOPBOX_CHANNEL) {
				mCodeList = (ArrayList<BLRmButtonCodeInfo>) this.queryChannelCodeList(mBtnKeyStr);
			} else {
				try {
					BLRmButtonInfoDao  rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
					mCodeList = (ArrayList<BLRmButtonCodeInfo>) rmButtonInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), mBtnKeyStr);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void initAcCodeList(String local_code, BLRmPeriodTaskInfo periodTaskInfo) {
		// Parts 1 to 4 of the dotted name are status, temperature, mode and wind speed. Part 0 is
		// not read.
		String[] temp = periodTaskInfo.getName().split("\\.");
		BLIrdaConState state = new BLIrdaConState();
		state.status = Integer.parseInt(temp[1]);
		state.temperature = Integer.parseInt(temp[2]);
		state.mode = Integer.parseInt(temp[3]);
		state.wind_speed = Integer.parseInt(temp[4]);
		state.hour = BLDateUtils.getCurrrentHour();
		state.minute = BLDateUtils.getCurrrentMin();
		File file = new File(local_code);
		// If the code file is absent, no code is built and mCodeList stays as it was.
		if (file.exists()) {
			BLIrdaConLib irdaConLib = new BLIrdaConLib();
			byte [] sendCode= irdaConLib.irda_low_data_output(local_code, 0, 38, state);
			BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
			// The generated bytes become one hex-string code, the only entry of a new list.
			codeInfo.setCode(BLCommonUtils.bytesToHexString(sendCode));
			mCodeList = new ArrayList<BLRmButtonCodeInfo>();
			mCodeList.add(codeInfo);
		}
	}
	
	private List<BLRmButtonCodeInfo> queryChannelCodeList(String btnKtvKeyStr) {
		List<BLRmButtonCodeInfo> codeInfos = new ArrayList<BLRmButtonCodeInfo>();
		if (!TextUtils.isEmpty(btnKtvKeyStr)) {
			try {
				ModuleRelationInfo relationInfo = new ModuleRelationInfoDao(getHelper()).queryForId(mModuleInfo.getModuleId());
				// For the key "105" this queries "1", "0" and "5" in turn and keeps the first code
				// of each. Characters with no code are skipped, so the list can be shorter than
				// the key.
				for (int i = 0; i < btnKtvKeyStr.length(); i++) {
					String btnKey = String.valueOf(btnKtvKeyStr.charAt(i));
					List<BLRmButtonCodeInfo> rmCodeInfoList = new BLRmButtonInfoDao(getHelper()).queryBtnIrCodeListByFuncation(relationInfo.getRelationId(), btnKey);
					if (rmCodeInfoList != null && !rmCodeInfoList.isEmpty()) {
						codeInfos.add(rmCodeInfoList.get(0));
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return codeInfos;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 5 && resultCode == RESULT_OK) {
			ArrayList<Integer> array = data.getIntegerArrayListExtra("INTENT_ARRAY");
			// A missing array keeps the previous days, but the repeat text is still refreshed.
			if (array != null) {
				mWeeks = array;
			}
			this.initRepeatView();
		} else if (requestCode == 6 && resultCode == RESULT_OK) {
			mBtnNameStr = data.getStringExtra("INTENT_NAME");
			mCodeList = (ArrayList<BLRmButtonCodeInfo>) data.getSerializableExtra("INTENT_ARRAY");
			this.initActionView();
			this.setBtnSaveEnable();
		}
	}

	private void initRepeatView() {
		mTVRepeat.setText(BLDateUtils.rmWeeksDateString(this, mWeeks));
	}

	private void initActionView() {
		// Air-conditioner labels are decoded by timeName. Other labels are the module name
		// followed directly by the button name.
		if (TextUtils.isEmpty(mBtnNameStr)) {
			mTVAction.setText(R.string.str_rm_timer_add_operation_empty);
		} else if (mModuleInfo.getType() == BLModuleType.RM_AC) {
			String modeName = mModuleInfo.getName() + timeName(mBtnNameStr);
			mTVAction.setText(modeName);
		} else if (mModuleInfo.getType() == BLModuleType.RM_CUSTOM_AC) {
			String modeName = mModuleInfo.getName() + mBtnNameStr;
			mTVAction.setText(modeName);
		} else {
			String modeName = mModuleInfo.getName() + mBtnNameStr;
			mTVAction.setText(modeName);
		}
	}
	
	/**
	 * Needs a dotted string with at least five parts, parts 1 to 4 being integers. "a.1.26.1.2"
	 * gives status 1 (on), 26 degrees, the cooling mode and middle speed. Any status other than 1
	 * gives the off text.
	 */
	private String timeName(String codeName) {
		String[] temp = codeName.split("\\.");
		int status = Integer.parseInt(temp[1]);
		int temperature = Integer.parseInt(temp[2]);
		int mode = Integer.parseInt(temp[3]);
		int windSpeed = Integer.parseInt(temp[4]);
		if (status == 1) {
			String type = null;
			// A mode or speed value not listed here leaves its label null when the string is
			// formatted.
			switch (mode) {
			case 0:
				type = getString(R.string.str_devices_mode_auto);
				break;
			case 1:
				type = getString(R.string.str_devices_mode_refrigeration);
				break;
			case 2:
				type = getString(R.string.str_devices_mode_dehumidification);
				break;
			case 3:
				type = getString(R.string.str_devices_mode_ventilation);
				break;
			case 4:
				type = getString(R.string.str_devices_mode_heating);
			default:
				break;
			}

			String speed = null;
			switch (windSpeed) {
			case 0:
				speed = getString(R.string.str_devices_mode_auto);
				break;
			case 1:
				speed = getString(R.string.str_common_low);
				break;
			case 2:
				speed = getString(R.string.str_common_middle);
				break;
			case 3:
				speed = getString(R.string.str_common_high);
				break;
			default:
				break;
			}

			return getString(R.string.str_devices_air_conditioner_timing_on, temperature, type, speed);
		} else {
			return getString(R.string.str_devices_air_conditioner_timing_off);
		}
	}
	
	/**
	 * Only recolors the button. Its enabled state is not changed.
	 */
	private void setBtnSaveEnable() {
		int color = Color.parseColor("#FFAA00");
		mBtnSave.setBackgroundColor(color);
	}

	/**
	 * Runs on EControlApplication.FULL_TASK_EXECUTOR, with params[0] as the hour and params[1] as
	 * the minute.
	 */
	private class SaveTimeTaskTask extends AsyncTask<Integer, Void, BLStdControlResult> {
		private BLProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(RMTimerModuleSetActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected BLStdControlResult doInBackground(Integer... params) {
			BLStdControlResult result = null;
			// Only runs when editing. The old task is deleted first, with up to three tries. If
			// every try fails, the new task is not sent and the failing or null result is
			// returned. Once it is deleted, a retried save only sends the new task.
			if (mPeriodTaskInfo != null && !mOldTaskDeleted) {
				// An edited task is replaced: remove the old one first
				BLStdControlParam controlParam = BLDevCtrDataUtils.rmTimerTaskDel(mPeriodTaskInfo.getIndex());
				
				for (int i = 0; i < 3; i++) {
					result = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, controlParam);
					if (result != null && result.succeed()) {
						break;
					}
				}
				if (result == null || !result.succeed()) {
					return result;
				}
				mOldTaskDeleted = true;
			}
			
			// AC names are the stored state string as is. Others become moduleId.name, plus .key
			// when a key is set, which init splits back apart.
			StringBuffer nameKeyBuffer = new StringBuffer();
			if (mModuleInfo.getType() == BLModuleType.RM_AC) {
				nameKeyBuffer.append(mBtnNameStr);
			} else {
				nameKeyBuffer.append(mModuleInfo.getModuleId());
				nameKeyBuffer.append(".");
				nameKeyBuffer.append(mBtnNameStr);
				if (!TextUtils.isEmpty(mBtnKeyStr)) {
					nameKeyBuffer.append(".");
					nameKeyBuffer.append(mBtnKeyStr);
				}
			}
			
			// Local time to device time, the reverse of init, with seconds fixed at 30. A picked
			// 07:00 with a difference worth one hour is stored as 08:00.
			long millis = BLDateUtils.dateToMillis(params[0], params[1], 30) + mDeviceInfo.getTimeDiff();
			Date date = new Date(millis);
			int hours = date.getHours();
			int minutes = date.getMinutes();

			BLRmSetPeriodTaskInfo taskInfo = new BLRmSetPeriodTaskInfo();
			taskInfo.setHour(hours);
			taskInfo.setMin(minutes);
			taskInfo.setRepeat(mWeeks);
			// The codes are appended to the task's own list, not stored as the mCodeList
			// reference.
			taskInfo.getCodeList().addAll(mCodeList);
			taskInfo.setName(nameKeyBuffer.toString());
			taskInfo.setEnable(1);
			BLStdControlParam controlParam = BLDevCtrDataUtils.rmPeriodTaskSet(taskInfo);

			// Up to three sends. The first success is returned at once, otherwise the last result,
			// which may be null.
			for (int i = 0; i < 3; i++) {
				result = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, controlParam);
				if (result != null && result.succeed()) {
					return result;
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Cleared before the result is checked, so a failed save can be retried, and a retry
			// skips the old-task delete once it is done.
			mIsSaving = false;
			// A non-null failure shows the message for its status code. A null result shows the
			// generic network error.
			if (result != null && result.succeed()) {
				back();
			} else if(result != null){
				BLCommonUtils.toastShow(RMTimerModuleSetActivity.this,
						BLNetworkErrorMsgUtils.codeMessage(RMTimerModuleSetActivity.this, result.getStatus()));
			}else {
				BLCommonUtils.toastShow(RMTimerModuleSetActivity.this, R.string.str_err_network);
			}
		}
	}

	/**
	 * Started with plain execute(), unlike the save, which uses the application's executor.
	 */
	private class DeleteTimeTask extends AsyncTask<Void, Void, BLStdControlResult> {
		private BLProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(RMTimerModuleSetActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected BLStdControlResult doInBackground(Void... params) {
			BLStdControlParam controlParam = BLDevCtrDataUtils.rmTimerTaskDel(mPeriodTaskInfo.getIndex());

			BLStdControlResult result = null;
			// Same retry rule as the save: at most three tries, stopping at the first success.
			for (int i = 0; i < 3; i++) {
				result = BLLetWrapperUtil.dnaCtrl(null, mModuleInfo.getDid(), null, controlParam);
				if (result != null && result.succeed()) {
					break;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// After a delete the timer list for this module is opened, and this screen is then
			// closed.
			if (result != null && result.succeed()) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_MODEL", mModuleInfo);
				intent.setClass(RMTimerModuleSetActivity.this, RMTimerListActivity.class);
				startActivity(intent);
				back();
			} else if(result != null){
				BLCommonUtils.toastShow(RMTimerModuleSetActivity.this,
						BLNetworkErrorMsgUtils.codeMessage(RMTimerModuleSetActivity.this, result.getStatus()));
			}else {
				BLCommonUtils.toastShow(RMTimerModuleSetActivity.this, R.string.str_err_network);
			}
		}
	}

}
