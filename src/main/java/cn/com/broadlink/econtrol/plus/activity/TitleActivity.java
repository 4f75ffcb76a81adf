package cn.com.broadlink.econtrol.plus.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.adapter.TitleMoreAdapter;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.view.FloatGuideView;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Screen with the app's title bar: a centred title, one button on the left (usually back) and one
 * on the right. The subclass layout goes into the body below the bar. A colour argument of 0 keeps
 * the button's current text colour, a text id of 0 its current text; a drawable id of 0 or a null
 * drawable shows no icon.
 */
public class TitleActivity extends BaseActivity {

    /** Height of the bar, as in title_activity_layout. */
    private static final int TITLE_HEIGHT_DP = 45;

    private RelativeLayout mTitleLayout;

    private FrameLayout    mBody;

    private TextView       mTitleView;

    private Button         mLeftButton;

    private Button         mRightButton;

    private int            mTitleHeight;

    private PopupWindow    mMoreWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.title_activity_layout);
        mTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        mBody = (FrameLayout) findViewById(R.id.body);
        mTitleView = (TextView) findViewById(R.id.title_view);
        mLeftButton = (Button) findViewById(R.id.title_left_btn);
        mRightButton = (Button) findViewById(R.id.title_right_btn);
        mTitleHeight = BLCommonUtils.dip2px(this, TITLE_HEIGHT_DP);
        mBody.setPadding(0, mTitleHeight, 0, 0);
    }

    @Override
    public void setContentView(int layoutResID) {
        mBody.removeAllViews();
        getLayoutInflater().inflate(layoutResID, mBody, true);
    }

    @Override
    public void setContentView(View view) {
        mBody.removeAllViews();
        mBody.addView(view);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitleView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getText(titleId));
    }

    public void setTitle(int titleId, int color) {
        setTitle(titleId);
        setTitleTextColor(color);
    }

    public void setTitle(String title, int color) {
        setTitle(title);
        setTitleTextColor(color);
    }

    public void setTitleTextColor(int color) {
        mTitleView.setTextColor(color);
    }

    public void setTitleBackgroundColor(int color) {
        mTitleLayout.setBackgroundColor(color);
    }

    /**
     * Hides the bar; the body then starts at the top of the screen.
     */
    public void setTitleBarGone() {
        mTitleLayout.setVisibility(View.GONE);
        mBody.setPadding(0, 0, 0, 0);
    }

    /**
     * The body starts at the top of the screen, under the bar.
     */
    public void setBodyNoPadding() {
        mBody.setPadding(0, 0, 0, 0);
    }

    /**
     * The body starts this many pixels from the top of the screen.
     */
    public void setBodyPadding(int top) {
        mBody.setPadding(0, top, 0, 0);
    }

    public void setBodyImageResource(int resId) {
        mBody.setBackgroundResource(resId);
    }

    public Button getLeftButton() {
        return mLeftButton;
    }

    public Button getRightButton() {
        return mRightButton;
    }

    /**
     * White back arrow; a tap goes back.
     */
    public void setBackWhiteVisible() {
        setBackWhitVisible(0);
    }

    /**
     * White back arrow followed by the text (0: none); a tap goes back.
     */
    public void setBackWhitVisible(int textId) {
        setBackVisible(textId, Color.WHITE, R.drawable.btn_back_white);
    }

    /**
     * The text alone as back button.
     */
    public void setBackVisible(int textId) {
        setBackVisible(textId, 0, 0);
    }

    public void setBackVisible(int textId, int color, int drawableId) {
        setLeftButtonOnClickListener(textId, color, drawableId, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                back();
            }
        });
    }

    /**
     * Keeps the left button as it looks and gives it a new action.
     */
    public void setLeftButtonOnClickListener(OnSingleClickListener listener) {
        mLeftButton.setVisibility(View.VISIBLE);
        mLeftButton.setOnClickListener(listener);
    }

    public void setLeftButtonOnClickListener(int textId, int color, int drawableId, OnSingleClickListener listener) {
        setLeftButtonOnClickListener(textId == 0 ? null : getString(textId), color,
                drawableId == 0 ? null : getResources().getDrawable(drawableId), listener);
    }

    public void setLeftButtonOnClickListener(String text, int color, Drawable drawable, OnSingleClickListener listener) {
        setButton(mLeftButton, text, color, drawable, listener);
    }

    /**
     * Icon alone as right button.
     */
    public void setRightButtonOnClickListener(int drawableId, OnSingleClickListener listener) {
        setButton(mRightButton, "", 0, getResources().getDrawable(drawableId), listener);
    }

    public void setRightButtonOnClickListener(int textId, int color, OnSingleClickListener listener) {
        setRightButtonOnClickListener(getString(textId), color, listener);
    }

    public void setRightButtonOnClickListener(String text, int color, OnSingleClickListener listener) {
        setButton(mRightButton, text, color, null, listener);
    }

    public void setRightButtonOnClickListener(int textId, int color, int drawableId, OnSingleClickListener listener) {
        setButton(mRightButton, textId == 0 ? null : getString(textId), color,
                drawableId == 0 ? null : getResources().getDrawable(drawableId), listener);
    }

    public void setRightWhitTextBtnOnClickListener(String text, OnSingleClickListener listener) {
        setRightButtonOnClickListener(text, Color.WHITE, listener);
    }

    public void setRightButtonText(int textId) {
        mRightButton.setText(textId);
    }

    public void setRightButtonTextColor(int color) {
        mRightButton.setTextColor(color);
    }

    public void setRightVisibility(int visibility) {
        mRightButton.setVisibility(visibility);
    }

    public void setRightButtonGone() {
        mRightButton.setVisibility(View.GONE);
    }

    /**
     * The right button opens a list of the adapter's rows under it; a tap on a row calls
     * onMoreItemClick with its position and item.
     */
    public void setMoreAdapter(final TitleMoreAdapter adapter) {
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(Color.WHITE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMoreItemClick(position, adapter.getItem(position));
            }
        });
        mMoreWindow = new PopupWindow(listView, BLCommonUtils.dip2px(this, 160), RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        mMoreWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mMoreWindow.setOutsideTouchable(true);
        setRightButtonOnClickListener(R.drawable.btn_more, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                mMoreWindow.showAsDropDown(mRightButton);
            }
        });
    }

    /** Opens the more list (set by setMoreAdapter) under the right button. */
    public void showMoreSelectWindow() {
        if (mMoreWindow != null) {
            mMoreWindow.showAsDropDown(mRightButton);
        }
    }

    public void hideMoreSelectWindow() {
        if (mMoreWindow != null && mMoreWindow.isShowing()) {
            mMoreWindow.dismiss();
        }
    }

    /**
     * A row of the more list was tapped; screens that set a more adapter override this.
     */
    public void onMoreItemClick(int position, Object object) {
    }

    /**
     * Shows the guide text at the target view the first time the guide of this tag is asked for;
     * later calls show nothing. The shade, offset and arrow arguments are kept for the callers;
     * the guide places its text beside the target itself.
     */
    public void showGuideView(String tag, View target, boolean shade, int offset, String text, int arrow,
            FloatGuideView.OnFloatViewClickListener listener) {
        if (!AppContents.getSettingInfo().commonGuide(tag)) {
            return;
        }
        AppContents.getSettingInfo().commonGuideClose(tag);
        new FloatGuideView(this).show(this, target, text, listener);
    }

    private void setButton(Button button, String text, int color, Drawable drawable, OnSingleClickListener listener) {
        button.setVisibility(View.VISIBLE);
        if (text != null) {
            button.setText(text);
        }
        if (color != 0) {
            button.setTextColor(color);
        }
        button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        button.setOnClickListener(listener);
    }
}
