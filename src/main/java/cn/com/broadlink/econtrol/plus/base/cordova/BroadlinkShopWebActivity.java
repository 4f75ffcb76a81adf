/*
 * Loads one of two shop URLs into the base Cordova web activity, chosen by a stored server-license
 * preference. A toolbar button opens the same URL in an outside app, and a one-time tip points at
 * that button on the first visit.
 */
package cn.com.broadlink.econtrol.plus.base.cordova;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.BLPreferencesUtils;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class BroadlinkShopWebActivity extends BaseCordovaActivity {

    public static final String SHOW_BROWSER_GUIDE = "show_browser_guide";

    private Button              mRightBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must set mLoadUrl before loadUrl below, and setListener must run before
        // initView because the tip is anchored on the button setListener creates.
        initData();
        setListener();
        initView();

        loadUrl(mLoadUrl);
    }

    private void initData() {
        String serverStrings = BLPreferencesUtils.getString(this, "APP_SERVER_LICENSE");
        // Only an exact match of the stored preference with this fixed string picks the first shop
        // URL; any other value picks the second.
        if (serverStrings.equals("1xw92jsx1myQM+m2IudGtR/ZkgxKAkC5wc+sTRoZsJV5H67x8VMKVrZQ6gYIBt0uLTUGXAAAAACQa0iyWGjKTztFhr4P3LLR4yEAPMycrSE465f5N/nJX8oN+2vOC5TZ/zlrqm9RHpYan6Zo6iARcQ7OQrxNywMBsEkbxXTfoUSQjDzWcfVjcAAAAAA=")) {
            mLoadUrl = BLApiUrls.BROADLINK_SHOP_TAOBAO;
        } else {
            mLoadUrl = BLApiUrls.BROADLINK_SHOP_AMAZON;
        }
    }

    private void setListener() {
        mRightBtn = addRightBtn(getResources().getDrawable(R.drawable.icon_nav_browser), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // mLoadUrl is read at click time, so the button opens whichever URL initData
                // chose.
                Uri contentUrl = Uri.parse(mLoadUrl);
                intent.setData(contentUrl);
                startActivity(intent);
            }
        });
    }

    private void initView() {
        // The flag defaults to false, so the tip shows on the first visit. Writing true right away
        // keeps it from showing again while the preferences are kept.
        if (!BLPreferencesUtils.getBoolean(this, SHOW_BROWSER_GUIDE, false)) {
            showTilteRightGuidView(mRightBtn,
                    getResources().getString(R.string.common_me_sale_promotion_guide_content));
            BLPreferencesUtils.putBoolean(this, SHOW_BROWSER_GUIDE, true);
        }

    }

    @Override
    public boolean isNeedToThirdApp() {
        return false;
    }

}
