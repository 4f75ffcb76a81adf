package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A run of instruction pages for a configuration step (INTENT_VALUE: a PageConfig), shown one
 * after the other. A page's next command 0 goes on to the following page (the last one ends the
 * run with its result code); command 2 sends the user to the phone's Wi-Fi settings to join the
 * device's own Wi-Fi, and on coming back the user picks the home Wi-Fi in ConfigWifiActivity (given
 * the devices that were on the home Wi-Fi before).
 * Back returns to the page before.
 */
public class ConfigInfosActivity extends TitleActivity {

    /** Next command: open the Wi-Fi settings, then choose the home Wi-Fi. */
    public static final int NEXT_WIFI_SET = 2;

    private PageConfig                      mPageConfig;
    private ProductInfoResult.ProductDninfo mProductinfo;
    private int                             mProductType;
    private int                             mIndex;
    private boolean                         mWaitWifiSet;
    /** The devices on the home Wi-Fi before the phone left it, so the new one can be told apart. */
    private ArrayList<BLDNADevice>          mCacheList;

    private ImageView                       mInfoImg;
    private TextView                        mTypeView;
    private TextView                        mInfoView;
    private TextView                        mNextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_infos_layout);
        setBackWhiteVisible();
        mPageConfig = (PageConfig) getIntent().getSerializableExtra("INTENT_VALUE");
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mProductType = getIntent().getIntExtra("INTENT_ACTION", ConfigStepActivity.TYPE_COMMOM);
        if (mPageConfig == null) {
            mPageConfig = new PageConfig();
        }
        mInfoImg = (ImageView) findViewById(R.id.info_img);
        mTypeView = (TextView) findViewById(R.id.info_type);
        mInfoView = (TextView) findViewById(R.id.info_text);
        mNextView = (TextView) findViewById(R.id.info_next);
        mNextView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                onNext();
            }
        });
        showPage(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the Wi-Fi settings: the home Wi-Fi is chosen next.
        if (mWaitWifiSet) {
            mWaitWifiSet = false;
            Intent intent = new Intent();
            intent.putExtra("INTENT_OBJECT", mProductinfo);
            intent.putExtra("INTENT_ACTION", mProductType);
            intent.putParcelableArrayListExtra("INTENT_ARRAY", mCacheList);
            intent.setClass(this, ConfigWifiActivity.class);
            startActivity(intent);
            setResult(currentParam().resultCode);
            finish();
        }
    }

    private PageConfig.Param currentParam() {
        return mPageConfig.getParamArrayList().get(mIndex);
    }

    private void showPage(int index) {
        if (index < 0 || index >= mPageConfig.getParamArrayList().size()) {
            return;
        }
        mIndex = index;
        PageConfig.Param param = currentParam();
        setTitle(param.title);
        if (param.imgID > 0) {
            mInfoImg.setImageResource(param.imgID);
            mInfoImg.setVisibility(View.VISIBLE);
        } else {
            mInfoImg.setVisibility(View.GONE);
        }
        mTypeView.setText(param.typeStr);
        mTypeView.setVisibility(TextUtils.isEmpty(param.typeStr) ? View.GONE : View.VISIBLE);
        mInfoView.setText(param.infoStr);
        mNextView.setText(TextUtils.isEmpty(param.nextStr) ? getString(R.string.str_common_next) : param.nextStr);
    }

    private void onNext() {
        if (mPageConfig.getParamArrayList().isEmpty()) {
            finish();
            return;
        }
        PageConfig.Param param = currentParam();
        if (param.nextCmd == NEXT_WIFI_SET) {
            mCacheList = new ArrayList<BLDNADevice>(mApplication.mBLDeviceManager.getLoaclWifiDeviceList());
            mWaitWifiSet = true;
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        } else if (mIndex < mPageConfig.getParamArrayList().size() - 1) {
            showPage(mIndex + 1);
        } else {
            setResult(param.resultCode);
            finish();
        }
    }

    @Override
    protected void back() {
        if (mIndex > 0) {
            showPage(mIndex - 1);
        } else {
            super.back();
        }
    }

    /** The pages of one run, in order. */
    public static class PageConfig implements Serializable {

        private ArrayList<Param> paramArrayList = new ArrayList<Param>();

        public ArrayList<Param> getParamArrayList() {
            return paramArrayList;
        }

        /** One page: its title, picture, product type line, text, and what its button does. */
        public static class Param implements Serializable {

            private String title;
            private int    imgID;
            private String typeStr;
            private String infoStr;
            private String nextStr;
            private int    nextCmd;
            private int    resultCode = RESULT_CANCELED;

            public void setTitle(String title) {
                this.title = title;
            }

            public void setImgID(int imgID) {
                this.imgID = imgID;
            }

            public void setTypeStr(String typeStr) {
                this.typeStr = typeStr;
            }

            public void setInfoStr(String infoStr) {
                this.infoStr = infoStr;
            }

            public void setNextStr(String nextStr) {
                this.nextStr = nextStr;
            }

            public void setNextCmd(int nextCmd) {
                this.nextCmd = nextCmd;
            }

            public void setResultCode(int resultCode) {
                this.resultCode = resultCode;
            }
        }
    }
}
