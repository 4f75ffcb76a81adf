/*
 * Shows and edits the settings of one device module: its icon, name, room, appliance group,
 * home-page visibility, firmware, notification templates and deletion. onCreate finds the module,
 * binds the views, adds the listeners, fills the views from the module and the device profile, and
 * then loads notification templates from a cache file and from the cloud. Sub-screens get the
 * current module and room. onActivityResult takes back room and icon changes, and onResume reloads
 * the module from the database. Icon and visibility edits go through EditModuleTask, which writes
 * mModuleInfo and the switch's tag after the cloud accepts them.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DevFirmwareVersionActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceInfoActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.ImageLibCmd;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.service.PicHttpMethod;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.activity.product.DevApplianceSelectActivity;
import cn.com.broadlink.econtrol.plus.activity.product.DevGroupsActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.app.FamilyDataUpdateSingleTask;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.NotificationTemplateResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.ObservableScrollView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonModuleMoreActivity extends TitleActivity {

	/**
	 * Request codes for startActivityForResult. onActivityResult has branches for ROOM_SELECT and
	 * EDIT_ICON only, so after an appliance selection the screen is updated only by the database
	 * reload in onResume.
	 */
	private static final int ROOM_SELECT = 5;

	private static final int EDIT_ICON = 4;

	private static final int SELECT_APPLIANCE = 100;

	private BLImageLoaderUtils mBlImageLoaderUtils;

	private Button mBtnDelete;

	private LinearLayout mLLName;

	private TextView mTVName;

	private LinearLayout mRoomSelect;

	private LinearLayout mLLHomepageEnable;
	private LinearLayout mLLDeviceInfo;

	private LinearLayout mFirmwareUpdate;

	private TextView mTVRoom;

	private ImageView mIVIcon;

	private BLRoomInfo mBLRoomInfo;

	private BLModuleInfo mModuleInfo;

	private BLDeviceInfo mDeviceInfo;

	private ImageView mModuleEnableView;

	/**
	 * Starts as the module's stored icon path and is replaced by the path the image library
	 * returns. It keeps its old value when that screen returns none.
	 */
	private volatile String mIconPath;

	/**
	 * Family read once from HomePageActivity's static field. Its id is passed to the home page
	 * when the module is deleted or can no longer be found.
	 */
	private BLFamilyInfo mBlFamilyInfo;

	private LinearLayout mSelectApplianceLayout;
	private LinearLayout mNotificationLayout;

	private TextView mApplianceNameView;

	private HorizontalScrollView mHSVCommand;

	private ObservableScrollView mSV;

	/**
	 * Key of the form "first.second", built in initData from the first service of the device
	 * profile. It names both the template cache file and the category sent in the cloud query.
	 */
	private String mCategory;

	/**
	 * Notification templates, filled first from the cache file and then from the cloud. The whole
	 * list is handed to the notification screen.
	 */
	private List<NotificationTemplateResult.TemplatesBean> mTemplates = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setBodyNoPadding();
		this.setBackWhiteVisible();
		this.setTitleBackgroundColor(0);
		this.setContentView(R.layout.common_module_more);
		mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
		mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
		// When no module is passed in, it is looked up from the device. The device must always be
		// passed, because initData and initView read it without a null check. A device without a
		// module leaves the screen, which shows and edits a module.
		if (mModuleInfo == null) {
			querDeviceModule();
		}
		if (mModuleInfo == null) {
			back();
			return;
		}
		// Seeds the icon path, so an icon edit that returns no new path still sends the current
		// one.
		mIconPath = mModuleInfo.getIconPath();
		
		findView();

		setListener();
		
		initView();
		
		initData();
	}

	/**
	 * Shows the notification row at once if the category's cache file parses to a non-empty list.
	 * It always starts the cloud query afterwards, and that query may replace both the list and
	 * the cache.
	 */
	private void initData() {
		BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
		// Only the first service is read, so the profile must exist and have at least one service.
		// With first category "a" and category "b", the key is "a.b" and the cache file is
		// PRODUCT_INFO_PATH/a.b.
		mCategory = BLDevSrvConstans.getDevFirstCategory(devProfileInfo.getSrvs().get(0)) + "." + BLDevSrvConstans.getDevCategory(devProfileInfo.getSrvs().get(0));
		String filePath = BLStorageUtils.PRODUCT_INFO_PATH + File.separator + mCategory;
		String stringByFile = BLFileUtils.getStringByFile(filePath);
		if (!TextUtils.isEmpty(stringByFile)) {
			List<NotificationTemplateResult.TemplatesBean> templatesBeanList = JSON.parseArray(stringByFile, NotificationTemplateResult.TemplatesBean.class);
			if (templatesBeanList != null && templatesBeanList.size() > 0) {
				mNotificationLayout.setVisibility(View.VISIBLE);
				mTemplates.clear();
				mTemplates.addAll(templatesBeanList);
			}
		}
		// Uses the application's own executor rather than the default serial one that execute()
		// would use.
		new QueryTemplateTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A screen that onCreate closed for want of a module has nothing to refresh.
		if (mModuleInfo != null) {
			refreshUI();
		}
	}

	private void findView() {
		mSV = (ObservableScrollView) findViewById(R.id.sv_content);
		mIVIcon = (ImageView) findViewById(R.id.iv_icon);
		mModuleEnableView = (ImageView) findViewById(R.id.iv_homepage_enable);
		mHSVCommand = (HorizontalScrollView) findViewById(R.id.hsv_command);
		mTVName = (TextView) findViewById(R.id.tv_name);
		mTVRoom = (TextView) findViewById(R.id.tv_room);
		mApplianceNameView = (TextView) findViewById(R.id.tv_appliance_name);
		mBtnDelete = (Button) findViewById(R.id.btn_delete);

		mLLName = (LinearLayout) findViewById(R.id.ll_name);

		mSelectApplianceLayout = (LinearLayout) findViewById(R.id.select_appliance_layout);

		mRoomSelect = (LinearLayout) findViewById(R.id.ll_room);
		mFirmwareUpdate = (LinearLayout) findViewById(R.id.ll_update);
		mNotificationLayout = (LinearLayout) findViewById(R.id.ll_notification);
		mLLHomepageEnable = (LinearLayout) findViewById(R.id.ll_homepage_enable);
		mLLDeviceInfo = (LinearLayout) findViewById(R.id.ll_device_info);
	}

	
	/**
	 * Runs from onCreate and again on every refreshUI. It only sets view state from mModuleInfo
	 * and the profile, so calling it repeatedly adds nothing twice.
	 */
	private void initView() {
		if (mModuleInfo != null) {
			mTVName.setText(mModuleInfo.getName());
			mBlImageLoaderUtils.displayImage(mModuleInfo.getIconPath(), mIVIcon, null);
		}
		initRoomView();

		BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());

		String pro = BLDevSrvConstans.getDevProtocol(devProfileInfo.getSrvs());
		// The firmware row shows only for non-RM modules whose profile protocol is "1", "101" or
		// "16". A null protocol hides it.
		if (!BLModuleType.isRmModule(this.mModuleInfo.getType())&&pro!=null&&(pro.equals("1")|| pro.equals("101") || pro.equals("16"))) {
			mFirmwareUpdate.setVisibility(View.VISIBLE);
		} else {
			mFirmwareUpdate.setVisibility(View.GONE);
		}
		refreshDevAndApplianceView(devProfileInfo);
		// Flag 2 shows the off image and any other flag shows on. The raw flag is stored as the
		// tag, which the switch listener and EditModuleTask read as the current state.
		mModuleEnableView.setImageResource((mModuleInfo.getFlag() == 2) ? R.drawable.switch_off :R.drawable.switch_on);
		mModuleEnableView.setTag(mModuleInfo.getFlag());

		// RM modules get no home-page visibility switch on this screen.
		if (BLModuleType.isRmModule(this.mModuleInfo.getType())) {
			mLLHomepageEnable.setVisibility(View.GONE);
		} else {
			mLLHomepageEnable.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * The appliance row appears only when the profile has groups, and the name row is hidden when
	 * there is exactly one group. The first instantiated group parsed from the module's extend is
	 * kept as the row's tag for toSelectAppliance. Its virtual device name is shown only for a
	 * single group; with several groups the text is set to null. With no instantiated groups the
	 * text reads "unselected". An entry without a virtual device leaves the text as it was.
	 */
	private void refreshDevAndApplianceView(BLDevProfileInfo devProfileInfo) {
		if (devProfileInfo != null) {
			mSelectApplianceLayout.setVisibility(devProfileInfo.getGroups().isEmpty() ? View.GONE : View.VISIBLE);
			mLLName.setVisibility(devProfileInfo.getGroups().size() == 1 ? View.GONE : View.VISIBLE);
			List<BLInstantiationDevGroupInfo> devGroupInfos = BLModuleUtils.getInstantiationDevGroupInfo(mModuleInfo.getExtend());
			if (devGroupInfos != null && !devGroupInfos.isEmpty()) {
				if (devGroupInfos.get(0).getVDevice() != null) {
					mSelectApplianceLayout.setTag(devGroupInfos.get(0));
					mApplianceNameView.setText(devProfileInfo.getGroups().size() == 1 ? devGroupInfos.get(0).getVDevice().getName() : null);
				}
			} else {
				mApplianceNameView.setText(R.string.str_unselected);
			}
		}
	}

	/**
	 * Looks the room up by the module's room id. If no room is found, mBLRoomInfo becomes null and
	 * is passed on like that to sub-screens, while the room text keeps its earlier value. Errors
	 * are only logged.
	 */
	private void initRoomView() {
		if (mModuleInfo != null) {
			try {
				mBLRoomInfo = new BLRoomInfoDao(getHelper()).queryForId(mModuleInfo.getRoomId());
				if (mBLRoomInfo != null) {
					mTVRoom.setText(mBLRoomInfo.getName());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rereads the module by id. If the row is gone, it opens the home page for the family and
	 * closes this screen. Otherwise it adopts the stored copy, rebuilds the views and sets
	 * RESULT_OK with the module and room, so the caller gets the latest values even when the user
	 * just backs out.
	 */
	private void refreshUI() {
		try {
			BLModuleInfo innerModuleInfo = new BLModuleInfoDao(getHelper()).queryForId(mModuleInfo.getModuleId());
			if (innerModuleInfo == null) {
				Intent intent = new Intent(CommonModuleMoreActivity.this, HomePageActivity.class);
				intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
				startActivity(intent);
				back();
			} else {
				mModuleInfo = innerModuleInfo;
				initView();
				Intent intent = new Intent();
				intent.putExtra("INTENT_MODULE", mModuleInfo);
				intent.putExtra("INTENT_ROOM", mBLRoomInfo);
				setResult(RESULT_OK, intent);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void setListener() {
		// Opens the image library with a device update command for this module id and id type "1".
		// The chosen icon returns under EDIT_ICON.
		mIVIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UpdateTypeBean bean = new UpdateTypeBean();
				bean.setUpdateCmd(ImageLibCmd.UPDATE_CMD_DEVICE);
				bean.setId(mModuleInfo.getModuleId());
				bean.setIdType("" + 1);
				Intent intent = new Intent(CommonModuleMoreActivity.this, ImageLibMainActivity.class);
				intent.putExtra("imagelib_update_cmd", bean);
				startActivityForResult(intent, EDIT_ICON);
			}
		});
		
		mLLName.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent(CommonModuleMoreActivity.this, CommonModuleEditNameActivity.class);
				intent.putExtra("INTENT_MODEL", mModuleInfo);
				startActivity(intent);
			}
		});

		// Records a statistics event with the module and device ids, then opens the room editor.
		// The chosen module comes back under ROOM_SELECT.
		mRoomSelect.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("moduleId", mModuleInfo.getModuleId());
				map.put("did", mModuleInfo.getDid());
				BLAppStatsticUtils.setEventOnClick("set_dev_room", map);
				
				Intent intent = new Intent();
				intent.putExtra("INTENT_MODULE", mModuleInfo);
				intent.putExtra("INTENT_ROOM", mBLRoomInfo);
				intent.setClass(CommonModuleMoreActivity.this, EditModuleRoomActivity.class);
				startActivityForResult(intent, ROOM_SELECT);
			}
		});

		mLLDeviceInfo.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent(CommonModuleMoreActivity.this,DeviceInfoActivity.class);
				intent.putExtra("INTENT_MODEL", mModuleInfo);
				intent.putExtra("INTENT_DEVICE", mDeviceInfo);
				startActivity(intent);
			}
		});

		mFirmwareUpdate.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("moduleId", mModuleInfo.getModuleId());
				map.put("did", mModuleInfo.getDid());
				BLAppStatsticUtils.setEventOnClick("dev_fw", map);
				
				Intent intent = new Intent();
				intent.putExtra("INTENT_ID", mDeviceInfo.getDid());
				intent.setClass(CommonModuleMoreActivity.this, DevFirmwareVersionActivity.class);
				startActivity(intent);
			}
		});

		mModuleEnableView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the Integer tag set in initView. Tag 0 sends 2, and any other tag sends 0.
				// The image is not switched here; EditModuleTask switches it only after the cloud
				// accepts the change. A null icon path leaves the icon as it is.
				int flag = (int) mModuleEnableView.getTag();
				// 0 = shown on the home page, 2 = hidden
				flag = flag == 0 ? 2 : 0;
				new EditModuleTask(CommonModuleMoreActivity.this, mModuleInfo, null, flag).execute();
			}
		});

		mSelectApplianceLayout.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				toSelectAppliance(v);
			}
		});

		mBtnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				deleteDeviceHintAlert();
			}
		});

		mNotificationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(CommonModuleMoreActivity.this, NotificationManagerActivity.class);
				// mTemplates is created as an ArrayList, so the cast holds.
				intent.putExtra("INTENT_ARRAY", (Serializable) mTemplates);
				intent.putExtra("INTENT_DEVICE", mDeviceInfo);
				intent.putExtra("INTENT_MODULE", mModuleInfo);
				intent.putExtra("INTENT_ROOM", mBLRoomInfo);
				startActivity(intent);
			}
		});
	}

	/**
	 * For a sub-device, meaning a non-empty pdid, it queries by the parent id with the device's
	 * own did as the second key. Otherwise it queries by did with null. An SQL error leaves
	 * mModuleInfo null, and onCreate then closes the screen.
	 */
	private void querDeviceModule() {
		try {
			mModuleInfo = new BLModuleInfoDao(getHelper()).queryModuleInfoByDeviceId(TextUtils.isEmpty(mDeviceInfo.getPdid()) ? mDeviceInfo.getDid() : mDeviceInfo.getPdid(),
					TextUtils.isEmpty(mDeviceInfo.getPdid()) ? null : mDeviceInfo.getDid());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void deleteDeviceHintAlert() {
		// Gateway devices get a different warning text. Deletion runs only on the positive button.
		BLAlert.showDilog(this, R.string.str_common_hint, BLDevSrvConstans.isGetway(mDeviceInfo.getPid()) ? R.string.str_delete_device_hint : R.string.str_appliances_device_delete, R.string.str_common_delete, R.string.str_common_cancel, new BLDialogOnClickListener() {

			@Override
			public void onPositiveClick() {
				super.onPositiveClick();
				deleteDevice();
			}
		});
	}

	/**
	 * The presenter does the deletion. Both callbacks return to the home page for this family and
	 * close the screen.
	 */
	private void deleteDevice() {
		BLModulePresenter presenter = new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper());
		presenter.deleteModule(mModuleInfo, new BLModuleModel.DeleteInterfacer() {

			@Override
			public void onFamilyDataUpdate() {
				Intent intent = new Intent(CommonModuleMoreActivity.this, HomePageActivity.class);
				intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
				startActivity(intent);
				back();
			}

			@Override
			public void onDeleteSuccess(BLModuleInfo blModuleInfo, BLDeviceInfo blDeviceInfo) {
				Intent intent = new Intent(CommonModuleMoreActivity.this, HomePageActivity.class);
				intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
				startActivity(intent);
				back();
			}
		});
	}

	
	/**
	 * Reloads the profile and does nothing if there are no groups. With one group it goes straight
	 * to appliance selection, using the row's tag or a new instance built from that group. With
	 * several groups it opens the group list together with the device.
	 */
	private void toSelectAppliance(View v) {
		BLDevProfileInfo mDevProfileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
		if (mDevProfileInfo == null || mDevProfileInfo.getGroups().isEmpty()) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("INTENT_MODULE", mModuleInfo);
		intent.putExtra("INTENT_ROOM", mBLRoomInfo);
		if (mDevProfileInfo.getGroups().size() == 1) {// go to setting appliances
														// page directly if
														// only one group
			BLInstantiationDevGroupInfo instantiationDevGroupInfo = (BLInstantiationDevGroupInfo) v.getTag();
			intent.putExtra("INTENT_DATA", instantiationDevGroupInfo == null ? new BLInstantiationDevGroupInfo(mDevProfileInfo.getGroups().get(0)) : instantiationDevGroupInfo);
			intent.setClass(CommonModuleMoreActivity.this, DevApplianceSelectActivity.class);
		} else {
			intent.putExtra("INTENT_ARRAY", (Serializable) mDevProfileInfo.getGroups());
			intent.putExtra("INTENT_DEVICE", mDeviceInfo);
			intent.setClass(CommonModuleMoreActivity.this, DevGroupsActivity.class);
		}
		startActivityForResult(intent, SELECT_APPLIANCE);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Adopts the module returned by the room editor and reloads its room. onResume runs after
		// this and refreshes the views from the database.
		if (requestCode == ROOM_SELECT && resultCode == RESULT_OK) {
			mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
			try {
				mBLRoomInfo = new BLRoomInfoDao(getHelper()).queryForId(mModuleInfo.getRoomId());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
			// Keeps the current path when the result carries none. The current tag is sent as the
			// flag, so visibility stays unchanged.
			mIconPath = data.getStringExtra("INTENT_PHONE") == null ? mIconPath : data.getStringExtra("INTENT_PHONE");
			if (mIconPath != null) {
				new EditModuleTask(this, mModuleInfo, mIconPath, (int) mModuleEnableView.getTag()).execute();
			}
		}
	}

	/**
	 * Static, holding only a weak reference to the activity, so a pending upload does not keep the
	 * screen alive. The constructor copies the listed fields into a new BLModuleInfo, and the
	 * background thread edits that copy instead of the screen's module.
	 */
	private static class EditModuleTask extends AsyncTask<Void, Void, FamilyEditResult> {

		private final WeakReference<CommonModuleMoreActivity> mReference;

		private BLProgressDialog progressDialog;

		private BLFamilyInfo mBlFamilyInfo;

		private BLModuleInfo moduleInfoTmp;

		private String mIconPath;

		private int mFlag;

		private EditModuleTask(CommonModuleMoreActivity mReference, BLModuleInfo moduleInfoTmp, String mIconPath, int mFlag) {
			this.mReference = new WeakReference<CommonModuleMoreActivity>(mReference);
			// Created with the activity while the constructor runs on the calling thread.
			this.progressDialog = BLProgressDialog.createDialog(this.mReference.get(), R.string.saving);
			this.mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
			this.mIconPath = mIconPath;
			this.mFlag = mFlag;
			this.moduleInfoTmp = new BLModuleInfo();
			this.moduleInfoTmp.setName(moduleInfoTmp.getName());
			this.moduleInfoTmp.setRoomId(moduleInfoTmp.getRoomId());
			this.moduleInfoTmp.setIconPath(moduleInfoTmp.getIconPath());
			this.moduleInfoTmp.setDid(moduleInfoTmp.getDid());
			this.moduleInfoTmp.setFamilyId(moduleInfoTmp.getFamilyId());
			this.moduleInfoTmp.setFlag(moduleInfoTmp.getFlag());
			this.moduleInfoTmp.setFollowDev(moduleInfoTmp.getFollowDev());
			this.moduleInfoTmp.setModuleId(moduleInfoTmp.getModuleId());
			this.moduleInfoTmp.setOrderIndex(moduleInfoTmp.getOrderIndex());
			this.moduleInfoTmp.setSceneType(moduleInfoTmp.getSceneType());
			this.moduleInfoTmp.setSubDevId(moduleInfoTmp.getSubDevId());
			this.moduleInfoTmp.setType(moduleInfoTmp.getType());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mReference.get() != null) {
				this.progressDialog.show();
			}
		}

		@Override
		protected FamilyEditResult doInBackground(Void... params) {
			// A null icon path keeps the copied icon. The flag is always set to the requested
			// value.
			if (this.mIconPath != null) {
				this.moduleInfoTmp.setIconPath(mIconPath);
			}
			this.moduleInfoTmp.setFlag(mFlag);
			if (this.mReference.get() != null) {
				// The listener reloads the screen from the database when the family data update
				// reports success.
				return PicHttpMethod.updateModuleInfoCloud(this.mReference.get(), this.mBlFamilyInfo, this.moduleInfoTmp, new FamilyDataUpdateSingleTask.OnLoadListener() {
					@Override
					public void success() {
						mReference.get().refreshUI();
					}
				});
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(FamilyEditResult familyEditResult) {
			super.onPostExecute(familyEditResult);
			if (mReference.get() != null) {
				CommonModuleMoreActivity activity = mReference.get();
				progressDialog.dismiss();
				// A null result shows a network error toast. A non-zero error code shows the
				// server's message.
				if (familyEditResult == null) {
					BLCommonUtils.toastShow(activity, R.string.str_err_network);
				} else if (familyEditResult.getError() != 0) {
					BLCommonUtils.toastShow(activity, familyEditResult.getMsg());
				} else {
					try {
						BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(activity.getHelper());
						// Shows activity.mIconPath, which onActivityResult has already updated
						// before this task started.
						if (mIconPath != null) {
							if (activity.mIconPath != null) {
								activity.mModuleInfo.setIconPath(activity.mIconPath);
							}
							activity.mBlImageLoaderUtils.displayImage(activity.mIconPath, activity.mIVIcon, null);
						}

						// Switches the image only when the tag differs from the flag that was
						// sent. Example: tag 0 and flag 2 give the off image, tag 2 and module
						// flag 2. Icon edits send the current tag, so the switch stays as it is.
						if ((int) activity.mModuleEnableView.getTag() != mFlag) {
							if ((int) activity.mModuleEnableView.getTag() == 0) {
								activity.mModuleEnableView.setImageResource(R.drawable.switch_off);
								activity.mModuleEnableView.setTag(2);
							} else {
								activity.mModuleEnableView.setImageResource(R.drawable.switch_on);
								activity.mModuleEnableView.setTag(0);
							}

							if (activity.mModuleEnableView.getTag() != null) {
								activity.mModuleInfo.setFlag((int) activity.mModuleEnableView.getTag());
							}
						}

						
						// Saves the module locally and stores the version returned by the cloud on
						// the family, then persists that. It sets the global room-refresh flag and
						// returns the updated module and room as the result.
						moduleInfoDao.createOrUpdate(activity.mModuleInfo);
						this.mBlFamilyInfo.setVersion(familyEditResult.getVersion());
						activity.mApplication.mBLFamilyManager.updateFamilyInfo(activity.getHelper(), this.mBlFamilyInfo);
						BLSettings.MEED_REFRESH_ROOM = true;
						Intent intent = new Intent();
						intent.putExtra("INTENT_MODULE", activity.mModuleInfo);
						intent.putExtra("INTENT_ROOM", activity.mBLRoomInfo);
						activity.setResult(RESULT_OK, intent);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * An inner, non-static class that reads mCategory and the activity's views directly. It shows
	 * a progress dialog for the whole request.
	 */
	private class QueryTemplateTask extends AsyncTask<Void, Void, NotificationTemplateResult> {

		private BLProgressDialog waitDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			waitDialog = BLProgressDialog.createDialog(CommonModuleMoreActivity.this);
			waitDialog.show();
		}

		@Override
		protected NotificationTemplateResult doInBackground(Void... params) {
			NotificationTemplateResult result = null;
			try {
				UserHeadParam param = new UserHeadParam();
				// The request header carries the session and user id from the app's user info, and
				// the family id from HomePageActivity.
				param.setLoginsession(AppContents.getUserInfo().getSession());
				param.setUserid(AppContents.getUserInfo().getUserId());
				param.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
				JSONObject bodyObject = new JSONObject();
				JSONArray array = new JSONArray();
				array.put(mCategory);
				bodyObject.put("category", array);
				bodyObject.put("companyid", "YOUR_COMPANY_ID");
				// Page 1 with a page size of Integer.MAX_VALUE asks for every template in one
				// request. A JSONException can only come from building the body, and then the
				// result stays null.
				bodyObject.put("pagestart", 1);
				bodyObject.put("pagesize", Integer.MAX_VALUE);
				result = new BLHttpPostAccessor(CommonModuleMoreActivity.this).execute(BLApiUrls.APPFRONT.QUERY_TEMPLATE_URL(), param, bodyObject.toString(), NotificationTemplateResult.class);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(NotificationTemplateResult result) {
			super.onPostExecute(result);
			waitDialog.dismiss();
			// Only a successful, non-empty result replaces the cache file and the list. Failures
			// and empty results keep whatever the cache loaded. The cache is written as a fastjson
			// array, the same format initData parses.
			if (result != null && result.isSuccess() && result.getTemplates().size() > 0) {
				String filePath = BLStorageUtils.PRODUCT_INFO_PATH + File.separator + mCategory;
				BLFileUtils.saveStringToFile(JSON.toJSONString(result.getTemplates()), filePath);
				mNotificationLayout.setVisibility(View.VISIBLE);
				mTemplates.clear();
				mTemplates.addAll(result.getTemplates());
			}
		}
	}
}
