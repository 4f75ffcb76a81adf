/*
 * Lets pages in the embedded web view use file inputs. onShowFileChooser keeps the page's callback
 * and starts the system chooser for a result. The hosting activity must forward its
 * onActivityResult here, where the result becomes URIs that go to the page before the callback is
 * cleared. Only one request is pending at a time.
 */
package cn.com.broadlink.econtrol.plus.base.cordova;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The page's chrome client: a file input of the page opens the system's picker (camera or
 * files), and the chosen file goes back to the page from onActivityResult.
 */
public class CameraWebChromeClient extends SystemWebChromeClient {

    public static final int REQUEST_FILE_CHOOSER = 5173;

    private Activity mActivity;

    private ValueCallback<Uri[]> mFilePathCallback;

    public CameraWebChromeClient(Activity activity, SystemWebViewEngine engine) {
        super(engine);
        mActivity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        if (mFilePathCallback != null) {
            // An older, unanswered request is answered with null first, so that page is not left
            // waiting.
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
        Intent intent = fileChooserParams.createIntent();
        try {
            mActivity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_FILE_CHOOSER);
        } catch (Exception e) {
            mFilePathCallback = null;
            return false;
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_FILE_CHOOSER || mFilePathCallback == null) {
            return;
        }
        // parseResult gives null when the user cancels or no data came back, which the page sees
        // as no file chosen.
        mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        // Cleared so a later result with the same code is not delivered twice.
        mFilePathCallback = null;
    }
}
