/*
 * Lists the remote-control models of one brand, lets the user filter them, and on a tap downloads
 * that model's IR code sets and creates a module from the first one. onCreate reads the Intent
 * extras, then runs findView, setListener and initView in that order. initView binds the adapter
 * to mShowModelList before QueryProductTask fills it. mOriginalModelList holds the full server
 * list and mShowModelList is the filtered view that onSearch rebuilds from it. A tap starts
 * QueryBrandCordListTask, which fetches, decrypts and parses code files and passes the first
 * result to saveModule, which opens the home page when creation succeeds.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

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
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.HanziToPinyin;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLConstants;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmBrandListCommonResp;
import cn.com.broadlink.econtrol.plus.http.data.RmModelInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmModelInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.RmStbOrTvModuleCreatePresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 型号选择列表
 */
public class RmModeListActivity extends TitleActivity{
    /**
     * 搜索输入框
     */
    private EditText mSearchEditTextView;
    
    /**
     * 显示当前品牌名
     */
    private TextView mPanelNameView;
    
    /**
     * 清除按钮
     */
    private ImageView mClearButton;
    
    /**
     * 型号列表
     */
    private ListView mModelListView;
    
    /**
     * 原始型号列表
     */
    private ArrayList<RmModelInfo> mOriginalModelList = new ArrayList<RmModelInfo>();
    
    /**
     * 显示的型号列表
     */
    private ArrayList<RmModelInfo> mShowModelList = new ArrayList<RmModelInfo>();
    
    
    /**
     * 型号列表适配器
     */
    private ModelAdapter mModelAdapter;
    
    /**
     * Brand from the "INTENT_CAT" extra. Its name fills the header, and its type and brand id form
     * the model-list request body. It must be present, since initView reads it without a null
     * check.
     */
    private BLRmBrandInfo mBLRmBrandInfo;
    
    /**
     * rm设备
     */
    private BLDeviceInfo mDeviceInfo ;
    
    /**
     * 房间信息
     */
    private BLRoomInfo mRoomInfo;

