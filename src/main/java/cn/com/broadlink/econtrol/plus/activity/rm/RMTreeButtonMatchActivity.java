/*
 * Guides the user through matching an infrared remote by walking a tree of candidate codes that
 * arrives in the launching intent. Each level of the tree has one button key and a list of nodes,
 * shown one node per pager page. Tapping the button sends that node's code through the device, and
 * a yes/no panel then asks whether it worked. Yes either downloads the node's code set and opens a
 * test screen or descends into the node's children; no moves on to the next sibling page. When the
 * tree runs out, any extra code set ids in the response are offered for bulk download, otherwise a
 * failure screen opens.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.econtrol.plus.view.NoScrollHorizontalViewPager;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable state is the current tree level (mKey plus mCodeList) and the pager position; together
 * they pick the node that every send and every answer acts on.
 */
public class RMTreeButtonMatchActivity extends TitleActivity {

    private ButtonAdapter        mAdapter;
    /**
     * Device whose pid and did address every IR send; it is also forwarded unchanged to each next
     * screen.
     */
    private BLDeviceInfo         mDeviceInfo;

    /**
     * One page per node of the current level; its current item is the index into mCodeList used by
     * the send and by both answer buttons.
     */
    private NoScrollHorizontalViewPager mVPButton;

    /**
     * Replaced, not added to, whenever the walk descends into a node's children, so no earlier
     * level is kept to return to.
     */
    private List<RmIrTreeResult.IrCode> mCodeList;          // 其中一条数据
    /**
     * Kept for the whole session because the fallback path reads its nobyteircode ids, and the
     * bulk download writes their code back into it.
     */
    private RmIrTreeResult mIrTreeResult;  // 整体服务器返回结构

    /**
     * Yes/no panel, shown after each send and hidden as soon as either answer is picked.
     */
    private LinearLayout         mLLMatch;
    private Button               mBtnMatchPositive;
    private Button               mBtnMatchNegative;

    /**
     * Button key of the current level, such as power or volume_up; initBtn maps it to the icon and
     * label drawn on every page.
     */
    private String               mKey;
    /**
     * Shared hint view whose visibility initBtn sets from mKey each time a page is built.
     */
    private TextView             mTVOpenHint;
    /**
     * Shows the one-based position of the current page, e.g. page index 2 shows 3.
     */
    private TextView             mTVSubscript;


