/*
 * Shows a test panel for a custom infrared remote so the user can try codes before saving them as
 * a module. onCreate reads the code set, device, name, icon and product id from the intent.
 * initData merges the product's default function list from the asset default_config.json with the
 * codes in the code set, and fills up to seven fixed buttons plus an eighth slot; past eight, that
 * slot opens a popup grid instead. Tapping a function sends its code through the device in an
 * AsyncTask, and after two taps a confirm bar appears whose positive button hands the rebuilt code
 * set to AddRmSubModuleActivity. findView must run before initData, which writes into the views,
 * and initData before initView, which reads the button count.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class RmCustomPanelTestActivity extends TitleActivity implements View.OnClickListener {
    /**
     * One entry per function from the default config, in config order; entries 0 to 6 go to the
     * fixed slots. Created in initData and read by getButtonIcon, queryCodeList, showTestTip and
     * getCodeResult.
     */
    private List<BLRmButtonInfo> mButtonInfos;
    private ImageView mImgPanel;
    private RelativeLayout mBtnOneLayout;
    private TextView mBtnOneText;
    private ImageButton mBtnOne;

    private RelativeLayout mBtnTwoLayout;
    private TextView mBtnTwoText;
    private ImageButton mBtnTwo;

    private RelativeLayout mBtnThreeLayout;
    private TextView mBtnThreeText;
    private ImageButton mBtnThree;

    private RelativeLayout mBtnFourLayout;
    private TextView mBtnFourText;
    private ImageButton mBtnFour;

    private RelativeLayout mBtnFiveLayout;
    private TextView mBtnFiveText;
    private ImageButton mBtnFive;

    private RelativeLayout mBtnSixLayout;
    private TextView mBtnSixText;
    private ImageButton mBtnSix;

    private RelativeLayout mBtnSevenLayout;
    private TextView mBtnSevenText;
    private ImageButton mBtnSeven;

    /**
     * The eighth slot shows the eighth function when there are exactly eight, or an opener for the
     * popup grid when there are more.
     */
    private RelativeLayout mBtnExtendLayout;
    private TextView mBtnExtendText;
    private ImageButton mBtnExtend;
    private LinearLayout mBtnFirstLine;
    private LinearLayout mBtnSecondLine;
    private LinearLayout mTestTipView;
    private Button mBtnTestPositive;
    private Button mBtnTestNegative;
    private String mTitle;
    private ScrollView mScrollView;

    /**
     * Code set passed in by the caller; getBtnCode searches its function list, and getCodeResult
     * copies its brand, IR id and model into the result handed on.
     */
    private RmTvCodeInfoResult mCodeInfoResult;
    private BLDeviceInfo mDeviceInfo;
    /**
     * Each tested function is appended, duplicates included, so showTestTip counts taps, not
     * distinct buttons: tapping the same button twice is enough to show the confirm bar.
     */
    private List<String> mClickTags = new ArrayList<String>();
    private String mPid;
    private String mModuleName;
    private String mIrsource;
    private String mIconPath;

    /**
     * Filled only when there are more than eight buttons, with every entry from index 7 on. For
     * example, with ten buttons, indexes 7, 8 and 9 give three items in the popup.
     */
    private List<BLRmButtonInfo> mExtendButtonInfos = new ArrayList<>();
    /**
     * Rebuilt on every showPopwindow call over the same mExtendButtonInfos list.
     */
    private ButtonListAdapter mCustomListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_custom_panel_layout);

        // The extra keys must match what the starting activity puts in; the name and icon path are
        // only passed on to the next screen and the panel image.
        mCodeInfoResult = (RmTvCodeInfoResult) getIntent().getSerializableExtra("INTENT_DATA");
        mTitle = getIntent().getStringExtra("INTENT_TITLE");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleName = getIntent().getStringExtra("INTENT_NAME");
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        mIrsource = getIntent().getStringExtra("INTENT_IRSOURCE");
        mPid = getIntent().getStringExtra("INTENT_ID");

        // Order matters: initData sets texts and visibility on views that findView looks up, and
        // initView's margin check needs the list that initData builds.
        findView();
        initData();
        initView();
        setListener();
    }

    private void findView() {
        mImgPanel = (ImageView) findViewById(R.id.img_panel);

        mBtnOneLayout = (RelativeLayout) findViewById(R.id.btn_one_layout);
        mBtnOne = (ImageButton) findViewById(R.id.btn_one);
        mBtnOneText = (TextView) findViewById(R.id.btn_one_text);

        mBtnTwoLayout = (RelativeLayout) findViewById(R.id.btn_two_layout);
        mBtnTwo = (ImageButton) findViewById(R.id.btn_two);
        mBtnTwoText = (TextView) findViewById(R.id.btn_two_text);

        mBtnThreeLayout = (RelativeLayout) findViewById(R.id.btn_three_layout);
        mBtnThree = (ImageButton) findViewById(R.id.btn_three);
        mBtnThreeText = (TextView) findViewById(R.id.btn_three_text);

        mBtnFourLayout = (RelativeLayout) findViewById(R.id.btn_four_layout);
        mBtnFour = (ImageButton) findViewById(R.id.btn_four);
        mBtnFourText = (TextView) findViewById(R.id.btn_four_txt);


        mBtnFiveLayout = (RelativeLayout) findViewById(R.id.btn_five_layout);
        mBtnFive = (ImageButton) findViewById(R.id.btn_five);
        mBtnFiveText = (TextView) findViewById(R.id.btn_five_txt);

        mBtnSixLayout = (RelativeLayout) findViewById(R.id.btn_six_layout);
        mBtnSix = (ImageButton) findViewById(R.id.btn_six);
        mBtnSixText = (TextView) findViewById(R.id.btn_six_text);

        mBtnSevenLayout = (RelativeLayout) findViewById(R.id.btn_seven_layout);
        mBtnSeven = (ImageButton) findViewById(R.id.btn_seven);
        mBtnSevenText = (TextView) findViewById(R.id.btn_seven_txt);

        mBtnExtendLayout = (RelativeLayout) findViewById(R.id.btn_extend_layout);
        mBtnExtend = (ImageButton) findViewById(R.id.btn_extend);
        mBtnExtendText = (TextView) findViewById(R.id.btn_extend_txt);

        mBtnFirstLine = (LinearLayout) findViewById(R.id.btn_first_line);
        mBtnSecondLine = (LinearLayout) findViewById(R.id.btn_second_line);

        mTestTipView = (LinearLayout) findViewById(R.id.ll_test_tip);
        mBtnTestPositive = (Button) findViewById(R.id.btn_test_positive);
        mBtnTestNegative = (Button) findViewById(R.id.btn_test_negative);
        mScrollView = (ScrollView) findViewById(R.id.sroll_view);
    }

    private void initData() {
        mButtonInfos = new ArrayList<>();
        // With an empty product id nothing is added, so every slot-filling branch below is skipped
        // and the list stays empty.
        if (!TextUtils.isEmpty(mPid)) {
            // Null when the asset is empty or no product in it has this id; then the list also
            // stays empty.
            List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> defauts = getFunctionList();

            if (defauts != null) {
                for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean functionListBean : defauts) {
                    // Each config function is looked up in the passed-in code set. On a match, the
                    // function, index, name and code come from the code entry. Otherwise only the
                    // config's function and name are used, with no code, so the button later gets
                    // its unlearned icon.
                    RmTvCodeInfo btnCode = getBtnCode(functionListBean.getFunction());

                    BLRmButtonInfo btnInfo = new BLRmButtonInfo();

                    if (btnCode != null) {
                        btnInfo.setFunction(btnCode.getFunction());
                        btnInfo.setIndex(btnCode.getIndex());
                        btnInfo.setName(btnCode.getName());
                        if (btnCode.getCode() != null) {
                            BLRmButtonCodeInfo buttonCodeInfo = new BLRmButtonCodeInfo();
                            // The code is stored as a hex string in a single code-list entry;
                            // getCodeResult turns it back into bytes with hexStringToByte.
                            buttonCodeInfo.setCode(BLCommonUtils.bytesToHexString(btnCode.getCode()));
                            btnInfo.getCodeList().add(buttonCodeInfo);
                        }
                    } else {
                        btnInfo.setFunction(functionListBean.getFunction());
                        btnInfo.setName(functionListBean.getName());
                    }
                    mButtonInfos.add(btnInfo);
                }
            }
        }

        // The checks are cumulative, not exclusive: with three buttons, the first three blocks run
        // and slots one to three are shown. Only slots one to three switch to curtain names when
        // isCurtain matches the product id; slots four and up always use the remote-control names.
        if (mButtonInfos.size() > 0) {
            if (mButtonInfos.size() >= 1) {
                BLRmButtonInfo btnInfo = mButtonInfos.get(0);
                mBtnOneLayout.setVisibility(View.VISIBLE);

                if (BLRMConstants.isCurtain(mPid)) {
                    mBtnOneText.setText(BLRMConstants.getCurtainBtnNameByFunction(this, btnInfo.getFunction()));
                } else {
                    mBtnOneText.setText(BLRMConstants.getRmBtnNameByFuncation(this, btnInfo.getFunction()));
                }
                // The tag holds the function string that onClick reads to find the code to send.
                mBtnOne.setTag(btnInfo.getFunction());
                // The icon depends on whether this function has a code in mButtonInfos, which is
                // complete here because the merge loop has finished.
                mBtnOne.setImageResource(getButtonIcon(btnInfo.getFunction()));
            }
            if (mButtonInfos.size() >= 2) {
                BLRmButtonInfo btnInfo = mButtonInfos.get(1);
                mBtnTwoLayout.setVisibility(View.VISIBLE);

                if (BLRMConstants.isCurtain(mPid)) {
                    mBtnTwoText.setText(BLRMConstants.getCurtainBtnNameByFunction(this, btnInfo.getFunction()));
                } else {
                    mBtnTwoText.setText(BLRMConstants.getRmBtnNameByFuncation(this, btnInfo.getFunction()));
                }
                mBtnTwo.setTag(btnInfo.getFunction());
                mBtnTwo.setImageResource(getButtonIcon(btnInfo.getFunction()));
            }
            if (mButtonInfos.size() >= 3) {
                BLRmButtonInfo btnInfo = mButtonInfos.get(2);
                mBtnThreeLayout.setVisibility(View.VISIBLE);
                if (BLRMConstants.isCurtain(mPid)) {
                    mBtnThreeText.setText(BLRMConstants.getCurtainBtnNameByFunction(this, btnInfo.getFunction()));
                } else {
                    mBtnThreeText.setText(BLRMConstants.getRmBtnNameByFuncation(this, btnInfo.getFunction()));
                }
                mBtnThree.setTag(btnInfo.getFunction());
                mBtnThree.setImageResource(getButtonIcon(btnInfo.getFunction()));
            }
            if (mButtonInfos.size() >= 4) {
                BLRmButtonInfo btnInfo = mButtonInfos.get(3);
                mBtnFourLayout.setVisibility(View.VISIBLE);
                mBtnFourText.setText(BLRMConstants.getRmBtnNameByFuncation(this, btnInfo.getFunction()));
                mBtnFour.setTag(btnInfo.getFunction());
                mBtnFour.setImageResource(getButtonIcon(btnInfo.getFunction()));
            }
            if (mButtonInfos.size() >= 5) {
                // The second row is made visible only from five buttons on.
                mBtnSecondLine.setVisibility(View.VISIBLE);
                BLRmButtonInfo btnInfo = mButtonInfos.get(4);
                mBtnFiveLayout.setVisibility(View.VISIBLE);
                mBtnFiveText.setText(BLRMConstants.getRmBtnNameByFuncation(this, btnInfo.getFunction()));
                mBtnFive.setTag(btnInfo.getFunction());
                mBtnFive.setImageResource(getButtonIcon(btnInfo.getFunction()));
            }
            if (mButtonInfos.size() >= 6) {
                BLRmButtonInfo btnInfo = mButtonInfos.get(5);
                mBtnSixLayout.setVisibility(View.VISIBLE);
                mBtnSixText.setText(BLRMConstants.getRmBtnNameByFuncation(this, btnInfo.getFunction()));
                mBtnSix.setTag(btnInfo.getFunction());
                mBtnSix.setImageResource(getButtonIcon(btnInfo.getFunction()));
            }
            if (mButtonInfos.size() >= 7) {
                BLRmButtonInfo btnInfo = mButtonInfos.get(6);
                mBtnSevenLayout.setVisibility(View.VISIBLE);
                mBtnSevenText.setText(BLRMConstants.getRmBtnNameByFuncation(this, btnInfo.getFunction()));
                mBtnSeven.setTag(btnInfo.getFunction());
                mBtnSeven.setImageResource(getButtonIcon(btnInfo.getFunction()));
            }

            if (mButtonInfos.size() >= 8) {
                mBtnExtendLayout.setVisibility(View.VISIBLE);
                mBtnExtend.setVisibility(View.VISIBLE);

                // With exactly eight, the eighth function sits directly in the slot and behaves
                // like the others.
                if (mButtonInfos.size() == 8) {
                    BLRmButtonInfo btnInfo = mButtonInfos.get(7);
                    mBtnExtendText.setText(BLRMConstants.getRmBtnNameByFuncation(this, btnInfo.getFunction()));
                    mBtnExtend.setTag(btnInfo.getFunction());
                    mBtnExtend.setImageResource(getButtonIcon(btnInfo.getFunction()));
                } else {
                    // onClick checks for the tag "extend" and opens the popup instead of sending a
                    // code.
                    mBtnExtendText.setText(getString(R.string.str_custom_extend));
                    mBtnExtend.setTag("extend");
                    mBtnExtend.setImageDrawable(getResources().getDrawable(R.drawable.icon_extend));

                    // Starting at 7 moves the eighth function into the popup as well, so the slot
                    // only opens the grid. With nine buttons, indexes 7 and 8 are listed.
                    for (int i = 7; i < mButtonInfos.size(); i++) {
                        mExtendButtonInfos.add(mButtonInfos.get(i));
                    }
                }
            }
        }
    }

    private void initView() {
        // The back control shows a cancel label.
        setBackWhitVisible(R.string.str_common_cancel);
        setTitle(mTitle);
        setRightVisibility(View.GONE);

        mTestTipView.setVisibility(View.GONE);
        // The panel image is loaded from the icon path given in the intent.
        BLImageLoaderUtils.getInstence(this).displayImage(mIconPath, mImgPanel, null);
        // With four or fewer buttons only the first row is used, and it gets a 50dp bottom margin,
        // converted to pixels with dip2px.
        if (mButtonInfos.size() <= 4) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mBtnFirstLine.getLayoutParams();
            params.setMargins(0, 0, 0, BLCommonUtils.dip2px(this, 50));
        }
    }

    private void setListener() {
        mBtnOne.setOnClickListener(this);
        mBtnTwo.setOnClickListener(this);
        mBtnThree.setOnClickListener(this);
        mBtnFour.setOnClickListener(this);
        mBtnFive.setOnClickListener(this);
        mBtnSix.setOnClickListener(this);
        mBtnSeven.setOnClickListener(this);
        mBtnExtend.setOnClickListener(this);

        // The test hint dialog appears once when the screen is created, before any button is
        // tapped.
        BLAlert.showDilog(this, null, getString(R.string.str_rm_code_test_tip), getString(R.string.str_common_sure), null, null);

        mBtnTestNegative.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Cancelling the test leaves through back() without creating anything.
                back();
            }
        });

        mBtnTestPositive.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Confirming starts module creation; this activity is not finished here.
                creatModule();
            }
        });
    }

    /**
     * Builds the relation data (IR id, source and product id) as a fastjson string. It starts
     * AddRmSubModuleActivity with the code set rebuilt from the buttons, the device, the name, the
     * icon and the custom-panel module type.
     */
    private void creatModule() {
        ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
        moduleRelationInfo.setIrid(mCodeInfoResult.getIrId());
        moduleRelationInfo.setIrsource(mIrsource);
        moduleRelationInfo.setPid(mPid);
        Intent intent = new Intent();
        // The code set is rebuilt from mButtonInfos rather than passed on as received, so it
        // follows the config's order and functions and holds only codes the merge found.
        intent.putExtra("INTENT_OBJECT", getCodeResult());
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_EXTEND", JSON.toJSONString(moduleRelationInfo));
        intent.putExtra("INTENT_NAME", mModuleName);
        intent.putExtra("INTENT_ICON", mIconPath);
        intent.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTONM_PANEL_TYPE);
        intent.setClass(this, AddRmSubModuleActivity.class);
        startActivity(intent);
    }

    /**
     * Reads the asset file, parses it into CustomDefaultConfigInfo and returns the function list
     * of the first product whose pid equals mPid. It returns null if the file text is empty or no
     * product matches.
     */
    private List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> getFunctionList() {
        String jsonFileString = BLFileUtils.readAssetsFile(this, "default_config.json");

        if (!TextUtils.isEmpty(jsonFileString)) {
            CustomDefaultConfigInfo customDefaultConfigInfo = JSON.parseObject(jsonFileString, CustomDefaultConfigInfo.class);

            List<CustomDefaultConfigInfo.ProductsBean> products = customDefaultConfigInfo.getProducts();
            for (CustomDefaultConfigInfo.ProductsBean productsBean : products) {
                if (productsBean.getPid().equals(mPid)) {
                    return productsBean.getFunctionList();
                }
            }
        }
        return null;
    }

    /**
     * Converts the buttons back into code-info entries, one per button and in the same order. Only
     * the first code of each code list is turned back into bytes, and a button with no code gets
     * an entry with no code. When there are no buttons the function list is left unset, but brand,
     * IR id and model are still copied.
     */
    private RmTvCodeInfoResult getCodeResult() {
        RmTvCodeInfoResult rmCodeInfoResult = new RmTvCodeInfoResult();
        if (mButtonInfos != null && mButtonInfos.size() > 0) {
            List<RmTvCodeInfo> functionList = new ArrayList<>();

            for (BLRmButtonInfo rmButtonInfo : mButtonInfos) {
                RmTvCodeInfo rmTvCodeInfo = new RmTvCodeInfo();
                rmTvCodeInfo.setFunction(rmButtonInfo.getFunction());
                rmTvCodeInfo.setName(rmButtonInfo.getName());
                List<BLRmButtonCodeInfo> codeList = rmButtonInfo.getCodeList();

                if (codeList != null && codeList.size() > 0) {
                    rmTvCodeInfo.setCode(BLCommonUtils.hexStringToByte(codeList.get(0).getCode()));
                }
                functionList.add(rmTvCodeInfo);
            }
            rmCodeInfoResult.setFunctionList(functionList);
        }
        rmCodeInfoResult.setBrand(mCodeInfoResult.getBrand());
        rmCodeInfoResult.setIrId(mCodeInfoResult.getIrId());
        rmCodeInfoResult.setModel(mCodeInfoResult.getModel());
        return rmCodeInfoResult;
    }

    /**
     * Views without a tag are ignored. A tap counts toward the confirm bar even when the function
     * has no code, because showTestTip runs before the code lookup; a code is sent only when the
     * code set holds bytes for the function.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            if (v.getTag().equals("extend")) {
                showPopwindow();
            } else {
                String function = (String) v.getTag();
                showTestTip(function);
                RmTvCodeInfo tvCodeInfo = getBtnCode(function);
                if (tvCodeInfo != null && tvCodeInfo.getCode() != null) {
                    // A new task per tap, since an AsyncTask instance can only be executed once.
                    new SendRmCodeTask().execute(tvCodeInfo);
                }
            }
        }
    }

    /**
     * Anchors a popup of the overflow functions to the first child of the content frame. It is
     * sized to the full display and shown at the bottom, with a translucent background. Being
     * focusable and outside-touchable lets it take input and be dismissed by touches outside it;
     * the cancel row and the top view also dismiss it.
     */
    private void showPopwindow() {
        View parent = ((ViewGroup) findViewById(R.id.content)).getChildAt(0);
        View view = View.inflate(this, R.layout.rm_custom_panel_pop, null);
        GridView gvButton = (GridView) view.findViewById(R.id.btn_grid_view);
        mCustomListAdapter = new ButtonListAdapter(mExtendButtonInfos);
        gvButton.setAdapter(mCustomListAdapter);

        // Width and height come from the display metrics, so the popup covers the whole screen.
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        final PopupWindow popWindow = new PopupWindow(view, width, height);

        popWindow.setAnimationStyle(R.style.DataSheetAnimation);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.setBackgroundDrawable(new ColorDrawable(0x30000000));
        popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        RelativeLayout cancelBtn = (RelativeLayout) view.findViewById(R.id.pop_btn_cacel);
        cancelBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                popWindow.dismiss();
            }
        });
        View topView = view.findViewById(R.id.v_top);
        topView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                popWindow.dismiss();
            }
        });
    }

    /**
     * Records the tapped function; from the second recorded tap on, it shows the confirm bar. When
     * there are five or more buttons it also gives the scroll view a 50dp bottom margin; later
     * taps set the same margin again.
     */
    private void showTestTip(String function) {
        mClickTags.add(function);
        if (mClickTags.size() >= 2) {
            mTestTipView.setVisibility(View.VISIBLE);
            if (mButtonInfos.size() >= 5) {
                FrameLayout.LayoutParams frameParam = (FrameLayout.LayoutParams) mScrollView.getLayoutParams();
                frameParam.setMargins(0, 0, 0, BLCommonUtils.dip2px(this, 50));
            }
        }
    }

    /**
     * Maps a function name to a pair of drawables and picks the learned one when queryCodeList
     * finds a non-empty code list for it, otherwise the unlearned one. Several synonyms share one
     * pair; for example, "temperature_up" uses the volume-up icons. Any name not listed falls
     * through to the open icons. The function must not be null, since equals is called on it.
     */
    private int getButtonIcon(String function) {

        // The power key looks up its codes by the literal "power", which is the same as the
        // function here.
        if (function.equals("power")) {
            if (queryCodeList("power") != null && queryCodeList("power").size() > 0) {
                return R.drawable.custom_icon_power;
            } else {
                return R.drawable.custom_icon_power_unlearned;
            }

        } else if (function.equals("on")
                || function.equals("on1st")
                || function.equals("on2nd")
                || function.equals("on3rd")
                || function.equals("allon")
                || function.equals("start")) {

            // All on-style functions share the open icon pair, each checked against its own code
            // list.
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_open;
            } else {
                return R.drawable.custom_icon_open_unlearn;
            }

        } else if (function.equals("off")
                || function.equals("off1st")
                || function.equals("off2nd")
                || function.equals("off3rd")
                || function.equals("alloff")
                || function.equals("close")) {

            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_close;
            } else {
                return R.drawable.custom_icon_close_unlearn;
            }

        } else if (function.equals("shake")) {
            if (queryCodeList("shake") != null && queryCodeList("shake").size() > 0) {
                return R.drawable.custom_icon_shake;
            } else {
                return R.drawable.custom_icon_shake_unlearned;
            }
        } else if (function.equals("oscillating")) {
            // "oscillating" reuses the shake icon pair.
            if (queryCodeList("oscillating") != null && queryCodeList("oscillating").size() > 0) {
                return R.drawable.custom_icon_shake;
            } else {
                return R.drawable.custom_icon_shake_unlearned;
            }
        } else if (function.equals("windspeed")) {
            if (queryCodeList("windspeed") != null && queryCodeList("windspeed").size() > 0) {
                return R.drawable.custom_icon_wind;
            } else {
                return R.drawable.custom_icon_wind_unlearn;
            }
        } else if (function.equals("wind_speed")) {
            // "wind_speed" and "windspeed" both map to the wind icon pair.
            if (queryCodeList("wind_speed") != null && queryCodeList("wind_speed").size() > 0) {
                return R.drawable.custom_icon_wind;
            } else {
                return R.drawable.custom_icon_wind_unlearn;
            }
        } else if (function.equals("up")) {
            if (queryCodeList("up") != null && queryCodeList("up").size() > 0) {
                return R.drawable.custom_icon_up_learned;
            } else {
                return R.drawable.custom_icon_up_unlearn;
            }
        } else if (function.equals("down")) {
            if (queryCodeList("down") != null && queryCodeList("down").size() > 0) {
                return R.drawable.custom_icon_down;
            } else {
                return R.drawable.custom_icon_down_unlearn;
            }
        } else if (function.equals("left")) {
            if (queryCodeList("left") != null && queryCodeList("left").size() > 0) {
                return R.drawable.custom_icon_left;
            } else {
                return R.drawable.custom_icon_left_unlearn;
            }
        } else if (function.equals("right")) {
            if (queryCodeList("right") != null && queryCodeList("right").size() > 0) {
                return R.drawable.custom_icon_right;
            } else {
                return R.drawable.custom_icon_right_unlearn;
            }
        } else if (function.equals("ok")) {
            if (queryCodeList("ok") != null && queryCodeList("ok").size() > 0) {
                return R.drawable.custom_icon_ok;
            } else {
                return R.drawable.custom_icon_ok_unlearn;
            }
        } else if (function.equals("menu")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_menu;
            } else {
                return R.drawable.custom_icon_menu_unlearn;
            }
        } else if (function.equals("volume_up")
                || function.equals("temperature_up")
                || function.equals("temperature_increase")
                ) {
            // Volume and temperature increases share the volume-up icons; the matching decreases
            // below share the volume-down icons.
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_voice_up;
            } else {
                return R.drawable.custom_icon_voice_up_unlearn;
            }
        } else if (function.equals("volume_down")
                || function.equals("temperature_down")
                || function.equals("temperature_decrease")
                ) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_voice_down;
            } else {
                return R.drawable.custom_icon_voice_down_unlearn;
            }
        } else if (function.equals("mode")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_mode;
            } else {
                return R.drawable.custom_icon_mode_unlearn;
            }
        } else if (function.equals("medium_temperature") ||
                function.equals("temperature_keeping")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_medium_temperature;
            } else {
                return R.drawable.custom_icon_meduim_temperature_unlearn;
            }
        } else if (function.equals("confirm")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_confirm;
            } else {
                return R.drawable.custom_icon_confirm_unlearn;
            }
        } else if (function.equals("reservation")
                || function.equals("reserve")) {

            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_reservation;
            } else {
                return R.drawable.custom_icon_reservation_unlearn;
            }
        } else if (function.equals("auto")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_auto;
            } else {
                return R.drawable.custom_icon_auto_unlearn;
            }
        } else if (function.equals("timing") || function.equals("timer")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_timing;
            } else {
                return R.drawable.custom_icon_timing_unlearn;
            }
        } else if (function.equals("negative_ion") || function.equals("anion")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_negativie_ion;
            } else {
                return R.drawable.custom_icon_negativie_ion_unlearn;
            }
        } else if (function.equals("sleep")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_sleep;
            } else {
                return R.drawable.custom_icon_sleep_unlearn;
            }
        } else if (function.equals("lock")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_lock;
            } else {
                return R.drawable.custom_icon_lock_unlearn;
            }
        } else if (function.equals("child_lock")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_child_lock;
            } else {
                return R.drawable.custom_icon_child_lock_unlearn;
            }
        } else if (function.equals("wind_class") ||
                function.equals("windtype") ||
                function.equals("wind_type")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_wind_type;
            } else {
                return R.drawable.custom_icon_wind_type_unlearn;
            }
        } else if (function.equals("mute")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_mute;
            } else {
                return R.drawable.custom_icon_mute_unlearn;
            }
        } else if (function.equals("rise")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_rise;
            } else {
                return R.drawable.custom_icon_rise_unlearn;
            }
        } else if (function.equals("decline")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_decline;
            } else {
                return R.drawable.custom_icon_decline_unlearn;
            }
        } else if (function.equals("stop")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_stop;
            } else {
                return R.drawable.custom_icon_stop_unlearn;
            }
        } else if (function.equals("recharge") || function.equals("charge")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_recharge;
            } else {
                return R.drawable.custom_icon_recharge_unlearn;
            }
        } else if (function.equals("gear_position") || function.equals("position")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_gear;
            } else {
                return R.drawable.custom_icon_gear_unlearn;
            }
        } else if (function.equals("air_dried") || function.equals("dry_air")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_air_dry;
            } else {
                return R.drawable.custom_icon_air_dry_unlearn;
            }
        } else if (function.equals("drying") || function.equals("dry")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_drying;
            } else {
                return R.drawable.custom_icon_drying_unlearn;
            }
        } else if (function.equals("sterilization")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_serilaization;
            } else {
                return R.drawable.custom_icon_serilaization_unlearn;
            }
        } else if (function.equals("illumination") || function.equals("light")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_illumination;
            } else {
                return R.drawable.custom_icon_illumination_unlearn;
            }
        } else if (function.equals("photograph") || function.equals("shutter")) {
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_photo;
            } else {
                return R.drawable.custom_icon_photo_unlearn;
            }
        } else {

            // Unknown functions get the open icons, learned or unlearned by the same code-list
            // check.
            if (queryCodeList(function) != null && queryCodeList(function).size() > 0) {
                return R.drawable.custom_icon_open;
            } else {
                return R.drawable.custom_icon_open_unlearn;
            }
        }
    }

    /**
     * Returns the code list of the first button whose function equals the argument, so with
     * duplicate functions the first one wins. It returns null when no button matches; a matching
     * button with no codes gives its list, which may be empty.
     */
    private List<BLRmButtonCodeInfo> queryCodeList(String function) {
        for (BLRmButtonInfo btnInfo : mButtonInfos) {
            if (btnInfo.getFunction().equals(function)) {
                return btnInfo.getCodeList();
            }
        }
        return null;
    }

    /**
     * Linear search of the passed-in code set for the first entry with an equal function. Returns
     * null when the list is null or empty, or when nothing matches.
     */
    private RmTvCodeInfo getBtnCode(String function) {
        List<RmTvCodeInfo> functionList = mCodeInfoResult.getFunctionList();
        if (functionList != null && functionList.size() > 0) {
            for (int i = 0; i < functionList.size(); i++) {
                RmTvCodeInfo tvCodeInfo = functionList.get(i);
                if (tvCodeInfo.getFunction().equals(function)) {
                    return tvCodeInfo;
                }
            }
        }
        return null;
    }

    /**
     * Sends one IR code to the device off the main thread and returns the first successful result,
     * or null once every attempt fails.
     */
    private class SendRmCodeTask extends AsyncTask<RmTvCodeInfo, Void, BLStdControlResult> {
        /**
         * Keeps the code being sent.
         */
        RmTvCodeInfo codeInfo;

        @Override
        protected BLStdControlResult doInBackground(RmTvCodeInfo... params) {
            codeInfo = params[0];
            // The code bytes are passed as a hex string to build the standard control parameter,
            // which is built once and reused for each attempt.
            BLStdControlParam stdCtrlParam = BLDevCtrDataUtils.rmIrControl(BLCommonUtils.bytesToHexString(codeInfo.getCode()));
            // Up to three attempts to send the IR code
            for (int i = 0; i < 3; i++) {
                // The device's own product id and device id address the request.
                BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(mDeviceInfo.getPid(), mDeviceInfo.getDid(), null, stdCtrlParam);
                if (result != null && result.succeed()) {
                    return result;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Grid adapter for the overflow functions; it holds the list reference it is given, so it
     * reads mExtendButtonInfos directly.
     */
    private class ButtonListAdapter extends BaseAdapter {
        List<BLRmButtonInfo> btnList = new ArrayList<>();

        public ButtonListAdapter(List<BLRmButtonInfo> btnList) {
            this.btnList = btnList;
        }

        @Override
        public int getCount() {
            return btnList.size();
        }

        @Override
        public BLRmButtonInfo getItem(int position) {
            return btnList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Item views are inflated only when there is no recycled view; a recycled view's
            // holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with no parent, so the item layout's root layout parameters are not
                // applied from a parent.
                convertView = getLayoutInflater().inflate(R.layout.rm_custom_pop_item_layout, null);
                holder.userButton = (Button) convertView.findViewById(R.id.custom_button);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BLRmButtonInfo rmUserButtonInfo = getItem(position);
            holder.userButton.setText(BLRMConstants.getRmBtnNameByFuncation(RmCustomPanelTestActivity.this, rmUserButtonInfo.getFunction()));
            // Learned state is looked up in mButtonInfos by function; the popup entries come from
            // that same list, so the lookup finds them. Learned entries get the yellow border and
            // text, and the others get the gray border and black text.
            List<BLRmButtonCodeInfo> buttonCodeInfos = queryCodeList(rmUserButtonInfo.getFunction());
            if (buttonCodeInfos != null && buttonCodeInfos.size() > 0) {
                holder.userButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_corner_yellow));
                holder.userButton.setTextColor(getResources().getColor(R.color.bl_yellow_color));
            } else {
                holder.userButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_rect_gray));
                holder.userButton.setTextColor(getResources().getColor(R.color.bl_black_color));
            }
            holder.userButton.setTag(rmUserButtonInfo.getFunction());
            // A fresh listener is set on every bind. It does the same as onClick minus the
            // "extend" case: it counts the tap and sends the code if one exists.
            holder.userButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String function = (String) v.getTag();
                    showTestTip(function);
                    RmTvCodeInfo tvCodeInfo = getBtnCode(function);
                    if (tvCodeInfo != null && tvCodeInfo.getCode() != null) {
                        new SendRmCodeTask().execute(tvCodeInfo);
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder {
            Button userButton;
        }
    }
}
