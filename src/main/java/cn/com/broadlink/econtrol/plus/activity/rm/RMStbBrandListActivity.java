/*
 * Lets the user pick a set-top-box service provider for a city, then downloads infrared code data
 * for the chosen provider before opening the matching screen. onCreate reads the device, room,
 * icon, name, brand and optional city from the intent. init then uses the family's country to
 * decide whether the list is shown at all. The city comes from the intent, from preferences saved
 * at the last address choice, or from the address chooser. QueryBrandListTask fills mProviderList,
 * which ProviderAdapter displays, and tapping a row runs GetIrTreeTask, whose result
 * selectStbBrandActivity forwards to RMNewStbMatchActivity.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostFileAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CityInfo;
import cn.com.broadlink.econtrol.plus.http.data.PrivateDataProviderInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.RmIrTreeResult;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmStbProviderInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.http.data.UserPrivateDateGetParam;
import cn.com.broadlink.econtrol.plus.http.data.UserPrivateDateGetResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 选择机顶盒品牌
 */
public class RMStbBrandListActivity extends TitleActivity {

    /**
     * Shows the chosen province and city text; clicking it opens the address chooser for request
     * code 5.
     */
    private Button                              mAddressBtn;

    private ListView                            mBrandListView;

    /**
     * Same list instance backs ProviderAdapter, so item clicks index it directly; only
     * QueryBrandListTask.onPostExecute replaces its contents, followed by notifyDataSetChanged.
     */
    private List<RmStbProviderInfo>             mProviderList = new ArrayList<>();

    private ProviderAdapter                     mProviderAdapter;

    /**
     * Brand received as INTENT_CAT; its type and brand id key the IR tree request, and it is
     * forwarded unchanged to the match screen.
     */
    private BLRmBrandInfo                          mRmBrandInfo;

    /**
     * Shown only when the family country is not "1".
     */
    private TextView                            mTOPboxUnSupportView;
    /**
     * Made visible only when the family country is "1".
     */
    private LinearLayout                        mTOPboxSupportView;

    //进入匹配确认界面所需参数
    private String                              mIconPath;
    private String                              mModuleName;
    private BLDeviceInfo                        mDeviceInfo;
    private BLRoomInfo                          mRoomInfo;
    /**
     * Never read from the intent; set only from saved preferences or from the address chooser
     * result.
     */
    private ProvinceInfo                        mProvinceInfo;
    private CityInfo                            mCityInfo;

    /**
     * Parsed from the family private data stored under PRI_DATA_KEY_PROVIDER; each entry holds a
     * province id, a city id and extra providers for that pair.
     */
    private ArrayList<PrivateDataProviderInfo>  mPrivateDataProviderList;

