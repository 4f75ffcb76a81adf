/*
 * Extends the set-top box channel screen into a channel-learning step where the user can finish,
 * skip or edit. Each refresh uses whether mBtnList is empty to decide two things: whether the Next
 * button or the hint is shown, and whether the title bar offers Skip or Edit. Skipping asks for
 * confirmation first. The negative choice then opens the TV or set-top box control screen for the
 * same room and module, and finishes every listed activity except the home page and the module
 * list.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * 电视/机顶盒频道学习
 */
public class RMTVorStbChannelStudyAcivity extends RMStbChannelActivity {

    private Button      mNextBtn;
    private TextView    mHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mNextBtn = (Button) findViewById(R.id.btn_next);
        mHintView = (TextView) findViewById(R.id.add_channe_hint_view);

        setListener();

        setSwipeBackEnable(false);
    }

    private void setListener() {

        mNextBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Next only calls back(); it does not open another screen here.
                back();
            }
        });
    }

    @Override
    protected void refreshView() {
        super.refreshView();

        // Skips the visibility update while the views are still unassigned, for example if this
        // runs before onCreate has looked them up.
        if (mNextBtn != null) {
            // With no learned buttons, Next is hidden and the hint is shown; with one or more
            // buttons it is the other way round.
            mNextBtn.setVisibility(mBtnList.isEmpty() ? View.GONE : View.VISIBLE);
            mHintView.setVisibility(mBtnList.isEmpty() ? View.VISIBLE : View.GONE);
        }

        if (mBtnList.isEmpty()) {
            // Clearing the right-hand views first keeps repeated refreshes from stacking extra
            // title buttons.
            removeRightAllViews();
            addRightBtn(R.string.str_boot_page_smart_skip,
                    new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {
                            skipAlert();
                        }
                    });
        }
        else {
            removeRightAllViews();
            addRightBtn(R.string.str_common_edit, new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    intoEditBtn();
                }
            });
        }
    }

    /**
     * 跳过添加频道提示
     */
    private void skipAlert() {
        BLAlert.showDilog(this, null, getString(R.string.str_tv_exit_add_channel_hint),
                getString(R.string.str_continue_add), getString(R.string.str_next_time_add),
                new BLDialogOnClickListener() {
                    @Override
                    public void onNegativeClick() {
                        super.onNegativeClick();
                        Intent intent = new Intent();
                        // Room and module are passed on so the control screen opens for the same
                        // device.
                        intent.putExtra("INTENT_ROOM", mRoomInfo);
                        intent.putExtra("INTENT_MODEL", mModuleInfo);

                        // Type 11 opens the TV screen; every other type opens the set-top box
                        // screen.
                        if (mModuleInfo.getType() == 11) {
                            intent.setClass(RMTVorStbChannelStudyAcivity.this, RMTvActivity.class);
                        }
                        else {
                            intent.setClass(RMTVorStbChannelStudyAcivity.this,
                                    RMStbActivity.class);
                        }

                        startActivity(intent);
                        cleanActivityList();
                    }
                });
    }

    /**
     * 关闭除首页和模块列表外的界面
     */
    private void cleanActivityList() {
        // This activity is neither excluded type, so it is finished too.
        for (Activity activity : mApplication.mActivityList) {
            if (!(activity instanceof HomePageActivity) && !(activity instanceof RmModuleListActivity)) {
                activity.finish();
            }
        }
    }
}
