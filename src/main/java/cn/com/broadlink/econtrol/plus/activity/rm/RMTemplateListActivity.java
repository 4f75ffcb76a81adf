/*
 * Shows a grid of appliance categories stored locally under parent id "00000006" and refreshes
 * them in the background through the presenter. onCreate reads the device and module from the
 * intent and looks up the device's room, then wires the views, listeners and data. The gateway
 * flag set in initView decides whether the grid lists every stored category or only the six fixed
 * ids. A pull or the first load runs GetDNAKitDirListTask, whose good result replaces the stored
 * categories and reloads the grid. A tapped category picks the next screen by its id, and the
 * title-bar menu opens the module property screen and reloads state when it returns OK.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.WebActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.CommonModuleMoreActivity;
import cn.com.broadlink.econtrol.plus.adapter.TitleMoreAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.db.dao.CloudCategoryInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.CloudCategoryInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.db.data.DNAKitDirInfo;
import cn.com.broadlink.econtrol.plus.http.data.GetDNAKitDirResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ProductAddPresenter;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RMTemplateListActivity extends TitleActivity {
    private ProductAddPresenter mProductAddPresenter;
    private PtrClassicFrameLayout mPullRefereshView;
    private GridView              mApplianceGridView;
    /**
     * Backing list shared with ApplianceAdapter; queryColumnList clears and refills it in place,
     * so the adapter sees new rows after notifyDataSetChanged without being rebuilt.
     */
    private List<CloudCategoryInfo> mAddDeviceList = new ArrayList<CloudCategoryInfo>();
    private ApplianceAdapter        mApplianceAdapter;
    private Button                  mTroubleAddTVBtn;

    private BLDeviceInfo mDeviceInfo;
    private BLModuleInfo mModuleInfo;
    private BLFamilyInfo mBlFamilyInfo;
    private BLRoomInfo   mSelectRoom;
    /**
     * Category ids compared with CloudCategoryInfo.getDirid(): a non-gateway device shows only
     * these six, and toActivity branches on them.
     */
    private static final String RM_ID_COUSTOM = "4d5642da984db91cc30cf2ae305e9e90";
    private static final String RM_ID_LAMP     = "09e6e2941912d9325f3acfa5cdb8bbaa";
    private static final String RM_ID_AC       = "ddf2c7079ed9960f46708461ad844ae7";
    private static final String RM_ID_TV       = "97dccb9f19a332f2f2952d33770cbad8";
    private static final String RM_ID_TOP_BOX  = "db89d9b0e6b3ef1423355d989a925d25";
    private static final String RM_FAN         = "9d3b9a8f92d807200e441265f3f3a8ce";
    /**
     * Set in initView from the device profile; when true every stored category is shown and a fan
     * tap falls through to the panel brand list branch.
     */
    private boolean mIsRmGateWay;
    /**
     * Request code for CommonModuleMoreActivity; onActivityResult only reacts to this code
     * together with RESULT_OK.
     */
    private final int REQUEST_EDIT = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_temp_list_layout);
        setTitle(R.string.str_devices_appliance_type);
        setSwipeBackEnable(false);
        setBackWhiteVisible();

        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mProductAddPresenter = ProductAddPresenter.getInstance(mApplication);
        try {
            // If the room lookup throws, mSelectRoom stays null and is still passed on as the
            // INTENT_ROOM extra.
            mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
            FamilyDeviceRelationDao mFamilyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
            mSelectRoom = mFamilyDeviceRelationDao.queryDeviceRoom(mDeviceInfo.getDid());
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        // Order matters: findView creates the adapter that initView attaches, and initView sets
        // mIsRmGateWay before initData filters the cached list by it.
        findView();
        setListener();
        initView();
        initData();
    }

    private void findView() {
        mPullRefereshView = (PtrClassicFrameLayout) findViewById(R.id.pull_refresh_scrollview);
        mApplianceGridView = (GridView) findViewById(R.id.often_listview);
        mTroubleAddTVBtn = (Button) findViewById(R.id.btn_trouble_add_tv);
        mApplianceAdapter = new ApplianceAdapter(this, mAddDeviceList);
    }

    private void initView() {
        // The gateway check is made on the profile found for the device's pid, not on the device
        // object itself.
        mIsRmGateWay = BLDevSrvConstans.isGetway(BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid()));
        mApplianceGridView.setAdapter(mApplianceAdapter);
        // The menu holds one row, so onMoreItemClick needs no position check.
        setMoreAdapter(new MoreAdapter(this));
    }

    private void setListener() {
        mPullRefereshView.setLastUpdateTimeRelateObject(this);
        mPullRefereshView.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Passes the grid rather than the supplied content view, so PtrDefaultHandler
                // judges the grid when deciding whether a pull may begin.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mApplianceGridView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                new GetDNAKitDirListTask().execute();
            }
        });

        mApplianceGridView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes mAddDeviceList directly, which is the same list the adapter
                // draws from.
                CloudCategoryInfo mCloudCategoryInfo = mAddDeviceList.get(position);
                toActivity(mCloudCategoryInfo.getDirid(), mCloudCategoryInfo.getDirname());
            }
        });

        mTroubleAddTVBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_TITLE", getString(R.string.str_have_trouble_add_tv));
                intent.putExtra("INTENT_URL", "https://support-help.example/");
                intent.setClass(RMTemplateListActivity.this, WebActivity.class);
                startActivity(intent);
            }
        });

        setRightButtonOnClickListener(R.drawable.btn_more, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showMoreSelectWindow();
            }

        });
    }

    private void initData() {
        queryColumnList();
        // With an empty cache the view is put into its refreshing state through setRefreshing;
        // otherwise the cached rows are already shown and the task is started directly.
        if (mAddDeviceList.isEmpty()) {
            mPullRefereshView.setRefreshing();
        } else {
            new GetDNAKitDirListTask().execute();
        }
    }

    /**
     * Replaces every stored category under the parent id with the fetched list; a SQLException
     * after the delete stops the loop, leaving only the rows written so far.
     */
    private void saveCategoryList(List<DNAKitDirInfo> categorylist) {
        try {
            CloudCategoryInfoDao dao = new CloudCategoryInfoDao(getHelper());
            // Deleting first drops categories that no longer come back from the server, instead of
            // leaving stale rows next to updated ones.
            dao.deleteListByParentId("00000006");
            for (int i = 0; i < categorylist.size(); i++) {
                DNAKitDirInfo dnaKitDirInfo = categorylist.get(i);
                CloudCategoryInfo cloudCategoryInfo = new CloudCategoryInfo();
                // Only the converted icon URL is stored, so ApplianceAdapter can load it without
                // further processing.
                cloudCategoryInfo.setDiricon(BLCommonUtils.dnaKitIconUrl(dnaKitDirInfo.getLink()));
                cloudCategoryInfo.setDirid(dnaKitDirInfo.getCategoryid());
                cloudCategoryInfo.setDirname(dnaKitDirInfo.getName());
                // The parent id must match the one queryColumnList reads with, or the saved rows
                // would never be shown.
                cloudCategoryInfo.setDirpid("00000006");
                cloudCategoryInfo.setRank(dnaKitDirInfo.getRank());
                dao.createOrUpdate(cloudCategoryInfo);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void queryColumnList() {
        try {
            CloudCategoryInfoDao dao = new CloudCategoryInfoDao(getHelper());
            // A throw here happens before clear, so the grid keeps its previous rows.
            List<CloudCategoryInfo> list = dao.queryListByParentId("00000006");
            mAddDeviceList.clear();
            // For example, a stored category whose id is not one of the six constants is shown on
            // a gateway device but dropped on any other.
            if (mIsRmGateWay) {
                mAddDeviceList.addAll(list);
            } else {
                for (CloudCategoryInfo info : list) {
                    if (info.getDirid().equals(RM_ID_TV) || info.getDirid().equals(RM_ID_AC) ||
                            info.getDirid().equals(RM_ID_TOP_BOX) ||
                            info.getDirid().equals(RM_ID_LAMP) ||
                            info.getDirid().equals(RM_ID_COUSTOM)
                            || info.getDirid().equals(RM_FAN)
                            ) {
                        mAddDeviceList.add(info);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Runs even after a SQLException, so the grid always redraws from whatever the list holds.
        mApplianceAdapter.notifyDataSetChanged();
    }

    private void toActivity(String dirId, String name) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_ROOM", mSelectRoom);
        // TV, and fan on non-gateway devices, go to the AC/TV brand list
        if (dirId.equals(RM_ID_TV) || (!mIsRmGateWay && dirId.equals(RM_FAN))) {
            // Fan: INTENT_TYPE 26, and getIconPath(26) returns RM_FAN. TV: INTENT_TYPE 24, icon
            // looked up with 11, which also returns RM_TV.
            if (dirId.equals(RM_FAN)) {
                intent.putExtra("INTENT_TYPE", 26);
                intent.putExtra("INTENT_IMAGE_PATH", getIconPath(26));
            } else {
                intent.putExtra("INTENT_TYPE", 24);
                intent.putExtra("INTENT_IMAGE_PATH", getIconPath(11));
            }
            intent.setClass(this, RMAcTvBrandListActivity.class);
        } else if (dirId.equals(RM_ID_AC)) {
            // The AC route carries only the icon, with no INTENT_TYPE extra.
            intent.putExtra("INTENT_IMAGE_PATH", getIconPath(10));
            intent.setClass(this, RmAcMatchTypeActivity.class);
        } else if (dirId.equals(RM_ID_TOP_BOX)) {
            // Set-top box: INTENT_TYPE 25, and getIconPath(12) returns RM_STB; the country is
            // lowercased before the compare, so "US" also matches.
            intent.putExtra("INTENT_TYPE", 25);
            intent.putExtra("INTENT_IMAGE_PATH", getIconPath(12));
            if (BLCommonUtils.getCountry().toLowerCase().equals("us")) {//机顶盒的匹配按美国去的.
                intent.setClass(RMTemplateListActivity.this, RMAcTvBrandListActivity.class);
            } else {
                intent.setClass(RMTemplateListActivity.this, RMStbBrandListActivity.class);
            }
        } else if (dirId.equals(RM_ID_LAMP) || dirId.equals(RM_ID_COUSTOM)) {// 一体机的台灯,和 自定义模块
            // The same number is both the icon key and the sub type: lamp 19 gives RM_LAMP, custom
            // 20 hits the default and gives RM_COMMON.
            int icon = -1;
            if (dirId.equals(RM_ID_LAMP)) {
                icon = 19;
            } else {
                icon = 20;
            }
            createCustomAcModule(name, getIconPath(icon), icon);
            // Returns early because createCustomAcModule starts its own activity; the intent built
            // above is discarded.
            return;
        } else {
            // Here the category id string is sent as INTENT_TYPE, unlike the int values in the
            // other branches.
            intent.putExtra("INTENT_TYPE", dirId);
            intent.setClass(this, RmPanelBrandListActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Maps a module type code to an icon URL; some codes share one icon, such as 11 and 24 for
     * RM_TV, and any unlisted code, such as 20, gets RM_COMMON.
     */
    private String getIconPath(int moduleType) {
        String mIconPath;
        switch (moduleType) {
            case 19:
            case 21:
                mIconPath = BLApiUrls.Family.RM_LAMP();
                break;
            case 11:
            case 24:
                mIconPath = BLApiUrls.Family.RM_TV();
                break;
            case 12:
            case 25:
                mIconPath = BLApiUrls.Family.RM_STB();
                break;
            case 10:
                mIconPath = BLApiUrls.Family.RM_AC();
                break;
            case 18:
            case 22:
                mIconPath = BLApiUrls.Family.RM_CURTAIN();
                break;
            case 26:
                mIconPath = BLApiUrls.Family.RM_FAN();
                break;
            default :
                mIconPath = BLApiUrls.Family.RM_COMMON();
                break;
        }
        return mIconPath;
    }

    private void createCustomAcModule(String name, String imagePath, int subType) {
        // Unlike toActivity, no INTENT_ROOM extra is added for the sub-module screen.
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_NAME", name);
        intent.putExtra("INTENT_ICON", imagePath);
        intent.putExtra("INTENT_TYPE", subType);
        intent.setClass(this, AddRmSubModuleActivity.class);
        RMTemplateListActivity.this.startActivity(intent);
    }

    @Override
    public void onMoreItemClick(int position, Object object) {
        // The position and object are ignored because the menu has one row.
        hideMoreSelectWindow();
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.setClass(this, CommonModuleMoreActivity.class);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == Activity.RESULT_OK) {
            // Takes the edited module from the result and reloads the room, since either may have
            // changed on the property screen.
            mModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODEL");
            try {
                FamilyDeviceRelationDao mFamilyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
                mSelectRoom = mFamilyDeviceRelationDao.queryDeviceRoom(mDeviceInfo.getDid());
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            // Re-running initView recomputes the gateway flag and re-attaches the adapter and
            // menu.
            initView();
        }
    }

    /**
     * Title-bar menu with one row labelled as the device property entry.
     */
    private class MoreAdapter extends TitleMoreAdapter {
        public MoreAdapter(Context context) {
            super(context);
        }

        @Override
        public void getView(int position, TitleViewHolder viewHolder) {
            viewHolder.moreTextView.setText(R.string.str_device_property);

        }

        @Override
        public int getItemCount() {
            return 1;
        }

    }

    private class ApplianceAdapter extends ArrayAdapter<CloudCategoryInfo> {
        BLImageLoaderUtils blImageLoaderUtils;

        public ApplianceAdapter(Context context, List<CloudCategoryInfo> objects) {
            // Passes 0 as the layout ids because getView inflates its own item layout.
            super(context, 0, 0, objects);
            blImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates and tags a ViewHolder only for new rows; recycled rows reuse the tagged
            // holder to skip findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.product_classify_list_item_layout, null);
                viewHolder.tempName = (TextView) convertView.findViewById(R.id.add_device_name_view);
                viewHolder.tempIcon = (ImageView) convertView.findViewById(R.id.add_device_icon_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.tempName.setText(getItem(position).getDirname());
            // The icon is loaded from the stored diricon URL, with null passed as the third
            // argument.
            blImageLoaderUtils.displayImage(getItem(position).getDiricon(), viewHolder.tempIcon, null);
            return convertView;
        }

        private class ViewHolder {
            ImageView tempIcon;
            TextView  tempName;
        }
    }

    /**
     * Fetches the category list off the main thread and applies it on the UI thread in
     * onPostExecute.
     */
    private class GetDNAKitDirListTask extends AsyncTask<Void, Void, GetDNAKitDirResult> {

        @Override
        protected GetDNAKitDirResult doInBackground(Void... params) {
            // Asks for the same parent id that saveCategoryList writes and queryColumnList reads.
            return mProductAddPresenter.queryProductCategoryList("00000006");
        }

        @Override
        protected void onPostExecute(GetDNAKitDirResult result) {
            super.onPostExecute(result);
            // Skips all work once the activity is finishing, so views and the database helper are
            // not touched after leaving.
            if (isFinishing()) return;
            // The refresh header is stopped for any result, including a failed one.
            mPullRefereshView.refreshComplete();
            // Only status 0 with a non-null list replaces the cache; a null result or a non-zero
            // status ends the refresh and leaves the stored categories and grid as they were.
            if (result != null && result.getStatus() == 0 && result.getCategorylist() != null) {
                saveCategoryList(result.getCategorylist());
                queryColumnList();
            }
        }

    }

}
