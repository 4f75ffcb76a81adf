/*
 * Lets the user pick a one-, two- or three-way switch, then opens AddRmSubModuleActivity with the
 * matching preset function list. initData parses default_config.json from assets into
 * mDefaultConfigs. Each option's view tag then selects the first product whose category id equals
 * the one passed in and whose function list has the size tied to that tag. onClick copies each
 * entry's function and name into an RmTvCodeInfoResult and wraps the same product's pid in a small
 * JSON string. It forwards these with the device, name and icon from the incoming intent. A
 * missing config or no matching product makes the click do nothing.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchWayChooseActivity extends TitleActivity implements View.OnClickListener {
    /**
     * Stays null when the asset text is empty, and then every choice is ignored.
     */
    private CustomDefaultConfigInfo mDefaultConfigs;
    private BLDeviceInfo mDeviceInfo;
    private TextView mOneWay;
    private TextView mTwoWay;
    private TextView mThreeWay;
    private String mDefalutName;
    /**
     * Category id used to filter the products in the config.
     */
    private String mCategoryId;
    private String mIconPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.switch_way_choose_layout);
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mIconPath = getIntent().getStringExtra("INTENT_ICON");
        mDefalutName = getIntent().getStringExtra("INTENT_NAME");
        mCategoryId = getIntent().getStringExtra("INTENT_ID");
        findView();
        initView();
        // initData runs before setListener, so the config is loaded before any click can read it.
        initData();
        setListener();
    }

    private void findView() {
        mOneWay = (TextView) findViewById(R.id.one_way);
        mTwoWay = (TextView) findViewById(R.id.two_way);
        mThreeWay = (TextView) findViewById(R.id.three_way);
    }

    private void initData() {
        String defaultConfigJson = BLFileUtils.readAssetsFile(this, "default_config.json");
        if (!TextUtils.isEmpty(defaultConfigJson)) {
            mDefaultConfigs = JSON.parseObject(defaultConfigJson, CustomDefaultConfigInfo.class);
        }
    }

    private void initView() {
        setBackWhiteVisible();
        setTitle(getString(R.string.str_switch_choose_tip));
    }

    // The view tag "1"/"2"/"3" selects the product whose function list has 2/6/8 entries
    private List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> getFunctionList(String tag) {
        // Returns null for a missing config, an empty product list or no match, and onClick treats
        // null as no action.
        if (mDefaultConfigs == null) {
            return null;
        }
        List<CustomDefaultConfigInfo.ProductsBean> productsBeans = mDefaultConfigs.getProducts();
        if (productsBeans == null || productsBeans.size() <= 0) {
            return null;
        }
        for (CustomDefaultConfigInfo.ProductsBean productsBean : productsBeans) {
            // getCategoryid is called on each product before the tag is tested, so every product
            // in the config needs a category id.
            if (productsBean.getCategoryid().equals(mCategoryId)) {
                if ("1".equals(tag) && productsBean.getFunctionList().size() == 2) {
                    return productsBean.getFunctionList();
                } else if ("2".equals(tag) && productsBean.getFunctionList().size() == 6) {
                    return productsBean.getFunctionList();
                } else if ("3".equals(tag) && productsBean.getFunctionList().size() == 8) {
                    return productsBean.getFunctionList();
                }
            }
        }
        return null;
    }

    /**
     * Repeats the search in getFunctionList but returns the pid, so both pick the same product for
     * a tag; an empty string means no match.
     */
    private String getPid(String tag) {
        if (mDefaultConfigs == null) {
            return "";
        }
        List<CustomDefaultConfigInfo.ProductsBean> productsBeans = mDefaultConfigs.getProducts();
        if (productsBeans == null || productsBeans.size() <= 0) {
            return "";
        }
        for (CustomDefaultConfigInfo.ProductsBean productsBean : productsBeans) {
            if (productsBean.getCategoryid().equals(mCategoryId)) {
                if ("1".equals(tag) && productsBean.getFunctionList().size() == 2) {
                    return productsBean.getPid();
                } else if ("2".equals(tag) && productsBean.getFunctionList().size() == 6) {
                    return productsBean.getPid();
                } else if ("3".equals(tag) && productsBean.getFunctionList().size() == 8) {
                    return productsBean.getPid();
                }
            }
        }
        return "";
    }

    private void setListener() {
        mOneWay.setOnClickListener(this);
        mTwoWay.setOnClickListener(this);
        mThreeWay.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The tag must be the string "1", "2" or "3"; any other value finds no function list.
        String tag = (String) v.getTag();
        List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> functionList = getFunctionList(tag);
        if (functionList == null) {
            return;
        }
        // Found by the same search as functionList, so the pid belongs to the product whose
        // functions are sent.
        String pid = getPid(tag);
        RmTvCodeInfoResult codeInfoResult = new RmTvCodeInfoResult();
        List<RmTvCodeInfo> rmTvCodeInfos = new ArrayList<>();
        for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean functionListBean : functionList) {
            RmTvCodeInfo tvCodeInfo = new RmTvCodeInfo();
            tvCodeInfo.setFunction(functionListBean.getFunction());
            tvCodeInfo.setName(functionListBean.getName());
            rmTvCodeInfos.add(tvCodeInfo);
        }
        codeInfoResult.setFunctionList(rmTvCodeInfos);
        JSONObject jsonObject = new JSONObject();
        try {
            // Example: pid "abc" gives the extra {"pid":"abc"}; a JSONException is only printed,
            // and the extra is then {}.
            jsonObject.put("pid", pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, AddRmSubModuleActivity.class);
        intent.putExtra("INTENT_OBJECT", codeInfoResult);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_NAME", mDefalutName);
        intent.putExtra("INTENT_ICON", mIconPath);
        intent.putExtra("INTENT_EXTEND", jsonObject.toString());
        intent.putExtra("INTENT_TYPE", 27);
        startActivity(intent);
    }
}
