/*
 * Toggles a device's power state and edits one daily on/off schedule with an enable flag and
 * weekday repeat, inside a fragment hosted by SpMainActivity. While the fragment is resumed, a
 * Timer polls the power state every 3 seconds off the UI thread and posts each reply to the UI
 * thread. AsyncTasks on the application's executor send the toggle, read the schedule and write
 * it. Schedule edits never change mPeriodTaskInfo in place: each builds a copy, SaveLightTask
 * sends it, and only a successful reply makes the copy current before initTimerView redraws. Times
 * and weekdays are kept in device time and shifted by the device's time offset for display, then
 * shifted back when saving.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.SelectWeeksActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.dev.data.BLSPPeriodTaskInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLTimerPickerAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SpLightFragment extends BaseFragment {


	/**
	 * Host activity, cast once in setContentView; its mDeviceInfo supplies the pid, did and time
	 * offset used by every request and time conversion.
	 */
	private SpMainActivity mActivity;

	private Button mSwitchButton;

	private Button mEnableTimerButton;

	private LinearLayout mOpenLayout;
	private LinearLayout mCloseLayout;
	private LinearLayout mWeekLayout;
	private TextView mOpenTimeView;
	private TextView mCloseTimeView;
	private TextView mTaskWeekView;

	/**
	 * True from the start of a toggle until its reply is handled; while set, the timer skips
	 * polling and refreshView leaves the button alone.
	 */
	private boolean mInSwitchControl = false;

	/**
	 * Raised once when a toggle starts and once when it ends, so a poll that captured an older
	 * value is dropped. It is volatile because the timer thread reads it.
	 */
	private volatile int mSwitchControlCount = 0;

	/**
	 * Non-null only between onResume and onPause.
	 */
	private Timer mSwitchStateTimer;

	/**
	 * Last known power state; 1 draws the button as on, and any other value as off.
	 */
	private int mSwitchStatus;

	/**
	 * Last schedule confirmed by the device, in device time; only a successful read or save
	 * replaces it.
	 */
	private BLSPPeriodTaskInfo mPeriodTaskInfo;

	/**
	 * Weekday offset between device time and local time, computed in initTimerView; repeat lists
	 * are shifted by its negative for display and by it when saving.
	 */
	private int mDiffDay;

	/**
	 * Held in a field so onDestroy can dismiss it if the toggle is still running.
	 */
	private BLProgressDialog mSwitchProgressDialog;

	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sp_light_layout, container,
				false);
		mActivity = (SpMainActivity) getActivity();
		findView(view);
		setListener();
		// Draws the default schedule before the first device read arrives.
		initTimerView();
		return view;
	}

	private void findView(View view) {
		mSwitchButton = (Button) view.findViewById(R.id.btn_switch);
		mEnableTimerButton = (Button) view.findViewById(R.id.btn_timer_enable);
		mOpenLayout = (LinearLayout) view.findViewById(R.id.open_time_layout);
		mCloseLayout = (LinearLayout) view.findViewById(R.id.close_time_layout);
		mWeekLayout = (LinearLayout) view.findViewById(R.id.week_layout);
		mOpenTimeView = (TextView) view.findViewById(R.id.open_time_view);
		mCloseTimeView = (TextView) view.findViewById(R.id.close_time_view);
		mTaskWeekView = (TextView) view.findViewById(R.id.weeks_view);
	}

	private void setListener() {

		mSwitchButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// A new task per click; the toggle target is read from mSwitchStatus when the task
				// runs.
				new SwtichControlTask().executeOnExecutor(
						EControlApplication.FULL_TASK_EXECUTOR);
			}
		});

		mEnableTimerButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// Copies every field and flips only the enable flag, so the confirmed schedule
				// stays unchanged unless the save succeeds.
				BLSPPeriodTaskInfo blspPeriodTaskInfo = new BLSPPeriodTaskInfo();
				blspPeriodTaskInfo.setDone(mPeriodTaskInfo.isDone());
				blspPeriodTaskInfo.setStart(mPeriodTaskInfo.isStart());
				blspPeriodTaskInfo.setEnable(!mPeriodTaskInfo.isEnable());
				blspPeriodTaskInfo.setOntime(mPeriodTaskInfo.getOntime());
				blspPeriodTaskInfo.setOfftime(mPeriodTaskInfo.getOfftime());
				blspPeriodTaskInfo.setRepeat(mPeriodTaskInfo.getRepeat());
				new SaveLightTask().executeOnExecutor(
						EControlApplication.FULL_TASK_EXECUTOR,
						blspPeriodTaskInfo);
			}
		});

		mOpenLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				showEditAlert(true);
			}
		});

		mCloseLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				showEditAlert(false);

			}
		});

		mWeekLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_ARRAY",
						BLDateUtils.weeksDiffDaySwitch(mPeriodTaskInfo.getRepeat(), -mDiffDay));
				intent.setClass(getActivity(), SelectWeeksActivity.class);
				startActivityForResult(intent, 15);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 15:
			// A cancelled picker can return a null intent or no list, and then nothing is saved.
			ArrayList<Integer> repeat = data == null ? null : data
					.getIntegerArrayListExtra("INTENT_ARRAY");
			if (repeat != null) {
				BLSPPeriodTaskInfo blspPeriodTaskInfo = new BLSPPeriodTaskInfo();
				blspPeriodTaskInfo.setDone(mPeriodTaskInfo.isDone());
				blspPeriodTaskInfo.setStart(mPeriodTaskInfo.isStart());
				blspPeriodTaskInfo.setEnable(mPeriodTaskInfo.isEnable());
				blspPeriodTaskInfo.setOntime(mPeriodTaskInfo.getOntime());
				blspPeriodTaskInfo.setOfftime(mPeriodTaskInfo.getOfftime());
				blspPeriodTaskInfo.setRepeat(BLDateUtils.weeksDiffDaySwitch(repeat, mDiffDay));
				new SaveLightTask().executeOnExecutor(
						EControlApplication.FULL_TASK_EXECUTOR,
						blspPeriodTaskInfo);
			}
			break;

		default:
			break;
		}

	}

	private void showEditAlert(final boolean selectOpen) {
		// Defaults to the current time; these are used only if the shown text cannot be parsed.
		int hour = BLDateUtils.getCurrrentHour();
		int minute = BLDateUtils.getCurrrentMin();
		int second = BLDateUtils.getCurrrentSeconds();
		if (mPeriodTaskInfo != null) {
			try {
				String[] split;
				if (selectOpen) {
					split = mOpenTimeView.getText().toString().split(":");
				} else {
					split = mCloseTimeView.getText().toString().split(":");
				}
				// Expects the shown text to be colon-separated hour, minute and second. If parsing
				// fails part way, the fields parsed so far are kept and the rest stay at the
				// current time.
				hour = Integer.parseInt(split[0]);
				minute = Integer.parseInt(split[1]);
				second = Integer.parseInt(split[2]);
			} catch (Exception e) {
			}
		}

		BLTimerPickerAlert.showAlert(getActivity(), hour, minute, second, true,
				new BLTimerPickerAlert.OnSelectListener() {

					@Override
					public void onSure(int hour, int min, int sec) {
						long localMillis = BLDateUtils.dateToMillis(hour, min, sec);
						// Adds the device offset to turn the local pick into device time. For
						// example, with an offset of 3,600,000 ms, a pick of 19:00:00 becomes
						// 20:00:00; initTimerView subtracts the same offset for display.
						long millis = mActivity.mDeviceInfo.getTimeDiff()
								+ localMillis;
						Date date = new Date(millis);
						String time = BLDateUtils.formatDate(date.getHours(),
								date.getMinutes(), date.getSeconds());
						BLSPPeriodTaskInfo blspPeriodTaskInfo = new BLSPPeriodTaskInfo();
						blspPeriodTaskInfo.setDone(mPeriodTaskInfo.isDone());
						blspPeriodTaskInfo.setStart(mPeriodTaskInfo.isStart());
						blspPeriodTaskInfo.setEnable(mPeriodTaskInfo
								.isEnable());
						blspPeriodTaskInfo.setRepeat(mPeriodTaskInfo
								.getRepeat());
						if (selectOpen) {
							blspPeriodTaskInfo.setOntime(time);
							blspPeriodTaskInfo.setOfftime(mPeriodTaskInfo
									.getOfftime());
						} else {
							blspPeriodTaskInfo.setOntime(mPeriodTaskInfo
									.getOntime());
							blspPeriodTaskInfo.setOfftime(time);
						}
						new SaveLightTask().executeOnExecutor(
								EControlApplication.FULL_TASK_EXECUTOR,
								blspPeriodTaskInfo);
					}
				});

	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops polling while the fragment is not visible; onResume starts it again.
		stopQueryStatusTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A switch command still running when the host finishes leaves its dialog shown.
		if (mSwitchProgressDialog != null) {
			mSwitchProgressDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Polling begins at once, and a separate one-shot task reloads the schedule on every
		// resume.
		startQueryStateTimer();
		new QueryTimerTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	private void startQueryStateTimer() {
		if (mSwitchStateTimer == null) {
			// A cancelled Timer cannot be reused, so stopQueryStatusTimer clears the field and a
			// new Timer is built here.
			mSwitchStateTimer = new Timer();
			mSwitchStateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Skips the poll while a toggle is in flight, so the toggle and the poll do
					// not both query the device at once.
					if (!mInSwitchControl) {
						try {
							queryDeviceSwitchState();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, 0, 3000);
		}
	}

	/**
	 * 停止定时查询设备开关状态
	 */
	private void stopQueryStatusTimer() {
		if (mSwitchStateTimer != null) {
			mSwitchStateTimer.cancel();
			mSwitchStateTimer = null;
		}
	}

	private void queryDeviceSwitchState() throws Exception {
		if (mActivity != null && mActivity.mDeviceInfo == null) {
			return;
		}
		// Captured before the blocking request, then compared on the UI thread against the counter
		// at that time.
		final int controlCount = mSwitchControlCount;
		BLStdControlParam blStdControlParam = BLDevCtrDataUtils
				.getDevStatus("ntlight");
		BLStdControlResult dnaCtrl = BLLetWrapperUtil.dnaCtrl(
				mActivity.mDeviceInfo.getPid(), mActivity.mDeviceInfo.getDid(),
				null, blStdControlParam);
		if (dnaCtrl != null && dnaCtrl.succeed()) {
			final int switchStatus = BLDevCtrDataUtils.ntLightPwrParse(dnaCtrl
					.getData());
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A reply read before a switch command that has started since is stale.
					if (mInSwitchControl || controlCount != mSwitchControlCount) {
						return;
					}
					mSwitchStatus = switchStatus;
					refreshView();
				}
			});
		}
	}
	
	/**
	 * Ignores calls during a toggle; SwtichControlTask calls it again after clearing the flag.
	 */
	private void refreshView() {
		if ( !mInSwitchControl ) {
			if ( mSwitchStatus == 1 ) {
				mSwitchButton.setBackgroundResource(R.drawable.more_on_btn);
			} else {
				mSwitchButton.setBackgroundResource(R.drawable.btn_switch_off);
			}
        }
    }

	private void initTimerView() {
		// With no schedule yet, shows 19:00:00 and 05:00:00 in device time, disabled and with no
		// repeat set.
		if ( mPeriodTaskInfo == null ) {
			mPeriodTaskInfo = new BLSPPeriodTaskInfo();
			mPeriodTaskInfo.setOntime("190000");
			mPeriodTaskInfo.setOfftime("050000");
		}

		// 设备时间换算成本地时间，最后一次换算结果用于计算星期偏移
		long time = 0;

		// Skips absent times, including the literal text "null" that a parsed reply may carry.
		if ( mPeriodTaskInfo.getOntime() != null && !mPeriodTaskInfo.getOntime().equals("null")) {

			Date date = BLDateUtils.strToDate(mPeriodTaskInfo.getOntime(), "HHmmss");
			long dev = BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(), date.getSeconds());
			time = dev - mActivity.mDeviceInfo.getTimeDiff();
			date = new Date(time);
			mOpenTimeView.setText(BLDateUtils.toTime(date.getHours(),
					date.getMinutes(), date.getSeconds()));
		}
		
		if ( mPeriodTaskInfo.getOfftime() != null && !mPeriodTaskInfo.getOfftime().equals("null")) {
			Date date = BLDateUtils.strToDate(mPeriodTaskInfo.getOfftime(), "HHmmss");
			long dev = BLDateUtils.dateToMillis(date.getHours(), date.getMinutes(), date.getSeconds());
			time = dev - mActivity.mDeviceInfo.getTimeDiff();
			date = new Date(time);
			mCloseTimeView.setText(BLDateUtils.toTime(date.getHours(),
					date.getMinutes(), date.getSeconds()));
		}
		
		// Adds the offset back to the last converted time and passes both instants to getDiffDay,
		// whose result becomes the weekday shift. If neither time is present, time stays 0.
		long currentTimeMillis = mActivity.mDeviceInfo.getTimeDiff() + time; 
		int diffDay = BLDateUtils.getDiffDay(currentTimeMillis, time);
		mDiffDay = diffDay;

		ArrayList<Integer> weeksDiffDaySwitch = BLDateUtils.weeksDiffDaySwitch(mPeriodTaskInfo.getRepeat(), -diffDay);
		
		mTaskWeekView.setText(BLDateUtils.weeksDateString(getActivity(),
				weeksDiffDaySwitch));

		mEnableTimerButton.setBackgroundResource(mPeriodTaskInfo.isEnable() ? R.drawable.switch_on
				: R.drawable.switch_off);
	}
	

	/**
	 * Reads the schedule once; initTimerView runs even on failure, redrawing whatever schedule was
	 * last known.
	 */
	private class QueryTimerTask extends
			AsyncTask<Void, Void, BLStdControlResult> {

		@Override
		protected BLStdControlResult doInBackground(Void... params) {
			BLStdControlParam blStdControlParam = BLDevCtrDataUtils
					.getDevStatus("ntlightper");
			return BLLetWrapperUtil.dnaCtrl(mActivity.mDeviceInfo.getPid(),
					mActivity.mDeviceInfo.getDid(), null, blStdControlParam);
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			if (result != null && result.succeed()) {
				mPeriodTaskInfo = BLDevCtrDataUtils.ntLightPeriodParse(result
						.getData());
			}
			initTimerView();
		}
	}

	private class SwtichControlTask extends
			AsyncTask<Void, Void, BLStdControlResult> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The raise here invalidates any poll already in progress, so its reply cannot
			// overwrite the new state.
			mSwitchControlCount++;
			mInSwitchControl = true;
			mSwitchProgressDialog = BLProgressDialog.createDialog(mActivity, null);
			mSwitchProgressDialog.show();
		}

		@Override
		protected BLStdControlResult doInBackground(Void... params) {
			BLStdControlParam blStdControlParam = BLDevCtrDataUtils
					.ntLightPwrSet(mSwitchStatus == 1 ? 0 : 1);
			return BLLetWrapperUtil.dnaCtrl(mActivity.mDeviceInfo.getPid(),
					mActivity.mDeviceInfo.getDid(), null, blStdControlParam);
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);

			// Stops here when the host activity is finishing, so no toast or view update goes to
			// it; onDestroy dismisses the dialog.
			if (mActivity == null || mActivity.isFinishing()) {
				return;
			}
			// A second raise drops polls that started during the toggle, so they cannot overwrite
			// the state parsed from this reply.
			mSwitchControlCount++;
			mInSwitchControl = false;

			mSwitchProgressDialog.dismiss();
			if (result == null) {
				BLCommonUtils.toastShow(mActivity, R.string.str_err_network);
				return;
			}

			if (!result.succeed()) {
				BLCommonUtils.toastShow(mActivity,
						BLNetworkErrorMsgUtils.codeMessage(mActivity,
								result.getStatus()));
				return;
			}

			// Uses the state reported in the reply rather than the requested value.
			mSwitchStatus = BLDevCtrDataUtils.ntLightPwrParse(result.getData());
			refreshView();
		}
	}

	private class SaveLightTask extends
			AsyncTask<BLSPPeriodTaskInfo, Void, BLStdControlResult> {

		/**
		 * Each save owns its own dialog, so overlapping saves each dismiss only their own.
		 */
		private BLProgressDialog progressDialog;

		private BLSPPeriodTaskInfo periodTaskInfo;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(getActivity(), null);
			progressDialog.show();
		}

		@Override
		protected BLStdControlResult doInBackground(
				BLSPPeriodTaskInfo... params) {
			this.periodTaskInfo = params[0];
			// Clears the start and done flags on the copy before building the request, and the
			// same object becomes mPeriodTaskInfo on success.
			this.periodTaskInfo.setStart(false);
			this.periodTaskInfo.setDone(false);
			BLStdControlParam blStdControlParam = BLDevCtrDataUtils
					.ntLightPeriodTaskSet(periodTaskInfo);

			return BLLetWrapperUtil.dnaCtrl(mActivity.mDeviceInfo.getPid(),
					mActivity.mDeviceInfo.getDid(), null, blStdControlParam);
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result != null && result.succeed()) {
				mPeriodTaskInfo = periodTaskInfo;
			}
			// Redraws even when the save fails, which shows the schedule as it was before the
			// edit.
			initTimerView();
		}

	}

}
