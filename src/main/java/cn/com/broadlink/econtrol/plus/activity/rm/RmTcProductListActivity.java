package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Shows three buttons for one product. Each button opens the name-edit screen with its own
 * INTENT_TYPE value.
 */
public class RmTcProductListActivity extends TitleActivity {

    private ProductInfoResult.ProductDninfo mProductinfo;

    private Button mTc1Layout;
    private Button mTc2Layout;
    private Button mTc3Layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tc_product_list_layout);

        setBackWhiteVisible();
        // INTENT_OBJECT must be present. The title and all three button labels are read from it.
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");

        setTitle(mProductinfo.getName());

        // The buttons must be looked up first, because both setListener and initView use the
        // button fields.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mTc1Layout = (Button) findViewById(R.id.btn_tc_1);
        mTc2Layout = (Button) findViewById(R.id.btn_tc_2);
        mTc3Layout = (Button) findViewById(R.id.btn_tc_3);
    }

    private void initView() {
        // Each label is the product name plus an index, e.g. a product named "Fan" gives "Fan-1",
        // "Fan-2" and "Fan-3".
        mTc1Layout.setText(mProductinfo.getName() + "-1");
        mTc2Layout.setText(mProductinfo.getName() + "-2");
        mTc3Layout.setText(mProductinfo.getName() + "-3");
    }

    private void setListener() {

        mTc1Layout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // RM_TC_1, RM_TC_2 and RM_TC_3 are passed on unchanged as INTENT_TYPE, one value per
                // button.
                toAddTcActivity(BLModuleType.RM_TC_1);
            }
        });

        mTc2Layout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                toAddTcActivity(BLModuleType.RM_TC_2);
            }
        });

        mTc3Layout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                toAddTcActivity(BLModuleType.RM_TC_3);
            }
        });
    }

    /**
     * INTENT_ROOM and INTENT_DEVICE are copied from this screen's own intent as received, so the
     * next screen sees null for any extra that was absent here.
     */
    private void toAddTcActivity(int type) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_TYPE", type);
        intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
        intent.putExtra("INTENT_OBJECT", mProductinfo);
        intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
        intent.setClass(this, RMTcNameEditActivity.class);
        startActivity(intent);
    }
}
