/*
 * Signs in with Taobao inside a WebView. onCreate loads the cloud's authorize page with a redirect
 * address on the same cloud base, and links the page follows pass through onUrl. A link that
 * matches the callback is taken from the page, its query fields are read, and the screen finishes.
 * A result is set only when open_uid and access_token are both present; any other address loads in
 * the page as usual.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.taobao.Taobao3PartUserInfo;

/**
 * Taobao web sign-in: shows the authorize page; when it leads on to the callback address, the
 * account fields in that address are returned to the caller as a Taobao3PartUserInfo
 * ("INTENT_VALUE", RESULT_OK). Backing out returns nothing.
 */
public class TaobaoAuthActivity extends TitleActivity {

    private static final String AUTHORIZE_PATH = "/taobao/authorize";
    private static final String CALLBACK_PATH  = "/taobao/callback";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taobao_auth_layout);
        setTitle(R.string.str_account_taobao_login);
        setBackWhiteVisible();

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the callback; false lets it load
                // any other page.
                return onUrl(url);
            }
        });
        String callback = BLApiUrls.cloudBase() + CALLBACK_PATH;
        // Uri.encode makes the whole callback address a single query value, so its ":" and "/" do
        // not break up the authorize address.
        mWebView.loadUrl(BLApiUrls.cloudBase() + AUTHORIZE_PATH + "?redirect_uri=" + Uri.encode(callback));
    }

    /** True when the address is the callback, which this screen takes instead of the page. */
    boolean onUrl(String url) {
        Uri uri = Uri.parse(url);
        Uri base = Uri.parse(BLApiUrls.cloudBase());
        if (uri.getPath() == null || !uri.getPath().equals(CALLBACK_PATH)
                || !String.valueOf(base.getScheme()).equalsIgnoreCase(String.valueOf(uri.getScheme()))
                || !String.valueOf(base.getAuthority()).equalsIgnoreCase(String.valueOf(uri.getAuthority()))) {
            return false;
        }
        Taobao3PartUserInfo userInfo = new Taobao3PartUserInfo();
        userInfo.open_uid = uri.getQueryParameter("open_uid");
        userInfo.access_token = uri.getQueryParameter("access_token");
        userInfo.taobao_user_nick = uri.getQueryParameter("taobao_user_nick");
        // taobao_user_nick may be null. Without both open_uid and access_token no result is set,
        // so the caller gets RESULT_CANCELED.
        if (userInfo.open_uid != null && userInfo.access_token != null) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_VALUE", userInfo);
            setResult(RESULT_OK, intent);
        }
        // Finishes either way, so a callback never shows in the page.
        finish();
        return true;
    }
}
