package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class WebActivity extends TitleActivity {

    private WebView mWebView;
    private String mLeftName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_layout);

        setBackWhiteVisible();

        // This label for the right title button is optional; when it is null, setListener adds no
        // button.
        mLeftName = getIntent().getStringExtra("INTENT_NAME");
        setTitle(getIntent().getStringExtra("INTENT_TITLE"));

        findView();
        setListener();
        initView();

    }

    private ProgressBar mProgressBar;

    private void findView() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mWebView = (WebView) findViewById(R.id.webview);
    }

    private void setListener() {
        if (mLeftName != null) {
            setRightButtonOnClickListener(mLeftName, getResources().getColor(R.color.green), new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_OBJECT", getIntent().getSerializableExtra("INTENT_OBJECT"));
                    // The target is given as a class name string from the intent, so it must name
                    // an activity in this app's package, or startActivity fails.
                    intent.setClassName(WebActivity.this, getIntent().getStringExtra("INTENT_ACTION"));
                    intent.putExtra("INTENT_ROOM", getIntent().getSerializableExtra("INTENT_ROOM"));
                    startActivity(intent);
                }
            });
        }
    }

    private void initView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.clearCache(true);//先清除缓存，然后再加载
        mWebView.setWebViewClient(new WebViewClientDemo());
        mWebView.loadUrl(getIntent().getStringExtra("INTENT_URL"));

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden. Below that, it is shown and given a value only while
                // it is hidden, so the bar keeps the percentage it had when it reappeared.
                if (newProgress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    if (mProgressBar.getVisibility() == View.GONE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(newProgress);
                        mProgressBar.postInvalidate();
                    }
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    @Override
    protected void back() {
        // The result is set before delegating, so the caller gets RESULT_OK even when the user
        // simply backs out.
        setResult(RESULT_OK);
        super.back();
    }

    private class WebViewClientDemo extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // If no app handles the market link, startActivity throws. Returning false then
                // lets the WebView try the URL itself.
                if (url.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                return false;
            }

            // Loading the URL here and returning true keeps all other navigation inside this
            // activity instead of opening an external browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }

    }

}
