/*
 * Lists the user's shared brand code entries, which the hosting activity has already fetched. A
 * chosen entry, or the no-brand button, becomes an intent that opens AddRmSubModuleActivity.
 * onCreateView binds the views and copies the device, the list and a status value from whichever
 * of the two brand-list activities hosts it. It then shows one panel according to that status and
 * wires the click handlers. Tapping a row first checks whether the device can send the entry's
 * codes, then builds an RmTvCodeInfoResult from them; the no-brand path builds code-less function
 * lists from the bundled default_config.json asset instead.
 */
package cn.com.broadlink.econtrol.plus.fragment;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.SwitchWayChooseActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.ProductBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMAcTvBrandListActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * All state is copied once in initData; mCategoryId is only set under ProductBrandListActivity and
 * mModuleType only under RMAcTvBrandListActivity, and most branches below pick their path by which
 * of the two is set, with mModuleType left at zero under the product host.
 */
public class RmMeBrandFragment extends BaseFragment {
    private BaseActivity          mActivity;
    private BLDeviceInfo          mDeviceInfo;
    private ListView              mMeUserListView;
    /**
     * initView sorts this list in place, and both the adapter and toActivity use this same
     * reference, so row positions and list indexes always agree.
     */
    private List<UserBrandInfoResult.UserBrandInfo> mMeUserBrandData;
    private MeUserDataAdapter     mMeUserDataAdapter;
    /**
     * Compared with the host's BRAND_HAS_DATA, BRAND_NO_DATA and BRAND_DATA_EXCEPTION constants;
     * any other value leaves every panel as it was inflated.
     */
    private int                   mMeBrandDataStatus;
    private LinearLayout          mNoBrandLayout;
    private Button                mBtnNoBrand;
    private String                mCategoryId;
    private String                mModuleName;
    private String                mIConPath;
    private LinearLayout          mDataSucView;
    private RelativeLayout        mNoDataLayout;
    private TextView              mNoDataTip;
    private RelativeLayout        mRestartReqView;
    private Button                mFailRetry;
    private TextView              mFailTip;
    private int                   mModuleType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rm_me_brand_fragment, container, false);
        // findView must run first because every later step touches the bound views, and initData
        // must precede initView, which reads mDeviceInfo and mMeBrandDataStatus.
        findView(view);
        initData();
        initView();
        setListener();
        return view;
    }

    private void findView(View view) {
        mMeUserListView = (ListView) view.findViewById(R.id.model_data);
        mNoBrandLayout = (LinearLayout) view.findViewById(R.id.no_brand_layout);
        mBtnNoBrand = (Button) view.findViewById(R.id.btn_no_brand);
        mDataSucView = (LinearLayout) view.findViewById(R.id.data_suc_view);
        mNoDataLayout = (RelativeLayout) view.findViewById(R.id.no_data_layout);
        mNoDataTip = (TextView) view.findViewById(R.id.no_data_tip);
        mRestartReqView = (RelativeLayout) view.findViewById(R.id.restart_req_View);
        mFailRetry = (Button) view.findViewById(R.id.fail_retry);
    }

    private void initData() {
        // The RM host supplies module name, icon path and module type directly, while the product
        // host supplies only a category id from which the name and icon are looked up.
        if (getActivity() instanceof RMAcTvBrandListActivity) {
            mActivity = (RMAcTvBrandListActivity) getActivity();
            mDeviceInfo = ((RMAcTvBrandListActivity) getActivity()).getDeviceInfo();
            mMeUserBrandData = ((RMAcTvBrandListActivity) getActivity())
                    .getMeUserBrandData();
            mMeBrandDataStatus = ((RMAcTvBrandListActivity) getActivity()).mMeBrandDataStatus;
            mModuleName = ((RMAcTvBrandListActivity) getActivity()).getModuleName();
            mIConPath = ((RMAcTvBrandListActivity) getActivity()).getIconPath();
            mModuleType = ((RMAcTvBrandListActivity) getActivity()).getModuleType();
        } else if (getActivity() instanceof ProductBrandListActivity) {
            mActivity = (ProductBrandListActivity) getActivity();
            mDeviceInfo = ((ProductBrandListActivity) getActivity()).getDeviceInfo();
            mMeUserBrandData = ((ProductBrandListActivity) getActivity()).getMeUserBrandData();
            mMeBrandDataStatus = ((ProductBrandListActivity) getActivity()).mMeBrandDataStatus;
            mCategoryId = ((ProductBrandListActivity) getActivity()).getCategoryId();
            mModuleName = BLDevSrvConstans.getMoudleNameByCategoryID(mActivity, mCategoryId);
            mIConPath = BLDevSrvConstans.getIconPathByCategoryId(mCategoryId);
        }
    }

    public void initView() {
        // The no-brand button shows only when the device's stored profile lists an RM service; a
        // pid with no stored profile hides it.
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        if (profileInfo != null && BLDevSrvConstans.isRMCategory(profileInfo.getSrvs()) ) {
            mNoBrandLayout.setVisibility(View.VISIBLE);
        } else {
            mNoBrandLayout.setVisibility(View.GONE);
        }
        if (mMeBrandDataStatus == RMAcTvBrandListActivity.BRAND_HAS_DATA) {
            mDataSucView.setVisibility(View.VISIBLE);
            mRestartReqView.setVisibility(View.GONE);
            mMeUserListView.setVisibility(View.VISIBLE);
            mNoDataLayout.setVisibility(View.GONE);
            mMeUserDataAdapter = new MeUserDataAdapter(mMeUserBrandData, mActivity);
            mMeUserListView.setAdapter(mMeUserDataAdapter);
            // Newest first: the comparator compares date2 against date1, so an entry shared at
            // 12:00 sorts above one shared at 09:00 the same day. The adapter is attached before
            // sorting, which is why notifyDataSetChanged follows.
            Collections.sort(mMeUserBrandData, new Comparator<UserBrandInfoResult.UserBrandInfo>() {

                @Override
                public int compare(UserBrandInfoResult.UserBrandInfo o1, UserBrandInfoResult.UserBrandInfo o2) {
                    Date date1 = BLCommonUtils.stringToDate(o1.getSharetime());
                    Date date2 = BLCommonUtils.stringToDate(o2.getSharetime());
                    return date2.compareTo(date1);
                }
            });
            mMeUserDataAdapter.notifyDataSetChanged();
        }else if (mMeBrandDataStatus == RMAcTvBrandListActivity.BRAND_NO_DATA) {
            mDataSucView.setVisibility(View.VISIBLE);
            mRestartReqView.setVisibility(View.GONE);
            mMeUserListView.setVisibility(View.GONE);
            mNoDataLayout.setVisibility(View.VISIBLE);
        }else if (mMeBrandDataStatus == RMAcTvBrandListActivity.BRAND_DATA_EXCEPTION) {
            mDataSucView.setVisibility(View.GONE);
            mRestartReqView.setVisibility(View.VISIBLE);
        }
    }

    private void setListener() {
        mMeUserListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                toActivity(position);
            }
        });
        mBtnNoBrand.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // A non-null category id means the product host. Two particular category ids open
                // SwitchWayChooseActivity with the group name and switch icon; every other
                // category builds a custom panel from the asset config.
                if (mCategoryId != null) {
                    if (mCategoryId.equals("00000000000000000000000000000006") ||
                            mCategoryId.equals("00000000000000000000000000000034")) {
                        Intent data = new Intent();
                        data.putExtra("INTENT_DEVICE", mDeviceInfo);
                        data.putExtra("INTENT_NAME", getString(R.string.str_group_name));
                        data.putExtra("INTENT_ICON", BLApiUrls.Family.GET_SWITCH_ICON());
                        data.putExtra("INTENT_ID", mCategoryId);
                        data.setClass(mActivity, SwitchWayChooseActivity.class);
                        startActivity(data);
                    } else {
                        createCustomAcModule(mDeviceInfo, mModuleName, mIConPath, BLModuleType.RM_CUSTONM_PANEL_TYPE);
                    }
                } else {
                    // RM host: an AC module is sent as a custom AC module, a custom module type
                    // gets a code-less function list chosen by the pid derived from its type, and
                    // any other type is passed on unchanged.
                    Intent data = new Intent();
                    data.putExtra("INTENT_DEVICE", mDeviceInfo);
                    data.putExtra("INTENT_NAME", mModuleName);
                    data.putExtra("INTENT_ICON", mIConPath);
                    if (mModuleType == BLModuleType.RM_AC) {
                        data.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTOM_AC);
                    } else if (BLModuleType.isCustomModuleType(mModuleType)) {
                        String pid = BLCommonUtils.rmModuleType2Pid(mModuleType);
                        List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> listBeanList = getFunctionList(pid);
                        // A pid not found in the asset config yields null; swapping in an empty
                        // list lets the loop run zero times and sends a panel with no functions.
                        if (listBeanList == null) {
                            listBeanList = new ArrayList<>();
                        }
                        RmTvCodeInfoResult codeInfoResult = new RmTvCodeInfoResult();
                        List<RmTvCodeInfo> codeInfos = new ArrayList<>();
                        for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean functionListBean : listBeanList) {
                            RmTvCodeInfo codeInfo = new RmTvCodeInfo();
                            codeInfo.setFunction(functionListBean.getFunction());
                            codeInfo.setName(functionListBean.getName());
                            codeInfos.add(codeInfo);
                        }
                        codeInfoResult.setFunctionList(codeInfos);
                        ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
                        moduleRelationInfo.setPid(pid);
                        // INTENT_EXTEND carries only the pid serialized as JSON, the same shape
                        // createCustomAcModule sends.
                        data.putExtra("INTENT_EXTEND", JSON.toJSONString(moduleRelationInfo));
                        data.putExtra("INTENT_OBJECT", codeInfoResult);
                        data.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTONM_PANEL_TYPE);
                    } else {
                        data.putExtra("INTENT_TYPE", mModuleType);
                    }
                    data.setClass(mActivity, AddRmSubModuleActivity.class);
                    startActivity(data);
                }
            }
        });
        mFailRetry.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Retry only forwards to the host's queryCloudBrandData(true); this fragment
                // re-reads nothing itself, since initData and initView run only from onCreateView.
                if (mActivity instanceof RMAcTvBrandListActivity) {
                    ((RMAcTvBrandListActivity) mActivity).queryCloudBrandData(true);
                } else if (mActivity instanceof ProductBrandListActivity) {
                    ((ProductBrandListActivity) mActivity).queryCloudBrandData(true);
                }
            }
        });
    }

    private void toActivity(int position) {
        // The position indexes the sorted list, which is the order the adapter displays.
        UserBrandInfoResult.UserBrandInfo brandInfo = mMeUserBrandData.get(position);
        // An entry the device cannot send produces an alert and no navigation.
        if (isNeedShowRftip(brandInfo)) {
            BLAlert.showDilog(mActivity, null, getString(R.string.str_not_support_rf_tip), getString(R.string.str_common_sure), null, null);
        } else {
            // The entry's own extend JSON is kept and tagged with its irid and an irsource of
            // MyShared; when parsing yields null an empty object is used instead.
            JSONObject jsonObject = JSON.parseObject(brandInfo.getExtend());
            if (jsonObject == null) {
                jsonObject = new JSONObject();
            }
            jsonObject.put("irid", brandInfo.getIrid());
            jsonObject.put("irsource", "MyShared");

            RmTvCodeInfoResult codeResult = getCodeResult(brandInfo);
            Intent data = new Intent();
            data.putExtra("INTENT_OBJECT", codeResult);
            data.putExtra("INTENT_DEVICE", mDeviceInfo);
            data.putExtra("INTENT_EXTEND", jsonObject.toString());
            data.putExtra("INTENT_NAME", brandInfo.getModuleName());
            data.putExtra("INTENT_ICON", mIConPath);
            // Product-host entries and custom module types always open as custom panels. For an AC
            // host the type is derived from the shared entry's own type through rmPid2ModuleType,
            // not from mModuleType; other types pass through unchanged.
            if (mCategoryId != null || BLModuleType.isCustomModuleType(mModuleType)) {
                data.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTONM_PANEL_TYPE);
            } else {
                if (mModuleType == BLModuleType.RM_AC) {
                    data.putExtra("INTENT_TYPE", BLCommonUtils.rmPid2ModuleType(brandInfo.getType()));
                } else {
                    data.putExtra("INTENT_TYPE", mModuleType);
                }
            }
            data.setClass(mActivity, AddRmSubModuleActivity.class);
            startActivity(data);
        }
    }

    /**
     * True only when the entry holds an RF code and the device's profile string lacks rfscan; when
     * no profile string exists for the pid, the tip is skipped.
     */
    private boolean isNeedShowRftip(UserBrandInfoResult.UserBrandInfo brandInfo) {
        String profileStr = BLProfileTools.queryProfileStrByPid(mDeviceInfo.getPid());
        if (isRfCode(brandInfo) && profileStr != null && !profileStr.contains("rfscan")) {
            return true;
        }
        return false;
    }

    /**
     * Checks the first code of each function that has one and reads its first two hex characters
     * as a number. A code starting 0x26 gives 38, inside 30 to 60, so scanning continues; one
     * starting 0xB2 gives 178, outside, so the method returns true at once. Functions with a null
     * or empty code list are skipped, and an entry with none returns false.
     */
    private boolean isRfCode(UserBrandInfoResult.UserBrandInfo brandInfo) {
        List<UserBrandInfoResult.UserBrandCodeData> data = brandInfo.getData();
        for (UserBrandInfoResult.UserBrandCodeData codeData : data) {
            if (codeData.getCodeList() != null && codeData.getCodeList().size() > 0) {
                byte[] code = codeData.getCodeList().get(0).getCode();
                String codeStr = BLCommonUtils.bytesToHexString(code).substring(0, 2);
                int codeInt = Integer.parseInt(codeStr, 16);//十六进制转换为十进制
                if ((codeInt >= 30 && codeInt <= 60)) {

                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Three paths: under the product host the pid in the entry's extend picks a function list from
     * the asset config and each function gets its matching shared code; for custom module types
     * the pid comes from mModuleType; otherwise the shared functions are copied with all their
     * fields. Brand, irid and model are set on every path.
     */
    private RmTvCodeInfoResult getCodeResult(UserBrandInfoResult.UserBrandInfo brandInfo) {
        RmTvCodeInfoResult codeInfoResult = new RmTvCodeInfoResult();
        List<UserBrandInfoResult.UserBrandCodeData> data = brandInfo.getData();
        List<RmTvCodeInfo> codeInfos = new ArrayList<>();
        if (!TextUtils.isEmpty(mCategoryId)) {
            JSONObject jsonObject = JSON.parseObject(brandInfo.getExtend());
            // An entry whose extend parses to null ends with an empty function list.
            if (jsonObject != null) {
                List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> listBeanList = getFunctionList(jsonObject.getString("pid"));
                if (listBeanList == null) {
                    listBeanList = new ArrayList<>();
                }
                for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean functionListBean : listBeanList) {
                    RmTvCodeInfo codeInfo = new RmTvCodeInfo();
                    codeInfo.setFunction(functionListBean.getFunction());
                    codeInfo.setName(functionListBean.getName());
                    // getCode returns null when no shared function has this name, so the panel
                    // still lists the button, only without a code.
                    byte[] code = getCode(functionListBean.getFunction(),data);
                    codeInfo.setCode(code);
                    codeInfos.add(codeInfo);
                }
            }
        } else if (BLModuleType.isCustomModuleType(mModuleType)) {
            List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> listBeanList = getFunctionList(BLCommonUtils.rmModuleType2Pid(mModuleType));
            if (listBeanList == null) {
                listBeanList = new ArrayList<>();
            }
            for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean functionListBean : listBeanList) {
                RmTvCodeInfo codeInfo = new RmTvCodeInfo();
                codeInfo.setFunction(functionListBean.getFunction());
                codeInfo.setName(functionListBean.getName());
                byte[] code = getCode(functionListBean.getFunction(),data);
                codeInfo.setCode(code);
                codeInfos.add(codeInfo);
            }
        } else {
            for (UserBrandInfoResult.UserBrandCodeData codeData : data) {
                RmTvCodeInfo codeInfo = new RmTvCodeInfo();
                codeInfo.setFunction(codeData.getFunction());
                codeInfo.setName(codeData.getName());
                codeInfo.setType(codeData.getType());
                codeInfo.setBackgroud(codeData.getBackground());
                codeInfo.setExtend(codeData.getExtend());
                codeInfo.setChannelId(codeData.getChannelId());
                // Only functions carrying at least one code are kept, and only the first code is
                // used; three shared functions of which one has an empty list give two entries.
                if (codeData.getCodeList() != null && codeData.getCodeList().size() > 0) {
                    byte[] code = codeData.getCodeList().get(0).getCode();
                    codeInfo.setCode(code);
                    codeInfos.add(codeInfo);
                }
            }
        }
        codeInfoResult.setFunctionList(codeInfos);
        codeInfoResult.setBrand(brandInfo.getBrand());
        codeInfoResult.setIrId(brandInfo.getIrid());
        codeInfoResult.setModel(brandInfo.getModel());
        return codeInfoResult;
    }

    /**
     * Scans in order and returns the first code of the first function whose name matches exactly.
     * A match with no codes does not end the scan, so a later duplicate that has codes can still
     * supply one; with no match the result is null.
     */
    private byte[] getCode(String function,List<UserBrandInfoResult.UserBrandCodeData> data) {
        for (UserBrandInfoResult.UserBrandCodeData codeData : data) {
            if (function.equals(codeData.getFunction())) {
                if (codeData.getCodeList() != null && codeData.getCodeList().size() > 0) {
                    return codeData.getCodeList().get(0).getCode();
                }
            }
        }
        return null;
    }

    /**
     * Called only for product categories that are not sent to the switch chooser. The functions
     * come from the asset entry matching mCategoryId and carry no codes, and the pid for
     * INTENT_EXTEND is looked up by the same category in a second read of the asset.
     */
    private void createCustomAcModule(BLDeviceInfo deviceInfo, String name, String logoUrl, int moduleType) {
        Intent data = new Intent();
        List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> listBeanList = getFunctionList();
        RmTvCodeInfoResult codeInfoResult = new RmTvCodeInfoResult();
        List<RmTvCodeInfo> codeInfos = new ArrayList<>();
        for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean functionListBean : listBeanList) {
            RmTvCodeInfo codeInfo = new RmTvCodeInfo();
            codeInfo.setFunction(functionListBean.getFunction());
            codeInfo.setName(functionListBean.getName());
            codeInfos.add(codeInfo);
        }
        ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
        moduleRelationInfo.setPid(getPidFromAsset());
        codeInfoResult.setFunctionList(codeInfos);
        data.putExtra("INTENT_OBJECT", codeInfoResult);
        data.putExtra("INTENT_DEVICE", deviceInfo);
        data.putExtra("INTENT_NAME", name);
        data.putExtra("INTENT_ICON", logoUrl);
        data.putExtra("INTENT_TYPE", moduleType);
        data.putExtra("INTENT_EXTEND", JSON.toJSONString(moduleRelationInfo));
        data.setClass(mActivity, AddRmSubModuleActivity.class);
        startActivity(data);
    }

    /**
     * Matches by category id rather than pid and returns the first matching product's function
     * list, or null when the asset is empty or no product matches.
     */
    private List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> getFunctionList() {
        List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> listBeanList = null;
        String defaultConfig = BLFileUtils.readAssetsFile(mActivity, "default_config.json");
        if (!TextUtils.isEmpty(defaultConfig)) {
            CustomDefaultConfigInfo defaultConfigInfo = JSON.parseObject(defaultConfig, CustomDefaultConfigInfo.class);
            List<CustomDefaultConfigInfo.ProductsBean> configInfoList = defaultConfigInfo.getProducts();
            for (CustomDefaultConfigInfo.ProductsBean productsBean : configInfoList) {
                if (productsBean.getCategoryid().equals(mCategoryId)) {
                    listBeanList = productsBean.getFunctionList();
                    break;
                }
            }
        }
        return listBeanList;
    }

    /**
     * Same category-keyed asset lookup as getFunctionList(), returning the matching product's pid
     * or null.
     */
    private String getPidFromAsset() {
        String pid = null;
        String defaultConfig = BLFileUtils.readAssetsFile(mActivity, "default_config.json");
        if (!TextUtils.isEmpty(defaultConfig)) {
            CustomDefaultConfigInfo defaultConfigInfo = JSON.parseObject(defaultConfig, CustomDefaultConfigInfo.class);
            List<CustomDefaultConfigInfo.ProductsBean> configInfoList = defaultConfigInfo.getProducts();
            for (CustomDefaultConfigInfo.ProductsBean productsBean : configInfoList) {
                if (productsBean.getCategoryid().equals(mCategoryId)) {
                    pid = productsBean.getPid();
                    break;
                }
            }
        }
        return pid;
    }

    /**
     * Pid-keyed variant. Each call reads and parses the whole asset file again, so every row tap
     * on a custom path parses it anew.
     */
    private List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> getFunctionList(String pid) {
        List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> listBeanList = null;
        String defaultConfig = BLFileUtils.readAssetsFile(mActivity, "default_config.json");
        if (!TextUtils.isEmpty(defaultConfig)) {
            CustomDefaultConfigInfo defaultConfigInfo = JSON.parseObject(defaultConfig, CustomDefaultConfigInfo.class);
            List<CustomDefaultConfigInfo.ProductsBean> configInfoList = defaultConfigInfo.getProducts();
            for (CustomDefaultConfigInfo.ProductsBean productsBean : configInfoList) {
                if (productsBean.getPid().equals(pid)) {
                    listBeanList = productsBean.getFunctionList();
                    break;
                }
            }
        }
        return listBeanList;
    }

    /**
     * Holds the fragment's own list reference, so the in-place sort in initView shows up here once
     * notifyDataSetChanged is called.
     */
    private class MeUserDataAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private List<UserBrandInfoResult.UserBrandInfo> meUserBrandData;

        public MeUserDataAdapter(List<UserBrandInfoResult.UserBrandInfo> meUserBrandData, Context context) {
            this.meUserBrandData = meUserBrandData;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return meUserBrandData.size();
        }

        @Override
        public UserBrandInfoResult.UserBrandInfo getItem(int position) {
            return meUserBrandData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; row clicks are resolved by position.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated once and its views are cached in a ViewHolder stored as the tag;
            // recycled rows reuse the holder and only rebind text.
            if (view == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.me_brand_model_item_layout, null);
                holder.meBrandView = (TextView) view.findViewById(R.id.me_brand_view);
                holder.meFamilyView = (TextView) view.findViewById(R.id.me_family_view);
                holder.roomModuleName = (TextView) view.findViewById(R.id.room_module_name);
                holder.meModelView = (TextView) view.findViewById(R.id.me_model_view);
                holder.backTime = (TextView) view.findViewById(R.id.back_time);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            UserBrandInfoResult.UserBrandInfo meBrandData = getItem(position);
            holder.meBrandView.setText(meBrandData.getBrand());
            holder.meFamilyView.setText(meBrandData.getFamilyName());
            // Room and module names are joined with no separator between them.
            String roomAndModule = meBrandData.getRoomName() + meBrandData.getModuleName();
            holder.roomModuleName.setText(roomAndModule);
            holder.meModelView.setText(meBrandData.getModel());
            String backupTime = meBrandData.getSharetime();
            // Share times from the cloud are in UTC+8
            String showTime = BLDateUtils.getTimeByTimeZone( backupTime, 8, "yyyy-MM-dd HH:mm:ss");
            // The converted time fills the placeholder in the str_back_up_time string resource.
            holder.backTime.setText(String.format(getString(R.string.str_back_up_time), showTime));
            return view;
        }

        class ViewHolder {
            private TextView meBrandView;
            private TextView meFamilyView;
            private TextView roomModuleName;
            private TextView meModelView;
            private TextView backTime;
        }
    }
}
