/*
 * Lets the user pick which appliance a smart-plug module represents, rename it, and save that
 * choice to the family server and the local database. onCreate reads the module and device from
 * the intent and loads the device's interface names from its profile. When a device is present, it
 * fetches the appliance catalogue for the device pid, fills the wheel, and preselects the entry
 * whose icon matches the module. Turning the wheel filters that entry's actions against an asset
 * table and the device interfaces, then shows them. Save sends an encrypted, signed edit request;
 * on success createMode rewrites the module's local rows and the new family version is stored.
 */
package cn.com.broadlink.econtrol.plus.activity.sp;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.adapter.SpApplianceActionAdapter;
import cn.com.broadlink.econtrol.plus.adapter.SpApplianceAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleStatusUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLActionsInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleStatusInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLActionsInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleStatusInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpGetAccessor;
import cn.com.broadlink.econtrol.plus.http.data.ApplianceActionInfo;
import cn.com.broadlink.econtrol.plus.http.data.ApplianceInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.DeviceInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.GetDeviceApplianceParam;
import cn.com.broadlink.econtrol.plus.http.data.GetSPJoinAppliancesResult;
import cn.com.broadlink.econtrol.plus.http.data.GuidActionInfo;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.wheel.OnWheelChangedListener;
import cn.com.broadlink.econtrol.plus.view.wheel.WheelView;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SPApplianceEditActivity extends TitleActivity {

	/**
	 * Appliance taken from the wheel when Save is pressed; the background task and createMode both
	 * read it.
	 */
	private ApplianceInfo			mSelectApplianceInfo;

	/**
	 * Created only when the catalogue query succeeds, so it stays null until then.
	 */
	private SpApplianceAdapter		mApplianceAdapteer;

	private SpApplianceActionAdapter	mActionAdapter;

	private BLModuleInfo	mModuleInfo;

	private BLDeviceInfo	mDeviceInfo;

	private BLFamilyInfo	mBlFamilyInfo;

	private BLImageLoaderUtils		mBlImageLoaderUtils;

	private InputTextView			mModuleNameView;

	private ImageView				mDeviceIconView;

	private WheelView				mApplianceGallery;

	private RecyclerView			mActionRecyclerView;

	/**
	 * Server catalogue; list indexes match wheel positions.
	 */
	private List<ApplianceInfo>		mApplianceList	= new ArrayList<ApplianceInfo>();

	/**
	 * The same list instance is given to the action adapter, so it is changed in place and then
	 * notified.
	 */
	private List<ApplianceActionInfo>	mActionList		= new ArrayList<ApplianceActionInfo>();

	/**
	 * Table from the asset file that maps an action type to the interface guid it needs.
	 */
	private List<GuidActionInfo>		mGuidActionList	= new ArrayList<GuidActionInfo>();

	/**
	 * Interface names supported by the device, taken from its profile.
	 */
	private List<String> 			mGuidList		= new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sp_appliance_edit_layout);
		setTitle(R.string.str_devices_appliance_properties);
		setBackWhiteVisible();

		mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);

		// INTENT_MODULE must be present because its family id is read at once; INTENT_DEVICE may
		// be absent.
		mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
		mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(mModuleInfo.getFamilyId());
		// Fills mGuidList before any wheel change runs the action filter; findView must come
		// before setListener and init, which use the views.
		getItfList();
		findView();
		setListener();
		init();

		if (mDeviceInfo != null) {
			// Without a device no catalogue is loaded, so the wheel stays empty and Save does
			// nothing.
			new QueryModelDetailTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
		}

	}

	private void findView() {
		mModuleNameView = (InputTextView) findViewById(R.id.module_name_view);
		mDeviceIconView = (ImageView) findViewById(R.id.device_icon_view);
		mApplianceGallery = (WheelView) findViewById(R.id.appliance_gallery);
		mActionRecyclerView = (RecyclerView) findViewById(R.id.action_listview);
	}

	private void setListener() {

		mApplianceGallery.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Highlights the new entry, replaces the shown actions with its filtered ones, and
				// overwrites the name field with the appliance name.
				mApplianceAdapteer.setOnSelection(newValue);
				mActionList.clear();
				mActionList.addAll(filtrateDeviceAction(newValue));
				mActionAdapter.notifyDataSetChanged();
				mModuleNameView.setText(mApplianceList.get(mApplianceGallery.getCurrentItem()).getName());
			}
		});

		setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.green),new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {

				String name = mModuleNameView.getTextString();
				// Saves only with a non-empty name and a wheel index inside the list; with an
				// empty catalogue nothing is sent.
				if (check(name) && !mApplianceList.isEmpty() && mApplianceList.size() > mApplianceGallery.getCurrentItem()) {
					mSelectApplianceInfo = mApplianceList.get(mApplianceGallery.getCurrentItem());
					// The typed name is handed to the task as its only parameter.
					new EditApplianceTask().execute(name);
				}
			}
		});
	}

	/**
	 * Shows a toast and returns false for a null or empty name.
	 */
	private boolean check(String name) {
		if (TextUtils.isEmpty(name)) {
			BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
			return false;
		}
		return true;
	}

	private void init() {
		mModuleNameView.setText(mModuleInfo.getName());
		// Caps the module name at 50 characters.
		mModuleNameView.setMaxLength(50);

		// If the asset file is missing or empty the guid table stays empty, and
		// filtrateDeviceAction then keeps no action.
		String json = BLFileUtils.readAssetsFile(this, "sp_action_guid.json");
		if (!TextUtils.isEmpty(json)) {
			mGuidActionList = com.alibaba.fastjson.JSON.parseArray(json, GuidActionInfo.class);
		}

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mActionRecyclerView.setLayoutManager(linearLayoutManager);
		mActionRecyclerView.setHasFixedSize(true);
		mActionAdapter = new SpApplianceActionAdapter(this, mActionList);
		mActionRecyclerView.setAdapter(mActionAdapter);

		mApplianceGallery.setVisibleItems(3);
	}

	/**
	 * Keeps an action only when the guid table has an entry for its type, and that entry's guid is
	 * empty or listed in mGuidList. For example, a type whose guid is "x" survives only if the
	 * device profile lists "x". A non-empty result is written back onto the appliance, so Save
	 * stores only these actions. If nothing survives, the appliance keeps its original actions and
	 * an empty list is shown.
	 */
	private List<ApplianceActionInfo> filtrateDeviceAction(int position) {
		List<ApplianceActionInfo> list = mApplianceList.get(position).getActions();
		List<ApplianceActionInfo> actionList = new ArrayList<>();
		for (ApplianceActionInfo applianceActionInfo : list) {
			GuidActionInfo guidActionInfo = checkOutGuidInfo(applianceActionInfo.getType());
			if (guidActionInfo != null && (TextUtils.isEmpty(guidActionInfo.getGuid()) || inGuidList(guidActionInfo.getGuid()))) {
				actionList.add(applianceActionInfo);
			}
		}
		if (!actionList.isEmpty()) {
			mApplianceList.get(position).setActions(actionList);
		}
		return actionList;
	}

	/**
	 * Uses the interface list of the profile's first suid. With no profile the list stays empty,
	 * so only actions whose guid is empty pass the filter.
	 */
	private void getItfList() {
		if (mDeviceInfo == null) {
			return;
		}
		BLDevProfileInfo suidInfos = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
		if (suidInfos != null) {
			mGuidList.clear();
			mGuidList.addAll(suidInfos.getSuids().get(0).getIntfsList());
		}
	}

	/**
	 * Linear scan; when two entries share an action type, the first one wins. Returns null for
	 * unknown types, and the filter drops those actions.
	 */
	private GuidActionInfo checkOutGuidInfo(int type) {
		for (GuidActionInfo actionInfo : mGuidActionList) {
			if (actionInfo.getAction() == type) {
				return actionInfo;
			}
		}
		return null;
	}

	private boolean inGuidList(String guid) {
		if (!mGuidList.contains(guid)) {
			return false;
		}
		return true;
	}

	/**
	 * Copies the chosen appliance icon and the typed name into the module and upserts it. It then
	 * replaces its action rows and writes exactly two status rows: value 1 with the open icon and
	 * value 0 with the close icon. One try block covers every write, so an SQLException is printed
	 * and the remaining steps are skipped.
	 */
	private void createMode(FamilyEditResult result) {
		try {
			mModuleInfo.setIconPath(mSelectApplianceInfo.getIcon());
			mModuleInfo.setName(mModuleNameView.getTextString());
			new BLModuleInfoDao(getHelper()).createOrUpdate(mModuleInfo);
			BLActionsInfoDao actionsInfoDao = new BLActionsInfoDao(getHelper());
			// Old actions are deleted first so none from a previously chosen appliance remain;
			// each selected action then becomes one row with its order index.
			actionsInfoDao.deleteModuleActionsInfo(mModuleInfo.getModuleId());
			for (ApplianceActionInfo action : mSelectApplianceInfo.getActions()) {
				BLActionsInfo actionsInfo = new BLActionsInfo();
				actionsInfo.setActionName(action.getName());
				actionsInfo.setActionType(action.getType());
				actionsInfo.setIconPath(action.getHighlighticon());
				actionsInfo.setModuleId(mModuleInfo.getModuleId());
				actionsInfo.setOrderIndex(action.getOrder());
				actionsInfoDao.createIfNotExists(actionsInfo);
			}
			BLModuleStatusInfo on = new BLModuleStatusInfo();
			on.setModuleId(mModuleInfo.getModuleId());
			on.setIconPath(mSelectApplianceInfo.getOpenicon());
			on.setValue(1);
			BLModuleStatusInfo off = new BLModuleStatusInfo();
			off.setModuleId(mModuleInfo.getModuleId());
			off.setIconPath(mSelectApplianceInfo.getCloseicon());
			off.setValue(0);
			BLModuleStatusInfoDao dao = new BLModuleStatusInfoDao(getHelper());
			// Deletes the module's old status rows before the new on/off pair is written.
			dao.deleteMoudleStatusByMoudelId(mModuleInfo.getModuleId());
			dao.createOrUpdate(on);
			dao.createOrUpdate(off);

		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the module edit to the family server and, on success, updates local storage and
	 * finishes with the edited module.
	 */
	private class EditApplianceTask extends AsyncTask<String, Void, FamilyEditResult> {

		BLProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown for the whole request and dismissed in onPostExecute whatever the result.
			progressDialog = BLProgressDialog.createDialog(SPApplianceEditActivity.this, null);
			progressDialog.show();
		}

		@Override
		protected FamilyEditResult doInBackground(String... params) {
			// Supplies the encryption key and timestamp for the request; if it is null or reports
			// an error, the task returns null and only the dialog is closed.
			RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(SPApplianceEditActivity.this);
			if(requestTimestampResult != null && requestTimestampResult.getError() == 0) {
				String name = params[0];

				CreateModuleParam cmparam = new CreateModuleParam();

				cmparam.setUserid(AppContents.getUserInfo().getUserId());
				// Sends the locally known family version; a successful reply's version replaces it
				// below.
				cmparam.setVersion(mBlFamilyInfo.getVersion());
				DeviceInfoParam dinfo = new DeviceInfoParam();

				dinfo.setFamilyid(mBlFamilyInfo.getFamilyId());
				dinfo.setRoomid(mModuleInfo.getRoomId());
				dinfo.setAeskey(mDeviceInfo.getKey());
				dinfo.setPid(mDeviceInfo.getPid());
				dinfo.setDevtype(mDeviceInfo.getDeviceType());
				dinfo.setLock(mDeviceInfo.isLock());
				dinfo.setDid(mDeviceInfo.getDid());
				dinfo.setMac(mDeviceInfo.getMac());
				dinfo.setName(mDeviceInfo.getName());
				dinfo.setPassword(mDeviceInfo.getPassword());
				dinfo.setSubdevicenum(mDeviceInfo.getSubDevice());
				dinfo.setTerminalid(mDeviceInfo.getTerminalId());
				dinfo.setExtend(mDeviceInfo.getExtend());

				cmparam.setDevinfo(dinfo);
				ModuleInfo moduleInfo = new ModuleInfo();
				// Fixed field values for this request.
				moduleInfo.setFollowdev(1);
				moduleInfo.setFamilyid(mBlFamilyInfo.getFamilyId());
				moduleInfo.setModuleid(mModuleInfo.getModuleId());
				moduleInfo.setIcon(mSelectApplianceInfo.getIcon());
				moduleInfo.setModuletype(1);
				moduleInfo.setName(name);
				moduleInfo.setRoomid(mModuleInfo.getRoomId());

				ModuleInfo.ModuleContent mc = new ModuleInfo.ModuleContent();
				// The entire selected appliance, including its filtered actions, is sent as the
				// module content as JSON.
				mc.setContent(JSON.toJSONString(mSelectApplianceInfo));
				mc.setDid(mDeviceInfo.getDid());

				moduleInfo.getModuledev().add(mc);
				cmparam.setModuleinfo(moduleInfo);

				String jsonParam = JSON.toJSONString(cmparam);

				// The JSON body is encrypted with the key from the timestamp reply, while the
				// signature below is computed over the plain JSON.
				byte[] mByte = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(), jsonParam);

				// 请求签名：参数 + 盐 + 时间戳 + 用户ID
				String md5 = BLEncryptUtils.MD5String(jsonParam + "YOUR_SIGN_SALT" + requestTimestampResult.getTimestamp()
						+ AppContents.getUserInfo().getUserId());

				// The header carries the timestamp and signature, plus the session, user id and
				// family id.
				UserHeadParam uhparam = new UserHeadParam(requestTimestampResult.getTimestamp(), md5);
				uhparam.setLoginsession(AppContents.getUserInfo().getSession());
				uhparam.setUserid(AppContents.getUserInfo().getUserId());
				uhparam.setFamilyid(mBlFamilyInfo.getFamilyId());

				return new FamilyHttpPostAccesser(SPApplianceEditActivity.this).execute(BLApiUrls.Family.EDIT_MODULE(),mBlFamilyInfo.getFamilyId(), uhparam, mByte,FamilyEditResult.class);
			}

			return null;
		}

		@Override
		protected void onPostExecute(FamilyEditResult result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Local rows change only on error 0; on failure the screen stays open and the database
			// is untouched.
			if (result != null && result.getError() == 0) {
				createMode(result);
				// Stores the server's new family version so the next edit sends the current one.
				mBlFamilyInfo.setVersion(result.getVersion());
				mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
				// 修改成功 清除模块状态缓存
				BLModuleStatusUtils.getInstance().deleteCaCheModuleStatus(mModuleInfo.getModuleId());
				// Returns the edited module under the same INTENT_MODULE key that onCreate reads.
				Intent data = new Intent();
				data.putExtra("INTENT_MODULE", mModuleInfo);
				setResult(RESULT_OK, data);
				back();
			}

		}
	}

	/**
	 * Loads the appliance catalogue for the device pid and fills the wheel.
	 */
	private class QueryModelDetailTask extends AsyncTask<Void, Void, GetSPJoinAppliancesResult> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected GetSPJoinAppliancesResult doInBackground(Void... params) {
			// The query is keyed by device pid, with session, user id and UI language in the
			// header.
			GetDeviceApplianceParam applianceParam = new GetDeviceApplianceParam();
			applianceParam.setPid(mDeviceInfo.getPid());
			UserHeadParam param = new UserHeadParam();
			param.setLoginsession(AppContents.getUserInfo().getSession());
			param.setUserid(AppContents.getUserInfo().getUserId());
			param.setLanguage(BLCommonUtils.getLanguage());
			return new BLHttpGetAccessor(SPApplianceEditActivity.this).execute(BLApiUrls.AppManager.GET_SP_APPLIANCE_LIST(), param, applianceParam,
					GetSPJoinAppliancesResult.class);
		}

		@Override
		protected void onPostExecute(GetSPJoinAppliancesResult result) {
			super.onPostExecute(result);
			// On failure the list stays empty and the wheel gets no adapter.
			if (result != null && result.getError() == 0) {
				mApplianceList.clear();
				mApplianceList.addAll(result.getSmartplugapplianceinfo());
				mApplianceAdapteer = new SpApplianceAdapter(SPApplianceEditActivity.this, mApplianceGallery, mApplianceList);
				mApplianceGallery.setViewAdapter(mApplianceAdapteer);
				// Shows the catalogue's big icon for the device, resolved through dnaKitIconUrl.
				mBlImageLoaderUtils.displayImage(BLCommonUtils.dnaKitIconUrl(result.getSmartplugappshowinfo().getBigicon()), mDeviceIconView, null);

				// Preselects the first appliance whose icon equals the module's stored icon path,
				// which createMode sets to the chosen appliance's icon. If none match, the wheel
				// keeps its default position.
				for (int i = 0; i < mApplianceList.size(); i++) {
					if (mApplianceList.get(i).getIcon().equals(mModuleInfo.getIconPath())) {
						mApplianceGallery.setCurrentItem(i);
						mModuleNameView.setText(mModuleInfo.getName());
						break;
					}
				}
			}
		}
	}
}
