/*
 * Shows a TV number pad whose buttons each carry a function name in their view tag. On every
 * resume, each tagged button's text color is set by whether queryCodeList returns stored codes for
 * that tag. A tap sends the tag's IR code with sendIRCode, and a click broadcast follows only if
 * the send succeeds. When the base class asks for a code to be learned, toStudyIRCode opens
 * RMBtnStduyGuideActivity with the module and the list of functions to learn.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.List;

public class RMTvNumActivity extends RMBaseActivity implements View.OnClickListener {
    private Button mNum1Btn;

    private Button mNum2Btn;

    private Button mNum3Btn;

    private Button mNum4Btn;

    private Button mNum5Btn;

    private Button mNum6Btn;

    private Button mNum7tn;

    private Button mNum8Btn;

    private Button mNum9Btn;

    private Button mPlayBackBtn;

    private Button mNum0tn;

    private Button mChannelLengthBtn;

    private TextView mKeyBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findView has to run after this layout is set, or every findViewById call returns null.
        setContentView(R.layout.rm_tv_more_layout);
        titleBarGone();
        // The fields must be bound before setListener, which dereferences each of them.
        findView();
        setListener();
    }

    private void findView() {
        mNum1Btn = (Button) findViewById(R.id.btn_num_1);
        mNum2Btn = (Button) findViewById(R.id.btn_num_2);
        mNum3Btn = (Button) findViewById(R.id.btn_num_3);
        mNum4Btn = (Button) findViewById(R.id.btn_num_4);
        mNum5Btn = (Button) findViewById(R.id.btn_num_5);
        mNum6Btn = (Button) findViewById(R.id.btn_num_6);
        mNum7tn = (Button) findViewById(R.id.btn_num_7);
        mNum8Btn = (Button) findViewById(R.id.btn_num_8);
        mNum9Btn = (Button) findViewById(R.id.btn_num_9);
        mPlayBackBtn = (Button) findViewById(R.id.btn_return);
        mNum0tn = (Button) findViewById(R.id.btn_num_0);
        mChannelLengthBtn = (Button) findViewById(R.id.btn_num_changge);
        mKeyBack = (TextView) findViewById(R.id.tv_back);
    }

    private void setListener() {
        mNum1Btn.setOnClickListener(this);
        mNum2Btn.setOnClickListener(this);
        mNum3Btn.setOnClickListener(this);
        mNum4Btn.setOnClickListener(this);
        mNum5Btn.setOnClickListener(this);
        mNum6Btn.setOnClickListener(this);
        mNum7tn.setOnClickListener(this);
        mNum8Btn.setOnClickListener(this);
        mNum9Btn.setOnClickListener(this);
        mPlayBackBtn.setOnClickListener(this);
        mNum0tn.setOnClickListener(this);
        mChannelLengthBtn.setOnClickListener(this);
        // The back text gets its own listener rather than this, so it never goes through onClick's
        // tag-based sending.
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
        // This runs on every resume, so the colors pick up codes that were learned while another
        // screen was in front.
        setButtonAlpha();
    }

    @Override
    protected String[] titleMenu() {
        // No title menu is offered, so onMoreMenuItemClick below has nothing to handle.
        return null;
    }

    @Override
    protected void onMoreMenuItemClick(int position) {

    }

    /**
     * Despite the name, only text color changes: black when the tag has codes, the unlearned color
     * otherwise.
     */
    private void setButtonAlpha() {
        View rootView = getWindow().getDecorView();
        // This walks the whole decor view tree, so any Button in the window with a non-empty
        // String tag is recolored, not just the fields above.
        List<View> listAllview = BLCommonUtils.getAllChildViews(rootView);
        for (View child : listAllview) {
            if (child.getTag() instanceof String) {
                String tag = (String) child.getTag();
                if (!TextUtils.isEmpty(tag)) {
                    if (child instanceof Button) {
                        Button btn = (Button) child;
                        List<BLRmButtonCodeInfo> list = queryCodeList(tag);
                        // A null or empty code list both count as not learned.
                        if (list != null && !list.isEmpty()) {
                            btn.setTextColor(getResources().getColor(R.color.bl_black_color));
                        } else {
                            btn.setTextColor(getResources().getColor(R.color.button_unlearn_text));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A view with no tag gives null here, which TextUtils.isEmpty treats as empty, so nothing
        // is sent.
        String function = (String) v.getTag();
        if (!TextUtils.isEmpty(function)) {
            boolean isSendSuccess = sendIRCode(function);
            if (isSendSuccess) {
                // The broadcast goes out only after a reported successful send, so failed sends
                // stay silent.
                Intent intent = new Intent("cn.com.broadlink.econtrol.plus.CLICK_BTN");
                sendBroadcast(intent);
            }
        }
    }

    @Override
    protected void toStudyIRCode(String function) {
        String[] numberFuns;
        // "dot" and "playback" are learned on their own; any other function, such as a digit,
        // starts learning the whole NUM_DIGIT_FUNCTION set.
        if (function.equals("dot") || function.equals("playback")) {
            numberFuns = new String[]{function};
        } else {
            numberFuns = BLRMConstants.NUM_DIGIT_FUNCTION;
        }
        Intent intent = new Intent();
        // mModuleInfo comes from RMBaseActivity and tells the guide screen which module the
        // learned codes belong to.
        intent.putExtra("INTENT_MODEL", mModuleInfo);
        intent.putExtra("INTENT_ARRAY", numberFuns);
        intent.setClass(RMTvNumActivity.this, RMBtnStduyGuideActivity.class);
        startActivity(intent);
    }
}
