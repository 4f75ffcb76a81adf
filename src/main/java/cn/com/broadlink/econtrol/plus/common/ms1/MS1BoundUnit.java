/*
 * Sends commands to an MS1 device through the BLLet SDK and shows the dialogs for binding or
 * previewing a music source. Each public command builds a BLStdControlParam from a key string (and
 * sometimes a value) with BLDevCtrDataUtils, then runs CommonControlTask on
 * EControlApplication.FULL_TASK_EXECUTOR: a progress dialog is shown, dnaCtrl runs in the
 * background, and the first returned value reaches the caller's MS1ControlCallBack on the UI
 * thread. Binding goes from a list alert through bindSource to MS1BindTask, which on reply code
 * 200 edits the caller's current map in place and offers playSource, which opens HomePageActivity.
 * setListenMusic plays an entry's url first, then offers binding or switching back to the entry's
 * source. Each task keeps its own context and callback, so the singleton itself carries no request
 * state.
 */
package cn.com.broadlink.econtrol.plus.common.ms1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.HttpBaseResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1BaseCommandParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1CancelUpdateCommandParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1ConnectionPlayParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1GetSDPathParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1PlaySourceParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1SaveSSOIDParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1SetVoiceParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1UpdateStartParam;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

public class MS1BoundUnit {

	/**
	 * Shared instance, created on the first getInstance call; it is public, so other code can also
	 * read or replace it directly.
	 */
	public static MS1BoundUnit	mInstance;

	/**
	 * The context argument is not stored or used, so every caller receives the same object
	 * whatever context it passes.
	 */
	public static MS1BoundUnit getInstance(Context cx) {
		if (mInstance == null)
			mInstance = new MS1BoundUnit();

		return mInstance;
	}

	/**
	 * 选项: 0 交给 cls 处理, 1 绑定, 2 设为试听
	 * @param context
	 * @param current
	 * @param source
	 * @param did
	 */
	public void showTFFolderBoundSourceAlert(final Context context, MS1BindSourceResult current, MS1BindSourceResult source, String did, OnSingleClickListener cls) {
		// Item positions follow the order of R.array.m1_sd_folder_array: 0 hands control back to
		// cls, 1 binds the source, 2 starts a preview; any other position does nothing.
		BLListAlert.showAlert(context, null, context.getResources().getStringArray(R.array.m1_sd_folder_array), new BLListAlert.OnItemClickLister() {
			@Override
			public void onClick(int position) {
				if (position == 0) {
					// doOnClick is given a null view, so the listener passed as cls must not
					// depend on its view argument.
					cls.doOnClick(null);
				} else if (position == 1) {
					bindSource(context, did, current, source);
				} else if (position == 2) {
					setListenMusic(context, did, current, source);
				}
			}
		});
	}

	public void showBoundSourceAlert(final Context context, MS1BindSourceResult current, MS1BindSourceResult source, String did) {
		// Same as the SD folder alert without the delegate item: position 0 binds, position 1
		// previews.
		BLListAlert.showAlert(context, null, context.getResources().getStringArray(R.array.ms1_bound_source_array), new BLListAlert.OnItemClickLister() {
			@Override
			public void onClick(int position) {
				if (position == 0) {
					bindSource(context, did, current, source);
				} else if (position == 1) {
					setListenMusic(context, did, current, source);
				}
			}
		});
	}

