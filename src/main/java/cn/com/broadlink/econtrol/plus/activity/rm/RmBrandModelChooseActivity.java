/*
 * Lets the user pick a brand, or a shared code set, for an infrared remote module, working in one
 * of three modes set by the launching intent. When INTENT_IRSOURCE is "BroadLink", a brand list is
 * loaded, either from the local brand table or from INTENT_ARRAY when a category id is given. That
 * list is filtered on each keystroke, and a tap returns the picked brand to the caller. In any
 * other case, the keyboard's search action runs a background query for user-shared codes, and a
 * tap opens a test or match screen with the converted codes. A separate button builds a module
 * with no codes. mDataList backs the adapter, and mBackDataList holds the full set that the local
 * filter searches.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.SwitchWayChooseActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmBrandInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.db.data.RmPanelBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo.ProductsBean;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo.ProductsBean.FunctionListBean;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult.UserBrandCodeData;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult.UserBrandCodeData.CodeListBean;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult.UserBrandInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RmBrandModelChooseActivity extends BaseActivity implements TextWatcher{

    /**
     * Bound once in initData to the mDataList object itself, so every change to that list needs
     * notifyDataSetChanged before the rows update.
     */
    private ModelDataAdapter          mDataAdapter;
    /**
     * Rows currently shown. It starts empty, so in the local modes nothing is listed until the
     * user types something that matches.
     */
    private List<Object>              mDataList     = new ArrayList<Object>();
    /**
     * Full set the local filter searches. initData fills it in the local modes, and each
     * successful remote query replaces it.
     */
    private List<Object>              mBackDataList = new ArrayList<Object>();
    /**
     * Read from INTENT_TYPE with a default of 0. It picks the brand category, the target screen
     * and the pid used for the remote query.
     */
    private int                       mModuleType;
    private BLDeviceInfo              mDeviceInfo;
    private String                    mIConPath;
    private BLRoomInfo                mRoomInfo;
    private String                    mModuleName;
    /**
     * Non-null only when the source is "BroadLink" and no category id was passed. Whether it is
     * null decides the mode in setListener and the row layout in getView.
     */
    private List<BLRmBrandInfo>       mRmOfficeBrandData;
    /**
     * Filled from INTENT_ARRAY only when the source is "BroadLink" and a category id is present.
     */
    private ArrayList<RmPanelBrandInfo>    mRmPaneOfficeBrandData;
    /**
     * When non-empty, pids and function lists come from the default_config.json asset instead of
     * the module type.
     */
    private String                   mCategoryId;
    /**
     * Set by initBrandType and passed to every brand table query.
     */
    private int                       mBrandType;
    private Button                    mBtnNoBrand;
    private EditText          mEditText;
    private ListView          mModelDataListView;
    private ImageView         mClearButton;
    private LinearLayout      mNoBrandLayout;
    private TextView          mCancelView;
    private LinearLayout                mSearchLayout;
    /**
     * Holds the dialog of the latest query task so that onDestroy can dismiss it if the activity
     * closes while a query is still running.
     */
    private BLProgressDialog           mQueryDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_brand_model_choose_layout);
        mModuleType = getIntent().getIntExtra("INTENT_TYPE", 0);
        mModuleName = getIntent().getStringExtra("INTENT_NAME");
        mIConPath = getIntent().getStringExtra("INTENT_ICON");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mCategoryId = getIntent().getStringExtra("INTENT_ID");
        // Any value other than "BroadLink", or no value at all, leaves both brand lists null,
        // which selects the remote search mode.
        String irSource = getIntent().getStringExtra("INTENT_IRSOURCE");
        if (!TextUtils.isEmpty(irSource) && irSource.equals("BroadLink")) {
            if (!TextUtils.isEmpty(mCategoryId)) {
                mRmPaneOfficeBrandData = getIntent().getParcelableArrayListExtra("INTENT_ARRAY");
            } else {
                // Must run before getBrandData, because every query there filters by mBrandType.
                initBrandType();
                mRmOfficeBrandData = getBrandData();
            }
        }
        // findView must come first, because initData attaches the adapter to the list view and
        // setListener attaches handlers to the views.
        findView();
        initData();
        initView();
        setListener();
    }

    @Override
    protected void onDestroy() {
        // Paired with the early return in QueryModelDataTask.onPostExecute, which skips the
        // dismiss once the screen is finishing.
        if (mQueryDialog != null) {
            mQueryDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initData() {
        // The database list takes precedence, and the panel list is used only when the database
        // list is null or empty.
        if (mRmOfficeBrandData != null && mRmOfficeBrandData.size() > 0) {
            mBackDataList.addAll(mRmOfficeBrandData);
        } else if(mRmPaneOfficeBrandData != null && mRmPaneOfficeBrandData.size()>0){
            mBackDataList.addAll(mRmPaneOfficeBrandData);
        }

        mDataAdapter = new ModelDataAdapter(this, mDataList);
        mModelDataListView.setAdapter(mDataAdapter);
    }

    // Maps the module type to the brand category used by the brand table
    private void initBrandType() {
        // Example: RM_NEW_TV shares the TV value 1 and RM_NEW_STB shares the top-box value 2. Any
        // type not listed gets -1, which is still passed on to the queries.
        switch (mModuleType) {
            case BLModuleType.RM_TV:
            case BLModuleType.RM_NEW_TV:
                mBrandType = 1;
                break;
            case BLModuleType.RM_AC:
                mBrandType = 3;
                break;
            case BLModuleType.RM_TOPBOX:
            case BLModuleType.RM_NEW_STB:
                mBrandType = 2;
                break;
            case BLModuleType.RM_CUSTOM_FAN_TYPE:
                mBrandType = 9;
                break;
            case BLModuleType.RM_CUSTOM_PROJECTOR_TYPE:
                mBrandType = 11;
                break;
            case BLModuleType.RM_CUSTOM_OTT_TYPE:
                mBrandType = 10;
                break;
            case BLModuleType.RM_CUSTOM_DVD_TYPE:
                mBrandType = 15;
                break;
            case BLModuleType.RM_CUSTOM_AUTOMATIC_DOOR_TYPE:
                mBrandType = 13;
                break;
            case BLModuleType.RM_CUSTOM_AMPLIFIER_TYPE:
                mBrandType = 14;
                break;
            case BLModuleType.RM_CUSTOM_AIR_PURIFIER_TYPE:
                mBrandType = 16;
                break;
            case BLModuleType.RM_CUSTOM_AUDIO_TYPE:
                mBrandType = 12;
                break;
            case BLModuleType.RM_CUSTOM_LAMP_TYPE:
                mBrandType = 6;
                break;
            default:
                mBrandType = -1;
                break;
        }
    }

    /**
     * Queries the brand table once per index entry. Entry 0 uses the hot query, the last entry "#"
     * uses the other-brands query, and each letter A to Z uses the normal query with that letter.
     */
    public List<BLRmBrandInfo> getBrandData() {
        List<BLRmBrandInfo> searchBrands = new ArrayList<BLRmBrandInfo>();
        // The first label is never passed to a query; it only marks the index slot that triggers
        // the hot query.
        String[] mainCategory = { getString(R.string.str_devices_popular), "A", "B", "C", "D", "E", "F", "G",
                "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

        try {
            BLRmBrandInfoDao brandDao = new BLRmBrandInfoDao(getHelper());
            for (int i = 0; i < mainCategory.length; i++) {
                List<BLRmBrandInfo> brandInfos = null;
                if (i == 0) {
                    brandInfos = brandDao.queryBrandHotList(mBrandType);
                } else if (i == mainCategory.length - 1) {
                    brandInfos = brandDao.queryBrandOtherList(mBrandType);
                } else {
                    brandInfos = brandDao.queryBrandNorList(mainCategory[i], mBrandType);
                }

                // Hot results at index 0 are fetched but dropped, so the returned list holds only
                // the letter groups A to Z followed by the "#" group, in that order.
                if (!brandInfos.isEmpty() && i != 0) {
                    searchBrands.addAll(brandInfos);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return searchBrands;
    }

    private void findView() {
        mSearchLayout = (LinearLayout) findViewById(R.id.search_layout);
        mModelDataListView = (ListView) this.findViewById(R.id.model_data);
        mBtnNoBrand = (Button) findViewById(R.id.btn_no_brand);
        mEditText = (EditText)findViewById(R.id.et_put_identify);
        mClearButton = (ImageView)findViewById(R.id.iv_clear);
        mNoBrandLayout = (LinearLayout)findViewById(R.id.no_brand_layout);
        mCancelView = (TextView) findViewById(R.id.cancel);
    }

    private void initView() {
        // Reads mDeviceInfo without a null check, so callers must pass INTENT_DEVICE. The no-brand
        // button shows only when the device's profile exists and its services count as an RM
        // category.
        BLDevProfileInfo profileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
        if (profileInfo!=null && BLDevSrvConstans.isRMCategory(profileInfo.getSrvs())) {
            mNoBrandLayout.setVisibility(View.VISIBLE);
        }else{
            mNoBrandLayout.setVisibility(View.GONE);
        }
        mSystemBarTintManager.setStatusBarTintColor(getResources().getColor(R.color.bl_black_color));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mSearchLayout.getLayoutParams();
        // From KitKat on, the search bar's top margin equals BLSettings.STATUS_HEIGHT; on older
        // releases it is 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.topMargin = BLSettings.STATUS_HEIGHT;
        }else{
            layoutParams.topMargin = 0;
        }
        mSearchLayout.setLayoutParams(layoutParams);
    }

    private void setListener() {
        mBtnNoBrand.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                createEmptyModule();
            }
        });
        mModelDataListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Both local modes send the tapped object back as INTENT_DATA with RESULT_OK and
                // close, so the caller must have started this screen for a result.
                if (mRmOfficeBrandData != null && mRmOfficeBrandData.size() > 0){
                    BLRmBrandInfo brandInfo = (BLRmBrandInfo) mDataList.get(position);

                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DATA",brandInfo);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else if(mRmPaneOfficeBrandData != null && mRmPaneOfficeBrandData.size() > 0){
                    RmPanelBrandInfo brandInfo = (RmPanelBrandInfo) mDataList.get(position);

                    Intent intent = new Intent();
                    intent.putExtra("INTENT_DATA",brandInfo);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else{
                    // Remote mode: mDataList here holds UserBrandInfo rows from the query task.
                    toActivity(position);
                }
            }
        });
        // Remote mode: a query runs only when the keyboard's search action fires, not on each
        // keystroke. Each query starts a new task on FULL_TASK_EXECUTOR.
        if (mRmOfficeBrandData == null && mRmPaneOfficeBrandData==null) {
            mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // Searching with an empty box starts no query. It hides the clear button
                        // and empties the shown rows instead.
                        if (!TextUtils.isEmpty(mEditText.getText().toString())) {
                            mClearButton.setVisibility(View.VISIBLE);
                            new QueryModelDataTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR
                                    ,mEditText.getText().toString());
                        }else{
                            mClearButton.setVisibility(View.GONE);
                            mDataList.clear();
                            mDataAdapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                    }
                    // Returning false leaves the editor's default handling of the action in place.
                    return false;
                }
            });
            
        }else{
            // Local modes: onTextChanged filters on every edit, and afterTextChanged updates the
            // clear button.
            mEditText.addTextChangedListener(this);
        }
        
        mClearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // In the local modes, setText(null) also fires onTextChanged, whose onSearch("")
                // already empties the list. The explicit clear below is what empties it in remote
                // mode.
                mEditText.setText(null);
                mClearButton.setVisibility(View.GONE);
                mDataList.clear();
                mDataAdapter.notifyDataSetChanged();
            }
        });
        
        
        mCancelView.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // The keyboard is closed before leaving the screen.
                closeInputMethod();
                back();
            }
        });
    }
    
    private void toActivity(int position) {
        // The position indexes mDataList, which in this mode holds the shared code sets sorted by
        // score.
        UserBrandInfo codeInfo = (UserBrandInfo) mDataList.get(position);
       
        // If the set contains an RF code and the device profile lacks "rfscan", an alert is shown
        // and nothing is opened.
        if (isNeedShowRftip(codeInfo)) {
            BLAlert.showDilog(this, null,
                    getString(R.string.str_not_support_rf_tip), getString(R.string.str_common_sure), null, null);
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("INTENT_DATA",getCodeResult(codeInfo));
        intent.putExtra("INTENT_TITLE",codeInfo.getBrand()+" "+codeInfo.getModel());
        intent.putExtra("INTENT_NAME", mModuleName);
        intent.putExtra("INTENT_IMAGE_PATH", mIConPath);
        intent.putExtra("INTENT_DEVICE",mDeviceInfo);
        // Tells the next screen that the codes came from the shared source and not from the
        // "BroadLink" list.
        intent.putExtra("INTENT_IRSOURCE","UserShared");
        // With a category id, the pid is taken from the "pid" key of the code set's extend JSON.
        // If that key is missing, INTENT_ID is left unset and the panel test screen still opens.
        if (!TextUtils.isEmpty(mCategoryId)) {
            JSONObject extend =  JSON.parseObject(codeInfo.getExtend());
            if (extend!=null) {
                String pid = extend.getString("pid");
                if (!TextUtils.isEmpty(pid)) {
                    intent.putExtra("INTENT_ID", pid);  
                }             
            }       
            intent.setClass(this, RmCustomPanelTestActivity.class);
        }else{
            // Without a category id, the module type picks the screen. TV and set-top box go to
            // their match screens with INTENT_TYPE 2. Custom types go to the panel test with a pid
            // derived from the type, and AC goes to the custom AC test.
            switch (mModuleType) {
                case BLModuleType.RM_TV:
                case BLModuleType.RM_NEW_TV:
                    intent.putExtra("INTENT_TYPE", 2);
                    intent.setClass(this, RMNewTvMatchActivity.class);
                    break;
                case BLModuleType.RM_TOPBOX:
                case BLModuleType.RM_NEW_STB:
                    intent.putExtra("INTENT_TYPE", 2);
                    intent.setClass(this, RMNewStbMatchActivity.class);
                    break;
                default:
                    if (BLModuleType.isCustomModuleType(mModuleType)) {
                        intent.putExtra("INTENT_ID", BLCommonUtils.rmModuleType2Pid(mModuleType));
                        intent.setClass(this, RmCustomPanelTestActivity.class);
                    }else if(mModuleType == BLModuleType.RM_AC){
                        intent.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTOM_AC);
                        intent.setClass(this, RmCustomAcTestActivity.class);
                    }
                    break;
            }
        }

        startActivity(intent);
    }
    
    /**
     * Converts a shared code set into the result form the test screens read. Each function keeps
     * only the first code of its code list, and a function with a null or empty code list is
     * dropped. Example: three functions, one with no codes, gives a list of two.
     */
    private RmTvCodeInfoResult getCodeResult(UserBrandInfo codeInfo) {
        RmTvCodeInfoResult result = new RmTvCodeInfoResult();
        List<UserBrandCodeData> codeDatas = codeInfo.getData();
        if (codeDatas!=null && codeDatas.size()>0) {
            List<RmTvCodeInfo> functionList = new ArrayList<RmTvCodeInfo>();
            for (UserBrandCodeData codeData : codeDatas) {
                RmTvCodeInfo tvCodeInfo = new RmTvCodeInfo();
                tvCodeInfo.setFunction(codeData.getFunction());
                tvCodeInfo.setName(codeData.getName());
                tvCodeInfo.setType(codeData.getType());
                tvCodeInfo.setBackgroud(codeData.getBackground());
                tvCodeInfo.setExtend(codeData.getExtend());
                tvCodeInfo.setChannelId(codeData.getChannelId());
                List<CodeListBean> codeList = codeData.getCodeList();
                if (codeList!=null && codeList.size()>0) {
                    CodeListBean listBean = codeList.get(0);
                    tvCodeInfo.setCode(listBean.getCode());
                    functionList.add(tvCodeInfo);
                }
            }
            // The function list is set only when the set has data; brand, IR id and model are
            // copied in every case.
            result.setFunctionList(functionList);
        }
        result.setBrand(codeInfo.getBrand());
        result.setIrId(codeInfo.getIrid());
        result.setModel(codeInfo.getModel());
        return result;
    }

    private boolean isNeedShowRftip(UserBrandInfo codeInfo) {
        // A null profile string yields false, so the alert also needs the profile to exist.
        String type = BLProfileTools.queryProfileStrByPid(mDeviceInfo.getPid());
        if (isRfCode(codeInfo)) {
            return type!=null && !type.contains("rfscan");
        }
        return false;
    }
    
    // Codes whose first byte lies outside 30..60 are treated as RF codes
    private boolean isRfCode(UserBrandInfo codeInfo) {
        // Only the first code of each function is checked, and its first byte is read as two hex
        // digits giving 0 to 255. Example: a code starting 0x26 gives 38, which is in range, so
        // the next function is checked; 0xB2 gives 178, so true is returned at once. Functions
        // with no codes are skipped, and null data gives false.
        List<UserBrandCodeData> codeDatas = codeInfo.getData();
        if (codeDatas == null) {
            return false;
        }
        for (UserBrandCodeData userBrandCodeData : codeDatas) {
            List<CodeListBean> listBeans = userBrandCodeData.getCodeList();
            if (listBeans!=null && listBeans.size()>0) {
                CodeListBean bean = listBeans.get(0);
                int rfLength = Integer.parseInt(BLCommonUtils.bytesToHexString(bean.getCode()).substring(0,2),16);
                if (rfLength>=30 && rfLength<=60) {
                    continue;
                }else{
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Required by TextWatcher; nothing is done before a change.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters on every edit, so the list follows the text as it is typed or deleted.
        onSearch(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is shown only while the box holds text.
        if (s.length() == 0) {
            mClearButton.setVisibility(View.GONE);
        } else {
            mClearButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Rebuilds mDataList from mBackDataList. An item is kept when its name contains the query as
     * typed, or its pinyin contains the query in upper case. Example: "abc" matches a pinyin
     * containing "ABC", while the name match stays case-sensitive. An empty query gives an empty
     * list, not the full set, and objects of any other type are skipped.
     */
    public void onSearch(String param) {
        mDataList.clear();
        if (!TextUtils.isEmpty(param)) {
            for (Object object : mBackDataList) {
                if (object instanceof BLRmBrandInfo) {
                    BLRmBrandInfo info = (BLRmBrandInfo) object;
                    if (info.getName().contains(param) || info.getPinyin().contains(param.toUpperCase())) {
                        mDataList.add(info);
                    }
                }else if(object instanceof RmPanelBrandInfo) {
                    RmPanelBrandInfo info = (RmPanelBrandInfo) object;
                    if (info.getName().contains(param) || info.getPinyin().contains(param.toUpperCase())) {
                        mDataList.add(info);
                    }
                }
            }
        }
        mDataAdapter.notifyDataSetChanged();
    }
    
    /**
     * Holds the same list object as mDataList, not a copy. Row content depends on which brand list
     * the activity has loaded.
     */
    private class ModelDataAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        List<Object> dataList = new ArrayList<Object>();
        private ModelDataAdapter(Context context,List<Object> data) {
            this.dataList = data;
            mInflater = LayoutInflater.from(context); 
        }
        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so clicks are resolved by position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // stored in the view's tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.user_brand_model_item_layout, null);
                holder.modleBrand = (TextView)convertView.findViewById(R.id.model_brand);
                holder.brandModel = (TextView)convertView.findViewById(R.id.brand_model);
                holder.downTime = (TextView)convertView.findViewById(R.id.down_time);
                holder.userShare = (TextView)convertView.findViewById(R.id.user_share);
                holder.userScore = (TextView)convertView.findViewById(R.id.user_score);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            
            // Same mode test as setListener. Brand rows show only the name and hide the model
            // line, and their score, download and share fields are never set here.
            if (mRmOfficeBrandData!=null) {
                BLRmBrandInfo info = (BLRmBrandInfo) getItem(position);
                holder.modleBrand.setText(info.getName());
                holder.brandModel.setVisibility(View.GONE);
            }else if(mRmPaneOfficeBrandData!=null){
                RmPanelBrandInfo info = (RmPanelBrandInfo) getItem(position);
                holder.modleBrand.setText(info.getName());
                holder.brandModel.setVisibility(View.GONE);
            }else{
                UserBrandInfo info = (UserBrandInfo) getItem(position);
                holder.modleBrand.setText(info.getBrand());
               
                // The model line is hidden when the shared set has no model text.
                if (!TextUtils.isEmpty(info.getModel())) {
                    holder.brandModel.setVisibility(View.VISIBLE); 
                }else{
                    holder.brandModel.setVisibility(View.GONE);
                }
                
                holder.brandModel.setText(info.getModel());
                // The average score is shown with one decimal. Example: 3.76 becomes "3.8" and 4
                // becomes "4.0".
                DecimalFormat decimalFormat= new DecimalFormat("0.0");
                String averScore = decimalFormat.format(info.getAverscore());
                String score = String.format(getString(R.string.str_rm_user_score),averScore+"");
                // The score number inside the formatted text is colored with bl_yellow_color; the
                // download count is highlighted the same way below.
                holder.userScore.setText(BLCommonUtils.setTextColor(score, averScore+"", getResources().getColor(R.color.bl_yellow_color)));
                String downTime = String.format(getString(R.string.str_user_brand_down_time),info.getDownloadnum()+"");
                holder.downTime.setText(BLCommonUtils.setTextColor(downTime, info.getDownloadnum()+"", getResources().getColor(R.color.bl_yellow_color)));
                holder.userShare.setText(String.format(getString(R.string.str_user_brand_share),info.getNickName()));
            }
            return convertView;
        }
        class ViewHolder{
            private TextView modleBrand;
            private TextView brandModel;
            private TextView downTime;
            private TextView userShare;
            private TextView userScore;
        }
    }
    
    /**
     * Runs the remote search for shared code sets. It shows a progress dialog, queries on a
     * background thread and then fills both lists sorted by score.
     */
    private class QueryModelDataTask extends AsyncTask<String, Void, UserBrandInfoResult>{
        private BLProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stored in mQueryDialog as well, so that onDestroy can dismiss it.
            progressDialog = BLProgressDialog.createDialog(RmBrandModelChooseActivity.this, R.string.str_querying);
            mQueryDialog = progressDialog;
            progressDialog.show();
        }
        @Override
        protected UserBrandInfoResult doInBackground(String... params) {
            // The only parameter is the search text taken from the edit box.
            String brand = params[0];
            BLIRServicePresenter presenter = new BLIRServicePresenter(RmBrandModelChooseActivity.this);
            List<String> pidList = new ArrayList<>();
            // For the two fixed category ids, three pids are queried, picked by function counts 2,
            // 6 and 8. Any other category queries the single pid matched by category id, which may
            // be null.
            if (!TextUtils.isEmpty(mCategoryId)) {
                if (mCategoryId.equals("00000000000000000000000000000006") || mCategoryId.equals("00000000000000000000000000000034")) {
                    String pid1 = getPidFromAsset("1");
                    String pid2 = getPidFromAsset("2");
                    String pid3 = getPidFromAsset("3");
                    pidList.add(pid1);
                    pidList.add(pid2);
                    pidList.add(pid3);
                }else{
                    pidList.add(getPidFromAsset());
                }
            }else{
                // Without a category id, the pid comes from the module type. AC uses the fixed
                // type value 23 instead of its own type.
                if (mModuleType == BLModuleType.RM_AC) {
                    pidList.add(BLCommonUtils.rmModuleType2Pid(23L));
                }else{
                    pidList.add(BLCommonUtils.rmModuleType2Pid(mModuleType));
                }
            }
            return presenter.queryUserBrand(pidList, brand,null);
        }
        
        @Override
        protected void onPostExecute(UserBrandInfoResult result) {
            super.onPostExecute(result);
            // Once the screen is finishing, the result is dropped, and the dialog is dismissed
            // in onDestroy.
            if (RmBrandModelChooseActivity.this.isFinishing()) {
                return;
            }
            progressDialog.dismiss();
            // On a null result or a non-zero error, the dialog still closes and the previous rows
            // stay as they were.
            if (result!=null && result.getError() == 0) {
                mDataList.clear();
                mBackDataList.clear();
                if (result.getIrcodeList()!=null && result.getIrcodeList().size()>0) {
                    // Sorted by average score, highest first. Example: scores 4.5, 3.0 and 3.8 are
                    // shown as 4.5, 3.8, 3.0.
                    Collections.sort(result.getIrcodeList(), new Comparator<UserBrandInfoResult.UserBrandInfo>() {

                        @Override
                        public int compare(UserBrandInfo lhs, UserBrandInfo rhs) {
                            return Double.compare(rhs.getAverscore(), lhs.getAverscore());
                        }
                    });
                    mDataList.addAll(result.getIrcodeList());
                    // The full set is replaced as well, although this mode filters only through
                    // new queries.
                    mBackDataList.addAll(result.getIrcodeList());
                }
                mDataAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Builds a module that has no learned codes. The two fixed category ids open the switch-way
     * chooser, and any other category builds a custom module with type 27. Without a category, the
     * add screen opens with a type chosen from the module type.
     */
    private void createEmptyModule() {
        if (!TextUtils.isEmpty(mCategoryId)) {  
            if (mCategoryId.equals("00000000000000000000000000000006") || mCategoryId.equals("00000000000000000000000000000034")) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_NAME", mModuleName);
                intent.putExtra("INTENT_ICON", mIConPath);     
                intent.putExtra("INTENT_ID", mCategoryId);
                intent.setClass(this, SwitchWayChooseActivity.class);
                startActivity(intent);
            }else{  
                createCustomAcModule(mDeviceInfo,mModuleName,mIConPath,27);
            }
        }else{
            Intent intent = new Intent();
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_NAME", mModuleName);
            intent.putExtra("INTENT_ICON", mIConPath);
            if (mModuleType == BLModuleType.RM_AC) {
                intent.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTOM_AC);              
            }else if(BLModuleType.isCustomModuleType(mModuleType)){
                String pid = BLCommonUtils.rmModuleType2Pid(mModuleType);
                // Expects the asset to hold a product with this pid, since the loop below iterates
                // the returned list directly.
                List<FunctionListBean> functionList = getFunctionList(pid);
                RmTvCodeInfoResult rmTvCodeInfoResult = new RmTvCodeInfoResult();
                List<RmTvCodeInfo> functions = new ArrayList<RmTvCodeInfo>();
                // Each entry carries only the function and name from the asset, with no code, so
                // the new module starts with blank buttons.
                for (FunctionListBean list : functionList) {
                    RmTvCodeInfo codeInfo = new RmTvCodeInfo();
                    codeInfo.setFunction(list.getFunction());
                    codeInfo.setName(list.getName());
                    functions.add(codeInfo);
                }
                rmTvCodeInfoResult.setFunctionList(functions);

                ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
                moduleRelationInfo.setPid(pid);
                // The pid travels as JSON under INTENT_EXTEND, while the blank function list goes
                // under INTENT_OBJECT.
                intent.putExtra("INTENT_EXTEND", JSON.toJSONString(moduleRelationInfo));
                intent.putExtra("INTENT_OBJECT", rmTvCodeInfoResult);
                intent.putExtra("INTENT_TYPE", BLModuleType.RM_CUSTONM_PANEL_TYPE);
            }else{
                intent.putExtra("INTENT_TYPE", mModuleType);
            }
            intent.setClass(this, AddRmSubModuleActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * Reads and parses default_config.json on every call. Returns the pid of the first product
     * whose category id equals mCategoryId, or null when the asset is empty or no product matches.
     */
    private String getPidFromAsset() {
        String assetJson = BLFileUtils.readAssetsFile(this, "default_config.json");
        if (!TextUtils.isEmpty(assetJson)) {
            CustomDefaultConfigInfo customDefaultConfigInfo = JSON.parseObject(assetJson, CustomDefaultConfigInfo.class);
            List<ProductsBean> productsBeans = customDefaultConfigInfo.getProducts();
            for (ProductsBean productsBean : productsBeans) {
                if (productsBean.getCategoryid().equals(mCategoryId)) {
                    return productsBean.getPid();
                }
            }
        }
        return null;
    }
    
    // Picks the product of the category whose function count fits the given type
    private String getPidFromAsset(String type) {
        String assetJson = BLFileUtils.readAssetsFile(this, "default_config.json");
        // Only null is tested here, unlike the empty check in the other asset readers.
        if (assetJson!=null) {
            CustomDefaultConfigInfo customDefaultConfigInfo = JSON.parseObject(assetJson, CustomDefaultConfigInfo.class);
            List<ProductsBean> productsBeans = customDefaultConfigInfo.getProducts();
            if (productsBeans != null && productsBeans.size() > 0) {
                for (ProductsBean productsBean : productsBeans) {
                    if (productsBean.getCategoryid().equals(mCategoryId)) {
                        if ("1".equals(type) && productsBean.getFunctionList().size() == 2) {
                            return productsBean.getPid();
                        } else if ("2".equals(type) && productsBean.getFunctionList().size() == 6) {
                            return productsBean.getPid();
                        }else if ("3".equals(type) && productsBean.getFunctionList().size() == 8) {
                            return productsBean.getPid();
                        }
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * The function list and the pid both come from the first product matching mCategoryId, so they
     * describe the same product. The given type is passed on as INTENT_TYPE.
     */
    private void createCustomAcModule(BLDeviceInfo deviceInfo,String moduleName,String iconPath,int type) {
        Intent intent = new Intent();
        List<FunctionListBean> functionList = getFunctionList();
        RmTvCodeInfoResult rmTvCodeInfoResult = new RmTvCodeInfoResult();
        List<RmTvCodeInfo> functions = new ArrayList<RmTvCodeInfo>();
        for (FunctionListBean list : functionList) {
            RmTvCodeInfo codeInfo = new RmTvCodeInfo();
            codeInfo.setFunction(list.getFunction());
            codeInfo.setName(list.getName());
            functions.add(codeInfo);
        }
        ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
        moduleRelationInfo.setPid(getPidFromAsset());
        rmTvCodeInfoResult.setFunctionList(functions);
        intent.putExtra("INTENT_OBJECT", rmTvCodeInfoResult);
        intent.putExtra("INTENT_DEVICE", deviceInfo);
        intent.putExtra("INTENT_NAME", moduleName);
        intent.putExtra("INTENT_ICON", iconPath);
        intent.putExtra("INTENT_TYPE",type);
        intent.putExtra("INTENT_EXTEND", JSON.toJSONString(moduleRelationInfo));
        intent.setClass(this, AddRmSubModuleActivity.class);
        startActivity(intent);
    }
    
    /**
     * Returns the function list of the first product in the asset whose category id equals
     * mCategoryId, or null when the asset is empty or nothing matches.
     */
    private List<FunctionListBean> getFunctionList() {
        String assetJson = BLFileUtils.readAssetsFile(this, "default_config.json");
        if (!TextUtils.isEmpty(assetJson)) {
            CustomDefaultConfigInfo customDefaultConfigInfo = JSON.parseObject(assetJson, CustomDefaultConfigInfo.class);
            List<ProductsBean> productsBeans = customDefaultConfigInfo.getProducts();
            for (ProductsBean productsBean : productsBeans) {
                if (productsBean.getCategoryid().equals(mCategoryId)) {
                    return productsBean.getFunctionList();
                }
            }
        }
        return null;
    }
    
    /**
     * Same lookup as above, but matched by pid instead of category id; returns null when nothing
     * matches.
     */
    private List<FunctionListBean> getFunctionList(String pid) {
        String assetJson = BLFileUtils.readAssetsFile(this, "default_config.json");
        if (!TextUtils.isEmpty(assetJson)) {
            CustomDefaultConfigInfo customDefaultConfigInfo = JSON.parseObject(assetJson, CustomDefaultConfigInfo.class);
            List<ProductsBean> productsBeans = customDefaultConfigInfo.getProducts();
            for (ProductsBean productsBean : productsBeans) {
                if (productsBean.getPid().equals(pid)) {
                    return productsBean.getFunctionList();
                }
            }
        }
        return null;
    }

}
