/*
 * Lists product models for the brand picked earlier and filters them by typed text. When a model
 * is chosen, it registers a matching new sub-device with the gateway device and then opens the
 * module-add screen. onCreate reads the brand, device and room extras, then finds the views,
 * attaches listeners and creates the adapter in that order. QueryProductTask fetches products by
 * the brand's category id and name and gives each one an uppercase pinyin key. It then fills
 * mOriginalModelList, while onSearch copies matching entries into mShowModelList, the list the
 * adapter shows. A click runs QuerySubDeviceTask: it downloads the UI script, queries product
 * info, looks for new sub-devices of that pid, adds the first one, and passes it to saveModule.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.AddModuleCommActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLSDKUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.RmPanelBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.DNAKitProductInfo;
import cn.com.broadlink.econtrol.plus.http.data.GetDNAKitProductListResult;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLGetwayAddSubDevPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModuleDevPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ProductAddPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.econtrol.plus.view.SearchEngine;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;
import cn.com.broadlink.sdk.result.BLBaseResult;
import cn.com.broadlink.sdk.result.controller.BLSubDevListResult;

import java.util.ArrayList;
import java.util.List;

public class RmPanelModelListActivity extends TitleActivity {

    private RmPanelBrandInfo        mRmPanelBrandInfo;
    private ProductAddPresenter     mProductAddPresenter;
    private BLDeviceInfo            mDeviceInfo;
    private BLGetwayAddSubDevPresenter mBLGetwayAddSubDevPresenter;
    private BLRoomInfo              mRoomInfo;
    private TextView                mPanelNameView;
    private EditText                mSearchEditTextView;
    private ListView                mModelListView;
    /**
     * Holds every product from the last successful query, and is replaced only on such a query.
     */
    private ArrayList<DNAKitProductInfo> mOriginalModelList = new ArrayList<DNAKitProductInfo>();
    /**
     * The adapter wraps this exact list, so it is only cleared and refilled in place, followed by
     * notifyDataSetChanged, and never reassigned.
     */
    private ArrayList<DNAKitProductInfo> mShowModelList     = new ArrayList<DNAKitProductInfo>();
    private ImageView               mClearButton;
    private ModelAdapter            mModelAdapter;
    private BLSDKUtils             mBLSDKUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_panel_model_layout);
        setTitle(R.string.str_select_model);
        setBackWhiteVisible();
        mRmPanelBrandInfo = (RmPanelBrandInfo) getIntent().getParcelableExtra("INTENT_OBJECT");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mRoomInfo =  (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mProductAddPresenter = ProductAddPresenter.getInstance(mApplication);
        mBLGetwayAddSubDevPresenter = new BLGetwayAddSubDevPresenter(this);
        mBLSDKUtils = BLSDKUtils.getInstance(this);

        // Views must exist before listeners attach to them. initView then creates mModelAdapter,
        // which onSearch and the click handler rely on.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mPanelNameView = (TextView) findViewById(R.id.brand_name_view);
        mSearchEditTextView = (EditText) findViewById(R.id.et_put_identify);
        mModelListView = (ListView) findViewById(R.id.model_listview);
        mClearButton = (ImageView) findViewById(R.id.iv_clear);
    }

    private void setListener() {

        mModelListView.setOnItemClickListener(new OnSingleItemClickListener(){

            @Override
            public void doOnClick(AdapterView<?> parent, View view, final int position, long id) {
                // Each click starts a new task with the item at that position in the currently
                // filtered list.
                new QuerySubDeviceTask().execute(mModelAdapter.getItem(position));
            }
        });
        mClearButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Null text fires onTextChanged with an empty string, which restores the full
                // list.
                mSearchEditTextView.setText(null);
            }

        });
        mSearchEditTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is lowercased here, and onSearch uppercases it again before matching.
                onSearch(s.toString().toLowerCase());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() != 0) {
                    mClearButton.setVisibility(View.VISIBLE);
                } else {
                    mClearButton.setVisibility(View.GONE);
                }
            }

        });
    }

    /**
     * Empty text restores the full list. Other text is uppercased and kept only where the pinyin
     * key or the raw model contains it. For example, typing "ab" searches "AB": a model "AB-100"
     * matches on the model, and a model "ab100" matches through its key "AB100". Because getModel
     * is not uppercased, the model test is case-sensitive.
     */
    public void onSearch(String text) {
        if (TextUtils.isEmpty(text)) {
            mShowModelList.clear();
            mShowModelList.addAll(mOriginalModelList);
        } else {
            text = text.toUpperCase();
            ArrayList<DNAKitProductInfo> tempList = new ArrayList<DNAKitProductInfo>();
            for (DNAKitProductInfo tempModel : mOriginalModelList) {
                // getModelPinyin is set for every product of a successful result before that
                // result fills mOriginalModelList, so each entry reaching this loop has a key.
                if (tempModel.getModelPinyin().contains(text) || tempModel.getModel().contains(text)) {
                    tempList.add(tempModel);
                }
            }
            mShowModelList.clear();
            mShowModelList.addAll(tempList);
        }
        mModelAdapter.notifyDataSetChanged();
    }

    private void initView() {
        mPanelNameView.setText(mRmPanelBrandInfo.getName());
        // The adapter starts on the empty show list, and QueryProductTask fills it later.
        mModelAdapter = new ModelAdapter(this, mShowModelList);
        mModelListView.setAdapter(mModelAdapter);
        new QueryProductTask().execute();
    }

    private class QueryProductTask extends  AsyncTask<Void,  Void, GetDNAKitProductListResult> {

        @Override
        protected GetDNAKitProductListResult doInBackground(Void... params) {
            // Runs on the AsyncTask background thread, querying by the brand's category id and
            // brand name.
            GetDNAKitProductListResult result = mProductAddPresenter.queryProductList(mRmPanelBrandInfo.getCategoryId(), mRmPanelBrandInfo.getName());
            if (result != null && result.getStatus() == 0 && result.getProductlist() != null) {

                SearchEngine sEngine = new SearchEngine();

                for (DNAKitProductInfo modelInfo : result.getProductlist()) {
                    SearchEngine.SearchIndex index = sEngine.pinyin(modelInfo.getModel());
                    String pinyin = index.getPinyin();
                    // Falls back to the uppercased model when the engine gives no pinyin, so every
                    // product of a successful result gets a non-null uppercase key.
                    modelInfo.setModelPinyin(pinyin != null ? pinyin.toUpperCase() : modelInfo.getModel().toUpperCase());
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(GetDNAKitProductListResult result) {
            super.onPostExecute(result);
            // Skips list updates once the activity is finishing.
            if (isFinishing()) {
                return;
            }

            // A failed or empty query leaves both lists as they were, which on first load means an
            // empty list.
            if (result != null && result.getStatus() == 0 && result.getProductlist() != null) {
                mOriginalModelList.clear();
                mOriginalModelList.addAll(result.getProductlist());
                mShowModelList.clear();
                mShowModelList.addAll(mOriginalModelList);
                mModelAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Passes resource id 0 to ArrayAdapter, but getView is overridden, so that resource is never
     * inflated.
     */
    private class ModelAdapter extends ArrayAdapter<DNAKitProductInfo> {

        public ModelAdapter(Context context, List<DNAKitProductInfo> objects) {
            super(context, 0, objects);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView( position, convertView, parent);
        }

        /**
         * Builds a new LinearLayout holding one TextView on every call and ignores convertView.
         * The text gets 16dp of vertical padding and 8dp of horizontal padding.
         */
        public View getItemView(int position, View convertView, ViewGroup parent) {

            LinearLayout ll = new LinearLayout(parent.getContext());

            TextView tv = new TextView(parent.getContext());
            tv.setTextColor(parent.getContext().getResources().getColor(R.color.lv_tv_color));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
            int dp_16 = BLCommonUtils.dip2px(parent.getContext(), 16.0f);
            tv.setPadding(dp_16 / 2, dp_16, dp_16 / 2, dp_16);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.addView(tv, layoutParams);
            ll.setBackgroundResource(R.drawable.white_selector);

            DNAKitProductInfo data = getItem(position);
            if(data != null){
                // Fetches the same TextView that was just added as the only child.
                tv = (TextView) ((LinearLayout)ll).getChildAt(0);
                tv.setText(data.getModel());
            }
            return ll;
        }

    }


    /**
     * Result codes are 0 on success, null when adding to the gateway fails, ERR_DOWN_RES_FAIL when
     * the script download or the product info query fails, and ERR_DEVICE_NOT_FOUND when no new
     * sub-device is listed. The device and productInfoResult fields are written in doInBackground
     * and read in onPostExecute.
     */
    private class QuerySubDeviceTask extends AsyncTask<DNAKitProductInfo, Void, Integer> {
        ProductInfoResult productInfoResult;
        BLProgressDialog progressDialog;
        BLDNADevice device;
        private final int ERR_DEVICE_NOT_FOUND = -200001;
        private final int ERR_DOWN_RES_FAIL = -200002;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RmPanelModelListActivity.this);
            progressDialog.setMessage(R.string.str_common_saving);
            progressDialog.show();

        }

        @Override
        protected Integer doInBackground(DNAKitProductInfo... params) {

            DNAKitProductInfo product = params[0];
            // The download and the info query both run every time, and their outcomes are combined
            // in the check below.
            boolean downLoadResult = mBLSDKUtils.downLoadDevUiScriptSync(product.getPid());
            productInfoResult = mProductAddPresenter.queryProducInfo(product.getPid());

            if (productInfoResult != null && productInfoResult.isSuccess() && downLoadResult) {
                // Asks the gateway identified by mDeviceInfo's did for new sub-devices of the
                // chosen pid.
                BLSubDevListResult result = mBLGetwayAddSubDevPresenter.queryNewSubDevList(mDeviceInfo.getDid(), product.getPid());

                if (result != null && result.succeed() && result.getData() != null && !result.getData().getList().isEmpty()) {
                    List<BLDNADevice> subList = result.getData().getList();

                    // Only the first listed sub-device is added to the gateway.
                    device = subList.get(0);

                    BLBaseResult addDeviceResult = mBLGetwayAddSubDevPresenter.addSubDevToGetway(mDeviceInfo.getDid(), device);
                    if (addDeviceResult != null && addDeviceResult.succeed()) {
                        BLLog.i(getPackageName(), device.getDid() + "add device success !");
                    } else {
                        // device is already set at this point, so onPostExecute relies on the null
                        // result to show the network error instead of continuing.
                        return null;
                    }
                } else {
                    return ERR_DEVICE_NOT_FOUND;
                }
            } else {
                return ERR_DOWN_RES_FAIL;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Continues only when the task returned 0 with a device, because each error path
            // returns either null or a code before success is reached.
            if (result != null && device != null) {
                saveModule(progressDialog, device, productInfoResult.getProductinfo());
            } else {
                // For example, a failed add returns null, which shows err_network, while -200002
                // shows downing_res_fail.
                if (result == null) {
                    BLCommonUtils.toastShow(RmPanelModelListActivity.this, R.string.err_network);
                } else if (result == ERR_DOWN_RES_FAIL) {
                    BLCommonUtils.toastShow(RmPanelModelListActivity.this, R.string.downing_res_fail);
                } else if (result == ERR_DEVICE_NOT_FOUND) {
                    BLCommonUtils.toastShow(RmPanelModelListActivity.this, R.string.data_error);
                }
            }

        }


    }
    /**
     * Starts AddModuleCommActivity with the room, the product details from the info query, and the
     * sub-device that was just added. This activity is not finished, so it stays on the back
     * stack.
     */
    private void saveModule( final BLProgressDialog progressDialog, final BLDNADevice device, final ProductInfoResult.ProductDninfo productInfo) {
        Intent intent = new Intent();
        intent.setClass(RmPanelModelListActivity.this, AddModuleCommActivity.class);
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        intent.putExtra("INTENT_MODEL", productInfo);
        intent.putExtra("INTENT_DEVICE", device);
        startActivity(intent);
    }
    /**
     * Uses the sub-device id when one is set, and otherwise the module's did, to look up the
     * device in the cache. A cache miss returns to HomePageActivity with the room and closes this
     * screen, while a hit is handed to BLModuleDevPresenter.clickDevice.
     */
    private void toModuleMainActivity(BLModuleInfo moduleInfo, BLRoomInfo roomInfo) {
        String did;
        if(TextUtils.isEmpty(moduleInfo.getSubDevId())){
            did = moduleInfo.getDid();
        } else {
            did = moduleInfo.getSubDevId();
        }

        BLDeviceInfo deviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(did);
        if(deviceInfo == null){
            Intent intent = new Intent();
            intent.putExtra("INTENT_ROOM", roomInfo);
            intent.setClass(RmPanelModelListActivity.this, HomePageActivity.class);
            startActivity(intent);
            finish();
            // Called after finish so this screen exits with the fade-out animation.
            overridePendingTransition(0, R.anim.act_fade_out_anim);
        } else {

            BLModuleDevPresenter presenter = new BLModuleDevPresenter(RmPanelModelListActivity.this, getHelper());
            presenter.clickDevice(deviceInfo);
        }

    }

    /**
     * Finishes every activity in mApplication.mActivityList except HomePageActivity and
     * RmModuleListActivity instances.
     */
    private void cleanActivityList() {
        for (Activity activity : mApplication.mActivityList) {
            if (!(activity instanceof HomePageActivity) && !(activity instanceof RmModuleListActivity)) {
                activity.finish();
            }
        }
    }
}
