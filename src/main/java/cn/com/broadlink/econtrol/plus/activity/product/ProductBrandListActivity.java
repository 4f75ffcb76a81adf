/*
 * Shows a selectable list of IR brands for one product category and device, which arrive as intent
 * extras. On a background task it fetches the category's brand list from the cloud, stores it
 * through RmPanelBrandInfoDao, and reads it back grouped by initial letter. For RM-category
 * devices it also loads the current user's own brand codes. When the task ends, the pager is
 * built, or on a restart request only the visible fragment is refreshed. Fragments read the
 * results through the public getters and status fields.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMAcTvBrandListActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.HanziToPinyin;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.db.dao.RmPanelBrandInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.RmPanelBrandInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.fragment.RMPanelOfficeBrandFragment;
import cn.com.broadlink.econtrol.plus.fragment.RMUserBrandFragment;
import cn.com.broadlink.econtrol.plus.fragment.RmMeBrandFragment;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo;
import cn.com.broadlink.econtrol.plus.http.data.GetProductBrandListResult;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLProductManager;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ProductBrandListActivity extends TitleActivity{

	/**
	 * Section key ("A".."Z" or "#") to the brands in that section; LinkedHashMap keeps the A..Z,#
	 * order in which initData inserts them, and holds only non-empty sections.
	 */
	private LinkedHashMap<String, ArrayList<RmPanelBrandInfo>> mBrandData = new LinkedHashMap<String, ArrayList<RmPanelBrandInfo>>();

	private String mCategoryId;

	private BLDeviceInfo mDevice;

	/**
	 * Sum of the sizes of all sections in mBrandData, recomputed from zero by each initData run.
	 */
	private int mTotalSize = 0;

	private BLProductManager mBLProductManager;

	private BLRoomInfo mRoomInfo;

    private TabLayout mBrandTabLayout;
    private BrandViewPageAdapter mBrandPageAdapter;
	private View mTabLine;

	/**
	 * False on the first load, so the pager gets built; true means the pager already exists and
	 * only the visible fragment is re-initialised.
	 */
	private boolean mIsRestarReq;
	private BLProgressDialog mProgressDialog;

	/**
	 * Cleared and refilled by queryMeBrandData on the background thread; the list object itself is
	 * never replaced, so getMeUserBrandData always returns this same instance.
	 */
	private List<UserBrandInfoResult.UserBrandInfo> mMeUserBrandData = new ArrayList<UserBrandInfoResult.UserBrandInfo>();
	/**
	 * Both status fields hold RMAcTvBrandListActivity's BRAND_HAS_DATA, BRAND_NO_DATA or
	 * BRAND_DATA_EXCEPTION values, set during the background query.
	 */
	public int mMeBrandDataStatus;
	public int mOfficeBrandDataStatus;
    /**
     * Every brand of every section, concatenated in section order A..Z then #.
     */
    public ArrayList<RmPanelBrandInfo> mAllOfficeBrandData = new ArrayList<RmPanelBrandInfo>();
    private ViewPager mBrandViewpager;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.str_select_brand);
		setBackWhiteVisible();
		mBLProductManager = BLProductManager.getInstance();
		// Category id and device are required later: mDevice.getPid() and mCategoryId.equals(...)
		// are dereferenced during the query without null checks.
		mCategoryId = getIntent().getStringExtra("INTENT_TYPE");
		mDevice = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
		mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");

		setContentView(R.layout.rm_panel_brand_list_ayout);
		findView();
        // Views are looked up first, but the pager is only filled in after the query finishes, in
        // initView.
        queryCloudBrandData(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void findView() {
        mBrandTabLayout = (TabLayout) findViewById(R.id.brand_tab_layout);
        mBrandViewpager = (ViewPager) findViewById(R.id.brand_viewpager);
        mTabLine = findViewById(R.id.tab_line);
    }

    /**
     * Must run only once, after the first query, because it creates a new adapter and adds tabs
     * each time it is called.
     */
    private void initView() {
        List<BaseFragment> fragmentList = new ArrayList<>();
        // Devices without an RM-category profile get just the official brand page, and the tab
        // strip is hidden.
        if (!isRmDevice()) {
            fragmentList.add(new RMPanelOfficeBrandFragment());
            mBrandPageAdapter = new BrandViewPageAdapter(getSupportFragmentManager());
            mBrandPageAdapter.setFragments(fragmentList);
            mBrandViewpager.setAdapter(mBrandPageAdapter);
            mBrandTabLayout.setVisibility(View.GONE);
        } else {
            fragmentList.add(new RMPanelOfficeBrandFragment());
            fragmentList.add(new RMUserBrandFragment());
            fragmentList.add(new RmMeBrandFragment());
            mBrandPageAdapter = new BrandViewPageAdapter(getSupportFragmentManager());
            mBrandPageAdapter.setFragments(fragmentList);
            mBrandViewpager.setAdapter(mBrandPageAdapter);
            mBrandTabLayout.addTab(mBrandTabLayout.newTab());
            mBrandTabLayout.addTab(mBrandTabLayout.newTab());
            mBrandTabLayout.addTab(mBrandTabLayout.newTab());
            // Tabs are labelled by index after being bound to the pager, so the fragment order
            // above must match the labels at positions 0, 1 and 2.
            mBrandTabLayout.setupWithViewPager(mBrandViewpager);
            mBrandTabLayout.getTabAt(0).setText(getString(R.string.str_office_brand_lib));
            mBrandTabLayout.getTabAt(1).setText(getString(R.string.str_user_brand_lib));
            mBrandTabLayout.getTabAt(2).setText(getString(R.string.str_tab_brand_tip));
            // Each tab gets a 40 dp margin on each side when the UI language is Chinese, and 20 dp
            // otherwise.
            if (BLCommonUtils.isZh(this)) {
                setTabWidth(mBrandTabLayout, BLCommonUtils.dip2px(this, 40));
            } else {
                setTabWidth(mBrandTabLayout, BLCommonUtils.dip2px(this, 20));
            }

            mTabLine.setVisibility(View.VISIBLE);
        }
	}

	
	/**
	 * 设置tabLayout下划线宽度
	 * @param tabLayout
	 * @param margin
	 */
	public void setTabWidth(final TabLayout tabLayout, final int margin){
		// Posted so that it runs after the TabLayout has created its tab views; before that the
		// strip has no children to resize.
		tabLayout.post(new Runnable() {
			@Override
			public void run() {
				try {
					//tabLayout的第一个子View即为tabStrip
					LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
					for (int i = 0; i < tabStrip.getChildCount(); i++) {
						View tabView = tabStrip.getChildAt(i); 
						//拿到tabView的mTextViewFileild属性 
						Field textViewField = tabView.getClass().getDeclaredField("mTextView");
						// mTextView is a private field of the library's tab view, so it can only
						// be reached by reflection; if the field is missing, the catch below stops
						// the loop at the first tab.
						textViewField.setAccessible(true);
						TextView mTextView = (TextView) textViewField.get(tabView);
						tabView.setPadding(0, 0, 0, 0);
						//拿到字的宽度
						mTextView.measure(0, 0);
						int width = 0;
	                    width = mTextView.getMeasuredWidth();
						int tabWidth = width;
	                    //设置tab的布局属性
	                    LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
	                    mLayoutParams.width = tabWidth;
						mLayoutParams.leftMargin = margin;
						mLayoutParams.rightMargin = margin;
						tabView.setLayoutParams(mLayoutParams);
						tabView.invalidate();
					}
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		});
    }
	
	/**
	 * Passing true refreshes the visible fragment instead of building the pager, so it relies on
	 * initView having already run and mBrandPageAdapter being set.
	 */
	public void queryCloudBrandData(boolean isRestarReq){
		this.mIsRestarReq = isRestarReq;
		new QueryCloudBrandListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
	}

	/**
	 * The dialog is shown on the UI thread before the network and database work, and dismissed in
	 * onPostExecute.
	 */
	private class QueryCloudBrandListTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog = BLProgressDialog.createDialog(ProductBrandListActivity.this, R.string.str_querying);
			mProgressDialog.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			queryCloudBrandList();
			return null;
		}
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// The activity may finish while the query runs; stop before touching the dialog or
			// views. onDestroy dismisses the dialog then.
			if(isFinishing()) return;
			mProgressDialog.dismiss();
			if (!mIsRestarReq){
			    initView();
            } else {
                // On a restart, only the official and "me" fragments are re-initialised; any other
                // current fragment, or a null one, is left as it is.
                if(mBrandPageAdapter.getCurrentFragment() instanceof RMPanelOfficeBrandFragment) {
					((RMPanelOfficeBrandFragment)mBrandPageAdapter.getCurrentFragment()).initView();
				} else if(mBrandPageAdapter.getCurrentFragment() instanceof RmMeBrandFragment) {
					((RmMeBrandFragment)mBrandPageAdapter.getCurrentFragment()).initView();
				}
			}

		}
	}
	
	/**
	 * Runs on the background thread. It looks up the device profile by pid and requests the
	 * category's brands with that profile's protocol, storing them only when the error code is 0.
	 * Any exception is logged and leaves the status fields at their previous values.
	 */
	private void queryCloudBrandList() {
		try {

			BLDevProfileInfo profile = BLProfileTools.queryProfileInfoByPid(mDevice.getPid());
			BLIRServicePresenter irServicePresenter = new BLIRServicePresenter(this);
			GetProductBrandListResult result = null;
			// With no profile, result stays null and the office status becomes
			// BRAND_DATA_EXCEPTION.
			if (profile != null) {
				result = mBLProductManager.queryBrandList(this, mCategoryId, profile.getProtocol());
			}
			if (result != null && result.getError() == 0) {
				// The user's own brands are queried only for RM-category devices and only after
				// the official list succeeded.
				if (isRmDevice()) {
					queryMeBrandData(irServicePresenter);
				}

				// The fetched list is written to the database first, and initData then re-reads it
				// from there grouped by letter.
				RmPanelBrandInfoDao dao = new RmPanelBrandInfoDao(getHelper());
				dao.createBrandList(result.getBrandnamelist(), mCategoryId);
                initData();
            } else {
				mOfficeBrandDataStatus = RMAcTvBrandListActivity.BRAND_DATA_EXCEPTION;
            }
		} catch (Exception e) {
			BLLog.e("update data err", e.getMessage(),e);
			
		}
	}

	/**
	 * Fills mMeUserBrandData and sets mMeBrandDataStatus: HAS_DATA when codes came back, NO_DATA
	 * when the call had status 0 but returned an empty or null list, and DATA_EXCEPTION when the
	 * result is null or its status is non-zero.
	 */
	private void queryMeBrandData(BLIRServicePresenter irServicePresenter) {
		List<String> pidList = new ArrayList<String>();
		mMeUserBrandData.clear();
		// These two category ids query three product pids chosen by function count; every other
		// category queries one pid.
		if (!mCategoryId.equals("00000000000000000000000000000006") && !mCategoryId.equals("00000000000000000000000000000034")) {
			 // This can be null when no configured product has this category, and the null is then
			 // added to pidList as it stands.
			 String pidCusInit= getPidFromAsset();
			 pidList.add(pidCusInit);
			UserBrandInfoResult userBrandInfoResult = irServicePresenter.queryUserBrand(pidList, null, AppContents.getUserInfo().getUserId());
			if (userBrandInfoResult != null && userBrandInfoResult.getStatus() == 0) {
				if (userBrandInfoResult.getIrcodeList()!= null && userBrandInfoResult.getIrcodeList().size() > 0) {
					// Appends to mMeUserBrandData, which this method clears first.
					mMeUserBrandData.addAll(userBrandInfoResult.getIrcodeList());
					mMeBrandDataStatus = RMAcTvBrandListActivity.BRAND_HAS_DATA;
				} else {
					mMeBrandDataStatus = RMAcTvBrandListActivity.BRAND_NO_DATA;
				}
			} else {
				mMeBrandDataStatus = RMAcTvBrandListActivity.BRAND_DATA_EXCEPTION;
			}
		} else {
			// Any of these may be "" when no configured product of the category has the matching
			// function count; all three are still sent.
			String pidCusInit1 = getPidFromAsset("1");
			String pidCusInit2 = getPidFromAsset("2");
			String pidCusInit3 = getPidFromAsset("3");
			pidList.add(pidCusInit1);
			pidList.add(pidCusInit2);
			pidList.add(pidCusInit3);
			List<UserBrandInfoResult.UserBrandInfo> objectList = new ArrayList<UserBrandInfoResult.UserBrandInfo>();
			UserBrandInfoResult userBrandInfoResult = irServicePresenter.queryUserBrand(pidList, null, AppContents.getUserInfo().getUserId());
			// With three pids, status and list are checked in one step; the branch below then
			// tells an empty success apart from a failed call.
			if (userBrandInfoResult != null  && userBrandInfoResult.getStatus() == 0 && userBrandInfoResult.getIrcodeList() != null && userBrandInfoResult.getIrcodeList().size() > 0){
				objectList.addAll(userBrandInfoResult.getIrcodeList());
			}

			 if (objectList.size() > 0) {
				 mMeBrandDataStatus = RMAcTvBrandListActivity.BRAND_HAS_DATA;
				 mMeUserBrandData.addAll(objectList);
			 } else {
				 if (userBrandInfoResult != null && userBrandInfoResult.getStatus() == 0) {
					 mMeBrandDataStatus = RMAcTvBrandListActivity.BRAND_NO_DATA;
				 } else {
					 mMeBrandDataStatus = RMAcTvBrandListActivity.BRAND_DATA_EXCEPTION;
				 }
			 }
		}

	}

	/**
	 * Re-reads the profile on every call, and is used from both the background thread and the UI
	 * thread.
	 */
	private boolean isRmDevice() {
		BLDevProfileInfo profile = BLProfileTools.queryProfileInfoByPid(mDevice.getPid());
		return (null != profile && BLDevSrvConstans.isRMCategory(profile.getSrvs()));
	}

	/**
	 * 从assets默认配置中获取pid数据
	 * @return
	 */
	private String getPidFromAsset(String initType) {
		// Picks the first product of the current category whose function list size matches
		// initType: "1" needs 2 functions, "2" needs 6, "3" needs 8. For example, products of the
		// category with sizes 2 and 6 and initType "2" return the second product's pid. The loop
		// goes on past same-category products whose size does not match.
		String content = BLFileUtils.readAssetsFile(this, "default_config.json");
		if (content != null) {
			CustomDefaultConfigInfo customDefaultConfigInfo = JSON.parseObject(content, CustomDefaultConfigInfo.class);
			List<CustomDefaultConfigInfo.ProductsBean> productsBeanList = customDefaultConfigInfo.getProducts();
			if (productsBeanList != null && productsBeanList.size() > 0) {
				for (CustomDefaultConfigInfo.ProductsBean productsBean : productsBeanList) {
					if (productsBean.getCategoryid().equals(mCategoryId)) {
						if ("1".equals(initType) && productsBean.getFunctionList().size() == 2) {
							return productsBean.getPid();
						} else if ("2".equals(initType) && productsBean.getFunctionList().size() == 6) {
							return productsBean.getPid();
						} else if ("3".equals(initType) && productsBean.getFunctionList().size() == 8) {
							return productsBean.getPid();
						}
					}
				}
			}
		}

		// "" is returned when the asset file is unreadable or no product matches.
		return "";
	}

	/**
	 * Returns the pid of the first configured product whose category equals mCategoryId, or null
	 * when the file is empty or nothing matches.
	 */
	private String getPidFromAsset() {
		String content = BLFileUtils.readAssetsFile(this, "default_config.json");
		if (!TextUtils.isEmpty(content)) {
			CustomDefaultConfigInfo customDefaultConfigInfo = JSON.parseObject(content, CustomDefaultConfigInfo.class);
			List<CustomDefaultConfigInfo.ProductsBean> productsBeanList = customDefaultConfigInfo.getProducts();
			for (CustomDefaultConfigInfo.ProductsBean productsBean : productsBeanList) {
				if (productsBean.getCategoryid().equals(mCategoryId)) {
					return productsBean.getPid();
				}
			}
		}

		return null;

	}

	/**
	 * Keeps the names whose pinyin, upper-cased, starts with key; key itself is not upper-cased,
	 * so a lower-case key matches nothing. For example, key "B" keeps a name whose pinyin is
	 * "beijing".
	 */
	private ArrayList<String> getMatchList(String key, List<String> items) {
		ArrayList<String> listFilter = new ArrayList<String>();
		for (String name : items) {
			String temp = HanziToPinyin.getInstance().pinyin(name);
			if (temp != null && temp.toUpperCase().startsWith(key))
				listFilter.add(name);
		}
		
		return listFilter;
	}

	/**
	 * Rebuilds all derived brand data from the database. A SQLException leaves the collections
	 * partly filled and the office status unchanged.
	 */
	private void initData() {
		try {
			mBrandData.clear();
			mAllOfficeBrandData.clear();
			mTotalSize = 0;
			RmPanelBrandInfoDao dao = new RmPanelBrandInfoDao(getHelper());
			// Twenty-six letter sections plus "#"; the last slot is handled by a separate query
			// for brands outside the letter sections.
			String[] sections = {"A", "B", "C", "D", "E", "F", "G",
					"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
					"S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
			for (int i = 0; i < sections.length; i++) {
				ArrayList<RmPanelBrandInfo> brandList = null;
				if (i == sections.length - 1) {
					brandList = (ArrayList<RmPanelBrandInfo>) dao.queryBrandOtherList(mCategoryId);
				} else {
					brandList = (ArrayList<RmPanelBrandInfo>) dao.queryBrandNorList(sections[i], mCategoryId);
				}
				// Empty sections are left out of the map. For example, 3 brands under A and 2
				// under # give keys A and #, mTotalSize 5, and mAllOfficeBrandData with those five
				// brands in that order.
				if (!brandList.isEmpty()) {
					mTotalSize += brandList.size();
					mAllOfficeBrandData.addAll(brandList);
					mBrandData.put(sections[i], brandList);
				}
			}
			// NO_DATA here means the query succeeded but every section was empty.
			if (mBrandData.size() == 0) {
				mOfficeBrandDataStatus = RMAcTvBrandListActivity.BRAND_NO_DATA;
			} else {
				mOfficeBrandDataStatus = RMAcTvBrandListActivity.BRAND_HAS_DATA;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public String getCategoryId() {
		return mCategoryId;
	}

	public BLDeviceInfo getDeviceInfo() {
		return mDevice;
	}

	public BLRoomInfo getRoomInfo() {
		return mRoomInfo;
	}

	public int getTotalSize() {
		return mTotalSize;
	}

	public List<UserBrandInfoResult.UserBrandInfo> getMeUserBrandData() {
		return mMeUserBrandData;
	}
	public LinkedHashMap<String, ArrayList<RmPanelBrandInfo>> getBrandData() {
		return mBrandData;
	}

	/**
	 * Holds a fixed list of fragments; setFragments must be called before setAdapter, because
	 * getCount and getItem read the list without a null check.
	 */
	public class BrandViewPageAdapter extends FragmentPagerAdapter {
		private BaseFragment currentFragment;
		private List<BaseFragment> mFragmentList;

		public void setFragments(List<BaseFragment> fragments) {
			this.mFragmentList = fragments;
		}
		public BrandViewPageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// The pager calls this for the page being shown, which is how currentFragment follows
			// swipes; it is null until the first call.
			currentFragment = (BaseFragment) object;
			super.setPrimaryItem(container, position, object);
		}
		/**
		 * Used by the restart path in onPostExecute to decide which fragment to re-initialise.
		 */
		public BaseFragment getCurrentFragment() {
			return currentFragment;
		}
	}

}
