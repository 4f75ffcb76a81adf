/*
 * Lists the user's backed-up remote-control entries, newest first, and lets the user restore one
 * entry as a new sub-module or add a fresh one. The entries, room, device, product and optional
 * category id all arrive as intent extras. The category id picks one of two modes: category mode
 * uses category names, icons and the brand list, and product mode uses the product's name, profile
 * category and ConfigHelper. Restoring an entry first checks whether it holds codes the device's
 * profile cannot send, then converts the entry into an RmTvCodeInfoResult and opens
 * AddRmSubModuleActivity with it. The adapter and the item click handler share mMeBrandInfos, so
 * positions still line up after the in-place sort.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ProductBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigHelper;
import cn.com.broadlink.econtrol.plus.activity.product.service.ConfigProductListener;
import cn.com.broadlink.econtrol.plus.base.titlebar.TitleBarActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RmRecoverBackupActivity extends TitleBarActivity {

	private ListView	                   mDataListview;
	private Button		                   mAddBtn;

	private ProductInfoResult.ProductDninfo	               mProductInfo;
	private BLRoomInfo		               mRoomInfo;
	/**
	 * Category id from "INTENT_ID"; when it is empty the screen works in product mode and
	 * mProductInfo must be present.
	 */
	private String			               mCategoryId;
	/**
	 * Backup entries; the same list object is shown by the adapter, sorted in place by initData
	 * and indexed by the item click handler.
	 */
	private List<UserBrandInfoResult.UserBrandInfo>	           mMeBrandInfos;
	private BackUpDataAdapter			   mBackUpAdapter;
	/**
	 * Device the restore targets; its pid selects the profile checked by isNeedShowRftip, and it
	 * is forwarded to the next screens.
	 */
	private BLDeviceInfo                   mDeviceInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rm_recover_back_up_layout);
		mProductInfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
		mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
		mCategoryId = getIntent().getStringExtra("INTENT_ID");
		mMeBrandInfos = (List<UserBrandInfoResult.UserBrandInfo>) getIntent().getSerializableExtra("INTENT_DATA");
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

		findView();
		initView();
		initData();
		setListener();

	}

	private void findView() {
		mDataListview = (ListView) findViewById(R.id.data_listview);
		mAddBtn = (Button) findViewById(R.id.add_btn);

	}

	private void initView() {
		setTitle(getString(R.string.rm_recover_bakcup_title));
		setBackVisible();

		// With a category id, the category's module name fills the format string's slot; otherwise
		// the product name fills the same slot.
		if (!TextUtils.isEmpty(mCategoryId)) {
			mAddBtn.setText(String.format(getString(R.string.rm_recover_add_btn_text), BLDevSrvConstans.getMoudleNameByCategoryID(RmRecoverBackupActivity.this, mCategoryId)));
		} else {
			mAddBtn.setText(String.format(getString(R.string.rm_recover_add_btn_text), mProductInfo.getName()));
		}
	}

	private void initData() {
		mBackUpAdapter = new BackUpDataAdapter(RmRecoverBackupActivity.this, mMeBrandInfos);
		// The adapter is attached before sorting; because it holds the same list, the
		// notifyDataSetChanged after the sort is what makes the new order appear.
		mDataListview.setAdapter(mBackUpAdapter);
		// newest backup first
		Collections.sort(mMeBrandInfos, new Comparator<UserBrandInfoResult.UserBrandInfo>() {

			@Override
			public int compare(UserBrandInfoResult.UserBrandInfo o1, UserBrandInfoResult.UserBrandInfo o2) {
				// Share times are parsed with BLCommonUtils.stringToDate, and the comparator calls
				// before and equals on the results without a null check.
				Date date0 = BLCommonUtils.stringToDate(o1.getSharetime());
				Date date1 = BLCommonUtils.stringToDate(o2.getSharetime());
				// Returning 1 when o1 is earlier puts o1 after o2, so later dates come first;
				// equal dates return 0 and keep their relative order, since Collections.sort is
				// stable.
				if (date0.before(date1)) {
					return 1;
				}

				return date0.equals(date1) ? 0 : -1;
			}
		});
		mBackUpAdapter.notifyDataSetChanged();
	}

	private void setListener() {
		mAddBtn.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// Category mode opens the brand list for that category type; product mode starts
				// the product's config flow directly.
				if (!TextUtils.isEmpty(mCategoryId)) {
					Intent intent = new Intent();
					intent.putExtra("INTENT_DEVICE", mDeviceInfo);
					intent.putExtra("INTENT_ROOM", mRoomInfo);
					intent.putExtra("INTENT_TYPE", mCategoryId);
					intent.setClass(RmRecoverBackupActivity.this, ProductBrandListActivity.class);
					startActivity(intent);

				} else {
					ConfigHelper.getInstance(RmRecoverBackupActivity.this).toConfigActivity(mProductInfo, mRoomInfo, new ConfigProductListener() {

						@Override
						public List<BLDeviceInfo> getGetwayDevice() {
							// The single target device is wrapped as the gateway list, and
							// getProgressDialog returns null, so no dialog is supplied for this
							// flow.
							List<BLDeviceInfo> list = new ArrayList<BLDeviceInfo>();
							list.add(mDeviceInfo);
							return list;
						}

						@Override
						public BLProgressDialog getProgressDialog() {
							return null;
						}
					});
				}
			}
		});

		mDataListview.setOnItemClickListener(new OnSingleItemClickListener() {

			@Override
			public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight into mMeBrandInfos because the adapter shows the same
				// sorted list.
				UserBrandInfoResult.UserBrandInfo item = mMeBrandInfos.get(position);
				// Entries with codes that the device's profile does not support only show an
				// alert; nothing is opened.
				if (isNeedShowRftip(item)) {
					BLAlert.showDilog(RmRecoverBackupActivity.this, null, getString(R.string.str_not_support_rf_tip), getString(R.string.str_common_sure), null, null);

				} else {
					RmTvCodeInfoResult resultInfo = getCodeResult(item);
					Intent intent = new Intent();
					intent.putExtra("INTENT_OBJECT", resultInfo);
					intent.putExtra("INTENT_DEVICE", mDeviceInfo);
					if (!TextUtils.isEmpty(item.getExtend())) {
						// The stored extend JSON is forwarded with its irsource key set to null.
						JSONObject parseObject = JSON.parseObject(item.getExtend());
						parseObject.put("irsource", null);
						intent.putExtra("INTENT_EXTEND", parseObject.toString());
					}
					intent.putExtra("INTENT_NAME", item.getModuleName());
					// Category mode always opens a custom-panel sub-module with the category's
					// icon.
					if (!TextUtils.isEmpty(mCategoryId)) {
						intent.putExtra("INTENT_ICON", BLDevSrvConstans.getIconPathByCategoryId(mCategoryId));
						intent.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTONM_PANEL_TYPE);
						intent.setClass(RmRecoverBackupActivity.this, AddRmSubModuleActivity.class);
					} else {
						// Product mode derives the category from the product's profile services.
						// "53" gives RM_NEW_TV and "52" gives RM_NEW_STB. A custom common category
						// gives the custom panel type and swaps the icon for the category icon.
						// "40" maps the entry's own type through rmPid2ModuleType. Any other
						// category adds no INTENT_TYPE extra and keeps the product icon.
						String category = BLDevSrvConstans.getDevCategory(mProductInfo.profileDetailInfo().getSrvs());
						String url = BLCommonUtils.dnaKitIconUrl(mProductInfo.getShortcuticon());
						if (category.equals("53")) {
							intent.putExtra("INTENT_TYPE", BLModuleType.RM_NEW_TV);
						} else if (category.equals("52")) {
							intent.putExtra("INTENT_TYPE", BLModuleType.RM_NEW_STB);
						} else if (BLDevSrvConstans.isCustomCommonCategory(category)) {
							intent.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTONM_PANEL_TYPE);
							url = BLDevSrvConstans.getIconPathByCategoryId(category);
						} else if (category.equals("40")) {
							intent.putExtra("INTENT_TYPE", BLCommonUtils.rmPid2ModuleType(item.getType()));
						}
						intent.putExtra("INTENT_ICON", url);
						intent.setClass(RmRecoverBackupActivity.this, AddRmSubModuleActivity.class);
					}

					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Builds the function list in one of three ways. In category mode, the pid comes from the
	 * entry's extend JSON and the function names come from the default config asset, each paired
	 * with the entry's matching code. In product mode with a custom common category, the same is
	 * done with the product's pid. Otherwise each stored code record is copied as is, with its
	 * first code. Brand, IR id and model are copied from the entry in every case.
	 */
	private RmTvCodeInfoResult getCodeResult(UserBrandInfoResult.UserBrandInfo item) {
		RmTvCodeInfoResult resultInfo = new RmTvCodeInfoResult();
		List<UserBrandInfoResult.UserBrandCodeData> codeDatas = item.getData();

		List<RmTvCodeInfo> codeInfos = new ArrayList<RmTvCodeInfo>();
		if (!TextUtils.isEmpty(mCategoryId)) {
			JSONObject jsonObject = JSON.parseObject(item.getExtend());
			// If the extend text does not parse to an object, the function list stays empty and
			// only brand, IR id and model are filled.
			if (jsonObject != null) {
				String pid = jsonObject.getString("pid");
				List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> functionList = getFunctionList(pid);
				// A pid missing from the asset yields null, which is replaced by an empty list so
				// the result simply has no functions.
				if (functionList == null) {
					functionList = new ArrayList<CustomDefaultConfigInfo.ProductsBean.FunctionListBean>();
				}
				for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean functionListBean : functionList) {
					RmTvCodeInfo rmTvCodeInfo = new RmTvCodeInfo();
					rmTvCodeInfo.setFunction(functionListBean.getFunction());
					rmTvCodeInfo.setName(functionListBean.getName());
					// getCode returns null when no stored record has this function, so such a
					// function is kept with no code.
					rmTvCodeInfo.setCode(getCode(functionListBean.getFunction(), codeDatas));
					codeInfos.add(rmTvCodeInfo);
				}
			}
		} else {
			if (BLDevSrvConstans.isCustomCommonCategory(BLDevSrvConstans.getDevCategory(mProductInfo.profileDetailInfo().getSrvs()))) {
				String pid = mProductInfo.getPid();
				List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> functionList = getFunctionList(pid);
				if (functionList == null) {
					functionList = new ArrayList<CustomDefaultConfigInfo.ProductsBean.FunctionListBean>();
				}
				for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean functionListBean : functionList) {
					RmTvCodeInfo rmTvCodeInfo = new RmTvCodeInfo();
					rmTvCodeInfo.setFunction(functionListBean.getFunction());
					rmTvCodeInfo.setName(functionListBean.getName());
					rmTvCodeInfo.setCode(getCode(functionListBean.getFunction(), codeDatas));
					codeInfos.add(rmTvCodeInfo);
				}
			} else {
				for (UserBrandInfoResult.UserBrandCodeData codeData : codeDatas) {
					RmTvCodeInfo rmTvCodeInfo = new RmTvCodeInfo();
					rmTvCodeInfo.setFunction(codeData.getFunction());
					rmTvCodeInfo.setName(codeData.getName());
					rmTvCodeInfo.setBackgroud(codeData.getBackground());
					rmTvCodeInfo.setType(codeData.getType());
					rmTvCodeInfo.setExtend(codeData.getExtend());
					rmTvCodeInfo.setChannelId(codeData.getChannelId());
					List<UserBrandInfoResult.UserBrandCodeData.CodeListBean> codeList = codeData.getCodeList();
					// Records with a null or empty code list are still added, just with no code
					// set.
					if (codeList != null && codeList.size() > 0) {
						rmTvCodeInfo.setCode(codeList.get(0).getCode());
					}
					codeInfos.add(rmTvCodeInfo);
				}
			}
		}

		resultInfo.setFunctionList(codeInfos);
		resultInfo.setBrand(item.getBrand());
		resultInfo.setIrId(item.getIrid());
		resultInfo.setModel(item.getModel());
		return resultInfo;
	}

	/**
	 * Reads and parses the asset file on every call and returns the function list of the first
	 * product whose pid equals the given one; an empty file or no match returns null.
	 */
	private List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> getFunctionList(String pid) {
		String json = BLFileUtils.readAssetsFile(this, "default_config.json");

		if (!TextUtils.isEmpty(json)) {
			CustomDefaultConfigInfo configInfo = JSON.parseObject(json, CustomDefaultConfigInfo.class);
			List<CustomDefaultConfigInfo.ProductsBean> products = configInfo.getProducts();
			for (CustomDefaultConfigInfo.ProductsBean productsBean : products) {
				if (productsBean.getPid().equals(pid)) {
					return productsBean.getFunctionList();
				}
			}
		}
		return null;
	}

	private byte[] getCode(String function, List<UserBrandInfoResult.UserBrandCodeData> codeDatas) {
		for (UserBrandInfoResult.UserBrandCodeData codeData : codeDatas) {
			// The first record with this function and a non-empty code list wins; a matching
			// record with no codes is skipped and the search continues.
			if (function.equals(codeData.getFunction())) {
				List<UserBrandInfoResult.UserBrandCodeData.CodeListBean> codeList = codeData.getCodeList();
				if (codeList != null && codeList.size() > 0) {
					return codeList.get(0).getCode();
				}
			}
		}
		return null;
	}

	private boolean isNeedShowRftip(UserBrandInfoResult.UserBrandInfo item) {
		// A null profile makes the result false, and so does a profile text containing "rfscan";
		// true comes only from an RF code on a found profile without that text.
		String profileInfo = BLProfileTools.queryProfileStrByPid(mDeviceInfo.getPid());
		if (isRfCode(item) && (profileInfo != null) && !profileInfo.contains("rfscan")) {
			return true;
		}
		return false;
	}

	// a code whose first byte lies outside 30..60 is treated as an RF code
	private boolean isRfCode(UserBrandInfoResult.UserBrandInfo item) {

		List<UserBrandInfoResult.UserBrandCodeData> list = item.getData();
		// Only the first code of each record is tested. The method returns true at the first
		// record outside the range, and false if no record is outside it or no record has codes.
		for (UserBrandInfoResult.UserBrandCodeData tvCodeData : list) {
			if (tvCodeData.getCodeList() != null && tvCodeData.getCodeList().size() > 0) {
				byte[] data = tvCodeData.getCodeList().get(0).getCode();
				// Takes the first two characters of the hex string of the first code and parses
				// them base 16. Example: a first byte 0x26 gives "26", which is 38 and inside the
				// range, so it is not RF; 0xB2 gives 178, which is outside the range, so the
				// method returns true.
				String header = BLCommonUtils.bytesToHexString(data).substring(0, 2);
				int prefix = Integer.parseInt(header, 16);
				if (prefix < 30 || prefix > 60) {
					return true;
				}
			}
		}
		return false;
	}

	private class BackUpDataAdapter extends BaseAdapter {
		List<UserBrandInfoResult.UserBrandInfo>	backupInfos;
		LayoutInflater			   inflater;

		public BackUpDataAdapter(Context context, List<UserBrandInfoResult.UserBrandInfo> backupInfos) {
			super();
			this.backupInfos = backupInfos;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return backupInfos.size();
		}

		@Override
		public UserBrandInfoResult.UserBrandInfo getItem(int position) {
			return backupInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item id is 0; the click handler uses the position, not the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Rows are reused: a new view and holder are made only when no convertView is given,
			// and the holder is kept in the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.rm_me_backup_item_layout, null);
				holder.moduleNameVew = (TextView) convertView.findViewById(R.id.module_name_view);
				holder.roomView = (TextView) convertView.findViewById(R.id.room_view);
				holder.familyNameView = (TextView) convertView.findViewById(R.id.family_name_view);
				holder.brandNameView = (TextView) convertView.findViewById(R.id.brand_name_view);
				holder.modelView = (TextView) convertView.findViewById(R.id.model_view);
				holder.backTime = (TextView) convertView.findViewById(R.id.back_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			UserBrandInfoResult.UserBrandInfo item = getItem(position);
			String moduleName = String.format(getString(R.string.rm_recover_module_room_tip), item.getModuleName());
			String roomName = "(" + item.getRoomName() + ")";
			// The cut applies to the already formatted module text. Texts longer than 10
			// characters are cut to their first 9 plus "...", so a 14-character text becomes 12
			// characters, while a text of exactly 10 stays whole. The room name is never cut.
			if (moduleName.length() > 10) {
				moduleName = moduleName.substring(0, 9) + "...";
			}

			String familyName = item.getFamilyName();
			// Family and brand names get the same cut, but only when non-empty, so a null name
			// reaches setText unchanged.
			if (!TextUtils.isEmpty(familyName)) {
				if (familyName.length() > 10) {
					familyName = familyName.substring(0, 9) + "...";
				}
			}

			String brandName = item.getBrand();
			if (!TextUtils.isEmpty(brandName)) {
				if (brandName.length() > 10) {
					brandName = brandName.substring(0, 9) + "...";
				}
			}
			holder.moduleNameVew.setText(moduleName);
			holder.roomView.setText(roomName);
			holder.familyNameView.setText(familyName);
			holder.brandNameView.setText(brandName);
			holder.modelView.setText(item.getModel());
			String backupTime = BLDateUtils.getTimeByTimeZone(item.getSharetime(), 8, "yyyy-MM-dd HH:mm:ss");
			holder.backTime.setText(String.format(getString(R.string.str_back_up_time), backupTime));
			return convertView;
		}

		class ViewHolder {
			TextView	moduleNameVew;
			TextView	roomView;
			TextView	familyNameView;
			TextView	brandNameView;
			TextView	modelView;
			TextView	backTime;
		}
	}
}
