/*
 * Help page shown when no Wi-Fi network can be found, offering two ways forward: a router-change
 * guide opened as bundled HTML in the Cordova web activity, and the contact-service page. findView
 * must run before setListener, because the listeners attach to the views it looks up.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.base.cordova.BaseCordovaActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * @function 找不到WiFi时的帮助页面
 */
public class NoFindWifiActivity extends TitleActivity {

    private TextView     mChangeRouter;
    private TextView     mContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_find_wifi_layout);
        findView();
        setListener();
        initView();

    }

    private void initView() {
        setBackWhiteVisible();
        setTitle(getString(R.string.str_not_find_wifi));
    }

    public void findView() {
        mChangeRouter = (TextView) findViewById(R.id.change_router);
        mContact = (TextView) findViewById(R.id.contact_view);
    }

    public void setListener() {
        mChangeRouter.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                // The guide is chosen by locale: the Chinese copy when BLCommonUtils.isZh is true,
                // otherwise the default copy, both loaded from the app's assets folder.
                String url = BLCommonUtils.isZh(NoFindWifiActivity.this) ? "file:///android_asset/router_zh/index.html"
                        : "file:///android_asset/router/index.html";
                intent.putExtra("INTENT_URL", url);
                intent.putExtra("INTENT_TITLE", getString(R.string.str_change_router_text));
                intent.setClass(NoFindWifiActivity.this, BaseCordovaActivity.class);
                startActivity(intent);
            }

        });
        mContact.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(NoFindWifiActivity.this, ContactServiceActivity.class);
                startActivity(intent);
            }

        });
    }

}
