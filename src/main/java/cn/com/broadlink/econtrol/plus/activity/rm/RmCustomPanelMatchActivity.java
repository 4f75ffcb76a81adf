/*
 * Lets the user test candidate infrared code sets on a custom button panel and keep the one that
 * works on the target appliance. In default mode each hot code id that already has codes becomes
 * one ViewPager page. Ids without codes are fetched in the background by DownLoadIrCodeTask and
 * added as later pages. The negative button moves to the next page, and after the last page it
 * opens either the tree button match screen or the failure screen. In tree mode there is one page
 * built from the code set passed in the intent. The pages, their ids, the code map and mCodeResult
 * are shared by the adapter, the click handlers and the download task, and they must stay in the
 * same page order.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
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
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.base.titlebar.TitleBarActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.NoScrollHorizontalViewPager;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RmCustomPanelMatchActivity extends TitleBarActivity {
    /**
     * Chooses how initData reads INTENT_DATA: MODE_DEFAULT expects an RmIrTreeResult with hot
     * codes, and MODE_TREE expects a single RmTvCodeInfoResult.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_TREE    = 1;

    /**
     * Download state of the extra code sets. It starts as DOWN_COMPELE, becomes DOWN_ING in
     * onPreExecute, and ends as DOWN_COMPELE or DOWN_ERROR in onPostExecute. The negative button
     * reads it when the user reaches the last page loaded so far.
     */
    private static int DOWN_ERROR = -1;
    private static int DOWN_ING = 1;
    private static int DOWN_COMPELE  = 0;

    private Button mBtnMatchPositive;
    private Button mBtnMatchNegative;
    private Button mBtnMatchLast;
    /**
     * Only set in MODE_DEFAULT. The negative and previous handlers read its match tree and hot
     * code map.
     */
    private RmIrTreeResult         mIrTreeResult;
    /**
     * Holds the ir id and function list of the page now shown. Every page change rewrites it, and
     * saveModule stores its ir id.
     */
    private RmTvCodeInfoResult     mCodeResult;
    
    private String                 mPid;
    private String                 mIconPath;
    private int                    mMode;

    /**
     * Outer list has one entry per pager page. Each inner list has one button per preset function,
     * in config order, and each button carries at most one code, added by getBtnCodeInfo.
     */
    private List<List<BLRmButtonInfo>> mBtnList = new ArrayList<List<BLRmButtonInfo>>();
    
    private NoScrollHorizontalViewPager mVpContentViewpager;
    private CodeAdapter                 mAdapter;
    private List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> mAllPreFunction;
    private LinearLayout                mLLMatchLayout;
    /**
     * Counts test presses through showTestTip. The match buttons appear from the second count on.
     */
    private int                         mClickTags = 0;
    private BLIRServicePresenter         mIrServicePresenter;
    /**
     * Hot ids in the order the server gave them. The map only holds codes for some ids, and the
     * rest are filled in by the download task under the same string keys.
     */
    private List<String>                 mHotIrcodeIds;
    private Map<String, List<RmTvCodeInfo>> mHotIrcodMap;
    /**
     * Ir id of each page, kept parallel to mBtnList so that index n of both lists describes page
     * n.
     */
    private List<String>                 mPageIrIds = new ArrayList<String>();
    private int                             mIrCodeDownloadStatus = DOWN_COMPELE;
    private BLProgressDialog mProgressDialog;
    private BLDeviceInfo mDeviceInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_custom_panel_match_layout);
        // initData must run first: the adapter's page count, the title and the button labels in
        // initView all read the lists built here.
        initData();
        findView();
        initView();
        setListener();
    }

    private void findView() {
        mVpContentViewpager = (NoScrollHorizontalViewPager) findViewById(R.id.vp_content);
        mLLMatchLayout = (LinearLayout) findViewById(R.id.ll_match);
        mBtnMatchLast = (Button) findViewById(R.id.btn_last);
        mBtnMatchPositive = (Button) findViewById(R.id.btn_test_positive);
        mBtnMatchNegative = (Button) findViewById(R.id.btn_test_negative);
    }

    private void initData() {
        // All inputs come from intent extras. INTENT_CAT is read later, by saveModule and
        // getCodeResult.
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mPid = getIntent().getStringExtra("INTENT_ID");
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        mMode = getIntent().getIntExtra("INTENT_TYPE", MODE_DEFAULT);
        mIrServicePresenter = new BLIRServicePresenter(this);
        mProgressDialog = BLProgressDialog.createDialog(this);
        // Depends on mPid, so it must follow the extra reads above. It can be null when the asset
        // is empty or no product matches, and initAllFunc iterates it directly.
        mAllPreFunction = getFunctionList();

        if (mMode == MODE_DEFAULT) {
            mIrTreeResult = (RmIrTreeResult) getIntent().getSerializableExtra("INTENT_DATA");
            mCodeResult = new RmTvCodeInfoResult();
            // Default mode needs at least one hot id, and the first id must have codes in the map,
            // because new ArrayList on a null list throws.
            RmIrTreeResult.HotIrCode hotircode = mIrTreeResult.getRespbody().getHotircode();
            mHotIrcodeIds = hotircode.getIrcodeid();
            mHotIrcodMap = hotircode.getCode();
            // Page 0 is shown first, so mCodeResult starts with the first hot id and its codes.
            String irId = mHotIrcodeIds.get(0);
            mCodeResult.setIrId(Long.parseLong(irId));
            mCodeResult.setFunctionList(new ArrayList<RmTvCodeInfo>(mHotIrcodMap.get(irId)));
            
            // Each id that already has codes gets one page in mBtnList. Paging reads the id back
            // as mPageIrIds.get(page), which holds the id of each page in page order.
            for (String id : mHotIrcodeIds) {
                // Ids with no codes yet are skipped, so a page index can differ from the id's
                // index in mHotIrcodeIds. For example, ids [a,b,c] with codes only for a and c
                // give pages a,c, and b is appended as a third page once downloaded.
                List<RmTvCodeInfo> infoList = mHotIrcodMap.get(id);
                if (infoList != null) {
                    List<BLRmButtonInfo> allBtn = new ArrayList<>();
                    initAllFunc(allBtn);
                    
                    // Each preset button gets the first matching code from this id's list, or none
                    // if no entry matches.
                    for (BLRmButtonInfo btnInfo : allBtn) {
                        BLRmButtonCodeInfo codeInfo = getBtnCodeInfo(btnInfo.getFunction(), infoList);
                        if (codeInfo != null) 
                            btnInfo.getCodeList().add(codeInfo);
                    }

                    mBtnList.add(allBtn);
                    mPageIrIds.add(id);
                }
            }
            
            // Compares counts rather than checking each id. For example, 5 hot ids and 3 map
            // entries start a download of the 2 ids that have no entry.
            if (mHotIrcodeIds.size() > mHotIrcodMap.size()) {
                downLoadRestCode();
            }
        } else {
            // Tree mode builds a single page. mPageIrIds, mHotIrcodeIds and mIrTreeResult stay
            // empty or unset, so the paging code paths in default mode do not apply here.
            mCodeResult = (RmTvCodeInfoResult) getIntent().getSerializableExtra("INTENT_DATA");
            List<BLRmButtonInfo> allBtn = new ArrayList<>();
            initAllFunc(allBtn);
  
            for (BLRmButtonInfo btnInfo : allBtn) {
                BLRmButtonCodeInfo codeInfo = getBtnCodeInfo(btnInfo.getFunction(), mCodeResult.getFunctionList());
                if (codeInfo != null) 
                    btnInfo.getCodeList().add(codeInfo);
            }
            
            mBtnList.add(allBtn);
        }
        
    }

    /**
     * Collects, in hot id order, every id still missing from the map. A failed run adds nothing to
     * the map, so a retry fetches the whole missing set again.
     */
    private void downLoadRestCode() {
        List<String> irids = new ArrayList<>();
        for (String id : mHotIrcodeIds) {
            if (!mHotIrcodMap.containsKey(id)) {
                irids.add(id);
            }
        }

        new DownLoadIrCodeTask().execute(irids);
    }

    private void initView() {
        // The left title button leaves the activity through back().
        addLeftBtn(getString(R.string.str_common_cancel), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                back();
            }
        });
        
        // Created after initData so getCount already returns the number of pages known at start.
        mAdapter = new CodeAdapter();
        mVpContentViewpager.setAdapter(mAdapter);
        switch (mMode) {
            case MODE_DEFAULT:
                // The total shown in the title is the full hot id count, including ids whose pages
                // are still downloading.
                setTitle(getString(R.string.str_rm_code_match_title, 1, mHotIrcodeIds.size()));
                BLAlert.showDilog(RmCustomPanelMatchActivity.this, null, getString(R.string.str_rm_code_match_hint),
                        getString(R.string.str_common_got_it), null, null);
                break;
            case MODE_TREE:
                setTitle(R.string.str_rm_code_match_tree_title);
                // Bumps the press counter to 1 in tree mode, so the first test press already
                // reveals the match buttons. Default mode needs two presses.
                showTestTip();
                BLAlert.showDilog(RmCustomPanelMatchActivity.this, null, getString(R.string.str_rm_button_match_success),
                        getString(R.string.str_common_got_it), null, new BLDialogOnClickListener() {});
                break;
        }

        // With a single hot id there is no next page, so the negative label already says what
        // comes after: switch to tree matching if the match tree has codes, otherwise end.
        if (mMode == MODE_DEFAULT && mHotIrcodeIds.size() == 1) {
            if (mIrTreeResult.getRespbody().getMatchtree() == null
                    || mIrTreeResult.getRespbody().getMatchtree().getCodeList() == null
                    || mIrTreeResult.getRespbody().getMatchtree().getCodeList().size() == 0) {
                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
            } else {
                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_change_mode);
            }
        } else {
            mBtnMatchNegative.setText(getString(R.string.str_rm_code_match_useless));
        }
        
        // Tree mode always ends on the failure screen, so this overrides the label chosen above.
        if (mMode == MODE_TREE) {
            mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
        }
    }

    private void setListener() {
        mBtnMatchPositive.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The current page is taken as the match and saved as a new sub-module.
                saveModule();
            }
        });
        mBtnMatchNegative.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Module type derived from the product id. It is passed on to whichever screen
                // follows.
                int deviceType = BLCommonUtils.rmPid2ModuleType(mPid);
                switch (mMode) {
                    case MODE_DEFAULT:
                        // Advances only while another loaded page exists. For example, with 3
                        // pages and page 0 shown, 0+1<3, so page 1 is shown.
                        if (mVpContentViewpager.getCurrentItem() + 1 < mBtnList.size()) {
                            mVpContentViewpager.setCurrentItem(mVpContentViewpager.getCurrentItem() + 1);
                            mBtnMatchLast.setVisibility(View.VISIBLE);
                            // Keeps mCodeResult in step with the new page, so saving afterwards
                            // stores this page's id and codes.
                            String irId = mPageIrIds.get(mVpContentViewpager.getCurrentItem());
                            mCodeResult.setIrId(Long.parseLong(irId));
                            mCodeResult.setFunctionList(new ArrayList<RmTvCodeInfo>(mHotIrcodMap.get(irId)));
                            //是最后一组且 code已经下载完成
                            if (mVpContentViewpager.getCurrentItem() + 1 == mBtnList.size() && mIrCodeDownloadStatus == DOWN_COMPELE) {
                                // On the final page nothing follows inside this screen, so the
                                // label shows the exit route, the same way the single-id case does
                                // in initView.
                                if (mIrTreeResult.getRespbody().getMatchtree() == null
                                        || mIrTreeResult.getRespbody().getMatchtree().getCodeList() == null
                                        || mIrTreeResult.getRespbody().getMatchtree().getCodeList().size() == 0) {
                                    mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_end);
                                } else {
                                    mBtnMatchNegative.setText(R.string.str_rm_code_match_useless_change_mode);
                                }

                            }
                            setTitle(getString(R.string.str_rm_code_match_title, mVpContentViewpager.getCurrentItem() + 1, mHotIrcodeIds.size()));  
                        } else {
                            // At the last loaded page. While downloading, the progress dialog is
                            // shown; onPostExecute dismisses it and clicks this button again so
                            // paging resumes. A failed download offers a retry. Only when every
                            // set is loaded does the flow leave this screen.
                            if (mIrCodeDownloadStatus == DOWN_ING) {
                                mProgressDialog.show();
                            } else if (mIrCodeDownloadStatus == DOWN_ERROR) {
                                showErrorDialog();
                            }else 
                            if (mIrTreeResult.getRespbody().getMatchtree() == null
                                    || mIrTreeResult.getRespbody().getMatchtree().getCodeList() == null
                                    || mIrTreeResult.getRespbody().getMatchtree().getCodeList().size() == 0) {
                                // No match tree codes, so the user is sent to the failure screen
                                // with the device, name, icon and type.
                                Intent failIntent = new Intent(RmCustomPanelMatchActivity.this, RMTvStbMatchFailActivity.class);
                                failIntent.putExtra("INTENT_DEVICE", mDeviceInfo);
                                failIntent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
                                failIntent.putExtra("INTENT_ICON", mIconPath);
                                failIntent.putExtra("INTENT_TYPE", deviceType);
                                startActivity(failIntent);
                            } else {
                                // The match tree is handed on so the next screen can try matching
                                // button by button.
                                Intent treeBtnIntent = new Intent(RmCustomPanelMatchActivity.this, RMTreeButtonMatchActivity.class);
                                treeBtnIntent.putExtra("INTENT_DATA", mIrTreeResult);
                                treeBtnIntent.putExtra("INTENT_CAT", getIntent().getSerializableExtra("INTENT_CAT"));
                                treeBtnIntent.putExtra("INTENT_DEVICE", mDeviceInfo);
                                treeBtnIntent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
                                treeBtnIntent.putExtra("INTENT_ICON", mIconPath);
                                treeBtnIntent.putExtra("INTENT_ID", mPid);
                                treeBtnIntent.putExtra("INTENT_TYPE", deviceType);
                                startActivity(treeBtnIntent);
                            }  

                        }
                        break;
                    case MODE_TREE:
                        // Tree mode has only one page, so rejecting it always leads to the failure
                        // screen.
                        Intent failIntent = new Intent(RmCustomPanelMatchActivity.this, RMTvStbMatchFailActivity.class);
                        failIntent.putExtra("INTENT_DEVICE", mDeviceInfo);
                        failIntent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
                        failIntent.putExtra("INTENT_ICON", getIntent().getStringExtra("INTENT_IMAGE_PATH"));
                        failIntent.putExtra("INTENT_TYPE", deviceType);
                        startActivity(failIntent);
                        break;
                }
            }
        });
        
        mBtnMatchLast.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The previous button is hidden on page 0, so current-1 stays within range. It is
                // shown again whenever a later page is reached.
                mVpContentViewpager.setCurrentItem(mVpContentViewpager.getCurrentItem() - 1);

                if (mVpContentViewpager.getCurrentItem() == 0) {
                    mBtnMatchLast.setVisibility(View.GONE);
                } else {
                    mBtnMatchLast.setVisibility(View.VISIBLE);
                }
                String irId = mPageIrIds.get(mVpContentViewpager.getCurrentItem());
                mCodeResult.setIrId(Long.parseLong(irId));
                // Reloads the page's codes from the tree result's hot code map under the page id,
                // the same lookup used when paging forward.
                mCodeResult.setFunctionList(new ArrayList<RmTvCodeInfo>(mIrTreeResult.getRespbody().getHotircode().getCode().get(irId)));
                setTitle(getString(R.string.str_rm_code_match_title, mVpContentViewpager.getCurrentItem() + 1, mHotIrcodeIds.size()));
                // After moving back there is always a following page, so the plain "not working"
                // label is restored.
                mBtnMatchNegative.setText(R.string.str_rm_code_match_useless);
            }
        });
        
    }
    
    /**
     * Appends one button per preset function, in config order, each with an empty code list. Codes
     * are attached afterwards by the callers.
     */
    private void initAllFunc(List<BLRmButtonInfo> btnList) {
        for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean functionListBean : mAllPreFunction) {
            BLRmButtonInfo btnInfo = new BLRmButtonInfo();
            btnInfo.setFunction(functionListBean.getFunction());
            btnList.add(btnInfo);
        }
    }
    
    /**
     * Reads default_config.json from assets and returns the function list of the first product
     * whose pid equals mPid. It returns null when the file is empty or no product matches.
     */
    private List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> getFunctionList() {
        String jsonString = BLFileUtils.readAssetsFile(this, "default_config.json");
        List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> functionList = null;

        if (!TextUtils.isEmpty(jsonString)) {
            CustomDefaultConfigInfo dataInfo = JSON.parseObject(jsonString, CustomDefaultConfigInfo.class);

            for (CustomDefaultConfigInfo.ProductsBean product : dataInfo.getProducts()) {
                if (product.getPid().equals(mPid)) {
                    functionList = product.getFunctionList();
                    break;
                }
            }
        }
        
        return functionList;
    }

    /**
     * Scans the list in order and returns the first entry with a non-null code that has the same
     * function as the button, or is "power" while the button is on or off. The code bytes are
     * stored as a hex string, and null means no match. For example, a button "on" with only a
     * "power" entry gets the power code.
     */
    private BLRmButtonCodeInfo getBtnCodeInfo(String btnName, List<RmTvCodeInfo> functionList) {
        BLRmButtonCodeInfo codeInfo = null;
        for (RmTvCodeInfo codeInfo2 : functionList) {
            if (codeInfo2.getCode() != null && (codeInfo2.getFunction().equals(btnName) || isPowerOrONOFF(codeInfo2.getFunction(), btnName))) {
                codeInfo = new BLRmButtonCodeInfo();
                codeInfo.setCode(BLCommonUtils.bytesToHexString(codeInfo2.getCode()));
                break;
            } 
        }     
        
        return codeInfo;
    }
    
    /**
     * Lets on and off buttons share a single power code when the set has no separate on or off
     * codes.
     */
    private boolean isPowerOrONOFF(String function, String btnName) {
        return function.equals("power") && (btnName.equals("on") || btnName.equals("off"));
    }
    
    /**
     * Shows the buttons beyond the seven fixed panel slots in a grid popup. For example, 10
     * buttons put indices 7, 8 and 9 in the grid.
     */
    private void showPopwindow() {
        View contentview = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        View popContentView = View.inflate(this, R.layout.rm_custom_panel_pop, null);
        GridView gvButtons = (GridView) popContentView.findViewById(R.id.btn_grid_view);
        int position = mVpContentViewpager.getCurrentItem();
        List<BLRmButtonInfo> allBtns = mBtnList.get(position);
        List<BLRmButtonInfo> morBtns = new ArrayList<BLRmButtonInfo>();
        
        for (int i = 7; i < allBtns.size(); i++) {
            morBtns.add(allBtns.get(i));
        }
        
        gvButtons.setAdapter(new ButtonListAdapter(morBtns));  
        int w = getResources().getDisplayMetrics().widthPixels;  
        int h = getResources().getDisplayMetrics().heightPixels;  
        // The popup covers the whole screen, and the drawable set below provides the dimmed
        // backdrop.
        final PopupWindow window = new PopupWindow(popContentView,  
                 w, h);  
        window.setAnimationStyle(R.style.DataSheetAnimation);
        // Focusable plus outside touchable, together with a background drawable, lets back presses
        // and outside taps close the popup.
        window.setFocusable(true);  
        window.setOutsideTouchable(true);  
         // 设置背景颜色变暗  
        window.setBackgroundDrawable(new ColorDrawable(0x30000000));  
  
        window.showAtLocation(contentview, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        
        // Both the cancel area and the top area only dismiss the popup; no code is sent.
        RelativeLayout popBtnCancel = (RelativeLayout) popContentView.findViewById(R.id.pop_btn_cacel);
        
        popBtnCancel.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                window.dismiss();
            }
        });
        
        View vTopView = popContentView.findViewById(R.id.v_top);
        vTopView.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                window.dismiss();
            }
        });

    }
    
    /**
     * Grid adapter for the overflow buttons. Each cell highlights whether the current page has a
     * code for that function and sends it on tap.
     */
    private class ButtonListAdapter extends BaseAdapter {

        List<BLRmButtonInfo> btnList = new ArrayList<BLRmButtonInfo>();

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
            // Ids are unused by this grid, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Standard holder reuse: a new row is inflated only when no recycled view is
            // available.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_custom_pop_item_layout, null);

                viewHolder.userButton = (Button) convertView.findViewById(R.id.custom_button);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            BLRmButtonInfo rmButtonInfo = getItem(position);

            viewHolder.userButton.setText(BLRMConstants.getRmBtnNameByFuncation(RmCustomPanelMatchActivity.this,
                    rmButtonInfo.getFunction()));

            // Yellow styling marks a function that has a code on the page now shown; gray marks
            // one without.
            List<BLRmButtonCodeInfo> list = queryCodeList(rmButtonInfo.getFunction(),
                    mVpContentViewpager.getCurrentItem());
            if (list != null && list.size() > 0) {
                viewHolder.userButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rect_corner_yellow));  
                viewHolder.userButton.setTextColor(getResources().getColor(R.color.bl_yellow_color));  
            } else {
                viewHolder.userButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_rect_gray));  
                viewHolder.userButton.setTextColor(getResources().getColor(R.color.bl_black_color));
            }

            // The function name travels in the tag because the listener is shared shape across
            // recycled rows.
            viewHolder.userButton.setTag(rmButtonInfo.getFunction());
            viewHolder.userButton.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    String function = (String) v.getTag();

                    // Counts as a test press even when the function has no code and nothing is
                    // sent.
                    showTestTip();

                    List<BLRmButtonCodeInfo> codeList = queryCodeList(function, mVpContentViewpager.getCurrentItem());
                    if (codeList != null && codeList.size() > 0) {
                        String code = codeList.get(0).getCode();
                        new SendRmCodeTask().execute(code);
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder {
            Button userButton;
        }

    }
    
    
    /**
     * Sends one hex code to the device with up to three attempts. It returns the first successful
     * result, or null after three failures. onPostExecute does nothing with the result.
     */
    private class SendRmCodeTask extends AsyncTask<String, Void, BLStdControlResult> {

        String code;

        @Override
        protected BLStdControlResult doInBackground(String... params) {
            code = params[0];
            // The control parameter is built once and reused for every attempt.
            BLStdControlParam controlParam = BLDevCtrDataUtils.rmIrControl(code);
            BLStdControlResult result = null;
            for (int i = 0; i < 3; i++) {
                result = BLLetWrapperUtil.dnaCtrl(mDeviceInfo.getPid(), mDeviceInfo.getDid(),
                        null, controlParam);
                if (result != null && result.succeed()) {
                    break;
                } else {
                    // Cleared so that an unsuccessful final attempt yields null rather than a
                    // failed result.
                    result = null;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
       
        }
    }
    
    /**
     * One page per entry in mBtnList. The view fields are reassigned on each instantiateItem, so
     * they point at the most recently built page. Clicks therefore look up codes by the pager's
     * current item, not by the page that owns the button.
     */
    private class CodeAdapter extends PagerAdapter implements View.OnClickListener {
        private ImageView mImgPanel;
        private RelativeLayout mBtnOneLayout;
        private ImageButton            mBtnOne;
        private TextView               mBtnOneText;
        private RelativeLayout mBtnTwoLayout;
        private ImageButton            mBtnTwo;
        private TextView               mBtnTwoText;
        private RelativeLayout mBtnThreeLayout;
        private ImageButton            mBtnThree;
        private TextView               mBtnThreeText;
        private RelativeLayout mBtnFourLayout;
        private ImageButton            mBtnFour;
        private TextView               mBtnFourText;
        private RelativeLayout mBtnFiveLayout;
        private ImageButton            mBtnFive;
        private TextView               mBtnFiveText;
        private RelativeLayout mBtnSixLayout;
        private ImageButton            mBtnSix;
        private TextView               mBtnSixText;
        private RelativeLayout mBtnSevenLayout;
        private ImageButton            mBtnSeven;
        private TextView               mBtnSevenText;
        private RelativeLayout mBtnExtendLayout;
        private ImageButton            mBtnExtend;
        private TextView               mBtnExtendText;
        private LinearLayout mBtnFirstLine;
        private LinearLayout mBtnSecondLine;
        private ScrollView mScrollView;

        @Override
        public int getCount() {
            return mBtnList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching, then added by hand, as the PagerAdapter contract
            // expects.
            View view = getLayoutInflater().inflate(R.layout.rm_custom_panel_match_item, container, false);
            findView(view);
            // Fills the slots before the listeners are set, so every visible slot already has its
            // function tag.
            changeView(position);
            setListener();

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private void findView(View v) {
            mImgPanel = (ImageView) v.findViewById(R.id.img_panel);
            mBtnOneLayout = (RelativeLayout) v.findViewById(R.id.btn_one_layout);
            mBtnOne = (ImageButton) v.findViewById(R.id.btn_one);
            mBtnOneText = (TextView) v.findViewById(R.id.btn_one_text);
            mBtnTwoLayout = (RelativeLayout) v.findViewById(R.id.btn_two_layout);
            mBtnTwo = (ImageButton) v.findViewById(R.id.btn_two);
            mBtnTwoText = (TextView) v.findViewById(R.id.btn_two_text);
            mBtnThreeLayout = (RelativeLayout) v.findViewById(R.id.btn_three_layout);
            mBtnThree = (ImageButton) v.findViewById(R.id.btn_three);
            mBtnThreeText = (TextView) v.findViewById(R.id.btn_three_text);
            mBtnFourLayout = (RelativeLayout) v.findViewById(R.id.btn_four_layout);
            mBtnFour = (ImageButton) v.findViewById(R.id.btn_four);
            mBtnFourText = (TextView) v.findViewById(R.id.btn_four_txt);
            mBtnFiveLayout = (RelativeLayout) v.findViewById(R.id.btn_five_layout);
            mBtnFive = (ImageButton) v.findViewById(R.id.btn_five);
            mBtnFiveText = (TextView) v.findViewById(R.id.btn_five_txt);
            mBtnSixLayout = (RelativeLayout) v.findViewById(R.id.btn_six_layout);
            mBtnSix = (ImageButton) v.findViewById(R.id.btn_six);
            mBtnSixText = (TextView) v.findViewById(R.id.btn_six_text);
            mBtnSevenLayout = (RelativeLayout) v.findViewById(R.id.btn_seven_layout);
            mBtnSeven = (ImageButton) v.findViewById(R.id.btn_seven);
            mBtnSevenText = (TextView) v.findViewById(R.id.btn_seven_txt);
            mBtnExtendLayout = (RelativeLayout) v.findViewById(R.id.btn_extend_layout);
            mBtnExtend = (ImageButton) v.findViewById(R.id.btn_extend);
            mBtnExtendText = (TextView) v.findViewById(R.id.btn_extend_txt);
            mBtnFirstLine = (LinearLayout) v.findViewById(R.id.btn_first_line);
            mBtnSecondLine = (LinearLayout) v.findViewById(R.id.btn_second_line);
            mScrollView = (ScrollView) v.findViewById(R.id.sroll_view);
        }

        /**
         * Fills up to seven fixed slots from the first seven buttons. The eighth slot shows button
         * 8 when there are exactly eight buttons, and an extend entry that opens the popup when
         * there are more. For example, nine buttons put indices 7 and 8 in the popup.
         */
        private void changeView(int position) {
            BLImageLoaderUtils.getInstence(RmCustomPanelMatchActivity.this).displayImage(mIconPath, mImgPanel, null);
            List<BLRmButtonInfo> btnList = mBtnList.get(position);
            
            if (btnList.size() >= 1) {
                mBtnOneLayout.setVisibility(View.VISIBLE);
                // Curtain products get curtain-specific names, but only for the first three slots.
                // Later slots always use the generic names.
                if (BLRMConstants.isCurtain(mPid)) {
                    mBtnOneText.setText(BLRMConstants.getCurtainBtnNameByFunction(RmCustomPanelMatchActivity.this,
                            btnList.get(0).getFunction()));
                } else {
                    mBtnOneText.setText(BLRMConstants.getRmBtnNameByFuncation(RmCustomPanelMatchActivity.this, btnList
                            .get(0).getFunction()));
                }
                mBtnOne.setTag(btnList.get(0).getFunction());
                // The icon reflects whether this page has a code for the function, in its learned
                // or unlearned form.
                mBtnOne.setImageResource(getButtonIcon(btnList.get(0).getFunction(), position));
            }
            if (btnList.size() >= 2) {
                mBtnTwoLayout.setVisibility(View.VISIBLE);
                if (BLRMConstants.isCurtain(mPid)) {
                    mBtnTwoText.setText(BLRMConstants.getCurtainBtnNameByFunction(RmCustomPanelMatchActivity.this,
                            btnList.get(1).getFunction()));
                } else {
                    mBtnTwoText.setText(BLRMConstants.getRmBtnNameByFuncation(RmCustomPanelMatchActivity.this, btnList
                            .get(1).getFunction()));
                }
                mBtnTwo.setTag(btnList.get(1).getFunction());
                mBtnTwo.setImageResource(getButtonIcon(btnList.get(1).getFunction(), position));
            }
            if (btnList.size() >= 3) {
                mBtnThreeLayout.setVisibility(View.VISIBLE);
                if (BLRMConstants.isCurtain(mPid)) {
                    mBtnThreeText.setText(BLRMConstants.getCurtainBtnNameByFunction(RmCustomPanelMatchActivity.this,
                            btnList.get(2).getFunction()));
                } else {
                    mBtnThreeText.setText(BLRMConstants.getRmBtnNameByFuncation(RmCustomPanelMatchActivity.this,
                            btnList.get(2).getFunction()));
                }
                mBtnThree.setTag(btnList.get(2).getFunction());
                mBtnThree.setImageResource(getButtonIcon(btnList.get(2).getFunction(), position));
            }
            if (btnList.size() >= 4) {
                mBtnFourLayout.setVisibility(View.VISIBLE);
                mBtnFourText.setText(BLRMConstants.getRmBtnNameByFuncation(RmCustomPanelMatchActivity.this, btnList
                        .get(3).getFunction()));
                mBtnFour.setTag(btnList.get(3).getFunction());
                mBtnFour.setImageResource(getButtonIcon(btnList.get(3).getFunction(), position));
            }
            if (btnList.size() >= 5) {
                // The second row becomes visible once a fifth button exists.
                mBtnSecondLine.setVisibility(View.VISIBLE);
                mBtnFiveLayout.setVisibility(View.VISIBLE);
                mBtnFiveText.setText(BLRMConstants.getRmBtnNameByFuncation(RmCustomPanelMatchActivity.this, btnList
                        .get(4).getFunction()));
                mBtnFive.setTag(btnList.get(4).getFunction());
                mBtnFive.setImageResource(getButtonIcon(btnList.get(4).getFunction(), position));
            }
            if (btnList.size() >= 6) {
                mBtnSixLayout.setVisibility(View.VISIBLE);
                mBtnSixText.setText(BLRMConstants.getRmBtnNameByFuncation(RmCustomPanelMatchActivity.this, btnList
                        .get(5).getFunction()));
                mBtnSix.setTag(btnList.get(5).getFunction());
                mBtnSix.setImageResource(getButtonIcon(btnList.get(5).getFunction(), position));
            }
            if (btnList.size() >= 7) {
                mBtnSevenLayout.setVisibility(View.VISIBLE);
                mBtnSevenText.setText(BLRMConstants.getRmBtnNameByFuncation(RmCustomPanelMatchActivity.this, btnList
                        .get(6).getFunction()));
                mBtnSeven.setTag(btnList.get(6).getFunction());
                mBtnSeven.setImageResource(getButtonIcon(btnList.get(6).getFunction(), position));
            }
            if (btnList.size() >= 8) {
                mBtnExtendLayout.setVisibility(View.VISIBLE);
                mBtnExtend.setVisibility(View.VISIBLE);
                
                // Exactly eight buttons fit, so the last one takes the slot itself; any more need
                // the extend entry.
                if (btnList.size() == 8) {
                    mBtnExtendText.setText(BLRMConstants.getRmBtnNameByFuncation(RmCustomPanelMatchActivity.this, btnList
                            .get(7).getFunction()));
                    mBtnExtend.setTag(btnList.get(7).getFunction());
                    mBtnExtend.setImageResource(getButtonIcon(btnList.get(7).getFunction(), position));
                } else {
                    mBtnExtendText.setText(getString(R.string.str_custom_extend));
                    mBtnExtend.setTag("extend");
                    mBtnExtend.setImageDrawable(getResources().getDrawable(R.drawable.icon_extend));
                }
            }
            
            // With four buttons or fewer only the first row shows, and it gets a 50 dp bottom
            // margin.
            if (btnList.size() <= 4) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mBtnFirstLine.getLayoutParams();
                lp.setMargins(0, 0, 0, BLCommonUtils.dip2px(RmCustomPanelMatchActivity.this, 50));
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
        }
        
        @Override
        public void onClick(View v) {
            // Slots that changeView did not fill have no tag and ignore clicks.
            if (v.getTag() == null)
                return;
            
            if (v.getTag().equals("extend")) {
                showPopwindow();

            } else {
                String function = (String) v.getTag();
                
                showTestTip();
                
                // Sends the first code of the function on the current page, if it has one.
                List<BLRmButtonCodeInfo> list = queryCodeList(function, mVpContentViewpager.getCurrentItem());
                if (list != null && list.size() > 0) {
                    String code = list.get(0).getCode();
                    new SendRmCodeTask().execute(code);
                } 
            }
        }

        /**
         * Determines whether a page View is associated with a specific key
         * object as returned by {@link #instantiateItem(ViewGroup, int)}. This
         * method is required for a PagerAdapter to function properly.
         * 
         * @param view
         *            Page View to check for association with <code>object</code>
         * @param object
         *            Object to check for association with <code>view</code>
         * @return true if <code>view</code> is associated with the key object
         *         <code>object</code>
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Always reports the page as changed so that every page is rebuilt
         * on notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
           return POSITION_NONE;
        }
    }
    
    /**
     * Returns the code list of the first button on the given page whose function equals the name.
     * It returns null when no button matches, and the list may be empty.
     */
    private List<BLRmButtonCodeInfo> queryCodeList(String function, int position) {
        List<BLRmButtonCodeInfo> codeList = null;
        List<BLRmButtonInfo> list = mBtnList.get(position);
        for (BLRmButtonInfo btnInfo : list) {
            if (btnInfo.getFunction().equals(function)) {
                codeList = btnInfo.getCodeList();
                break;
            } 
        }
        
        return codeList;
    }

    /**
     * Stores the current page's ir id, the pid, a fixed source label and the brand id as JSON. The
     * page's codes go along as a result object, and the add sub-module screen receives them.
     */
    private void saveModule() {
        ModuleRelationInfo relationInfo = new ModuleRelationInfo();
        relationInfo.setIrid(mCodeResult.getIrId());
        relationInfo.setPid(mPid);
        relationInfo.setIrsource("BroadLink");
        // INTENT_CAT must hold a BLRmBrandInfo, because its brand id is read without a check.
        relationInfo.setBrandid(((BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT")).getBrandid());
        
        Intent saveIntent = new Intent();
        saveIntent.putExtra("INTENT_OBJECT", getCodeResult());
        saveIntent.putExtra("INTENT_DEVICE", mDeviceInfo);
        saveIntent.putExtra("INTENT_EXTEND", JSON.toJSONString(relationInfo));
        saveIntent.putExtra("INTENT_NAME", getIntent().getStringExtra("INTENT_NAME"));
        saveIntent.putExtra("INTENT_ICON", mIconPath);
        saveIntent.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTONM_PANEL_TYPE);
        saveIntent.setClass(RmCustomPanelMatchActivity.this, AddRmSubModuleActivity.class);
        startActivity(saveIntent);
    }
    
    /**
     * Reveals the match buttons from the second call on. When the first page has five or more
     * buttons, the pager first gets a 50 dp bottom margin to make room for them.
     */
    private void showTestTip() {
        mClickTags++;
        
        if (mClickTags >= 2) {    
            if (mBtnList.get(0).size() >= 5) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVpContentViewpager.getLayoutParams();
                lp.setMargins(0, 0, 0, BLCommonUtils.dip2px(RmCustomPanelMatchActivity.this, 50));
            }
            mLLMatchLayout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Rebuilds a result from the current page's buttons, converting each hex code back to bytes.
     * Buttons without a code are still listed, with no code set, and the brand comes from
     * INTENT_CAT.
     */
    private RmTvCodeInfoResult getCodeResult() {
        BLRmBrandInfo brandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        int position = mVpContentViewpager.getCurrentItem();
        
        List<BLRmButtonInfo> list = mBtnList.get(position);
        RmTvCodeInfoResult codeResult = new RmTvCodeInfoResult();
        codeResult.setIrId(mCodeResult.getIrId());
        
        List<RmTvCodeInfo> functionList = new ArrayList<RmTvCodeInfo>();
        
        for (BLRmButtonInfo btn : list) {
            RmTvCodeInfo codeInfo = new RmTvCodeInfo();
            codeInfo.setFunction(btn.getFunction());
            codeInfo.setName(btn.getName());
            
            List<BLRmButtonCodeInfo> codeList = btn.getCodeList();
            if (codeList != null && codeList.size() > 0 ) {
                codeInfo.setCode(BLCommonUtils.hexStringToByte(codeList.get(0).getCode()));
            }
            
            functionList.add(codeInfo);
        }
        
        codeResult.setFunctionList(functionList);
        codeResult.setBrand(brandInfo.getBrand());
        
        return codeResult;
        
    }

    /**
     * Maps a function name to its icon, picking the learned or unlearned form by whether the page
     * has a code for it. Several names share one icon, and any unlisted name falls back to the
     * open icons.
     */
    private int getButtonIcon(String btnName, int position) {
        if (btnName.equals("power")) {
            if (queryCodeList("power", position) != null && queryCodeList("power", position).size() > 0) {
                return R.drawable.custom_icon_power;
            } else {
                return R.drawable.custom_icon_power_unlearned;
            }
        } else if (btnName.equals("on") || btnName.equals("on1st") || btnName.equals("on2nd") || btnName.equals("on3rd") || btnName.equals("allon") || btnName.equals("start") ) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_open;
            } else {
                return R.drawable.custom_icon_open_unlearn;
            }
        } else if (btnName.equals("off") || btnName.equals("off1st") || btnName.equals("off2nd") || btnName.equals("off3rd")|| btnName.equals("alloff") || btnName.equals("close") ) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_close;
            } else {
                return R.drawable.custom_icon_close_unlearn;
            }
        } else if (btnName.equals("shake")) {
            if (queryCodeList("shake", position) != null && queryCodeList("shake", position).size() > 0) {
                return R.drawable.custom_icon_shake;
            } else {
                return R.drawable.custom_icon_shake_unlearned;
            }
        } else if (btnName.equals("oscillating")) {
            if (queryCodeList("oscillating", position) != null && queryCodeList("oscillating", position).size() > 0) {
                return R.drawable.custom_icon_shake;
            } else {
                return R.drawable.custom_icon_shake_unlearned;
            }
        }  else if (btnName.equals("windspeed")) {
            if (queryCodeList("windspeed", position) != null && queryCodeList("windspeed", position).size() > 0) {
                return R.drawable.custom_icon_wind;
            } else {
                return R.drawable.custom_icon_wind_unlearn;
            }
        } else if (btnName.equals("wind_speed")) {
            if (queryCodeList("wind_speed", position) != null && queryCodeList("wind_speed", position).size() > 0) {
                return R.drawable.custom_icon_wind;
            } else {
                return R.drawable.custom_icon_wind_unlearn;
            }
        } else if (btnName.equals("up")) {
            if (queryCodeList("up", position) != null && queryCodeList("up", position).size() > 0) {
                return R.drawable.custom_icon_up_learned;
            } else {
                return R.drawable.custom_icon_up_unlearn;
            }
        } else if (btnName.equals("down")) {
            if (queryCodeList("down", position) != null && queryCodeList("down", position).size() > 0) {
                return R.drawable.custom_icon_down;
            } else {
                return R.drawable.custom_icon_down_unlearn;
            }
        } else if (btnName.equals("left")) {
            if (queryCodeList("left", position) != null && queryCodeList("left", position).size() > 0) {
                return R.drawable.custom_icon_left;
            } else {
                return R.drawable.custom_icon_left_unlearn;
            }
        } else if (btnName.equals("right")) {
            if (queryCodeList("right", position) != null && queryCodeList("right", position).size() > 0) {
                return R.drawable.custom_icon_right;
            } else {
                return R.drawable.custom_icon_right_unlearn;
            }
        } else if (btnName.equals("ok")) {
            if (queryCodeList("ok", position) != null && queryCodeList("ok", position).size() > 0) {
                return R.drawable.custom_icon_ok;
            } else {
                return R.drawable.custom_icon_ok_unlearn;
            }
        } else if (btnName.equals("menu")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_menu;
            } else {
                return R.drawable.custom_icon_menu_unlearn;
            }
        } else if ((btnName.equals("volume_up") || btnName.equals("temperature_up") || btnName.equals("temperature_increase"))) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_voice_up;
            } else {
                return R.drawable.custom_icon_voice_up_unlearn;
            }
        } else if ((btnName.equals("volume_down") || btnName.equals("temperature_down") || btnName.equals("temperature_decrease"))) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_voice_down;
            } else {
                return R.drawable.custom_icon_voice_down_unlearn;
            }
        } else  if (btnName.equals("mode")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_mode;
            } else {
                return R.drawable.custom_icon_mode_unlearn;
            }
        } else if (btnName.equals("medium_temperature") || btnName.equals("temperature_keeping")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_medium_temperature;
            } else {
                return R.drawable.custom_icon_meduim_temperature_unlearn;
            }
        }  else if (btnName.equals("confirm")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_confirm;
            } else {
                return R.drawable.custom_icon_confirm_unlearn;
            }
        } else if (btnName.equals("reservation") || btnName.equals("reserve")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_reservation;
            } else {
                return R.drawable.custom_icon_reservation_unlearn;
            }
        } else if (btnName.equals("auto")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_auto;
            } else {
                return R.drawable.custom_icon_auto_unlearn;
            }
        } else if (btnName.equals("timing") || btnName.equals("timer")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_timing;
            } else {
                return R.drawable.custom_icon_timing_unlearn;
            }
        } else if (btnName.equals("negative_ion") || btnName.equals("anion") ) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_negativie_ion;
            } else {
                return R.drawable.custom_icon_negativie_ion_unlearn;
            }
        } else if (btnName.equals("sleep")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_sleep;
            } else {
                return R.drawable.custom_icon_sleep_unlearn;
            }
        } else if (btnName.equals("lock")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_lock;
            } else {
                return R.drawable.custom_icon_lock_unlearn;
            }
        } else if (btnName.equals("child_lock")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_child_lock;
            } else {
                return R.drawable.custom_icon_child_lock_unlearn;
            }
        }  else if (btnName.equals("wind_class") || btnName.equals("windtype") || btnName.equals("wind_type")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_wind_type;
            } else {
                return R.drawable.custom_icon_wind_type_unlearn;
            }
        } else if (btnName.equals("mute")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_mute;
            } else {
                return R.drawable.custom_icon_mute_unlearn;
            }
        } else if (btnName.equals("rise")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_rise;
            } else {
                return R.drawable.custom_icon_rise_unlearn;
            }
        } else if (btnName.equals("decline")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_decline;
            } else {
                return R.drawable.custom_icon_decline_unlearn;
            }
        } else if (btnName.equals("stop")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_stop;
            } else {
                return R.drawable.custom_icon_stop_unlearn;
            }
        } else if (btnName.equals("recharge") || btnName.equals("charge")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_recharge;
            } else {
                return R.drawable.custom_icon_recharge_unlearn;
            }
        } else if (btnName.equals("gear_position") || btnName.equals("position")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_gear;
            } else {
                return R.drawable.custom_icon_gear_unlearn;
            }
        }  else if (btnName.equals("air_dried") || btnName.equals("dry_air")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_air_dry;
            } else {
                return R.drawable.custom_icon_air_dry_unlearn;
            }
        } else if (btnName.equals("drying") || btnName.equals("dry")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_drying;
            } else {
                return R.drawable.custom_icon_drying_unlearn;
            }
        }  else if (btnName.equals("sterilization")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_serilaization;
            } else {
                return R.drawable.custom_icon_serilaization_unlearn;
            }
        }  else if (btnName.equals("illumination") || btnName.equals("light")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_illumination;
            } else {
                return R.drawable.custom_icon_illumination_unlearn;
            }
        } else if (btnName.equals("photograph") || btnName.equals("shutter")) {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_photo;
            } else {
                return R.drawable.custom_icon_photo_unlearn;
            }
        } else {
            if (queryCodeList(btnName, position) != null && queryCodeList(btnName, position).size() > 0) {
                return R.drawable.custom_icon_open;
            } else {
                return R.drawable.custom_icon_open_unlearn;
            }
        }
    }
    
    /**
     * Fetches the code sets of the given ids one by one on a background thread. On success it
     * turns each set into a new page, appended in fetch order.
     */
    private class DownLoadIrCodeTask extends AsyncTask<List<String>, Integer, Boolean> {

        List<RmTvCodeInfoResult> codeInfoResults = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the negative button sees
            // DOWN_ING from the moment the task starts.
            mIrCodeDownloadStatus = DOWN_ING;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mProgressDialog.setMessage(getString(R.string.str_common_loading_format, values[0]));
        }

        @Override
        protected Boolean doInBackground(List<String>... params) {
            publishProgress(0);

            List<String> irIds = params[0];
            for (int i = 0; i < irIds.size(); i++) {
                String id = irIds.get(i);
                // One request per id. The first null result stops the loop with false, and the
                // results gathered so far are then ignored.
                RmTvCodeInfoResult codeInfoResult = mIrServicePresenter.getIrCode(id);
                if (codeInfoResult == null) {
                    return false;
                }

                codeInfoResults.add(codeInfoResult);
                // Reports progress after each fetch. For 4 ids the values are 25, 50 and 75 after
                // the first three fetches, since i=3 gives 300/4=75 on the last one.
                publishProgress(i * 100 / irIds.size());
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isDownLoadSuccess) {
            super.onPostExecute(isDownLoadSuccess);

            // Skips all updates once the activity is closing.
            if (isFinishing()) {
                return;
            }
            
            if (isDownLoadSuccess) {
                for (RmTvCodeInfoResult codeInfoResult : codeInfoResults) {
                    List<BLRmButtonInfo> allBtn = new ArrayList<>();
                    initAllFunc(allBtn);

                    for (BLRmButtonInfo btnInfo : allBtn) {
                        BLRmButtonCodeInfo codeInfo = getBtnCodeInfo(btnInfo.getFunction(), codeInfoResult.getFunctionList());
                        if (codeInfo != null)
                            btnInfo.getCodeList().add(codeInfo);
                    }

                    // Keys are the string form of the ir id, matching how mPageIrIds and the
                    // paging handlers look the codes up.
                    mHotIrcodMap.put(codeInfoResult.getIrId() + "", codeInfoResult.getFunctionList());
                    mBtnList.add(allBtn);
                    mPageIrIds.add(codeInfoResult.getIrId() + "");
                }
                
                // DOWN_COMPELE and the new pages must be set before notifyDataSetChanged so the
                // adapter and the negative button see them together.
                mIrCodeDownloadStatus = DOWN_COMPELE;
                // getItemPosition returns POSITION_NONE, so every page is rebuilt with the new
                // count.
                mAdapter.notifyDataSetChanged();
            } else {
                mIrCodeDownloadStatus = DOWN_ERROR;
            }

            // The dialog is only showing if the user reached the last page during the download. In
            // that case the click is replayed to continue, or the retry dialog is shown.
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                if (isDownLoadSuccess) {
                    mBtnMatchNegative.performClick();
                } else {
                    showErrorDialog();
                }
            }

        }
    }

    /**
     * Offers a retry. The positive choice restarts the download of the missing ids and shows the
     * progress dialog at 0 so that onPostExecute continues the flow.
     */
    private void showErrorDialog() {
        BLAlert.showDilog(RmCustomPanelMatchActivity.this, null, getString(R.string.str_rm_code_download_fail_hint),
                getString(R.string.str_common_try_again), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        downLoadRestCode();
                        // The message is reset before showing, since the dialog may still show the
                        // previous run's last progress value.
                        mProgressDialog.setMessage(getString(R.string.str_common_loading_format, 0));
                        mProgressDialog.show();
                    }
                });
    }
}
