/*
 * Full line control screen for a TC panel: each of up to three line controls sends a line on or
 * off code, and the all-on/all-off buttons send the code named by their tag. The module is read
 * from mModuleInfo, inherited from RMBaseActivity, and its type decides how many line controls are
 * shown. The title menu offers timing and properties, handled by the base class's
 * toTimeListActivity and toAttributeActivity.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.view.BLRMControlBtnView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * TC 路控制 界面
 */
public class RMTcSwitchActivity extends RMBaseActivity implements View.OnClickListener {

    private RelativeLayout    mAllLayout;

    private Button            mAllOffBtn;         //全关
    private Button            mAllOnBtn;          //全开

    private BLRMControlBtnView  mLineOneView;
    private BLRMControlBtnView  mLineTwoView;
    private BLRMControlBtnView  mLineThreeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tc_switch_layout);

        findView();
        setListener();
        initView();
    }

    private void findView() {
        mAllLayout = (RelativeLayout) findViewById(R.id.all_layout);

        mAllOffBtn = (Button) findViewById(R.id.btn_line_all_off);
        mAllOnBtn = (Button) findViewById(R.id.btn_line_all_on);

        mLineOneView = (BLRMControlBtnView) findViewById(R.id.line_1_control);
        mLineTwoView = (BLRMControlBtnView) findViewById(R.id.line_2_control);
        mLineThreeView = (BLRMControlBtnView) findViewById(R.id.line_3_control);
    }

    /**
     * Only the two all buttons use onClick; each line control's down action sends "line_N_off" and
     * its up action "line_N_on", for N from 1 to 3.
     */
    private void setListener() {
        mAllOffBtn.setOnClickListener(this);
        mAllOnBtn.setOnClickListener(this);

        mLineOneView.setOnDownClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                sendIRCode("line_1_off");
            }
        });
        mLineOneView.setOnUpClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                sendIRCode("line_1_on");
            }
        });
        mLineTwoView.setOnDownClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                sendIRCode("line_2_off");
            }
        });
        mLineTwoView.setOnUpClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                sendIRCode("line_2_on");
            }
        });
        mLineThreeView.setOnDownClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                sendIRCode("line_3_off");
            }
        });
        mLineThreeView.setOnUpClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                sendIRCode("line_3_on");
            }
        });
    }

    private void initView() {

        if (mModuleInfo.getType() == 15) {
            mAllLayout.setVisibility(View.GONE);
            mLineTwoView.setVisibility(View.GONE);
            mLineThreeView.setVisibility(View.GONE);
        } else if (mModuleInfo.getType() == 16) {
            mLineThreeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag of the all-on or all-off button is passed straight to sendIRCode as the function
        // name.
        String tag = (String) v.getTag();
        sendIRCode(tag);
    }

    @Override
    protected String[] titleMenu() {
        // Entries are positional: index 0 is timing and index 1 properties, matching
        // onMoreMenuItemClick.
        return new String[] { getString(R.string.str_appliances_more_timing),
                getString(R.string.str_common_properties) };
    }

    @Override
    protected void onMoreMenuItemClick(int position) {
        // Any position other than 0 opens properties.
        if (position == 0) {
            toTimeListActivity();
        } else {
            toAttributeActivity();
        }
    }
}
