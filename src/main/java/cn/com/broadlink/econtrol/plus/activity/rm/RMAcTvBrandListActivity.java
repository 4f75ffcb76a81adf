/*
 * Fetches the brand choices for one kind of IR appliance in a background task, then shows them in
 * three tabs whose fragments read the data back through this screen's getters. QueryBrandTask runs
 * queryOfficeBrands and then queryMeBrands on one worker thread; each fills its lists and sets a
 * BRAND_* status. onPostExecute then builds the pager, or on a repeated ask refreshes only the
 * fragment on screen. The office brands are saved in the local brand table and read back letter by
 * letter to group them.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmBrandInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.fragment.RMOfficeBrandFragment;
import cn.com.broadlink.econtrol.plus.fragment.RMUserBrandFragment;
import cn.com.broadlink.econtrol.plus.fragment.RmMeBrandFragment;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Brands of one kind of IR appliance (TV, set-top box, air conditioner, fan...) to pick a remote
 * from: the office brand library of the IR service, the remotes other users shared, and the
 * user's own backups. Extras: INTENT_TYPE the module type, INTENT_NAME the appliance name,
 * INTENT_IMAGE_PATH its icon, INTENT_DEVICE the RM, INTENT_ROOM the room.
 * The brand list is asked from the IR service with {"devtypeid": brand type} and answers
 * {"status": 0, "respbody": {"brand": [{"brandid", "name", "famousstatus"}...]}}.
 */
public class RMAcTvBrandListActivity extends TitleActivity {

    /**
     * Status values for mOfficeBrandDataStatus and mMeBrandDataStatus: data found, an answer with
     * nothing in it, or a failed or unreadable query.
     */
    public static final int BRAND_HAS_DATA       = 0;

    public static final int BRAND_NO_DATA        = 1;

    public static final int BRAND_DATA_EXCEPTION = 2;

    /**
     * Sections in display order. Each letter is filled by queryBrandNorList, and the last one,
     * "#", by queryBrandOtherList.
     */
    private static final String[] SECTIONS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
            "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * Both statuses read as a failure until the first query sets them.
     */
    public int mOfficeBrandDataStatus = BRAND_DATA_EXCEPTION;

    public int mMeBrandDataStatus = BRAND_DATA_EXCEPTION;

    /**
     * Every office brand across all groups, in section order: A to Z, then #.
     */
    public ArrayList<BLRmBrandInfo> mAllOfficeBrandData = new ArrayList<BLRmBrandInfo>();

    /**
     * Maps a section letter to its brands. The map keeps insertion order, so the groups come A to
     * Z and then "#", and only sections with at least one brand are present.
     */
    private LinkedHashMap<String, ArrayList<BLRmBrandInfo>> mBrandData = new LinkedHashMap<String, ArrayList<BLRmBrandInfo>>();

    private List<UserBrandInfoResult.UserBrandInfo> mMeUserBrandData = new ArrayList<UserBrandInfoResult.UserBrandInfo>();

    /**
     * The number of office brands over all sections, equal to the size of mAllOfficeBrandData
     * after a successful query.
     */
    private int mTotalSize;

    private int mModuleType;

    private String mModuleName;

    private BLProgressDialog mProgressDialog;

    private String mIconPath;

    private BLDeviceInfo mDeviceInfo;

    private BLRoomInfo mRoomInfo;

    /**
     * Set on each queryCloudBrandData call: false builds the tabs, true only refreshes the
     * fragment shown.
     */
    private boolean mIsRestarReq;

    private TabLayout mBrandTabLayout;

    private ViewPager mBrandViewpager;

    private BrandViewPageAdapter mBrandPageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModuleType = getIntent().getIntExtra("INTENT_TYPE", 0);
        mModuleName = getIntent().getStringExtra("INTENT_NAME");
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");

