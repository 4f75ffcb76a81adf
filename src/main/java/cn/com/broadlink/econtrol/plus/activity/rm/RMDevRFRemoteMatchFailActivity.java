/*
 * Shows the RF pairing failure and offers three ways on: try again, re-choose the remote type, or
 * give up. Try again returns RESULT_OK, which RMDevRFRemoteMatchActivity takes as a request to
 * scan again. The INTENT_VALUE flag chooses between the full tip with a re-choose link and a
 * shorter tip with the link hidden.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class RMDevRFRemoteMatchFailActivity extends TitleActivity {
    private Button mBtnTryAgain;
    private TextView mTVTips, mTVRechoose;
    private boolean mIsFromSelect = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_dev_remote_rf_match_fail_layout);
        setTitle(R.string.str_match_remote);
        setBackVisible(R.string.str_common_cancel, Color.parseColor("#FFFFFF"), 0);
        mIsFromSelect = getIntent().getBooleanExtra("INTENT_VALUE", false);
        
        findView();
        initView();
        setListener();
    }

    @Override
    public void onBackPressed() {
        // Same confirmation as the match screen; giving up here only closes screens and sends no
        // cancel command itself.
        BLAlert.showDilog(
                this, R.string.str_common_hint, R.string.str_match_remote_dialog_message,
                R.string.str_common_give_up, R.string.str_continue_lean,
                new BLAlert.DialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        finishActivity();
                    }
                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    private void findView() {
        mTVTips = (TextView) findViewById(R.id.tv_tips);
        mTVRechoose = (TextView) findViewById(R.id.tv_rechoose);
        mBtnTryAgain = (Button) findViewById(R.id.btn_try_again);
    }

    private void initView() {
        // Without the flag the link is made INVISIBLE rather than GONE, so it still takes its
        // space in the layout.
        if (!mIsFromSelect) {
            mTVTips.setText(R.string.str_match_remote_fail_tip_less);
            mTVRechoose.setVisibility(View.INVISIBLE);
        }
        TextPaint tp = mTVRechoose.getPaint();
        // setFlags replaces the paint's flags, leaving underline as the only one set.
        tp.setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    private void setListener() {
        getLeftButton().setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                onBackPressed();
            }
        });

        mTVRechoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the type picker with INTENT_VALUE true; this screen stays open beneath it.
                Intent intent = new Intent(RMDevRFRemoteMatchFailActivity.this, RMDevRemoteTypeSelectActivity.class);
                intent.putExtra("INTENT_VALUE", true);
                startActivity(intent);
            }
        });

        mBtnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is the retry signal the match screen checks under its request code.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
    
    private void finishActivity() {
        // Closes the match screen and any type picker in the application's activity list, then
        // this one, so no step of the pairing flow is left open.
        for (Activity activity : mApplication.mActivityList) {
            if (activity instanceof RMDevRFRemoteMatchActivity 
                    || activity instanceof RMDevRemoteTypeSelectActivity) {
                activity.finish();
            }
        }
        finish();
    }
}
