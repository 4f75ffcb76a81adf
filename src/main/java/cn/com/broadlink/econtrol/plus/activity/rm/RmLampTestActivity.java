/*
 * Lets the user try a lamp IR code set on a real device before adding it as a module. Each of the
 * four lamp buttons (tags on, off, bright and dim) is styled by whether the code set has a code
 * for that function. Pressing a button sends its code through SendRmCodeTask. After two presses
 * the test prompt appears, and its positive button opens AddRmSubModuleActivity with the code set,
 * the device, the name, the icon and an extend JSON holding the IR id and source. Both the title
 * cancel and the negative prompt button go back.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class RmLampTestActivity extends BaseActivity implements View.OnClickListener {

    private ImageView                mImageLeft;
    private TextView                 mTextLeft;
    private TextView                 mTitleView;
    private ImageView                mImageRight;
    private LinearLayout             mTestTipView;
    private UserDefineButtonPage     mUserDefineButtonPage;
    private ImageView                mVoiceButton;
    private ImageView                mBtnOn, mBtnOff, mBtnBrighter, mBtnDarker;
    private Button                   mTestPositive;
    private Button                   mTestNegative;

    /**
     * Code set from INTENT_DATA; every code lookup reads its function list, so it must be
     * non-null.
     */
    private RmTvCodeInfoResult       mCodeInfoResult;
    private String                   mTitle;
    private BLDeviceInfo             mDeviceInfo;
    private String                   mModuleName;
    private String                   mIconPath;
    /**
     * Used only inside the extend JSON that is passed to the module-adding screen.
     */
    private String                   mIrsource;
    /**
     * Tags of every press, duplicates included; its size decides when the test prompt is shown.
     */
    private List<String> mClickTags = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_lamp_layout);

        mCodeInfoResult = (RmTvCodeInfoResult) getIntent().getSerializableExtra("INTENT_DATA");
        mTitle = getIntent().getStringExtra("INTENT_TITLE");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleName = getIntent().getStringExtra("INTENT_NAME");
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        mIrsource = getIntent().getStringExtra("INTENT_IRSOURCE");
        findView();
        initView();
        setListener();
    }

    private void findView() {

        mImageLeft = (ImageView) findViewById(R.id.btn_left);
        mTextLeft = (TextView) findViewById(R.id.btn_left_tv);
        mTitleView = (TextView) findViewById(R.id.title_view);
        mImageRight = (ImageView) findViewById(R.id.btn_right);

        mTestTipView = (LinearLayout) findViewById(R.id.ll_test_tip);
        mUserDefineButtonPage = (UserDefineButtonPage) findViewById(R.id.define_button_page);

        mBtnOn = (ImageView) findViewById(R.id.lamp_on);
        mBtnOff = (ImageView) findViewById(R.id.lamp_off);
        mBtnBrighter = (ImageView) findViewById(R.id.lamp_brighter);
        mBtnDarker = (ImageView) findViewById(R.id.lamp_darker);
        mTestPositive = (Button) findViewById(R.id.btn_test_positive);
        mTestNegative = (Button) findViewById(R.id.btn_test_negative);
        mVoiceButton = (ImageView) findViewById(R.id.iv_voice);
    }

    private void initView() {
        mImageLeft.setVisibility(View.GONE);
        mTextLeft.setVisibility(View.VISIBLE);
        mImageRight.setVisibility(View.GONE);
        // The voice button, the user-defined button page and the test prompt are all hidden at
        // first; the prompt is shown later by onClick.
        mVoiceButton.setVisibility(View.GONE);
        mTitleView.setSingleLine(true);
        mTitleView.setText(mTitle);
        mUserDefineButtonPage.setVisibility(View.GONE);
        mTestTipView.setVisibility(View.GONE);
        // One-button notice with no listener; it is shown on every creation of the screen.
        BLAlert.showDilog(this, null, getString(R.string.str_rm_code_test_tip), getString(R.string.str_common_sure), null, null);

        setButtonAlpha();
    }

    private void setListener() {
        mTextLeft.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Both the title cancel and the negative test answer call back() and create
                // nothing.
                back();
            }
        });

        mTestNegative.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                back();
            }
        });

        mTestPositive.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Opens the module-adding screen and leaves this test screen open on the back
                // stack.
                creatModule();
            }
        });

        mBtnOn.setOnClickListener(this);
        mBtnOff.setOnClickListener(this);
        mBtnBrighter.setOnClickListener(this);
        mBtnDarker.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views without a tag are ignored; tags are expected to be Strings matching the function
        // names in the code set.
        if (v.getTag() != null) {
            String tag = (String) v.getTag();
            mClickTags.add(tag);
            // Any two presses count, even two presses of the same button, e.g. "on" then "on"
            // shows the prompt.
            if (mClickTags.size() >= 2) {
                mTestTipView.setVisibility(View.VISIBLE);
            }
            RmTvCodeInfo rmTvCodeInfo = getBtnCode(tag);
            // A button whose function is missing or has no code is counted above but sends
            // nothing.
            if (rmTvCodeInfo != null && rmTvCodeInfo.getCode() != null) {
                new SendRmCodeTask().execute(rmTvCodeInfo);
            }
        }
    }

    /**
     * 判断是否已经学习代码,并给学习和没学习的按键设置样式
     */
    private void setButtonAlpha() {
        LinearLayout leftLayout = (LinearLayout) findViewById(R.id.lamp_button_layout);
        // Walks every child view of the lamp layout; views with an empty or null tag, such as
        // labels, are skipped.
        List<View> allChildViews = BLCommonUtils.getAllChildViews(leftLayout);
        TextView tv = null;
        for (View view : allChildViews) {
            if (!TextUtils.isEmpty((String) view.getTag())) {
                String tag = (String) view.getTag();
                RmTvCodeInfo rmTvCodeInfo = getBtnCode(tag);
                // A function counts as learned when it exists and has a non-null code; learned
                // buttons get black icons, the lamp selector background and black labels.
                if (rmTvCodeInfo != null && rmTvCodeInfo.getCode() != null) {
                    ImageButton btn = (ImageButton) view;
                    if (tag.equals("on")) {
                        btn.setImageResource(R.drawable.icon_light_on_black);
                        tv = (TextView) findViewById(R.id.lamp_on_tv);
                    } else if (tag.equals("off")) {
                        btn.setImageResource(R.drawable.icon_light_off_black);
                        tv = (TextView) findViewById(R.id.lamp_off_tv);
                    } else if (tag.equals("bright")) {
                        btn.setImageResource(R.drawable.icon_light_bright);
                        tv = (TextView) findViewById(R.id.lamp_brighter_tv);
                    } else if (tag.equals("dim")) {
                        btn.setImageResource(R.drawable.icon_light_dark);
                        tv = (TextView) findViewById(R.id.lamp_darker_tv);
                    }
                    btn.setBackgroundResource(R.drawable.rm_lamp_button_selector);
                    tv.setTextColor(getResources().getColor(R.color.black));
                } else {
                    ImageButton btn = (ImageButton) view;
                    if (tag.equals("on")) {
                        btn.setImageResource(R.drawable.icon_light_on_black_no_learn);
                        tv = (TextView) findViewById(R.id.lamp_on_tv);
                    } else if (tag.equals("off")) {
                        btn.setImageResource(R.drawable.icon_light_off_black_no_learn);
                        tv = (TextView) findViewById(R.id.lamp_off_tv);
                    } else if (tag.equals("bright")) {
                        btn.setImageResource(R.drawable.icon_light_bright_no_learn);
                        tv = (TextView) findViewById(R.id.lamp_brighter_tv);
                    } else if (tag.equals("dim")) {
                        btn.setImageResource(R.drawable.icon_light_dark_no_learn);
                        tv = (TextView) findViewById(R.id.lamp_darker_tv);
                    }
                    btn.setBackgroundResource(R.drawable.button_light_not_learning);
                    tv.setTextColor(getResources().getColor(R.color.copy_right));
                }
            }
        }

    }

    /**
     * 打开添加模块界面,传入模块名称、图标和码库信息
     */
    private void creatModule() {
        ModuleRelationInfo relationInfo = new ModuleRelationInfo();
        // The IR id and source are serialized into the INTENT_EXTEND JSON for the new module.
        relationInfo.setIrid(mCodeInfoResult.getIrId());
        relationInfo.setIrsource(mIrsource);

        Intent intent = new Intent();
        intent.putExtra("INTENT_OBJECT", mCodeInfoResult);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_EXTEND", JSON.toJSONString(relationInfo));
        intent.putExtra("INTENT_NAME", mModuleName);
        intent.putExtra("INTENT_ICON", mIconPath);
        // The module type is fixed to RM_LAMP, whatever title or name was passed in.
        intent.putExtra("INTENT_TYPE", BLModuleType.RM_LAMP);
        intent.setClass(this, AddRmSubModuleActivity.class);
        startActivity(intent);
    }

    /**
     * 获取Code码
     *
     * @param remoteTag 按键功能标识
     */
    private RmTvCodeInfo getBtnCode(String remoteTag) {
        List<RmTvCodeInfo> functionList = mCodeInfoResult.getFunctionList();
        // Linear scan that returns the first entry whose function equals the tag; returns null
        // when the list is null, empty or has no match.
        if (functionList != null && functionList.size() > 0) {
            for (int i = 0; i < functionList.size(); i++) {
                RmTvCodeInfo rmBtnCode = functionList.get(i);
                if (rmBtnCode.getFunction().equals(remoteTag)) {
                    return rmBtnCode;
                }
            }
        }
        return null;
    }

    private class SendRmCodeTask extends AsyncTask<RmTvCodeInfo, Void, BLStdControlResult> {

        RmTvCodeInfo codeInfo;

        @Override
        protected BLStdControlResult doInBackground(RmTvCodeInfo... params) {
            codeInfo = params[0];
            // The code bytes are hex-encoded and wrapped once, and the same parameter is reused on
            // every attempt.
            BLStdControlParam controlParam = BLDevCtrDataUtils.rmIrControl(BLCommonUtils.bytesToHexString(codeInfo.getCode()));
            // Tries the device control up to three times and returns the first successful result;
            // after three failures it returns null.
            for (int i = 0; i < 3; i++) {
                BLStdControlResult controlResult = BLLetWrapperUtil.dnaCtrl(mDeviceInfo.getPid(), mDeviceInfo.getDid(), null, controlParam);
                if (controlResult != null && controlResult.succeed()) {
                    return controlResult;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            // Nothing is shown to the user for either outcome of the send.
            super.onPostExecute(result);
        }
    }

}