        setContentView(R.layout.rm_ac_tv_brand_list_layout);
        setTitle(R.string.str_select_brand);
        setBackWhiteVisible();
        mBrandTabLayout = (TabLayout) findViewById(R.id.brand_tab_layout);
        mBrandViewpager = (ViewPager) findViewById(R.id.brand_viewpager);
        // The first ask passes false so the pager gets built; an ask with true expects
        // mBrandPageAdapter to exist already.
        queryCloudBrandData(false);
    }

    /**
     * Asks the office and own brands again; a repeated ask refreshes the page shown.
     */
    public void queryCloudBrandData(boolean isRestarReq) {
        mIsRestarReq = isRestarReq;
        new QueryBrandTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
    }

    public int getModuleType() {
        return mModuleType;
    }

    public String getModuleName() {
        return mModuleName;
    }

    public String getIconPath() {
        return mIconPath;
    }

    public BLDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public BLRoomInfo getRoomInfo() {
        return mRoomInfo;
    }

    public LinkedHashMap<String, ArrayList<BLRmBrandInfo>> getBrandData() {
        return mBrandData;
    }

    public int getTotalSize() {
        return mTotalSize;
    }

    public List<UserBrandInfoResult.UserBrandInfo> getMeUserBrandData() {
        return mMeUserBrandData;
    }

    /**
     * The brand table's type for the module type (BLRmBrandInfoDao.BRAND_*); -1 when there is none.
     */
    public static int brandType(int moduleType) {
        // Two module types map to each of the four brand types. Every other value yields -1, which
        // queryOfficeBrands sends as devtypeid unchanged.
        switch (moduleType) {
            case 11:
            case 24:
                return BLRmBrandInfoDao.BRAND_TV;
            case 12:
            case 25:
                return BLRmBrandInfoDao.BRAND_STB;
            case 10:
            case 23:
                return BLRmBrandInfoDao.BRAND_AC;
            case 26:
            case 20801:
                return BLRmBrandInfoDao.BRAND_FAN;
            default:
                return -1;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A query still running when the screen closes: its dialog goes with the screen.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private class QueryBrandTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mProgressDialog = BLProgressDialog.createDialog(RMAcTvBrandListActivity.this, R.string.str_querying);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The two run one after the other on this worker thread and write the fields that
            // onPostExecute and the fragments read afterwards.
            queryOfficeBrands();
            queryMeBrands();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isFinishing()) {
                return;
            }
            mProgressDialog.dismiss();
            // getCurrentFragment is the page the pager last set as primary. A refresh reaches only
            // an office or own-brand tab; the shared-remote tab is left as it is.
            if (!mIsRestarReq) {
                initView();
            } else if (mBrandPageAdapter.getCurrentFragment() instanceof RMOfficeBrandFragment) {
                ((RMOfficeBrandFragment) mBrandPageAdapter.getCurrentFragment()).initView();
            } else if (mBrandPageAdapter.getCurrentFragment() instanceof RmMeBrandFragment) {
                ((RmMeBrandFragment) mBrandPageAdapter.getCurrentFragment()).initView();
            }
        }
    }

    /**
     * Stores the service's brands of this kind and groups them by the first letter of their
     * pinyin, "#" for the rest.
     */
    private void queryOfficeBrands() {
        int brandType = brandType(mModuleType);
        JSONObject body = new JSONObject();
        // The body holds only the brand type. The same JSON string is both signed and sent, so
        // both use this one serialisation.
        body.put("devtypeid", brandType);
        String json = body.toJSONString();
        UserHeadParam head = new UserHeadParam();
        head.setUserid(AppContents.getUserInfo().getUserId());
        head.setLoginsession(AppContents.getUserInfo().getSession());
        head.setLanguage(BLCommonUtils.getLanguage());
        head.setLicenseid(BLLet.getLicenseId());
        // The timestamp is in whole seconds.
        head.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
        // The sign covers the URL with everything from the first "?" removed, plus the body.
        head.setSign(BLApiUrls.IrdaAPI.CLOUD_BRAND_LIST().replaceAll("\\?.+", ""), json);
        String answer = new BLHttpPostAccessor(this).execute(BLApiUrls.IrdaAPI.CLOUD_BRAND_LIST(), head, json, String.class);
        try {
            JSONObject result = answer == null ? null : JSON.parseObject(answer);
            // A missing answer, a non-zero status or no respbody counts as a failure; the lists
            // from an earlier successful query are then left as they were.
            if (result == null || result.getIntValue("status") != 0 || result.getJSONObject("respbody") == null) {
                mOfficeBrandDataStatus = BRAND_DATA_EXCEPTION;
                return;
            }
            List<BLRmBrandInfo> brands = JSON.parseArray(result.getJSONObject("respbody").getString("brand"), BLRmBrandInfo.class);
            BLRmBrandInfoDao dao = new BLRmBrandInfoDao(getHelper());
            // A null brand array is stored as an empty list, so the table for this type is written
            // even when the service has none.
            dao.createBrandList(brands == null ? Collections.<BLRmBrandInfo>emptyList() : brands, brandType);

            // Cleared only after the answer is stored, so the grouping is rebuilt entirely from
            // the table.
            mBrandData.clear();
            mAllOfficeBrandData.clear();
            mTotalSize = 0;
            for (int i = 0; i < SECTIONS.length; i++) {
                // The last index, "#", collects the brands that no letter query returned; with 27
                // sections the loop asks the table 27 times.
                List<BLRmBrandInfo> list = i == SECTIONS.length - 1 ? dao.queryBrandOtherList(brandType)
                        : dao.queryBrandNorList(SECTIONS[i], brandType);
                if (!list.isEmpty()) {
                    mTotalSize += list.size();
                    mAllOfficeBrandData.addAll(list);
                    mBrandData.put(SECTIONS[i], new ArrayList<BLRmBrandInfo>(list));
                }
            }
            // Empty after all sections means the service answered but had no brands.
            mOfficeBrandDataStatus = mBrandData.isEmpty() ? BRAND_NO_DATA : BRAND_HAS_DATA;
        } catch (SQLException | RuntimeException e) {
            mOfficeBrandDataStatus = BRAND_DATA_EXCEPTION;
        }
    }

    /**
     * The user's own backed-up remotes of this kind.
     */
    private void queryMeBrands() {
        List<String> pids = new ArrayList<String>();
        // The backups are asked for the one pid that the module type maps to.
        pids.add(BLCommonUtils.rmModuleType2Pid(mModuleType));
        UserBrandInfoResult result = new BLIRServicePresenter(this).queryUserBrand(pids, null,
                AppContents.getUserInfo().getUserId());
        // Cleared before the check, so after a failed query the own-brand list is empty.
        mMeUserBrandData.clear();
        if (result == null || result.getStatus() != 0) {
            mMeBrandDataStatus = BRAND_DATA_EXCEPTION;
        } else if (result.getIrcodeList() == null || result.getIrcodeList().isEmpty()) {
            mMeBrandDataStatus = BRAND_NO_DATA;
        } else {
            mMeUserBrandData.addAll(result.getIrcodeList());
            mMeBrandDataStatus = BRAND_HAS_DATA;
        }
    }

    /**
     * Runs after the first query. Tab titles are set by index and must follow the order the
     * fragments are added: office library, shared remotes, own backups.
     */
    private void initView() {
        List<BaseFragment> fragments = new ArrayList<BaseFragment>();
        fragments.add(new RMOfficeBrandFragment());
        fragments.add(new RMUserBrandFragment());
        fragments.add(new RmMeBrandFragment());
        mBrandPageAdapter = new BrandViewPageAdapter(getSupportFragmentManager(), fragments);
        mBrandViewpager.setAdapter(mBrandPageAdapter);
        mBrandTabLayout.setupWithViewPager(mBrandViewpager);
        // Tabs exist only after setupWithViewPager, so these titles must come after it.
        mBrandTabLayout.getTabAt(0).setText(R.string.str_office_brand_lib);
        mBrandTabLayout.getTabAt(1).setText(R.string.str_user_brand_lib);
        mBrandTabLayout.getTabAt(2).setText(R.string.str_tab_brand_tip);
    }

    private static class BrandViewPageAdapter extends FragmentPagerAdapter {

        private final List<BaseFragment> mFragmentList;

        private BaseFragment mCurrentFragment;

        BrandViewPageAdapter(FragmentManager fm, List<BaseFragment> fragments) {
            super(fm);
            mFragmentList = fragments;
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
            // Remembers the page the pager shows, for QueryBrandTask's refresh; null until the
            // pager first sets a primary item.
            mCurrentFragment = (BaseFragment) object;
            super.setPrimaryItem(container, position, object);
        }

        BaseFragment getCurrentFragment() {
            return mCurrentFragment;
        }
    }
}
