/*
 * Shows the rules stored on the device that A1HomeActivity holds as a pull-to-refresh list, and
 * lets the user delete a rule with a long press. A pull runs GetIFTTTListTask, which sends a
 * parser-built request through dnaPassthrough and replaces the activity's mIftttList with the
 * parsed reply. DeleteIFTTTTask sends a delete request for one rule and, only on success, removes
 * that rule from the same list. The list belongs to A1HomeActivity, so the adapter reads it
 * directly and each change is followed by notifyDataSetChanged. Each row combines the rule's
 * sensor, trigger direction, threshold, target name, device icon and optional time window.
 */
package cn.com.broadlink.econtrol.plus.activity.a1;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.dataparse.BLNetWorkDataParser;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTT;
import cn.com.broadlink.econtrol.dataparse.data.A1IFTTTResult;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.data.BLEairConstant;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLDeviceInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLPassthroughResult;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.List;

public class A1IFTTTListFragment extends BaseFragment{
	
	private A1HomeActivity  mA1HomeActivty; 
	private PtrClassicFrameLayout mBLPullToRefreshView;
	private ListView mIftttListView;
	private IFTTTAdapter mIFTTTAdapter;
	
	@Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		
        View view = inflater.inflate(R.layout.a1_ifttt_list_layout, container,false);
        // The cast ties this fragment to A1HomeActivity; inside any other activity it throws
        // ClassCastException.
        mA1HomeActivty  = (A1HomeActivity)getActivity();
        // The parser must be set before setListener and the refresh below, because both background
        // tasks use it.
        mNetWorkDataParser = BLNetWorkDataParser.getInstace();
        findView(view);
        setListener();
        mBLPullToRefreshView.setRefreshing();
        
        mIFTTTAdapter = new IFTTTAdapter(getActivity());
        mIftttListView.setAdapter(mIFTTTAdapter);
       
