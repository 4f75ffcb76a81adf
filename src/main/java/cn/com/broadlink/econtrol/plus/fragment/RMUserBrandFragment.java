/*
 * Lets the user pick a remote brand model for a device, or add a module with no brand.
 * onCreateView binds the views and copies device, room, name, icon, and module type or category id
 * from the host activity. It shows the no-brand button only when the device profile's services
 * mark an RM category, then wires the click handlers. The read-only input opens model choice. The
 * no-brand button routes by category id and module type to switch-way choice or to adding a
 * sub-module, building function lists from the bundled default_config.json asset when needed.
 */
package cn.com.broadlink.econtrol.plus.fragment;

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

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.SwitchWayChooseActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ProductBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMAcTvBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmBrandModelChooseActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户规格品牌 fragment
 */
public class RMUserBrandFragment extends BaseFragment {

    private EditText      mEditText;        // 输入框
    private ImageView     mClearButton;     // 清除按钮
    private LinearLayout  mNoBrandLayout;   // 无规格layout
    private Button        mBtnNoBrand;      // 无规格按钮
    /**
     * Assigned only in initData, from whichever of the two supported host activities is attached;
     * used as context for intents and asset reads.
     */
    private BaseActivity  mActivity;        // activity
    private BLDeviceInfo  mDeviceInfo;      // 设备信息
    private String        mModuleName;      // 模块名字
    private String        mIConPath;        // 模块ICON
    /**
     * Set only when the host is RMAcTvBrandListActivity; under ProductBrandListActivity it keeps
     * the int default 0.
     */
    private int           mModuleType;      // 模块类型
    private BLRoomInfo    mRoomInfo;        // 房间信息
    /**
     * Set only when the host is ProductBrandListActivity; otherwise it stays null, and that null
     * picks the RM branch in the no-brand handler.
     */
    private String        mCategoryId;      // categoryid

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rm_user_brand_fragment, container, false);

        findView(rootView);

        // Must run before initView, which reads mDeviceInfo's pid to decide whether the no-brand
        // layout is shown.
        initData();

        initView();

        // Runs after findView so that every view it attaches a listener to is already bound.
        setListener();

        return rootView;
    }

    private void findView(View rootView) {
        mEditText = (EditText) rootView.findViewById(R.id.et_put_identify);
        mClearButton = (ImageView) rootView.findViewById(R.id.iv_clear);

        mNoBrandLayout = (LinearLayout) rootView.findViewById(R.id.no_brand_layout);
        mBtnNoBrand = (Button) rootView.findViewById(R.id.btn_no_brand);
    }

    private void initView() {
        /*
         * 如果该设备属于RM品类，则展示无规格按钮
         */
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        // A pid with no known profile is treated like a non-RM device, so the no-brand option is
        // hidden.
        if (profileInfo != null) {
            boolean isRm = BLDevSrvConstans.isRMCategory(profileInfo.getSrvs());
            if (isRm) {
                mNoBrandLayout.setVisibility(View.VISIBLE);
            } else {
                mNoBrandLayout.setVisibility(View.GONE);
            }
        } else {
            mNoBrandLayout.setVisibility(View.GONE);
        }
    }

    private void initData() {
        /*
         * 设置data
         */
        if(getActivity() instanceof RMAcTvBrandListActivity){
            mActivity = (RMAcTvBrandListActivity)getActivity();
            RMAcTvBrandListActivity acTvBrandListActivity = (RMAcTvBrandListActivity) getActivity();
            mDeviceInfo = acTvBrandListActivity.getDeviceInfo();
            mModuleName = acTvBrandListActivity.getModuleName();
            mIConPath = acTvBrandListActivity.getIconPath();
            mModuleType = acTvBrandListActivity.getModuleType();
            mRoomInfo = acTvBrandListActivity.getRoomInfo();
        } else if(getActivity() instanceof ProductBrandListActivity){
            mActivity = (ProductBrandListActivity)getActivity();
            // This host supplies a category id but no name, icon or module type, so name and icon
            // are derived from the category id below.
            ProductBrandListActivity productBrandListActivity = (ProductBrandListActivity)getActivity();
            mDeviceInfo = productBrandListActivity.getDeviceInfo();
            mCategoryId = productBrandListActivity.getCategoryId();
            mRoomInfo = productBrandListActivity.getRoomInfo();
            mModuleName = BLDevSrvConstans.getMoudleNameByCategoryID(mActivity,mCategoryId);
            mIConPath = BLDevSrvConstans.getIconPathByCategoryId(mCategoryId);
        }
    }

    private void setListener() {
        /*
         * 设置输入框无焦点
         */
        mEditText.setFocusable(false);

        /*
         * 输入框点击事件，跳转至型号选择
         */
        mEditText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // All context is forwarded, including whichever of category id (null) or module
                // type (0) the current host did not set.
                Intent intent = new Intent();
                intent.putExtra("INTENT_NAME", mModuleName);
                intent.putExtra("INTENT_ICON", mIConPath);
                intent.putExtra("INTENT_TYPE", mModuleType);
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_ID", mCategoryId);
                intent.setClass(mActivity, RmBrandModelChooseActivity.class);
                mActivity.startActivity(intent);
            }
        });

        /*
         * 清空按钮，点击清空文本
         */
        mClearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Clears only the shown text; no stored field depends on it.
                mEditText.setText(null);
            }
        });

        /*
         * 无规格按钮，点击跳转至对应模块下
         */
        mBtnNoBrand.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // A non-null category id means the host was ProductBrandListActivity.
                if (mCategoryId != null) {
                    // These two fixed category ids go to switch-way choice, with the string
                    // resource name and the switch icon from BLApiUrls instead of the module's
                    // own.
                    if (mCategoryId.equals("00000000000000000000000000000006") || mCategoryId.equals("00000000000000000000000000000034")) {
                        Intent intent = new Intent();

                        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        intent.putExtra("INTENT_NAME", getString(R.string.str_group_name));
                        intent.putExtra("INTENT_ICON", BLApiUrls.Family.GET_SWITCH_ICON());
                        intent.putExtra("INTENT_ID", mCategoryId);
                        intent.setClass(mActivity, SwitchWayChooseActivity.class);

                        startActivity(intent);
                    } else {
                        // Any other category becomes a custom panel whose functions and pid are
                        // looked up by mCategoryId in the config asset.
                        createCustomAcModule(mDeviceInfo, mModuleName, mIConPath, BLModuleType.RM_CUSTONM_PANEL_TYPE);
                    }
                } else {
                    // Null category id: the RM AC/TV host path, where mModuleType chooses the
                    // target type.
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    intent.putExtra("INTENT_NAME", mModuleName);
                    intent.putExtra("INTENT_ICON", mIConPath);
                    // A plain RM air conditioner is opened as the custom AC type rather than as
                    // RM_AC.
                    if (mModuleType == BLModuleType.RM_AC) {
                        intent.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTOM_AC);
                    } else if (BLModuleType.isCustomModuleType(mModuleType)) {
                        // A custom module type is mapped to a pid, and that pid, not a category,
                        // selects the config entry; a missing entry becomes an empty list, so the
                        // loop adds nothing.
                        String pid = BLCommonUtils.rmModuleType2Pid(mModuleType);
                        List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> functionList = getFunctionList(pid);
                        if (functionList == null) {
                            functionList = new ArrayList<>();
                        }
                        RmTvCodeInfoResult rmTvCodeInfoResult = new RmTvCodeInfoResult();
                        List<RmTvCodeInfo> rmTvCodeInfoList = new ArrayList<>();
                        // Copies only function and name from each config entry into the
                        // RmTvCodeInfo list passed on as INTENT_OBJECT.
                        for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean functionListBean : functionList) {
                            RmTvCodeInfo rmTvCodeInfo = new RmTvCodeInfo();
                            rmTvCodeInfo.setFunction(functionListBean.getFunction());
                            rmTvCodeInfo.setName(functionListBean.getName());
                            rmTvCodeInfoList.add(rmTvCodeInfo);
                        }
                        rmTvCodeInfoResult.setFunctionList(rmTvCodeInfoList);
                        ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
                        moduleRelationInfo.setPid(pid);
                        // The pid travels as a JSON string of ModuleRelationInfo, with only pid
                        // set.
                        intent.putExtra("INTENT_EXTEND", JSON.toJSONString(moduleRelationInfo));
                        intent.putExtra("INTENT_OBJECT", rmTvCodeInfoResult);
                        intent.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTONM_PANEL_TYPE);
                    } else {
                        // Any other module type is passed through unchanged with no function list.
                        intent.putExtra("INTENT_TYPE", mModuleType);
                    }
                    intent.setClass(mActivity, AddRmSubModuleActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 创建自定义空调模块
     *
     * @param deviceInfo 设备信息
     * @param moduleName 模块名字
     * @param iconPath   模块ICON
     * @param moduleType 模块类型
     */
    private void createCustomAcModule(BLDeviceInfo deviceInfo, String moduleName, String iconPath, int moduleType) {

        Intent intent = new Intent();

        // Looked up by mCategoryId, so this method relies on mCategoryId having been set by the
        // product host.
        List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> functionList = getFunctionList();

        RmTvCodeInfoResult result = new RmTvCodeInfoResult();

        List<RmTvCodeInfo> rmTvCodeInfoList = new ArrayList<>();
        for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean functionListBean : functionList) {
            RmTvCodeInfo rmTvCodeInfo = new RmTvCodeInfo();
            rmTvCodeInfo.setFunction(functionListBean.getFunction());
            rmTvCodeInfo.setName(functionListBean.getName());
            rmTvCodeInfoList.add(rmTvCodeInfo);
        }
        ModuleRelationInfo info = new ModuleRelationInfo();
        // The pid comes from a second, separate parse of the same asset, matched on the same
        // category id as the function list.
        info.setPid(getPidFromAsset());
        result.setFunctionList(rmTvCodeInfoList);
        intent.putExtra("INTENT_OBJECT", result);
        intent.putExtra("INTENT_DEVICE", deviceInfo);
        intent.putExtra("INTENT_NAME", moduleName);
        intent.putExtra("INTENT_ICON", iconPath);
        intent.putExtra("INTENT_TYPE", moduleType);
        intent.putExtra("INTENT_EXTEND", JSON.toJSONString(info));

        // Both custom-panel paths end at AddRmSubModuleActivity, carrying the same INTENT_OBJECT,
        // INTENT_TYPE and INTENT_EXTEND extras as the pid branch above.
        intent.setClass(mActivity, AddRmSubModuleActivity.class);
        startActivity(intent);
    }

    /**
     * 获取当前品类下的功能配置集合
     */
    private List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> getFunctionList() {
        List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> functionList = null;
        // The asset is read and parsed again on every call; an empty read skips parsing and
        // returns null.
        String fileJson = BLFileUtils.readAssetsFile(mActivity, "default_config.json");
        if (!TextUtils.isEmpty(fileJson)) {
            CustomDefaultConfigInfo resCustomDefaultConfigInfo = JSON.parseObject(fileJson, CustomDefaultConfigInfo.class);
            List<CustomDefaultConfigInfo.ProductsBean> products = resCustomDefaultConfigInfo.getProducts();
            for (CustomDefaultConfigInfo.ProductsBean info : products) {
                // The first product whose category id equals mCategoryId wins, and later
                // duplicates are ignored; no match leaves the result null.
                if (info.getCategoryid().equals(mCategoryId)) {
                    functionList = info.getFunctionList();
                    break;
                }
            }
        }
        return functionList;
    }

    /**
     * 获取指定pid下的功能配置集合
     */
    private List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> getFunctionList(String pid) {
        List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> functionList = null;
        String fileJson = BLFileUtils.readAssetsFile(mActivity, "default_config.json");
        if (!TextUtils.isEmpty(fileJson)) {
            CustomDefaultConfigInfo resCustomDefaultConfigInfo = JSON.parseObject(fileJson, CustomDefaultConfigInfo.class);
            List<CustomDefaultConfigInfo.ProductsBean> products = resCustomDefaultConfigInfo.getProducts();
            for (CustomDefaultConfigInfo.ProductsBean info : products) {
                // Same scan as the category version, but matched on pid; the first matching
                // product wins.
                if (info.getPid().equals(pid)) {
                    functionList = info.getFunctionList();
                    break;
                }
            }
        }
        return functionList;
    }

    /**
     * 获取当前品类对应的pid
     */
    private String getPidFromAsset() {
        // Stays null when the asset is empty or no product matches the current category id.
        String pid = null;
        String fileJson = BLFileUtils.readAssetsFile(mActivity, "default_config.json");
        if (!TextUtils.isEmpty(fileJson)) {
            CustomDefaultConfigInfo resCustomDefaultConfigInfo = JSON.parseObject(fileJson, CustomDefaultConfigInfo.class);
            List<CustomDefaultConfigInfo.ProductsBean> products = resCustomDefaultConfigInfo.getProducts();
            for (CustomDefaultConfigInfo.ProductsBean info : products) {
                if (info.getCategoryid().equals(mCategoryId)) {
                    pid = info.getPid();
                    break;
                }
            }
        }
        return pid;
    }
}
