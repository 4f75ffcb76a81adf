/*
 * Shows the settings page for a smart-plug device and its module record, both read from the
 * launching intent, and sends each row to a further screen: appliance editing, room choice,
 * standby power, firmware and device info. onCreate must bind views first, then set listeners,
 * then fill the views, since initView writes into the bound views. Screens opened for a result
 * with request code 5 or 10 hand back an updated module or standby setting, and the labels here
 * are refreshed from it. The standby setting is read from the device on a background task and
 * cached in mStandbyInfo, and back() returns the current module to the caller.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DevFirmwareVersionActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceInfoActivity;
import cn.com.broadlink.econtrol.plus.activity.StandbyActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.EditModuleRoomActivity;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevParamsGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSuidInfo;
import cn.com.broadlink.econtrol.plus.data.BLSmartPlugUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.dev.data.BLStandbyInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpMoreActivity extends TitleActivity {
	
	/**
	 * Module record passed in under INTENT_MODEL; replaced by the edited copy after a
	 * request-code-5 result and handed back to the caller by back().
	 */
	private BLModuleInfo       mModuleInfo;
	private ImageView          mModuleIconView;
	private TextView           mUserRoomView;
	private RelativeLayout     mUserRoomLayout;
	private Button             mFWUpdate;
	/**
	 * Room looked up by the module's room id; stays null when no room matches, and is then passed
	 * as null to the room editor.
	 */
	private BLRoomInfo         mBLRoomInfo;
	private RelativeLayout     mMouduleSetLayout;
	private LinearLayout       mStadbyLayout;
	private TextView           mStandbyEnableView;
	private BLDeviceInfo       mDeviceInfo;
	private Button             mBtnDeviceInfo;
	/**
	 * Last standby-power setting read from the device or returned by the standby screen; null
	 * until one of those succeeds, and that null decides whether a tap on the standby row queries
	 * first or opens the screen directly.
	 */
	private BLStandbyInfo      mStandbyInfo;
	private List<BLDevParamsGroupInfo> mDevGroupList                = new ArrayList<BLDevParamsGroupInfo>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_more_layout);
        setTitle(R.string.str_main_settings);
        setBackWhiteVisible();
        // Both extras are read before findView and initView, because initView uses the device's
        // pid straight away.
        mDeviceInfo = (BLDeviceInfo)getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo)getIntent().getSerializableExtra("INTENT_MODEL");
        findView();
        setListener();
        initView();
    }

	private void findView(){
		mModuleIconView = (ImageView) findViewById(R.id.module_icon_iv);
		mUserRoomView = (TextView) findViewById(R.id.user_room_view);
		mStandbyEnableView = (TextView) findViewById(R.id.standby_enable_view);
		mUserRoomLayout = (RelativeLayout) findViewById(R.id.layout_user_room);
		mStadbyLayout = (LinearLayout) findViewById(R.id.stadby_layout);
		mMouduleSetLayout = (RelativeLayout) findViewById(R.id.module_layout);
		mFWUpdate = (Button) findViewById(R.id.btn_fw_update);
		mBtnDeviceInfo = (Button) findViewById(R.id.btn_device_info);
	}
	
	private void setListener(){
		mMouduleSetLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				Map<String, String> itemMap = new HashMap<String, String>();
    	        itemMap.put("moduleId", mModuleInfo.getModuleId());
    	        itemMap.put("did", mModuleInfo.getDid());
    	        BLAppStatsticUtils.setEventOnClick("set_dev_icon", itemMap);
				Intent intent = new Intent();
				intent.putExtra("INTENT_DEVICE", mDeviceInfo);
				intent.putExtra("INTENT_MODULE", mModuleInfo);
				intent.setClass(SpMoreActivity.this, SPApplianceEditActivity.class);
				// Request code 5 is shared with the room editor, so onActivityResult treats either
				// result as an updated module.
				startActivityForResult(intent, 5);	
			}
		});
		
		mStadbyLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				// With no cached setting, query first with a progress dialog; the task opens the
				// standby screen itself only if the query and parse succeed, so a failed query
				// leaves the user on this page.
				if(mStandbyInfo==null){
					new QueryStandbyPwrTask(true).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
				}else{
					toStandbyActivity();
				}
			}
		});
		
		mUserRoomLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				 Map<String, String> itemMap = new HashMap<String, String>();
                 itemMap.put("moduleId", mModuleInfo.getModuleId());
                 itemMap.put("did", mModuleInfo.getDid());
                 BLAppStatsticUtils.setEventOnClick("set_dev_room", itemMap);
				Intent intent = new Intent();
				intent.putExtra("INTENT_MODULE", mModuleInfo);
				intent.putExtra("INTENT_ROOM", mBLRoomInfo);
				intent.setClass(SpMoreActivity.this, EditModuleRoomActivity.class);
				startActivityForResult(intent, 5);
			}
		});
		mFWUpdate.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
			    Map<String, String> itemMap = new HashMap<String, String>();
                itemMap.put("moduleId", mModuleInfo.getModuleId());
                itemMap.put("did", mModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("dev_fw", itemMap);
                Intent intent = new Intent();
                intent.putExtra("INTENT_ID", mDeviceInfo.getDid());
                intent.setClass(SpMoreActivity.this, DevFirmwareVersionActivity.class); 
                startActivity(intent);
			}
		});
		
		mBtnDeviceInfo.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent(SpMoreActivity.this, DeviceInfoActivity.class);
				intent.putExtra("INTENT_MODEL", mModuleInfo);
				intent.putExtra("INTENT_DEVICE", mDeviceInfo);				
				startActivity(intent);
			}
		});
	}
	
	private void initView(){
		// The device profile decides whether the standby row is shown: only when the profile's
		// first sub-unit lists the standbypower interface is the row made visible and its state
		// fetched. With no profile the row keeps its layout default visibility.
		BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
		if(devProfileInfo!=null){
			mDevGroupList = devProfileInfo.getGroups();
			List<BLDevSuidInfo> suids =  devProfileInfo.getSuids();
			// Only the first sub-unit is consulted; the profile is expected to list at least one.
			BLDevSuidInfo devSuidInfo = suids.get(0);
			List<String> intfsList = devSuidInfo.getIntfsList();
			
			if(intfsList.contains("standbypower")){
				mStadbyLayout.setVisibility(View.VISIBLE);
				// Passing false skips the dialog and the navigation, so this query only fills in
				// the standby label.
				new QueryStandbyPwrTask(false).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
			}else{
				mStadbyLayout.setVisibility(View.GONE);
			}
		}
		
		if(mModuleInfo!=null){
			BLImageLoaderUtils.getInstence(this).displayImage(mModuleInfo.getIconPath(),mModuleIconView, null);
		}
		// The room label is refreshed on every initView, so after an edit it shows the module's
		// new room.
		initRoomView();
	}
	
	private void initRoomView(){
		if(mModuleInfo!=null){
			try {
				BLRoomInfoDao dao = new BLRoomInfoDao(getHelper());
				 // queryForId gives null for an unknown room id, which leaves the previous label
				 // text; a database exception is printed and also leaves the label unchanged.
				 mBLRoomInfo = dao.queryForId(mModuleInfo.getRoomId());
				 if(mBLRoomInfo!=null){
					 mUserRoomView.setText(mBLRoomInfo.getName());
				 }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void toStandbyActivity(){
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_ACTION", mStandbyInfo);
        intent.setClass(SpMoreActivity.this, StandbyActivity.class);
        // Request code 10 is matched in onActivityResult to read the edited standby setting back.
        startActivityForResult(intent, 10);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 5 the result intent must carry the module under INTENT_MODULE; initView then
		// redraws the icon and room, and for standby-capable devices starts another silent standby
		// query.
		if(resultCode==Activity.RESULT_OK&&requestCode==5){ 
			mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
			initView();
		}else if(resultCode==Activity.RESULT_OK&&requestCode==10){
			mStandbyInfo = (BLStandbyInfo) data.getSerializableExtra("INTENT_ACTION");
			if(mStandbyInfo!=null){
				// Enabled shows str_common_start, disabled shows str_place_close; a null setting
				// leaves the label as it was.
				mStandbyEnableView.setText(mStandbyInfo.isEnbale()?R.string.str_common_start:R.string.str_place_close);
			}
		}
	}
	
	@Override
    protected void back() {
    	Intent intent = new Intent();
    	// RESULT_OK is set every time, with whatever module this page holds, so the caller can
    	// pick up edits made here.
    	intent.putExtra("INTENT_MODEL", mModuleInfo);
		setResult(RESULT_OK, intent);
    	super.back();
    }
    
	/**
	 * Reads the standby-power setting from the device off the UI thread. showDialog marks a query
	 * the user started: it adds a progress dialog and, after a successful parse, opens the standby
	 * screen; a query started by initView only updates the label.
	 */
	private class QueryStandbyPwrTask extends AsyncTask<Void, Void, BLStdControlResult>{
		
		BLProgressDialog progressDialog;
		boolean showDialog;
		
		public QueryStandbyPwrTask(boolean showDialog){
			this.showDialog = showDialog;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(showDialog){
				progressDialog= BLProgressDialog.createDialog(SpMoreActivity.this, null);
	        	progressDialog.show();	
			}
		}
		
		@Override
		protected BLStdControlResult doInBackground(Void... params) {
			
			return BLSmartPlugUtils.getStandbyPwr(mDeviceInfo);
		}
		
		@Override
		protected void onPostExecute(BLStdControlResult result) {
			super.onPostExecute(result);
			
			// The dialog is dismissed whatever the outcome, including a null or failed result.
			if(progressDialog!=null){
				progressDialog.dismiss();	
				progressDialog = null;
			}
			
			// On a null, failed or unparsable result mStandbyInfo keeps its old value, so if it is
			// still null the next tap on the standby row queries again.
			if(result!=null&&result.succeed()){
				mStandbyInfo = BLDevCtrDataUtils.standbyPwrPaser(result.getData());
				if(mStandbyInfo!=null){
					mStandbyEnableView.setText(mStandbyInfo.isEnbale()?R.string.str_common_start:R.string.str_place_close);
					if(showDialog){
						toStandbyActivity();
					}
				}
			}
			
			
		}
		
	}
    
}
