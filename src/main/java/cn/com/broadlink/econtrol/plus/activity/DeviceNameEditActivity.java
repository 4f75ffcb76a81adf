/*
 * Lets the user rename a device's module and change its icon, then saves both to the cloud and the
 * local database. onCreate finds the device in the cache by the INTENT_ID extra, loads its module
 * info, and seeds mIconPath from it; the icon row is shown only when a path exists. Tapping the
 * icon row opens the image library, and its result replaces mIconPath. Saving checks the name,
 * leaves without a network call when nothing changed, and otherwise runs EditModuleTask. That task
 * writes the new values into the shared mModuleInfo and restores the old ones if the cloud update
 * fails.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.service.PicHttpMethod;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;

public class DeviceNameEditActivity extends TitleActivity{
	private ImageView mImage;
	private RelativeLayout mImageContent;

	private BLDeviceInfo     mDevInfo;
	private InputTextView   mDeviNameView;

	
	private BLModuleInfo mModuleInfo;
	/**
	 * Current icon choice: it starts as the module's saved path and is replaced by the image
	 * library result, so it can differ from mModuleInfo until a save succeeds.
	 */
	private volatile String mIconPath;
	
	private BLImageLoaderUtils mBlImageLoaderUtils;
	/**
	 * Request code for the image library; onActivityResult accepts an icon only under this code.
	 */
	private static final int EDIT_ICON = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dev_name_edit_layout);
		
		setTitle(R.string.str_main_device_edit);
		
		setBackWhiteVisible();
		// The rest of onCreate dereferences mDevInfo, so the cache must hold a device for this id.
		String intentId = getIntent().getStringExtra("INTENT_ID");
		mDevInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(intentId);
        mModuleInfo = PicHttpMethod.getModuleInfo(this, mDevInfo.getDid());
        if(null != mModuleInfo){
        	mIconPath = mModuleInfo.getIconPath();
        }
        
 		mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
		
		// findView reads mIconPath to decide the icon row's visibility, so the module lookup above
		// must run first.
		findView();
		setListener();
		initView();
		
		// This caps input at 50 characters, but the save handler separately caps the encoded
		// length at 50 bytes.
		mDeviNameView.setMaxLength(50);
	}

	private void findView() {
		mDeviNameView = (InputTextView) findViewById(R.id.device_name);
        mImageContent = (RelativeLayout)findViewById(R.id.module_layout_image_content);
 	   	mImage = (ImageView)findViewById(R.id.module_layout_image_content_image);
 	   	if (mIconPath == null) {
 	   		mImageContent.setVisibility(View.GONE);
 	   	}else{
 	   		mImageContent.setVisibility(View.VISIBLE);
 	   	}
	}
	
	private void setListener() {
		setRightButtonOnClickListener(R.string.str_common_save, 
				getResources().getColor(R.color.bl_gree_selector),new OnSingleClickListener() {
					
					@Override
					public void doOnClick(View v) {
						String editText = mDeviNameView.getTextString();
						if(TextUtils.isEmpty(editText)) {
							BLCommonUtils.toastShow(DeviceNameEditActivity.this, R.string.str_settings_enter_place_name);
						} else if(editText.getBytes().length > 50) {
							BLCommonUtils.toastShow(DeviceNameEditActivity.this, R.string.str_settings_name_too_long);
						} else if (mIconPath == null || mIconPath.trim().equals("") || null== editText || editText.trim().equals("")) {
							BLCommonUtils.toastShow(DeviceNameEditActivity.this, R.string.str_settings_name_icon_null);
						}else {
							// If neither the icon nor the name differs from the saved module, the
							// screen closes without a request and without setting a result.
							if (mIconPath.equals(mModuleInfo.getIconPath()) && (editText.equals(mModuleInfo.getName()))) {
								back();
							}else {
								EditModuleTask mTask = new EditModuleTask(mIconPath,editText);
								mTask.execute();
							}
						}
					}
				});
        mImageContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UpdateTypeBean updateInfo = new UpdateTypeBean();
				updateInfo.setUpdateCmd(1);
				// The module id is sent only when module info was found; the other update fields
				// are fixed values.
				if(mModuleInfo !=null){
					updateInfo.setId(mModuleInfo.getModuleId());
				}
				updateInfo.setIdType(String.valueOf(1));
				Intent intent = new Intent(DeviceNameEditActivity.this, ImageLibMainActivity.class);
				intent.putExtra("imagelib_update_cmd", updateInfo);
				// The chosen icon comes back through onActivityResult under EDIT_ICON.
				startActivityForResult(intent,EDIT_ICON);
			}
		});
	}

	private void initView() {
		if(null != mDevInfo && null != mModuleInfo) {
			mDeviNameView.setText(mModuleInfo.getName());
		}
		if (mIconPath != null) {
			mBlImageLoaderUtils.displayImage(mIconPath, mImage, null);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
        	// If the library returns no INTENT_PHONE extra, the current path is kept.
        	mIconPath = data.getStringExtra("INTENT_PHONE")==null?mIconPath:data.getStringExtra("INTENT_PHONE");
        	if (mIconPath != null) {
    			mBlImageLoaderUtils.displayImage(mIconPath, mImage, null);
    		}
        }
	}
	
	/**
	 * Pushes the edited icon and name to the cloud, then persists them locally and closes with the
	 * device as the result. The progress dialog is open from onPreExecute until onPostExecute.
	 */
	private class EditModuleTask extends AsyncTask<String, Void, FamilyEditResult>{
		private String iconPath = null;
		private String nameStr = null;
		private BLFamilyInfo mBlFamilyInfo;
		private BLProgressDialog progressDialog;
		private String oldIconPath = null;
		private String oldName = null;
		
		
		EditModuleTask(){
			
		}
		
		EditModuleTask(String iconPath, String nameStr){
			this.iconPath = iconPath;
			this.nameStr = nameStr;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(DeviceNameEditActivity.this, null);
			progressDialog.show();
			// Takes the family info from HomePageActivity's static field. It also snapshots the
			// module's current values before doInBackground overwrites them, so onPostExecute can
			// roll back.
			mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
			oldIconPath = mModuleInfo.getIconPath();
			oldName = mModuleInfo.getName();
		}

		@Override
		protected FamilyEditResult doInBackground(String... params) {
			
			// Only fields that differ are written into the shared module object that is sent to
			// the cloud.
			if (iconPath != null && !iconPath.equals(mModuleInfo.getIconPath())) {
				mModuleInfo.setIconPath(iconPath);
			}
			
			if (nameStr != null && !nameStr.equals(mModuleInfo.getName())) {
				mModuleInfo.setName(nameStr);
			}
			
			return PicHttpMethod.updateModuleInfoCloud(DeviceNameEditActivity.this, mBlFamilyInfo,mModuleInfo, false);
		}

		@Override
		protected void onPostExecute(final FamilyEditResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// A null result or a non-zero error code means the cloud rejected the change, so the
			// local object is reverted to the snapshot.
			if (result == null || result.getError() != 0) {
				mModuleInfo.setIconPath(oldIconPath);
				mModuleInfo.setName(oldName);
			}
			if (result == null) {
				BLCommonUtils.toastShow(DeviceNameEditActivity.this, R.string.str_err_network);
			} else {
				if(result.getError() != 0) {
					BLCommonUtils.toastShow(DeviceNameEditActivity.this, BLNetworkErrorMsgUtils.codeMessage(DeviceNameEditActivity.this, result.getError()));
				} else {
					
					try {
						BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
						mModuleInfo.setDid(mModuleInfo.getDid());
						dao.createOrUpdate(mModuleInfo);
						// Stores the family version returned by the server, so the locally saved
						// family matches the cloud after this edit.
						mBlFamilyInfo.setVersion(result.getVersion());
						mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(),mBlFamilyInfo);
						// Flags that room views must reload the changed module.
						BLSettings.MEED_REFRESH_ROOM = true;
						Intent intent = new Intent();
						intent.putExtra("INTENT_DEVICE", mDevInfo);
						setResult(RESULT_OK, intent);
						back();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
