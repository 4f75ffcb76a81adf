/*
 * Shows the official brand list for a remote-control panel inside the hosting brand-list activity,
 * and sends the user to the next screen. setContentView binds the views, takes the host activity,
 * then chooses which layouts are visible from the host's mOfficeBrandDataStatus and wires the
 * listeners. The host's status and brand data must therefore be ready before the view is built.
 * Tapping a brand, or returning from the search screen with a chosen brand, opens the product list
 * for that brand. The no-brand button instead creates a module, either through a switch-way
 * chooser or from a default function list read from an asset JSON, and retry asks the host to
 * query the cloud brand data again.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.SwitchWayChooseActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ProductBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ProductListByBrandActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMAcTvBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmBrandModelChooseActivity;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.db.data.RmPanelBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.rmpanel.RmPanelBrandGroupListView;
import cn.com.broadlink.econtrol.plus.view.rmpanel.RmPanelBrandListView;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener of its own brand list view, so group and child taps arrive in
 * onItemClick.
 */
public class RMPanelOfficeBrandFragment extends BaseFragment implements RmPanelBrandGroupListView.OnItemClickListener{
    /**
     * Request code for the brand search screen; onActivityResult handles a result only when it
     * carries this code together with RESULT_OK.
     */
    public static final int REQUEST_CODE = 1;
    
    private EditText                  mEtPutIdentify; //输入框
    private ImageView                 mIvClear;   //输入框的清除键
    private RmPanelBrandListView      mPanelBrandListview; //品牌列表
    private LinearLayout              mNoBrandLayout ; //不需要品牌
    private Button                    mBtnNoBrand ; //不需要品牌按钮
    private LinearLayout              mDataLayout;// 数据显示布局
    private RelativeLayout             mNoDataLayout; //待机列表显示无数据时布局
    private RelativeLayout             mDataErrorLayout; //远程请求初始化失败时布局
    private LinearLayout              mDataSucLayout;
    private Button                    mBtnFialTry; //请求初始化失败重试按钮
    
