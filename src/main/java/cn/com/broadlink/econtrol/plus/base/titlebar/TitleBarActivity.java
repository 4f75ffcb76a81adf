/*
 * Base activity that places a shared title bar above every subclass screen. onCreate installs the
 * frame layout through the superclass. The overridden setContentView then inflates each subclass
 * layout into the body frame under the bar, so a subclass must call super.onCreate before
 * setContentView. Protected helpers add a title, a subtitle, left and right buttons and an
 * overflow popup, and all of the buttons are built by createBtn. On API 19+ with a usable status
 * bar, the bar stretches under the status bar and the body padding follows it.
 */
package cn.com.broadlink.econtrol.plus.base.titlebar;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.base.titlebar.data.TitleBtnInfo;
import cn.com.broadlink.econtrol.plus.base.titlebar.helper.TitleBarPopupViewHelper;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.util.Arrays;
import java.util.List;

public class TitleBarActivity extends BaseActivity {
    /**
     * Receives the subclass layouts. Its top padding keeps them below the title bar.
     */
    private FrameLayout                    mBody;
    private LinearLayout                   mLeftBtnContainerLayout;
    private LinearLayout                   mRightBtnContainerLayout;
    private TextView                       mTitle;
    private TextView                       mSubTiteView;
    protected FrameLayout                  mContentLayout;
    private RelativeLayout                   mTitleLayout;
    /**
     * Used for buttons whose TitleBtnInfo color is 0. setStyle changes it, so only buttons created
     * after that call pick up the new color.
     */
    private int                            mTitleTextColor = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This call must go to the superclass, because this class's own setContentView inflates
        // into mBody, which findView has not set yet.
        super.setContentView(R.layout.title_new_layout);
        setSwipeBackEnable(true);
        findView();
        init();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Adds the subclass layout as a child of the body frame instead of replacing the whole
        // window content.
        getLayoutInflater().inflate(layoutResID, mBody, true);
    }

    private void findView() {
        mBody = (FrameLayout) this.findViewById(R.id.body);
        mContentLayout = (FrameLayout) this.findViewById(R.id.content_layout);
        mTitleLayout = (RelativeLayout) this.findViewById(R.id.title_layout);
        mLeftBtnContainerLayout = (LinearLayout) this.findViewById(R.id.left_container_layout);
        mRightBtnContainerLayout = (LinearLayout) this.findViewById(R.id.right_container_layout);
        mTitle = (TextView) this.findViewById(R.id.title_view);
        mSubTiteView = (TextView) this.findViewById(R.id.sub_title_view);
    }

    private void init() {
        // In the immersive case the title bar grows to cover the status bar. The content frame
        // stops fitting system windows because the padding is now applied here.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (mSystemBarTintManager.isStatusBarAvailable())) {
            setTitleTopMargin(BLSettings.STATUS_HEIGHT);
            setFitsSystemWindows(false);
        }
    }

    protected void setFitsSystemWindows(boolean flag) {
        mContentLayout.setFitsSystemWindows(flag);
    }

    private void setTitleTopMargin(int top) {
        // lp.height must be a fixed pixel size for the addition to act as a height. Example: a
        // 90px bar and a STATUS_HEIGHT of 50 give a height of 140 and a top padding of 50, which
        // keeps the title below the status bar, plus a body padding of 140. Only init calls this
        // method, and a second call would add the status height again.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTitleLayout.getLayoutParams();
        lp.height += top;
        mTitleLayout.setLayoutParams(lp);
        mTitleLayout.setPadding(0, top, 0, 0);
        mBody.setPadding(0, lp.height, 0, 0);
    }

    @Override
    public void onBackPressed() {
        // The back key goes through back() instead of the default finish.
        back();
    }

    @Override
    public void activityFinish(){
        // back() runs before the superclass finish.
        back();
        super.activityFinish();
    }

    protected void titleBarGone() {
        // Hiding the bar alone would leave the body's top padding as a blank strip, so the padding
        // is cleared as well.
        mTitleLayout.setVisibility(View.GONE);
        setBodyFullScreen();
    }
    
    /**
     * Padding is a fixed 45dp title height, plus STATUS_HEIGHT on API 19+ with a usable status
     * bar. Example: at density 2
     * that is 90px plus the status height.
     */
    public void titleBarVisble() {
        mTitleLayout.setVisibility(View.VISIBLE);
        int height = BLCommonUtils.dip2px(this, 45);
        boolean isImmersiveSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && mSystemBarTintManager.isStatusBarAvailable();
        mBody.setPadding(0, isImmersiveSettings ? height + BLSettings.STATUS_HEIGHT : height, 0, 0);
    }

    protected void setBodyFullScreen() {
        mBody.setPadding(0, 0, 0, 0);
    }

    protected void removeLeftAllViews() {
        mLeftBtnContainerLayout.removeAllViews();
    }

    protected void removeRightAllViews() {
        mRightBtnContainerLayout.removeAllViews();
    }
    protected void setStyle(int titleTextColor, Integer backgroundColor) {
        // A text color of 0 keeps the current one, and a null background leaves the bar's
        // background as it is.
        if (titleTextColor != 0) {
            mTitleTextColor = titleTextColor;
            mTitle.setTextColor(titleTextColor);
            mSubTiteView.setTextColor(titleTextColor);
        }
        if(backgroundColor != null){
            mTitleLayout.setBackgroundColor(backgroundColor);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // From API 23 on, a light bar background asks for dark status bar icons. Otherwise
                // every system UI flag is cleared, because setSystemUiVisibility replaces the
                // whole flag set.
                if (BLCommonUtils.isLightColor(backgroundColor)) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    getWindow().getDecorView().setSystemUiVisibility(0);
                }
            }
        }
    }

    @Override
    public void setTitle(int resid) {
        mTitle.setText(getString(resid));
    }

    protected void setTitle(String title) {
        mTitle.setText(title);
    }

    protected void setTitle(Drawable leftDrawable, Drawable rightDrawable, String title, OnSingleClickListener listener) {
        mTitle.setText(title);
        // The title itself becomes clickable, with an optional drawable on each side.
        mTitle.setOnClickListener(listener);
        mTitle.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
    }

    protected void setSubTitle(int resid) {
        setSubTitle(getString(resid));
    }

    protected void setSubTitle(String title) {
        // This is the only place in this class that changes the subtitle's visibility, and it only
        // ever shows it.
        mSubTiteView.setVisibility(View.VISIBLE);
        mSubTiteView.setText(title);
    }

    protected Button setBackVisible() {
        return setBackVisible(getResources().getDrawable(R.drawable.btn_back_white));
    }

    protected Button setBackVisible(Drawable drawable) {
        // Each call appends another back button. The returned Button lets the caller adjust it
        // further.
        return addLeftBtn(drawable, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                back();
            }
        });
    }

    protected Button setBackVisible(int resid) {
        return addLeftBtn(resid, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                back();
            }
        });
    }

    protected Button addLeftBtn(int resid, OnSingleClickListener listener) {
        return addLeftBtn(getString(resid), listener);
    }

    protected Button addLeftBtn(String title, OnSingleClickListener listener) {
        TitleBtnInfo data = new TitleBtnInfo();
        data.setText(title);
        return addLeftBtn(data, listener);
    }

    protected Button addLeftBtn(Drawable img, OnSingleClickListener listener) {
        TitleBtnInfo data = new TitleBtnInfo();
        data.setDrawable(img);
        return addLeftBtn(data, listener);
    }

    protected Button addLeftBtn(TitleBtnInfo data, OnSingleClickListener listener) {
        Button btn = createBtn(data);
        btn.setOnClickListener(listener);
        // Buttons are appended, so the left buttons appear in the order they were added.
        mLeftBtnContainerLayout.addView(btn);
        return btn;
    }

    protected Button addRightBtn(int resid, OnSingleClickListener listener) {
        return addRightBtn(getString(resid), listener);
    }

    protected Button addRightBtn(String title, OnSingleClickListener listener) {
        TitleBtnInfo data = new TitleBtnInfo();
        data.setText(title);
        return addRightBtn(data, listener);
    }

    protected Button addRightBtn(Drawable img, OnSingleClickListener listener) {
        TitleBtnInfo data = new TitleBtnInfo();
        data.setDrawable(img);
        return addRightBtn(data, listener);
    }

    protected Button addRightBtn(TitleBtnInfo data, OnSingleClickListener listener) {
        Button btn = createBtn(data);
        btn.setOnClickListener(listener);
        // Buttons are appended, so the right buttons keep the order of their calls.
        mRightBtnContainerLayout.addView(btn);
        return btn;
    }

    protected Button addMoreBtn(String[] resName, final OnSingleItemClickListener listener) {
        return addMoreBtn(getResources().getDrawable(R.drawable.btn_more), resName, listener);
    }

    protected Button addMoreBtn(Drawable img, String[] resName, final OnSingleItemClickListener listener) {
        return addMoreBtn(img, Arrays.asList(resName), listener);
    }

    protected Button addMoreBtn(List<String> list, final OnSingleItemClickListener listener) {
        return addMoreBtn(getResources().getDrawable(R.drawable.btn_more), list, listener);
    }

    protected Button addMoreBtn(Drawable img, List<String> list, final OnSingleItemClickListener listener) {
        // The popup is built once, when the button is added. Every click then shows that same
        // popup anchored at the tapped button.
        final TitleBarPopupViewHelper titleBarPopupViewHelper = TitleBarPopupViewHelper.creater(this);
        final PopupWindow popupWindow = titleBarPopupViewHelper.createListPopupView(list, listener);
        return addRightBtn(img, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                titleBarPopupViewHelper.showPopupView(popupWindow, v);
            }
        });
    }

    private Button createBtn(TitleBtnInfo data) {
        Button btn = new Button(this);
        // With no background and a minimum width of 0, the button shrinks to its text or icon plus
        // 10dp on each side, and its height fills the container.
        btn.setBackgroundDrawable(null);
        btn.setMinWidth(0);
        btn.setMinimumWidth(0);
        btn.setPadding(BLCommonUtils.dip2px(this, 10), 0, BLCommonUtils.dip2px(this, 10), 0);
        btn.setGravity(Gravity.CENTER);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // A TitleBtnInfo color of 0 falls back to the title text color in force at creation time.
        btn.setTextColor(data.getColor() == 0 ? mTitleTextColor : data.getColor());
        btn.setText(data.getText());
        btn.setCompoundDrawablesWithIntrinsicBounds(data.getDrawable(), null, null, null);
        btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        return btn;
    }
}
