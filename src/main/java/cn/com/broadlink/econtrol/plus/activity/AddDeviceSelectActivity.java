/*
 * Shows a product's icon, name and brand and, when the intent carries a non-empty list of gateway
 * devices, lists those gateways with their module name, icon and room from the local database;
 * otherwise it shows a no-data layout with the same product details. onCreate reads the intent
 * extras before findView, setListener and initView run, because initView and the listeners use
 * both the extras and the found views. The adapter fills two maps keyed by device did each time
 * its notifyDataSetChanged runs, and getView reads only from those maps. In SCAN2ADD mode, tapping
 * a gateway row opens the activity named by INTENT_ACTION with that device and the product.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class AddDeviceSelectActivity extends TitleActivity {
	
	/**
	 * These two values are the only ones mType is compared against in the item click handler.
	 */
	public static final int DIRECTADD = 0;
	public static final int SCAN2ADD  = 1;
	
	private LinearLayout			mLLHaveData;
	private LinearLayout			mLLNoData;
	private ImageView				mIVIcon;
	private ImageView				mIVIconNoData;
	private TextView  				mTVName;
	private TextView  				mTVBrand;
	private TextView				mTVNameNoData;
	private TextView				mTVBrandNoData;
	private ListView 				mLVGateway;
	private Button   				mBtnAdd;
	
	private ProductInfoResult.ProductDninfo	mProductinfo;
	/**支持该DNA的配套网关*/
	private List<BLDeviceInfo> 		mSupportDevList;
	/**
	 * Keyed by device did; a value may be null when no master module was found, and getView then
	 * shows a blank icon and name.
	 */
	private HashMap<String,BLModuleInfo> mModuleInfoMap = new HashMap<String,BLModuleInfo>();
	private HashMap<String,BLRoomInfo> mRoomInfoMap = new HashMap<String,BLRoomInfo>();
	
	/**
	 * Class name handed to Intent.setClassName when a gateway row is tapped; it must name a
	 * declared activity or startActivity throws ActivityNotFoundException.
	 */
	private String					mToClass;
	/**0为直联添加，1为桥连添加*/
	private int  	 				mType;
	
	private SelectGatewayAdapter    mSelectGatewayAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_gateway_layout);
		setBackWhiteVisible();

		// initView dereferences mProductinfo without a null check, so callers must supply
		// INTENT_OBJECT.
		mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
		// A null or empty list makes initView show the no-data layout instead of the gateway list.
		mSupportDevList = (List<BLDeviceInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
		mToClass = getIntent().getStringExtra("INTENT_ACTION");
		// When the extra is missing the screen behaves as SCAN2ADD.
		mType = getIntent().getIntExtra("INTENT_TYPE", SCAN2ADD);
		
		findView();
		setListener();
		initView();
	}

	private void findView() {
		mLLHaveData = (LinearLayout) findViewById(R.id.ll_have_data);
		mLLNoData = (LinearLayout) findViewById(R.id.ll_no_data);
		mIVIcon = (ImageView) findViewById(R.id.iv_icon);
		mIVIconNoData = (ImageView) findViewById(R.id.iv_no_data_icon);
		mTVName = (TextView) findViewById(R.id.tv_name);
		mTVBrand = (TextView) findViewById(R.id.tv_brand);
		mTVNameNoData = (TextView) findViewById(R.id.tv_no_data_name);
		mTVBrandNoData = (TextView) findViewById(R.id.tv_no_data_brand);
		mLVGateway = (ListView) findViewById(R.id.lv_gateway);
		mBtnAdd = (Button) findViewById(R.id.btn_add);
	}
	
	private void setListener() {
		mLVGateway.setOnItemClickListener(new OnSingleItemClickListener() {

			@Override
			public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mSupportDevList directly, which works because the adapter's
				// getItem reads the same list in the same order.
				if(mType == SCAN2ADD) {// 桥连设备
					Intent intent = new Intent();
					intent.setClassName(AddDeviceSelectActivity.this, mToClass);
					intent.putExtra("INTENT_DEVICE", mSupportDevList.get(position));
					intent.putExtra("INTENT_OBJECT", mProductinfo);
					startActivity(intent);
				} else if(mType == DIRECTADD) { //直联设备

				}
			}
		});
		
		mBtnAdd.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				back();
			}
		});
	}
	
	private void initView() {
		setTitle(getString(R.string.str_add_device, mProductinfo.getName()));
		// Both layouts are in the inflated view, so exactly one is made visible here.
		if(mSupportDevList != null && mSupportDevList.size() > 0) {
			mLLHaveData.setVisibility(View.VISIBLE);
			mLLNoData.setVisibility(View.GONE);
			// The image is loaded only when a shortcut icon name exists; otherwise the ImageView
			// keeps whatever the layout defines.
			if(mProductinfo.getShortcuticon() != null) {
				BLImageLoaderUtils.getInstence(this).displayImage(BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()), mIVIcon, null);
			}
			mTVName.setText(mProductinfo.getName());
			String type = mProductinfo.getBrandname();
			mTVBrand.setText(type);
			mSelectGatewayAdapter = new SelectGatewayAdapter();
			mLVGateway.setAdapter(mSelectGatewayAdapter);
			// This call runs the overridden notifyDataSetChanged, which is what fills the module
			// and room maps; the constructor only creates DAOs.
			mSelectGatewayAdapter.notifyDataSetChanged();
		} else {
			if(mProductinfo.getShortcuticon() != null) {
				BLImageLoaderUtils.getInstence(this).displayImage(BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()), mIVIconNoData, null);
			}
			mTVNameNoData.setText(mProductinfo.getName());
			
			String type = mProductinfo.getBrandname();
			mTVBrandNoData.setText(type);
		}
	}
	
	private class SelectGatewayAdapter extends BaseAdapter {

		private BLModuleInfoDao mDao; 
		private FamilyRoomRelationDao mRoomDao;
		
		/**
		 * Both DAOs share the activity's database helper; an SQLException is printed and
		 * swallowed.
		 */
		private SelectGatewayAdapter() {
			try {
				mDao = new BLModuleInfoDao(getHelper());
				mRoomDao =  new FamilyRoomRelationDao(getHelper());
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getCount() {
			return mSupportDevList.size();
		}

		@Override
		public BLDeviceInfo getItem(int position) {
			return mSupportDevList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.select_gateway_item_layout, parent, false);
				viewHolder.mIVIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				viewHolder.mTVName = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.mTVRoom = (TextView) convertView.findViewById(R.id.tv_room);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			String key = getItem(position).getDid();
			BLModuleInfo moduleInfo = mModuleInfoMap.get(key);
			BLRoomInfo roomInfo = mRoomInfoMap.get(key);
			// Clearing the icon and name when no module exists stops a recycled row from still
			// showing the previous device's data.
			if(moduleInfo != null) {
				BLImageLoaderUtils.getInstence(AddDeviceSelectActivity.this).displayImage(moduleInfo.getIconPath(), viewHolder.mIVIcon, null);
				viewHolder.mTVName.setText(moduleInfo.getName());
			} else {
				viewHolder.mIVIcon.setImageDrawable(null);
				viewHolder.mTVName.setText(null);
			}
			if(roomInfo != null) {
				viewHolder.mTVRoom.setText(roomInfo.getName());
			} else {
				viewHolder.mTVRoom.setText(null);
			}
			
			return convertView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			// super runs first, and the query then runs synchronously on the caller's thread,
			// which is the UI thread when called from initView.
			super.notifyDataSetChanged();
			queryDevModuleInfo();
		}
		
		private void queryDevModuleInfo() {
			try {
				// An SQLException ends the loop early, so later devices get no map entries and
				// their rows show blank.
				for(int i = 0; i < getCount(); i++) {
					BLDeviceInfo deviceInfo = getItem(i);
					String did = deviceInfo.getDid();
					BLModuleInfo moduleInfo = mDao.queryMasterModuleInfo(did);
					String key = deviceInfo.getDid();
					mModuleInfoMap.put(key, moduleInfo);
					// The room is looked up from the module found above, so a device's room
					// depends on its master module.
					BLRoomInfo roomInfo = mRoomDao.queryRoomInfoByModuleInfo(moduleInfo);
					mRoomInfoMap.put(key, roomInfo);
				}
			} catch(SQLException e) {
				e.printStackTrace();
			}
		}
		
		private class ViewHolder {
			private ImageView mIVIcon;
			private TextView mTVName;
			private TextView mTVRoom;
		}
	}

}
