/*
 * Runs the TV remote-code matching screen, in which the user tries candidate IR code sets on a
 * real TV and keeps the one that works. Each candidate is one page of a ViewPager, built from
 * mBtnList, a map from key function to hex code string, and each key press sends that code through
 * the chosen device via SendIrTask. In the default mode the negative button moves through the
 * candidate ids of mIrTreeResult, and mCodeResult is kept in step with the visible page so
 * saveModule always saves what the user sees. DownloadIrCodeTask fetches the code sets still
 * missing and rebuilds mBtnList; moving onto the fourth page waits for that download. The match
 * buttons appear only after two key presses, counted by sendCmd and ClickBtnReceiver together.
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
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen that runs in one of three modes, chosen by the INTENT_TYPE extra. All shared state lives
 * in the activity fields, and the static tasks and the receiver reach those fields only through
 * weak references.
 */
public class RMNewTvMatchActivity extends TitleActivity {

    /**
     * Default mode pages through every candidate id in mIrTreeResult's hot code list. It is the
     * only mode that sets mIrTreeResult and starts a download.
     */
    public static final int MODE_DEFAULT = 0;

    /**
     * Tree mode shows the single code set passed in INTENT_DATA. Its negative button opens the
     * match-fail screen.
     */
    public static final int MODE_TREE = 1;

    /**
     * Test mode shows the single code set passed in INTENT_DATA, takes its title from INTENT_TITLE
     * and its IR source from INTENT_IRSOURCE, and its negative button simply closes the screen.
     */
    public static final int MODE_TEST = 2;

    /**
     * One map per pager page, from function name (such as "power" or "ok") to the code as a hex
     * string. CodeAdapter.getCount returns its size. In default mode initData fills it only for
     * ids whose codes are already present, and a successful download rebuilds it with one entry
     * per id.
     */
    private List<Map<String, String>> mBtnList = new ArrayList<Map<String, String>>();

    /**
     * Values of mDownloadState. The field starts at 0, which is none of these, and it is only read
     * in default mode, where onCreate or onPreExecute always sets it first.
     */
    private static final int DOWNLOADING = 100;

    private static final int DOWNLOAD_SUCCESS = 101;

    private static final int DOWNLOAD_FAIL = 102;

    private NoScrollHorizontalViewPager mVPContent;

    private Button mBtnMatchPrevious;

    private Button mBtnMatchPositive;

    private Button mBtnMatchNegative;

    /**
     * Created in initView. Both showMatchLayout and a finished download call notifyDataSetChanged
     * on it.
     */
    private CodeAdapter             mAdapter;

    /**
     * Holds the previous, positive and negative match buttons. sendCmd and ClickBtnReceiver test
     * it for GONE so that showMatchLayout runs only once.
     */
    private LinearLayout            mLLMatch;

    private BLDeviceInfo            mDeviceInfo;

    /**
     * The code set that saveModule hands on. In default mode the previous and negative handlers
     * rewrite its id and function list on every page change.
     */
    private RmTvCodeInfoResult      mCodeResult;

    /**
     * Set only in default mode. DownloadIrCodeTask merges the fetched code lists into its hot code
     * map, and the page-change handlers read ids and code lists from it by page index.
     */
    private RmIrTreeResult          mIrTreeResult;

    private int mMode = MODE_DEFAULT;

    /**
     * Counts key presses, including presses with no code and CLICK_BTN broadcasts. When it reaches
     * 2 the match buttons are shown.
     */
    private int mTestNum = 0;

    /**
     * Gates the move onto page index 3 in the negative handler, and is set by DownloadIrCodeTask
     * through its lifecycle.
     */
    private int mDownloadState;

    /**
     * Shown only while the user waits at the download gate. DownloadIrCodeTask uses isShowing to
     * decide whether to replay the negative click once it finishes.
     */
    private BLProgressDialog mDownloadProgress;

