/*
 * Lists the infrared remote brands for the module type chosen in the host brand-list activity and
 * sends a picked brand on to the next setup screen. All shared state comes from the host activity:
 * module type, brand data status, brand data, and the device, room, name and icon passed along in
 * every intent. The next step depends on the module type. An air conditioner first downloads up to
 * three cloud codes in DownLoadCloudAcListTask. A new TV, a custom module, or a set-top box
 * outside country "1" first fetches an infrared code tree with up to three function lists in
 * GetIrTreeTask. A brand picked through the search screen comes back through onActivityResult and
 * follows the same branching as a list tap.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMAcTvBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMNewCloudAcMatchActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMNewStbMatchActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMNewTvMatchActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RMStbBrandListActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmBrandModelChooseActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RmCustomPanelMatchActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmBrandAcListResult;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.AcBrandGroupListView;
import cn.com.broadlink.econtrol.plus.view.AcBrandListView;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the group list's item listener, but only when the host reports
 * BRAND_HAS_DATA.
 */
public class RMOfficeBrandFragment extends BaseFragment implements
        AcBrandGroupListView.OnItemClickListener {

    /**
     * Set in initData by casting getActivity(), so the fragment can only be hosted by
     * RMAcTvBrandListActivity.
     */
    private RMAcTvBrandListActivity mActivity;
    private AcBrandListView listView;
    private EditText editText;
    private ImageView mClearButton;

    private LinearLayout mNoBrandLayout;
    private Button mNoBrandBtn;
    private LinearLayout mDataLayout;
    private LinearLayout mDataSucLayout;
    private RelativeLayout mNoDataLayout;
    private RelativeLayout mDataErrorLayout;
    private Button mBtnFialTry;
    /**
     * Read once from the host in initData; every later branch uses this copy.
     */
    private int mModuleType;
    /**
     * Holds the dialog of the most recently started GetIrTreeTask, set in that task's
     * onPreExecute, so onDestroy can close it.
     */
    private BLProgressDialog mIrTreeProgressDialog;

    /**
     * Request code for the model-choose screen; onActivityResult acts only on results carrying it.
     */
    public final static int REQUEST_CODE = 1;

    @Override
    public View setContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.office_brand_fragment,
                container, false);
        // findView must come first and initData before initView and setListener, because those two
        // read the views and mActivity.
        findView(rootView);
        initData();
        initView();
        setListener();
        return rootView;
    }

    /**
     * Copies the module type from the host so the background tasks and createEmptyModule need not
     * ask the activity again.
     */
    private void initData() {
        mActivity = (RMAcTvBrandListActivity) getActivity();
        mModuleType = mActivity.getModuleType();
    }

    private void findView(View rootView) {

        listView = (AcBrandListView) rootView.findViewById(R.id.ac_brand_listview);

        editText = (EditText) rootView.findViewById(R.id.et_put_identify);
        mClearButton = (ImageView) rootView.findViewById(R.id.iv_clear);
        mNoBrandLayout = (LinearLayout) rootView.findViewById(R.id.no_brand_layout);
        mNoBrandBtn = (Button) rootView.findViewById(R.id.btn_no_brand);
        mDataLayout = (LinearLayout) rootView.findViewById(R.id.data_layout);
        mDataSucLayout = (LinearLayout) rootView.findViewById(R.id.data_sucss);
        mNoDataLayout = (RelativeLayout) rootView.findViewById(R.id.no_data_layout);
        mDataErrorLayout = (RelativeLayout) rootView.findViewById(R.id.restart_req_View);
        mBtnFialTry = (Button) rootView.findViewById(R.id.fail_retry);
    }

    private void setListener() {
        // The list click, the search field and the clear button are wired only when there is brand
        // data; in the other states they get no listeners.
        if (mActivity.mOfficeBrandDataStatus == RMAcTvBrandListActivity.BRAND_HAS_DATA) {
            listView.setOnItemClickListener(this);
            // Not focusable, so a tap launches the model-choose screen instead of opening the
            // keyboard.
            editText.setFocusable(false);
            editText.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    Intent intent = new Intent(mActivity,
                            RmBrandModelChooseActivity.class);
                    intent.putExtra("INTENT_TYPE", mActivity.getModuleType());
                    intent.putExtra("INTENT_DEVICE", mActivity.getDeviceInfo());
                    intent.putExtra("INTENT_NAME", mActivity.getModuleName());
                    intent.putExtra("INTENT_ICON", mActivity.getIconPath());
                    intent.putExtra("INTENT_ROOM", mActivity.getRoomInfo());
                    intent.putExtra("INTENT_IRSOURCE", "BroadLink");
                    // Started from the fragment so the chosen brand arrives in this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_CODE);
                }
            });

            mClearButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    editText.setText(null);
                }
            });
        }

        // Always wired, although initView shows its layout only for devices in the RM category.
        mNoBrandBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                createEmptyModule();
            }
        });

        mBtnFialTry.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Asks the host to query cloud brand data again; this fragment does not redraw
                // itself here.
                mActivity.queryCloudBrandData(true);
            }
        });
    }

    public void initView() {
        // The no-brand layout shows only when a profile exists for the device pid and its services
        // are in the RM category; a pid with no profile hides it.
        BLDevProfileInfo proInfo = BLProfileTools.queryProfileInfoByPid(mActivity.getDeviceInfo().getPid());
        if (proInfo != null && BLDevSrvConstans.isRMCategory(proInfo.getSrvs())) {
            mNoBrandLayout.setVisibility(View.VISIBLE);
        } else {
            mNoBrandLayout.setVisibility(View.GONE);
        }

        // Each of the three known statuses picks one layout; any other status leaves the layouts
        // as inflated.
        if (mActivity.mOfficeBrandDataStatus == RMAcTvBrandListActivity.BRAND_HAS_DATA) {
            mDataSucLayout.setVisibility(View.VISIBLE);
            mDataErrorLayout.setVisibility(View.GONE);

            mDataLayout.setVisibility(View.VISIBLE);
            mNoDataLayout.setVisibility(View.GONE);
            listView.init(mActivity, mActivity.getBrandData());

            // The scroll bar is hidden for a single group or at most 30 brands. For example, 2
            // groups with 30 brands hide it, and 2 groups with 31 brands show it.
            int scrollBarVisibility = mActivity.getBrandData().size() == 1 ||
                    mActivity.getTotalSize() <= 30 ? View.GONE : View.VISIBLE;
            listView.setScrollBarVisibility(scrollBarVisibility);
        } else if (mActivity.mOfficeBrandDataStatus == RMAcTvBrandListActivity.BRAND_NO_DATA) {
            mDataSucLayout.setVisibility(View.VISIBLE);
            mDataErrorLayout.setVisibility(View.GONE);

            mDataLayout.setVisibility(View.GONE);
            mNoDataLayout.setVisibility(View.VISIBLE);
        } else if (mActivity.mOfficeBrandDataStatus == RMAcTvBrandListActivity.BRAND_DATA_EXCEPTION) {
            mDataSucLayout.setVisibility(View.GONE);
            mDataErrorLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens AddRmSubModuleActivity with no brand. An air conditioner becomes a custom air
     * conditioner. A custom module type becomes a custom panel, prefilled with default function
     * names from assets. Any other type passes through unchanged.
     */
    private void createEmptyModule() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_DEVICE", mActivity.getDeviceInfo());
        intent.putExtra("INTENT_NAME", mActivity.getModuleName());
        intent.putExtra("INTENT_ICON", mActivity.getIconPath());

        if (mModuleType == BLModuleType.RM_AC) {
            intent.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTOM_AC);
        } else if (BLModuleType.isCustomModuleType(mModuleType)) {
            // The same pid drives the default-function lookup and is stored as JSON in
            // INTENT_EXTEND.
            String pid = BLCommonUtils.rmModuleType2Pid(mModuleType);
            List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> defaultCodes = getFunctionList(pid);
            // Null means the asset was empty or had no product with this pid; an empty list is
            // sent instead, so the panel starts with no functions.
            if (defaultCodes == null) {
                defaultCodes = new ArrayList<>();
            }
            RmTvCodeInfoResult tvCodeInfos = new RmTvCodeInfoResult();
            List<RmTvCodeInfo> list = new ArrayList<>();
            // Only the function key and name are copied; no code data is attached to these
            // entries.
            for (CustomDefaultConfigInfo.ProductsBean.FunctionListBean f : defaultCodes) {
                RmTvCodeInfo rmTvCodeInfo = new RmTvCodeInfo();
                rmTvCodeInfo.setFunction(f.getFunction());
                rmTvCodeInfo.setName(f.getName());
                list.add(rmTvCodeInfo);
            }
            tvCodeInfos.setFunctionList(list);

            ModuleRelationInfo info = new ModuleRelationInfo();
            info.setPid(pid);
            intent.putExtra("INTENT_EXTEND", JSON.toJSONString(info));
            intent.putExtra("INTENT_OBJECT", tvCodeInfos);
            intent.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTONM_PANEL_TYPE);

        } else {
            intent.putExtra("INTENT_TYPE", mModuleType);
        }
        intent.setClass(mActivity, AddRmSubModuleActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(View v, int groupPosition, int childPosition) {
        // A negative child position marks a click on a group header, which is ignored.
        if (childPosition >= 0) {
            BLRmBrandInfo unit = listView.getCountry(groupPosition,
                    childPosition);
            toActivity(unit);
        }
    }

    /**
     * Routes a chosen brand by module type: air conditioner to the cloud code download, TV and
     * custom types to the code-tree task, and a set-top box to the tree task or straight to the
     * brand list by country. The intent built below is started only when no branch returned.
     */
    private void toActivity(BLRmBrandInfo unit) {
        if (mModuleType == BLModuleType.RM_AC) {
            new DownLoadCloudAcListTask(unit).execute();
        } else {
            Intent intent = new Intent();
            intent.putExtra("INTENT_CAT", unit);
            intent.putExtra("INTENT_NAME", mActivity.getModuleName());
            intent.putExtra("INTENT_ROOM", mActivity.getRoomInfo());
            intent.putExtra("INTENT_DEVICE", mActivity.getDeviceInfo());
            intent.putExtra("INTENT_IMAGE_PATH", mActivity.getIconPath());

            if (mModuleType == BLModuleType.RM_NEW_STB) {
                // Only a family location country of exactly "1" skips the tree fetch for set-top
                // boxes.
                if (!"1".equals(HomePageActivity.mBlFamilyInfo.getLocationObject().getCountry())) {
                    // Runs on the application's shared executor rather than AsyncTask's default
                    // serial one.
                    new GetIrTreeTask(this, unit).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                    return;
                }
                intent.setClass(mActivity, RMStbBrandListActivity.class);
            } else if (mModuleType == BLModuleType.RM_NEW_TV) {
                new GetIrTreeTask(this, unit).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                return;
            } else if(BLModuleType.isCustomModuleType(mModuleType)){
                new GetIrTreeTask(this, unit).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                return;
            }

            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An IR tree lookup still running finds no fragment when it ends, so its progress dialog
        // is closed here.
        if (mIrTreeProgressDialog != null && mIrTreeProgressDialog.isShowing()) {
            mIrTreeProgressDialog.dismiss();
        }
    }

    /**
     * A result counts only when it is RESULT_OK for REQUEST_CODE; a missing brand in INTENT_DATA
     * is ignored, and a present one is handled exactly like a list tap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            BLRmBrandInfo unit = (BLRmBrandInfo) data.getSerializableExtra("INTENT_DATA");
            if (unit != null) {
                toActivity(unit);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads and parses default_config.json from assets on each call, then returns the function
     * list of the first product whose pid equals the given one. Returns null when the file is
     * empty or no product matches.
     */
    private List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> getFunctionList(String pid){
        List<CustomDefaultConfigInfo.ProductsBean.FunctionListBean> products = null;
        String customDefaultCodesStr = BLFileUtils.readAssetsFile(mActivity, "default_config.json");

        if (!TextUtils.isEmpty(customDefaultCodesStr)) {
            CustomDefaultConfigInfo customConfig = com.alibaba.fastjson.JSONObject.parseObject(customDefaultCodesStr, CustomDefaultConfigInfo.class);

            for(CustomDefaultConfigInfo.ProductsBean p : customConfig.getProducts()){
                if(p.getPid().equals(pid)){
                    products = p.getFunctionList();
                    break;
                }
            }
        }

        return products;
    }

    /**
     * Static and holds the fragment only weakly, so a slow download does not keep a destroyed
     * fragment alive. Returns the code tree with function lists attached, or null on any failure.
     */
    private static class GetIrTreeTask extends AsyncTask<Void, Void, RmIrTreeResult> {
        private BLProgressDialog mProgressDialog;
        private final WeakReference<RMOfficeBrandFragment> mReference;
        /**
         * Kept for the retry dialog and sent as INTENT_CAT on success.
         */
        private BLRmBrandInfo mBrandInfo;

        private GetIrTreeTask(RMOfficeBrandFragment fragment, BLRmBrandInfo unit) {
            mReference = new WeakReference<>(fragment);
            mBrandInfo = unit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mReference.get().mActivity,
                    R.string.str_common_loading);
            mProgressDialog.show();
            mReference.get().mIrTreeProgressDialog = mProgressDialog;
        }

        @Override
        protected RmIrTreeResult doInBackground(Void... params) {
            BLIRServicePresenter presenter = new BLIRServicePresenter(mReference.get().mActivity);
            RmIrTreeResult irTreeResult = presenter.getIrCodeTree(mBrandInfo.getType(), mBrandInfo
                    .getBrandid());
            // No result, a non-zero error, or no hot code ids all end as null, which shows the
            // retry dialog.
            if (irTreeResult == null || irTreeResult.getError() != 0
                    || irTreeResult.getRespbody().getHotircode().getIrcodeid() == null
                    || irTreeResult.getRespbody().getHotircode().getIrcodeid().size() <= 0) {
                return null;
            }
            //get up to 3 default codes
            Map tempCode = new HashMap<>();
            // Fetches hot codes in order and stops once three are stored; one failed fetch aborts
            // the whole task. For example, 5 hot ids yield fetches for the first 3 only.
            for (String irId : irTreeResult.getRespbody().getHotircode().getIrcodeid()) {
                RmTvCodeInfoResult tvCodeInfos = presenter.getIrCode(irId);
                if (tvCodeInfos == null) {
                    return null;
                }
                // Each function list is copied into a new ArrayList before it is stored in the
                // map.
                tempCode.put(irId, new ArrayList<>(tvCodeInfos.getFunctionList()));
                if (tempCode.size() == 3) {
                    break;
                }
            }
            irTreeResult.getRespbody().getHotircode().setCode(tempCode);
            // No-byte codes only top up the total to three. For example, 2 hot codes leave room
            // for 1 no-byte fetch, after which the loop stops at 2 + 1 = 3.
            if (irTreeResult.getRespbody().getNobyteircode() != null
                    && irTreeResult.getRespbody().getNobyteircode().getIrcodeid() != null
                    && !irTreeResult.getRespbody().getNobyteircode().getIrcodeid().isEmpty()
                    && tempCode.size() < 3) {
                Map noByteCode = new HashMap<>();
                for (String irId : irTreeResult.getRespbody().getNobyteircode().getIrcodeid()) {
                    RmTvCodeInfoResult tvCodeInfos = presenter.getIrCode(irId);
                    if (tvCodeInfos == null) {
                        return null;
                    }
                    noByteCode.put(irId, new ArrayList<>(tvCodeInfos.getFunctionList()));
                    if (tempCode.size() + noByteCode.size() == 3) {
                        break;
                    }
                }
                // With a non-empty match tree, the no-byte codes stay on their own node. Otherwise
                // they are merged into the hot node: all no-byte ids are appended, even unfetched
                // ones. For example, 2 hot ids and 4 no-byte ids give a list of 6 ids beside a map
                // of 3 codes.
                if (irTreeResult.getRespbody().getMatchtree().getCodeList() != null
                        && irTreeResult.getRespbody().getMatchtree().getCodeList().size() != 0) {
                    irTreeResult.getRespbody().getNobyteircode().setCode(noByteCode);
                } else {
                    irTreeResult.getRespbody().getHotircode().getIrcodeid().addAll(irTreeResult
                            .getRespbody().getNobyteircode().getIrcodeid());
                    irTreeResult.getRespbody().getHotircode().getCode().putAll(noByteCode);
                }
            }
            return irTreeResult;
        }

        @Override
        protected void onPostExecute(RmIrTreeResult irTreeResult) {
            super.onPostExecute(irTreeResult);
            RMOfficeBrandFragment fragment = mReference.get();

            // The fragment may be gone by now. In that case neither the dialog nor any navigation
            // is touched: the fragment's onDestroy has closed the dialog.
            if (fragment == null) {
                return;
            }

            // The dialog is dismissed here only while the fragment still exists.
            mProgressDialog.dismiss();
            // A failure offers a retry, which starts a new task for the same brand on the shared
            // executor.
            if (irTreeResult == null || irTreeResult.getError() != 0) {

                BLAlert.showDilog(fragment.mActivity,
                        null,
                        fragment.getString(R.string.str_rm_code_download_fail_hint),
                        fragment.getString(R.string.str_common_try_again),
                        fragment.getString(R.string.str_common_cancel),
                        new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                // The fragment is looked up again when the button is clicked, not
                                // when the dialog was built.
                                new GetIrTreeTask(mReference.get(), mBrandInfo)
                                        .executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                            }
                        });
                return;
            }

            // Carries the same extras as toActivity, plus the enriched tree as INTENT_DATA.
            Intent intent = new Intent();
            intent.putExtra("INTENT_CAT", mBrandInfo);
            intent.putExtra("INTENT_NAME", fragment.mActivity.getModuleName());
            intent.putExtra("INTENT_ROOM", fragment.mActivity.getRoomInfo());
            intent.putExtra("INTENT_DEVICE", fragment.mActivity.getDeviceInfo());
            intent.putExtra("INTENT_IMAGE_PATH", fragment.mActivity.getIconPath());
            intent.putExtra("INTENT_DATA", irTreeResult);
            // The match screen depends on the module type; custom types also get the pid as
            // INTENT_ID.
            if (fragment.mModuleType == BLModuleType.RM_NEW_STB) {
                intent.setClass(fragment.mActivity, RMNewStbMatchActivity.class);
            } else if (fragment.mModuleType == BLModuleType.RM_NEW_TV) {
                intent.setClass(fragment.mActivity, RMNewTvMatchActivity.class);
            } else if (BLModuleType.isCustomModuleType(fragment.mModuleType)) {
                intent.putExtra("INTENT_ID", BLCommonUtils.rmModuleType2Pid(fragment.mModuleType));
                intent.setClass(fragment.mActivity, RmCustomPanelMatchActivity.class);
            }
            fragment.startActivity(intent);
        }
    }

    /**
     * An inner class, so it reads the fragment's mActivity and getString directly. Its result
     * lists parallel code URLs and ids for at most three hot codes.
     */
    private class DownLoadCloudAcListTask extends AsyncTask<Void, Integer, RmBrandAcListResult> {
        BLRmBrandInfo mBrandInfo;
        BLProgressDialog progressDialog;
        /**
         * Set in doInBackground and read in onPostExecute on the UI thread, where it becomes
         * INTENT_DATA.
         */
        RmIrTreeResult mResult;

        DownLoadCloudAcListTask(BLRmBrandInfo unit) {
            mBrandInfo = unit;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(mActivity);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Shows the published percentage through a format string.
            progressDialog.setMessage(getString(R.string.str_common_loading_format, values[0]));
        }

        @Override
        protected RmBrandAcListResult doInBackground(Void... params) {
            // Shows 0 before any network work starts.
            publishProgress(0);
            BLIRServicePresenter presenter = new BLIRServicePresenter(mActivity);
            mResult = presenter.getIrCodeTree(mBrandInfo.getType(), mBrandInfo
                    .getBrandid());
            if (mResult == null) {
                return null;
            }
            RmBrandAcListResult result = new RmBrandAcListResult();
            // A tree error is copied into the result rather than returned as null, so
            // onPostExecute ends silently instead of showing the retry dialog.
            result.setError(mResult.getError());
            result.setMsg(mResult.getMsg());
            if (result.getError() == 0) {
                BLCloudAcPrensenter prensenter = BLCloudAcPrensenter.init(mActivity, null);
                if (mResult.getRespbody().getHotircode().getIrcodeid() == null) {
                    return null;
                }
                // count is the number of hot ids, capped at 3.
                int count = mResult.getRespbody().getHotircode().getIrcodeid().size() <= 3 ?
                        mResult.getRespbody().getHotircode().getIrcodeid().size() : 3;

                for (int i = 0; i < count; i++) {
                    // Each id is parsed as an int; an id that is not numeric throws
                    // NumberFormatException.
                    int irid = Integer.parseInt(mResult.getRespbody().getHotircode().getIrcodeid()
                            .get(i));
                    // The URL is the base API URL, then the id, then a fixedid of id × id + 7. For
                    // example, id 12 gives fixedid 151.
                    String url = BLApiUrls.IrdaAPI.CLOUD_GET_AC_IR_BY_IRID() + irid + "&fixedid=" +
                            ((irid) * (irid) + 7);
                    prensenter.setmCodeUrl(url);
                    // Each code is downloaded synchronously; any failed download returns null,
                    // which shows the retry dialog.
                    boolean downStatus = prensenter.downLoadIrCodeSyn();
                    if (!downStatus) {
                        return null;
                    }
                    // The URL and the id string are appended together, so index i in both lists
                    // refers to the same code.
                    result.getUrl().add(url);
                    result.getIrids().add(mResult.getRespbody().getHotircode().getIrcodeid().get(i));

                    // Published after each download as i * 100 / count; with count 3 the values
                    // are 0, 33 and 66.
                    publishProgress(i * 100 / count);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(RmBrandAcListResult result) {
            super.onPostExecute(result);
            // While the host is finishing, nothing further is done, and the progress dialog is
            // left as it is.
            if (mActivity.isFinishing()) {
                return;
            }
            progressDialog.dismiss();

            if (result == null) {
                BLAlert.showDilog(mActivity,
                        null,
                        getString(R.string.str_rm_code_download_fail_hint),
                        getString(R.string.str_common_try_again),
                        getString(R.string.str_common_cancel),
                        new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                new DownLoadCloudAcListTask(mBrandInfo).
                                        executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                            }
                        });
                return;
            }

            // A tree error, or a result with no URLs, closes the dialog and returns without an
            // alert or navigation.
            if (!(result.getError() == 0) || (result.getUrl() == null) || (result.getUrl().isEmpty
                    ())) {
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("INTENT_CAT", mBrandInfo);
            // INTENT_ARRAY and INTENT_ARRAY_REF are the parallel URL and id lists built in
            // doInBackground.
            intent.putStringArrayListExtra("INTENT_ARRAY", result.getUrl());
            intent.putStringArrayListExtra("INTENT_ARRAY_REF", result.getIrids());
            intent.putExtra("INTENT_DATA", mResult);
            intent.putExtra("INTENT_NAME", mActivity.getModuleName());
            intent.putExtra("INTENT_ROOM", mActivity.getRoomInfo());
            intent.putExtra("INTENT_DEVICE", mActivity.getDeviceInfo());
            intent.putExtra("INTENT_IMAGE_PATH", mActivity.getIconPath());
            intent.setClass(mActivity, RMNewCloudAcMatchActivity.class);
            startActivity(intent);
        }
    }
}
