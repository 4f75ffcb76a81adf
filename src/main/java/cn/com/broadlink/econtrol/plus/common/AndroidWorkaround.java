package cn.com.broadlink.econtrol.plus.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Keeps a page clear of an on-screen navigation bar.
 */
public class AndroidWorkaround {

    /**
     * True when the phone draws its navigation buttons on the screen.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    /**
     * Makes the view end where the navigation bar starts, on every layout.
     */
    public static void assistActivity(final View content) {
        if (content == null) {
            return;
        }
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                content.getWindowVisibleDisplayFrame(visible);
                ViewGroup.LayoutParams params = content.getLayoutParams();
                if (visible.bottom > 0 && params.height != visible.bottom) {
                    params.height = visible.bottom;
                    content.requestLayout();
                }
            }
        });
    }
}
