/*
 * Shows a media remote with seven keys, each identified by the String tag on its ImageButton. On
 * every resume the whole view tree is scanned and each tagged button gets a "normal" icon if
 * queryCodeList finds codes for its tag, or an "unlearn" icon if not. A click sends the tag's code
 * through sendIRCode and broadcasts a click action when that succeeds. Studying a key opens
 * RMBtnStduyGuideActivity with the module info and a key list, where paired keys such as play and
 * pause are studied together.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.List;

/**
 * RM 媒体页面
 */
public class RMMediaActivity extends RMBaseActivity implements View.OnClickListener {

    /**
     * The button fields are used only to attach listeners; icons and behaviour come from each
     * view's tag.
     */
    private ImageButton mFastBackBtn;

    private ImageButton mPlayBtn;

    private ImageButton mFastForwordBtn;

    private ImageButton mPreviousBtn;

    private ImageButton mPauseBtn;

    private ImageButton mNextBtn;

    private ImageButton mStopBtn;

    /**
     * Text view that leaves the screen through back() instead of sending a code.
     */
    private TextView    mKeyBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rm_medio_layout);

        // The layout supplies its own back control, so the shared title bar is hidden.
        titleBarGone();

        findView();
        setListener();
    }

    private void findView() {
        mFastBackBtn = (ImageButton) findViewById(R.id.btn_rewind);
        mPlayBtn = (ImageButton) findViewById(R.id.btn_play);
        mFastForwordBtn = (ImageButton) findViewById(R.id.btn_fast_forward);
        mPreviousBtn = (ImageButton) findViewById(R.id.btn_prevoous);
        mPauseBtn = (ImageButton) findViewById(R.id.btn_pause);
        mNextBtn = (ImageButton) findViewById(R.id.btn_next);
        mStopBtn = (ImageButton) findViewById(R.id.btn_stop);
        mKeyBack = (TextView) findViewById(R.id.tv_back);
    }

    private void setListener() {
        // All seven keys share onClick, which tells them apart by tag.
        mFastBackBtn.setOnClickListener(this);
        mPlayBtn.setOnClickListener(this);
        mFastForwordBtn.setOnClickListener(this);
        mPreviousBtn.setOnClickListener(this);
        mPauseBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mStopBtn.setOnClickListener(this);
        mKeyBack.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                back();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running on every resume lets icons pick up codes learned on the study screen once this
        // screen returns.
        setButtonAlpha();
    }

    private void setButtonAlpha() {
        // Any ImageButton in the window with a non-empty String tag is refreshed, not only the
        // seven fields.
        List<View> list = BLCommonUtils.getAllChildViews(getWindow().getDecorView());

        for (View view : list) {
            if (view.getTag() instanceof String) {
                String tag = (String) view.getTag();
                if (!TextUtils.isEmpty(tag)) {
                    if (view instanceof ImageButton) {
                        setImageBtnAplha(tag, (ImageButton) view);
                    }
                }
            }
        }
    }

    /**
     * No codes (null or empty list) gives the unlearn icon, otherwise the normal one; a tag
     * outside the seven known names leaves the drawable unchanged.
     */
    private void setImageBtnAplha(String tag, ImageButton btn) {

        List<BLRmButtonCodeInfo> list = queryCodeList(tag);

        if (list == null || list.isEmpty()) {

            if (tag.equals("fast_backward")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_rewind_unlearn));
            } else if (tag.equals("play")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_play_unlearn));
            } else if (tag.equals("fast_forward")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_fast_forward_unlearn));
            } else if (tag.equals("previous")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_previous_unlearn));
            } else if (tag.equals("pause")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause_unlearn));
            } else if (tag.equals("next")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_next_unlearn));
            } else if (tag.equals("stop")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_stop_unlearn));
            }
        } else {
            if (tag.equals("fast_backward")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_rewind_normal));
            } else if (tag.equals("play")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_play_normal));
            } else if (tag.equals("fast_forward")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_fast_forward_normal));
            } else if (tag.equals("previous")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_previous_normal));
            } else if (tag.equals("pause")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_pause_normal));
            } else if (tag.equals("next")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_next_normal));
            } else if (tag.equals("stop")) {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.icon_stop_normal));
            }
        }
    }

    @Override
    protected void onMoreMenuItemClick(int id) {
    }

    @Override
    public void onClick(View v) {
        // The cast expects every registered button to carry a String tag; a null or empty tag does
        // nothing.
        String tag = (String) v.getTag();
        if (!TextUtils.isEmpty(tag)) {
            // The click broadcast is sent only when sendIRCode reports success.
            if (sendIRCode(tag)) {

                Intent intent = new Intent("cn.com.broadlink.econtrol.plus.CLICK_BTN");
                sendBroadcast(intent);
            }
        }
    }

    @Override
    protected void toStudyIRCode(String tag) {

        // Forward and backward, previous and next, and play and pause each share a constant key
        // array, so either button of a pair opens the same list.
        String[] keyArray = null;

        if (tag.equals("fast_backward") || tag.equals("fast_forward")) {
            keyArray = BLRMConstants.MEDIA_FAST_BACKWARD_FORWARD_FUNCTION;
        } else if (tag.equals("previous") || tag.equals("next")) {
            keyArray = BLRMConstants.MEDIA_PREVIOUS_NEXT_FUNCTION;
        } else if (tag.equals("play") || tag.equals("pause")) {
            keyArray = BLRMConstants.MEDIA_PLAY_PAUSE_FUNCTION;
        } else {
            // Any other tag, such as stop, is studied on its own.
            keyArray = new String[] { tag };
        }

        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_ARRAY", keyArray);
        intent.setClass(this, RMBtnStduyGuideActivity.class);
        startActivity(intent);
    }

    @Override
    protected String[] titleMenu() {
        // An empty array gives no title menu items, which matches the empty onMoreMenuItemClick.
        return new String[] {};
    }
}
