/*
 * Lets the user pick an appliance type for one device group entry, name it, and save the result.
 * onCreate reads the group, module and room from the intent, wires the listeners, and starts
 * LoadApplianceDataTask. That task posts the group as JSON and fills mApplianceList, which
 * refreshApplianceView splits into pages of grid cells inside the ViewPager. Tapping a cell
 * replaces mSelectAppliance and the name text, and every page adapter reads mSelectAppliance to
 * highlight cells. The Done button validates the choice, then either hands the group back as the
 * activity result or pushes the updated module through BLModulePresenter and the local DB, undoing
 * the group change on failure.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLModuleUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.data.BLDevApplianceInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLInstantiationDevGroupInfo;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.QueryDevApplianceInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModulePresenter;
import cn.com.broadlink.econtrol.plus.view.FlowIndicator;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DevApplianceSelectActivity extends TitleActivity {

    /**
     * Cells per grid page; 25 appliances give ceil(25/12) = 3 pages of 12, 12 and 1.
     */
    private static final int PAGE_MAX_SIZE = 12;

    private InputTextView  mNameView;
    private FlowIndicator  mPointView;
    private Button         mDoneBtn;
    private TextView mTvDuplicateNameHint;
    private ViewPager      mApplianceViewpager;
    private ProgressBar    mLoadApplianceProgressview;

    /**
     * Starts as the group's current vDevice and is replaced by grid taps; adapters compare its
     * category to highlight the chosen cell, and the Done button stays inert while it is null.
     */
    private BLDevApplianceInfo mSelectAppliance;
    private List<BLDevApplianceInfo> mApplianceList = new ArrayList<BLDevApplianceInfo>();
    private BLInstantiationDevGroupInfo mModuleGroupInfo;
    private BLModuleInfo mModuleInfo;
    private BLRoomInfo mRoomInfo;
    /**
     * Index of this group inside the module's extend list; only that slot counts in
     * isHasSameNameAppliance.
     */
    private int mPosition;
    /**
     * Snapshot taken in saveDevAppliance before the group is changed, so restoreVDevice can undo
     * it when validation or the server update fails.
     */
    private BLDevApplianceInfo mPrevVDevice;
    /**
     * Kept separately because mSelectAppliance can be the very object held in mPrevVDevice, and
     * saveDevAppliance renames it in place.
     */
    private String mPrevVDeviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_appliance_select_layout);
        setTitle(R.string.str_appliances_linked);
        setBackWhiteVisible();
        setBodyPadding(BLCommonUtils.dip2px(this, 45));
        // INTENT_DATA is required: the group is dereferenced without a null check from here on. A
        // null INTENT_MODULE is allowed and selects the return-by-result path on save.
        mModuleGroupInfo = (BLInstantiationDevGroupInfo) this.getIntent().getParcelableExtra("INTENT_DATA");
        mModuleInfo = (BLModuleInfo) this.getIntent().getSerializableExtra("INTENT_MODULE");
        // The duplicate-name checks read this room's id, so INTENT_ROOM must be present once the
        // name field is non-empty.
        mRoomInfo = (BLRoomInfo) this.getIntent().getSerializableExtra("INTENT_ROOM");
        mSelectAppliance = mModuleGroupInfo.getVDevice();
        mPosition = getIntent().getIntExtra("INTENT_INDEX", 0);
        // Listeners are attached before initView, so initView's setText already runs the
        // TextWatcher; initView then overrides its result where needed.
        findView();
        setListener();
        initView();
        // Started after the views are found, because onPostExecute touches the pager and progress
        // bar.
        new LoadApplianceDataTask().execute();
    }

    private void findView() {
        mApplianceViewpager = (ViewPager) findViewById(R.id.appliance_viewpager);
        mPointView = (FlowIndicator) findViewById(R.id.point_view);
        mNameView = (InputTextView) findViewById(R.id.name_view);
        mTvDuplicateNameHint = (TextView) findViewById(R.id.tv_duplicate_name_hint);
        mDoneBtn = (Button) findViewById(R.id.done_btn);
        mLoadApplianceProgressview = (ProgressBar) findViewById(R.id.load_appliance_progressview);
    }

    private void setListener() {
        mDoneBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Re-checks the inputs on click instead of relying only on the clickable flag the
                // watcher toggles.
                if (mNameView.getTextString().length() == 0 || mSelectAppliance == null) {
                    return;
                }
                saveDevAppliance();
            }
        });
        mApplianceViewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the dot indicator on the visible grid page.
                mPointView.setSeletion(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        mNameView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty name or no chosen appliance disables Done and asks for a name.
                if (s.length() == 0 || mSelectAppliance == null) {
                    mDoneBtn.setClickable(false);
                    mTvDuplicateNameHint.setVisibility(View.VISIBLE);
                    mTvDuplicateNameHint.setText(getString(R.string.str_settings_enter_place_name));
                    mDoneBtn.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
                } else {
                    // A duplicate is reported only when the choice or name differs from the saved
                    // vDevice, the room already has that name, and the name is not the one already
                    // stored at this group's own slot. Typing back the current saved name
                    // therefore leaves Done enabled.
                    if (applianceInfoChange(mNameView.getTextString()) && (BLModuleUtils.nameExist(getHelper(), mRoomInfo.getRoomId(),
                            mNameView.getTextString()) && !isHasSameNameAppliance(mNameView.getTextString()))) {
                        mDoneBtn.setClickable(false);
                        mTvDuplicateNameHint.setVisibility(View.VISIBLE);
                        mTvDuplicateNameHint.setText(getString(R.string.str_device_add_duplicate_name_hint));
                        mDoneBtn.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
                    } else {
                        mDoneBtn.setClickable(true);
                        mTvDuplicateNameHint.setVisibility(View.GONE);
                        mDoneBtn.setBackgroundResource(R.drawable.btn_rect_yellow_selector);
                    }
                }
            }
        });
    }

    private void initView() {
        // Caps the name at 50 characters.
        mNameView.setMaxLength(50);
        if (mModuleGroupInfo.getVDevice() != null) {
            mNameView.setText(mModuleGroupInfo.getVDevice().getName());
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mApplianceViewpager.getLayoutParams();
        // Pager height is three quarters of BLSettings.P_WIDTH, e.g. 1080 gives 810, which is
        // three rows of the P_WIDTH/4 square cells built in getView.
        layoutParams.height = (int) (BLSettings.P_WIDTH * 3 / 4f);
        mApplianceViewpager.setLayoutParams(layoutParams);

        // Hides the hint the watcher may have just shown, so an empty form opens disabled but
        // without an error message.
        if (mNameView.getTextString().length() == 0 || mSelectAppliance == null) {
            mDoneBtn.setClickable(false);
            mTvDuplicateNameHint.setVisibility(View.GONE);
            mDoneBtn.setBackgroundColor(getResources().getColor(R.color.gray_alpha));
        }
    }

    /**
     * Unchanged input just closes the screen without setting a result. Otherwise the selection is
     * renamed and put on the group first, because checkSelectAppliance validates the group's
     * vDevice rather than mSelectAppliance.
     */
    private void saveDevAppliance() {
        String name = mNameView.getTextString();
        if (applianceInfoChange(name)) {
            mPrevVDevice = mModuleGroupInfo.getVDevice();
            mPrevVDeviceName = mPrevVDevice != null ? mPrevVDevice.getName() : null;
            mSelectAppliance.setName(name);
            mModuleGroupInfo.setVDevice(mSelectAppliance);
            if (checkSelectAppliance(name)) {
                if (mModuleInfo == null) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DATA", mModuleGroupInfo);
                    this.setResult(RESULT_OK, intent);
                    back();
                } else {
                    saveApplianceToFamily();
                }
            } else {
                // Validation failed, so the group gets its old vDevice and name back; the hint
                // text was already set by checkSelectAppliance.
                restoreVDevice();
            }
        } else {
            back();
        }
    }

    /**
     * Restores the old name on the old object too, which matters when mSelectAppliance and
     * mPrevVDevice are the same instance renamed at setName.
     */
    private void restoreVDevice() {
        if (mPrevVDevice != null) {
            mPrevVDevice.setName(mPrevVDeviceName);
        }
        mModuleGroupInfo.setVDevice(mPrevVDevice);
    }

    /**
     * Returns true when either appliance is missing, the category differs, or the name differs.
     * Example: saved "Lamp" with the same category and name "Lamp" gives false.
     */
    private boolean applianceInfoChange(String name) {
        if (mSelectAppliance != null && mModuleGroupInfo.getVDevice() != null) {
            if (!mSelectAppliance.getCategory().equals(mModuleGroupInfo.getVDevice().getCategory())
                    || !name.equals(mModuleGroupInfo.getVDevice().getName())) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Although the loop walks every group, only the entry at mPosition can return true: the room's
     * existing name then belongs to this same group and is not treated as a conflict.
     */
    private boolean isHasSameNameAppliance(String name) {
        if (mModuleInfo != null) {
            List<BLInstantiationDevGroupInfo> moduledevs = BLModuleUtils.getInstantiationDevGroupInfo(mModuleInfo.getExtend());
            if (moduledevs != null) {
                for (int i = 0; i < moduledevs.size(); i++) {
                    BLInstantiationDevGroupInfo moduleGroupInfo = moduledevs.get(i);
                    if (i == mPosition && moduleGroupInfo.getVDevice() != null && name.equals(moduleGroupInfo.getVDevice().getName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks run in a fixed order, selection, then empty name, then duplicate in the room, and the
     * first failure decides the hint text shown.
     */
    private boolean checkSelectAppliance(final String name) {
        if (mModuleGroupInfo.getVDevice() == null) {
            mTvDuplicateNameHint.setVisibility(View.VISIBLE);
            mTvDuplicateNameHint.setText(getString(R.string.str_select_device_applliance));
            return false;
        } else if (TextUtils.isEmpty(name)) {
            mTvDuplicateNameHint.setVisibility(View.VISIBLE);
            mTvDuplicateNameHint.setText(getString(R.string.str_settings_enter_place_name));
            return false;
        } else if (BLModuleUtils.nameExist(getHelper(), mRoomInfo.getRoomId(), name) && !isHasSameNameAppliance(name)) {
            mTvDuplicateNameHint.setVisibility(View.VISIBLE);
            mTvDuplicateNameHint.setText(getString(R.string.str_device_add_duplicate_name_hint));
            return false;
        }
        return true;
    }

    /**
     * Works on a ModuleInfo copy, so mModuleInfo is changed only after the server accepts the
     * update.
     */
    private void saveApplianceToFamily() {
        final ModuleInfo moduleInfo = new ModuleInfo(mModuleInfo);
        // The extend data is rebuilt with this group's new vDevice.
        moduleInfo.setExtend(BLModuleUtils.rePackageModuleExtend(mModuleInfo.getExtend(), mModuleGroupInfo));
        // The profile is looked up by sub-device id when one exists, otherwise by device id.
        BLDevProfileInfo devProfileInfo = BLProfileTools.queryProfileInfoByDid((TextUtils.isEmpty(mModuleInfo.getSubDevId()) ? mModuleInfo.getDid() : mModuleInfo.getSubDevId()));
        // Only a profile with exactly one group lets the appliance's icon and name become the
        // module's own icon and name.
        if (devProfileInfo != null && devProfileInfo.getGroups().size() == 1) {
            moduleInfo.setIcon(mModuleGroupInfo.getVDevice().getShowIcon());
            moduleInfo.setName(mModuleGroupInfo.getVDevice().getName());
        }
        ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
        moduleContent.setDid(mModuleInfo.getDid());
        moduleContent.setSdid(mModuleInfo.getSubDevId());
        // The module device list is replaced by a single entry for this did and sdid.
        moduleInfo.getModuledev().clear();
        moduleInfo.getModuledev().add(moduleContent);
        BLModulePresenter modulePresenter = new BLModulePresenter(this, HomePageActivity.mBlFamilyInfo, getHelper());
        modulePresenter.updateModuleInfo(moduleInfo, new BLModuleModel.OnEditModuleListener() {
            @Override
            public void onResult(BaseResult result) {
                if (result != null && result.isSuccess()) {
                    try {
                        // Server accepted the update: the local module takes the new extend, icon
                        // and name, is written to the DB, and is returned as INTENT_MODULE.
                        mModuleInfo.setExtend(moduleInfo.getExtend());
                        mModuleInfo.setIconPath(moduleInfo.getIcon());
                        mModuleInfo.setName(moduleInfo.getName());
                        new BLModuleInfoDao(getHelper()).createOrUpdate(mModuleInfo);
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_MODULE", mModuleInfo);
                        DevApplianceSelectActivity.this.setResult(RESULT_OK, intent);
                        back();
                    } catch (SQLException e) {
                        // On a DB error the stack trace is printed, no result is set and the
                        // screen stays open.
                        e.printStackTrace();
                    }
                } else {
                    // A null or failed result undoes the group change so a retry starts from the
                    // old state.
                    restoreVDevice();
                }
            }

            @Override
            public void onFamilyDataUpdate() {

            }
        });

    }

    /**
     * Fetches the appliance choices for this group; the pager stays hidden behind the progress bar
     * until a successful, non-empty-list response arrives.
     */
    private class LoadApplianceDataTask extends AsyncTask<Void, Void, QueryDevApplianceInfoResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mApplianceViewpager.setVisibility(View.INVISIBLE);
            mLoadApplianceProgressview.setVisibility(View.VISIBLE);
        }

        @Override
        protected QueryDevApplianceInfoResult doInBackground(Void... params) {
            // The request header carries the logged-in user's session, user id and the SDK license
            // id.
            UserHeadParam header = new UserHeadParam();
            header.setLoginsession(AppContents.getUserInfo().getSession());
            header.setUserid(AppContents.getUserInfo().getUserId());
            header.setLicenseid(BLLet.getLicenseId());
            // The whole group object is serialized with fastjson as the request body.
            return new BLHttpPostAccessor(DevApplianceSelectActivity.this).execute(BLApiUrls.AppManager.DEVICE_APPLIANCE_LIST(), header,
                    JSON.toJSONString(mModuleGroupInfo), QueryDevApplianceInfoResult.class);
        }

        @Override
        protected void onPostExecute(QueryDevApplianceInfoResult result) {
            super.onPostExecute(result);
            // Skips the UI update if the activity is already finishing.
            if (DevApplianceSelectActivity.this.isFinishing()) {
                return;
            }
            if (result != null && result.isSuccess()) {
                if (result.getLoadlist() != null) {
                    mApplianceList.clear();
                    mApplianceList.addAll(result.getLoadlist());
                    mApplianceViewpager.setVisibility(View.VISIBLE);
                    mLoadApplianceProgressview.setVisibility(View.GONE);
                }
            }
            // Runs even after a failed request; the list then keeps its previous content, which is
            // empty on the first load and produces zero pages.
            refreshApplianceView();
        }
    }

    private void refreshApplianceView() {
        // Number of pages, rounded up so a partial last page still gets a grid.
        int pageCount = (int) Math.ceil(mApplianceList.size() * 1.0 / PAGE_MAX_SIZE);
        List<View> pageViews           = new ArrayList<View>();
        final ArrayList<ApplianceGridViewAdpter> gridViewAdpters = new ArrayList<ApplianceGridViewAdpter>();
        GridView                 gridView;
        for (int i = 0; i < pageCount; i++) {
            gridView = (GridView) View.inflate(this, R.layout.dev_appliance_gridview_layout, null);
            // Every page adapter shares mApplianceList and differs only in its page offset.
            final ApplianceGridViewAdpter applianceGridViewAdpter = new ApplianceGridViewAdpter(this, mApplianceList, i, PAGE_MAX_SIZE);
            gridView.setAdapter(applianceGridViewAdpter);
            gridViewAdpters.add(applianceGridViewAdpter);
            gridView.setOnItemClickListener(new OnSingleItemClickListener() {
                @Override
                public void doOnClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                    // The item comes from this page's adapter, so the position is turned into a
                    // list index for that page.
                    mSelectAppliance = applianceGridViewAdpter.getItem(position);
                    // Setting the text runs the TextWatcher, which re-validates the name and
                    // updates the Done button.
                    mNameView.setText(mSelectAppliance.getName());
                    // All pages are refreshed so the highlight moves off a cell on any other page.
                    for (ApplianceGridViewAdpter applianceGridViewAdpter : gridViewAdpters) {
                        applianceGridViewAdpter.notifyDataSetChanged();
                    }
                }
            });
            pageViews.add(gridView);
        }
        // A single page or no page shows no indicator dots.
        if (pageCount > 1) {
            mPointView.setCount(pageCount);
        } else {
            mPointView.setCount(0);
        }
        mApplianceViewpager.setAdapter(new ApplianceViewPagerAdapter(pageViews));
    }

    /**
     * Shows one page slice of the shared appliance list and highlights cells that match
     * mSelectAppliance by category.
     */
    public class ApplianceGridViewAdpter extends BaseAdapter {

        private Context                context;
        private List<BLDevApplianceInfo> dataList;
        /**
         * Cells are square, a quarter of BLSettings.P_WIDTH wide.
         */
        private int                    itemWidth = BLSettings.P_WIDTH / 4;
        private int                    page;
        private int                    pageMaxSize;

        private BLImageLoaderUtils imageLoaderUtils;

        public ApplianceGridViewAdpter(Context context, List<BLDevApplianceInfo> dataList, int page, int pageMaxSize) {
            super();
            this.context = context;
            this.dataList = dataList;
            this.page = page;
            this.pageMaxSize = pageMaxSize;
            this.imageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        // Items on this page: a full page, or whatever remains on the last one
        @Override
        public int getCount() {
            // Example with 25 items and page 2: 25 <= 36, so the page holds 25 - 24 = 1 item; page
            // 0 gets 12.
            return dataList.size() <= (page + 1) * pageMaxSize ? dataList.size() - page * pageMaxSize : pageMaxSize;
        }

        @Override
        public BLDevApplianceInfo getItem(int position) {
            // Converts a page position into a list index, e.g. position 3 on page 1 is index 15.
            return dataList.get(position + page * pageMaxSize);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled cell reuses the holder stored in its tag instead of looking its views up
            // again.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.dev_appliance_item_layout, null);
                viewHolder.applianceLayour = (LinearLayout) convertView.findViewById(R.id.appliance_layour);
                viewHolder.applianceIconView = (ImageView) convertView.findViewById(R.id.appliance_icon_view);
                viewHolder.applianceNameView = (TextView) convertView.findViewById(R.id.appliance_name_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.applianceNameView.setText(getItem(position).getName());
            imageLoaderUtils.displayImage(getItem(position).getItemIcon(), viewHolder.applianceIconView, null);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.applianceLayour.getLayoutParams();
            // Forces the square cell size on every bind, recycled cells included.
            layoutParams.width = layoutParams.height = this.itemWidth;
            viewHolder.applianceLayour.setLayoutParams(layoutParams);
            // Matching is by category, so any cell sharing the chosen category is highlighted and
            // every other cell is cleared to transparent.
            if (mSelectAppliance != null && mSelectAppliance.getCategory().equals(getItem(position).getCategory())) {
                viewHolder.applianceLayour.setBackgroundColor(getResources().getColor(R.color.gray_device_property_line));
            } else {
                viewHolder.applianceLayour.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }

        private class ViewHolder {
            private LinearLayout applianceLayour;
            private ImageView    applianceIconView;
            private TextView     applianceNameView;
        }
    }

    /**
     * Pages the grids built in refreshApplianceView; the pages are created once and handed over,
     * not inflated here.
     */
    public class ApplianceViewPagerAdapter extends PagerAdapter {

        private List<View> viewList;

        public ApplianceViewPagerAdapter(List<View> viewList) {
            this.viewList = viewList;
        }

        @Override
        public int getCount() {
            return (viewList != null ? viewList.size() : 0);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned by instantiateItem is the page view itself, so identity is the
            // match.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The same view instance is added back by instantiateItem later, so it must be
            // detached here first.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            return viewList.get(position);
        }
    }

}
