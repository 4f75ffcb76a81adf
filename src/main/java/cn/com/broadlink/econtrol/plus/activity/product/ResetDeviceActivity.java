/*
 * Shows the reset instructions for one product: the text and image come from the ProductDninfo
 * passed as "INTENT_OBJECT", and the next button simply closes the screen.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * 描述：设备重置
 */
public class ResetDeviceActivity extends TitleActivity {
    private ProductInfoResult.ProductDninfo mProductinfo;

    private ImageView mResetImg;
    private TextView  mResetText;
    private TextView  mResetNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_reset_device);
        findView();
        initView();
        setListener();
    }

    private void findView() {
        // The product info is read here, before initView, which uses it without a null check, so
        // callers must pass the extra.
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mResetImg = (ImageView) findViewById(R.id.reset_img);
        mResetText = (TextView) findViewById(R.id.reset_text);
        mResetNext = (TextView) findViewById(R.id.reset_next);
    }

    private void initView() {
        setTitle(getString(R.string.str_devices_device_reset_title));
        setBackVisible(R.string.str_common_cancel, -1, 0);
        mResetText.setText(mProductinfo.getResettext());
        // The image URL is built from the product's reset picture, and Glide keeps the source
        // image in its disk cache.
        Glide.with(ResetDeviceActivity.this).load(BLCommonUtils.dnaKitIconUrl(mProductinfo.getResetpic())).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mResetImg);
    }

    private void setListener() {
        mResetNext.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Closes without setting a result, so the caller gets the default result.
                finish();
            }
        });
    }
}
