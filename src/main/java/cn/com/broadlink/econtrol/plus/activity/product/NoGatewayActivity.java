/*
 * Shown when a product needs a gateway and none is available. It displays the product passed in
 * the "INTENT_OBJECT" extra, with icon, name and brand. Its button opens the product category list
 * and then finishes the tracked activities. The extra must be present, because initView reads it
 * without a null check.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult.ProductDninfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.List;

/**
 * @function 无网关页面
 */
public class NoGatewayActivity extends TitleActivity {

    private ImageView               mIVIcon;
    private TextView                mTVName;
    private TextView                mTVBrand;
    private Button                  mBtnAdd;

    private ProductDninfo           mProductinfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_gateway_layout);
        setBackWhiteVisible();
        mProductinfo = (ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");

        findView();
        setListener();

        initView();
    }

    private void findView() {
        mIVIcon = (ImageView) findViewById(R.id.iv_no_data_icon);
        mTVName = (TextView) findViewById(R.id.tv_no_data_name);
        mTVBrand = (TextView) findViewById(R.id.tv_no_data_brand);
        mBtnAdd = (Button) findViewById(R.id.btn_add);
    }
    
    private void setListener(){
        mBtnAdd.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(NoGatewayActivity.this, ProductCategoryListActivity.class);
                startActivity(intent);
                // Finishing runs after startActivity, so the category list is requested before the
                // other screens close.
                finishActivity();
            }
        });
    }

    private void initView() {
        setTitle(getString(R.string.str_add_device, mProductinfo.getName()));
        // The icon loads only when the product has a shortcut icon path; otherwise the image view
        // keeps its layout default.
        if (mProductinfo.getShortcuticon() != null) {
            BLImageLoaderUtils.getInstence(this).displayImage(
                BLCommonUtils.dnaKitIconUrl(mProductinfo.getShortcuticon()), mIVIcon, null);
        }
        mTVName.setText(mProductinfo.getName());
        String brandName = mProductinfo.getBrandname();
        mTVBrand.setText(brandName);
    }
    
    /**
     * Walks the application's shared activity list and finishes every entry that is not a
     * HomePageActivity.
     */
    private void finishActivity() {
        List<Activity> actList = mApplication.mActivityList;
        for (Activity act : actList) {
            if (!(act instanceof HomePageActivity)) {
                act.finish();
            }
        }
    }

}