    /**
     * Host activity set in initData; the device, room, category ID, brand data and data status are
     * all read from it, so the fragment must be attached to a ProductBrandListActivity or the cast
     * fails.
     */
    private ProductBrandListActivity mActivity; // 当前页面
    
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        // The order matters: findView fills the fields that initView and setListener use, and
        // initData sets mActivity before either of them dereferences it.
        View view = inflater.inflate(R.layout.rm_panel_office_brand_fragment, container, false);
        findView(view);
        initData();
        initView();
        setListener();
        return view;
    }
    
    private void findView(View v) {
        mEtPutIdentify = (EditText)v.findViewById(R.id.et_put_identify);
        mIvClear = (ImageView)v.findViewById(R.id.iv_clear);
        mPanelBrandListview = (RmPanelBrandListView)v.findViewById(R.id.panel_brand_listview);
        mNoBrandLayout = (LinearLayout)v.findViewById(R.id.no_brand_layout);
        mBtnNoBrand = (Button)v.findViewById(R.id.btn_no_brand);
        mDataLayout = (LinearLayout)v.findViewById(R.id.data_layout);
        mNoDataLayout = (RelativeLayout)v.findViewById(R.id.no_data_layout);
        mDataErrorLayout = (RelativeLayout)v.findViewById(R.id.restart_req_View);
        mBtnFialTry = (Button)v.findViewById(R.id.fail_retry);
        mDataSucLayout = (LinearLayout)v.findViewById(R.id.data_sucss);
       
    }

    private void initData() {
        mActivity = (ProductBrandListActivity)getActivity();
    }

    public void initView() {
       
        
        // The no-brand layout appears only when a profile exists for the device's pid and its
        // services count as the RM category; a missing profile hides it.
        BLDevProfileInfo devInfo = BLProfileTools
                .queryProfileInfoByPid(mActivity.getDeviceInfo().getPid());
        if(devInfo != null && BLDevSrvConstans.isRMCategory(devInfo.getSrvs())){
            mNoBrandLayout.setVisibility(View.VISIBLE);
        }else{
            mNoBrandLayout.setVisibility(View.GONE);
        }
        
        // Handles three status values; any other value leaves every layout as inflated from XML.
        if(mActivity.mOfficeBrandDataStatus == RMAcTvBrandListActivity.BRAND_HAS_DATA){
            mDataSucLayout.setVisibility(View.VISIBLE);
            mDataErrorLayout.setVisibility(View.GONE);
            mDataLayout.setVisibility(View.VISIBLE);
            mNoDataLayout.setVisibility(View.GONE);
            mPanelBrandListview.init(mActivity, mActivity.getBrandData());
            // Hides the scroll bar when there is a single group or at most 30 brands in total; for
            // example 2 groups with 25 brands hides it, while 3 groups with 40 brands shows it.
            mPanelBrandListview.setScrollBarVisibility(((mActivity.getBrandData().size() == 1) || (mActivity.getTotalSize() <= 30)) ? View.GONE : View.VISIBLE);
        }else if(mActivity.mOfficeBrandDataStatus == RMAcTvBrandListActivity.BRAND_NO_DATA){
            mDataSucLayout.setVisibility(View.VISIBLE);
            mDataErrorLayout.setVisibility(View.GONE);
            mDataLayout.setVisibility(View.GONE);
            mNoDataLayout.setVisibility(View.VISIBLE);
        }else if(mActivity.mOfficeBrandDataStatus == RMAcTvBrandListActivity.BRAND_DATA_EXCEPTION){
            // On a data exception only the success container and error view are toggled; the inner
            // data and no-data layouts keep their previous visibility.
            mDataSucLayout.setVisibility(View.GONE);
            mDataErrorLayout.setVisibility(View.VISIBLE);
        }
    }
    
    private void setListener() {
        // The search box and clear icon get listeners only when brand data exists; in the other
        // states tapping them does nothing here.
        if (mActivity.mOfficeBrandDataStatus == RMAcTvBrandListActivity.BRAND_HAS_DATA) {
            mPanelBrandListview.setOnItemClickListener(this);
            // Without focus the box never takes keyboard input, so a tap opens the chooser screen
            // and the box acts as a button.
            mEtPutIdentify.setFocusable(false);
            mEtPutIdentify.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    Intent intent = new Intent(mActivity, RmBrandModelChooseActivity.class);
                    intent.putExtra("INTENT_ID", mActivity.getCategoryId());// 设备的类别ID，用来找pid 需要品牌列表 品牌 型号
                    intent.putExtra("INTENT_DEVICE", mActivity.getDeviceInfo());// 设备信息
                    intent.putExtra("INTENT_NAME", BLDevSrvConstans.getMoudleNameByCategoryID(
                            mActivity, mActivity.getCategoryId()));// 根据品类ID得到当前模块
                                                                           // Module的名称
                    intent.putExtra("INTENT_ICON", BLDevSrvConstans
                            .getIconPathByCategoryId(mActivity.getCategoryId()));// 根据品类ID得到当前模块
                                                                                  // Module的图标
                    intent.putExtra("INTENT_ROOM", mActivity.getRoomInfo());// 房间信息
                    intent.putExtra("INTENT_ID", mActivity.getCategoryId());// 品类ID(品类ID区分不同的设备模块)
                    intent.putExtra("INTENT_IRSOURCE", "BroadLink");

                    Bundle bundle = new Bundle();
                    // The host's complete official brand list goes to the chooser as a parcelable
                    // array list under INTENT_ARRAY.
                    bundle.putParcelableArrayList("INTENT_ARRAY", mActivity.mAllOfficeBrandData);
                    intent.putExtras(bundle);
                    // Started from the fragment, so the chosen brand comes back to this fragment's
                    // onActivityResult with REQUEST_CODE.
                    startActivityForResult(intent, REQUEST_CODE);
                }
            });
            
            mIvClear.setOnClickListener(new OnSingleClickListener() {
                
                @Override
                public void doOnClick(View v) {
                    mEtPutIdentify.setText(null);
                }
            });
        }
        
        mBtnNoBrand.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // Wired in every data state, so a module can be created even when brand loading
                // failed or returned nothing.
                creatModule();
            }
        });
        
        mBtnFialTry.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // Only asks the host to reload; this listener does not change any layout itself.
                mActivity.queryCloudBrandData(true);
            }
        });
    }
    
    private void creatModule() {
        // Two fixed category IDs go to the switch-way chooser with the device, name, icon and
        // category ID; every other category builds a custom panel module straight away.
        if(mActivity.getCategoryId().equals("00000000000000000000000000000006") || mActivity.getCategoryId().equals("00000000000000000000000000000034")){
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", mActivity.getDeviceInfo());
            intent.putExtra("INTENT_NAME",BLDevSrvConstans.getMoudleNameByCategoryID(mActivity, mActivity.getCategoryId()));
            intent.putExtra("INTENT_ICON", BLDevSrvConstans.getIconPathByCategoryId(mActivity.getCategoryId()));
            intent.putExtra("INTENT_ID",mActivity.getCategoryId());
            intent.setClass(mActivity, SwitchWayChooseActivity.class);
            startActivity(intent);
        }else{
            createCustomAcModule(mActivity.getDeviceInfo(),
                    BLDevSrvConstans.getMoudleNameByCategoryID(mActivity, mActivity.getCategoryId()),
                    BLDevSrvConstans.getIconPathByCategoryId(mActivity.getCategoryId()),
                    BLModuleType.RM_CUSTONM_PANEL_TYPE);
        }
    }
    
    /**
     * Copies the function and name of each default function for the category into a RmTvCodeInfo;
     * when the config has no entry, the list sent is empty rather than null.
     */
    private void createCustomAcModule(BLDeviceInfo info,String name,String icon,int type){
        Intent intent = new Intent();
       
        List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> functionList = getFunctionList();
        RmTvCodeInfoResult rmTvCodeInfoResult = new RmTvCodeInfoResult();
        List<RmTvCodeInfo> rmTvCodeInfos = new ArrayList<RmTvCodeInfo>();
        if(functionList != null && functionList.size() > 0){
            for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean functionListBean : functionList) {
                RmTvCodeInfo rmTvCodeInfo = new RmTvCodeInfo();
                rmTvCodeInfo.setFunction(functionListBean.getFunction());
                rmTvCodeInfo.setName(functionListBean.getName());
                rmTvCodeInfos.add(rmTvCodeInfo);
            }
        }
        ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
        // The pid comes from a second, separate parse of the asset file and is null when no
        // product matches the category.
        moduleRelationInfo.setPid(getPid());
        rmTvCodeInfoResult.setFunctionList(rmTvCodeInfos);
        intent.putExtra("INTENT_OBJECT", rmTvCodeInfoResult);
        intent.putExtra("INTENT_DEVICE", info);
        intent.putExtra("INTENT_NAME",name);
        intent.putExtra("INTENT_ICON",icon);
        intent.putExtra("INTENT_TYPE", type);
        // The relation info travels as a fastjson string under INTENT_EXTEND rather than as a
        // parcelable object.
        intent.putExtra("INTENT_EXTEND", JSON.toJSONString(moduleRelationInfo));
        intent.setClass(mActivity, AddRmSubModuleActivity.class);
        // Started without a request code, so this fragment gets no result back from module
        // creation.
        startActivity(intent);
    }
    
    /**
     * Returns the pid of the first product whose category ID equals the host's category ID; for
     * products [A with X, B with Y] and category Y it returns B's pid, and it returns null when
     * the asset text is empty or nothing matches.
     */
    private String getPid(){
        String json = BLFileUtils.readAssetsFile(mActivity, "default_config.json");
        if(!TextUtils.isEmpty(json)){
            CustomDefaultConfigInfo customDefaultConfigInfo = JSON.parseObject(json, CustomDefaultConfigInfo.class);
            List<CustomDefaultConfigInfo.ProductsBean> productsBeans = customDefaultConfigInfo.getProducts();
            // The first match wins, so for duplicate category IDs the later products are never
            // used.
            for (CustomDefaultConfigInfo.ProductsBean productsBean : productsBeans) {
                if(productsBean.getCategoryid().equals(mActivity.getCategoryId())){
                    return productsBean.getPid();
                }
            }
        }
        return null;
    }
    
    /**
     * Does the same lookup as getPid but returns the function list, so a module creation reads and
     * parses the asset twice; the result is null when the asset is empty or no product matches.
     */
    private List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> getFunctionList(){
        
        String json = BLFileUtils.readAssetsFile(mActivity, "default_config.json");
        if(!TextUtils.isEmpty(json)){
            CustomDefaultConfigInfo customDefaultConfigInfo = JSON.parseObject(json, CustomDefaultConfigInfo.class);
            List<CustomDefaultConfigInfo.ProductsBean> productsBeans = customDefaultConfigInfo.getProducts();
            for (CustomDefaultConfigInfo.ProductsBean productsBean : productsBeans) {
                if(productsBean.getCategoryid().equals(mActivity.getCategoryId())){
                    return productsBean.getFunctionList();
                }
            }
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The search screen is expected to put the chosen RmPanelBrandInfo under INTENT_DATA;
            // toActivity then reads its name.
            RmPanelBrandInfo info = (RmPanelBrandInfo)data.getParcelableExtra("INTENT_DATA");
            toActivity(info);
        }
        // The superclass still receives every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    
    @Override
    public void onItemClick(View view, int groupPosition, int childPosition) {
        // A negative child position opens nothing.
        if (childPosition >= 0) {
            // The group and child indices address the sectioned brand list shown in
            // mPanelBrandListview.
            RmPanelBrandInfo info = mPanelBrandListview.getItem(groupPosition, childPosition);
            toActivity(info);
        }
    }
    
    /**
     * Both a tapped brand and a brand returned from the search screen end up here; the brand
     * object, its name, and the host's device and room go to the product list screen, which is
     * started without expecting a result.
     */
    private void toActivity(RmPanelBrandInfo info) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_OBJECT", info);
        intent.putExtra("INTENT_NAME", info.getName());
        intent.putExtra("INTENT_DEVICE", mActivity.getDeviceInfo());
        intent.putExtra("INTENT_ROOM", mActivity.getRoomInfo());
        intent.setClass(mActivity, ProductListByBrandActivity.class);
        startActivity(intent);
    }
}