    private ClickBtnReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData must run first, because initView reads mMode and mIrTreeResult. findView must
        // come before setListener, which attaches listeners to the views it finds. initView
        // creates mDownloadProgress, which DownloadIrCodeTask touches in onProgressUpdate and
        // onPostExecute, so it has to run before the task is started below.
        setContentView(R.layout.rm_tv_stb_match_layout);
        initData();
        findView();
        setListener();
        initView();
        // Each CLICK_BTN broadcast counts as one key press toward mTestNum. The receiver is
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.com.broadlink.econtrol.plus.CLICK_BTN");
        mReceiver = new ClickBtnReceiver(this);
        registerReceiver(mReceiver, filter);
        if (mMode == MODE_DEFAULT) {
            // The download is skipped only when every candidate id already has a code entry. For
            // example, 5 ids with codes for 5 means success at once, while 5 ids with codes for
            // only 3 starts the task.
            if (mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size() == mIrTreeResult.getRespbody().getHotircode().getCode().size()) {
                mDownloadState = DOWNLOAD_SUCCESS;
            } else {
                // executeOnExecutor runs onPreExecute on this thread before it returns, so
                // mDownloadState is already DOWNLOADING before any click can reach the gate.
                new DownloadIrCodeTask(RMNewTvMatchActivity.this).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back uses the same give-up confirmation as the title bar's cancel button instead of just
        // closing.
        showExitDialog();
    }

    private void showExitDialog() {
        BLAlert.showDilog(RMNewTvMatchActivity.this, null, getString(R.string.str_rm_code_match_give_up_hint), getString(R.string
                .str_common_yes),
                getString(R.string.str_common_no), new BLDialogOnClickListener() {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // Confirming goes back to the open brand list (single task), which closes
                        // the screens above it.
                        Intent intent = new Intent(RMNewTvMatchActivity.this, RMAcTvBrandListActivity.class);
                        startActivity(intent);
                    }
                });
    }

