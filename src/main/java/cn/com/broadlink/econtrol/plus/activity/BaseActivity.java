package cn.com.broadlink.econtrol.plus.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.DatabaseHelper;
import cn.com.broadlink.econtrol.plus.view.BLTitleRightGuideView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Base of every screen: keeps the screen in the application's activity list, tints the status
 * bar, hands out the database helper and closes the screen on a swipe from the left edge.
 */
public class BaseActivity extends FragmentActivity {

    /** A swipe that starts within this many dp of the left edge and moves right closes the screen. */
    private static final int      SWIPE_EDGE_DP     = 24;

    public EControlApplication     mApplication;

    public SystemBarTintManager    mSystemBarTintManager;

    private DatabaseHelper         mDatabaseHelper;

    private boolean                mSwipeBackEnable  = true;

    private GestureDetector        mSwipeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (EControlApplication) getApplication();
        mApplication.mActivityList.add(this);

        mSystemBarTintManager = new SystemBarTintManager(this);

        final int edge = BLCommonUtils.dip2px(this, SWIPE_EDGE_DP);
        mSwipeDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mSwipeBackEnable && e1 != null && e1.getX() <= edge && velocityX > Math.abs(velocityY)
                        && e2.getX() - e1.getX() > edge) {
                    back();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mSwipeBackEnable && mSwipeDetector != null && mSwipeDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackEnable = enable;
    }

    /**
     * The helper is opened on first use and released when the screen is destroyed.
     */
    public DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * The title bar's back button and the back key both land here.
     */
    protected void back() {
        closeInputMethod();
        finish();
    }

    public void activityFinish() {
        finish();
    }

    public void closeInputMethod() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    /**
     * True when the touch falls inside the view's area on screen.
     */
    public boolean inRangeOfView(View view, MotionEvent ev) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        return !(ev.getRawX() < x || ev.getRawX() > (x + view.getWidth()) || ev.getRawY() < y
                || ev.getRawY() > (y + view.getHeight()));
    }

    /**
     * Lays the guide over the whole window, pointing at the given title button; its OK button
     * removes it again.
     */
    public void showTilteRightGuidView(Button targetView, String tip) {
        final BLTitleRightGuideView guideView = new BLTitleRightGuideView(this);
        FrameLayout content = (FrameLayout) getWindow().getDecorView();
        guideView.setContentView(content);
        guideView.setTargetView(targetView);

        ImageView arrow = new ImageView(this);
        arrow.setImageResource(R.drawable.icon_arrow_up);
        guideView.setImgArrowView(arrow);

        TextView tipView = new TextView(this);
        tipView.setText(tip);
        tipView.setTextColor(getResources().getColor(android.R.color.white));
        guideView.setGuidTipView(tipView);

        Button ok = new Button(this);
        ok.setText(R.string.str_common_sure);
        ok.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                guideView.hide();
            }
        });
        guideView.setBtnOk(ok);
        guideView.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mApplication.mActivityList.remove(this);
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }
}