    /**
     * Holds ProvinceInfo and CityInfo as fastjson strings under keys with those names, so the last
     * address survives restarts.
     */
    private SharedPreferences                   mSharedPreferences;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.rm_stb_brand_list_layout);
        this.setTitle(R.string.str_devices_set_top_box_brand);
        this.setBackWhiteVisible();

        // Opened before init, which reads the saved address from it.
        mSharedPreferences = this.getSharedPreferences("rm_stb_address", Context.MODE_PRIVATE);

        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        mModuleName = getIntent().getStringExtra("INTENT_NAME");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mRmBrandInfo = (BLRmBrandInfo) getIntent().getSerializableExtra("INTENT_CAT");
        // May be null; init then falls back to the saved address, and without one no provider
        // query runs.
        mCityInfo = (CityInfo) getIntent().getSerializableExtra("INTENT_CROP_Y");

        // Views must be found before listeners are attached and before init touches them.
        this.findView();
        this.setListener();

        this.init();
    }

    private void findView() {
        mAddressBtn = (Button) this.findViewById(R.id.btn_address);
        mBrandListView = (ListView) this.findViewById(R.id.brand_listview);

        mTOPboxUnSupportView = (TextView) this.findViewById(R.id.topbox_doest_support_view);
        mTOPboxSupportView = (LinearLayout) this.findViewById(R.id.topbox_support_layout);
    }

    private void setListener() {
        mAddressBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(final View v) {
                toSelectProvinceActivity();
            }
        });

        mBrandListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(final AdapterView<?> parent, final View view, final int position, final long id) {
               // Each click starts a new task on the application's shared executor with the
               // provider at that row.
               new GetIrTreeTask(RMStbBrandListActivity.this, mProviderList.get(position)).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }

    /**
     * Static and holding only a weak reference, so a pending download does not keep the activity
     * alive.
     */
    private static class GetIrTreeTask extends AsyncTask<Void, Void, RmIrTreeResult> {

        private final WeakReference<RMStbBrandListActivity> mReference;
        private RmStbProviderInfo mProviderInfo;
        private BLProgressDialog mProgressDialog;

        private GetIrTreeTask(RMStbBrandListActivity activity, RmStbProviderInfo info) {
            mReference = new WeakReference<>(activity);
            mProviderInfo = info;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog = BLProgressDialog.createDialog(mReference.get(), R.string.str_common_loading);
            mProgressDialog.show();
        }

        @Override
        protected RmIrTreeResult doInBackground(final Void... params) {
            // All requests below are made synchronously in sequence on this background thread.
            BLIRServicePresenter presenter = new BLIRServicePresenter(mReference.get());

            //获取红外树
            RmIrTreeResult result = presenter.getIrCodeTree(mReference.get().mRmBrandInfo.getType(), mReference.get().mRmBrandInfo.getBrandid());

            // Null here is reported as a download failure: missing result, non-zero error, or no
            // hot code ids.
            if (result == null || result.getError() != 0 || result.getRespbody().getHotircode().getIrcodeid() == null
                    || result.getRespbody().getHotircode().getIrcodeid().size() <= 0) {
                return null;
            }

            //获取有字节码 3条
            Map hotCodeMap = new HashMap<>();
            for (String ircodeid : result.getRespbody().getHotircode().getIrcodeid()) {
                RmTvCodeInfoResult rmTvCodeInfoResult = presenter.getIrCode(ircodeid);

                if (rmTvCodeInfoResult == null) {
                    return null;
                }

                // Keyed by code id, holding a copy of that code's function list.
                hotCodeMap.put(ircodeid, new ArrayList<>(rmTvCodeInfoResult.getFunctionList()));

                if (hotCodeMap.size() == 3) {
                    break;
                }
            }
            result.getRespbody().getHotircode().setCode(hotCodeMap);

            //获取无字节码 有3条或以上，就不获取了
            if (result.getRespbody().getNobyteircode() != null && result.getRespbody().getNobyteircode().getIrcodeid() != null
                    && !result.getRespbody().getNobyteircode().getIrcodeid().isEmpty() && hotCodeMap.size() < 3 ) {
                Map noByteCodeMap = new HashMap<>();
                for (String ircodeid : result.getRespbody().getNobyteircode().getIrcodeid()) {
                    RmTvCodeInfoResult rmTvCodeInfoResult = presenter.getIrCode(ircodeid);

                    if (rmTvCodeInfoResult == null) {
                        return null;
                    }

                    noByteCodeMap.put(ircodeid, new ArrayList<>(rmTvCodeInfoResult.getFunctionList()));

                    if (hotCodeMap.size() + noByteCodeMap.size() == 3) {
                        break;
                    }
                }

                // Without a match tree code list, the no-byte ids and codes are merged into the
                // hot set so the match screen sees one list; otherwise they stay under
                // nobyteircode with their own code map.
                if (result.getRespbody().getMatchtree().getCodeList() == null || result.getRespbody().getMatchtree().getCodeList().size() == 0) {
                    // Appends every no-byte id, though codes exist only for the ones fetched
                    // above.
                    result.getRespbody().getHotircode().getIrcodeid().addAll(result.getRespbody().getNobyteircode().getIrcodeid());
                    result.getRespbody().getHotircode().getCode().putAll(noByteCodeMap);
                } else {
                    result.getRespbody().getNobyteircode().setCode(noByteCodeMap);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final RmIrTreeResult result) {
            super.onPostExecute(result);

            // If the activity has been collected, returns before touching the dialog or showing
            // anything.
            RMStbBrandListActivity activity = mReference.get();
            if (activity  == null) {
                return;
            }

            mProgressDialog.dismiss();

            // Success requires a non-null result with error 0; a null from doInBackground always
            // takes the alert path.
            if (result != null && result.getError() == 0) {
                activity.selectStbBrandActivity(mProviderInfo ,result);
            } else {
                //获取红外树失败
                BLAlert.showDilog(activity, null, activity.getString(R.string.str_rm_code_download_fail_hint), activity.getString(R.string.str_common_try_again), activity.getString(R.string.str_common_cancel),
                        new BLDialogOnClickListener() {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                // A fresh task is needed because an AsyncTask instance runs only
                                // once; the same provider is retried.
                                new GetIrTreeTask(mReference.get(), mProviderInfo).executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
                            }
                        });

            }
        }
    }

    /**
     * Extra keys mirror those read in onCreate, plus the provider, the IR tree and the province.
     */
    private void selectStbBrandActivity(RmStbProviderInfo info, RmIrTreeResult result) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_PROVIDER", info);
        intent.putExtra("INTENT_DATA", result);
        intent.putExtra("INTENT_CROP_Y", mCityInfo);
        intent.putExtra("INTENT_CROP_X", mProvinceInfo);
        intent.putExtra("INTENT_NAME", mModuleName);
        intent.putExtra("INTENT_ROOM", mRoomInfo);
        intent.putExtra("INTENT_DEVICE", mDeviceInfo);
        intent.putExtra("INTENT_IMAGE_PATH", mIconPath);
        intent.putExtra("INTENT_CAT", mRmBrandInfo);
        intent.setClass(this, RMNewStbMatchActivity.class);

        startActivity(intent);
    }

    private void init() {
        // Reads the static family info held by HomePageActivity; only country "1" enables the
        // provider list.
        if ("1".equals(HomePageActivity.mBlFamilyInfo.getLocationObject().getCountry())) {
            mTOPboxUnSupportView.setVisibility(View.GONE);
            mTOPboxSupportView.setVisibility(View.VISIBLE);
            mProviderAdapter = new ProviderAdapter(mProviderList);
            mBrandListView.setAdapter(mProviderAdapter);

            // Without a city from the intent, the last saved province and city are used.
            String savedCity = mSharedPreferences.getString("CityInfo", null);
            // A city from the intent takes precedence; the saved province is read only together
            // with a saved city.
            if (mCityInfo == null && savedCity != null) {
                mProvinceInfo = JSON.parseObject(mSharedPreferences.getString("ProvinceInfo", null), ProvinceInfo.class);
                mCityInfo = JSON.parseObject(savedCity, CityInfo.class);
            }

            // Fills the address button even when no city is known, leaving it empty.
            this.initView();

            // Without any city the list stays empty until the user picks an address.
            if (mCityInfo != null) {
                new QueryBrandListTask().execute();
            }
        } else {
            mTOPboxUnSupportView.setVisibility(View.VISIBLE);
        }
    }

    private void toSelectProvinceActivity() {
        Intent intent = new Intent();
        intent.putExtra("INTENT_CROP_X", mProvinceInfo);
        intent.putExtra("INTENT_CROP_Y", mCityInfo);
        intent.setClass(this, RMStbAddressChooseActivity.class);
        startActivityForResult(intent, 5);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves the previous selection and list untouched.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            mProvinceInfo = (ProvinceInfo) data.getSerializableExtra("INTENT_CROP_X");
            mCityInfo = (CityInfo) data.getSerializableExtra("INTENT_CROP_Y");

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("ProvinceInfo", JSON.toJSONString(mProvinceInfo));
            editor.putString("CityInfo", JSON.toJSONString(mCityInfo));
            // commit writes synchronously, so init can restore this address on the next launch.
            editor.commit();

            this.initView();

            // Every new selection re-queries, and the list is replaced when the query succeeds.
            new QueryBrandListTask().execute();
        }
    }

    /**
     * Makes blocking network calls and is run from QueryBrandListTask.doInBackground; returns null
     * when the timestamp request fails.
     */
    private UserPrivateDateGetResult getUserPrivateDateGetResult(){
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(this);

        if (timestampResult == null || timestampResult.getError() != 0) {
            return null;
        }

        UserPrivateDateGetParam userPrivateDateGetParam = new UserPrivateDateGetParam();
        userPrivateDateGetParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
        userPrivateDateGetParam.setKey("PRI_DATA_KEY_PROVIDER");

        String body = JSON.toJSONString(userPrivateDateGetParam);

        // The body is AES-encrypted with the key from the timestamp response, so key and timestamp
        // must come from the same response.
        byte[] encryptBody = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), body);

        // The signature is an MD5 of the plain body, a fixed string, the timestamp and the user
        // id, in that order.
        UserHeadParam headparam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(body + "<SIGN_SALT>" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
        headparam.setLoginsession(AppContents.getUserInfo().getSession());
        headparam.setUserid(AppContents.getUserInfo().getUserId());
        headparam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
        BLHttpPostFileAccessor httpPostFileAccessor = new BLHttpPostFileAccessor(this);
        // Errors are not toasted, because a failure here only means no extra providers are added.
        httpPostFileAccessor.setToastError(false);
        return httpPostFileAccessor.execute(BLApiUrls.Family.GET_USER_PRIVATE_DAT(), headparam, encryptBody, UserPrivateDateGetResult.class);
    }

    private void initView() {
        // Yields e.g. "Jiangsu   Nanjing" with three spaces; either part is left out when null.
        StringBuffer sb = new StringBuffer();
        if (mProvinceInfo != null) {
            sb.append(mProvinceInfo.getProvince()).append("   ");
        }
        if (mCityInfo != null) {
            sb.append(mCityInfo.getCity());
        }
        mAddressBtn.setText(sb.toString());
    }


    class ProviderAdapter extends ArrayAdapter<RmStbProviderInfo> {

        /**
         * Row height of 45 dp, converted to pixels once when the adapter is created.
         */
        public int viewhHeight = 0;
        {
            viewhHeight = BLCommonUtils.dip2px(RMStbBrandListActivity.this, 45.0F);
        }

        public ProviderAdapter(List<RmStbProviderInfo> list) {
            // Resource id 0 is passed since getView builds each row itself.
            super(RMStbBrandListActivity.this, 0, 0, list);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new row on each call; convertView is not reused.
            LinearLayout linearLayout = new LinearLayout(RMStbBrandListActivity.this);
            TextView brandTextView = new TextView(RMStbBrandListActivity.this);
            brandTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, viewhHeight));
            brandTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            brandTextView.setGravity(Gravity.CENTER_VERTICAL);
            brandTextView.setTextColor(RMStbBrandListActivity.this.getResources().getColor(R.color.bl_black_color));

            linearLayout.addView(brandTextView);

            RmStbProviderInfo providerInfo = getItem(position);

            brandTextView.setText(providerInfo.getProvidername());

            return linearLayout;
        }
    }

    /**
     * Inner class, so it reads mCityInfo and mProvinceInfo from the activity at run time.
     */
    class QueryBrandListTask extends AsyncTask<Void, Void, RmStbProviderInfoResult> {

        BLProgressDialog progressDialog;

        RmStbProviderInfoResult providerResult;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = BLProgressDialog.createDialog(RMStbBrandListActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected RmStbProviderInfoResult doInBackground(final Void... params) {
            try {
                UserHeadParam headParam = new UserHeadParam();
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                headParam.setLanguage(BLCommonUtils.getLanguage());
                headParam.setLicenseid(BLLet.getLicenseId());
                // Timestamp in whole seconds.
                headParam.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
                // Sent as the family's country, the same value init checks against "1".
                headParam.setLocate(HomePageActivity.mBlFamilyInfo.getLocationObject().getCountry());

                JSONObject objectBody = new JSONObject();
                // The request body is a JSON object with the single key locateid set to the city
                // id.
                objectBody.put("locateid", mCityInfo.getCityid());

                String body = objectBody.toString();

                BLHttpPostAccessor httpPostAccessor = new BLHttpPostAccessor(RMStbBrandListActivity.this);
                // The sign is computed over the URL with everything from the first "?" onward
                // removed by the regex.
                headParam.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVIDERS_LIST().replaceAll("\\?.+", ""), null);

                providerResult = httpPostAccessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVIDERS_LIST(), headParam, body, RmStbProviderInfoResult.class);

                // Private-data providers are merged only after the public list succeeds with a
                // non-null provider list.
                if (providerResult != null && providerResult.getError() == 0 && providerResult.getProviderinfo() != null) {
                    UserPrivateDateGetResult userPrivateDateGetResult = getUserPrivateDateGetResult();
                    if (userPrivateDateGetResult != null && userPrivateDateGetResult.getError() == 0 && userPrivateDateGetResult.getData() != null) {
                        try {
                            // Any parse or lookup failure in the private data is swallowed,
                            // leaving the public list as fetched.
                            mPrivateDataProviderList = (ArrayList<PrivateDataProviderInfo>) JSON.parseArray(userPrivateDateGetResult.getData(), PrivateDataProviderInfo.class);
                            for(PrivateDataProviderInfo privateDataProviderInfo : mPrivateDataProviderList) {
                                // Providers are appended for every entry matching both province
                                // and city ids, so several matching entries all contribute.
                                if(privateDataProviderInfo.getProvinceInfoId() == mProvinceInfo.getProvinceid() && privateDataProviderInfo.getCityInfoId() == mCityInfo.getCityid()) {
                                    providerResult.getProviderinfo().addAll(privateDataProviderInfo.getProviderList());
                                }
                            }
                        } catch (Exception e){}
                    }
                }
            } catch (Exception e) {
                // Any exception yields null, and onPostExecute then leaves the current list
                // unchanged.
                e.printStackTrace();
                return null;
            }

            return providerResult;
        }

        @Override
        protected void onPostExecute(final RmStbProviderInfoResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed whatever the outcome.
            progressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // The list is cleared first, so a successful response with no provider info leaves
                // an empty list.
                mProviderList.clear();
                if (result.getProviderinfo() != null) {
                    mProviderList.addAll(result.getProviderinfo());
                }

                mProviderAdapter.notifyDataSetChanged();
            }
        }
    }


}
