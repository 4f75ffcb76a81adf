package cn.com.broadlink.econtrol.plus.activity;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of one activity. On API 21+ the window draws the bar background itself;
 * before API 21 the bar is not tinted and isStatusBarAvailable() answers false.
 */
public class SystemBarTintManager {

    private final Window mWindow;

    private boolean      mStatusBarAvailable;

    public SystemBarTintManager(Activity activity) {
        mWindow = activity.getWindow();
        mStatusBarAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && (mWindow.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    public boolean isStatusBarAvailable() {
        return mStatusBarAvailable;
    }

    public void setStatusBarTintColor(int color) {
        if (mStatusBarAvailable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            mWindow.setStatusBarColor(color);
        }
    }
}