    /**
     * The order matters: initData must choose the level before initView sets the adapter that
     * reads it, and findView must run before setListener attaches listeners to the found buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tv_stb_button_match_layout);
        setTitle(R.string.str_rm_button_match_title);
        initData();
        findView();
        setListener();
        initView();
    }

    /**
     * Back goes to the same give-up dialog as the cancel title button instead of leaving at once.
     */
    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Asks whether to give up matching; only the positive answer is handled here, and it starts
     * the brand list screen without finishing this one.
     */
    private void showExitDialog(){
        BLAlert.showDilog(RMTreeButtonMatchActivity.this, null, getString(R.string.str_rm_code_match_give_up_hint),
                getString(R.string.str_common_yes),getString(R.string.str_common_no), new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        Intent intent = new Intent(RMTreeButtonMatchActivity.this, RMAcTvBrandListActivity.class);
                        RMTreeButtonMatchActivity.this.startActivity(intent);
                    }
                });
    }

    private void initData() {
        mIrTreeResult = (RmIrTreeResult) getIntent().getSerializableExtra("INTENT_DATA");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

        // The walk starts at the root match tree: its key and its node list.
        mKey = mIrTreeResult.getRespbody().getMatchtree().getKey();
        mCodeList = mIrTreeResult.getRespbody().getMatchtree().getCodeList();

        // A first node without code bytes is treated as a wrapper: if its children have a list,
        // the walk starts one level down at them, if not the fallback flow runs. Only the first
        // node is checked, so a root whose first node has bytes is shown as it is.
        if (mCodeList.get(0).getCode() == null) {
            if (mCodeList.get(0).getChirdren().getCodeList() == null) {
                toFailActivity();
            } else {
                mKey = mCodeList.get(0).getChirdren().getKey();
                mCodeList = mCodeList.get(0).getChirdren().getCodeList();
            }
        }
    }

    private void findView() {
        mTVOpenHint = (TextView) findViewById(R.id.tv_open_hint);
        mVPButton = (NoScrollHorizontalViewPager) findViewById(R.id.vp_button);
        mTVSubscript = (TextView) findViewById(R.id.tv_subscript);

        mLLMatch = (LinearLayout) findViewById(R.id.ll_match);

        mBtnMatchPositive = (Button) findViewById(R.id.btn_match_positive);
        mBtnMatchNegative = (Button) findViewById(R.id.btn_match_negative);
    }

    private void setListener() {
        // Cancel in the title bar shows the same give-up dialog as the back key.
        setLeftButtonOnClickListener(R.string.str_common_cancel, Color.parseColor("#FFFFFF"), 0, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showExitDialog();
            }
        });

        // Yes means the device responded, so the current node is followed: its set is downloaded
        // or its children become the level.
        mBtnMatchPositive.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                dismissMatchLayout();
                initNextBtn();
            }
        });

        // No moves on to the next sibling candidate.
        mBtnMatchNegative.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                dismissMatchLayout();
                initAnotherBtn();
            }
        });
    }

    /**
     * The adapter is set only after initData so getCount sees the chosen starting level; the
     * subscript starts at 1 for page index 0.
     */
    private void initView() {
        mAdapter = new ButtonAdapter();
        mVPButton.setAdapter(mAdapter);
        mTVSubscript.setText(getString(R.string.str_rm_button_match_subscript, 1));
    }

    private void showMatchLayout(){
        mLLMatch.setVisibility(View.VISIBLE);
    }

    private void dismissMatchLayout(){
        mLLMatch.setVisibility(View.GONE);
    }

    /**
     * Looks at the next sibling, index current+1. A sibling with code bytes is simply paged to. A
     * sibling without bytes is a branch: with a child list the walk descends and restarts at page
     * 0; without one its ircodeid is downloaded, or the fallback runs if it has none. Example: on
     * page 1 of 3 nodes, node 2 is checked; on page 2 the size test fails and the fallback runs.
     */
    private void initAnotherBtn(){
        // 判断是否是最后一组
        if (mCodeList.size() > mVPButton.getCurrentItem() + 1){
            if (mCodeList.get(mVPButton.getCurrentItem() + 1).getCode() == null){
                if (mCodeList.get(mVPButton.getCurrentItem() + 1).getChirdren().getCodeList() == null){
                    if (!TextUtils.isEmpty(mCodeList.get(mVPButton.getCurrentItem() + 1).getIrcodeid())) {
                        new DownLoadIrCodeTask(this, mCodeList.get(mVPButton.getCurrentItem() + 1).getIrcodeid()).executeOnExecutor(
                                EControlApplication.FULL_TASK_EXECUTOR);
                    } else {
                        toFailActivity();
                    }

                } else {
                    // mKey is read before mCodeList is replaced, since both expressions index the
                    // old list by the current item plus one.
                    mKey = mCodeList.get(mVPButton.getCurrentItem() + 1).getChirdren().getKey();
                    mCodeList = mCodeList.get(mVPButton.getCurrentItem() + 1).getChirdren().getCodeList();
                    // With POSITION_NONE from getItemPosition every page is rebuilt, so icons and
                    // labels follow the new mKey; the jump back to page 0 is not animated.
                    mAdapter.notifyDataSetChanged();
                    mVPButton.setCurrentItem(0, false);
                    mTVSubscript.setText(getString(R.string.str_rm_button_match_subscript, 1));
                }
            } else {
                // The subscript reads getCurrentItem after the move, so it shows the new one-based
                // position.
                mVPButton.setCurrentItem(mVPButton.getCurrentItem() + 1);
                mTVSubscript.setText(getString(R.string.str_rm_button_match_subscript, mVPButton.getCurrentItem() + 1));
            }
        } else{ // 全部列表循环完后
            toFailActivity();
        }
    }

    /**
     * An ircodeid on the current node is checked first, so a node with both an id and children
     * downloads its set and never descends. Only with no id does a non-empty child list become the
     * new level.
     */
    private void initNextBtn(){
        // 点没有子列表的键
        if (!TextUtils.isEmpty(mCodeList.get(mVPButton.getCurrentItem()).getIrcodeid())) {
            new DownLoadIrCodeTask(this, mCodeList.get(mVPButton.getCurrentItem()).getIrcodeid()).executeOnExecutor(
                    EControlApplication.FULL_TASK_EXECUTOR);
        } else if (mCodeList.get(mVPButton.getCurrentItem()).getChirdren().getCodeList() == null
                || mCodeList.get(mVPButton.getCurrentItem()).getChirdren().getCodeList().isEmpty()) {
            // A leaf with no code set to download: the tree has run out here.
            toFailActivity();
        } else {
            // As in initAnotherBtn, the key must be read before the list it comes from is swapped
            // out.
            mKey = mCodeList.get(mVPButton.getCurrentItem()).getChirdren().getKey();
            mCodeList = mCodeList.get(mVPButton.getCurrentItem()).getChirdren().getCodeList();
            mAdapter.notifyDataSetChanged();
            mVPButton.setCurrentItem(0, false);
            mTVSubscript.setText(getString(R.string.str_rm_button_match_subscript, 1));
        }
    }

    /**
     * Opens the screen that tests one downloaded code set, chosen by the incoming INTENT_TYPE: new
     * TV, new set-top box (which also forwards provider and crop values) or a custom panel.
     * INTENT_TYPE 1 is passed on here, while the bulk fallback passes 0 with a hot code list
     * instead.
     */
    private void toTestActivity(RmTvCodeInfoResult tvCodeInfoResult){
        Intent intent = new Intent();
        int intentType = getIntent().getIntExtra("INTENT_TYPE", 0);
        if (intentType == BLModuleType.RM_NEW_TV){
            intent.putExtra("INTENT_TYPE", 1);
            intent.setClass(this, RMNewTvMatchActivity.class);
        } else if (intentType == BLModuleType.RM_NEW_STB){
            intent.putExtra("INTENT_TYPE", 1);
            intent.putExtra("INTENT_PROVIDER", getIntent().getSerializableExtra("INTENT_PROVIDER"));
            intent.putExtra("INTENT_CROP_X", getIntent().getSerializableExtra("INTENT_CROP_X"));
            intent.putExtra("INTENT_CROP_Y", getIntent().getSerializableExtra("INTENT_CROP_Y"));
            intent.setClass(this, RMNewStbMatchActivity.class);
        } else if (BLModuleType.isCustomModuleType(intentType)){
            intent.putExtra("INTENT_TYPE", 1);
            intent.putExtra("INTENT_ID", getIntent().getStringExtra("INTENT_ID"));
            intent.setClass(this, RmCustomPanelMatchActivity.class);
        }
        // Extras common to every target; the incoming INTENT_ICON value is forwarded under the
        // INTENT_IMAGE_PATH key.
        intent.putExtra("INTENT_DATA", tvCodeInfoResult);
        intent.putExtra("INTENT_CAT", getIntent().getSerializableExtra("INTENT_CAT"));
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
        intent.putExtra("INTENT_IMAGE_PATH", getIntent().getStringExtra("INTENT_ICON"));
        startActivity(intent);
    }

    /**
     * Called whenever the tree is used up. When the response lists nobyteircode ids, a dialog
     * quoting their count offers to download all of them; otherwise the failure screen opens with
     * device, name, icon and type forwarded.
     */
    private void toFailActivity(){
        // 判断是否有无规律码，有则弹框下载匹配
        if (mIrTreeResult.getRespbody().getNobyteircode() != null && mIrTreeResult.getRespbody().getNobyteircode().getIrcodeid() != null
                && !mIrTreeResult.getRespbody().getNobyteircode().getIrcodeid().isEmpty()){
            BLAlert.showDilog(this, null, getString(R.string.str_rm_btn_match_rest_hint, mIrTreeResult.getRespbody().getNobyteircode().getIrcodeid().size()),
                    getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {

                        @Override
                        public void onPositiveClick() {
                            super.onPositiveClick();
                            new DownloadNobyteIrCodeTask(RMTreeButtonMatchActivity.this).executeOnExecutor(
                                    EControlApplication.FULL_TASK_EXECUTOR);
                        }
                    });
        } else {
            // 匹配失败
            Intent intent = new Intent(RMTreeButtonMatchActivity.this, RMTvStbMatchFailActivity.class);
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
            intent.putExtra("INTENT_IMAGE_PATH", getIntent().getStringExtra("INTENT_ICON"));
            intent.putExtra("INTENT_TYPE", getIntent().getIntExtra("INTENT_TYPE", 0));
            startActivity(intent);
        }
    }

    /**
     * Every page shows the same button for the current key; pages differ only in which node's code
     * a tap sends.
     */
    private class ButtonAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Read live, so after a descent the count follows the new level once
            // notifyDataSetChanged runs.
            return mCodeList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // Inflated with attachToRoot false and added by hand below, as instantiateItem must
            // add its own view to the container.
            View convertView = getLayoutInflater().inflate(R.layout.rm_tv_stb_button_match_item, container, false);

            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_name);
            initBtn(ivIcon, tvName);

            ivIcon.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {

                    // A node without code bytes sends an empty string; otherwise the bytes go out
                    // hex encoded. The list is read at tap time, so position indexes whatever
                    // level is current then.
                    String irCode = "";
                    if (mCodeList.get(position).getCode() != null){
                        irCode = BLCommonUtils.bytesToHexString(mCodeList.get(position).getCode());
                    }
                    sendCmd(irCode);
                }
            });
            container.addView(convertView);
            return convertView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned; pages hold nothing else.
            container.removeView((View) object);
        }

        /**
         * Every key except power also shows mTVOpenHint. Because that view is shared, the last
         * page built sets it, and all pages of one level agree since they share mKey.
         */
        private void initBtn(ImageView ivButton, TextView tvName) {
            switch (mKey) {
                case "power":
                    ivButton.setImageResource(R.drawable.icon_tv_power_selector);
                    tvName.setText(R.string.str_rm_button_match_power);
                    mTVOpenHint.setVisibility(View.INVISIBLE);
                    break;
                case "mute":
                    ivButton.setImageResource(R.drawable.icon_tv_mute_selector);
                    tvName.setText(R.string.str_rm_button_match_mute);
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "tv_av":
                    ivButton.setImageResource(R.drawable.icon_tv_signal_selector);
                    tvName.setText(R.string.str_rm_button_match_tv_av);
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "volume_up":
                    ivButton.setImageResource(R.drawable.icon_tv_volume_plus_selector);
                    tvName.setText(R.string.str_rm_button_match_volume_up);
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "volume_down":
                    ivButton.setImageResource(R.drawable.icon_tv_volume_reduce_selector);
                    tvName.setText(R.string.str_rm_button_match_volume_down);
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "menu":
                    ivButton.setImageResource(R.drawable.icon_tv_menu_selector);
                    tvName.setText(R.string.str_rm_button_match_menu);
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "channel_up":
                    ivButton.setImageResource(R.drawable.icon_tv_channel_plus_selector);
                    tvName.setText(R.string.str_rm_button_match_channel_up);
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "channel_down":
                    ivButton.setImageResource(R.drawable.icon_tv_channel_reduce_selector);
                    tvName.setText(R.string.str_rm_button_match_channel_down);
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "back":
                    ivButton.setImageResource(R.drawable.icon_tv_back_selector);
                    tvName.setText(R.string.str_rm_button_match_back);
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "0":
                    ivButton.setImageResource(R.drawable.icon_tv_number_0_selector);
                    tvName.setText("0");
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "1":
                    ivButton.setImageResource(R.drawable.icon_tv_number_1_selector);
                    tvName.setText("1");
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    ivButton.setImageResource(R.drawable.icon_tv_number_2_selector);
                    tvName.setText("2");
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "3":
                    ivButton.setImageResource(R.drawable.icon_tv_number_3_selector);
                    tvName.setText("3");
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "4":
                    ivButton.setImageResource(R.drawable.icon_tv_number_4_selector);
                    tvName.setText("4");
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "5":
                    ivButton.setImageResource(R.drawable.icon_tv_number_5_selector);
                    tvName.setText("5");
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "6":
                    ivButton.setImageResource(R.drawable.icon_tv_number_6_selector);
                    tvName.setText("6");
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "7":
                    ivButton.setImageResource(R.drawable.icon_tv_number_7_selector);
                    tvName.setText("7");
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "8":
                    ivButton.setImageResource(R.drawable.icon_tv_number_8_selector);
                    tvName.setText("8");
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "9":
                    ivButton.setImageResource(R.drawable.icon_tv_number_9_selector);
                    tvName.setText("9");
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;
                case "dot":
                    ivButton.setImageResource(R.drawable.icon_tv_point_selector);
                    tvName.setText(R.string.str_rm_button_match_dot);
                    mTVOpenHint.setVisibility(View.VISIBLE);
                    break;

                // Unknown keys fall back to a generic icon with the raw key text as the label.
                default:
                    ivButton.setImageResource(R.drawable.custom_icon_open);
                    tvName.setText(mKey);
                    mTVOpenHint.setVisibility(View.VISIBLE);
            }
        }

        /**
         * POSITION_NONE has every existing page destroyed and rebuilt on notifyDataSetChanged,
         * which a descent needs because both the key and the list change.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the view itself, as returned by instantiateItem.
            return view == object;
        }

    }

    /**
     * Shows the yes/no panel at once, without waiting for the background send to finish.
     */
    private void sendCmd(String irCode) {
        new SendIrTask(this, irCode, mDeviceInfo.getPid(), mDeviceInfo.getDid()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        showMatchLayout();
    }

    /**
     * Sends one IR code to the device by pid and did; the activity is held weakly so it can be
     * collected while the send runs.
     */
    private static class SendIrTask extends AsyncTask<Void, Void, BLStdControlResult> {

        private String               mIrCode;
        private String               mPid;
        private String               mDid;
        private final WeakReference<RMTreeButtonMatchActivity> mReference;

        private SendIrTask(RMTreeButtonMatchActivity activity, String irCode, String pid, String did) {
            mReference = new WeakReference<RMTreeButtonMatchActivity>(activity);
            mIrCode = irCode;
            mPid = pid;
            mDid = did;
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            // The control parameter is built once and reused for every attempt.
            BLStdControlParam param = BLDevCtrDataUtils.rmIrControl(mIrCode);
            BLStdControlResult result = null;
            // Stops at the first non-null result that succeeded; otherwise the last attempt's
            // result, possibly null, is returned.
            for (int i = 0; i < 3; i++) {// 失败后循环三次
                result = BLLetWrapperUtil.dnaCtrl(mPid, mDid, null, param);
                if (result != null && result.succeed()) {
                    break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // Nothing is shown if the activity has been collected.
            RMTreeButtonMatchActivity activity = mReference.get();
            if (activity == null) {
                return;
            }

            // Only a null result from the final attempt produces the network error toast.
            if (result == null) {
                BLToast.show(activity, R.string.str_err_network);
            }
        }
    }

    /**
     * Downloads the code set for one ircodeid behind a loading dialog, then opens the test screen;
     * a failed download offers a retry with the same id.
     */
    private static class DownLoadIrCodeTask extends AsyncTask<Void, Void, RmTvCodeInfoResult> {

        private String mIrId;
        private final WeakReference<RMTreeButtonMatchActivity> mReference;
        private BLProgressDialog mProgressDialog;

        private DownLoadIrCodeTask(RMTreeButtonMatchActivity activity, String irId) {
            mReference = new WeakReference<RMTreeButtonMatchActivity>(activity);
            mIrId = irId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the dialog is up before the
            // request starts.
            mProgressDialog = BLProgressDialog.createDialog(mReference.get(), R.string.str_common_loading);
            mProgressDialog.show();
        }

        @Override
        protected RmTvCodeInfoResult doInBackground(Void... params) {
            // The presenter call runs on the worker thread; a null return is taken as a failed
            // download.
            BLIRServicePresenter presenter = new BLIRServicePresenter(mReference.get());
            return presenter.getIrCode(mIrId);
        }

        @Override
        protected void onPostExecute(RmTvCodeInfoResult irCode) {
            super.onPostExecute(irCode);
            final RMTreeButtonMatchActivity activity = mReference.get();
            if (activity == null) {
                return;

            }
            mProgressDialog.dismiss();
            if (irCode != null){
                activity.toTestActivity(irCode);

            } else {
                BLAlert.showDilog(activity, null, activity.getString(R.string.str_rm_code_download_fail_hint),
                        activity.getString(R.string.str_common_try_again),activity.getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                // Retry builds a fresh task, since an AsyncTask instance can run
                                // only once.
                                new DownLoadIrCodeTask(activity, mIrId).executeOnExecutor(
                                        EControlApplication.FULL_TASK_EXECUTOR);
                            }
                        });
            }

        }
    }

    /**
     * Downloads every code set listed under nobyteircode with percent progress, then hands them
     * all to the match screen as a hot code list.
     */
    private static class DownloadNobyteIrCodeTask extends AsyncTask<Void, Integer, Boolean> {

        private final WeakReference<RMTreeButtonMatchActivity> mReference;
        private BLProgressDialog mProgressDialog;

        private DownloadNobyteIrCodeTask(RMTreeButtonMatchActivity activity){
            mReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mReference.get());
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (mReference.get() == null) {
                return;
            }
            // Progress values arrive on the UI thread and fill the loading format string.
            mProgressDialog.setMessage(mReference.get().getString(R.string.str_common_loading_format, values[0]));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            RMTreeButtonMatchActivity activity = mReference.get();
            BLIRServicePresenter presenter = new BLIRServicePresenter(activity);
            // Maps each ircodeid to a copy of its set's function list.
            Map infoMap = new HashMap<>();
            for (int i = 0; i < activity.mIrTreeResult.getRespbody().getNobyteircode().getIrcodeid().size(); i++){
                String irId = activity.mIrTreeResult.getRespbody().getNobyteircode().getIrcodeid().get(i);
                RmTvCodeInfoResult irCode = presenter.getIrCode(irId);
                // Any one failed download ends the batch with false and the map is not stored, so
                // a retry starts again from the first id.
                if (irCode == null) {
                    return false;
                }
                infoMap.put(irId, new ArrayList<>(irCode.getFunctionList()));
                // Published after each download as 100 * i / size, so with 4 ids the dialog shows
                // 0, 25, 50 then 75.
                publishProgress(100 * i / activity.mIrTreeResult.getRespbody().getNobyteircode().getIrcodeid().size());
            }
            // Only a complete map is written back into the shared tree, where onPostExecute reads
            // it.
            activity.mIrTreeResult.getRespbody().getNobyteircode().setCode(infoMap);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            final RMTreeButtonMatchActivity activity = mReference.get();
            if (activity == null) {
                return;

            }
            mProgressDialog.dismiss();
            if (result){
                // On success a new tree is built holding only a hotircode with the ids and their
                // downloaded code, and the match screen for the intent type opens with INTENT_TYPE
                // 0.
                int intentType = activity.getIntent().getIntExtra("INTENT_TYPE", 0);
                Intent intent = new Intent();
                intent.putExtra("INTENT_CAT", activity.getIntent().getSerializableExtra("INTENT_CAT"));
                intent.putExtra("INTENT_NAME", activity.getIntent().getStringExtra("INTENT_NAME"));
                intent.putExtra("INTENT_DEVICE", activity.mDeviceInfo);
                intent.putExtra("INTENT_IMAGE_PATH", activity.getIntent().getStringExtra("INTENT_ICON"));
                RmIrTreeResult treeResult = new RmIrTreeResult();
                RmIrTreeResult.RespBody respBody = new RmIrTreeResult.RespBody();
                RmIrTreeResult.HotIrCode hotIrCode = new RmIrTreeResult.HotIrCode();
                hotIrCode.setIrcodeid(activity.mIrTreeResult.getRespbody().getNobyteircode().getIrcodeid());
                hotIrCode.setCode(activity.mIrTreeResult.getRespbody().getNobyteircode().getCode());
                respBody.setHotircode(hotIrCode);
                treeResult.setRespbody(respBody);
                intent.putExtra("INTENT_DATA", treeResult);
                if (intentType == BLModuleType.RM_NEW_STB){
                    intent.putExtra("INTENT_TYPE", 0);
                    intent.putExtra("INTENT_PROVIDER", activity.getIntent().getSerializableExtra("INTENT_PROVIDER"));
                    intent.putExtra("INTENT_CROP_X", activity.getIntent().getSerializableExtra("INTENT_CROP_X"));
                    intent.putExtra("INTENT_CROP_Y", activity.getIntent().getSerializableExtra("INTENT_CROP_Y"));
                    intent.setClass(activity, RMNewStbMatchActivity.class);

                } else if (intentType == BLModuleType.RM_NEW_TV){
                    intent.putExtra("INTENT_TYPE", 0);
                    intent.setClass(activity, RMNewTvMatchActivity.class);

                } else if (BLModuleType.isCustomModuleType(intentType)){
                    intent.putExtra("INTENT_TYPE", 0);
                    // Custom panels get INTENT_ID derived from the module type through
                    // rmModuleType2Pid, not read from the incoming intent as in toTestActivity.
                    intent.putExtra("INTENT_ID", BLCommonUtils.rmModuleType2Pid(intentType));
                    intent.setClass(activity, RmCustomPanelMatchActivity.class);
                }

                activity.startActivity(intent);
            } else {
                // Failure offers a retry that reruns the whole batch.
                BLAlert.showDilog(activity, null, activity.getString(R.string.str_rm_code_download_fail_hint),
                        activity.getString(R.string.str_common_try_again),activity.getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                new DownloadNobyteIrCodeTask(activity).executeOnExecutor(
                                        EControlApplication.FULL_TASK_EXECUTOR);
                            }
                        });
            }
        }
    }

}
