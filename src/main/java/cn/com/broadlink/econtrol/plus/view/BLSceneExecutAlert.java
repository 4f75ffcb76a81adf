/*
 * Runs a scene, an ordered list of device entries, while a dialog at the bottom of the screen
 * shows progress. executeScene builds the dialog and list, takes a partial wake lock that is
 * released on dismiss, and starts ExecuteSceneTask on a background thread. For each entry the task
 * parses a command description from the entry's JSON, waits its delay while a timer counts down on
 * the adapter, sends each command to the device and records success or failure. mExist stops the
 * run early, and end() is called at most once, by whichever of the cancel button or the finished
 * task comes first.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLCustomSceneCmdParam;
import cn.com.broadlink.econtrol.plus.http.data.BLCutomSceneCmdItemInfo;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

public final class BLSceneExecutAlert {

	/**
	 * Kept so onPostExecute can read resources after the run.
	 */
	private Context context;
	private Dialog dlg;
	private ListView mListView;
	private Button mCancelButton;
	private TextView mSceneExecutSate;

	private SceneContentAdapter mSceneContentAdapter;
	
	/**
	 * Set by the cancel button, or once a finished run has called end(). The background loop checks
	 * it between steps and stops at the next check.
	 */
	private volatile boolean mExist = false;
	
	/**
	 * The single countdown timer for the entry being waited on; startDelayTimer does nothing while
	 * it is non-null.
	 */
	private Timer mDelaTimer;
	
	private boolean isFromService;
	
	private PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Per-entry execution states, stored in the adapter under each entry's id.
	 */
	public static final int EXECUT_NONE = 0;
	public static final int EXECUT_ING = 1;
	public static final int EXECUT_FIAL = 2;
	public static final int EXECUT_SUCCESS = 3;
	
	

	public Dialog executeScene(Context context, String title,
			List<BLModuleDevInfo> list,
			OnSceneExecuteListener onSceneExecuteListener, boolean fromService) {
		this.context = context;
		
		dlg = new Dialog(context, R.style.MMTheme_DataSheet);
		LayoutInflater inflateManager = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflateManager.inflate(R.layout.alert_dialog_scene_execut_layout, null);
		layout.setMinimumWidth(10000);
		TextView sceneText = (TextView) layout.findViewById(R.id.scene_text);
		mSceneExecutSate = (TextView) layout.findViewById(R.id.scene_execute_state);
		mListView = (ListView) layout.findViewById(R.id.content_list);
		mCancelButton = (Button) layout.findViewById(R.id.alert_cancle_button);

		mSceneExecutSate.setText(R.string.str_add_scene_execute);
		
		mSceneContentAdapter = new SceneContentAdapter(context,list);
		mListView.setAdapter(mSceneContentAdapter);
		
		
		sceneText.setText(title);

		mCancelButton.setOnClickListener(new OnSingleClickListener() {

					@Override
					public void doOnClick(View v) {
						// Records whether the run had already ended before setting the flag, so
						// end() is reported only when this click stops a run still in progress.
						boolean ended = mExist;
						mExist = true;
						closeDelayTimer();
						dlg.dismiss();
						if (!ended && onSceneExecuteListener != null) {
							onSceneExecuteListener.end();
						}
					}
				});
		
		// A partial wake lock keeps the CPU running through the delays even if the screen turns
		// off.
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);  
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Lock");
		wakeLock.acquire();
		Window window = dlg.getWindow();
		if(fromService){
			// A system alert window can be shown without an activity in front.
			window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		// The dialog cannot be dismissed by back or an outside touch, so the button is the only
		// way to close it.
		dlg.setCanceledOnTouchOutside(false);
		dlg.setCancelable(false);
		dlg.setContentView(layout);

		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				BLLog.i(">>>>>>>>>>>>>>>", "scene execult alert dismiss");
				// Releases the lock taken above on every dismissal, whether by cancel or by the
				// timer after a finished run.
				if(wakeLock != null){
					wakeLock.release();
				}
				
			}
		});
		dlg.show();
		// A new cached pool is created for each run, and doInBackground runs on one of its
		// threads.
		new ExecuteSceneTask(list, onSceneExecuteListener).executeOnExecutor(
				Executors.newCachedThreadPool(), new Void[0]);
		return dlg;
	}
	
	public Dialog executeScene(Context context, String title,
			List<BLModuleDevInfo> list, boolean fromService) {

		return executeScene(context, title, list, null, fromService);

	}
	
	final class ExecuteSceneTask extends AsyncTask<Void, Integer, Void> {

		private List<BLModuleDevInfo> sceneList;
		private OnSceneExecuteListener onSceneExecuteListener;

		public ExecuteSceneTask(List<BLModuleDevInfo> list, OnSceneExecuteListener onSceneExecuteListener) {
			this.onSceneExecuteListener = onSceneExecuteListener;
			sceneList = list;
		}
		
		/**
		 * Refreshes the list and scrolls to the row before the reported index. Only indices of 2
		 * or more scroll; for example, progress 3 selects row 2.
		 */
		Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(!isFromService){
					mSceneContentAdapter.notifyDataSetChanged();
					int position = msg.what - 1;
					if(position > 0 && position < mListView.getAdapter().getCount()){
						mListView.setSelection(position);
					}
				}
				
			}
		};
		

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(!isFromService){
				Message msg = new Message();
				msg.what = values[0];
				handler.sendMessage(msg);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < sceneList.size(); i++) {
				final BLModuleDevInfo devInfo = sceneList.get(i);
				// Checked before each entry, so a cancel takes effect at the next step.
				if(mExist){
					return null;
				}
				
				mSceneContentAdapter.setExecuteStateMap(devInfo.getId(), EXECUT_ING);
				publishProgress(i);

				final BLCutomSceneCmdItemInfo cmdInfo = JSON.parseObject(
						devInfo.getExtend(), BLCutomSceneCmdItemInfo.class);
				
				if(cmdInfo != null){
					// The delay in milliseconds is stored so the countdown can show the remaining
					// time.
					int delay = cmdInfo.getDelay();
					mSceneContentAdapter.setCmdDelayTimeMap(devInfo.getId(), delay);
					// The timer starts after 100 ms and takes 500 off the stored time every 500
					// ms: a 2000 ms delay shows 1500, 1000, 500 and 0 at about 100, 600, 1100 and
					// 1600 ms.
					startDelayTimer(this,i,devInfo);
					if(mExist){
						closeDelayTimer();
						return null;
					}
					// SystemClock.sleep does not stop early on interruption, so a cancel during
					// the wait applies only once it ends.
					SystemClock.sleep(delay);
					closeDelayTimer();
					if(mExist){
						return null;
					}
					BLStdControlResult dnaResult = null;
					// Each command waits its own delay first. Only the last command's result
					// decides the entry's state: first failing and last succeeding gives
					// EXECUT_SUCCESS, and an empty list leaves dnaResult null, giving EXECUT_FIAL.
					for(BLCustomSceneCmdParam param : cmdInfo.getCmdParamList()){
						try {
							Thread.sleep(param.getDelay());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(mExist){
							return null;
						}

						BLStdControlParam ctrlParam = BLDevCtrDataUtils
								.setDevStatus(param);

						dnaResult = BLLetWrapperUtil.dnaCtrl(null,
								devInfo.getDid(), devInfo.getSdid(), ctrlParam);

					}
					
					if (null != dnaResult && dnaResult.succeed()) {
						mSceneContentAdapter.setExecuteStateMap(devInfo.getId(),
								EXECUT_SUCCESS);
					} else {
						mSceneContentAdapter.setExecuteStateMap(devInfo.getId(),
								EXECUT_FIAL);
					}
				}else{
					// No command description could be parsed, so the entry fails without waiting
					// or sending anything.
					mSceneContentAdapter.setExecuteStateMap(devInfo.getId(), EXECUT_FIAL);
					publishProgress(i);
				}
				
				// Reports the entry's final state to the list.
				publishProgress(i);

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mExist) {
				return;
			}
			mExist = true;
			if(!isFromService){
				mCancelButton.setText(R.string.str_common_sure);
				mCancelButton.setTextColor(context.getResources().getColor(R.color.green));
				mSceneExecutSate.setText(R.string.str_add_scene_finish);
				final Timer dismissTimer = new Timer();
				dismissTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						dismissTimer.cancel();
						if(dlg != null)
						dlg.dismiss();
					}
				}, 1000);
			}
			if (onSceneExecuteListener != null) {
				onSceneExecuteListener.end();
			}
		}
	}

	/**
	 * Starts the repeating countdown for the entry at postion unless a timer already exists.
	 */
	private void startDelayTimer(final ExecuteSceneTask asyncTask,
			final int postion, final BLModuleDevInfo devInfo) {
		if(mDelaTimer == null){
			mDelaTimer = new Timer();
			mDelaTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					mSceneContentAdapter.setCmdDelayTimeMap(devInfo.getId(), 
							mSceneContentAdapter.getCmdDelayTimeMap(devInfo.getId()) - 500);
					asyncTask.onProgressUpdate(postion);
					
				}
			}, 100, 500);
		}
		
	}
	
	/**
	 * Cancels and clears the timer, so the next entry can start a new one.
	 */
	private void closeDelayTimer(){
		if(mDelaTimer != null){
			mDelaTimer.cancel();
			mDelaTimer = null;
		}
	}
	
	public interface OnSceneExecuteListener {
		public void end();
	}

}
