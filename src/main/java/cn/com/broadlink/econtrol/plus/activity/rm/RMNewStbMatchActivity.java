/*
 * Runs a paged screen that tests candidate infrared code sets for a set-top box remote and lets
 * the user accept one. Each pager page is one map from function name to hex IR code, built from
 * intent data in initData and rebuilt when DownloadIrCodeTask fills in missing code sets. Tapping
 * a page button sends that code through the device with SendIrTask. After two test presses the
 * accept/reject bar appears. Accepting hands the current code set to the module-saving screen;
 * rejecting moves to the next page or hands off to another screen, depending on the mode read from
 * INTENT_TYPE.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.CityInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLRMControlBtnView;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.econtrol.plus.view.NoScrollHorizontalViewPager;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads its inputs from intent extras: INTENT_TYPE picks the mode, INTENT_DATA carries the
 * candidates, INTENT_DEVICE the target device, and the name, icon, brand, provider and region
 * extras are passed on to the next screen.
 */
public class RMNewStbMatchActivity extends TitleActivity {

    /**
     * Values of the INTENT_TYPE extra; any other value leaves the mode switches with nothing to
     * do.
     */
    public static final int                   MODE_DEFAULT         = 0;
    public static final int                   MODE_TREE            = 1;
    public static final int                   MODE_TEST            = 2;

    /**
     * Download states held in mDownloadState. They are only set in default mode, so in the other
     * modes the field stays 0, which matches none of them.
     */
    private static final int                  DOWNLOADING          = 100;
    private static final int                  DOWNLOAD_SUCCESS     = 101;
    private static final int                  DOWNLOAD_FAIL        = 102;