    private void initData() {
        // Any value other than the three modes falls into the else branch below and loads a single
        // code set, but initView then sets no title or labels for it.
        mMode = getIntent().getIntExtra("INTENT_TYPE", MODE_DEFAULT);
        if (mMode == MODE_DEFAULT) {
            mIrTreeResult = (RmIrTreeResult) getIntent().getSerializableExtra("INTENT_DATA");
            mCodeResult = new RmTvCodeInfoResult();
            // The first candidate seeds mCodeResult, so saving on page 0 works before any
            // navigation. The list is copied into a new ArrayList rather than shared with the tree
            // result.
            String irId = mIrTreeResult.getRespbody().getHotircode().getIrcodeid().get(0);
            mCodeResult.setIrId(Long.parseLong(irId));
            mCodeResult.setFunctionList(new ArrayList<RmTvCodeInfo>(mIrTreeResult.getRespbody().getHotircode().getCode().get(irId)));
            // Ids with no code list yet are skipped, so before the download finishes mBtnList can
            // be shorter than the id list. For example, ids a, b, c, d with codes for a and b give
            // two pages.
            for (String id : mIrTreeResult.getRespbody().getHotircode().getIrcodeid()) {
                if (mIrTreeResult.getRespbody().getHotircode().getCode().get(id) == null) {
                    continue;
                }
                Map<String, String> map = new HashMap<String, String>();
                for (RmTvCodeInfo info : mIrTreeResult.getRespbody().getHotircode().getCode().get(id)) {
                    // Functions with no code never become keys, so the matching button is drawn as
                    // unlearned, because TextUtils.isEmpty treats a missing key as empty.
                    if (info.getCode() == null) {
                        continue;
                    }
                    map.put(info.getFunction(), BLCommonUtils.bytesToHexString(info.getCode()));
                }
                mBtnList.add(map);
            }
        } else {
            // Tree and test modes always build exactly one page.
            mCodeResult = (RmTvCodeInfoResult) getIntent().getSerializableExtra("INTENT_DATA");
            Map<String, String> map = new HashMap<String, String>();
            for (RmTvCodeInfo info : mCodeResult.getFunctionList()) {
                if (info.getCode() == null) {
                    continue;
                }
                map.put(info.getFunction(), BLCommonUtils.bytesToHexString(info.getCode()));
            }
            mBtnList.add(map);
        }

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
        setLeftButtonOnClickListener(R.string.str_common_cancel, Color.parseColor("#FFFFFF"), 0, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                showExitDialog();
            }
        });

        mBtnMatchPrevious.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Goes back one page. If the page is now 0, the previous button is hidden, since
                // there is nothing before it.
                mVPContent.setCurrentItem(mVPContent.getCurrentItem() - 1);
                if (mVPContent.getCurrentItem() == 0) {
                    mBtnMatchPrevious.setVisibility(View.GONE);
                }
                // Restores the plain "useless" label, because reaching the last page may have
                // changed it to the end or change-mode text.
                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless);
                // Title arguments are the 1-based page number and the total number of candidate
                // ids.
                setTitle(getString(R.string.str_rm_code_match_title, mVPContent.getCurrentItem() + 1, mIrTreeResult.getRespbody().getHotircode()
                        .getIrcodeid().size()));

                // Keeps mCodeResult on the code set of the visible page, so the positive button
                // saves that page.
                String irId = mIrTreeResult.getRespbody().getHotircode().getIrcodeid().get(mVPContent.getCurrentItem());
                mCodeResult.setIrId(Long.parseLong(irId));
                mCodeResult.setFunctionList(new ArrayList<RmTvCodeInfo>(mIrTreeResult.getRespbody().getHotircode().getCode().get(irId)));
            }
        });

        mBtnMatchPositive.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                saveModule();
            }
        });

        mBtnMatchNegative.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                switch (mMode) {
                    case MODE_DEFAULT:
                        // True while a page exists after the current one. For example, with 5 ids
                        // and current item 3, 3 + 1 < 5, so the screen can still advance.
                        if (mVPContent.getCurrentItem() + 1 < mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size()) {
                            // Moving onto page index 3 (the fourth candidate) waits until the
                            // download has succeeded. Earlier pages can be reached without it.
                            if (mVPContent.getCurrentItem() + 1 == 3 && mDownloadState != DOWNLOAD_SUCCESS) {
                                if (mDownloadState == DOWNLOADING) {
                                    // The user waits on the progress dialog.
                                    // DownloadIrCodeTask.onPostExecute dismisses it and calls
                                    // performClick on this button, which runs this handler again.
                                    mDownloadProgress.show();
                                } else if (mDownloadState == DOWNLOAD_FAIL) {
                                    BLAlert.showDilog(RMNewTvMatchActivity.this, null, getString(R.string.str_rm_code_download_fail_hint), getString(R
                                                    .string.str_common_try_again), getString
                                                    (R.string.str_common_cancel),
                                            new BLDialogOnClickListener() {
                                                @Override
                                                public void onPositiveClick() {
                                                    super.onPositiveClick();
                                                    // Retry restarts the download and shows progress, so
                                                    // the same replayed click follows when it finishes,
                                                    // whether it succeeds or fails.
                                                    new DownloadIrCodeTask(RMNewTvMatchActivity.this).executeOnExecutor(EControlApplication
                                                            .FULL_TASK_EXECUTOR);
                                                    mDownloadProgress.show();
                                                }
                                            });
                                }
                            } else {
                                // Moving forward makes the previous button visible again.
                                mVPContent.setCurrentItem(mVPContent.getCurrentItem() + 1);
                                mBtnMatchPrevious.setVisibility(View.VISIBLE);
                                // On the last page the negative label tells the user what pressing
                                // it again will do: end, if no match tree codes exist, or switch
                                // to tree button matching.
                                if (mVPContent.getCurrentItem() + 1 == mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size()) {
                                    if (mIrTreeResult.getRespbody().getMatchtree() == null || null == mIrTreeResult.getRespbody().getMatchtree()
                                            .getCodeList() || 0 == mIrTreeResult.getRespbody().getMatchtree().getCodeList().size()) {
                                        mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
                                    } else {
                                        mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_change_mode);
                                    }
                                }
                                setTitle(getString(R.string.str_rm_code_match_title, mVPContent.getCurrentItem() + 1, mIrTreeResult.getRespbody()
                                        .getHotircode()
                                        .getIrcodeid().size()));

                                String irId = mIrTreeResult.getRespbody().getHotircode().getIrcodeid().get(mVPContent.getCurrentItem());
                                mCodeResult.setIrId(Long.parseLong(irId));
                                // Same sync as in the previous handler. It reads the code list for
                                // this id from the tree result, which the download has filled by
                                // the time pages past index 2 are reachable.
                                mCodeResult.setFunctionList(new ArrayList<RmTvCodeInfo>(mIrTreeResult.getRespbody().getHotircode().getCode().get(irId)));
                            }

                        } else {//切换按钮
                            // The user rejected every candidate. Tree button matching is offered
                            // only when the match tree has a non-empty code list, and otherwise
                            // the fail screen opens.
                            if (mIrTreeResult.getRespbody().getMatchtree() != null && mIrTreeResult.getRespbody().getMatchtree().getCodeList() != null &&
                                    mIrTreeResult.getRespbody().getMatchtree().getCodeList().size() != 0) {
                                Intent intent = new Intent(RMNewTvMatchActivity.this, RMTreeButtonMatchActivity.class);
                                intent.putExtra("INTENT_DATA", mIrTreeResult);
                                // Category, name, icon (read from INTENT_IMAGE_PATH) and device
                                // are passed through unchanged. Every follow-up screen here gets
                                // INTENT_TYPE 24.
                                intent.putExtra("INTENT_CAT", getIntent().getSerializableExtra("INTENT_CAT"));
                                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                                intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
                                intent.putExtra("INTENT_ICON", getIntent().getStringExtra("INTENT_IMAGE_PATH"));
                                intent.putExtra("INTENT_TYPE", 24);
                                startActivity(intent);
                            }else{
                                Intent intent = new Intent(RMNewTvMatchActivity.this, RMTvStbMatchFailActivity.class);
                                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                                intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
                                intent.putExtra("INTENT_ICON", getIntent().getStringExtra("INTENT_IMAGE_PATH"));
                                intent.putExtra("INTENT_TYPE", 24);
                                startActivity(intent);
                            }
                        }
                        break;
                    case MODE_TEST:
                        // Test mode has no further candidates, so rejecting just closes the
                        // screen.
                        finish();
                        break;
                    case MODE_TREE:
                        Intent intent = new Intent(RMNewTvMatchActivity.this, RMTvStbMatchFailActivity.class);
                        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
                        intent.putExtra("INTENT_ICON", getIntent().getStringExtra("INTENT_IMAGE_PATH"));
                        intent.putExtra("INTENT_TYPE", 24);
                        startActivity(intent);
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
                // With one candidate, page 0 is already the last page, so its final label is set
                // here instead of in the negative handler.
                if (mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size() == 1) {
                    if (mIrTreeResult.getRespbody().getMatchtree() == null || null == mIrTreeResult.getRespbody().getMatchtree().getCodeList()
                            || 0 == mIrTreeResult.getRespbody().getMatchtree().getCodeList().size()) {
                        mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
                    } else {
                        mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_change_mode);
                    }
                }
                // Starts the "page of total" title at 1. The navigation handlers update it on each
                // move.
                setTitle(getString(R.string.str_rm_code_match_title, 1, mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size()));
                // The listener passed here overrides nothing, so "got it" only dismisses the hint.
                BLAlert.showDilog(RMNewTvMatchActivity.this, null, getString(R.string.str_rm_code_match_hint), getString(R.string.str_common_got_it),
                        null,
                        new BLDialogOnClickListener() {
                        });
                break;
            case MODE_TREE:
                setTitle(R.string.str_rm_code_match_tree_title);
                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
                BLAlert.showDilog(RMNewTvMatchActivity.this, null, getString(R.string.str_rm_button_match_success), getString(R.string
                                .str_common_got_it),
                        null,
                        new BLDialogOnClickListener() {
                        });
                break;
            case MODE_TEST:
                setTitle(getIntent().getStringExtra("INTENT_TITLE"));
                mBtnMatchNegative.setText(R.string.str_rm_code_test_tip_canel);
                BLAlert.showDilog(RMNewTvMatchActivity.this, null, getString(R.string.str_rm_code_match_hint), getString(R.string.str_common_got_it),
                        null,
                        new BLDialogOnClickListener() {
                        });
            default:
                break;
        }
        // The adapter is set only after mBtnList has been built in initData, so getCount is right
        // on the first layout.
        mAdapter = new CodeAdapter();
        mVPContent.setAdapter(mAdapter);

        // Created here, before onCreate starts DownloadIrCodeTask, so progress updates always find
        // a dialog.
        mDownloadProgress = BLProgressDialog.createDialog(this);
    }

    private void showMatchLayout() {
        // Turning on mShouldScroll and calling notifyDataSetChanged makes every page rebuild,
        // because getItemPosition returns POSITION_NONE. Each page then gets the extra bottom
        // padding before the match bar appears over it.
        mAdapter.setShouldScroll(true);
        mAdapter.notifyDataSetChanged();
        mLLMatch.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one remote-control page per mBtnList entry. Learned keys are drawn normal and
     * unlearned keys are drawn greyed.
     */
    private class CodeAdapter extends PagerAdapter {

        /**
         * Set once by showMatchLayout and never cleared. It only changes the padding of pages
         * instantiated after it is set.
         */
        private boolean mShouldScroll;

        @Override
        public int getCount() {
            return mBtnList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View view = getLayoutInflater().inflate(R.layout.rm_tv_match_item, container, false);
            final RelativeLayout rlTop = (RelativeLayout) view.findViewById(R.id.rl_top);
            final RelativeLayout rlBottom = (RelativeLayout) view.findViewById(R.id.rl_bottom);
            LinearLayout llTv = (LinearLayout) view.findViewById(R.id.tv_layout);
            Button avtv = (Button) view.findViewById(R.id.btn_avtv);
            Button num = (Button) view.findViewById(R.id.btn_num);
            Button btnOk = (Button) view.findViewById(R.id.btn_ok);
            Button btnUp = (Button) view.findViewById(R.id.btn_up);
            Button btnDown = (Button) view.findViewById(R.id.btn_down);
            Button btnLeft = (Button) view.findViewById(R.id.btn_left);
            Button btnRight = (Button) view.findViewById(R.id.btn_right);
            Button btnCustom = (Button) view.findViewById(R.id.btn_custom);
            Button medio = (Button) view.findViewById(R.id.btn_medio);
            Button channel = (Button) view.findViewById(R.id.btn_channel);
            Button btnMenu = (Button) view.findViewById(R.id.btn_menu);
            Button btnExit = (Button) view.findViewById(R.id.btn_exit);
            Button btnHome = (Button) view.findViewById(R.id.btn_home);
            ImageButton btnMute = (ImageButton) view.findViewById(R.id.btn_mute);
            ImageButton btnPwr = (ImageButton) view.findViewById(R.id.btn_pwr);
            ImageButton btnBack = (ImageButton) view.findViewById(R.id.btn_return);

            final BLRMControlBtnView rmControlViewChannel = (BLRMControlBtnView) view.findViewById(R.id.channel_control);
            final BLRMControlBtnView rmControlViewVol = (BLRMControlBtnView) view.findViewById(R.id.vol_control_view);

            // The top and bottom regions split what is left of the screen height after the status
            // bar and a fixed 167dp. For example, with P_HEIGHT 1920, STATUS_HEIGHT 72 and 167dp
            // giving 501 px, each gets (1920 - 72 - 501) / 2 = 673 px.
            int height = (BLSettings.P_HEIGHT - BLSettings.STATUS_HEIGHT - BLCommonUtils.dip2px(RMNewTvMatchActivity.this, 167)) / 2;
            ViewGroup.LayoutParams topParams = rlTop.getLayoutParams();
            topParams.height = height;
            rlTop.setLayoutParams(topParams);

            ViewGroup.LayoutParams bottomParams = rlBottom.getLayoutParams();
            bottomParams.height = height;
            rlBottom.setLayoutParams(bottomParams);

            // INVISIBLE rather than GONE, so these buttons keep their space and the layout does
            // not shift.
            btnCustom.setVisibility(View.INVISIBLE);
            channel.setVisibility(View.INVISIBLE);

            // The 60dp bottom padding leaves room for the match bar once it is shown.
            if (mShouldScroll) {
                llTv.setPadding(BLCommonUtils.dip2px(RMNewTvMatchActivity.this, 25), 0, BLCommonUtils.dip2px(RMNewTvMatchActivity.this,
                        25), BLCommonUtils
                        .dip2px
                                (RMNewTvMatchActivity.this,
                                60));
            } else {
                llTv.setPadding(BLCommonUtils.dip2px(RMNewTvMatchActivity.this, 25), 0, BLCommonUtils.dip2px(RMNewTvMatchActivity.this,
                        25), 0);
            }

            // The listeners below capture this page's map, so each page always sends its own
            // candidate's codes, whatever mCodeResult holds.
            final Map<String, String> mBtnMap = mBtnList.get(position);

            // 数字键
            if (isAllButtonExist(mBtnMap, BLRMConstants.NUM_FUNCTION))
                num.setTextColor(getResources().getColor(R.color.bl_black_color));
            else
                num.setTextColor(getResources().getColor(R.color.button_unlearn_text));

            // 媒体键
            if (isAllButtonExist(mBtnMap, BLRMConstants.MEDIA_FUNCTION))
                medio.setTextColor(getResources().getColor(R.color.bl_black_color));
            else
                medio.setTextColor(getResources().getColor(R.color.button_unlearn_text));

            // 输出源
            if (TextUtils.isEmpty(mBtnMap.get("tv_av")))
                avtv.setTextColor(getResources().getColor(R.color.button_unlearn_text));
            else
                avtv.setTextColor(getResources().getColor(R.color.bl_black_color));

            // 主菜单
            if (TextUtils.isEmpty(mBtnMap.get("menu")))
                btnMenu.setTextColor(getResources().getColor(R.color.button_unlearn_text));
            else
                btnMenu.setTextColor(getResources().getColor(R.color.bl_black_color));

            // home键
            if (TextUtils.isEmpty(mBtnMap.get("home")))
                btnHome.setTextColor(getResources().getColor(R.color.button_unlearn_text));
            else
                btnHome.setTextColor(getResources().getColor(R.color.bl_black_color));

            // 静音键
            if (TextUtils.isEmpty(mBtnMap.get("mute")))
                btnMute.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_mute_unlearn));
            else
                btnMute.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_mute));

            // 开关键
            if (TextUtils.isEmpty(mBtnMap.get("power")))
                btnPwr.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_power_unlearn));
            else
                btnPwr.setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_power));

            // 返回键
            if (TextUtils.isEmpty(mBtnMap.get("back")))
                btnBack.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_return_unlearn));
            else
                btnBack.setImageDrawable(getResources().getDrawable(R.drawable.icon_rm_return));

            // exit
            if (TextUtils.isEmpty(mBtnMap.get("exit")))
                btnExit.setTextColor(getResources().getColor(R.color.button_unlearn_text));
            else
                btnExit.setTextColor(getResources().getColor(R.color.bl_black_color));

            // 音量+
            if (TextUtils.isEmpty(mBtnMap.get("volume_up")))
                rmControlViewVol.getUpButton().setImageDrawable(getResources().getDrawable(R.drawable.wind_up_unlearn));
            else
                rmControlViewVol.getUpButton().setImageDrawable(getResources().getDrawable(R.drawable.wind_up));
            // 音量-
            if (TextUtils.isEmpty(mBtnMap.get("volume_down")))
                rmControlViewVol.getDownButton().setImageDrawable(getResources().getDrawable(R.drawable.wind_down_unlearn));
            else
                rmControlViewVol.getDownButton().setImageDrawable(getResources().getDrawable(R.drawable.wind_down));

            // 频道+
            if (TextUtils.isEmpty(mBtnMap.get("channel_up")))
                rmControlViewChannel.getUpButton().setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_wind_up_unlearn));
            else
                rmControlViewChannel.getUpButton().setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_wind_up));
            // 频道-
            if (TextUtils.isEmpty(mBtnMap.get("channel_down")))
                rmControlViewChannel.getDownButton().setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_wind_down_unlearn));
            else
                rmControlViewChannel.getDownButton().setImageDrawable(getResources().getDrawable(R.drawable.rm_icon_wind_down));

            // ok
            if (TextUtils.isEmpty(mBtnMap.get("ok")))
                btnOk.setBackgroundResource(R.drawable.btn_ok_unlearn);
            else
                btnOk.setBackgroundResource(R.drawable.rm_ok_selector);

            // 向上
            if (TextUtils.isEmpty(mBtnMap.get("up")))
                btnUp.setBackgroundResource(R.drawable.btn_up_unlearn);
            else
                btnUp.setBackgroundResource(R.drawable.rm_up_selector);

            // 向下
            if (TextUtils.isEmpty(mBtnMap.get("down")))
                btnDown.setBackgroundResource(R.drawable.btn_down_unlearn);
            else
                btnDown.setBackgroundResource(R.drawable.rm_down_selector);

            // 向左
            if (TextUtils.isEmpty(mBtnMap.get("left")))
                btnLeft.setBackgroundResource(R.drawable.btn_left_unlearn);
            else
                btnLeft.setBackgroundResource(R.drawable.rm_left_selector);

            // 向右
            if (TextUtils.isEmpty(mBtnMap.get("right")))
                btnRight.setBackgroundResource(R.drawable.btn_right_unlearn);
            else
                btnRight.setBackgroundResource(R.drawable.rm_right_selector);

            // Each key handler looks up its code by function name and passes both to sendCmd. A
            // press on an unlearned key still counts toward mTestNum.
            avtv.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String code = mBtnMap.get("tv_av");
                    sendCmd(code, "tv_av");
                }
            });

            btnMenu.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String code = mBtnMap.get("menu");
                    sendCmd(code, "menu");
                }
            });

            btnHome.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String code = mBtnMap.get("home");
                    sendCmd(code, "home");
                }
            });

            btnMute.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String code = mBtnMap.get("mute");
                    sendCmd(code, "mute");
                }
            });

            btnPwr.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String code = mBtnMap.get("power");
                    sendCmd(code, "power");
                }
            });
            btnBack.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String code = mBtnMap.get("back");
                    sendCmd(code, "back");
                }
            });
            btnExit.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String code = mBtnMap.get("exit");
                    sendCmd(code, "exit");
                }
            });
            num.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    // Opens a separate screen for the number keys, with this page's whole map (a
                    // HashMap, so Serializable) and the device. No code is sent and mTestNum is
                    // not touched from here.
                    Intent intent = new Intent(RMNewTvMatchActivity.this, RMTvMatchNumActivity.class);
                    intent.putExtra("INTENT_DATA", (Serializable) mBtnMap);
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    startActivity(intent);
                }
            });
            medio.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    Intent intent = new Intent(RMNewTvMatchActivity.this, RMTvMatchMediaActivity.class);
                    intent.putExtra("INTENT_DATA", (Serializable) mBtnMap);
                    intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                    startActivity(intent);
                }
            });

            rmControlViewVol.setOnUpClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    String code = mBtnMap.get("volume_up");
                    sendCmd(code, "volume_up");
                }
            });

            rmControlViewVol.setOnDownClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    String code = mBtnMap.get("volume_down");
                    sendCmd(code, "volume_down");
                }
            });

            rmControlViewChannel.setOnUpClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    String code = mBtnMap.get("channel_up");
                    sendCmd(code, "channel_up");
                }
            });

            rmControlViewChannel.setOnDownClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View view) {
                    String code = mBtnMap.get("channel_down");
                    sendCmd(code, "channel_down");
                }
            });

            btnOk.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String code = mBtnMap.get("ok");
                    sendCmd(code, "ok");
                }
            });

            btnUp.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String code = mBtnMap.get("up");
                    sendCmd(code, "up");
                }
            });

            btnDown.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String code = mBtnMap.get("down");
                    sendCmd(code, "down");
                }
            });

            btnLeft.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String code = mBtnMap.get("left");
                    sendCmd(code, "left");
                }
            });

            btnRight.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    String code = mBtnMap.get("right");
                    sendCmd(code, "right");
                }
            });

            // The view is added before it is returned. isViewFromObject relies on the returned
            // object being the view itself.
            container.addView(view);
            return view;
        }

        private void setShouldScroll(Boolean shouldScroll) {
            this.mShouldScroll = shouldScroll;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and recreate all
            // pages, which picks up a rebuilt mBtnList or a new padding.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * 判断是否所有按键都不为空
         */
        private boolean isAllButtonExist(Map<String, String> buttonMap, String[] functions) {
            // Returns true for an empty functions array, and false as soon as one function has a
            // missing or empty code.
            for (String function : functions) {
                if (TextUtils.isEmpty(buttonMap.get(function))) {
                    return false;
                }
            }
            return true;
        }
    }

    private void sendCmd(String code, String button) {
        // An empty code sends nothing, but the press is still counted below.
        if (!TextUtils.isEmpty(code)) {
            new SendIrTask(RMNewTvMatchActivity.this, code, mDeviceInfo.getPid(), mDeviceInfo.getDid()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        }
        mTestNum++;
        // The match bar appears once, on the second counted press, when the layout is still GONE.
        // Later presses find it visible and skip this.
        if (mTestNum >= 2 && mLLMatch.getVisibility() == View.GONE) {
            showMatchLayout();
        }
    }

    /**
     * Sends one IR code through the device identified by pid and did on the shared executor. The
     * weak reference lets the activity be collected while a send is still running.
     */
    private static class SendIrTask extends AsyncTask<Void, Void, BLStdControlResult> {
        private final WeakReference<RMNewTvMatchActivity> mReference;
        private String mIrCode;
        private String mPid;
        private String mDid;

        private SendIrTask(RMNewTvMatchActivity activity, String irCode, String pid, String did) {
            mReference = new WeakReference<RMNewTvMatchActivity>(activity);
            mIrCode = irCode;
            mPid = pid;
            mDid = did;
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            BLStdControlParam controlParam = BLDevCtrDataUtils.rmIrControl(mIrCode);
            BLStdControlResult controlResult = null;
            // Tries at most three times and stops at the first success. A null result or a failure
            // from the last attempt is what onPostExecute reports.
            for (int i = 0; i < 3; ++i) {
                controlResult = BLLetWrapperUtil.dnaCtrl(mPid, mDid, null, controlParam);
                if (controlResult != null && controlResult.succeed()) {
                    break;
                }
            }

            return controlResult;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // Nothing is shown once the activity has been collected.
            if (mReference.get() == null) {
                return;
            }
            if (result == null) {
                // A null result means no reply came back at all, so a generic network error is
                // shown. A failed reply shows the device's own message instead.
                BLToast.show(mReference.get(), R.string.str_err_network);
            } else if (!result.succeed()) {
                BLToast.show(mReference.get(), result.getMsg());
            }
        }
    }

    /**
     * Hands the current code set to AddRmSubModuleActivity. In default mode that is the visible
     * page, because the page-change handlers keep mCodeResult in step.
     */
    private void saveModule() {
        ModuleRelationInfo extendInfo = new ModuleRelationInfo();

        extendInfo.setIrid(mCodeResult.getIrId());
        // Test mode takes the source from INTENT_IRSOURCE. Other modes use a fixed source and the
        // brand id from the INTENT_CAT extra, which must then be a BLRmBrandInfo.
        if (mMode == MODE_TEST) {
            extendInfo.setIrsource(getIntent().getStringExtra("INTENT_IRSOURCE"));
        } else {
            extendInfo.setIrsource("BroadLink");
            extendInfo.setBrandid(((BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT")).getBrandid());
        }


        Intent intent = new Intent();
        intent.putExtra("INTENT_OBJECT", mCodeResult);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        // The relation info is sent as a fastjson string, not as a Serializable object.
        intent.putExtra("INTENT_EXTEND", JSON.toJSONString(extendInfo));
        intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
        intent.putExtra("INTENT_ICON", getIntent().getStringExtra("INTENT_IMAGE_PATH"));
        intent.putExtra("INTENT_TYPE", 24);
        intent.setClass(this, AddRmSubModuleActivity.class);
        startActivity(intent);
    }

    /**
     * Fetches the code set for every candidate id, fills the tree result's code map with them, and
     * rebuilds the pages. Its state in mDownloadState gates the negative button.
     */
    private static class DownloadIrCodeTask extends AsyncTask<Void, Integer, Boolean> {
        private final WeakReference<RMNewTvMatchActivity> mReference;

        private DownloadIrCodeTask(RMNewTvMatchActivity activity) {
            mReference = new WeakReference<RMNewTvMatchActivity>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the calling thread inside executeOnExecutor, so the state changes before any
            // later click is handled.
            mReference.get().mDownloadState = DOWNLOADING;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mReference.get() == null) {
                return;
            }
            // Shows the percentage published by doInBackground in the progress dialog's message.
            mReference.get().mDownloadProgress.setMessage(mReference.get().getString(R.string.str_common_loading_format, values[0]));
            super.onProgressUpdate(values);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RMNewTvMatchActivity activity = mReference.get();
            BLIRServicePresenter irServicePresenter = new BLIRServicePresenter(activity);
            RmTvCodeInfoResult result;
            // The map is local to this run, so every id is fetched again, including ids whose
            // codes were preloaded. The check below only avoids fetching a duplicate id twice in
            // the same run.
            Map<String, List<RmTvCodeInfo>> mCodeMap = new HashMap<String, List<RmTvCodeInfo>>();
            for (int i = 0; i < activity.mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size(); i++) {
                String irCodeId = activity.mIrTreeResult.getRespbody().getHotircode().getIrcodeid().get(i);
                if (mCodeMap.get(irCodeId) == null) {
                    result = irServicePresenter.getIrCode(irCodeId);
                    // One failed fetch aborts the whole run. Nothing is merged, and onPostExecute
                    // marks the download as failed.
                    if (result == null) {
                        return false;
                    }
                    mCodeMap.put(irCodeId, new ArrayList<RmTvCodeInfo>(result.getFunctionList()));
                    // Progress is computed from the index before counting the id just fetched. For
                    // example, with 5 ids it reports 0, 20, 40, 60 and 80, never 100.
                    publishProgress(100 * i / activity.mIrTreeResult.getRespbody().getHotircode().getIrcodeid().size());
                }
            }
            // putAll runs only after every fetch succeeded, and it replaces any list already
            // stored for the same id.
            activity.mIrTreeResult.getRespbody().getHotircode().getCode().putAll(mCodeMap);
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
                // Rebuilds the pages from scratch so there is one per candidate id, which lines
                // page indexes up with ircodeid indexes.
                mReference.get().mBtnList.clear();
                for (String irId : mReference.get().mIrTreeResult.getRespbody().getHotircode().getIrcodeid()) {
                    Map<String, String> map = new HashMap<String, String>();
                    for (RmTvCodeInfo info : mReference.get().mIrTreeResult.getRespbody().getHotircode().getCode().get(irId)) {
                        // Unlike initData, this skips null entries rather than entries with a null
                        // code.
                        if (info == null) {
                            continue;
                        }
                        map.put(info.getFunction(), BLCommonUtils.bytesToHexString(info.getCode()));
                    }
                    mReference.get().mBtnList.add(map);
                }
                // The pager redraws every page, because getItemPosition returns POSITION_NONE.
                mReference.get().mAdapter.notifyDataSetChanged();
            } else {
                mReference.get().mDownloadState = DOWNLOAD_FAIL;
                // Resets the message to 0% so a retry starts with a fresh display.
                mReference.get().mDownloadProgress.setMessage(mReference.get().getString(R.string.str_common_loading_format, 0));
            }
            // The dialog is showing only when the user is waiting at the gate. Replaying the click
            // advances the page on success, or shows the retry dialog on failure.
            if (mReference.get().mDownloadProgress.isShowing()) {
                mReference.get().mDownloadProgress.dismiss();
                mReference.get().mBtnMatchNegative.performClick();
            }
        }
    }

    /**
     * Counts each CLICK_BTN broadcast as a key press, using the same threshold of 2 as sendCmd, so
     * presses made elsewhere can also reveal the match buttons.
     */
    private static class ClickBtnReceiver extends BroadcastReceiver {

        private final WeakReference<RMNewTvMatchActivity> mReference;

        private ClickBtnReceiver(RMNewTvMatchActivity activity) {
            mReference = new WeakReference<RMNewTvMatchActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mReference.get().mTestNum++;
            if (mReference.get().mTestNum >= 2 && mReference.get().mLLMatch.getVisibility() == View.GONE) {
                mReference.get().showMatchLayout();
            }
        }
    }
}
