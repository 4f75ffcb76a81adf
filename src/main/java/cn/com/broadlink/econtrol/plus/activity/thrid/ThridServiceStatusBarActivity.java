/*
 * Wraps a subclass's screen in a layout with a dismissible hint bar about a third-party
 * voice-control service. onCreate installs the wrapper layout, and the overridden setContentView
 * then inflates each subclass layout into the wrapper's content frame. refreshThridServiceStatus
 * builds two setting keys from getModuleId, queries the last added service, and shows either the
 * "added" or the "not added" bar. The hint view's tag records which bar is showing, so closing the
 * bar passes the matching key to commonGuideClose.
 */
package cn.com.broadlink.econtrol.plus.activity.thrid;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.WebActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.data.ThridDeviceBoundInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ThridVoiceServiceIDC;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public abstract class ThridServiceStatusBarActivity extends TitleActivity {

    private FrameLayout         mContentLayout;

    private LinearLayout        mBarLayout;

    private TextView            mBarHintView;

    private ImageButton         mCloseBarBtn;

    private ThridVoiceServiceIDC mThridVoiceServiceIDC;

    /**
     * Both keys stay null until refreshThridServiceStatus builds them from getModuleId.
     */
    private String              mUnAddKey;

    private String              mAddKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the super version because the override below inflates into mContentLayout, which
        // is still null until findView runs.
        super.setContentView(R.layout.thrid_service_status_bar_layout);
        mThridVoiceServiceIDC = ThridVoiceServiceIDC.getInstance();
        findView();
        setListener();
    }

    private void findView() {
        mContentLayout   = (FrameLayout) findViewById(R.id.service_content_layout);
        mBarLayout       = (LinearLayout) findViewById(R.id.bar_layout);
        mBarHintView     = (TextView) findViewById(R.id.thrid_service_enable_hint_view);
        mCloseBarBtn     = (ImageButton) findViewById(R.id.btn_close);
    }

    private void setListener() {
        mCloseBarBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Hides the bar first, then onBarDimiss picks which guide key to close from the
                // hint view's tag.
                mBarLayout.setVisibility(View.GONE);
                onBarDimiss();
            }
        });
    }
    
    // Subclass layouts are inflated into the content area below the status bar
    @Override
    public void setContentView(int layoutResID) {
        // attachToRoot is true, so the subclass views become children of the content frame and the
        // wrapper with its bar stays the window content.
        getLayoutInflater().inflate(layoutResID, mContentLayout, true);
    }

    public void barShow(boolean show) {
        mBarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setBarHintText(int iconId, String text) {
        mBarHintView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        mBarHintView.setText(text);
    }

    public void setBarHintText(String text) {
        mBarHintView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        mBarHintView.setText(text);
    }

    public void onBarDimiss() {
        // A non-null tag is only set by showGuideAddHintBar, so it means the "added" bar is
        // showing; showGuideUnAddHintBar clears it to null.
        Object info = mBarHintView.getTag();
        String s = info==null ? mUnAddKey : mAddKey;
        AppContents.getSettingInfo().commonGuideClose(s);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    public void refreshThridServiceStatus() {
        mUnAddKey = getModuleId() + "_unadd_guide";
        mAddKey   = getModuleId() + "_add_guide";
        // The query runs only when commonGuide returns true for at least one of the two keys.
        if (AppContents.getSettingInfo().commonGuide(mAddKey) || AppContents.getSettingInfo().commonGuide(mUnAddKey)) {
            mThridVoiceServiceIDC.queryLastAddService(this, new ThridVoiceServiceIDC.QueryLastAddServiceListener() {
                @Override
                public void onQuery(ThridDeviceBoundInfo info) {
                    // The callback may arrive after the activity has started finishing, so no
                    // views are updated then.
                    if(isFinishing()) {
                        return;
                    }
                    // A null result is treated as no service added yet, which selects the "not
                    // added" bar.
                    if (info == null) {
                        showGuideUnAddHintBar();
                    } else {
                        showGuideAddHintBar(info);
                    }
                }
            });
        }
    }

    public abstract String getModuleId();

    public void showGuideAddHintBar(final ThridDeviceBoundInfo info) {
        // Each show method checks only its own key. For example, if the "not added" key has been
        // closed and the query returns null, no bar appears even though the "added" key still
        // passes.
        if (AppContents.getSettingInfo().commonGuide(mAddKey)) {
            mBarLayout.setVisibility(View.VISIBLE);
            String verStr = getString(R.string.str_learn_how_to_use);
            String hintStr = getString(R.string.str_add_tmail_service_format, info.getName(), verStr);
            mBarHintView.setText(getSpannable(hintStr, verStr));
            // LinkMovementMethod lets the TextView handle touches on the styled span text.
            mBarHintView.setMovementMethod(LinkMovementMethod.getInstance());
            mBarHintView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_yellow_check, 0, 0, 0);
            // Stores the info so a later dismissal closes the "added" key rather than the "not
            // added" one.
            mBarHintView.setTag(info);
            mBarHintView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_TITLE", getString(R.string.str_voice_ctrl_guide));
                    // The web page address comes from the queried service info, and the title is a
                    // fixed string resource.
                    intent.putExtra("INTENT_URL", info.getVoicehelppage());
                    intent.setClass(ThridServiceStatusBarActivity.this, WebActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    public void showGuideUnAddHintBar() {
        if (AppContents.getSettingInfo().commonGuide(mUnAddKey)) {
            mBarLayout.setVisibility(View.VISIBLE);
            String verStr = getString(R.string.str_add_service);
            String hintStr = getString(R.string.str_use_tmail_service_ctrl_format, verStr);
            mBarHintView.setText(getSpannable(hintStr, verStr));
            mBarHintView.setMovementMethod(LinkMovementMethod.getInstance());
            mBarHintView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            mBarHintView.setTag(null);
            mBarHintView.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    Intent intent = new Intent();
                    // Opens the service list so the user can add a service; this bar has no info
                    // to pass along.
                    intent.setClass(ThridServiceStatusBarActivity.this, ThridServiceListActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    public SpannableStringBuilder getSpannable(String hintStr, String verStr) {
        // lastIndexOf colours the final occurrence of verStr, so text earlier in hintStr that
        // repeats it is left alone. For example, with hintStr "Tap Learn" and verStr "Learn",
        // startIndex is 4 and endIndex is 9.
        int startIndex = hintStr.lastIndexOf(verStr);
        int endIndex = startIndex + verStr.length();
        SpannableStringBuilder spannable = new SpannableStringBuilder(hintStr);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range outside the
        // colour span.
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(
                R.color.bl_yellow_color)), startIndex, endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(null, startIndex, endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
