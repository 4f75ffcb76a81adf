/*
 * Hosts a Cordova web page inside a titled device-control activity and lets the page drive the
 * native title bar. onCreate builds a Cordova web view around the layout's SystemWebView,
 * initialises it with the plugins and preferences from the Cordova config, and installs clients
 * that switch the loading and error panels and route tel: and non-http links. Activity lifecycle
 * callbacks are forwarded to both the WebView and the Cordova web view. A NativeTitleInfo pushed
 * from the page through pushHander rebuilds the title and buttons, and each button's handler name
 * runs through postJSHander as either a native action or a JavaScript function. A cancelled
 * add-device activity is recorded and reported to the page on the next resume.
 */
package cn.com.broadlink.econtrol.plus.base.cordova;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleDevCtrlActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.adapter.TitleMoreAdapter;
import cn.com.broadlink.econtrol.plus.common.AndroidWorkaround;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLKeyBoardManager;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.plugin.BLNativeBridge;
import cn.com.broadlink.econtrol.plus.plugin.data.NativeTitleInfo;
import cn.com.broadlink.econtrol.plus.plugin.data.TitleBarInfo;
import cn.com.broadlink.econtrol.plus.plugin.data.TitleBtnInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class BaseCordovaActivity extends TitleDevCtrlActivity {

    protected final String       TAG            = BaseCordovaActivity.class.getSimpleName();
    /**
     * Request code for the add-device activity; onActivityResult compares against it to spot a
     * cancel there.
     */
    private final static int     RESULTCODE_ADD_DEVICE = 11;
    private SystemWebView        mSystemWebView;
    private FrameLayout          mContentWebLayout;
    /**
     * Built in the constructor rather than onCreate so it already exists when initData passes it
     * to the Cordova web view's init.
     */
    protected CordovaInterfaceImpl mCordovaInterface;
    private CordovaWebView       cordovaWebView;

    public String                mClassName;
    private CameraWebChromeClient mCameraWebChromeClient;
    public String                mLoadUrl;
    /**
     * Last title bar description pushed by the page; null until pushHander runs, and read by back,
     * onResume and initTitleBar.
     */
    private NativeTitleInfo          mCordovaBtnHandler;
    /**
     * Name of the page function to call when adding a device is cancelled, set by
     * toAddDeviceActivity and kept for every later cancel.
     */
    private String               mAddDeviceCancelJSMethod;
    /**
     * Set by onActivityResult on a cancel and cleared in onResume once the page has been told.
     */
    private boolean              mAddDeviceCanceled = false;

    private LinearLayout mLLError;
    private Button       mBtnReload;
    private RelativeLayout mRLLoading;

    public BaseCordovaActivity() {
        mCordovaInterface = new CordovaInterfaceImpl(
                BaseCordovaActivity.this){
            @Override
            public Object onMessage(String id, Object data) {
                // Passes every Cordova message straight to the default handling.
                return super.onMessage(id, data);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Step order matters: findView creates cordovaWebView, which initData initialises and
        // initCamera takes its engine from, and loadUrl needs the loading panel that findView
        // looks up.
        setContentView(R.layout.dna_h5_layout);
        setBackVisible();
        setSwipeBackEnable(false);
        if (AndroidWorkaround.checkDeviceHasNavigationBar(this))
            AndroidWorkaround.assistActivity(findViewById(R.id.content_web_layout));
        findView();
        initData();
        setListener();
        initCamera();
        // Without an INTENT_URL extra nothing loads until onNewIntent brings one or a subclass
        // calls loadUrl.
        if (mLoadUrl != null) {
            loadUrl(mLoadUrl);
        }

        BLKeyBoardManager.getInstance(this).init();
    }

    private void initData() {
        mClassName = this.getIntent().getStringExtra("INTENT_ACTION");
        mLoadUrl = this.getIntent().getStringExtra("INTENT_URL");
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(this);
        // The guard keeps init to a single call on the Cordova web view.
        if (!cordovaWebView.isInitialized())
            cordovaWebView.init(this.mCordovaInterface, parser.getPluginEntries(), parser.getPreferences());
    }

    protected void loadUrl(String loadUrl) {
        // The loading panel stays up until onPageFinished hides it.
        mRLLoading.setVisibility(View.VISIBLE);
        // The true argument is Cordova's recreatePlugins flag, so plugins are set up afresh for
        // the new page.
        cordovaWebView.loadUrlIntoView(loadUrl, true);
    }

    private void findView() {
        mContentWebLayout = (FrameLayout) findViewById(R.id.content_web_layout);
        mSystemWebView = (SystemWebView) findViewById(R.id.cordovaWebView);
        // JavaScript is switched on in the raw WebView's settings before the Cordova engine wraps
        // it.
        mSystemWebView.getSettings().setJavaScriptEnabled(true);
        cordovaWebView = new CordovaWebViewImpl(new SystemWebViewEngine(mSystemWebView));

        mLLError = (LinearLayout) findViewById(R.id.ll_error);
        mBtnReload = (Button) findViewById(R.id.btn_reload);
        mRLLoading = (RelativeLayout) findViewById(R.id.rl_loading);
    }

    private void setListener() {
        mBtnReload.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Reload hides the error panel and shows the loading one; a failing reload brings
                // the error panel back through onReceivedError.
                mSystemWebView.reload();
                mLLError.setVisibility(View.GONE);
                mRLLoading.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSystemWebView.onPause();
        if (cordovaWebView != null) {
            // True is Cordova's keepRunning flag, so the engine is not paused here beyond the
            // WebView's own onPause above.
            cordovaWebView.handlePause(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSystemWebView.onResume();
        if (cordovaWebView != null) {
            cordovaWebView.handleResume(true);
        }

        // The flag is cleared before the call so each cancel reaches the page once; the function
        // name is kept for any later cancel.
        if (mAddDeviceCancelJSMethod != null && mAddDeviceCanceled){
            mAddDeviceCanceled = false;
            // For a cancel method "onCancel" this loads "javascript:onCancel()" into the page.
            cordovaWebView.loadUrl(String.format("javascript:%s()", mAddDeviceCancelJSMethod));
        }
        // Falls back to the intent title when the page has supplied no non-empty title; that title
        // can itself be null.
        if (mCordovaBtnHandler == null || mCordovaBtnHandler.getTitleBar() == null || TextUtils.isEmpty(mCordovaBtnHandler.getTitleBar().getTitle()) ) {
            setTitle(defaultTitle());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the page only when it carries a URL; a null extra keeps the
        // current page.
        mLoadUrl = intent.getStringExtra("INTENT_URL");
        if (mLoadUrl != null) {
            loadUrl(mLoadUrl);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown runs Cordova's destroy, detaches the WebView from its parent, destroys it and
        // drops both references.
        cordovaWebView.clearHistory();
        if (this.cordovaWebView != null) {
            this.cordovaWebView.handleDestroy();
        }
        mContentWebLayout.removeView(mSystemWebView);
        mSystemWebView.removeAllViews();
        mSystemWebView.destroy();
        mSystemWebView = null;
        cordovaWebView = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (cordovaWebView != null) {
            cordovaWebView.handleStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cordovaWebView != null) {
            cordovaWebView.handleStop();
        }
    }

    @Override
    protected BLDeviceInfo provideDevInfo() {
        // No device info is supplied from this activity.
        return null;
    }

    @Override
    protected void back() {
        // When the page set a left-button handler, hardware and title back go to that handler
        // instead of the default navigation.
        if (mCordovaBtnHandler != null && mCordovaBtnHandler.getLeftButton() != null && mCordovaBtnHandler.getLeftButton().getHandler() != null) {
            postJSHander(mCordovaBtnHandler.getLeftButton().getHandler());
        } else {
            appBack();
        }
    }

    public String defaultTitle() {
        // May be null; onReceivedTitle treats null as leave the title to the page.
        return getIntent().getStringExtra("INTENT_TITLE");
    }

    public void toAddDeviceActivity(BLDNADevice localDevice, ProductInfoResult.ProductDninfo model, String cancelJSMethod){
        // Stored for onResume, which calls it after a cancelled add-device flow.
        mAddDeviceCancelJSMethod = cancelJSMethod;
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", localDevice);
        intent.putExtra("INTENT_MODEL", model);
        intent.setClass(this, AddModuleCommActivity.class);
        // The result returns to onActivityResult under RESULTCODE_ADD_DEVICE.
        startActivityForResult(intent, RESULTCODE_ADD_DEVICE);
    }

    public void openAppPropertyPage(CallbackContext callbackContext){}

    /** Hands a pushed message to the page's bridge, which answers the page's "notification" call. */
    public void pushJSNotification(String message) {
        // The plugin is found by its registered name; when it is missing or of another class the
        // message is dropped.
        CordovaPlugin plugin = cordovaWebView.getPluginManager().getPlugin("BLNativeBridge");
        if (plugin instanceof BLNativeBridge) {
            ((BLNativeBridge) plugin).pushJSNotification(message);
        }
    }

    public void openLinkagePage(CallbackContext callbackContext, String ruleId, ArrayList<String> devices, ArrayList<String> devSrcs){}

    public void initLocation() {
        // Prompts the user about location services; the positive button opens the system location
        // settings screen.
        BLAlert.showDilog(this, null, getString(R.string.str_location_service_unable_hint),
                getString(R.string.str_location_service_set),
                getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // NEW_TASK lets the settings screen start in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
    }

    private void appBack() {
        // Walks back through the WebView history first and leaves the activity only when there is
        // none.
        if (mSystemWebView.canGoBack()) {
            mSystemWebView.goBack();
        } else {
            super.back();
        }

    }

    private void initCamera() {

        // The cast holds because findView built cordovaWebView on a SystemWebViewEngine.
        SystemWebViewEngine viewEngine = (SystemWebViewEngine) cordovaWebView.getEngine();
        mSystemWebView.setWebViewClient(new SystemWebViewClient(viewEngine) {

            // tel: links open the dialer; other non-http schemes are handed to the system
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A tel: URL opens the dialer with the number filled in and does not place the
                // call.
                if (url != null && url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                if (url != null && !url.startsWith("http") && isNeedToThirdApp()) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Also runs after a failed load, so the loading panel never stays over the error
                // panel.
                mRLLoading.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The error panel remains until the reload button hides it.
                mLLError.setVisibility(View.VISIBLE);
            }
        });
        // Kept in a field because onActivityResult forwards results to it.
        mCameraWebChromeClient = new CameraWebChromeClient(this, viewEngine) {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A page title is used only when the intent gave none, so an intent title always
                // wins.
                if (defaultTitle( )== null  &&  title!=null) {
                    setTitle(title);
                }
            }
        };
        mSystemWebView.setWebChromeClient(mCameraWebChromeClient);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only a cancel on the add-device request is flagged; every other result, including a
        // non-cancel add-device result, goes to the chrome client.
        if (RESULTCODE_ADD_DEVICE == requestCode && resultCode == RESULT_CANCELED){
            mAddDeviceCanceled = true;
        } else {
            mCameraWebChromeClient.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Callable from a non-UI thread: the handler is stored at once and the views are rebuilt on
     * the UI thread.
     */
    public void pushHander(NativeTitleInfo cordovaBtnHandler) {
        this.mCordovaBtnHandler = cordovaBtnHandler;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initTitleBar();
            }
        });
    }

    private void initTitleBar() {
        if (mCordovaBtnHandler == null) {
            return;
        }
        // Rebuilds the title first, then the right buttons, then the left button.
        refreshTitleView(mCordovaBtnHandler.getTitleBar());
        refreshRightBtnView(mCordovaBtnHandler.getRightButtons());
        refreshLeftBtnView(mCordovaBtnHandler.getLeftButton());
    }

    private void refreshLeftBtnView(TitleBtnInfo leftBtnInfo) {
        // Existing left views are cleared first; a null button info restores the default back
        // button.
        removeLeftAllViews();

        if (leftBtnInfo != null) {
            String icon = leftBtnInfo.getIcon();
            String title = leftBtnInfo.getText();
            String color = leftBtnInfo.getColor();
            final  String handlerName = leftBtnInfo.getHandler();
            // An empty or invalid color comes back as 0.
            int titleColor = parseColor(color);
            Drawable drawable = parseJSDrableIcon(icon);

            cn.com.broadlink.econtrol.plus.base.titlebar.data.TitleBtnInfo titleBtnInfo  = new cn.com.broadlink.econtrol.plus.base.titlebar.data.TitleBtnInfo();
            titleBtnInfo.setColor(titleColor);
            titleBtnInfo.setText(title);
            titleBtnInfo.setDrawable(drawable);

            addLeftBtn(titleBtnInfo, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    postJSHander(handlerName);
                }
            });

        } else {
            setBackVisible();
        }
    }
    private void refreshRightBtnView(final List<TitleBtnInfo> rightButtons) {
        // A null list leaves the right buttons as they are, while an empty list clears them.
        if (rightButtons == null){
            return;
        }
        removeRightAllViews();
        if (rightButtons.isEmpty()) {
            return;
        }
        // One button is shown directly; two or more collapse into a menu of their texts, and a
        // chosen position maps back to the button at the same index.
        if(rightButtons.size()==1){
            TitleBtnInfo rightBtmInfo = rightButtons.get(0);
            String icon = rightBtmInfo.getIcon();
            String title = rightBtmInfo.getText();
            String color = rightBtmInfo.getColor();
            final String handlerName = rightBtmInfo.getHandler();

            int titleColor = parseColor(color);
            Drawable drawable = parseJSDrableIcon(icon);

            cn.com.broadlink.econtrol.plus.base.titlebar.data.TitleBtnInfo titleBtnInfo  = new cn.com.broadlink.econtrol.plus.base.titlebar.data.TitleBtnInfo();
            titleBtnInfo.setColor(titleColor);
            titleBtnInfo.setText(title);
            titleBtnInfo.setDrawable(drawable);

            addRightBtn(titleBtnInfo,  new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    postJSHander(handlerName);
                }
            });
        }else {
            final  List<String> moreStringList =new ArrayList<>();
            for (TitleBtnInfo titleBtnInfo : rightButtons) {
                moreStringList.add(titleBtnInfo.getText());
            }
            addMoreBtn(moreStringList, new OnSingleItemClickListener() {
                @Override
                public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                    // Uses the list captured when the menu was built, so positions match the texts
                    // added above.
                    TitleBtnInfo titleBtnInfo = rightButtons.get(position);
                    postJSHander(titleBtnInfo.getHandler());
                }
            });
        }
    }

    private void refreshTitleView(TitleBarInfo titleBar) {

        Integer backgroundColor = null;
        int titleColor = 0;
        String viceTitle = null;
        // Starts from the intent title and replaces it only with a non-empty page title.
        String title =defaultTitle();

        if (titleBar != null) {
            viceTitle = titleBar.getViceTitle();
            if (titleBar.isVisibility()) {
                titleBarVisble();
                // Padding is applied only while the title bar is visible.
                if(titleBar.isPadding()){
                    setBodyFullScreen();
                }
            } else {
                titleBarGone();
            }
            String titleTemp = titleBar.getTitle();
            if(!TextUtils.isEmpty(titleTemp)){
                title = titleBar.getTitle();
            }
            String titleColorString = titleBar.getColor();
            titleColor = parseColor(titleColorString);
            int parsedBackgroundColor = parseColor(titleBar.getBackgroundColor());
            // A missing or invalid color parses to 0 and becomes null; "#00000000" also parses to
            // 0 and is treated the same way.
            backgroundColor = parsedBackgroundColor != 0 ? Integer.valueOf(parsedBackgroundColor) : null;
        }

        // The style changes only when both the title and background colors parsed to non-zero
        // values.
        if (backgroundColor != null && titleColor !=0) {
            setStyle(titleColor, backgroundColor);

        }
        setSubTitle(viceTitle);
        setTitle(title);

    }

    /**
     * Color.parseColor takes forms like "#RRGGBB" or "#AARRGGBB", so "#FF0000" gives 0xFFFF0000; a
     * bad string such as "#12" throws, is logged, and yields 0.
     */
    private int parseColor(String titleColorString) {
        if(!TextUtils.isEmpty(titleColorString)){
            try {
                 return Color.parseColor(titleColorString);
            } catch (Exception e) {
                BLLog.e(TAG,"titleColor format err:"+ titleColorString );
                BLLog.e(TAG, e.getMessage(), e);
            }
        }
        return 0;
    }

    private Drawable parseJSDrableIcon(String icon) {
        if (!TextUtils.isEmpty(icon)) {
            // Two reserved names map to bundled white drawables.
            if(icon.equals("appBackIcon")){
                return  getResources().getDrawable(R.drawable.btn_back_white);
            }else if (icon.equals("appPropertyIcon")) {
                return  getResources().getDrawable(R.drawable.icon_set_white);
            } else {
                // any other icon is a file path relative to the H5 folder
                final StringBuilder iconPath =  new StringBuilder();
                iconPath.append(h5FolderBasePath());
                // With base "/h5" both "img/a.png" and "/img/a.png" become "/h5/img/a.png", with
                // no doubled slash.
                iconPath.append(icon.startsWith("/") ? "": "/");
                iconPath.append(icon);
                Bitmap bitmap = BLBitmapUtils.getBitmapFromFile(new File(iconPath.toString()));
                // An unreadable file yields null, so the button shows no icon.
                if (bitmap != null) {
                    return new BitmapDrawable(getResources(), bitmap);
                }
            }
        }
        return null;
    }

    // Reserved handler names map to native actions; anything else is called as a JS function
    private void postJSHander(String handler) {
        // A null handler closes the activity like "appClose"; an unreserved name such as "refresh"
        // runs as "javascript:refresh()".
        if (handler == null || handler.equals("appClose")) {
            finish();
        } else if (handler.equals("appBack")) {
            appBack();
        }  else if (handler.equals("appProperty")) {
            openAppPropertyPage(null);
        }else {
            cordovaWebView.loadUrl(String.format("javascript:%s()", handler));
        }
    }

    /**
     * Menu adapter that shows each TitleBtnInfo's icon, resolved through parseJSDrableIcon, and
     * its text.
     */
    private class MoreAdapter extends TitleMoreAdapter {
        private List<TitleBtnInfo> list;

        public MoreAdapter(Context context, List<TitleBtnInfo> list) {
            super(context);
            this.list = list;
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }
        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void getView(int position, TitleViewHolder viewHolder) {
            // Row icon and text come from the entry at the same position in the list.
            viewHolder.moreIconView.setImageDrawable(parseJSDrableIcon(list.get(position).getIcon()));
            viewHolder.moreTextView.setText(list.get(position).getText());

        }
    };

    /** Whether links of other schemes open in the apps that handle them. */
    public boolean isNeedToThirdApp() {
        // Returning false would send every URL that is not tel: or http to the Cordova client
        // instead.
        return true;
    }

    public String h5FolderBasePath(){
        // Base path that parseJSDrableIcon puts in front of relative icon paths.
        return  null;
    };

}