    private NoScrollHorizontalViewPager       mVPContent;
    private Button                            mBtnMatchNegative;
    private Button                            mBtnMatchPositive;
    private Button                            mBtnMatchPrevious;
    private LinearLayout                      mLLMatch;
    /**
     * Only set in default mode. Its hot IR code part holds the ordered candidate id list and a map
     * from id to function list; page index i stands for the i-th id.
     */
    private RmIrTreeResult                    mIrTreeResult;
    private CodeAdapter                       mAdapter;
    /**
     * One map per pager page, from function name to the IR code as a hex string. getCount and
     * instantiateItem both read it, so its size is the page count.
     */
    private List<Map<String, String>>         mBtnList             = new ArrayList<Map<String, String>>();
    private BLDeviceInfo                      mDeviceInfo;
    /**
     * The code set the user is currently testing, and what saveModule sends. In default mode every
     * page change rewrites its id and function list; in the other modes it stays as received.
     */
    private RmTvCodeInfoResult                mCodeResult;
    private int                               mMode                = 0;
    /**
     * Read by the reject button to decide whether it may move onto page index 3.
     */
    private int                               mDownloadState;
    private BLProgressDialog                  mDownloadProgress;
    /**
     * Counts button presses on the pages plus broadcasts of the click action. Once it reaches 2,
     * the match bar is shown.
     */
    private int                               mTestNum             = 0;
    private ClickBtnReceiver                  mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tv_stb_match_layout);
        // initData must run first because initView and the listeners read mMode, mIrTreeResult and
        // mBtnList. initView must run before the download starts because it creates
        // mDownloadProgress, which the task updates.
        initData();
        findView();
        setListener();
        initView();

        // Broadcasts with this action count as test presses, in the same way as taps on this
        // screen's buttons.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.com.broadlink.econtrol.plus.CLICK_BTN");
        mReceiver = new ClickBtnReceiver(this);
        registerReceiver(mReceiver, intentFilter);

        // The code map and the id list have the same size only when every id already has its
        // function list. In that case no download is needed and the reject button is never held
        // back.
        if (mMode == MODE_DEFAULT) {
            if (mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size() == mIrTreeResult.getRespbody()
                    .getHotircode().getCode().size()) {
                mDownloadState = DOWNLOAD_SUCCESS;
            } else {
                // onPreExecute runs during this call, so the state is already DOWNLOADING when
                // onCreate returns.
                new DownloadIrCodeTask(this).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onBackPressed() {
        // The back key does not close the screen directly; it asks for confirmation first, as the
        // cancel title button does.
        showExitDialog();
    }

    /**
     * Confirming opens the brand list screen; declining only closes the dialog.
     */
    private void showExitDialog() {
        BLAlert.showDilog(RMNewStbMatchActivity.this, null, getString(R.string.str_rm_code_match_give_up_hint),
                getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        Intent intent = new Intent(RMNewStbMatchActivity.this, RMAcTvBrandListActivity.class);
                        startActivity(intent);
                    }
                });
    }

    private void initData() {
        // Defaults to MODE_DEFAULT when the extra is missing.
        mMode = getIntent().getIntExtra("INTENT_TYPE", MODE_DEFAULT);
        if (mMode == MODE_DEFAULT) {
            mIrTreeResult = (RmIrTreeResult) getIntent().getSerializableExtra("INTENT_DATA");

            mCodeResult = new RmTvCodeInfoResult();

            // The first page starts as the active code set, so saveModule has an id to save even
            // before any page change. This uses element 0, so the id list must not be empty.
            String irId = mIrTreeResult.getRespbody().getHotircode().getIrcodeid().get(0);
            mCodeResult.setIrId(Long.parseLong(irId));
            mCodeResult.setFunctionList((new ArrayList<RmTvCodeInfo>(mIrTreeResult.getRespbody().getHotircode()
                    .getCode().get(irId))));

            // Ids without a function list are skipped, so before the download finishes the pager
            // can have fewer pages than there are ids. Example: ids [a, b, c] with only a and b
            // present gives 2 pages.
            for (String id : mIrTreeResult.getRespbody().getHotircode().getIrcodeid()) {
                if (mIrTreeResult.getRespbody().getHotircode().getCode().get(id) == null) {
                    continue;
                }
                Map<String, String> map = new HashMap<String, String>();
                for (RmTvCodeInfo code : mIrTreeResult.getRespbody().getHotircode().getCode().get(id)) {
                    // Functions with no code bytes get no map entry, so their buttons show the
                    // unlearned look and send nothing.
                    if (code.getCode() == null) {
                        continue;
                    }
                    map.put(code.getFunction(), BLCommonUtils.bytesToHexString(code.getCode()));
                }
                mBtnList.add(map);
            }
        } else {
            // In tree and test modes there is exactly one page, built from the single code set
            // passed in.
            mCodeResult = (RmTvCodeInfoResult) getIntent().getSerializableExtra("INTENT_DATA");
            Map<String, String> map = new HashMap<String, String>();
            for (RmTvCodeInfo code : mCodeResult.getFunctionList()) {
                if (code.getCode() == null) {
                    continue;
                }
                map.put(code.getFunction(), BLCommonUtils.bytesToHexString(code.getCode()));
            }
            mBtnList.add(map);
        }
        // The device's pid and did are used by sendCmd to address the IR send.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
    }

    private void findView() {
        mVPContent = (NoScrollHorizontalViewPager) findViewById(R.id.vp_content);
        mLLMatch = (LinearLayout) findViewById(R.id.ll_match);
        mBtnMatchPrevious = (Button) findViewById(R.id.btn_match_previous);
        mBtnMatchPositive = (Button) findViewById(R.id.btn_match_positive);
        mBtnMatchNegative = (Button) findViewById(R.id.btn_match_negative);
    }

    private void setListener() {
        setLeftButtonOnClickListener(R.string.str_common_cancel, Color.parseColor("#FFFFFF"), 0,
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        showExitDialog();
                    }
                });
        mBtnMatchPrevious.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Steps back one page. The button is hidden on page 0 because there is nothing
                // before it.
                mVPContent.setCurrentItem(mVPContent.getCurrentItem() - 1);
                if (mVPContent.getCurrentItem() == 0) {
                    mBtnMatchPrevious.setVisibility(View.GONE);
                }
                // Going back always leaves the last page, so the last-page wording of the reject
                // button is reset to the normal one.
                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless);
                // The title shows a one-based position out of the total id count. For example,
                // index 1 of 4 ids reads as 2 of 4.
                setTitle(getString(R.string.str_rm_code_match_title,
                        mVPContent.getCurrentItem() + 1,
                        mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size()));

                // Keeps mCodeResult in step with the visible page, so an accept saves the page
                // being shown. Only the default-mode branch of the reject button makes this button
                // visible, so mIrTreeResult is set whenever this runs.
                String id = mIrTreeResult.getRespbody().getHotircode().getIrcodeid().get(mVPContent.getCurrentItem());
                mCodeResult.setIrId(Long.parseLong(id));
                mCodeResult.setFunctionList((new ArrayList<RmTvCodeInfo>(mIrTreeResult.getRespbody().getHotircode()
                        .getCode().get(id))));
            }
        });
        mBtnMatchPositive.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Accepts whichever code set mCodeResult currently holds.
                saveModule();
            }
        });
        mBtnMatchNegative.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switch (mMode) {
                    case MODE_DEFAULT:
                        // If a next page exists, the reject button advances; otherwise it leaves
                        // this screen.
                        if (mVPContent.getCurrentItem() + 1 < mIrTreeResult.getRespbody().getHotircode().getIrcodeid()
                                .size()) {
                            // The download gates only the step onto page index 3. Earlier steps
                            // proceed regardless, and later pages can only be reached by passing
                            // this step, because pages advance one at a time.
                            if (mVPContent.getCurrentItem() + 1 == 3
                                    && mDownloadState != DOWNLOAD_SUCCESS) {
                                if (mDownloadState == DOWNLOADING) {
                                    // Showing the progress dialog marks that a step is pending.
                                    // DownloadIrCodeTask.onPostExecute sees the dialog showing,
                                    // dismisses it and clicks this button again to carry out the
                                    // step.
                                    mDownloadProgress.show();
                                } else if (mDownloadState == DOWNLOAD_FAIL) {
                                    // After a failed download the user can retry. Choosing cancel
                                    // leaves the pager where it is, and the next reject tap shows
                                    // this dialog again.
                                    BLAlert.showDilog(RMNewStbMatchActivity.this, null,
                                            getString(R.string.str_rm_code_download_fail_hint),
                                            getString(R.string.str_common_try_again),
                                            getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                                                @Override
                                                public void onPositiveClick() {
                                                    super.onPositiveClick();
                                                    // A new task is needed because an AsyncTask instance
                                                    // can run only once. Its onPreExecute resets the
                                                    // state to DOWNLOADING before the dialog is shown.
                                                    new DownloadIrCodeTask(RMNewStbMatchActivity.this)
                                                            .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                                                    mDownloadProgress.show();
                                                }
                                            });
                                }
                            } else {
                                // Because the pager is a no-scroll pager, setCurrentItem is the
                                // only way pages change.
                                mVPContent.setCurrentItem(mVPContent.getCurrentItem() + 1);
                                mBtnMatchPrevious.setVisibility(View.VISIBLE);
                                // On reaching the last page, the reject wording tells the user
                                // what comes next: a switch to the tree-match mode if the response
                                // carries a non-empty match tree code list, otherwise the end of
                                // matching.
                                if (mVPContent.getCurrentItem() + 1 == mIrTreeResult.getRespbody().getHotircode()
                                        .getIrcodeid().size()) {
                                    if (mIrTreeResult.getRespbody().getMatchtree() != null
                                            && mIrTreeResult.getRespbody().getMatchtree().getCodeList() != null
                                            && mIrTreeResult.getRespbody().getMatchtree().getCodeList().size() != 0) {
                                        mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_change_mode);
                                    } else {
                                        mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
                                    }
                                }
                                setTitle(getString(R.string.str_rm_code_match_title,
                                        mVPContent.getCurrentItem() + 1,
                                        mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size()));

                                // Same page-to-code-set sync as in the previous-button handler.
                                String id = mIrTreeResult.getRespbody().getHotircode().getIrcodeid()
                                        .get(mVPContent.getCurrentItem());
                                mCodeResult.setIrId(Long.parseLong(id));
                                mCodeResult.setFunctionList((new ArrayList<RmTvCodeInfo>(mIrTreeResult.getRespbody()
                                        .getHotircode().getCode().get(id))));
                            }
                        } else {
                            // On the last page, a non-empty match tree leads to the tree button
                            // matching screen with the full tree result and the forwarded extras.
                            // Otherwise the match-failure screen opens.
                            if (mIrTreeResult.getRespbody().getMatchtree() != null
                                    && mIrTreeResult.getRespbody().getMatchtree().getCodeList() != null
                                    && mIrTreeResult.getRespbody().getMatchtree().getCodeList().size() != 0) {
                                // INTENT_IMAGE_PATH from this screen's intent is passed on under
                                // the key INTENT_ICON.
                                Intent intent = new Intent(RMNewStbMatchActivity.this, RMTreeButtonMatchActivity.class);
                                intent.putExtra("INTENT_DATA", mIrTreeResult);
                                intent.putExtra("INTENT_CAT",
                                        getIntent().getSerializableExtra("INTENT_CAT"));
                                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                                intent.putExtra("INTENT_NAME",
                                        getIntent().getStringExtra("INTENT_NAME"));
                                intent.putExtra("INTENT_ICON",
                                        getIntent().getStringExtra("INTENT_IMAGE_PATH"));
                                intent.putExtra("INTENT_TYPE", 25);
                                intent.putExtra("INTENT_PROVIDER",
                                        getIntent().getSerializableExtra("INTENT_PROVIDER"));
                                intent.putExtra("INTENT_CROP_X",
                                        getIntent().getSerializableExtra("INTENT_CROP_X"));
                                intent.putExtra("INTENT_CROP_Y",
                                        getIntent().getSerializableExtra("INTENT_CROP_Y"));
                                startActivity(intent);
                            } else {
                                // The failure screen receives only the device, the name, the icon
                                // and the type.
                                Intent intent = new Intent(RMNewStbMatchActivity.this, RMTvStbMatchFailActivity.class);
                                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                                intent.putExtra("INTENT_NAME",
                                        getIntent().getStringExtra("INTENT_NAME"));
                                intent.putExtra("INTENT_ICON",
                                        getIntent().getStringExtra("INTENT_IMAGE_PATH"));
                                intent.putExtra("INTENT_TYPE", 25);
                                startActivity(intent);
                            }
                        }
                        break;
                    // In tree mode there is only one candidate, so rejecting it goes straight to
                    // the failure screen.
                    case MODE_TREE:
                        Intent intent = new Intent(RMNewStbMatchActivity.this, RMTvStbMatchFailActivity.class);
                        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        intent.putExtra("INTENT_NAME",
                                getIntent().getStringExtra("INTENT_NAME"));
                        intent.putExtra("INTENT_ICON",
                                getIntent().getStringExtra("INTENT_IMAGE_PATH"));
                        intent.putExtra("INTENT_TYPE", 25);
                        startActivity(intent);
                        break;
                    // Test mode is a preview of a single code set; rejecting simply closes the
                    // screen.
                    case MODE_TEST:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void initView() {
        switch (mMode) {
            case MODE_DEFAULT:
                // With a single id the first page is also the last, so the last-page wording is
                // set at once, using the same match-tree test as the reject handler.
                if (mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size() == 1) {
                    if (mIrTreeResult.getRespbody().getMatchtree() != null
                            && mIrTreeResult.getRespbody().getMatchtree().getCodeList() != null
                            && mIrTreeResult.getRespbody().getMatchtree().getCodeList().size() != 0) {
                        mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_change_mode);
                    } else {
                        mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
                    }
                }
                setTitle(getString(R.string.str_rm_code_match_title, 1,
                        mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size()));
                // The dialog passes no negative text, so it shows only the acknowledge button.
                BLAlert.showDilog(RMNewStbMatchActivity.this, null, getString(R.string.str_rm_code_match_hint),
                        getString(R.string.str_common_got_it), null, new BLDialogOnClickListener() {
                        });
                break;
            case MODE_TEST:
                // Test mode takes its title from the caller instead of showing a position count.
                String title = getIntent().getStringExtra("INTENT_TITLE");
                setTitle(title);
                mBtnMatchNegative.setText(R.string.str_rm_code_test_tip_canel);
                BLAlert.showDilog(RMNewStbMatchActivity.this, null,
                        getString(R.string.str_rm_code_match_hint),
                        getString(R.string.str_common_got_it), null, new BLDialogOnClickListener() {
                        });
                break;
            case MODE_TREE:
                // Tree mode shows the end-of-matching wording from the start, because rejecting
                // here ends the flow.
                setTitle(R.string.str_rm_code_match_tree_title);
                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
                BLAlert.showDilog(RMNewStbMatchActivity.this, null,
                        getString(R.string.str_rm_button_match_success),
                        getString(R.string.str_common_got_it), null, new BLDialogOnClickListener() {
                        });
            default:
                break;
        }
        // The adapter is attached only after mBtnList is filled, and the progress dialog exists
        // before onCreate can start a download.
        mAdapter = new CodeAdapter();
        mVPContent.setAdapter(mAdapter);
        mDownloadProgress = BLProgressDialog.createDialog(RMNewStbMatchActivity.this);

    }

    /**
     * Turning on the flag adds bottom padding to the pages so their content stays above the match
     * bar. notifyDataSetChanged rebuilds every page because getItemPosition returns POSITION_NONE.
     */
    private void showMatchLayout() {
        mAdapter.setShouldScroll(true);
        mAdapter.notifyDataSetChanged();
        mLLMatch.setVisibility(View.VISIBLE);
    }

    /**
     * Called by every learned-function button on a page. An empty or missing code sends nothing,
     * but the press still counts toward the two-press threshold.
     */
    private void sendCmd(String ircode, String function) {
        if (!TextUtils.isEmpty(ircode)) {
            new SendIrTask(this, ircode, mDeviceInfo.getPid(),
                    mDeviceInfo.getDid()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }

        // Example: tap power, then tap mute with no code; the count reaches 2 and the bar appears
        // even though only one code was sent.
        mTestNum++;

        // The visibility check makes the re-layout happen once, on the press that first crosses
        // the threshold.
        if (mTestNum >= 2 && mLLMatch.getVisibility() == View.GONE) {
            showMatchLayout();
        }

    }

    /**
     * Builds the relation record for the accepted code set from the current IR id plus optional
     * provider, province and city extras. It then opens the module-saving screen with the code
     * set, the device, the record as JSON, and the name and icon.
     */
    private void saveModule() {
        ModuleRelationInfo extend = new ModuleRelationInfo();
        extend.setIrid(mCodeResult.getIrId());
        RmStbProviderInfo providerInfo = (RmStbProviderInfo) getIntent().getSerializableExtra(
                "INTENT_PROVIDER");
        if (providerInfo != null) {
            extend.setProviderid(providerInfo.getProviderid());
        }
        // Province and city arrive under the INTENT_CROP_X and INTENT_CROP_Y keys. Each is
        // optional; when it is missing, its field in the record is left unset.
        ProvinceInfo provinceInfo = (ProvinceInfo) getIntent().getSerializableExtra("INTENT_CROP_X");
        if (provinceInfo != null) {
            extend.setProvinceid(provinceInfo.getProvinceid());
        }
        CityInfo cityInfo = (CityInfo) getIntent().getSerializableExtra("INTENT_CROP_Y");
        if (cityInfo != null) {
            extend.setCityid(cityInfo.getCityid());
        }
        // Test mode keeps the IR source supplied by the caller. Default and tree modes use a fixed
        // source and also require the INTENT_CAT brand extra, which is read without a null check.
        if (mMode == MODE_TEST) {
            extend.setIrsource(getIntent().getStringExtra("INTENT_IRSOURCE"));
        } else {
            extend.setIrsource("BroadLink");
            BLRmBrandInfo brandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra(
                    "INTENT_CAT");
            extend.setBrandid(brandInfo.getBrandid());
        }

        Intent intent = new Intent();
        intent.putExtra("INTENT_OBJECT", mCodeResult);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        // The record travels as a JSON string rather than as a serialized object.
        intent.putExtra("INTENT_EXTEND", JSON.toJSONString(extend));
        intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
        intent.putExtra("INTENT_ICON",
                getIntent().getStringExtra("INTENT_IMAGE_PATH"));
        intent.putExtra("INTENT_TYPE", 25);
        // INTENT_VALUE is added only for codes that came through matching, not for a tested code
        // set.
        if (mMode != MODE_TEST) {
            intent.putExtra("INTENT_VALUE", true);
        }
        intent.setClass(RMNewStbMatchActivity.this, AddRmSubModuleActivity.class);
        startActivity(intent);
    }

    /**
     * Holds the activity weakly, so the registration does not keep a finished screen in memory.
     * The same count-and-threshold logic as sendCmd applies to each broadcast it receives.
     */
    private static class ClickBtnReceiver extends BroadcastReceiver {

        private final WeakReference<RMNewStbMatchActivity> mReference;

        private ClickBtnReceiver(RMNewStbMatchActivity activity) {
            mReference = new WeakReference<RMNewStbMatchActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mReference.get().mTestNum++;

            if (mReference.get().mTestNum >= 2 && mReference.get().mLLMatch.getVisibility() == View.GONE) {
                mReference.get().showMatchLayout();
            }
        }
    }

    /**
     * Fetches the function list for every id in the tree result, adds the results to its code map,
     * and rebuilds the pager pages. The UI-thread callbacks update the progress dialog and resume
     * a held-back step of the reject button.
     */
    private static class DownloadIrCodeTask extends AsyncTask<Void, Integer, Boolean> {

        private final WeakReference<RMNewStbMatchActivity> mReference;

        private DownloadIrCodeTask(RMNewStbMatchActivity activity) {
            mReference = new WeakReference<RMNewStbMatchActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the calling thread before the background work starts, so the reject handler
            // never sees a stale FAIL state after a retry.
            mReference.get().mDownloadState = DOWNLOADING;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mReference.get() == null) {
                return;
            }
            // values[0] is a whole percentage put into the loading format string.
            mReference.get().mDownloadProgress.setMessage(mReference.get().getString(R.string.str_common_loading_format, values[0]));
            super.onProgressUpdate(values);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RMNewStbMatchActivity activity = mReference.get();
            BLIRServicePresenter presenter = new BLIRServicePresenter(activity);
            Map<String, List<RmTvCodeInfo>> map = new HashMap<String, List<RmTvCodeInfo>>();
            // Every id is fetched again, including ids whose lists came with the tree result; the
            // final putAll overwrites those entries.
            for (int i = 0; i < activity.mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size(); i++) {
                String id = activity.mIrTreeResult.getRespbody().getHotircode().getIrcodeid().get(i);
                // The local map skips repeated ids, so a duplicate in the list costs only one
                // request.
                if (map.get(id) == null) {
                    RmTvCodeInfoResult result = presenter.getIrCode(id);
                    // One failed request aborts the whole download. Nothing is merged into the
                    // tree result, so a retry starts again from the first id.
                    if (result == null) {
                        return false;
                    }
                    map.put(id, new ArrayList<RmTvCodeInfo>(result.getFunctionList()));
                    // The progress value uses the index before its fetch is counted. With 5 ids it
                    // reports 0, 20, 40, 60 and 80, and never 100.
                    publishProgress(i * 100 / activity.mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size());
                }
            }

            // All results are merged at once, only after every request has succeeded.
            activity.mIrTreeResult.getRespbody().getHotircode().getCode().putAll(map);

            return true;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (mReference.get() == null) {
                return;
            }
            if (result) {
                mReference.get().mDownloadState = DOWNLOAD_SUCCESS;
                // The list is rebuilt with one map per id, so the page count now equals the id
                // count. Page indexes thus line up with the id list that the button handlers index
                // into.
                mReference.get().mBtnList.clear();
                for (String id : mReference.get().mIrTreeResult.getRespbody().getHotircode().getIrcodeid()) {
                    Map<String, String> map = new HashMap<String, String>();

                    for (RmTvCodeInfo code : mReference.get().mIrTreeResult.getRespbody().getHotircode().getCode()
                            .get(id)) {
                        if (code == null) {
                            continue;
                        }
                        map.put(code.getFunction(), BLCommonUtils.bytesToHexString(code.getCode()));
                    }

                    mReference.get().mBtnList.add(map);
                }
                // Because of POSITION_NONE, pages already created are rebuilt with their new maps.
                mReference.get().mAdapter.notifyDataSetChanged();
            } else {
                mReference.get().mDownloadState = DOWNLOAD_FAIL;
                // Resets the message, so a retry starts by showing 0 percent.
                mReference.get().mDownloadProgress.setMessage(mReference.get().getString(R.string.str_common_loading_format, 0));
            }

            // The dialog is showing only if the user is waiting on a reject tap. Clicking the
            // button again either performs the pending advance after a success or shows the retry
            // dialog after a failure.
            if (mReference.get().mDownloadProgress.isShowing()) {
                mReference.get().mDownloadProgress.dismiss();
                mReference.get().mBtnMatchNegative.performClick();
            }

        }
    }

    /**
     * Sends one IR code to the device identified by pid and did off the UI thread. Afterwards it
     * reports network or device errors as a toast.
     */
    private static class SendIrTask extends AsyncTask<Void, Void, BLStdControlResult> {

        private final WeakReference<RMNewStbMatchActivity> mReference;
        private String                                     mIrCode;
        private String                                     mPid;
        private String                                     mDid;

        private SendIrTask(RMNewStbMatchActivity activity, String ircode, String pid, String did) {
            mReference = new WeakReference<RMNewStbMatchActivity>(activity);
            mIrCode = ircode;
            mPid = pid;
            mDid = did;
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            BLStdControlParam param = BLDevCtrDataUtils.rmIrControl(mIrCode);

            BLStdControlResult controlResult = null;
            // Tries up to 3 times and stops at the first success. The returned value is the result
            // of the last attempt, so it is null if that attempt got no result.
            for (int i = 0; i < 3; i++) {
                controlResult = BLLetWrapperUtil.dnaCtrl(mPid, mDid, null, param);
                if (controlResult != null && controlResult.succeed()) {
                    break;
                }
            }

            return controlResult;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            if (mReference.get() == null) {
                return;
            }
            // A null result is shown as a network error and a failed result shows its own message;
            // a success shows nothing.
            if (result == null) {
                BLToast.show(mReference.get(), R.string.str_err_network);
            } else {
                if (!result.succeed()) {
                    BLToast.show(mReference.get(), result.getMsg());
                }
            }
        }
    }

    /**
     * Builds one remote-control page for each map in mBtnList. Each button looks learned or
     * unlearned depending on whether its function has a code, and tapping it sends that code.
     */
    private class CodeAdapter extends PagerAdapter {

        /**
         * Off until the match bar appears; while it is on, each page gets 60dp of bottom padding.
         */
        private boolean mShouldScroll;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.rm_stb_match_item, container, false);

            RelativeLayout rlTop = (RelativeLayout) view.findViewById(R.id.rl_top);
            RelativeLayout rlBottom = (RelativeLayout) view.findViewById(R.id.rl_bottom);

            LinearLayout stbLayout = (LinearLayout) view.findViewById(R.id.stb_layout);

            Button btnAvtv = (Button) view.findViewById(R.id.btn_avtv);
            Button btnNum = (Button) view.findViewById(R.id.btn_num);
            Button btnOk = (Button) view.findViewById(R.id.btn_ok);

            Button btnUp = (Button) view.findViewById(R.id.btn_up);
            Button btnDown = (Button) view.findViewById(R.id.btn_down);
            Button btnLeft = (Button) view.findViewById(R.id.btn_left);
            Button btnRight = (Button) view.findViewById(R.id.btn_right);

            Button btnCustom = (Button) view.findViewById(R.id.btn_custom);
            Button btnMenu = (Button) view.findViewById(R.id.btn_menu);
            Button btnHome = (Button) view.findViewById(R.id.btn_home);

            Button btnChannel = (Button) view.findViewById(R.id.btn_channel);
            Button btnMedia = (Button) view.findViewById(R.id.btn_medio);
            Button btnExit = (Button) view.findViewById(R.id.btn_exit);

            ImageButton btnMute = (ImageButton) view.findViewById(R.id.btn_mute);
            ImageButton btnPwr = (ImageButton) view.findViewById(R.id.btn_pwr);
            ImageButton btnReturn = (ImageButton) view.findViewById(R.id.btn_return);

            BLRMControlBtnView stbChannelControl = (BLRMControlBtnView) view
                    .findViewById(R.id.stb_channel_control);
            BLRMControlBtnView volumeControlView = (BLRMControlBtnView) view
                    .findViewById(R.id.vol_control_view);

            // Splits the remaining screen height evenly between the top and bottom areas. Example:
            // a height of 1920 with a 72 status bar and 501 px for the 167dp term gives (1920 - 72
            // - 501) / 2 = 673 px each, with integer division.
            int height = (BLSettings.P_HEIGHT - BLSettings.STATUS_HEIGHT
                    - BLCommonUtils.dip2px(RMNewStbMatchActivity.this, 167)) / 2;
            ViewGroup.LayoutParams topParams = rlTop.getLayoutParams();
            topParams.height = height;
            rlTop.setLayoutParams(topParams);

            ViewGroup.LayoutParams bottomParams = rlBottom.getLayoutParams();
            bottomParams.height = height;
            rlBottom.setLayoutParams(bottomParams);

            // INVISIBLE hides these two buttons but keeps their space, so the rest of the layout
            // does not shift.
            btnCustom.setVisibility(View.INVISIBLE);
            btnChannel.setVisibility(View.INVISIBLE);

            if (mShouldScroll) {
                stbLayout.setPadding(BLCommonUtils.dip2px(RMNewStbMatchActivity.this, 25), 0,
                        BLCommonUtils.dip2px(RMNewStbMatchActivity.this, 25),
                        BLCommonUtils.dip2px(RMNewStbMatchActivity.this, 60));
            } else {
                stbLayout.setPadding(BLCommonUtils.dip2px(RMNewStbMatchActivity.this, 25), 0,
                        BLCommonUtils.dip2px(RMNewStbMatchActivity.this, 25), 0);
            }

            // The map is final so the click listeners below can read codes for this page only.
            final Map<String, String> map = mBtnList.get(position);

            // The number button looks learned only when every function in the number group has a
            // code; one missing code makes it look unlearned.
            if (isAllButtonExist(map, BLRMConstants.NUM_FUNCTION)) {
                btnNum.setTextColor(getResources().getColor(R.color.bl_black_color));
            } else {
                btnNum.setTextColor(getResources().getColor(R.color.button_unlearn_text));
            }

            if (isAllButtonExist(map, BLRMConstants.MEDIA_FUNCTION)) {
                btnMedia.setTextColor(getResources().getColor(R.color.bl_black_color));
            } else {
                btnMedia.setTextColor(getResources().getColor(R.color.button_unlearn_text));
            }

            // Each single-function button looks learned only when its map entry is non-empty. The
            // function keys checked here are the same keys that the listeners below send.
            if (TextUtils.isEmpty(map.get("tv_av"))) {
                btnAvtv.setTextColor(getResources().getColor(R.color.button_unlearn_text));
            } else {
                btnAvtv.setTextColor(getResources().getColor(R.color.bl_black_color));
            }

            if (TextUtils.isEmpty(map.get("mute"))) {
                btnMute.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_mute_unlearn));
            } else {
                btnMute.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_mute));
            }
            if (TextUtils.isEmpty(map.get("power"))) {
                btnPwr.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_power_unlearn));
            } else {
                btnPwr.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_power));
            }
            if (TextUtils.isEmpty(map.get("back"))) {
                btnReturn.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_return_unlearn));
            } else {
                btnReturn.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_return));
            }
            if (TextUtils.isEmpty(map.get("exit"))) {
                btnExit.setTextColor(getResources().getColor(R.color.button_unlearn_text));
            } else {
                btnExit.setTextColor(getResources().getColor(R.color.bl_black_color));
            }
            if (TextUtils.isEmpty(map.get("volume_up"))) {
                volumeControlView.getUpButton().setImageDrawable(
                        getResources().getDrawable(R.drawable.wind_up_unlearn));
            } else {
                volumeControlView.getUpButton().setImageDrawable(getResources().getDrawable(R.drawable.wind_up));
            }
            if (TextUtils.isEmpty(map.get("volume_down"))) {
                volumeControlView.getDownButton().setImageDrawable(
                        getResources().getDrawable(R.drawable.wind_down_unlearn));
            } else {
                volumeControlView.getDownButton().setImageDrawable(getResources().getDrawable(R.drawable.wind_down));
            }
            if (TextUtils.isEmpty(map.get("channel_up"))) {
                stbChannelControl.getUpButton().setImageDrawable(
                        getResources().getDrawable(R.drawable.rm_icon_wind_up_unlearn));
            } else {
                stbChannelControl.getUpButton().setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_wind_up));
            }
            if (TextUtils.isEmpty(map.get("channel_down"))) {
                stbChannelControl.getDownButton().setImageDrawable(
                        getResources().getDrawable(R.drawable.rm_icon_wind_down_unlearn));
            } else {
                stbChannelControl.getDownButton().setImageDrawable(
                        getResources().getDrawable(R.drawable.rm_icon_wind_down));
            }
            if (TextUtils.isEmpty(map.get("ok"))) {
                btnOk.setBackgroundResource(R.drawable.btn_ok_unlearn);
            } else {
                btnOk.setBackgroundResource(R.drawable.rm_ok_selector);
            }

            if (TextUtils.isEmpty(map.get("up"))) {
                btnUp.setBackgroundResource(R.drawable.btn_up_unlearn);
            } else {
                btnUp.setBackgroundResource(R.drawable.rm_up_selector);
            }

            if (TextUtils.isEmpty(map.get("down"))) {
                btnDown.setBackgroundResource(R.drawable.btn_down_unlearn);
            } else {
                btnDown.setBackgroundResource(R.drawable.rm_down_selector);
            }

            if (TextUtils.isEmpty(map.get("left"))) {
                btnLeft.setBackgroundResource(R.drawable.btn_left_unlearn);
            } else {
                btnLeft.setBackgroundResource(R.drawable.rm_left_selector);
            }

            if (TextUtils.isEmpty(map.get("right"))) {
                btnRight.setBackgroundResource(R.drawable.btn_right_unlearn);
            } else {
                btnRight.setBackgroundResource(R.drawable.rm_right_selector);
            }

            if (TextUtils.isEmpty(map.get("menu"))) {
                btnMenu.setTextColor(getResources().getColor(R.color.button_unlearn_text));
            } else {
                btnMenu.setTextColor(getResources().getColor(R.color.bl_black_color));
            }

            if (TextUtils.isEmpty(map.get("home"))) {
                btnHome.setTextColor(getResources().getColor(R.color.button_unlearn_text));
            } else {
                btnHome.setTextColor(getResources().getColor(R.color.bl_black_color));
            }

            // Each listener reads its code from this page's map when tapped, so a page rebuilt
            // after the download uses the new codes.
            btnAvtv.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("tv_av");
                    sendCmd(ircode, "tv_av");
                }
            });

            btnMute.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("mute");
                    sendCmd(ircode, "mute");
                }
            });
            btnPwr.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("power");
                    sendCmd(ircode, "power");
                }
            });
            btnReturn.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("back");
                    sendCmd(ircode, "back");
                }
            });
            btnExit.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("exit");
                    sendCmd(ircode, "exit");
                }
            });
            // The number and media buttons send nothing themselves. They open a sub-screen with
            // the whole map and the device, and those presses reach the counter through the
            // broadcast receiver only if that screen sends the click action.
            btnNum.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    Intent intent = new Intent(RMNewStbMatchActivity.this, RMTvMatchNumActivity.class);
                    intent.putExtra("INTENT_DATA", (Serializable) map);
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    startActivity(intent);
                }
            });
            btnMedia.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    Intent intent = new Intent(RMNewStbMatchActivity.this, RMTvMatchMediaActivity.class);
                    intent.putExtra("INTENT_DATA", (Serializable) map);
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    startActivity(intent);
                }
            });

            volumeControlView.setOnUpClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("volume_up");
                    sendCmd(ircode, "volume_up");
                }
            });
            volumeControlView.setOnDownClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("volume_down");
                    sendCmd(ircode, "volume_down");
                }
            });
            stbChannelControl.setOnUpClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("channel_up");
                    sendCmd(ircode, "channel_up");
                }
            });
            stbChannelControl.setOnDownClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("channel_down");
                    sendCmd(ircode, "channel_down");
                }
            });

            btnOk.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("ok");
                    sendCmd(ircode, "ok");
                }
            });
            btnUp.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("up");
                    sendCmd(ircode, "up");
                }
            });

            btnDown.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("down");
                    sendCmd(ircode, "down");
                }
            });

            btnLeft.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("left");
                    sendCmd(ircode, "left");
                }
            });
            btnRight.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("right");
                    sendCmd(ircode, "right");
                }
            });
            btnMenu.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("menu");
                    sendCmd(ircode, "menu");
                }
            });
            btnHome.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    String ircode = map.get("home");
                    sendCmd(ircode, "home");
                }
            });

            // The page's own root view is its key object, which isViewFromObject compares by
            // identity.
            container.addView(view);
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as changed, so notifyDataSetChanged always rebuilds all
            // pages. showMatchLayout and the download result both depend on this.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // This is the size of mBtnList, not the id count, which is why the pager can have
            // fewer pages than ids before the download.
            return mBtnList.size();
        }

        /**
         * Returns false at the first function with no code or an empty code. An empty function
         * array yields true.
         */
        private boolean isAllButtonExist(Map<String, String> map, String[] functions) {
            for (String function : functions) {
                if (TextUtils.isEmpty(map.get(function))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Takes effect only for pages built afterwards, so callers follow it with
         * notifyDataSetChanged.
         */
        private void setShouldScroll(Boolean shouldScroll) {
            this.mShouldScroll = shouldScroll;
        }

    }
}
