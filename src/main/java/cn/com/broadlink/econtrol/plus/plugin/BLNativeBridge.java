/*
 * Acts as the Cordova bridge between the H5 device page and the native app. Each named action from
 * the page's JavaScript goes to one handler, which answers through its CallbackContext. Handlers
 * read the current user from AppContents, the current family from the static
 * HomePageActivity.mBlFamilyInfo, devices from the application's device cache, and modules and
 * rooms from the local database; slow work goes to AsyncTasks that answer the callback later. Many
 * handlers cast the host to DeviceH5Activity and use its current device and module. A data file
 * under the cache directory carries page data from openDeviceControlPage to getPresetData until
 * closeWebView deletes it.
 */
package cn.com.broadlink.econtrol.plus.plugin;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceH5Activity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ContactServiceActivity;
import cn.com.broadlink.econtrol.plus.activity.product.GatewaySubProductCategoryListActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigHelper;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigProductListener;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppDataUploadUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDeviceManager;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.gps.LocationProvider;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRoomInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLNativeBridge extends CordovaPlugin implements BLPluginInterfacer {

	/**
	 * Host activity. It is reassigned at the start of every execute call, so handlers and tasks
	 * always use the activity that made the latest request.
	 */
	private BaseCordovaActivity mBaseActivity;
	/**
	 * Callback saved by the "notification" action. It is used once by pushJSNotification and then
	 * cleared.
	 */
	private CallbackContext     mNotificationCallbackContext;
	/**
	 * Application object. Its mBLDeviceManager is the device cache that handlers use to look up
	 * devices by did.
	 */
	private EControlApplication mApplaction;
	/**
	 * Dialog last shown by AddProductTask, kept here so onDestroy can dismiss it if the activity
	 * goes away while it is still showing.
	 */
	private BLProgressDialog    mProgressDialog;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		// The cast throws ClassCastException if the plugin is loaded in any other kind of
		// activity.
		mBaseActivity = (BaseCordovaActivity) cordova.getActivity();
		mApplaction = mBaseActivity.mApplication;
		BLLog.d("BLNativeBridge", "action:" + action);
		if(args != null) {
			BLLog.d("BLNativeBridge", "param:" + args.toString());
		}

		// This check is needed before the switch, because a switch on a null String throws
		// NullPointerException.
		if (TextUtils.isEmpty(action)) {
			return false;
		}
		
		// Action names are matched exactly and are case-sensitive. A name with no case falls
		// through to the final return false.
		switch (action) {
			case "devicecontrol":
				return deviceControl(args, callbackContext);
			case "deviceinfo":
				return deviceInfo(callbackContext);
			case "notification":
				return saveNotification(args, callbackContext);
			case "deviceAuth":
				return toDevAuthActivity(args, callbackContext);
			case "checkDeviceAuth":
				return queryAuth(args, callbackContext);
			case "getUserInfo":
				return getUserInfo(callbackContext);
			case "getFamilyInfo":
				return getFamilyInfo(callbackContext);
			case "getFamilySceneList":
				return getSceneList(callbackContext);
			case "getDeviceList":
				return getDeviceList(callbackContext);
			case "getGetwaySubDeviceList":
				return getSubDeviceList(args, callbackContext);
			case "getDeviceRoom":
				return getDevRoom(args, callbackContext);
			case "getDeviceProfile":
				return queryDevProfile(args, callbackContext);
			case "devStatusQuery":
				return queryDevStatus(args, callbackContext);
			case "getLinkageList":
				return getLinkageList(callbackContext);
			case "wifiInfo":
				return getWifiInfo(callbackContext);
			case "openDeviceControlPage":
				return openControlPage(args, callbackContext);
			case "closeWebView":
				return closeWebViewActivity();
			case "gpsLocation":
				return gpsLocation(callbackContext);
			case "getPresetData":
				return readPresetData(callbackContext);
			case "accountSendVCode":
				return accountSendVCode(args, callbackContext);
			case "openUrl":
				return openUrl(args, callbackContext);
			case "deleteFamilyDeviceList":
				return deleteFamilyDeviceList(args, callbackContext);
			case "cloudServices":
				return cloudService(args, callbackContext);
			case "httpRequest":
				return httpRequerst(args, callbackContext);
			case "addDeviceToFamily":
				return addDeviceToFamily(args, callbackContext);
			case "openDevicePropertyPage":
				return openDevicePropertyPage(args, callbackContext);
			case "addDeviceToNetworkInit":
				return addDeviceToNetworkInit(args, callbackContext);
			case "getDeviceLoadInfo":
				return getDeviceLoadInfo(args, callbackContext);
			case "setDeviceLoadInfo":
				return setDeviceLoadInfo(args, callbackContext);
			case "h5DataUpload":
				return h5DataUpload(args, callbackContext);
			case "openGatewaySubProductCategoryListPage":
				return openGatewaySubProductCategoryListPage(args, callbackContext);
			case "phoneVibrate":
				return phoneVibrate(callbackContext);
			case "openSupportPage":
				return openSupportPage(callbackContext);
			case "resourceUpload":
				return resourceUpload(args, callbackContext);
			case "openProductAddPage":
				return openProductAdPage(args, callbackContext);
			case "deviceLinkageParamsSet":
				return setDeviceLinkageParam(args, callbackContext);
			case "getSystemSettings":
				return getSystemSettings(callbackContext);
		}
		return false;

	}

	@Override
	public void onDestroy() {
		// A dialog still showing after its activity is destroyed leaks its window, so it is
		// dismissed here.
		super.onDestroy();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	private boolean getLinkageList(CallbackContext callbackContext) {

		// The task runs the query and answers the callback itself, so this returns at once and the
		// page receives the list asynchronously.
		new QueryLinkageListTask(cordova.getActivity(), callbackContext).execute();

		return true;
	}

	private boolean getWifiInfo(CallbackContext callbackContext) {

		JSONObject  jsonObject = new JSONObject();
		try {
			// A JSONException is only logged, so the page still gets an object, possibly without
			// "ssid".
			jsonObject.put("ssid", BLCommonUtils.getWIFISSID(cordova.getActivity()));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// On API 27 (O_MR1) and above, when location services are off, the host is asked to set up
		// location. The reply below is still sent immediately with the SSID already read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			if( !BLCommonUtils.isLocationEnable(cordova.getActivity())) {
				((DeviceH5Activity) cordova.getActivity()).initLocation();
			}
		}
		callbackContext.success(jsonObject.toString());

		return true;
	}

	private boolean getUserInfo(CallbackContext callbackContext) {
		// Builds the user object from AppContents.getUserInfo(). org.json's put drops a key whose
		// value is null, so any missing user field is simply left out of the reply.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userId", AppContents.getUserInfo().getUserId());
			jsonObject.put("nickName", AppContents.getUserInfo().getUserNickName());
			jsonObject.put("userName", AppContents.getUserInfo().getUserName());
			jsonObject.put("userIcon", AppContents.getUserInfo().getUserIconPath());
			jsonObject.put("loginSession", AppContents.getUserInfo().getSession());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		callbackContext.success(jsonObject.toString());
		return true;
	}

	private boolean getFamilyInfo(CallbackContext callbackContext) {
		// Reads the current family from the static HomePageActivity.mBlFamilyInfo. The country,
		// province and city codes are added only when the family has a location object.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("familyId", HomePageActivity.mBlFamilyInfo.getFamilyId());
			jsonObject.put("familyName", HomePageActivity.mBlFamilyInfo.getName());
			jsonObject.put("familyIcon", HomePageActivity.mBlFamilyInfo.getIconPath());
			if( HomePageActivity.mBlFamilyInfo.getLocationObject() != null){
				jsonObject.put("countryCode", HomePageActivity.mBlFamilyInfo.getLocationObject().getCountry());
				jsonObject.put("provinceCode", HomePageActivity.mBlFamilyInfo.getLocationObject().getProvince());
				jsonObject.put("cityCode", HomePageActivity.mBlFamilyInfo.getLocationObject().getCity());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		callbackContext.success(jsonObject.toString());
		return true;
	}

	private boolean gpsLocation(final CallbackContext callbackContext) {

		// A new LocationProvider is created for each request. The listener sends a single success
		// reply either way: coordinates on success, or empty city and address without coordinates
		// on failure. The fully qualified fastjson JSONObject is used here because the org.json
		// JSONObject import already takes the short name.
		LocationProvider locationProvider = new LocationProvider();
		locationProvider.initialize(mBaseActivity, new LocationProvider.OnLocationListener() {
			@Override
			public void onLocationChanged(Location location) {

				// City and address are never filled in, so the page only gets real values from
				// longitude and latitude.
				String city = "";
				String address = "";
				double lat = location.getLatitude();
				double lon = location.getLongitude();
				com.alibaba.fastjson.JSONObject  jsonObject = new com.alibaba.fastjson.JSONObject();
				jsonObject.put("city", city);
				jsonObject.put("address", address);
				jsonObject.put("longitude", location.getLongitude());
				jsonObject.put("latitude", location.getLatitude());
                // If the activity is finishing, no reply is sent for this location.
                if (!mBaseActivity.isFinishing()) {
                    callbackContext.success(jsonObject.toString());
                }
			}

			@Override
			public void onLocationFailed() {
				// The failure reply is also sent through success(). The page can tell it apart
				// only because latitude and longitude are missing.
				com.alibaba.fastjson.JSONObject  jsonObject = new com.alibaba.fastjson.JSONObject();
				jsonObject.put("city", "");
				jsonObject.put("address", "");
                if (!mBaseActivity.isFinishing()) {
                    callbackContext.success(jsonObject.toString());
                }
			}
		});

		// The listener must be set by initialize before request is called, or the result would
		// have nowhere to go.
		locationProvider.request();
		return true;
	}

	/**
	 * Reads did, sdid, extend and data from the first argument. It writes data to the H5 cache
	 * file, then opens DeviceH5Activity for the resolved device with extend as INTENT_PARAM. With
	 * no arguments nothing happens, and in every case the callback is left without a reply.
	 */
	private boolean openControlPage(JSONArray args, CallbackContext callbackContext) {
		
		if(args.length() >  0) {
			String  getewayId = null;
			String  extend = null;
			try {
				String  param = args.getString(0);
				JSONObject  jsonObject = new JSONObject(param);
				getewayId = jsonObject.optString("did");
				String  subDeviceId = jsonObject.optString("sdid");
				extend = jsonObject.optString("extend");

				String  h5LocalDataValue = jsonObject.optString("data");
				// The cache file is written before the device is looked up, so the data is stored
				// even if the device is not found.
				writeH5CacheFileData(h5LocalDataValue);

				//预先存在app cache 目录 data 文件，之后H5 传递过来的参数，都放在这个数据文件里
				if(!TextUtils.isEmpty(subDeviceId)){
				    // A non-empty sdid replaces did. For example, {"did":"G","sdid":"S"} opens the
				    // page for device S.
				    getewayId = subDeviceId;
                }
			} catch (JSONException e) {
				e.printStackTrace();
				// If parsing fails, the id is cleared, so no page opens and the "device not found"
				// toast is shown instead.
				getewayId = null;
			}
			if(extend != null){
				BLLog.e("BLNativeBridge", "extend value:" + extend);
			}
			BLDeviceInfo blDeviceInfo = null;
			// optString returns "" for a missing key, so an absent did ends here with no device
			// and falls to the toast.
			if ((!TextUtils.isEmpty(getewayId))) {
				blDeviceInfo = mApplaction.mBLDeviceManager.queryDeivceFromCache(getewayId);
			}

			if (blDeviceInfo != null) {

				Intent intent = new Intent();
				intent.setClass(mBaseActivity, DeviceH5Activity.class);
				intent.putExtra("INTENT_DEVICE", blDeviceInfo);
				intent.putExtra("INTENT_PARAM", extend);
				mBaseActivity.startActivity(intent);

			} else {
				BLLog.e("BLNativeBridge", "DeviceInfo is Null");
				// The toast is posted to the UI thread because Cordova does not run execute on the
				// main thread.
				mBaseActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BLCommonUtils.toastShow(mBaseActivity, R.string.str_main_free_device);
					}
				});

			}
		}
		return true;
	}



	private boolean readPresetData(CallbackContext callbackContext) {
		// Returns whatever openDeviceControlPage last wrote. If there is no file content, "data"
		// is left out and the reply is "{}".
		String h5CacheData = readH5CacheFileData();
		JSONObject jsonObject = new JSONObject();
		if( h5CacheData != null) {
			try {
				jsonObject.put("data", h5CacheData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		callbackContext.success(jsonObject.toString());
		return true;
	}

	private boolean getDeviceList(CallbackContext callbackContext) throws JSONException {
		
		try {
			List<BLDeviceInfo> deviceListInfo = mApplaction.mBLDeviceManager.getDevList();
			JSONObject jsonObjectRootTop = new JSONObject();
			JSONArray  deviceInfoList = new JSONArray();


			// Only devices that have a module record in the local database are listed; all others
			// are skipped without notice.
			for(BLDeviceInfo item : deviceListInfo) {

				//拿到模块信息
				BLModuleInfo blModuleInfo = getDidModuleInfo( TextUtils.isEmpty(item.getPdid()) ? item.getDid() : item.getPdid(), TextUtils.isEmpty(item.getPdid()) ? null : item.getDid());
				if( blModuleInfo != null){
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("did", item.getDid());
					jsonObject.put("pdid", item.getPdid());
					jsonObject.put("mac", item.getMac());
					jsonObject.put("pid", item.getPid());
					jsonObject.put("name", blModuleInfo == null ? item.getName() : blModuleInfo.getName());
					jsonObject.put("lock", item.isLock());
					jsonObject.put("password", item.getPassword());
					jsonObject.put("icon", blModuleInfo.getIconPath());
					// The state comes from the SDK and is looked up by the device's own did.
					jsonObject.put("deviceStatus", BLLet.Controller.queryDeviceState(item.getDid()));
					deviceInfoList.put(jsonObject);
				}
			}
			jsonObjectRootTop.put("deviceList", deviceInfoList);
			callbackContext.success(jsonObjectRootTop.toString());
		}catch (Exception e) {
			// If any exception is thrown, it is logged and the page gets no reply.
			e.printStackTrace();
		}
		return true;
	}

	private boolean getSubDeviceList(JSONArray args,CallbackContext callbackContext) throws JSONException {

		BLDeviceManager blDeviceManager= mApplaction.mBLDeviceManager;
		try {
			BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mBaseActivity.getHelper());
			BLRoomInfoDao roomInfoDao = new BLRoomInfoDao(mBaseActivity.getHelper());
			String  gatewayId = null;
			// The gateway comes from the first argument's "did". If that is missing or empty, the
			// host page's current device is used instead.
			if (args != null && args.length() >= 1){
				String param = args.getString(0);
				JSONObject json = new JSONObject(param);
				gatewayId = json.optString("did");
				if(TextUtils.isEmpty(gatewayId)){
					gatewayId = null;
				}
			}
			if(TextUtils.isEmpty(gatewayId)){

				gatewayId = ((DeviceH5Activity)cordova.getActivity()).mBlDeviceInfo.getDid();

			}
			// Lists the modules that belong to this gateway within the current family. Each
			// module's sub-device id is then matched against the device cache and the room table.
			List<BLModuleInfo> models = blModuleInfoDao.queryGetwaySubDevModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), gatewayId);

			//获取设备列表
			JSONObject jsonObjectRootTop = new JSONObject();
			JSONArray  deviceInfoList = new JSONArray();
			for(BLModuleInfo item : models) {
				BLDeviceInfo blDeviceInfo  = blDeviceManager.queryDeivceFromCache(item.getSubDevId());
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("did", item.getSubDevId());
				jsonObject.put("icon", item.getIconPath());
				// pid is added only when the sub-device is also in the device cache. A module
				// without a cached device is still listed, just without a pid.
				if( blDeviceInfo != null){
					jsonObject.put("pid", blDeviceInfo.getPid());
				}
				jsonObject.put("name", item.getName());
				// roomId and roomName are added only when the module's room id matches a row in
				// the room table.
				BLRoomInfo blRoomInfo = roomInfoDao.queryForId(item.getRoomId());
				if(blRoomInfo != null){
					jsonObject.put("roomId", blRoomInfo.getRoomId());
					jsonObject.put("roomName", blRoomInfo.getName());
				}
				deviceInfoList.put(jsonObject);
			}
			jsonObjectRootTop.put("deviceList", deviceInfoList);
			callbackContext.success(jsonObjectRootTop.toString());
		} catch (SQLException e) {

			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns null both when no module matches and when the query throws, so callers treat a
	 * database error the same as "no module".
	 */
	private BLModuleInfo getDidModuleInfo(String did, String sdid) {

		try {
			BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(mBaseActivity.getHelper());
			BLModuleInfo info = blModuleInfoDao.queryModuleInfoByDeviceId(did, sdid);
			return info;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	private boolean getSceneList(CallbackContext callbackContext) throws JSONException {
		
		JSONObject jsonObject = new JSONObject();
		try {
			// Asks for the current family's modules with 5 as the second argument. Each result
			// becomes an entry {id, name, icon} under "scenes".
			List<BLModuleInfo> linkageInfoModels = new BLModuleInfoDao(mBaseActivity.getHelper())
					.queryFamilyAllModuleList(HomePageActivity.mBlFamilyInfo.getFamilyId(), 5);
			JSONArray sceneList = new JSONArray();

			for (BLModuleInfo item : linkageInfoModels) {
				JSONObject sceneItem = new JSONObject();
				sceneItem.put("id", item.getModuleId());
				sceneItem.put("name", item.getName());
				sceneItem.put("icon", item.getIconPath());
				sceneList.put(sceneItem);
			}
			jsonObject.put("scenes", sceneList);
			callbackContext.success(jsonObject.toString());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		callbackContext.success(jsonObject.toString());
		return true;
		
	}

	private boolean getDevRoom(JSONArray args, CallbackContext callbackContext) throws JSONException {

		if(args.length() >  0) {
			String param = args.getString(0);
			JSONObject json = new JSONObject(param);
			// The did is looked up in the family-device relation table to find its room. The reply
			// is {id, name}, or "{}" when the device has no room.
			String did = json.optString("did");
			if ((did != null)) {
			    try {
                    FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(mBaseActivity.getHelper());
                    BLRoomInfo  blRoomInfo= familyDeviceRelationDao.queryDeviceRoom(did);
                    JSONObject jsonObject = new JSONObject();
                    if( blRoomInfo != null) {
                        jsonObject.put("id", blRoomInfo.getRoomId());
                        jsonObject.put("name", blRoomInfo.getName());
                    }
                    callbackContext.success(jsonObject.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception during lookup goes to the error callback as the exception's
                    // text.
                    callbackContext.error(e.toString());
                }
            }
		}
		return true;
	}

	private boolean queryDevProfile(JSONArray args, CallbackContext callbackContext) throws JSONException {

		if(args.length() >  0){
			String param = args.getString(0);
			JSONObject jsonObject = new JSONObject(param);
			String pid = jsonObject.optString("pid");
			// An empty pid skips the lookup. Both a missing pid and an empty profile lead to the
			// "profile not found" error.
			String profile = TextUtils.isEmpty(pid) ? null : BLProfileTools.queryProfileStrByPid(pid);
			if(!TextUtils.isEmpty(profile)){
				// If the stored profile is not valid JSON, the JSONException thrown here leaves
				// execute and is handled by Cordova.
				JSONObject profileJson =  new JSONObject(profile);
				JSONObject result = new JSONObject();
				result.put("profile", profileJson);
				callbackContext.success(result.toString());
			}else{
				callbackContext.error("profile not found");
			}
		}
		return true;
	}

	private boolean toDevAuthActivity(JSONArray args, CallbackContext cc) throws JSONException {

		DeviceH5Activity  deviceH5Activity = (DeviceH5Activity) cordova.getActivity();
		if(args.length() >  0){
		
			// The raw argument string and the callback are passed to the host activity, which runs
			// the authorization flow and answers.
			deviceH5Activity.toDevAuthActivity(args.getString(0), cc);
		}
		return  true;
	}

	private boolean queryAuth(JSONArray args, CallbackContext cc) throws JSONException {

		DeviceH5Activity  deviceH5Activity = (DeviceH5Activity) cordova.getActivity();

		if(args.length() >  0) {
			String object = args.getString(0);
			String  tiket = new JSONObject(object).optString("ticket");
			// Only the "ticket" field is used. The query runs on the app's shared
			// FULL_TASK_EXECUTOR, and the task sends the reply.
			new QueryAuthDevListTask(deviceH5Activity, tiket, cc).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
		}
		return true;
	}

	private boolean saveNotification(JSONArray args, CallbackContext cc) {
		
		// Only the latest registration is kept; a second call replaces the earlier callback. The
		// callback gets no reply until pushJSNotification runs.
		mNotificationCallbackContext = cc;
		return true;
	}

	private boolean accountSendVCode(JSONArray args, CallbackContext cc) throws JSONException {

		if(args.length() >  0) {
			String  params = args.getString(0);
			JSONObject jsonObject = new JSONObject(params);
			String  mobile = jsonObject.optString("account");
			String  counttryNo = jsonObject.optString("countrycode");
			if( mobile == null){
				return false;
			}
			// The task reads its parameters by position: index 0 is the account and index 1 is the
			// country code.
			String[] arr = {mobile, counttryNo};
			new AccountSendVCodeTask(cc).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, arr);
		}
		return true;
	}

	private boolean openUrl(JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		if(args.length() >  0) {
			String  params = args.getString(0);
			JSONObject jsonObject = new JSONObject(params);
			String  url = jsonObject.optString("url");
			String  platform = jsonObject.optString("platform");
			if(url == null){
				return false;
			}
			
			// Any platform other than "app", including a missing one (optString gives ""), opens
			// the URL in an external viewer through ACTION_VIEW.
			if( platform != null && ( !platform.equals("app") ) ) {
				Intent it = new Intent();
				it.setAction(Intent.ACTION_VIEW);
				it.setData(Uri.parse(url));
				mBaseActivity.startActivity(it);
				
			}else{
				Intent  intent = new Intent();
				// In-app URLs starting with "http" (https too) open in a plain
				// BaseCordovaActivity. Anything else is treated as a path relative to the current
				// device's language folder.
				if( url.startsWith("http")) {
					intent.setClass(mBaseActivity, BaseCordovaActivity.class);
				}else{

					DeviceH5Activity deviceH5Activity = (DeviceH5Activity) cordova.getActivity();
					url = "file:///" + BLStorageUtils.languageFolder(deviceH5Activity.mBlDeviceInfo.getPid()) + File.separator + url;
					intent.setClass(mBaseActivity, DeviceH5Activity.class);
					intent.putExtra("INTENT_DEVICE", deviceH5Activity.mBlDeviceInfo);
				}
				intent.putExtra("INTENT_URL", url);
				mBaseActivity.startActivity(intent);
			}
			callbackContext.success();
		
		}
		return true;
	}

	private boolean deleteFamilyDeviceList(JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		
		if(args.length() >  0) {
			String  params = args.getString(0);
			JSONObject jsonObject = new JSONObject(params);
			JSONArray  dids = jsonObject.optJSONArray("dids");
			JSONArray  sdids = jsonObject.optJSONArray("sdids");
			List<String> dList = null;
			List<String> sdList = null;
			if(dids != null) {
				// Each list stays null when its key is absent, so the task may get one list, both
				// lists, or neither.
				dList = JSON.parseArray(dids.toString(), String.class);
			}
			if(sdids != null) {
				sdList = JSON.parseArray(sdids.toString(), String.class);
			}
			new DeleteFamilyDeviceListTask(mBaseActivity, dList, sdList, callbackContext).execute();
		}
		return true;
	}

	private boolean deviceInfo(CallbackContext callbackContext) {
		DeviceH5Activity  deviceH5Activity = (DeviceH5Activity) cordova.getActivity();
		if(deviceH5Activity != null && deviceH5Activity.mBlDeviceInfo != null) {
			BLDeviceInfo  deviceInfo = deviceH5Activity.mBlDeviceInfo;
			
			// For a sub-device, the parent did becomes the main id and the device's own did
			// becomes the sub id. A standalone device has a null sub id.
			String  deviceMainId = TextUtils.isEmpty(deviceInfo.getPdid()) ? deviceInfo.getDid() : deviceInfo.getPdid();
			String  deviceSubId =  TextUtils.isEmpty(deviceInfo.getPdid()) ? null : deviceInfo.getDid();
			
			BLJSDeviceInfo deviceInfoResult = new BLJSDeviceInfo();
			deviceInfoResult.setProductID(deviceInfo.getPid());
			// The online state is queried with the main id, so a sub-device reports its gateway's
			// state.
			deviceInfoResult.setDeviceStatus(BLLet.Controller.queryDeviceState(deviceMainId));
			deviceInfoResult.setDeviceID(deviceMainId);
			deviceInfoResult.setSubDeviceID(deviceSubId);
			
			String deviceName = deviceInfo.getName();
			// The module's name replaces the device's own name whenever the host has module info.
			if(deviceH5Activity != null && deviceH5Activity.mModuleInfo != null){
				deviceName = deviceH5Activity.mModuleInfo.getName();
			}
			deviceInfoResult.setDeviceName(deviceName);
			deviceInfoResult.setDeviceMac(deviceInfo.getMac());
			deviceInfoResult.setKey(deviceInfo.getKey());
			deviceInfoResult.getNetworkStatus().setStatus(BLCommonUtils.checkNetwork(deviceH5Activity) ? "available" : "unavailable");
			deviceInfoResult.getUser().setName(AppContents.getUserInfo().getUserName());
			// Serialized with fastjson from the BLJSDeviceInfo getters. If the host has no current
			// device, no reply is sent.
			String  body = JSON.toJSONString(deviceInfoResult);
			callbackContext.success(body);
		}
		
		return true;
	}

	private boolean deviceControl(JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		// Four positional string arguments are required; getString throws JSONException when any
		// of them is missing. The fifth argument, controlType, is optional.
		String pDeviceId = args.getString(0);
		String deviceId = args.getString(1);
		String subDid = args.getString(2);
		String command  = args.getString(3);
		String controlType = null;
		if(args.length() >= 5) {
			controlType = args.getString(4);
		}

		// A missing parent device id or command is rejected with a BLJsBaseResult carrying code
		// 2000, and no task is started.
		if(TextUtils.isEmpty(pDeviceId) || TextUtils.isEmpty(command)) {
			BLJsBaseResult result = new BLJsBaseResult();
			result.setCode(2000);
			callbackContext.error(JSON.toJSONString(result));	
		}else {
			// The control call runs on the shared executor. ControlTask answers with the device's
			// response, using controlType as given.
			new ControlTask(cordova.getActivity(), controlType,callbackContext).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, pDeviceId, deviceId, subDid, command);
		}
		return true;
	}

	/**
	 * h5 创建设备、添加设备
	 * @param args 设备信息 JSON、产品信息 JSON、可选参数 JSON (cancelHandler)
	 */
	public boolean addDeviceToFamily(JSONArray args, CallbackContext callbackContext) throws JSONException {
		String deviceParam = null;
		String productParam = null;
		String cancelHandler = null;
		// With any arguments present, the second one (product info) is required; getString throws
		// if it is missing.
		if(args.length() > 0){
			deviceParam = args.getString(0);
			productParam = args.getString(1);
			if(args.length() > 2) {
				String  options = args.getString(2);
				JSONObject jsonObject = new JSONObject(options);
				cancelHandler = jsonObject.optString("cancelHandler");
			}

			BLDNADevice blDNADevice = parseDeviceInfo(deviceParam);

			ProductInfoResult.ProductDninfo productinfo = JSON.parseObject(productParam, ProductInfoResult.ProductDninfo.class);

			// The request is rejected with false when did is empty, or when both pDid and key are
			// empty, or when the product has no pid, name or shortcut icon. For example, a device
			// with a did and a pDid but no key passes, while one with only a did fails.
			if( TextUtils.isEmpty(blDNADevice.getDid()) ||
					(TextUtils.isEmpty(blDNADevice.getpDid()) && TextUtils.isEmpty(blDNADevice.getKey()) ) ||
					TextUtils.isEmpty(productinfo.getPid()) ||
					TextUtils.isEmpty(productinfo.getName()) ||
					TextUtils.isEmpty(productinfo.getShortcuticon()) ) {
				return false;
			}
				// Hands the device and product to the host's add-device screen. Status 0 is sent
				// right away, before that screen finishes.
				mBaseActivity.toAddDeviceActivity(blDNADevice, productinfo, cancelHandler);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("status", 0);
				callbackContext.success(jsonObject.toString());
				return true;

		}
		return false;
	}

	/**
	 * 打开 app 的设备属性页面
	 */
	public boolean openDevicePropertyPage(JSONArray args, CallbackContext callbackContext) throws JSONException{

		// The argument's content is not read; only its presence is checked. The host opens the
		// property page and is responsible for the callback.
		if(args.length() > 0){
			mBaseActivity.openAppPropertyPage(callbackContext);
			return true;
		}else{
			return false;
		}
	}


	public boolean setDeviceLinkageParam(JSONArray args, CallbackContext callbackContext) throws JSONException{

		if(args.length() > 0){

			String param = args.getString(0);
			JSONObject obj = new JSONObject(param);
			String act = obj.optString("act");
			String did = obj.optString("did");
			// pids and protocols are copied into string lists. A missing array gives an empty list
			// rather than null.
			JSONArray pids = obj.optJSONArray("pids");
			JSONArray protocols = obj.optJSONArray("protocols");
			ArrayList<String> pidList = new ArrayList<>();
			if(pids != null){
				for(int i = 0; i < pids.length(); i++){
					pidList.add(pids.getString(i));
				}
			}
			ArrayList<String> protocalList = new ArrayList<>();
			if(protocols != null){
				for(int i = 0; i < protocols.length(); i++){
					protocalList.add(protocols.getString(i));
				}
			}

			// Only "action" opens the linkage page. "trigger" and any other value fall through and
			// return false.
			if(act.equals("action")){
				mBaseActivity.openLinkagePage(callbackContext, did, pidList, protocalList);
				return true;
			}else if(act.equals("trigger")){
					//To DO 获取触发器的JSON
			}
		}

		return false;

	}

	public boolean openGatewaySubProductCategoryListPage(JSONArray args, CallbackContext callbackContext) throws JSONException {

		if(args.length() > 0) {
			String  param = args.getString(0);
			JSONObject json = new JSONObject(param);
			String gatewayId = json.optString("did");
			// The gateway must have a non-empty did and be in the device cache; otherwise false is
			// returned and no page opens.
			if(TextUtils.isEmpty(gatewayId)){
				return false;
			}
			BLDeviceInfo blDeviceInfo = mApplaction.mBLDeviceManager.queryDeivceFromCache(gatewayId);
			if(blDeviceInfo == null){
				return false;
			}

			Intent it = new Intent();
			it.putExtra("INTENT_DEVICE",blDeviceInfo);
			it.putExtra("INTENT_TITLE", mBaseActivity.getString(R.string.add_parts));
			// The calling activity's class name goes along with the intent, so the category list
			// knows which screen started it.
			it.putExtra("INTENT_CLASS",mBaseActivity.getClass().getName());
			it.setClass(mBaseActivity, GatewaySubProductCategoryListActivity.class);
			mBaseActivity.startActivity(it);
			return true;
		}

		return false;
	}


	public boolean getSystemSettings(CallbackContext callbackContext) {

		JSONObject systemSettings = new JSONObject();
		try {
			// notificationEnable is reported as true without reading any setting.
			systemSettings.put("notificationEnable", true);
			systemSettings.put("statusBarHeight", BLSettings.STATUS_HEIGHT);
			systemSettings.put("wifiSSID", BLCommonUtils.getWIFISSID(mBaseActivity));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callbackContext.success(systemSettings.toString());

		return true;
	}

		/**
         * h5 日志统计上传
         *
         * @param args 上传参数 JSON，所有键值原样上传
         */
    public boolean h5DataUpload(JSONArray args, CallbackContext callbackContext) throws JSONException {
		if(args.length() >  0) {
			String  param = args.optString(0);
            JSONObject  jsonObject = new JSONObject(param);
            Iterator<String> iterator = jsonObject.keys();
            Map<String,Object> paramsMap = new HashMap<>();
            while (iterator.hasNext()){
                String key = iterator.next();
                paramsMap.put(key,jsonObject.opt(key));
            }
            BLAppDataUploadUtils.h5DataUpload(paramsMap);
        }
        return true;
	}

	private boolean phoneVibrate(CallbackContext callbackContext) {

		// Vibrates for 50 ms only when vibration is enabled in the app settings. Success is sent
		// either way.
		if(AppContents.getSettingInfo().rmIsVibrate()) {
			Vibrator vibrator = null;
			vibrator = (Vibrator) cordova.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);
		}
		callbackContext.success();
		return true;
	}

	private boolean openSupportPage(CallbackContext callbackContext) {

		Intent intent = new Intent();
		intent.setClass(mBaseActivity, ContactServiceActivity.class);
		// Success is sent right after the page is started; it does not wait for the page to close.
		mBaseActivity.startActivity(intent);
		callbackContext.success();
		return true;
	}

	private boolean openProductAdPage(JSONArray args, CallbackContext callbackContext) throws JSONException {

		String  productId = null;
		String  gatewayId = null;
		if(args != null && args.length() > 0) {
			
			String param = args.optString(0);
			JSONObject json = new JSONObject(param);
			// Both values stay null when no argument is given, or become "" when their keys are
			// missing. They reach the task as params[0] (pid) and params[1] (gateway).
			gatewayId = json.optString("gatewayDid");
			productId = json.optString("pid");
		}
		
		new AddProductTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, productId, gatewayId);
		
		return true;
	}

	/**
	 * Shows a loading dialog, fetches product info for the pid in the background, then on the UI
	 * thread either dismisses the dialog on failure or starts the configuration flow. This task
	 * never answers the Cordova callback.
	 */
	private class  AddProductTask extends AsyncTask<String, Void, ProductInfoResult>{

		private BLProgressDialog progressDialog;

		private String finalGatewayId = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(mBaseActivity, R.string.str_common_loading);
			// Recorded on the plugin so onDestroy can dismiss it if the activity is destroyed
			// before the task finishes.
			mProgressDialog = progressDialog;
			progressDialog.show();
		}

		@Override
		protected ProductInfoResult doInBackground(String... params) {

			// Kept in a field because the listener that needs it is only called later, from the
			// configuration flow.
			finalGatewayId = params[1];
			ProductInfoResult result = BLProductManager.getInstance().queryProducInfo(mBaseActivity, params[0]);

			return result;
		}

		@Override
		protected void onPostExecute(ProductInfoResult result) {
			super.onPostExecute(result);
			// When the activity is finishing, nothing else is done here; the dialog is left to
			// onDestroy.
			if( mBaseActivity.isFinishing() ){
				return;
			}
			// A null result or a non-zero status counts as failure and only closes the dialog.
			if(result == null || result.getStatus() != 0){
				progressDialog.dismiss();
			}else{
				if(result.getStatus() == 0){
					ConfigHelper.getInstance(mBaseActivity).toConfigActivity(result.getProductinfo(), null, new ConfigProductListener() {
						@Override
						public BLProgressDialog getProgressDialog() {
							// The same dialog is handed to the configuration flow, which then owns
							// dismissing it.
							return progressDialog;
						}

						@Override
						public List<BLDeviceInfo> getGetwayDevice() {
							// Returns at most one device: the cached gateway. The list is empty
							// when no gateway id was given or the gateway is not cached.
							List<BLDeviceInfo> lists =  new ArrayList<>();
							if( !TextUtils.isEmpty(finalGatewayId)){
								BLDeviceInfo blDeviceInfo =  mApplaction.mBLDeviceManager.queryDeivceFromCache(finalGatewayId);
								if( blDeviceInfo != null){
									lists.add(blDeviceInfo);
								}
							}
							return lists;
						}
					});
				}
			}
		}
	}

	/**
	 * h5 添加设备到网络
	 * @param args 设备信息 JSON: pDid, did, pid, name, id, key
	 */
	private boolean addDeviceToNetworkInit(JSONArray args, CallbackContext callbackContext) throws JSONException {

		if(args.length() > 0) {
			String deviceParam = args.getString(0);
			// The parsed device is registered with the SDK controller, and status 0 is sent
			// without waiting for any network result.
			BLDNADevice blDNADevice = parseDeviceInfo(deviceParam);
			BLLet.Controller.addDevice(blDNADevice);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("status", 0);
			callbackContext.success(jsonObject.toString());
		}else {
			return false;
		}
		
		return true;
	}

    /**
     * 上传 H5 资源文件
     * @param args 资源文件路径
     */
    public boolean resourceUpload(JSONArray args, CallbackContext callbackContext) throws JSONException {

        if(args.length() >  0){
            
            String  filePath = args.getString(0);
            // The task uploads the file at this path and sends the reply itself.
            new UpLoadH5ResourceFileTask(mBaseActivity,callbackContext, filePath).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            return  true;
        }
        return false;
    }

	public boolean getDeviceLoadInfo(JSONArray args, CallbackContext callbackContext) throws JSONException{

		DeviceH5Activity deviceH5Activity = (DeviceH5Activity) cordova.getActivity();
		// Without module info the page gets an error. Otherwise it gets the module's extend string
		// unchanged.
		if(deviceH5Activity.mModuleInfo == null){
			callbackContext.error("module info not found");
			return true;
		}
		String extend = deviceH5Activity.mModuleInfo.getExtend();

		callbackContext.success(extend);

		return true;
	}

	public boolean setDeviceLoadInfo(JSONArray args, final CallbackContext callbackContext) throws JSONException{

		if(args.length() == 0) {
			return false;
		}
		final DeviceH5Activity deviceH5Activity = (DeviceH5Activity) cordova.getActivity();
		// The new value is set on a new ModuleInfo built from the host's module. The host's own
		// mModuleInfo only gets the value once the update reports success, so a failure leaves it
		// unchanged.
		final ModuleInfo moduleInfo = new ModuleInfo(deviceH5Activity.mModuleInfo);
		moduleInfo.setExtend(args.getString(0));
		new BLModulePresenter(deviceH5Activity, HomePageActivity.mBlFamilyInfo, deviceH5Activity.getHelper()).updateModuleInfo(moduleInfo, new BLModuleModel.OnEditModuleListener() {
			@Override
			public void onResult(BaseResult result) {
				if (result == null || !result.isSuccess()) {
					// For example, a null result gives {"status":-1}, and a failed result gives
					// the status of its error code.
					callbackContext.error("{\"status\":" + (result == null ? -1 : result.getError()) + "}");
					return;
				}
				deviceH5Activity.mModuleInfo.setExtend(moduleInfo.getExtend());
				try {
					// The local database write comes after the in-memory change. If it throws, the
					// error is only logged and success is still sent.
					new BLModuleInfoDao(deviceH5Activity.getHelper()).createOrUpdate(deviceH5Activity.mModuleInfo);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				callbackContext.success("{\"status\":0}");
			}

			@Override
			public void onFamilyDataUpdate() {
			}
		});
		return true;
	}

	
	private BLDNADevice parseDeviceInfo(String infoStr) throws JSONException{

		// Missing string fields become "" through optString, and a missing id becomes 0 through
		// optInt.
		JSONObject  jsonObject = new JSONObject(infoStr);

		BLDNADevice blDNADevice = new BLDNADevice();
		blDNADevice.setpDid(jsonObject.optString("pDid"));
		blDNADevice.setDid(jsonObject.optString("did"));
		blDNADevice.setPid(jsonObject.optString("pid"));
		blDNADevice.setName(jsonObject.optString("name"));
		blDNADevice.setId(jsonObject.optInt("id"));
		blDNADevice.setKey(jsonObject.optString("key"));
		// When the did has at least 32 characters, characters 20 to 31 (the last twelve of a
		// 32-character did) are passed to formatMac to set the MAC.
		if(blDNADevice.getDid().length() >= 32) {
			blDNADevice.setMac(BLCommonUtils.formatMac(blDNADevice.getDid().substring(20, 32)));
		}
		if(blDNADevice.getPid().length() >= 28) {
			// When the pid has at least 28 characters, characters 24 to 27 are passed to hexto10
			// and cast to int to set the type.
			blDNADevice.setType((int)BLCommonUtils.hexto10(blDNADevice.getPid().substring(24, 28)));
		}
		
		
		return blDNADevice;
	}

	public void pushJSNotification(String message) {
		// The message is delivered to at most one registration. If none is registered, the message
		// is dropped.
		if(mNotificationCallbackContext != null) {
			CallbackContext callbackContext = mNotificationCallbackContext;
			// The field is cleared before replying, so every registration receives exactly one
			// message.
			mNotificationCallbackContext = null;
			callbackContext.success(message);
		}
	}
	
	
	private boolean httpRequerst(JSONArray args, CallbackContext cc) throws JSONException {
		BLLog.d("BLNativeBridge", args.toString());
		String  params = args.getString(0);
		// execute() uses AsyncTask's default serial executor, so these requests wait in line
		// behind other serially executed tasks.
		new HttpRequestTask(cordova.getActivity(), cc).execute(params);
		
		return true;
	}
	
	

	private boolean queryDevStatus(JSONArray args, CallbackContext cc) throws JSONException {
		
		String params = args.getString(0);
		DeviceH5Activity  deviceH5Activity = (DeviceH5Activity) cordova.getActivity();
		// Queries the status of the host page's current device, using the page's parameters as
		// given.
		new QueryDeviceStatusTask(cordova.getActivity(), deviceH5Activity.mBlDeviceInfo,cc).execute(params);
		return true;
	}
	
	private boolean cloudService(JSONArray args, CallbackContext cc) throws JSONException {

		String params = args.getString(0);
		BaseCordovaActivity  activity = (BaseCordovaActivity) cordova.getActivity();
		// The first argument string is passed to the data-service task, which sends the reply.
		new DataServiceTask(activity, cc).execute(params);
		
		return true;
	}

	@Override
	public Boolean shouldAllowRequest(String url) {
		
		return true;
	}

	@Override
	public Boolean shouldAllowNavigation(String url) {

		return true;
	}

	@Override
	public Boolean shouldAllowBridgeAccess(String url) {
		// Returning null means this plugin gives no opinion, leaving the decision to the other
		// plugins or to Cordova's default.
		return null;
	}

	
	private boolean closeWebViewActivity() {
		// The cache file is deleted before the activity finishes, so its data is not seen by the
		// next page that calls getPresetData.
		clearH5CacheFileData();
		mBaseActivity.finish();
		return true;
	}

	/**
	 * 清除缓存目录中的 H5 数据文件
	 */
	private  void clearH5CacheFileData(){
		// Builds the same cache-file path as the read and write helpers below; the three must stay
		// in sync.
		String h5CacheData = BLStorageUtils.CACHE_PATH + File.separator + "webwiewCache.data";
		File file = new File(h5CacheData);
		if(new File(h5CacheData).exists()) {
			file.delete();
		}
	}

	/**
	 *  保存 H5 数据到缓存文件中
	 */
	private void writeH5CacheFileData(final String  data){
		// Empty data is not written, so a previous file, if any, stays and its content is still
		// returned by getPresetData.
		if( !TextUtils.isEmpty(data)) {
			final String h5CacheData = BLStorageUtils.CACHE_PATH + File.separator + "webwiewCache.data";
			BLFileUtils.saveStringToFile(data, h5CacheData);
		}
	}

	/**
	 * 读缓存 文件数据
	 */
	private String  readH5CacheFileData(){

		final String  uriPath = BLStorageUtils.CACHE_PATH + File.separator + "webwiewCache.data";
		// The file content is returned as read. readPresetData treats null as having no data.
		String h5CacheData = BLFileUtils.readTextFileContent(uriPath);
		return h5CacheData;
	}


}
