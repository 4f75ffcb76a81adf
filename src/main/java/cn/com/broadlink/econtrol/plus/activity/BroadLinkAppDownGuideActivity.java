/*
 * Shows a download guide screen with two scaled images, a download button and a skip button. On
 * creation it stores today's date as the guide time and sizes the images to the screen width.
 * Download tries an app-store page first and opens a web page instead when the store link cannot
 * be started. Skip sends the user to the account screen, gesture unlock or the home page,
 * depending on the saved user and settings, and then closes this screen.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLBroadLinkAppGuideHelper;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class BroadLinkAppDownGuideActivity extends TitleActivity {

    private ImageView mIVPic1;
    private ImageView mIVPic2;
    private Button    mBtnDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.active_broadlink_download_guide);

        setTitle(R.string.common_broadlink_app_page_title, getResources().getColor(R.color.text_black));
        setTitleBackgroundColor(Color.WHITE);
        // findView must run first, because initView and setListener both use the view fields it
        // fills.
        findView();
        initView();
        setListener();
    }

    private void findView(){
        mIVPic1 = (ImageView) findViewById(R.id.iv_pic_1);
        mIVPic2 = (ImageView) findViewById(R.id.iv_pic_2);
        mBtnDownload = (Button) findViewById(R.id.btn_down);
    }

    private void initView() {
        // 记录引导时间
        BLBroadLinkAppGuideHelper broadLinkAppGuideHelper = new BLBroadLinkAppGuideHelper();
        // Saves today's date, so BLBroadLinkAppGuideHelper.needGuide returns false until the date
        // changes.
        broadLinkAppGuideHelper.guided(this);

        // image size 690 × 300
        int w690 = 690;
        int h300 = 300;
        // The images span the screen width minus 30dp and keep the 690:300 ratio. For example,
        // with P_WIDTH 1080 at density 3 the width is 1080 - 90 = 990 and the height is 990 * 300
        // / 690 = 430.4, truncated to 430. The float cast stops 300 / 690 from being integer
        // division, which would give a height of 0.
        int targetWidth = BLSettings.P_WIDTH - BLCommonUtils.dip2px(this, 30);
        int targetHeight = (int) (targetWidth * (float) h300 / w690);
        // The cast assumes the parent is a LinearLayout; any other parent type throws
        // ClassCastException.
        LinearLayout.LayoutParams pic1Params = (LinearLayout.LayoutParams) mIVPic1.getLayoutParams();
        pic1Params.width = targetWidth;
        pic1Params.height = targetHeight;
        mIVPic1.setLayoutParams(pic1Params);

        LinearLayout.LayoutParams pic2Params = (LinearLayout.LayoutParams) mIVPic2.getLayoutParams();
        pic2Params.width = targetWidth;
        pic2Params.height = targetHeight;
        mIVPic2.setLayoutParams(pic2Params);

        setRightButtonOnClickListener(getResources().getString(R.string.common_broadlink_app_skip),
                R.color.ac_sleep_toggle, new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View view) {
                        intoApp();
                    }
                });
    }

    private void intoApp(){
        Intent intent = new Intent();
        // An empty user id opens the account screen. Otherwise a saved gesture password requires
        // unlocking first, and without one the home page opens directly with INTENT_ACTION set.
        if (TextUtils.isEmpty(AppContents.getUserInfo().getUserId())) {
            intent.setClass(BroadLinkAppDownGuideActivity.this, AccountMainActivity.class);
        } else {
            if(!TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())){
                intent.setClass(this, GestureUnlockActivity.class);
            }else{
                intent.putExtra("INTENT_ACTION",true);
                intent.setClass(this  , HomePageActivity.class);
            }
        }
        startActivity(intent);
        // Finishing removes the guide from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    private void setListener(){
        mBtnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The browser page opens only when toMarket reports that starting the store intent
                // threw.
                if(!toMarket()){
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri contentUrl = Uri.parse("https://dl.vendor.example/app");
                    intent.setData(contentUrl);
                    startActivity(intent);
                }
            }
        });
    }

    private boolean toMarket() {

        try {
            Uri uri = Uri.parse("market://details?id=cn.com.broadlink.econtrol.international");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK starts the store page in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
