/*
 * Shown after cloud matching of air conditioner codes times out or fails. INTENT_TYPE chooses
 * which of the two panels is visible and INTENT_TITLE supplies the title. Rematch returns
 * RESULT_OK to the launching screen and finishes; feedback opens RMAddWishActivity; the add-custom
 * link starts AddRmSubModuleActivity, passing the device and icon through. Back and the cancel
 * button both ask before giving up, and on yes they open RMAcTvBrandListActivity.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class RMCloudAcMatchFailActivity extends TitleActivity {

    /**
     * Values of INTENT_TYPE; a missing extra counts as TYPE_TIMEOUT.
     */
    public static final int TYPE_TIMEOUT = 0;
    public static final int TYPE_FAIL = 1;

    private LinearLayout    mLLTimeout;
    private LinearLayout    mLLFail;
    private Button          mBtnRematch;
    private Button          mBtnFeedback;
    private TextView        mTVAddCustom;

    private int             mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_cloud_ac_match_fail_layout);
        initData();
        findView();
        setListener();
        initView();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    private void showExitDialog() {
        BLAlert.showDilog(RMCloudAcMatchFailActivity.this, null, getString(R.string.str_rm_code_match_give_up_hint),
                getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // Only the positive choice acts. This screen is not finished here; the
                        // brand list is started on top of it.
                        Intent intent = new Intent(RMCloudAcMatchFailActivity.this, RMAcTvBrandListActivity.class);
                        startActivity(intent);
                    }
                });
    }

    private void initData() {
        mType = getIntent().getIntExtra("INTENT_TYPE", TYPE_TIMEOUT);
    }

    private void findView() {
        mLLTimeout = (LinearLayout) findViewById(R.id.ll_timeout);
        mLLFail = (LinearLayout) findViewById(R.id.ll_fail);
        mBtnRematch = (Button) findViewById(R.id.btn_rematch);
        mBtnFeedback = (Button) findViewById(R.id.btn_feedback);
        mTVAddCustom = (TextView) findViewById(R.id.tv_add_custom);
    }

    private void setListener() {
        // Cancel sits on the left title button in white and leads to the same dialog as back.
        setLeftButtonOnClickListener(R.string.str_common_cancel, Color.parseColor("#FFFFFF"), 0, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showExitDialog();
            }
        });
        mBtnRematch.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The launching screen receives RESULT_OK with no data.
                setResult(RESULT_OK);
                finish();
            }
        });
        mBtnFeedback.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(RMCloudAcMatchFailActivity.this, RMAddWishActivity.class);
                intent.putExtra("INTENT_NAME", getString(R.string.str_devices_air_conditioner));
                startActivity(intent);
            }
        });
        mTVAddCustom.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                // The device and icon extras this screen received are copied through unchanged,
                // with the air conditioner name and type 23 added.
                intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
                intent.putExtra("INTENT_NAME", getString(R.string.str_devices_air_conditioner));
                intent.putExtra("INTENT_ICON", getIntent().getStringExtra("INTENT_ICON"));
                intent.putExtra("INTENT_TYPE", 23);
                intent.setClass(RMCloudAcMatchFailActivity.this, AddRmSubModuleActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initView() {
        setTitle(getIntent().getStringExtra("INTENT_TITLE"));
        // Any other type leaves both panels as the layout declares them.
        switch (mType) {
        case TYPE_TIMEOUT:
            mLLTimeout.setVisibility(View.VISIBLE);
            mLLFail.setVisibility(View.GONE);
            break;

        case TYPE_FAIL:
            mLLTimeout.setVisibility(View.GONE);
            mLLFail.setVisibility(View.VISIBLE);
            break;

        default:
            break;
        }
    }

}
