/*
 * Lets the user test a list of cloud air-conditioner IR code sets one page at a time, each page
 * drawn as a remote that really transmits to the chosen device. Intent extras supply the code
 * URLs, their parallel IR ids, the device, the brand and an icon path, and mMode decides how the
 * titles, paging and the reject button behave. Each page loads a local code file through
 * BLIrdaConLib, and every key press changes the single shared mCloudAcInfo state, turns it into an
 * IR buffer in sendCode and sends it through SendIrTask. Accepting a page saves that code and
 * opens AddRmSubModuleActivity; rejecting every page opens another matcher or a failure screen.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLRMCloudAcConstants;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLRMControlBtnView;
import cn.com.broadlink.econtrol.plus.view.BLToast;
import cn.com.broadlink.econtrol.plus.view.NoScrollHorizontalViewPager;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class RMNewCloudAcMatchActivity extends TitleActivity {
    /**
     * In this mode the title counts pages from 1, and rejecting the last page opens
     * RmCloudAcMatchActivity with the same lists.
     */
    public static final int  MODE_HOT    = 0;

    /**
     * In this mode there is a single fixed title, and any rejection goes straight to the failure
     * screen.
     */
    public static final int  MODE_SINGLE = 1;

    /**
     * In this mode the titles add 3 to both page number and total. With five codes, the first page
     * reads as 4 of 8.
     */
    public static final int  MODE_REST   = 2;

    /**
     * Builds one page per entry of mAcUrlList and is rebuilt whenever the shared state is reset.
     */
    private CodeAdapter      mAdapter;

    private BLRmBrandInfo    mBrandInfo;

    /**
     * One code URL per page; index i here belongs with index i of mAcIrIdList when a code is
     * saved.
     */
    private ArrayList<String> mAcUrlList;

    private ArrayList<String> mAcIrIdList;

    private BLDeviceInfo     mDeviceInfo;

    /**
     * Overwritten in initData from the INTENT_TYPE extra, whose fallback 0 is also MODE_HOT.
     */
    private int              mMode  = MODE_HOT;

    /**
     * The buttons move this pager with setCurrentItem; its current item is the index into both
     * lists.
     */
    private NoScrollHorizontalViewPager mVPContent;

    /**
     * Holds the match buttons. sendCode shows it through showMatchLayout after a key press
     * produces a code while it is not visible.
     */
    private LinearLayout     mLLMatch;

    private Button           mBtnMatchPrevious;

    private Button           mBtnMatchPositive;

    private Button           mBtnMatchNegative;

    private String           mIconPath;

    /**
     * AC state (power, temperature, mode, wind) shared by whichever page is on screen. It is
     * replaced by a fresh instance on every page change, so the next page's instantiateItem can
     * seed its own defaults when the temperature is below that code set's minimum.
     */
    private BLCloudAcInfo    mCloudAcInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_ac_match_layout);
        initData();

        findView();
        setListener();
        initView();
    }

    /**
     * Reads every input from the launching intent. The brand, device and icon are only passed on
     * to the next screens, and mCloudAcInfo starts empty until a page seeds it.
     */
    private void initData() {
        mMode = getIntent().getIntExtra("INTENT_TYPE", 0);
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mAcUrlList = getIntent().getStringArrayListExtra("INTENT_ARRAY");
        mAcIrIdList = getIntent().getStringArrayListExtra("INTENT_ARRAY_REF");
        mBrandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        mCloudAcInfo = new BLCloudAcInfo();
    }

    private void findView() {
        mVPContent = (NoScrollHorizontalViewPager) findViewById(R.id.vp_content);
        mLLMatch = (LinearLayout) findViewById(R.id.ll_match);
        mBtnMatchPrevious = (Button) findViewById(R.id.btn_match_previous);
        mBtnMatchPositive = (Button) findViewById(R.id.btn_match_positive);
        mBtnMatchNegative = (Button) findViewById(R.id.btn_match_negative);

    }

    /**
     * Wires the cancel button and the three match buttons. Each paging step changes the pager,
     * resets the state, rebuilds the pages and then fixes the button labels and the title.
     */
    private void setListener() {
        setLeftButtonOnClickListener(R.string.str_common_cancel, Color.parseColor("#FFFFFF"), 0, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showExitDialog();
            }
        });

        // Steps back one code. The button is only made visible after a forward step, so the first
        // page never goes below index 0 through it.
        mBtnMatchPrevious.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The pager moves first, then the state is reset and pages rebuilt, so the page shown
                // next seeds its own defaults instead of inheriting the previous code's state.
                mVPContent.setCurrentItem(mVPContent.getCurrentItem() - 1);
                mCloudAcInfo = new BLCloudAcInfo();
                mAdapter.notifyDataSetChanged();

                // On the first page there is nothing earlier, so the button hides itself again.
                if (mVPContent.getCurrentItem() == 0) {
                    mBtnMatchPrevious.setVisibility(View.GONE);
                }
                // After a step back at least one later page exists, so the end-of-list label is
                // replaced by the plain reject label.
                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless);
                if (mMode == MODE_REST) {
                    // The title matches initView's offset. Going back to index 1 of 5 shows 5 of 8
                    // in MODE_REST and 2 of 5 otherwise.
                    setTitle(getString(R.string.str_rm_code_match_title, (mVPContent.getCurrentItem() + 4), (mAdapter.getCount() + 3)));
                } else {
                    setTitle(getString(R.string.str_rm_code_match_title, (mVPContent.getCurrentItem() + 1), mAdapter.getCount()));
                }
            }
        });

        // Accepts the code on screen and saves it by its page index, so both lists must hold the
        // same number of entries.
        mBtnMatchPositive.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                int current = mVPContent.getCurrentItem();
                saveModule(mAcUrlList.get(current), mAcIrIdList.get(current));
            }
        });

        // Rejects the code on screen. What follows depends on mMode, as the cases below show.
        mBtnMatchNegative.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                switch (mMode) {
                    case MODE_HOT:
                        // With three codes, pages 0 and 1 step forward. On page 2 the else branch
                        // hands the lists on to the other matcher.
                        if (mVPContent.getCurrentItem() + 1 < mAdapter.getCount()) {
                            // Same move-then-reset order as the previous button. The next code
                            // starts from its own defaults.
                            mVPContent.setCurrentItem(mVPContent.getCurrentItem() + 1);
                            mCloudAcInfo = new BLCloudAcInfo();
                            mAdapter.notifyDataSetChanged();
                            mBtnMatchPrevious.setVisibility(View.VISIBLE);

                            // When the pager lands on the last page, the reject label warns that
                            // the next press changes the remote mode.
                            if (mVPContent.getCurrentItem() + 1 == mAdapter.getCount()) {
                                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_change_remote_mode);
                            }

                            setTitle(getString(R.string.str_rm_code_match_title, (mVPContent.getCurrentItem() + 1), mAdapter.getCount()));

                        } else {
                            // The same brand, lists, device and icon are forwarded, and the
                            // INTENT_DATA extra is passed on unread.
                            Intent intent = new Intent(RMNewCloudAcMatchActivity.this, RmCloudAcMatchActivity.class);
                            intent.putExtra("INTENT_CAT", mBrandInfo);
                            intent.putStringArrayListExtra("INTENT_ARRAY", mAcUrlList);
                            intent.putStringArrayListExtra("INTENT_ARRAY_REF", mAcIrIdList);
                            intent.putExtra("INTENT_DATA", getIntent().getSerializableExtra("INTENT_DATA"));
                            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                            intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
                            startActivity(intent);
                        }
                        break;
                    // Only one code is offered here, so a rejection ends the matching at once.
                    case MODE_SINGLE:
                        toFailActivity();
                        break;
                    // This case pages like MODE_HOT, but its last page is labelled as the end and
                    // rejecting past it opens the failure screen.
                    case MODE_REST:
                        if (mVPContent.getCurrentItem() + 1 < mAdapter.getCount()) {
                            mVPContent.setCurrentItem(mVPContent.getCurrentItem() + 1);
                            mCloudAcInfo = new BLCloudAcInfo();
                            mAdapter.notifyDataSetChanged();
                            mBtnMatchPrevious.setVisibility(View.VISIBLE);

                            if (mVPContent.getCurrentItem() + 1 == mAdapter.getCount()) {
                                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
                            }
                            // The title uses the same offset as initView. Moving to index 2 of 5
                            // shows 6 of 8.
                            setTitle(getString(R.string.str_rm_code_match_title, (mVPContent.getCurrentItem() + 4), (mAdapter.getCount() + 3)));

                        } else {
                            toFailActivity();
                        }
                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * The adapter must be attached before getCount is used for the title. Each mode then sets its
     * title, and for the paged modes shows a one-button hint dialog.
     */
    private void initView() {
        mAdapter = new CodeAdapter();
        mVPContent.setAdapter(mAdapter);
        switch (mMode) {
            case MODE_HOT:
                // With a single code the first page is already the last, so the label the reject
                // handler would set on reaching the end is set now.
                if (mAcUrlList.size() == 1) {
                    mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_change_remote_mode);
                }
                setTitle(getString(R.string.str_rm_code_match_title, 1, mAdapter.getCount()));
                // The hint only needs dismissing, so the listener overrides nothing.
                BLAlert.showDilog(this, null, getString(R.string.str_rm_code_match_hint), getString(R.string.str_common_got_it), null, new BLDialogOnClickListener() {

                });
                break;
            case MODE_SINGLE:
                // MODE_SINGLE shows a fixed title without page numbers, and its reject label
                // already says this is the end.
                setTitle(R.string.str_rm_code_match_tree_title);
                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
                break;
            case MODE_REST:
                if (mAcUrlList.size() == 1) {
                    mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
                }
                // The title starts at 4 of count plus 3, the same offset the paging handlers use.
                setTitle(getString(R.string.str_rm_code_match_title, 4, mAdapter.getCount() + 3));
                BLAlert.showDilog(this, null, getString(R.string.str_rm_ac_code_match_hint), getString(R.string.str_common_got_it), null, new BLDialogOnClickListener() {

                });
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Yes opens the brand list screen. No only dismisses the dialog, so matching goes on.
     */
    private void showExitDialog() {
        BLAlert.showDilog(this, null, getString(R.string.str_rm_code_match_give_up_hint), getString(R.string.str_common_yes), getString(R.string.str_common_no), new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                Intent intent = new Intent(RMNewCloudAcMatchActivity.this, RMAcTvBrandListActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Rebuilds every page with the larger bottom padding that mShouldScroll selects, then shows
     * the match buttons below the pages.
     */
    private void showMatchLayout() {
        mAdapter.setShouldScroll(true);
        mAdapter.notifyDataSetChanged();
        mLLMatch.setVisibility(View.VISIBLE);
    }

    /**
     * Because getItemPosition returns POSITION_NONE, every notifyDataSetChanged destroys and
     * re-creates the pages. The state reset and the padding change rely on this.
     */
    private class CodeAdapter extends PagerAdapter {
        /**
         * Once set by showMatchLayout it stays true, so pages built later keep the larger bottom
         * padding.
         */
        private boolean mShouldScroll;

        @Override
        public int getCount() {
            return mAcUrlList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = getLayoutInflater().inflate(R.layout.rm_ac_match_item, container, false);

            final RelativeLayout screenLayout = (RelativeLayout) view.findViewById(R.id.screen_display_view);
            final TextView curTempText = (TextView) view.findViewById(R.id.cur_ac_temp_view);
            final TextView curTempUnitText = (TextView) view.findViewById(R.id.cur_ac_temp_unit_view);

            final ImageButton pwrBtn = (ImageButton) view.findViewById(R.id.btn_pwr);
            final Button modeBtn = (Button) view.findViewById(R.id.btn_mode);
            final Button modeCoolBtn = (Button) view.findViewById(R.id.btn_mode_cool);
            final Button modeHeatBtn = (Button) view.findViewById(R.id.btn_mode_heat);
            final Button modeAutoBtn = (Button) view.findViewById(R.id.btn_mode_auto);
            final Button modeDehumidBtn = (Button) view.findViewById(R.id.btn_mode_dehumidification);
            final Button modeVentilationBtn = (Button) view.findViewById(R.id.btn_mode_ventilation);

            final ImageView curModeView = (ImageView) view.findViewById(R.id.mode_view);
            final ImageView curWindView = (ImageView) view.findViewById(R.id.wind_view);
            final BLRMControlBtnView tempBtnView = (BLRMControlBtnView) view.findViewById(R.id.btn_temp_control);
            final BLRMControlBtnView windBtnView = (BLRMControlBtnView) view.findViewById(R.id.btn_wind_control);
            windBtnView.setTitle(R.string.str_devices_wind_velocity);
            tempBtnView.setTitle(R.string.str_devices_temperature);

            LinearLayout ll_matchBottom = (LinearLayout) view.findViewById(R.id.ll_bottom);
            // The bottom area gets whatever screen height is left after the status bar and a fixed
            // 279dp.
            int bottomHeight = BLSettings.P_HEIGHT - BLSettings.STATUS_HEIGHT - BLCommonUtils.dip2px(RMNewCloudAcMatchActivity.this, 279);
            ViewGroup.LayoutParams layoutParams = ll_matchBottom.getLayoutParams();
            layoutParams.height = bottomHeight;
            ll_matchBottom.setLayoutParams(layoutParams);

            LinearLayout ll_content = (LinearLayout) view.findViewById(R.id.ll_content);
            // While the match buttons are shown, the content gets 70dp of bottom padding instead
            // of 20 pixels.
            if (mShouldScroll) {
                ll_content.setPadding(BLCommonUtils.dip2px(RMNewCloudAcMatchActivity.this, 25), 0, BLCommonUtils.dip2px(RMNewCloudAcMatchActivity.this, 25), BLCommonUtils.dip2px(RMNewCloudAcMatchActivity.this, 70));
            } else {
                ll_content.setPadding(BLCommonUtils.dip2px(RMNewCloudAcMatchActivity.this, 25), 0, BLCommonUtils.dip2px(RMNewCloudAcMatchActivity.this, 25), 20);
            }

            // The code file is looked up by the MD5 of its URL under CONCODE_PATH. If it is
            // missing or irda_con_get_info returns null, the page is added blank with no key
            // listeners.
            String md5 = BLEncryptUtils.MD5String(mAcUrlList.get(position));
            final String codePath = BLStorageUtils.CONCODE_PATH + File.separator + md5;
            final File file = new File(codePath);
            if (file.exists()) {
                // Each page has its own library instance, which all of that page's key listeners
                // share.
                final BLIrdaConLib irdaConLib = new BLIrdaConLib();
                final BLIrdaConProduct acProduct = irdaConLib.irda_con_get_info(codePath);
                if (acProduct != null) {
                    final boolean hasTemAc;
                    if (0 == acProduct.mode_count && 0 == acProduct.status_count && 0 == acProduct.windspeed_count) {
                        // Code set without mode, status or wind data: only a single key is offered
                        hasTemAc = false;
                        // Only the generic mode key and the screen are shown for such a set. The
                        // temperature readout is hidden because there is no range to step through.
                        screenLayout.setVisibility(View.VISIBLE);
                        modeBtn.setVisibility(View.VISIBLE);
                        modeAutoBtn.setVisibility(View.GONE);
                        modeCoolBtn.setVisibility(View.GONE);
                        modeDehumidBtn.setVisibility(View.GONE);
                        modeHeatBtn.setVisibility(View.GONE);
                        modeVentilationBtn.setVisibility(View.GONE);

                        curTempText.setVisibility(View.INVISIBLE);
                        curTempUnitText.setVisibility(View.INVISIBLE);

                    } else {
                        hasTemAc = true;
                        // Only the first windspeed_count entries are sorted ascending, so the wind
                        // up and down keys step through the speeds in order.
                        Arrays.sort(acProduct.windspeed, 0, acProduct.windspeed_count);

                        // Defaults are seeded only when the current temperature is below this
                        // set's minimum, which covers the fresh state after a page change. For
                        // example, min 16 and max 30 gives 25, min 26 and max 30 gives 26, and min
                        // 16 and max 25 gives 16, because 25 must lie strictly inside the range.
                        if (mCloudAcInfo.getTem() < acProduct.min_temperature) {
                            mCloudAcInfo.setStatus(1);
                            if ((acProduct.min_temperature < 25) && (25 < acProduct.max_temperature)) {
                                mCloudAcInfo.setTem(25);
                            } else {
                                mCloudAcInfo.setTem(acProduct.min_temperature);
                            }
                            // Mode and wind speed are seeded only when the set lists at least one
                            // of them.
                            if (acProduct.mode_count >= 1) {
                                mCloudAcInfo.setMode(BLRMCloudAcConstants.getDefaultMode(acProduct.mode));
                            }
                            if (acProduct.windspeed_count >= 1) {
                                mCloudAcInfo.setWindSpeed(BLRMCloudAcConstants.getDefaultWindSpeed(acProduct.windspeed));
                            }
                        }

                        // A range of 0 to 0 means the set has no temperature, so the readout is
                        // hidden even though the other controls are used.
                        if ((0 == acProduct.min_temperature) && (0 == acProduct.max_temperature)) {
                            curTempText.setVisibility(View.INVISIBLE);
                            curTempUnitText.setVisibility(View.INVISIBLE);

                        }

                        // The screen is hidden here, and showAcInfo below shows it again once the
                        // status is on.
                        screenLayout.setVisibility(View.GONE);
                        modeBtn.setVisibility(View.GONE);

                        // Mode codes map to keys as 0 auto, 1 cool, 2 dehumidify, 3 ventilation
                        // and 4 heat. Any other code shows no key.
                        for (int i = 0; i < acProduct.mode_count; i++) {
                            switch (acProduct.mode[i]) {
                                case 0:
                                    modeAutoBtn.setVisibility(View.VISIBLE);
                                    break;
                                case 1:
                                    modeCoolBtn.setVisibility(View.VISIBLE);
                                    break;
                                case 2:
                                    modeDehumidBtn.setVisibility(View.VISIBLE);
                                    break;
                                case 3:
                                    modeVentilationBtn.setVisibility(View.VISIBLE);
                                    break;
                                case 4:
                                    modeHeatBtn.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // Draws the seeded state once before any key is pressed.
                    showAcInfo(hasTemAc, curTempText, screenLayout, modeAutoBtn, modeCoolBtn, modeDehumidBtn, modeHeatBtn, modeVentilationBtn, tempBtnView, windBtnView, curModeView, curWindView);
                    // The power key sends key index 0, which sendCode lets through even while the
                    // status is off. With a single status value the key always sends on, otherwise
                    // it toggles. A single-key set always sends off here.
                    pwrBtn.setOnClickListener(new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {
                            if (hasTemAc) {
                                if (acProduct.status_count == 1) {
                                    mCloudAcInfo.setStatus(1);
                                } else if (mCloudAcInfo.getStatus() == 0) {
                                    mCloudAcInfo.setStatus(1);
                                } else {
                                    mCloudAcInfo.setStatus(0);
                                }

                            } else {
                                mCloudAcInfo.setStatus(0);
                            }

                            sendCode(irdaConLib, codePath, 0);
                            showAcInfo(hasTemAc, curTempText, screenLayout, modeAutoBtn, modeCoolBtn, modeDehumidBtn, modeHeatBtn, modeVentilationBtn, tempBtnView, windBtnView, curModeView, curWindView);
                        }
                    });

                    // The mode keys send key index 1. sendCode drops it while the status is off,
                    // and showAcInfo also disables these keys then.
                    modeAutoBtn.setOnClickListener(new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {
                            mCloudAcInfo.setMode(0);
                            sendCode(irdaConLib, codePath, 1);
                            showAcInfo(hasTemAc, curTempText, screenLayout, modeAutoBtn, modeCoolBtn, modeDehumidBtn, modeHeatBtn, modeVentilationBtn, tempBtnView, windBtnView, curModeView, curWindView);
                        }
                    });
                    modeCoolBtn.setOnClickListener(new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {
                            mCloudAcInfo.setMode(1);
                            sendCode(irdaConLib, codePath, 1);
                            showAcInfo(hasTemAc, curTempText, screenLayout, modeAutoBtn, modeCoolBtn, modeDehumidBtn, modeHeatBtn, modeVentilationBtn, tempBtnView, windBtnView, curModeView, curWindView);
                        }
                    });
                    modeHeatBtn.setOnClickListener(new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {
                            mCloudAcInfo.setMode(4);
                            sendCode(irdaConLib, codePath, 1);
                            showAcInfo(hasTemAc, curTempText, screenLayout, modeAutoBtn, modeCoolBtn, modeDehumidBtn, modeHeatBtn, modeVentilationBtn, tempBtnView, windBtnView, curModeView, curWindView);
                        }
                    });
                    modeDehumidBtn.setOnClickListener(new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {
                            mCloudAcInfo.setMode(2);
                            sendCode(irdaConLib, codePath, 1);
                            showAcInfo(hasTemAc, curTempText, screenLayout, modeAutoBtn, modeCoolBtn, modeDehumidBtn, modeHeatBtn, modeVentilationBtn, tempBtnView, windBtnView, curModeView, curWindView);
                        }
                    });
                    modeVentilationBtn.setOnClickListener(new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {
                            mCloudAcInfo.setMode(3);
                            sendCode(irdaConLib, codePath, 1);
                            showAcInfo(hasTemAc, curTempText, screenLayout, modeAutoBtn, modeCoolBtn, modeDehumidBtn, modeHeatBtn, modeVentilationBtn, tempBtnView, windBtnView, curModeView, curWindView);
                        }
                    });
                    // The generic key of a single-key set switches the status on and sends key
                    // index 1.
                    modeBtn.setOnClickListener(new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {
                            mCloudAcInfo.setStatus(1);
                            sendCode(irdaConLib, codePath, 1);
                            showAcInfo(hasTemAc, curTempText, screenLayout, modeAutoBtn, modeCoolBtn, modeDehumidBtn, modeHeatBtn, modeVentilationBtn, tempBtnView, windBtnView, curModeView, curWindView);
                        }
                    });

                    // Temperature up sends key index 2 and stops at the maximum. With a max of 30,
                    // pressing at 30 leaves 30 but still sends. In a single-key set it only
                    // switches the status on.
                    tempBtnView.setOnUpClickListener(new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {
                            if (hasTemAc) {
                                int temp = mCloudAcInfo.getTem();
                                if (temp < acProduct.max_temperature) {
                                    mCloudAcInfo.setTem((temp + 1));
                                }
                            } else {
                                mCloudAcInfo.setStatus(1);
                            }
                            sendCode(irdaConLib, codePath, 2);
                            showAcInfo(hasTemAc, curTempText, screenLayout, modeAutoBtn, modeCoolBtn, modeDehumidBtn, modeHeatBtn, modeVentilationBtn, tempBtnView, windBtnView, curModeView, curWindView);
                        }
                    });
                    // Temperature down sends key index 3 and stops at the minimum, in the same way
                    // as the up key.
                    tempBtnView.setOnDownClickListener(new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {
                            if (hasTemAc) {
                                int temp = mCloudAcInfo.getTem();
                                if (temp > acProduct.min_temperature) {
                                    mCloudAcInfo.setTem((temp - 1));
                                }
                            } else {
                                mCloudAcInfo.setStatus(1);
                            }
                            sendCode(irdaConLib, codePath, 3);
                            showAcInfo(hasTemAc, curTempText, screenLayout, modeAutoBtn, modeCoolBtn, modeDehumidBtn, modeHeatBtn, modeVentilationBtn, tempBtnView, windBtnView, curModeView, curWindView);
                        }
                    });

                    // Wind up moves one slot along the sorted speeds. With speeds [1,2,3] and
                    // count 3, pressing at speed 3 gives index 3, which is not below 3, so the
                    // speed stays the same. Both wind keys send key index 4.
                    windBtnView.setOnUpClickListener(new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {

                            if (hasTemAc) {
                                int speed = mCloudAcInfo.getWindSpeed();
                                int index = getWindIndexByWindCode(acProduct, speed);
                                index++;
                                if (index < acProduct.windspeed_count) {
                                    mCloudAcInfo.setWindSpeed(acProduct.windspeed[index]);
                                }
                            } else {
                                mCloudAcInfo.setStatus(1);
                            }
                            sendCode(irdaConLib, codePath, 4);
                            showAcInfo(hasTemAc, curTempText, screenLayout, modeAutoBtn, modeCoolBtn, modeDehumidBtn, modeHeatBtn, modeVentilationBtn, tempBtnView, windBtnView, curModeView, curWindView);
                        }
                    });

                    // Wind down stops at index 0. A speed not found in the array is also treated
                    // as index 0, so it stays unchanged.
                    windBtnView.setOnDownClickListener(new OnSingleClickListener() {

                        @Override
                        public void doOnClick(View v) {
                            if (hasTemAc) {
                                int speed = mCloudAcInfo.getWindSpeed();
                                int index = getWindIndexByWindCode(acProduct, speed);
                                if (index > 0) {
                                    mCloudAcInfo.setWindSpeed(acProduct.windspeed[index - 1]);
                                }
                            } else {
                                mCloudAcInfo.setStatus(1);
                            }
                            sendCode(irdaConLib, codePath, 4);
                            showAcInfo(hasTemAc, curTempText, screenLayout, modeAutoBtn, modeCoolBtn, modeDehumidBtn, modeHeatBtn, modeVentilationBtn, tempBtnView, windBtnView, curModeView, curWindView);
                        }
                    });

                }
            }

            // The view is added even when no code file was found, so paging still works over codes
            // with missing files.
            container.addView(view);
            return view;
        }

        /**
         * Refreshes one page from mCloudAcInfo. The temperature text is always updated. For
         * single-key sets nothing else changes, and for full sets the power status decides whether
         * the screen and every control key are usable.
         */
        private void showAcInfo(boolean hasTemAc, TextView curTempText, RelativeLayout screenLayout, Button modeAutoBtn, Button modeCoolBtn, Button modeDehumidBtn, Button modeHeatBtn, Button modeVentilationBtn, BLRMControlBtnView tempBtnView, BLRMControlBtnView windBtnView, ImageView curModeView,
                ImageView curWindView) {
            curTempText.setText(String.valueOf(mCloudAcInfo.getTem()));
            if (hasTemAc) {
                // While off, the screen is hidden and the mode, temperature and wind keys are
                // disabled, so only power can be pressed.
                if (mCloudAcInfo.getStatus() == 0) {
                    screenLayout.setVisibility(View.INVISIBLE);
                    modeAutoBtn.setEnabled(false);
                    modeCoolBtn.setEnabled(false);
                    modeDehumidBtn.setEnabled(false);
                    modeHeatBtn.setEnabled(false);
                    modeVentilationBtn.setEnabled(false);
                    tempBtnView.setButtonEnable(false);
                    windBtnView.setButtonEnable(false);
                } else {
                    screenLayout.setVisibility(View.VISIBLE);
                    modeAutoBtn.setEnabled(true);
                    modeCoolBtn.setEnabled(true);
                    modeDehumidBtn.setEnabled(true);
                    modeHeatBtn.setEnabled(true);
                    modeVentilationBtn.setEnabled(true);
                    tempBtnView.setButtonEnable(true);
                    windBtnView.setButtonEnable(true);
                }
                // Uses the same mode codes as instantiateItem. An unknown mode keeps the previous
                // icon.
                switch (mCloudAcInfo.getMode()) {
                    case 0:
                        curModeView.setImageResource(R.drawable.rm_ac_auto);
                        break;
                    case 1:
                        curModeView.setImageResource(R.drawable.rm_mod_cool);
                        break;
                    case 2:
                        curModeView.setImageResource(R.drawable.rm_mod_rain);
                        break;
                    case 3:
                        curModeView.setImageResource(R.drawable.rm_mod_wind);
                        break;
                    case 4:
                        curModeView.setImageResource(R.drawable.rm_mod_sun);
                        break;
                    default:
                        break;
                }

                // Speeds 1, 2 and 3 get the level icons. Every other value, 0 included, shows the
                // auto icon.
                switch (mCloudAcInfo.getWindSpeed()) {
                    case 1:
                        curWindView.setImageResource(R.drawable.rm_wind_1);
                        break;
                    case 2:
                        curWindView.setImageResource(R.drawable.rm_wind_3);
                        break;
                    case 3:
                        curWindView.setImageResource(R.drawable.rm_wind_5);
                        break;
                    default:
                        curWindView.setImageResource(R.drawable.rm_ac_auto);
                        break;
                }
            }

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Callers must call notifyDataSetChanged afterwards, because only pages built later read
         * the new value.
         */
        private void setShouldScroll(Boolean shouldScroll) {
            this.mShouldScroll = shouldScroll;
        }

        /**
         * Linear search over the whole windspeed array that returns the first index holding
         * windSpeed. When nothing matches it returns 0, so the callers treat the speed as the
         * first slot.
         */
        private int getWindIndexByWindCode(BLIrdaConProduct acProduct, int windSpeed) {
            for (int i = 0; i < acProduct.windspeed.length; i++) {
                if (acProduct.windspeed[i] == windSpeed) {
                    return i;
                }
            }
            return 0;

        }
    }

    /**
     * Builds an IR buffer for one key from the shared state and sends it to the device in the
     * background. Key indexes used by the callers are 0 power, 1 mode, 2 temperature up, 3
     * temperature down and 4 wind.
     */
    private void sendCode(BLIrdaConLib irdaConLib, String codePath, int keyIndex) {
        // While the AC is off only the power key (index 0) is sent
        if (mCloudAcInfo.getStatus() == 0 && keyIndex != 0) {
            return;
        }
        BLIrdaConState irdaConState = new BLIrdaConState();
        irdaConState.status = mCloudAcInfo.getStatus();
        irdaConState.temperature = mCloudAcInfo.getTem();
        irdaConState.mode = mCloudAcInfo.getMode();
        irdaConState.wind_speed = mCloudAcInfo.getWindSpeed();

        // The current clock hour and minute go into the state along with the AC settings.
        irdaConState.hour = BLDateUtils.getCurrrentHour();
        irdaConState.minute = BLDateUtils.getCurrrentMin();

        // If the library returns no buffer, nothing is sent and the match buttons are not revealed
        // by this press.
        byte[] buf = irdaConLib.irda_low_data_output(codePath, keyIndex, 38, irdaConState);
        if (buf == null) {
            return;
        }
        // The device control call takes the buffer as a hex string.
        String irCode = BLCommonUtils.bytesToHexString(buf);
        new SendIrTask(RMNewCloudAcMatchActivity.this, irCode, mDeviceInfo.getPid(), mDeviceInfo.getDid()).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
        // showMatchLayout is called only from here, so the accept and reject buttons appear after
        // a code has been sent.
        if (mLLMatch.getVisibility() != View.VISIBLE) {
            showMatchLayout();
        }

    }

    /**
     * Sends one IR code on a background executor. The activity is held only weakly, so a pending
     * send does not keep a closed screen alive.
     */
    private static class SendIrTask extends AsyncTask<Void, Void, BLStdControlResult> {
        private final WeakReference<RMNewCloudAcMatchActivity> mReference;

        private String mIrCode;

        private String mPid;

        private String mDid;

        private SendIrTask(RMNewCloudAcMatchActivity activity, String irCode, String pid, String did) {
            mReference = new WeakReference<RMNewCloudAcMatchActivity>(activity);
            mIrCode = irCode;
            mPid = pid;
            mDid = did;
        }

        @Override
        protected BLStdControlResult doInBackground(Void... params) {
            // The control parameter is built once and reused for each attempt.
            BLStdControlParam blStdControlParam = BLDevCtrDataUtils.rmIrControl(mIrCode);
            BLStdControlResult stdData = null;
            // Try up to three times until the control succeeds
            for (int i = 0; i < 3; i++) {
                stdData = BLLetWrapperUtil.dnaCtrl(mPid, mDid, null, blStdControlParam);
                if (stdData != null && stdData.succeed()) {
                    return stdData;
                }
            }
            // After three failed attempts the last result is returned, which is null or an
            // unsuccessful result.
            return stdData;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // If the activity is already gone, no message is shown.
            if (null == mReference.get()) {
                return;
            }
            // A null result is reported as a network error. A failed result shows the message the
            // device call returned, and success shows nothing.
            if (null == result) {
                BLToast.show(mReference.get(), R.string.str_err_network);
            } else if (!result.succeed()) {
                BLToast.show(mReference.get(), result.getMsg());
            }

        }
    }

    /**
     * Packs the accepted code URL, its IR id and the brand id as JSON, and passes it with the
     * device and icon to AddRmSubModuleActivity. An empty IR id is left unset; any other value
     * must parse as a long or Long.parseLong throws.
     */
    private void saveModule(String codeUrl, String irid) {

        ModuleRelationInfo value = new ModuleRelationInfo();
        value.setCodeUrl(codeUrl);
        if (!TextUtils.isEmpty(irid)) {
            value.setIrid(Long.parseLong(irid));
        }
        value.setBrandid(mBrandInfo.getBrandid());
        String extend = JSON.toJSONString(value);

        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_EXTEND", extend);
        intent.putExtra("INTENT_NAME", getString(R.string.str_devices_air_conditioner));
        intent.putExtra("INTENT_ICON", mIconPath);
        intent.putExtra("INTENT_TYPE", 10);
        intent.setClass(this, AddRmSubModuleActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the failure screen with a fixed type, a title, the device and the icon. MODE_SINGLE
     * and the end of MODE_REST both come here.
     */
    private void toFailActivity() {
        Intent intent = new Intent(this, RMCloudAcMatchFailActivity.class);
        intent.putExtra("INTENT_TYPE", 1);
        intent.putExtra("INTENT_TITLE", getString(R.string.str_rm_ac_one_code_match_title));
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_ICON", mIconPath);
        startActivity(intent);
    }
}