	/**
	 * Only the first entry of source's map is used; an empty map throws IndexOutOfBoundsException
	 * before any command is sent.
	 */
	private void setListenMusic(final Context context, final String did, final MS1BindSourceResult current, final MS1BindSourceResult source) {
		MS1PlaySourceParam param = new MS1PlaySourceParam();
		param.setValue(source.getMap().get(0).getUrl());
		// The preview uses the entry's url (not its source) as the "playsource" value, serialised
		// with fastjson.
		BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("playsource", JSON.toJSON(param.getValue()).toString());
		// On success a dialog names the previewed entry and offers to bind it or cancel the
		// preview; on failure only the progress dialog is dismissed and nothing else is shown.
		new CommonControlTask(context, did, dataStr, new MS1ControlCallBack() {
			@Override
			public <T> void success(T result) {
				TextView view = new TextView(context);
				view.setText(context.getString(R.string.format_ms1_listen_music, source.getMap().get(0).getName()));
				view.setGravity(Gravity.CENTER);
				// Padding is in raw pixels here, while the drawable padding below is converted
				// from 5 dp with dip2px.
				view.setPadding(0, 20, 0, 20);
				view.setTextColor(context.getResources().getColor(R.color.eair_text_gray));
				view.setCompoundDrawablePadding(BLCommonUtils.dip2px(context, 5f));
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ms1_listen_music);
				BLAlert.showCustomViewDilog(context, view, context.getString(R.string.bound), context.getString(R.string.cancel_listen), new BLAlert.DialogOnClickListener() {
					@Override
					public void onPositiveClick() {
						bindSource(context, did, current, source);
					}

					@Override
					public void onNegativeClick() {
						// Cancelling the preview sends "playsource" again, this time with the
						// entry's source value instead of its url, and ignores the reply.
						MS1PlaySourceParam param = new MS1PlaySourceParam();
						param.setValue(source.getMap().get(0).getSource());
						BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("playsource", JSON.toJSON(param.getValue()).toString());
						new CommonControlTask(context, did, dataStr, new MS1ControlCallBack() {
							@Override
							public <T> void success(T result) {

							}

							@Override
							public <T> void onfailed(T result) {
								
							}
						}).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
					}
				}).setCanceledOnTouchOutside(true);
			}

			@Override
			public <T> void onfailed(T result) {

			}
		}).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	/**
	 * Plays the first entry's source and, once the device confirms, starts HomePageActivity with a
	 * plain intent from the given context.
	 */
	private void playSource(final Context context, final String did, final MS1BindSourceResult source) {
		MS1PlaySourceParam param = new MS1PlaySourceParam();
		param.setValue(source.getMap().get(0).getSource());
		BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("playsource", JSON.toJSON(param.getValue()).toString());
		new CommonControlTask(context, did, dataStr, new MS1ControlCallBack() {

			@Override
			public <T> void success(T result) {
				Intent intent = new Intent();
				intent.setClass(context, HomePageActivity.class);
				context.startActivity(intent);
			}

			@Override
			public <T> void onfailed(T result) {

			}
		}).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	/**
	 * Unlike the command methods, binding shows no progress dialog; feedback comes only from
	 * MS1BindTask's result dialog or toast.
	 */
	private void bindSource(final Context context, final String did, final MS1BindSourceResult current, final MS1BindSourceResult source) {
		new MS1BindTask(context, did, current, source).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	/**
	 * Runs MS1SetTimer, which, unlike CommonControlTask, also checks a code inside the returned
	 * JSON before reporting success.
	 */
	public void setMS1Timer(Context context, String did, BLStdControlParam dataStr, MS1ControlCallBack cls) {
		new MS1SetTimer(context, did, dataStr, cls).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	/**
	 * T is inferred at each call site, so the implementer chooses how to cast; CommonControlTask
	 * passes the first returned value on success and the whole result or null on failure.
	 */
	public interface MS1ControlCallBack {
		public <T> void success(T result);

		public <T> void onfailed(T result);
	}

	public void getMS1Sd(Context context, String did, MS1GetSDPathParam param, MS1ControlCallBack cls) {
		// The query value joins path and page with a pipe; for value "/music" and page 2 the
		// device receives "/music|2".
		BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("querysdcard", param.getValue() + "|" + param.getPage());
		new CommonControlTask(context, did, dataStr, cls).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	public void forceUpdate(Context context, String did, MS1UpdateStartParam param, MS1ControlCallBack cls) {
		BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("firmwareupdate", param.getValue());
		new CommonControlTask(context, did, dataStr, cls).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	public void sendUpdateCMD(Context context, String did, MS1BaseCommandParam param, MS1ControlCallBack cls) {
		// Sends the "sendupgcmd" key with no value.
		BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("sendupgcmd");
		new CommonControlTask(context, did, dataStr, cls).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	public void cancelUpdateCMD(Context context, String did, MS1CancelUpdateCommandParam param, MS1ControlCallBack cls) {
		// Sends the "cancelupgcmd" key with no value.
		BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("cancelupgcmd");
		new CommonControlTask(context, did, dataStr, cls).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	public void querySSID(Context context, String did, MS1BaseCommandParam param, MS1ControlCallBack cls) {
		// Reads the "ssidlist" status; the list arrives as the first returned value.
		BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("ssidlist");
		new CommonControlTask(context, did, dataStr, cls).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	public void setSSID(Context context, String did, MS1SaveSSOIDParam param, MS1ControlCallBack cls) {
		// The whole param object is serialised with fastjson and sent as the "ssidlist" value.
		BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("ssidlist", JSON.toJSONString(param).toString());
		new CommonControlTask(context, did, dataStr, cls).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	public void setTFShare(Context context, String did, MS1SetVoiceParam param, MS1ControlCallBack cls) {
		// The parameter value is passed as an Integer under "tfshare"; the following setters use
		// the same pattern with their own keys.
		BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("tfshare", Integer.valueOf(param.getValue()));
		new CommonControlTask(context, did, dataStr, cls).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	public void setVoiceRemaind(Context context, String did, MS1SetVoiceParam param, MS1ControlCallBack cls) {
		BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("voreamind", Integer.valueOf(param.getValue()));
		new CommonControlTask(context, did, dataStr, cls).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	public void setSleepMode(Context context, String did, MS1SetVoiceParam param, MS1ControlCallBack cls) {
		BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("setsleepmode", Integer.valueOf(param.getValue()));
		new CommonControlTask(context, did, dataStr, cls).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	public void setConnectionPlay(Context context, String did, MS1ConnectionPlayParam param, MS1ControlCallBack cls) {
		BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("connectionplay", Integer.valueOf(param.getValue()));
		new CommonControlTask(context, did, dataStr, cls).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	/**
	 * 查询设备版本
	 * @param did
	 * @param cls
	 */
	public void getDeviceVersion(Context context, String did, MS1ControlCallBack cls) {
		// Queries "rqversion"; the version arrives in success as the first returned value.
		BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("rqversion");
		new CommonControlTask(context, did, dataStr, cls).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	/**
	 * 设置设备名称和锁定状态
	 * @param context
	 * @param mDevice
	 * @param name
	 * @param lock	
	 */
	public void lockMS1(Context context,BLDeviceInfo mDevice, String name,boolean lock,MS1ControlCallBack cls) {
		// Renames and locks or unlocks the device through the SDK's updateDeviceInfo rather than a
		// dnaCtrl command.
		new EditeDevTask(context,mDevice,name,lock,cls).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	/**
	 * Shows a progress dialog for the duration of the call; success needs a non-null result whose
	 * succeed() is true, otherwise onfailed gets the result, possibly null.
	 */
	private class EditeDevTask extends AsyncTask<String, Void, BLBaseResult> {
		private String name;
		private boolean lock;
		private BLDeviceInfo mDevice;
		private Context mContext;
		private BLProgressDialog progressDialog;
		private MS1ControlCallBack callBack;

		public EditeDevTask(final Context context,BLDeviceInfo device,String name, boolean lock,MS1ControlCallBack cls) {
			mContext = context;
			mDevice = device;
			this.name = name;
			this.lock = lock;
			callBack = cls;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(mContext, null);
			progressDialog.show();
		}

		@Override
		protected BLBaseResult doInBackground(String... params) {
			// The device id comes from mDevice, so a null device throws here on the background
			// thread.
			return BLLet.Controller.updateDeviceInfo(mDevice.getDid(), name, lock);
		}

		protected void onPostExecute(BLBaseResult result) {
			super.onPostExecute(result);
			// Dismissed without checking isShowing, unlike the other tasks.
			progressDialog.dismiss();
			if (result != null && result.succeed()) {
				callBack.success(result);
			} else {
				callBack.onfailed(result);
			}
		}
	}

	/**
	 * Generic dnaCtrl runner behind most public commands; holds one context, one device id, one
	 * command and one callback per execution.
	 */
	class CommonControlTask extends AsyncTask<Void, Void, BLStdControlResult> {

		private Context mContext = null;
		private String did = "";
		private BLStdControlParam dataStr = null;
		private MS1ControlCallBack callBack = null;
		private BLProgressDialog myProgressDialog;

		public CommonControlTask(Context context, String did, BLStdControlParam dataStr, MS1ControlCallBack mCls) {
			mContext = context;
			this.dataStr = dataStr;
			this.did = did;
			callBack = mCls;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			myProgressDialog = BLProgressDialog.createDialog(mContext, null);
			myProgressDialog.show();

		}

		@Override
		protected BLStdControlResult doInBackground(Void... params) {
			// First and third dnaCtrl arguments are null; only the device id and the built command
			// identify the request.
			return BLLetWrapperUtil.dnaCtrl(null, did, null, dataStr);
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);

			if (myProgressDialog.isShowing()) {
				myProgressDialog.dismiss();
			}
			// Three outcomes: success with data gives the first value of the first group; success
			// without data gives onfailed(result); a null or failed result gives onfailed(null),
			// so the callback cannot see the SDK status in that case.
			if (result != null && result.getData() != null && result.succeed()) {
				// Takes element 0 of vals and element 0 of that list; empty lists throw
				// IndexOutOfBoundsException on the UI thread.
				callBack.success(result.getData().getVals().get(0).get(0).getVal());
			} else if (result != null && result.succeed()) {
				callBack.onfailed(result);
			} else {
				callBack.onfailed(null);
			}
		}
	}

	/**
	 * MS1设置闹钟
	 */
	class MS1SetTimer extends AsyncTask<Void, Void, BLStdControlResult> {

		/**
		 * Per-execution request data; the progress dialog is created in onPreExecute and dismissed
		 * in onPostExecute.
		 */
		private String did = "";
		private BLStdControlParam dataStr = null;
		private MS1ControlCallBack callBack = null;
		private Context mContext = null;
		private BLProgressDialog myProgressDialog;

		public MS1SetTimer(Context context, String did, BLStdControlParam dataStr, MS1ControlCallBack mCls) {
			this.did = did;
			this.dataStr = dataStr;
			callBack = mCls;
			mContext = context;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			myProgressDialog = BLProgressDialog.createDialog(mContext, null);
			myProgressDialog.show();
		}

		@Override
		protected BLStdControlResult doInBackground(Void... params) {
			return BLLetWrapperUtil.dnaCtrl(null, did, null, dataStr);
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			if (myProgressDialog.isShowing()) {
				myProgressDialog.dismiss();
			}

			if (result != null && result.getData() != null && result.succeed()) {
				// The first returned value is parsed with Gson as an HttpBaseResult; only code 200
				// counts as success, and the callback then receives the whole SDK result rather
				// than the parsed value.
				HttpBaseResult baseResult = new Gson().fromJson(result.getData().getVals().get(0).get(0).getVal().toString(), HttpBaseResult.class);
				if (baseResult.getCode() == 200) {
					callBack.success(result);
				} else {
					callBack.onfailed(result);
				}
			} else {
				callBack.onfailed(null);
			}
		}

	}

	/**
	 * Sends "bindsource" for info and, on success, updates current; mContext must be an Activity
	 * because onPostExecute casts it to inflate the success layout.
	 */
	class MS1BindTask extends AsyncTask<Void, Void, BLStdControlResult> {
		private String did = "";
		private MS1BindSourceResult info = null;
		private MS1BindSourceResult current = null;
		private Context mContext = null;

		public MS1BindTask(Context mContext, String did, MS1BindSourceResult current, MS1BindSourceResult info) {
			this.did = did;
			this.info = info;
			this.mContext = mContext;
			this.current = current;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected BLStdControlResult doInBackground(Void... params) {
			BLStdControlResult result = null;

			// The entire info object, not just its first entry, is serialised with fastjson as the
			// command value.
			BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("bindsource", JSON.toJSON(info).toString());
			// Any exception from dnaCtrl is caught and leaves result null, which later shows the
			// generic network error toast.
			try {
				result = BLLetWrapperUtil.dnaCtrl(null, did, null, dataStr);
			} catch (Exception e) {
				e.printStackTrace();

			}

			return result;
		}

		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);

			if (result != null && result.getData() != null && result.succeed()) {
				HttpBaseResult baseResult = new Gson().fromJson(result.getData().getVals().get(0).get(0).getVal().toString(), HttpBaseResult.class);
				// A parsed code other than 200, or a null parse, leaves current unchanged and
				// shows nothing.
				if (baseResult != null&&baseResult.getCode()==200) {
					//绑定成功
					int bindPostion = -1;
					// Linear search of current by source: a match is replaced, otherwise the new
					// entry is appended; with current sources [A, B], binding B replaces index 1,
					// binding C grows the list to 3. The change is made in the caller's own
					// object.
					for (int i=0; i<current.getMap().size(); i++) {
						if (current.getMap().get(i).getSource().equals(info.getMap().get(0).getSource())) {
							bindPostion = i;
							break;
						}
					}
					if (bindPostion!=-1) {
						current.getMap().set(bindPostion, info.getMap().get(0));
					}else {
						current.getMap().add(info.getMap().get(0));
					}

					View view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.ms1_bound_success_layout, null);
					TextView textView = (TextView) view.findViewById(R.id.bound_name);
					// The dialog shows the 1-based slot of the source in SOURCE_ARRAY, so a source
					// at index 2 shows "3" and an unmatched source shows "1".
					textView.setText(String.valueOf(checkOutPostion(info.getMap().get(0).getSource()) + 1));
					BLAlert.showCustomViewDilog(mContext, view, mContext.getString(R.string.perfect_experience), null, new BLAlert.DialogOnClickListener() {
						@Override
						public void onPositiveClick() {
							// Confirming plays the newly bound source and, on success, opens the
							// home page.
							playSource(mContext, did, info);
						}

						@Override
						public void onNegativeClick() {
						}
					}).setCanceledOnTouchOutside(true);

				}

			} else if (result != null && !result.succeed()) {
				// The SDK's failure status is turned into a readable message by
				// BLNetworkErrorMsgUtils.
				BLCommonUtils.toastShow(mContext, BLNetworkErrorMsgUtils.codeMessage(mContext, result.getStatus()));
			} else {
				// Reached when result is null, either from an exception in doInBackground or a
				// null return from dnaCtrl.
				BLCommonUtils.toastShow(mContext, R.string.err_network);
			}
		}
	}

	/**
	 * Returns the first index in MS1Constat.SOURCE_ARRAY equal to source, or 0 when nothing
	 * matches, so an unknown source is reported the same as the first one.
	 */
	private int checkOutPostion(String source) {
		for (int i = 0; i < MS1Constat.SOURCE_ARRAY.length; i++) {
			if (MS1Constat.SOURCE_ARRAY[i].equals(source)) {
				return i;
			}
		}
		return 0;
	}
}