    /**
     * Icon path and name from the Intent extras; saveModule uses them as the icon and name of the
     * created module.
     */
    private String mIconPath;
    private String mModuleName;
    /**
     * Read from "INTENT_TYPE", defaulting to 0 when the extra is absent.
     */
    private int mType;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_model_list_layout);
        setTitle(R.string.str_select_model);
        setBackWhiteVisible();

        // A missing int extra yields the given default of 0; missing Serializable or String extras
        // yield null.
        mType = getIntent().getIntExtra("INTENT_TYPE", 0);
        
        mBLRmBrandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");        
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");

        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        mModuleName = getIntent().getStringExtra("INTENT_NAME");
        
        // findView must run first because both setListener and initView use the views it assigns;
        // initView also creates the adapter that the item-click and search handlers rely on.
        findView();
        setListener();
        initView();
    }
    
    private void findView(){
    	mPanelNameView = (TextView)findViewById(R.id.brand_name_view);
        mSearchEditTextView = (EditText) findViewById(R.id.et_put_identify);
        mModelListView = (ListView) findViewById(R.id.model_listview);
        mClearButton = (ImageView) findViewById(R.id.iv_clear);
    }
    
    private void setListener(){
        mModelListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter, so position indexes the filtered
                // mShowModelList, not mOriginalModelList.
                RmModelInfo tmpBrand = (RmModelInfo)mModelAdapter.getItem(position);
                
                // Each tap starts a separate task with its own progress dialog.
                new QueryBrandCordListTask().execute(tmpBrand);
                
            }
        });
        
        mClearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Clearing the text fires the TextWatcher, which calls onSearch with an empty
                // string to restore the full list and then hides this button.
                mSearchEditTextView.setText(null);
            }
        });

        mSearchEditTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Lower-cased here, but onSearch upper-cases the text again before matching, so
                // typing "ab" is matched as "AB".
                onSearch(s.toString().toLowerCase());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the field holds text.
                if (s.length() != 0) {
                    mClearButton.setVisibility(View.VISIBLE);
                } else {
                    mClearButton.setVisibility(View.GONE);
                }

            }
        });
    
    }
    
    /**
     * An empty query restores the whole original list. Otherwise a model is kept when its pinyin
     * or its version contains the upper-cased query. Pinyin is stored in upper case, but version
     * is compared as received. For example, the query "x5" becomes "X5" and matches a version
     * "TV-X5". Results replace the contents of mShowModelList in place, which is the list the
     * adapter holds. Before QueryProductTask completes the original list is empty, so any search
     * shows nothing.
     */
    public void onSearch(String queryText) {

        if (TextUtils.isEmpty(queryText)) {
            mShowModelList.clear();
            mShowModelList.addAll(mOriginalModelList);
        } else {
            queryText = queryText.toUpperCase();
            // Matches are gathered in a separate list first so mShowModelList is only cleared once
            // the new contents are ready.
            ArrayList<RmModelInfo> tmpBrandList = new ArrayList<RmModelInfo>();
            for (RmModelInfo model : mOriginalModelList) {
                if (model.getPinyin().contains(queryText) || model.getVersion().contains(queryText)) {
                    tmpBrandList.add(model);
                }
            }
            mShowModelList.clear();
            mShowModelList.addAll(tmpBrandList);
        }
        mModelAdapter.notifyDataSetChanged();
    }

    private void initView(){
    	mPanelNameView.setText(mBLRmBrandInfo.getName());
        // The adapter wraps mShowModelList itself, so clear/addAll on that list followed by
        // notifyDataSetChanged is how every later update reaches the screen.
        mModelAdapter = new ModelAdapter(this, mShowModelList);
        mModelListView.setAdapter(mModelAdapter);

        new QueryProductTask().execute();
    }

    /**
     * The resource id 0 passed to ArrayAdapter is never inflated because getView is overridden to
     * build rows in code.
     */
    private class ModelAdapter extends ArrayAdapter<RmModelInfo> {

        public ModelAdapter(Context context, List<RmModelInfo> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }

        /**
         * Builds a new LinearLayout holding one TextView on every call, without reusing
         * convertView, and shows the model's version. Padding is 16dp converted by dip2px: half on
         * the left and right, full on the top and bottom. If dip2px returned 48, padding would be
         * 24, 48, 24, 48.
         */
        public View getItemView(int position, View convertView, ViewGroup parent) {
            LinearLayout viewLayout = new LinearLayout(parent.getContext());
            TextView contentView = new TextView(parent.getContext());

            viewLayout.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            contentView.setTextColor(parent.getContext().getResources().getColor(R.color.lv_tv_color));
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            int padding = BLCommonUtils.dip2px(parent.getContext(), 16);
            contentView.setPadding(padding / 2, padding, padding / 2, padding);
            viewLayout.setBackgroundResource(R.drawable.white_selector);

            RmModelInfo tmpBrand = this.getItem(position);
            if (tmpBrand != null) {
                ((TextView) viewLayout.getChildAt(0)).setText(tmpBrand.getVersion());
            }

            return viewLayout;
        }
    }
    
    /**
     * Posts the brand's devtypeid and brandid to the model-list API and, still off the UI thread,
     * attaches an upper-case pinyin key to each returned model.
     */
    private class QueryProductTask extends AsyncTask<Void, Void, RmModelInfoResult> {

        @Override
        protected RmModelInfoResult doInBackground(Void... params) {

            BLHttpPostAccessor accessor = new BLHttpPostAccessor(RmModeListActivity.this);

            // The header carries the session, user id, language, license id and a timestamp in
            // seconds (milliseconds / 1000).
            UserHeadParam headParam = new UserHeadParam();
            headParam.setLoginsession(AppContents.getUserInfo().getSession());
            headParam.setUserid(AppContents.getUserInfo().getUserId());
            headParam.setLanguage(BLCommonUtils.getLanguage());
            headParam.setLicenseid(BLLet.getLicenseId());
            headParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
            // The signature covers the URL with everything from the first '?' removed, so
            // "path?a=1" is signed as "path".
            headParam.setSign(BLApiUrls.IrdaAPI.CLOUD_GET_MODLE_LIST().replaceAll("\\?.+", ""), null);
            
            JSONObject jsonObject  = new JSONObject();
            // A JSONException from put is only logged, so the body is sent without the keys that
            // failed.
            try {
                jsonObject.put("devtypeid", mBLRmBrandInfo.getType());
                jsonObject.put("brandid", mBLRmBrandInfo.getBrandid());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            String  bodyJsonStr = jsonObject.toString();

            RmModelInfoResult result = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_GET_MODLE_LIST(), headParam, bodyJsonStr,
                    RmModelInfoResult.class);
            if (result != null && result.isSuccess() && result.getRespbody() != null && result.getRespbody().getVersion() != null) {
                for (RmModelInfo model : result.getRespbody().getVersion()) {
                    // Pinyin conversion runs here so it stays off the UI thread. A null result
                    // falls back to the raw version, and upper-casing it matches the upper-cased
                    // query in onSearch.
                    String pinyin = HanziToPinyin.getInstance().pinyin(model.getVersion());

                    if (pinyin == null) {
                        pinyin = model.getVersion();
                    }
                    model.setPinyin(pinyin.toUpperCase());
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(RmModelInfoResult result) {
            super.onPostExecute(result);

            // No list updates are made once the activity is finishing.
            if (isFinishing()) {
                return;
            }

            // On a failed or empty response both lists are left as they were, which is empty on
            // the first load.
            if (result != null && result.isSuccess() && result.getRespbody() != null && result.getRespbody().getVersion() != null) {
                
                mOriginalModelList.clear();
                mOriginalModelList.addAll(result.getRespbody().getVersion());
                
                mShowModelList.clear();
                mShowModelList.addAll(mOriginalModelList);
                
                mModelAdapter.notifyDataSetChanged();
            }

        }
    }
    
    /**
     * Shows a progress dialog, fetches download info for the tapped model, then downloads each
     * code file, decrypts it and parses it into list.
     */
    private class QueryBrandCordListTask extends AsyncTask<RmModelInfo, Void, RmBrandListCommonResp> {

        private BLProgressDialog progressDialog;
        private RmModelInfo modelInfo;
        
        /**
         * Filled on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        private ArrayList<RmTvCodeInfoResult> list = new ArrayList<RmTvCodeInfoResult>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RmModeListActivity.this);
            progressDialog.show();
        }

        @Override
        protected RmBrandListCommonResp doInBackground(RmModelInfo... params) {

            modelInfo = params[0];

            BLHttpPostAccessor accessor = new BLHttpPostAccessor(RmModeListActivity.this);

            UserHeadParam headParam = new UserHeadParam();
            headParam.setLoginsession(AppContents.getUserInfo().getSession());
            headParam.setUserid(AppContents.getUserInfo().getUserId());
            headParam.setLanguage(BLCommonUtils.getLanguage());
            headParam.setLicenseid(BLLet.getLicenseId());
            headParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
            headParam.setSign(BLApiUrls.IrdaAPI.CLOUD_BRAND_CLASS_LIST().replaceAll("\\?.+", ""), null);

            JSONObject jsonObject  = new JSONObject();
            try {
                jsonObject.put("versionid", modelInfo.getVersionid());
                jsonObject.put("devtypeid", modelInfo.getDevtypeid());
                jsonObject.put("brandid", modelInfo.getBrandid());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            
            String  bodyJsonStr = jsonObject.toString();

            // The request posts versionid, devtypeid and brandid to the brand-class endpoint,
            // using the URL with its query string stripped.
            RmBrandListCommonResp result = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_BRAND_CLASS_LIST().replaceAll("\\?.+", ""), headParam,
                    bodyJsonStr, RmBrandListCommonResp.class);

            // An error value of 0 marks success. Each download-info entry i then gets its own
            // request, reusing the header with a fresh timestamp and a signature over that entry's
            // URL without its query string.
            if (result != null && result.getError() == 0) {
                HttpAccessor studyAccessor = new HttpAccessor(RmModeListActivity.this, 2);
                for (int i = 0; i < result.getRespbody().getDownloadinfo().size(); i++) {

                    headParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
                    headParam.setSign(result.getUrl(i).replaceAll("\\?.+", ""), null);
                    byte[] out = studyAccessor.execute(result.getUrl(i), headParam, null, byte[].class);
                    // A null download ends the loop; entries already parsed stay in list.
                    if (out == null) {
                        break;
                    }
                    String tmpCodeStr = new String(out);
                    // An empty response, or one whose text contains "error", is skipped. Otherwise
                    // an AES key is derived from a fixed prefix joined with the entry's randkey,
                    // and the body is decrypted with PKCS7 padding and the shared IV from
                    // BLConstants.
                    if (out.length > 0 && !tmpCodeStr.contains("error")) {
                        byte[] key = BLEncryptUtils.aeskeyDecrypt("aas45^#*"+result.getRandkey(i));
                        String data = BLEncryptUtils.aesPKCS7PaddingDecrypt(key, BLConstants.BYTES_RM_CODE_IV, out);
                        if (!TextUtils.isEmpty(data) && !data.contains("error")) {
                            try {
                                // Parsed with fastjson and tagged with the IR id for entry i; any
                                // parse exception skips just that entry.
                                RmTvCodeInfoResult codeInfoResult = JSON.parseObject(data, RmTvCodeInfoResult.class);
                                codeInfoResult.setIrId(result.getIridByName(i));
                                list.add(codeInfoResult);
                            } catch (Exception e) {
                                // 解析失败，跳过该条
                            }
                        }
                    }
                }

            }

            return result;
        }

        @Override
        protected void onPostExecute(RmBrandListCommonResp result) {

            super.onPostExecute(result);

            // Only the first parsed code set is used. On success the dialog is handed to
            // saveModule and on to createModule instead of being dismissed here; every other path
            // dismisses it now.
            if (result != null && result.getError() == 0 && !list.isEmpty()) {
                //保存万能遥控器设备
                saveModule(progressDialog, list.get(0));
            }else{
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Builds a BaseModuleInfo from the extras' name and icon with module type RM_FAN, then asks
     * the presenter to create it. The callback supplies the device's did, the room, and buttons
     * converted from the code set.
     */
    private void saveModule(final BLProgressDialog progressDialog, final RmTvCodeInfoResult mCodeInfoResult) {
        final RmStbOrTvModuleCreatePresenter modulePresenter = new RmStbOrTvModuleCreatePresenter(this, getHelper());
        BaseModuleInfo baseModuleInfo = new BaseModuleInfo();
        baseModuleInfo.setName(mModuleName);
        baseModuleInfo.setIcon(mIconPath);
        baseModuleInfo.setModuletype(BLModuleType.RM_FAN);
        modulePresenter.createModule(progressDialog, baseModuleInfo, new RmStbOrTvModuleCreatePresenter.CreateRMModuleInterfacer() {
            @Override
            public String rmDid() {
                // mDeviceInfo comes from the "INTENT_DEVICE" extra and is dereferenced without a
                // null check.
                return mDeviceInfo.getDid();
            }

            @Override
            public BLRoomInfo selectRoom() {
                return mRoomInfo;
            }

            @Override
            public List<BLRmButtonInfo> btnList() {
                // Buttons are produced by the presenter from the downloaded code set's function
                // list.
                return modulePresenter.cloueIrCodeTOBtnInfo(mCodeInfoResult.getFunctionList());
            }

            @Override
            public void createSuccess(BLModuleInfo moduleInfo) {

                // On success the home page is opened with the room and the new module as extras;
                // this activity is not finished here.
                Intent intent = new Intent();
                intent.putExtra("INTENT_ROOM", mRoomInfo);
                intent.putExtra("INTENT_MODEL",moduleInfo);
                intent.setClass(RmModeListActivity.this, HomePageActivity.class);
                startActivity(intent);

            }

            @Override
            public void createFail() {

            }
        });
    }
    
}
