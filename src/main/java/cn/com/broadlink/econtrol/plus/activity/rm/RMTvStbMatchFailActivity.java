/*
 * Shown when matching a TV or set-top-box code has failed, this screen offers two ways out. Back
 * and the cancel title button both open the same give-up dialog, which returns to the brand list.
 * The add button opens AddRmSubModuleActivity and forwards the device, name and icon received in
 * the incoming intent. For custom module types, the pid derived from the type selects a product in
 * the bundled default_config.json asset. That product's functions become a code-less
 * RmTvCodeInfoResult, and the screen is opened as a custom panel. Other types are passed on
 * unchanged.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class RMTvStbMatchFailActivity extends TitleActivity {

    private Button mBtnAdd;
    /**
     * Read once in initData and forwarded unchanged to the add-module screen.
     */
    private BLDeviceInfo mDeviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tv_stb_match_fail_layout);
        setTitle(R.string.str_rm_button_match_fail_title);
        // initData runs before the listeners are set, so mDeviceInfo is filled before any click
        // can forward it.
        initData();
        findView();
        setListener();
    }

    /**
     * The activity is never finished directly by back; the user has to confirm through the dialog.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    private void showExitDialog() {
        BLAlert.showDilog(this, null, getString(R.string.str_rm_code_match_give_up_hint), getString(R.string.str_common_yes), getString(R.string.str_common_no),
                new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        // "Yes" goes back to the open brand list (single task), which closes the
                        // screens above it.
                        super.onPositiveClick();
                        Intent intent = new Intent(RMTvStbMatchFailActivity.this, RMAcTvBrandListActivity.class);
                        startActivity(intent);
                    }
                });
    }

    private void initData() {
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
    }

    private void findView() {
        mBtnAdd = (Button) findViewById(R.id.btn_add);
    }

    private void setListener() {
        // The left title button reuses the same give-up dialog, so both exits behave alike.
        setLeftButtonOnClickListener(R.string.str_common_cancel, Color.parseColor("#FFFFFF"), 0, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showExitDialog();
            }
        });
        mBtnAdd.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                createEmptyModule();
            }
        });
    }

    private void createEmptyModule() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        // Name and icon are copied straight from the incoming intent; if they are absent, null is
        // forwarded.
        intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
        intent.putExtra("INTENT_ICON", getIntent().getStringExtra("INTENT_ICON"));
        // A missing type defaults to 0 and is then tested like any other value.
        int type = getIntent().getIntExtra("INTENT_TYPE", 0);
        if(BLModuleType.isCustomModuleType(type)){
            // The same pid drives the function lookup and is stored in the ModuleRelationInfo
            // extra.
            String pid= BLCommonUtils.rmModuleType2Pid(type);
            List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> functionList = getFunctionList(pid);
            // The lookup gives null if the asset is empty or no product has this pid; an empty
            // list then yields a panel with no functions instead of a crash.
            if (functionList == null) {
                functionList = new ArrayList<>();
            }
            RmTvCodeInfoResult codeInfoResult = new RmTvCodeInfoResult();
            List<RmTvCodeInfo> codeInfos = new ArrayList<>();
            for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean bean : functionList) {
                // Only the function and name are copied; no code is set on these entries.
                RmTvCodeInfo rmTvCodeInfo = new RmTvCodeInfo();
                rmTvCodeInfo.setFunction(bean.getFunction());
                rmTvCodeInfo.setName(bean.getName());
                codeInfos.add(rmTvCodeInfo);

            }
            codeInfoResult.setFunctionList(codeInfos);
            ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
            moduleRelationInfo.setPid(pid);
            // The relation info carries only the pid and is sent as a JSON string, not a
            // serialized object.
            intent.putExtra("INTENT_EXTEND", JSON.toJSONString(moduleRelationInfo));
            intent.putExtra("INTENT_OBJECT", codeInfoResult);
            // The real custom type is replaced by the generic custom panel type, so the specific
            // product survives only through the pid in INTENT_EXTEND.
            intent.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTONM_PANEL_TYPE);
        }else{
            intent.putExtra("INTENT_TYPE", type);
        }
        intent.setClass(RMTvStbMatchFailActivity.this, AddRmSubModuleActivity.class);
        startActivity(intent);
    }

    private List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> getFunctionList(String pid) {
        // The asset is read and parsed again on each call.
        String assetsJson = BLFileUtils.readAssetsFile(this, "default_config.json");
        if (!TextUtils.isEmpty(assetsJson)) {
            CustomDefaultConfigInfo configInfo = JSON.parseObject(assetsJson, CustomDefaultConfigInfo.class);
            List<CustomDefaultConfigInfo.ProductsBean> products = configInfo.getProducts();
            for (CustomDefaultConfigInfo.ProductsBean product : products) {
                // The first product whose pid equals the requested one wins; later duplicates are
                // ignored.
                if (product.getPid().equals(pid)) {
                    return product.getFunctionList();
                }
            }
        }
        // Null covers both an unreadable or empty asset and a pid with no matching product.
        return null;
    }
}
