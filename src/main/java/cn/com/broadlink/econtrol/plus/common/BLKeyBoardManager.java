package cn.com.broadlink.econtrol.plus.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Keeps a full-screen page usable while the soft keyboard is open: the page's content shrinks to
 * the part of the window the keyboard leaves visible, and grows back when it closes.
 */
public class BLKeyBoardManager {

    private final Activity mActivity;

    private View           mContentChild;

    private int            mLastVisibleHeight;

    private BLKeyBoardManager(Activity activity) {
        mActivity = activity;
    }

    public static BLKeyBoardManager getInstance(Activity activity) {
        return new BLKeyBoardManager(activity);
    }

    public void init() {
        FrameLayout content = (FrameLayout) mActivity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) {
            return;
        }
        mContentChild = content.getChildAt(0);
        mContentChild.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeToVisibleArea();
            }
        });
    }

    private void resizeToVisibleArea() {
        Rect visible = new Rect();
        mContentChild.getWindowVisibleDisplayFrame(visible);
        int visibleHeight = visible.bottom;
        if (visibleHeight == mLastVisibleHeight || visibleHeight <= 0) {
            return;
        }
        int fullHeight = mContentChild.getRootView().getHeight();
        ViewGroup.LayoutParams params = mContentChild.getLayoutParams();
        // More than a quarter of the window hidden means the keyboard is up.
        params.height = fullHeight - visibleHeight > fullHeight / 4 ? visibleHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        mContentChild.requestLayout();
        mLastVisibleHeight = visibleHeight;
    }
}
