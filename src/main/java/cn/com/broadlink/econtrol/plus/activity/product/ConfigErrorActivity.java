/*
 * Reads the product, room, configuration type and product type from the intent, then runs
 * findView, initView and setListener in that order, since the last two use the views findView
 * looks up. initView decides which options show from the two types and from whether a product was
 * given. setListener wires each option either to a result for the caller or to a help screen.
 * Retry, give-up and back finish with a result code. The AP option finishes without setting one
 * and hands over to ConfigWifiActivity.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.configView.CardViewPageConfig;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Shown when a configuration found no device. The user tries again (RESULT_OK with the config type
 * in INTENT_VALUE), tries the AP configuration (Wi-Fi products only), reads the reset guide, the
 * no-Wi-Fi help or the service contacts, or gives up (result code 1, which closes the screen that
 * ran the configuration).
 */
public class ConfigErrorActivity extends TitleActivity {

    /** Result code that tells the configuring screen to close too. */
    public static final int RESULT_GIVE_UP = 1;

    /**
     * Null when the caller passed no product; the error text and the reset guide then fall back.
     */
    private ProductInfoResult.ProductDninfo mProductinfo;
    private BLRoomInfo                      mRoomInfo;
    private int                             mConfigType;
    private int                             mProductType;

    private TextView                        mErrorTextView;
    private Button                          mRetryButton;
    private Button                          mApButton;
    private TextView                        mResetView;
    private TextView                        mNoWifiView;
    private TextView                        mContactView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_error_layout);
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        // With no INTENT_CONFIG_TYPE extra, the type defaults to CardViewPageConfig.CONFIG_CO.
        mConfigType = getIntent().getIntExtra("INTENT_CONFIG_TYPE", CardViewPageConfig.CONFIG_CO);
        // With no INTENT_ACTION extra, the type defaults to ConfigStepActivity.TYPE_COMMOM, so
        // such a caller gets the Wi-Fi options.
        mProductType = getIntent().getIntExtra("INTENT_ACTION", ConfigStepActivity.TYPE_COMMOM);
        findView();
        initView();
        setListener();
    }

    private void findView() {
        mErrorTextView = (TextView) findViewById(R.id.error_text);
        mRetryButton = (Button) findViewById(R.id.btn_retry);
        mApButton = (Button) findViewById(R.id.btn_ap_config);
        mResetView = (TextView) findViewById(R.id.reset_view);
        mNoWifiView = (TextView) findViewById(R.id.no_wifi_view);
        mContactView = (TextView) findViewById(R.id.contact_view);
    }

    private void initView() {
        setTitle(R.string.str_home_configuration_failed);
        if (mProductinfo != null && !TextUtils.isEmpty(mProductinfo.getModel())) {
            // The model is put into the error text; with no product or an empty model, the plain
            // failure text is shown instead.
            mErrorTextView.setText(getString(R.string.str_config_error_info, mProductinfo.getModel()));
        } else {
            mErrorTextView.setText(R.string.str_home_configuration_failed);
        }
        // The AP way only exists for Wi-Fi products configured the common or the QR way.
        boolean wifiProduct = mProductType == ConfigStepActivity.TYPE_COMMOM || mProductType == ConfigStepActivity.TYPE_QR;
        // Also hidden when the failed run was already the AP way, so that way is not offered
        // again.
        mApButton.setVisibility(wifiProduct && mConfigType != CardViewPageConfig.CONFIG_AP ? View.VISIBLE : View.GONE);
        // Hidden only for TYPE_SUBDEV products; every other product type shows the no-Wi-Fi help.
        mNoWifiView.setVisibility(mProductType == ConfigStepActivity.TYPE_SUBDEV ? View.GONE : View.VISIBLE);
        // The reset guide is passed the product, so it is offered only when one was given.
        mResetView.setVisibility(mProductinfo != null ? View.VISIBLE : View.GONE);
        setLeftButtonOnClickListener(R.string.str_common_give_up, -1, 0, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                giveUp();
            }
        });
    }

    private void setListener() {
        mRetryButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent data = new Intent();
                // The caller gets back the very type that failed, so it can run the same
                // configuration again.
                data.putExtra("INTENT_VALUE", mConfigType);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        mApButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(ConfigErrorActivity.this, ConfigWifiActivity.class);
                intent.putExtra("INTENT_OBJECT", mProductinfo);
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.putExtra("INTENT_ACTION", mProductType);
                // The flow moves on to ConfigWifiActivity with the product, room and product type.
                startActivity(intent);
                // This screen closes without setting a result, so the caller receives
                // RESULT_CANCELED rather than RESULT_GIVE_UP.
                finish();
            }
        });
        mResetView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(ConfigErrorActivity.this, ResetDeviceActivity.class);
                intent.putExtra("INTENT_OBJECT", mProductinfo);
                // Help screens open on top without finishing this one, so the user comes back to
                // the same choices.
                startActivity(intent);
            }
        });
        mNoWifiView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                startActivity(new Intent(ConfigErrorActivity.this, NoFindWifiActivity.class));
            }
        });
        mContactView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                startActivity(new Intent(ConfigErrorActivity.this, ContactServiceActivity.class));
            }
        });
    }

    /**
     * Going back counts as giving up, so the configuring screen closes as well.
     */
    @Override
    protected void back() {
        giveUp();
    }

    private void giveUp() {
        // No data intent is attached; only the result code is sent back.
        setResult(RESULT_GIVE_UP);
        finish();
    }
}
