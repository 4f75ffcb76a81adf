/*
 * Lets the user pick which appliance a smart plug will be joined to, and previews the actions that
 * appliance supports on this plug. onCreate reads the device and its model from the intent and
 * builds the views. It then starts QueryModelDetailTask to fetch the appliance list for the
 * device's pid and loads the device's interface list. When the fetch succeeds, the list fills a
 * wheel. Each wheel change filters the selected appliance's actions against a guide table read
 * from assets and against that interface list, and the Next button hands the selected appliance on
 * to AddModuleSpActivity.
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
import cn.com.broadlink.econtrol.plus.activity.module.AddModuleSpActivity;
import cn.com.broadlink.econtrol.plus.adapter.SpApplianceActionAdapter;
import cn.com.broadlink.econtrol.plus.adapter.SpApplianceAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpGetAccessor;
import cn.com.broadlink.econtrol.plus.http.data.ApplianceActionInfo;
import cn.com.broadlink.econtrol.plus.http.data.ApplianceInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.GetDeviceApplianceParam;
import cn.com.broadlink.econtrol.plus.http.data.GetSPJoinAppliancesResult;
import cn.com.broadlink.econtrol.plus.http.data.GuidActionInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.FloatGuideView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.wheel.OnWheelChangedListener;
import cn.com.broadlink.econtrol.plus.view.wheel.WheelView;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SPJoinUpActivity extends TitleActivity {

    private ImageView      mDeviceIconView;
    private WheelView      mApplianceGallery;
    private RecyclerView   mActionRecyclerView;
    
    /**
     * Appliances from the last successful fetch. The wheel's current item indexes into this list,
     * and filtrateDeviceAction may replace an entry's actions with its filtered subset.
     */
    private List<ApplianceInfo>                  mApplianceList = new ArrayList<ApplianceInfo>();
    private List<ApplianceActionInfo>            mActionList    = new ArrayList<ApplianceActionInfo>();
    private SpApplianceAdapter                   mApplianceAdapteer;
    private SpApplianceActionAdapter             mActionAdapter;
    private BLDNADevice                          mDeviceInfo;
    private ProductInfoResult.ProductDninfo      mProductinfo;
    private BLImageLoaderUtils                   mBlImageLoaderUtils;
    
    /**
     * Guide table from the assets file that maps an action type to the interface name it needs; it
     * stays empty if the file reads as empty.
     */
    private List<GuidActionInfo> mGuidActionList = new ArrayList<GuidActionInfo>();
    /**
     * Interface names of the device, taken from the first suid of its profile and compared with
     * the guide table's names to decide which actions show.
     */
    private List<String>         mGuidList       = new ArrayList<String>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_join_up_layout);
        setSwipeBackEnable(false);
        setBackWhiteVisible();
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        mDeviceInfo = (BLDNADevice) getIntent().getParcelableExtra("INTENT_DEVICE");
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_MODEL");
        
        findView();
        setListener();
        init();
        initView();
        
        // The fetch runs only when a device was passed, since it needs the pid. getGuidList runs
        // synchronously right after, and onPostExecute is delivered later on the main thread, so
        // mGuidList is filled before any action filtering happens.
        if (mDeviceInfo != null) {
            new QueryModelDetailTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
        getGuidList();
    }

    private void init() {
        String guidJson = BLFileUtils.readAssetsFile(this, "sp_action_guid.json");
        if (!TextUtils.isEmpty(guidJson)) {
            mGuidActionList = JSON.parseArray(guidJson, GuidActionInfo.class);
        }
        
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        
        mActionRecyclerView.setLayoutManager(mLinearLayoutManager);
        mActionRecyclerView.setHasFixedSize(true);
        mActionAdapter = new SpApplianceActionAdapter(this, mActionList);
        mActionRecyclerView.setAdapter(mActionAdapter);
        // The wheel shows three appliances at once.
        mApplianceGallery.setVisibleItems(3);
        // Shows the guide overlay keyed by GUIDE_CONFIG_SP over the wheel; both of its click
        // callbacks do nothing.
        showGuideView("GUIDE_CONFIG_SP", mApplianceGallery, true, 0, getResources().getString(R.string.str_config_sp_guid), 1, new FloatGuideView.OnFloatViewClickListener() {
            
            @Override
            public void onFloatShadowClick() {
            }
            
            @Override
            public void onClick() {
            }
        });
    }
    
    private void findView() {
        mDeviceIconView = (ImageView) findViewById(R.id.device_icon_view);
        mApplianceGallery = (WheelView) findViewById(R.id.appliance_gallery);
        mActionRecyclerView = (RecyclerView) findViewById(R.id.action_listview);
    }
    
    private void setListener() {
        mApplianceGallery.addChangingListener(new OnWheelChangedListener() {
            
            /**
             * 当滚轮慢慢变化时，每变化一个单位，调用一次
             */
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Relies on mApplianceAdapteer, which onPostExecute creates before its first
                // setCurrentItem call.
                mApplianceAdapteer.setOnSelection(newValue);
                // The action list object is shared with mActionAdapter, so it is cleared and
                // refilled in place rather than replaced, and then the adapter is told to redraw.
                mActionList.clear();
                mActionList.addAll(filtrateDeviceAction(newValue)); // 留下支持的命令
                mActionAdapter.notifyDataSetChanged();
            }

        }); 
        
        setRightButtonOnClickListener(R.string.str_common_next, -1 , new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // With no appliances loaded, the button does nothing. Otherwise it passes on the
                // appliance under the wheel, the device, and the room extra this screen received.
                if (!mApplianceList.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_ACTION", (Serializable) mApplianceList.get(mApplianceGallery.getCurrentItem()));
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
                    intent.setClass(SPJoinUpActivity.this, AddModuleSpActivity.class);
                    startActivity(intent);
                }                
            }
        });
    }
    
    /**
     * Keeps an action only if the guide table has an entry for its type and that entry's interface
     * name is empty or is among the device's interfaces; actions without an entry are dropped. For
     * example, types 1, 2 and 3, with guide entries 1→"a" and 2→"", and interfaces ["a"], keep
     * types 1 and 2.
     */
    private List<ApplianceActionInfo> filtrateDeviceAction(int position) {
        List<ApplianceActionInfo> actionList = mApplianceList.get(position).getActions();
        List<ApplianceActionInfo> mHideList = new ArrayList<ApplianceActionInfo>();
        
        for (ApplianceActionInfo info : actionList) {
            GuidActionInfo mCheckInfo = checkOutGuidInfo(info.getType());
            if (null != mCheckInfo) {
                if (TextUtils.isEmpty(mCheckInfo.getGuid()) || inGuidList(mCheckInfo.getGuid())) {
                    mHideList.add(info);
                }
            }
        }
        
        // A non-empty result overwrites the appliance's own actions, so selecting the same
        // appliance again filters the already-filtered list and gets the same result. An empty
        // result leaves the original actions in place and shows nothing.
        if (!mHideList.isEmpty()) {
            mApplianceList.get(position).setActions(mHideList); // 保留支持的
        }
        return mHideList;
    }
    
    private void getGuidList() {
        if (mDeviceInfo == null) {
            return;
        }
        // Without a matching profile, mGuidList stays empty, so only actions whose guide entry has
        // an empty interface name survive filtering.
        BLDevProfileInfo mDevProfile = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        if (null != mDevProfile) {
            mGuidList.clear();
            mGuidList.addAll(mDevProfile.getSuids().get(0).getIntfsList());
        }
    }
    
    private boolean inGuidList(String guid) {
        return mGuidList.contains(guid);
    }
    
    /**
     * Linear search that returns the first guide entry whose action equals actionId, or null when
     * none matches.
     */
    private GuidActionInfo checkOutGuidInfo(int actionId) {
        GuidActionInfo mInfo = null;
        for (GuidActionInfo guidInfo : mGuidActionList) {
            if (guidInfo.getAction() == actionId) {
                mInfo = guidInfo;
                break;
            }
        }
        return mInfo;
    }

    private void initView() {
        // The title is set from the model only when a device was passed; with no device, the title
        // is left as it is.
        if (mDeviceInfo != null) {
            setTitle(mProductinfo.getName());
        }
    }

    @Override
    protected void back() {
        // Leaving asks for confirmation first; only the positive button finishes the screen, and
        // cancel keeps it open.
        BLAlert.showDilog(this, getString(R.string.str_devices_confirm_giving_up_configuration),
                getString(R.string.str_devices_reconfiguration), getString(R.string.str_common_sure), getString(R.string.str_common_cancel),
                new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        finish();
                    }
                });
    }
    
    private class QueryModelDetailTask extends AsyncTask<Void, Void, GetSPJoinAppliancesResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected GetSPJoinAppliancesResult doInBackground(Void... params) {
            // The request body carries the device pid, while the header carries the logged-in
            // user's session and id plus the app language.
            GetDeviceApplianceParam mParam = new GetDeviceApplianceParam();
            mParam.setPid(mDeviceInfo.getPid());
            
            UserHeadParam mUseParam = new UserHeadParam();
            mUseParam.setLoginsession(AppContents.getUserInfo().getSession());
            mUseParam.setUserid(AppContents.getUserInfo().getUserId());
            mUseParam.setLanguage(BLCommonUtils.getLanguage());
            
            BLHttpGetAccessor mAccessor = new BLHttpGetAccessor(SPJoinUpActivity.this);
            // Performs the HTTP request on the background thread and returns the parsed result;
            // onPostExecute treats null as failure.
            return mAccessor.execute(BLApiUrls.AppManager.GET_SP_APPLIANCE_LIST(), mUseParam, mParam, GetSPJoinAppliancesResult.class);
        }

        @Override
        protected void onPostExecute(GetSPJoinAppliancesResult result) {
            super.onPostExecute(result);
            // Only a result with error 0 is used; any other result, or null, leaves the current
            // list and views untouched.
            if (result != null && result.getError() == 0) {
                mApplianceList.clear();
                mApplianceList.addAll(result.getSmartplugapplianceinfo());
                // A fresh adapter is built over the shared appliance list on every successful
                // fetch.
                mApplianceAdapteer = new SpApplianceAdapter(SPJoinUpActivity.this, mApplianceGallery, mApplianceList);
                mApplianceGallery.setViewAdapter(mApplianceAdapteer);
                // Moving to item 1 and back to 0 makes the wheel change to item 0. That runs the
                // changing listener and fills the action list for the first appliance.
                mApplianceGallery.setCurrentItem(1);
                mApplianceGallery.setCurrentItem(0);
                // The big icon named in the show info is turned into a full URL and loaded into
                // the device icon view.
                mBlImageLoaderUtils.displayImage(BLCommonUtils.dnaKitIconUrl(result.getSmartplugappshowinfo().getBigicon()), mDeviceIconView, null);
            }
        }
    }

}
