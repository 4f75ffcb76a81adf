/*
 * Shows the alarms stored on a device and edits them remotely. On create it reads the bind list, a
 * device id and the device info from the intent, then sends the phone's weekday and time to the
 * device under "setalarmtime". Each resume sends "queryalarm", parses each returned slot string
 * into an M1AlarmInfo, and redraws the list and the empty hint. A delete or an enable toggle
 * builds a modified copy of the list, encodes it with setAlarm and sends it as "setalarm"; the
 * shown list is replaced only when the device reports success. Adding or editing opens
 * MS1AlarmSetActivity with the list and a slot index.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1AlarmInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1QueryAlarmResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLStdData;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class MS1AlarmListActivity extends TitleActivity {

	private LinearLayout	 mHintLayout;
	private ListView		 mAlarmListView;
	private AlarmAdapter	 mAlarmAdapter;
	/**
	 * Shared by the adapter, the query task and setAlarmList; it is cleared and refilled on each
	 * query and replaced wholesale after a successful save.
	 */
	private List<M1AlarmInfo> mM1AlarmInfoList = new ArrayList<M1AlarmInfo>();
	public BLDeviceInfo mDeviceInfo= null;
	private M1BindSourceResult	ms1BindSourceResult	= null;
	private String did ;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms1_alarm_list_layout);
		setTitle(R.string.alarm);
		setBackWhiteVisible();
		findView();
		setListener();
		mAlarmAdapter = new AlarmAdapter();
		mAlarmListView.setAdapter(mAlarmAdapter);

		// The bind list and device info are only passed on to MS1AlarmSetActivity, while did is
		// used only by the clock sync task.
		ms1BindSourceResult = (M1BindSourceResult) getIntent().getSerializableExtra("INTENT_BIND_LIST");
		did = getIntent().getStringExtra("INTENT_ID");
		mDeviceInfo = (BLDeviceInfo) this.getIntent().getSerializableExtra("INTENT_DEVICE");
		// Runs on the default AsyncTask executor, separately from the query started in onResume,
		// so the two device calls are not ordered against each other.
		new SetAlermTimeTask().execute();
	}

	/**
	 * The control result is not checked, so a failed clock sync shows no message.
	 */
	class SetAlermTimeTask extends AsyncTask<Void, Void, BLStdControlResult>{
		@Override
		protected BLStdControlResult doInBackground( Void... params ) {
			// %2d pads with spaces rather than zeros, so weekday 3 at 9:05:07 is sent as "3: 9: 5:
			// 7".
			BLStdControlParam param = BLDevCtrDataUtils.setDevStatus("setalarmtime",String.format("%d:%2d:%2d:%2d",
					BLCommonUtils.getWeekByDate(), BLCommonUtils.getPhoneHour(), BLCommonUtils.getPhoneMin(), BLCommonUtils.getPhoneSeconds()));
			return BLLetWrapperUtil.dnaCtrl(null,did,null,param);
		}

		@Override
		protected void onPostExecute( BLStdControlResult result ) {
			super.onPostExecute(result);
		}
	}

	private void findView() {
		mHintLayout = (LinearLayout) findViewById(R.id.alarm_hint_layout);
		mAlarmListView = (ListView) findViewById(R.id.list_alarm);
	}

	private void setListener() {
		setRightButtonOnClickListener(R.drawable.m1_add, new OnSingleClickListener() {

			@Override
			public void doOnClick( View v ) {
				// At most ten alarms can be added; the current size goes as INTENT_TYPE, which is
				// the index the new alarm will take.
				if( mM1AlarmInfoList.size() < 10 ) {
					Intent nextIntent = new Intent();
					nextIntent.putParcelableArrayListExtra("INTENT_ARRAY", (ArrayList<? extends Parcelable>) mM1AlarmInfoList);
					nextIntent.putExtra("INTENT_BIND_LIST", ms1BindSourceResult);
					nextIntent.putExtra("INTENT_DEVICE", mDeviceInfo);
					nextIntent.putExtra("INTENT_TYPE", mM1AlarmInfoList.size());
					nextIntent.setClass(MS1AlarmListActivity.this, MS1AlarmSetActivity.class);
					startActivity(nextIntent);
				} else {
					BLCommonUtils.toastShow(MS1AlarmListActivity.this, R.string.m1_max_alram_length);
				}
			}
		});

		mAlarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView<?> adapterView, View view, int position, long id ) {
				Intent nextIntent = new Intent();
				nextIntent.putParcelableArrayListExtra("INTENT_ARRAY", (ArrayList<? extends Parcelable>) mM1AlarmInfoList);
				nextIntent.putExtra("INTENT_TYPE", position);
				// The tapped alarm goes alongside its position so the set screen can replace that
				// slot in the full list.
				nextIntent.putExtra("INTENT_ACTION", (Parcelable) mM1AlarmInfoList.get(position));
				nextIntent.putExtra("INTENT_DEVICE", mDeviceInfo);
				nextIntent.putExtra("INTENT_BIND_LIST", ms1BindSourceResult);
				nextIntent.setClass(MS1AlarmListActivity.this, MS1AlarmSetActivity.class);
				startActivity(nextIntent);
			}
		});
		mAlarmListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick( AdapterView<?> adapterView, View view, final int position, long id ) {
				BLAlert.showDilog(MS1AlarmListActivity.this, R.string.str_common_hint, R.string.delete_task_hint, R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {

					@Override
					public void onPositiveClick() {
						super.onPositiveClick();
						// Removes from a copy so the shown list stays unchanged until the device
						// confirms the new list.
						List<M1AlarmInfo> list = new ArrayList<M1AlarmInfo>();
						list.addAll(mM1AlarmInfoList);
						list.remove(position);
						setAlarmList(list);
					}
				});
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Querying on every resume reloads the list after returning from MS1AlarmSetActivity.
		queryAlarmList();
	}

	private void queryAlarmList() {
		BLStdControlParam dataStr = BLDevCtrDataUtils.getDevStatus("queryalarm");
		new MS1GetTimer(this,mDeviceInfo.getDid(),dataStr).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	/**
	 * Shows a progress dialog while one device control call runs, then rebuilds mM1AlarmInfoList
	 * from the reply.
	 */
	class MS1GetTimer extends AsyncTask<Void, Void, BLStdControlResult>{
		private BLProgressDialog myProgressDialog;
		private String did			= "";
		private BLStdControlParam dataStr	= null;
		private Context mContext = null;

		public MS1GetTimer(Context context,String did, BLStdControlParam dataStr) {
			this.did = did;
			this.dataStr = dataStr;
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myProgressDialog = BLProgressDialog.createDialog(mContext, null);
			myProgressDialog.show();
		}

		@Override
		protected BLStdControlResult doInBackground( Void... params ) {
			return BLLetWrapperUtil.dnaCtrl(null, did, null, dataStr);
		}

		@Override
		protected void onPostExecute( BLStdControlResult result ) {
			super.onPostExecute(result);
			// The dialog is dismissed before any parsing, so it closes whether or not the reply is
			// usable.
			if( myProgressDialog.isShowing() ) {
				myProgressDialog.dismiss();
			}
			if( result != null && result.getData() != null && result.succeed()) {
				Gson gson = new Gson();
				// The JSON payload is the first value of the first entry in the reply's vals.
				String optDesc = ((BLStdData.Value)((ArrayList) result.getData().getVals().get(0)).get(0)).getVal().toString();
				MS1QueryAlarmResult alramResult = (MS1QueryAlarmResult) gson.fromJson(optDesc,MS1QueryAlarmResult.class);

				if(alramResult != null){
					mM1AlarmInfoList.clear();
					for( String string : alramResult.getMap() ) {
						// Empty slots come back as "NONE" and are not listed.
						if( !"NONE".equals(string) ) {
							M1AlarmInfo alarmInfo = new M1AlarmInfo();
							// A slot reads enable-hour:minute-hexdays-url with an optional fifth
							// mode part; for example a days part of "83" is 131, which sets bits 0
							// and 1, so weeks[0] and weeks[1] become 1, and bit 7 sets recycle to
							// 1.
							String[] alarmArray = string.split("-");
							alarmInfo.setEnable(Integer.parseInt(alarmArray[0]));
							String[] time = alarmArray[1].split(":");
							alarmInfo.setHour(Integer.parseInt(time[0]));
							alarmInfo.setMin(Integer.parseInt(time[1]));

							int weekFlag = Integer.parseInt(alarmArray[2], 16);
							int[] weeks = new int[7];
							for( int i = 0; i < 7; i++ ) {
								if( ((weekFlag >> i) & 0x1) == 1 ) {
									weeks[i] = 1;
								}
							}
							alarmInfo.setWeeks(weeks);
							alarmInfo.setRecycle(((weekFlag >> 7) & 0x1));
							alarmInfo.setUrl(alarmArray[3]);
							// Without a fifth part the mode is left at whatever M1AlarmInfo holds
							// by default.
							if(alarmArray.length > 4){
								alarmInfo.setMode(Integer.parseInt(alarmArray[4]));
							}
							mM1AlarmInfoList.add(alarmInfo);
						}
					}
				}else{
					// The reply arrived but held no alarm data, so the list keeps its previous
					// contents.
					BLCommonUtils.toastShow(mContext, R.string.timer_get_error);
				}

				// Both the hint and the list are refreshed after a parsed reply, including when
				// every slot was "NONE".
				refreshView();
				mAlarmAdapter.notifyDataSetChanged();
			} else {
				BLCommonUtils.toastShow(mContext, R.string.timer_get_error);
			}
		}
	}


	/**
	 * Sends the whole list, not a single change; the list argument becomes the shown list only
	 * after the device accepts it.
	 */
	public void setAlarmList(final List<M1AlarmInfo> list){

		BLStdControlParam dataStr = BLDevCtrDataUtils.setDevStatus("setalarm", JSON.toJSON(setAlarm(list)).toString());
		MS1BoundUnit.getInstance(this).setMS1Timer(MS1AlarmListActivity.this, mDeviceInfo.getDid(), dataStr, new MS1BoundUnit.MS1ControlCallBack() {

			@Override
			public  <T> void success(T data) {
				// Takes the caller's copy as the new list, so later edits start from what the
				// device now holds.
				mM1AlarmInfoList = list;
				refreshView();
				mAlarmAdapter.notifyDataSetChanged();
			}

			@Override
			public <T> void onfailed(T data) {
				// A result object carries a device status code to turn into a message; no object
				// means a plain network error toast.
				if( data != null ) {
					BLStdControlResult result = (BLStdControlResult) data;
					BLNetworkErrorMsgUtils.codeMessage(MS1AlarmListActivity.this, result.getStatus());
				} else {
					BLCommonUtils.toastShow(MS1AlarmListActivity.this, R.string.str_err_network);
				}
			}
		});
	}

	private void refreshView() {
		if( mM1AlarmInfoList.isEmpty() ) {
			mHintLayout.setVisibility(View.VISIBLE);
		} else {
			mHintLayout.setVisibility(View.GONE);
		}
	}

	class AlarmAdapter extends BaseAdapter {
		/**
		 * Week names are indexed the same as the weeks array, one per bit of the encoded days
		 * value.
		 */
		String[]	mWeekArray		= getResources().getStringArray(R.array.m1_week_array);
		String[]	mSoureNameArray	= getResources().getStringArray(R.array.m1_source_v71_array);

		@Override
		public int getCount() {
			return mM1AlarmInfoList.size();
		}

		@Override
		public Object getItem( int position ) {
			return mM1AlarmInfoList.get(position);
		}

		@Override
		public long getItemId( int position ) {
			return position;
		}

		@Override
		public View getView( final int position, View convertView, ViewGroup parent ) {
			ViewHolder holder = null;
			final M1AlarmInfo data;
			if( convertView == null ) {
				convertView = getLayoutInflater().inflate(R.layout.ms1_alarm_item_layout, null);
				holder = new ViewHolder();
				holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
				holder.sourceView = (TextView) convertView.findViewById(R.id.tv_source);
				holder.weekView = (TextView) convertView.findViewById(R.id.tv_week);
				holder.enableView = (ImageView) convertView.findViewById(R.id.btn_enable);
				holder.alarmLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			data = mM1AlarmInfoList.get(position);
			// The shown time is the stored hour and minute with the device's time difference
			// subtracted, so it can differ from the values sent to the device.
			long alarmMill = BLCommonUtils.changeDataToMill(data.getHour(), data.getMin())-mDeviceInfo.getTimeDiff();
			holder.timeView.setText(BLCommonUtils.toTime(BLCommonUtils.getHourByMill(alarmMill), BLCommonUtils.getMinByMill(alarmMill)));
			holder.sourceView.setText(getSoureName(data.getUrl()));
			holder.weekView.setText(getweeks(data.getWeeks()));
			if( data.getEnable() == 1 ) {
				holder.enableView.setBackgroundResource(R.drawable.switch_on);
				holder.alarmLayout.setBackgroundResource(R.drawable.list_item_white_selector);
			} else {
				holder.enableView.setBackgroundResource(R.drawable.switch_off);
				holder.alarmLayout.setBackgroundResource(R.drawable.list_item_gray_selector);
			}
			holder.enableView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick( View v ) {
					List<M1AlarmInfo> list = new ArrayList<M1AlarmInfo>();
					list.addAll(mM1AlarmInfoList);
					Gson gson = new Gson();
					// A Gson round trip gives a separate copy, so toggling does not change the
					// item still held by the shown list if the save fails.
					M1AlarmInfo info = gson.fromJson(gson.toJson(list.get(position)), M1AlarmInfo.class);
					list.set(position, info);
					// The new value comes from data, the item bound when this row was drawn.
					info.setEnable(data.getEnable() == 1 ? 0 : 1);
					setAlarmList(list);
				}
			});
			return convertView;
		}

		/**
		 * No days selected gives the run-once text and all seven gives the every-day text;
		 * otherwise the day names are joined with commas, so [1,0,1,0,0,0,0] shows mWeekArray[0]
		 * and mWeekArray[2] separated by a comma.
		 */
		private String getweeks( int[] timerWeekData ) {
			StringBuffer weekBuffer = new StringBuffer();
			boolean everyday = true;
			for( int i = 0; i < timerWeekData.length; i++ ) {
				if( timerWeekData[i] == 1 ) {
					weekBuffer.append(mWeekArray[i]);
					weekBuffer.append(",");
				} else {
					everyday = false;
				}
			}
			if(TextUtils.isEmpty(weekBuffer)){
				return getString(R.string.run_one_time);
			}
			if( everyday ) {
				return getString(R.string.every_day);
			} else {
				// The last comma is cut off by taking everything before its index.
				return weekBuffer.toString().substring(0, weekBuffer.toString().lastIndexOf(","));
			}
		}

		/**
		 * A url with no match in MS1Constat.SOURCE_ARRAY falls back to index 0, the first source
		 * name.
		 */
		private String getSoureName( String url ) {
			int index = 0;
			for( int i = 0; i < MS1Constat.SOURCE_ARRAY.length; i++ ) {
				if( url.equals(MS1Constat.SOURCE_ARRAY[i]) ) {
					index = i;
					break;
				}
			}
			return mSoureNameArray[index];
		}

		private class ViewHolder {
			TextView	timeView;
			TextView	sourceView;
			TextView	weekView;
			ImageView	enableView;
			RelativeLayout alarmLayout;
		}
	}

	/**
	 * Builds one slot string per alarm in list order, the reverse of the parsing in MS1GetTimer;
	 * hour and minute are not zero-padded, so 7:05 becomes "7:5".
	 */
	public static MS1QueryAlarmResult setAlarm(List<M1AlarmInfo> list){
		MS1QueryAlarmResult alramResult = new MS1QueryAlarmResult();
		alramResult.setCommand("alarm-setting");

		String[] map = new String[list.size()];
		for( int j = 0; j< list.size(); j++){
			M1AlarmInfo alarmInfo = list.get(j);
			StringBuffer buffer = new StringBuffer();
			buffer.append(alarmInfo.getEnable());
			buffer.append("-");
			buffer.append(alarmInfo.getHour());
			buffer.append(":");
			buffer.append(alarmInfo.getMin());
			buffer.append("-");

			int week = 0;
			int recycle = 0;
			// Each selected day i sets bit i, and any selected day also turns on the repeat flag.
			for( int i = 0; i < 7; i++ ) {
				if( alarmInfo.getWeeks()[i] == 1 ) {
					week = week | (1 << i);
					recycle = 1;
				}
			}
			// The repeat flag goes to bit 7, so days 0 and 1 give 3 | 128 = 131, written as hex
			// "83"; with no days the value is 0 and the alarm runs once.
			recycle = recycle << 7;
			week = week | recycle;

			buffer.append(Integer.toHexString(week));
			buffer.append("-");

			buffer.append(alarmInfo.getUrl());
			buffer.append("-");

			// The mode part is always written, although the parser treats it as optional.
			buffer.append(alarmInfo.getMode());
			map[j] = buffer.toString();
		}
		alramResult.setMap(map);
		return alramResult;
	}
}
