package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;

/**
 * Signs in to Baidu music in a web page. When the page sends the browser on to the redirect, the
 * access token it carries goes back to the caller under INTENT_VALUE with RESULT_OK.
 */
public class BaiduAuthActivity extends TitleActivity {

    private static final String REDIRECT_URI = "bdconnect://success";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_baidu_auth_layout);
        setBackWhiteVisible();
        setTitle(R.string.source_baidu);

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(REDIRECT_URI)) {
                    onRedirect(url);
                    return true;
                }
                return false;
            }
        });
        mWebView.loadUrl(BLApiUrls.MS1_BAIDU_AUTH() + "?response_type=token&redirect_uri=" + Uri.encode(REDIRECT_URI));
    }

    /**
     * The token comes in the redirect's fragment ("#access_token=..&expires_in=.."); a redirect
     * without one (the user refused) closes the page with no result.
     */
    private void onRedirect(String url) {
        String fragment = Uri.parse(url).getEncodedFragment();
        String token = fragment == null ? null : Uri.parse("?" + fragment).getQueryParameter("access_token");
        if (token != null) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_VALUE", token);
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