        return view;
    }
	
	private void findView(View mainView) {
		mBLPullToRefreshView = (PtrClassicFrameLayout)mainView.findViewById(R.id.pull_refresh_view);
		mIftttListView = (ListView)mainView.findViewById(R.id.ifttt_listview);
	}
	
	private BLNetWorkDataParser mNetWorkDataParser;
	private void setListener(){
		
		mBLPullToRefreshView.setLastUpdateTimeRelateObject(A1IFTTTListFragment.this);
    	mBLPullToRefreshView.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Runs on the application's shared executor rather than AsyncTask's default serial
                // one.
                new GetIFTTTListTask().executeOnExecutor(
                		EControlApplication.FULL_TASK_EXECUTOR
                		);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed only when the list cannot scroll further up, so pulling
                // mid-list scrolls instead of refreshing.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mIftttListView, header);
            }
        });
    	
    	mIftttListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				deleteIftttInfoAlert(position);
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
    	
    	mIftttListView.setOnItemClickListener(new OnSingleItemClickListener() {

			@Override
			public void doOnClick(AdapterView<?> parent, View view, int position,
					long id) {
				
			}
		});
    	
	}
	
	/**
	 * Only the position is captured here; the rule itself is read from the shared list when the
	 * user confirms.
	 */
	private void deleteIftttInfoAlert(final int position) {
		BLAlert.showDilog(
				getActivity(), 
				R.string.str_common_hint, 
				R.string.str_settings_place_confirm_delete_member,
				R.string.str_common_sure,
				R.string.str_common_cancel, 
				new BLDialogOnClickListener(){
					
					@Override
					public void onPositiveClick() {
						super.onPositiveClick();

						// The rule object, not its position, is handed to the task, which needs it
						// both for its device index and for removal afterwards.
						new DeleteIFTTTTask().execute(mA1HomeActivty.mIftttList.get(position));
					}
				});
	}
	
	private class GetIFTTTListTask extends AsyncTask<Void, Void, BLPassthroughResult>{

		@Override
		protected BLPassthroughResult doInBackground(Void... params) {
			
			byte[] sendData = mNetWorkDataParser.getIFTTT();
			// The device is addressed by the did of the activity's device info; the reply bytes
			// come back in the result's data.
			return BLLet.Controller.dnaPassthrough(mA1HomeActivty.mDeviecInfo.getDid(), null, sendData);
			
		}
		@Override
		protected void onPostExecute(BLPassthroughResult result) {
			// The pull header is closed first, whatever the outcome, so a failed request does not
			// leave it spinning.
			mBLPullToRefreshView.refreshComplete();
			if(result != null && result.succeed()){
				
				A1IFTTTResult a1iftttResult = mNetWorkDataParser.parseIFTTTList(result.getData());
				// If the reply cannot be parsed, the old list stays in place and is simply
				// redrawn.
				if(a1iftttResult != null){
					mA1HomeActivty.mIftttList.clear();
					mA1HomeActivty.mIftttList.addAll(a1iftttResult.iftttList);
				}
					
				mIFTTTAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private class DeleteIFTTTTask extends AsyncTask<A1IFTTT, Void, BLBaseResult>{

		/**
		 * Saved in the background step so onPostExecute knows which entry to remove from the list.
		 */
		private A1IFTTT a1IFTTT;
		private BLProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created and shown on the UI thread before the request; it is dismissed in
			// onPostExecute whether or not the delete succeeded.
			progressDialog = BLProgressDialog.createDialog(
					getActivity(), null);
			progressDialog.show();
		}
		
		@Override
		protected BLBaseResult doInBackground(A1IFTTT...  a1iftt) {
			a1IFTTT = a1iftt[0];
			// The request names the rule by its own index field, not by its list position.
			byte[] sendData = mNetWorkDataParser.deleteIFTTT(a1IFTTT.index);
			return BLLet.Controller.dnaPassthrough(mA1HomeActivty.mDeviecInfo.getDid(), null, sendData);
			
		}
		@Override
		protected void onPostExecute(BLBaseResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if(result != null && result.succeed()){
				
				// List.remove(Object) drops the first entry equal to the saved rule, so a failed
				// request leaves the list unchanged.
				mA1HomeActivty.mIftttList.remove(a1IFTTT);
				mIFTTTAdapter.notifyDataSetChanged();
				
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is shared with the activity and may have changed while this fragment was
		// hidden.
		mIFTTTAdapter.notifyDataSetChanged();
	}
	
	class IFTTTAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		private String lights[];
		private String airs[];
		private String voise[];
		private String mWeeksDay[];
		private String mEairSensorNamList[];
		private BLImageLoaderUtils  mImageLoaderUtils;
		private BLModuleInfoDao moduleInfoDao;
		private BLDeviceInfoDao deviceInfoDao;
		
		/**
		 * The label arrays are loaded once per adapter. If creating a DAO fails, that DAO stays
		 * null, and the icon lookup in getView then ends in its catch block, so rows show no
		 * device icon.
		 */
		public IFTTTAdapter(Context context){
			mInflater = LayoutInflater.from(context);
			lights = getResources().getStringArray(R.array.light_array);
			airs = getResources().getStringArray(R.array.air_array);
			voise = getResources().getStringArray(R.array.voice_array);
			mWeeksDay = getResources().getStringArray(R.array.week_array);
			mEairSensorNamList = getResources().getStringArray(R.array.eair_sensor_array);
			mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
			try {
				moduleInfoDao = new BLModuleInfoDao(getHelper());
				deviceInfoDao = new BLDeviceInfoDao(getHelper());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			return mA1HomeActivty.mIftttList.size();
		}

		@Override
		public A1IFTTT getItem(int position) {
			return mA1HomeActivty.mIftttList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id; rules have no stable id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			// Standard view-holder reuse: the child lookups run only when a row is first inflated,
			// and recycled rows reuse the cached views.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.ifttt_list_item_layout, null);
				viewHolder.value = (TextView)convertView.findViewById(R.id.iftt_all);
				viewHolder.deviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
				viewHolder.sensorIcon = (ImageView) convertView.findViewById(R.id.eair_sensor);
				viewHolder.exectueTime = (TextView) convertView.findViewById(R.id.exectue_time);
				viewHolder.exectueWeek = (TextView) convertView.findViewById(R.id.exectue_week);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			StringBuffer sb = new StringBuffer();
			
			// sensor types: 0 temperature, 1 humidity, 2 light, 3 air quality, 4 noise
			int sensorType = getItem(position).eairSensorType;
			// Sensor types beyond the names array fall back to index 0; with 5 names, type 7 is
			// labelled with name 0.
			if(getItem(position).eairSensorType >= mEairSensorNamList.length){
				sensorType = 0;
			}
			sb.append(A1IFTTTListFragment.this.getString(R.string.str_main_choose_when, mEairSensorNamList[sensorType]));
			// For the air-quality sensor the direction words are swapped, so CONDITION_UP appends
			// the "down" string and CONDITION_DOWN appends "up". Any other trigger value adds no
			// direction.
			switch (getItem(position).eairTrigger) {
			case BLEairConstant.Trigger.CONDITION_UP:{
				if(sensorType == BLEairConstant.SensorType.EAIR_AIR ){
					sb.append(A1IFTTTListFragment.this.getString(R.string.str_main_down));
				}else{
					sb.append(A1IFTTTListFragment.this.getString(R.string.str_main_up));
				}
				break;
			}
			case BLEairConstant.Trigger.CONDITION_DOWN:{
				if(sensorType == BLEairConstant.SensorType.EAIR_AIR ){
					sb.append(A1IFTTTListFragment.this.getString(R.string.str_main_up));
				}else{
					sb.append(A1IFTTTListFragment.this.getString(R.string.str_main_down));
				}
				break;
			}
			default:
				break;
			}
			
			// Temperature and humidity show the raw number with a unit. Light, air and noise use
			// the value as an index into their label arrays; for example, light value 2 shows
			// lights[2].
			switch (sensorType) {
			case BLEairConstant.SensorType.EAIR_TEMP:{
				sb.append(A1IFTTTListFragment.this.getString(R.string.str_main_to, getItem(position).eairSensorValueInteger+ A1IFTTTListFragment.this.getString(R.string.str_devices_celsius)));
				break;
			}
			case BLEairConstant.SensorType.EAIR_HUMIDITY:{
				sb.append(A1IFTTTListFragment.this.getString(R.string.str_main_to, getItem(position).eairSensorValueInteger+"%"));
				break;
			}
			case BLEairConstant.SensorType.EAIR_LIGHT:{
				sb.append(A1IFTTTListFragment.this.getString(R.string.str_main_to, lights[getItem(position).eairSensorValueInteger]));
				break;
			}
			case BLEairConstant.SensorType.EAIR_AIR:{
				sb.append(A1IFTTTListFragment.this.getString(R.string.str_main_to, airs[getItem(position).eairSensorValueInteger]));
				break;
			}
			case BLEairConstant.SensorType.EAIR_VOICE:{
				sb.append(A1IFTTTListFragment.this.getString(R.string.str_main_to, voise[getItem(position).eairSensorValueInteger]));
				break;
			}
			default:
				break;
			}
			

			sb.append(new String(getItem(position).itemName));
			
			viewHolder.value.setText(sb.toString());
			// Cleared before the asynchronous load so a recycled row does not keep the previous
			// rule's icon.
			viewHolder.deviceIcon.setImageDrawable(null);
			
			try {
				// Finds the local device by its formatted MAC. The first module stored for that
				// device supplies the icon path.
				BLDeviceInfo deviceInfo = deviceInfoDao.queryDevInfoByMac(BLCommonUtils.formatMac(getItem(position).mac));
				
				if(deviceInfo != null){
					final List<BLModuleInfo> moduleInfoList = moduleInfoDao.queryModuleInfoByDeviceId(deviceInfo.getDid());
					if(!moduleInfoList.isEmpty()){
						final BLModuleInfo moduleInfo = moduleInfoList.get(0);
						mImageLoaderUtils.displayImage(
								moduleInfo.getIconPath(), 
								viewHolder.deviceIcon,
								new SimpleImageLoadingListener(){

									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										super.onLoadingComplete(imageUri, view, loadedImage);
										
										// For RM-type modules, the fixed remote drawable replaces
										// the downloaded image once loading finishes.
										if(BLModuleType.isRmModule(moduleInfo.getType())){
											((ImageView)view).setImageResource(R.drawable.icon_dev_remote);
										}
										
									}
									
								});
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
			
			if (getItem(position).timeEnable == 1) {
				
				viewHolder.exectueTime.setVisibility(View.VISIBLE);
				viewHolder.exectueWeek.setVisibility(View.VISIBLE);
				
				// The device stores hours and minutes in its own time. Subtracting the device's
				// time difference converts them to phone time, and indices 3 and 4 of the date
				// array are then read as hour and minute.
				long startTime = BLDateUtils.dateToMillis(getItem(position).mStartEairTimeInfo.hour, getItem(position).mStartEairTimeInfo.minute, 0) - mA1HomeActivty.mDeviecInfo.getTimeDiff();
				long endTime = BLDateUtils.dateToMillis(getItem(position).mEndEairTimeInfo.hour, getItem(position).mEndEairTimeInfo.minute, 0) - mA1HomeActivty.mDeviecInfo.getTimeDiff();
				

				int[] startTimeArray = BLDateUtils.millsToDateArray(startTime);
				int[] endTimeArray = BLDateUtils.millsToDateArray(endTime);

				viewHolder.exectueTime.setText(formatTime(startTimeArray[3],startTimeArray[4], endTimeArray[3], endTimeArray[4]));
				// The unshifted start time is compared with the shifted one to get a day offset.
				// That offset moves the weekday flags when the time shift crosses midnight.
				long currentTime = BLDateUtils.dateToMillis(getItem(position).mStartEairTimeInfo.hour, getItem(position).mStartEairTimeInfo.minute, 0);

				int day = BLDateUtils.getDiffDay(currentTime, startTime);

				int[] weeks = BLDateUtils.getNewWeeksFromDeviceToPhone(getItem(position).mStartEairTimeInfo.weeks, day);
				viewHolder.exectueWeek.setText(getweeks(weeks));

			} else {
				viewHolder.exectueTime.setVisibility(View.GONE);
				viewHolder.exectueWeek.setVisibility(View.GONE);
			}
			
			// This switch uses the raw sensor type, not the clamped one, so an out-of-range type
			// sets no background here.
			switch (getItem(position).eairSensorType) {
			case BLEairConstant.SensorType.EAIR_TEMP:
				viewHolder.sensorIcon.setBackgroundResource(R.drawable.temperature);
				break;
			case BLEairConstant.SensorType.EAIR_HUMIDITY:
				viewHolder.sensorIcon.setBackgroundResource(R.drawable.water);
				break;
			case BLEairConstant.SensorType.EAIR_LIGHT:
				viewHolder.sensorIcon.setBackgroundResource(R.drawable.sun);
				break;
			case BLEairConstant.SensorType.EAIR_AIR:
				viewHolder.sensorIcon.setBackgroundResource(R.drawable.air);
				break;
			case BLEairConstant.SensorType.EAIR_VOICE:
				viewHolder.sensorIcon.setBackgroundResource(R.drawable.sound);
				break;
			}
			
			return convertView;
		}
		
		/**
		 * Builds the weekday text from seven on/off flags, with mWeeksDay[i] naming flag i. No day
		 * set gives "execute once" and every day set gives "everyday". Otherwise the days are
		 * joined with commas and the trailing comma is cut off; flags {1,0,1,0,0,0,0} give
		 * "day0,day2".
		 */
		private String getweeks(int[] weeks) {
			StringBuffer buffer = new StringBuffer();
			boolean isEveryday = true;
			int day = 0;
			for (int i = 0; i < weeks.length; i++) {
				if (weeks[i] == 1) {
					buffer.append(mWeeksDay[day]).append(",");
				} else {
					isEveryday = false;
				}
				day++;
			}

			if (TextUtils.isEmpty(buffer)) {
				return A1IFTTTListFragment.this.getString(R.string.str_common_execute_only_once);
			}

			if (isEveryday) {
				return A1IFTTTListFragment.this.getString(R.string.str_statistics_everyday);
			}

			return buffer.toString().substring(0, buffer.toString().lastIndexOf(","));
		}
		
		private String formatTime(int startHour, int startMin, int endHour, int endMin) {
			// Zero-pads each field; 8, 5, 17, 30 gives "08:05 - 17:30".
			return String.format("%02d:%02d - %02d:%02d", startHour, startMin, endHour, endMin);
		}

		/**
		 * Caches one row's child views in the row's tag.
		 */
		class ViewHolder{
			TextView value;
			ImageView  deviceIcon;
			ImageView  sensorIcon;
			TextView  exectueTime;
			TextView  exectueWeek;
		}
		
	}
}
