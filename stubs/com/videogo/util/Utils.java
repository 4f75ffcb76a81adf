/* Stand-in for the camera SDK's com.videogo.util.Utils (not served by any registry): toasts, error texts and the size of the video view. */
package com.videogo.util;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class Utils {

    public static void showToast(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }

    /** The text of resId followed by the error code, e.g. "Play failed (400003)". */
    public static String getErrorTip(Context context, int resId, int errorCode) {
        return context.getString(resId) + " (" + errorCode + ")";
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The video view's size for a picture of height/width ratio: in portrait it takes the screen
     * width (the given local height when the ratio is 0); otherwise it fills the screen height and
     * keeps the ratio, no wider than the screen.
     */
    public static RelativeLayout.LayoutParams getPlayViewLp(float ratio, int orientation, int localWidth,
            int localHeight, int screenWidth, int screenHeight) {
        int width;
        int height;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = localWidth;
            height = ratio > 0 ? (int) (localWidth * ratio) : localHeight;
        } else {
            height = screenHeight;
            width = ratio > 0 ? Math.min(screenWidth, (int) (screenHeight / ratio)) : screenWidth;
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        return lp;
    }
}
