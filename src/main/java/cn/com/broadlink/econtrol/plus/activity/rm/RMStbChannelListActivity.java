/*
 * Shows a searchable list of TV channels, grouped under a localized "popular" section and then the
 * letters A to Z, so the user can pick one and return it to the caller. Channels are read from the
 * local channel table; only when that yields nothing is the list fetched from the cloud once,
 * stored, and read again. Loading runs on a worker thread behind a progress dialog, and the
 * layout, view lookups and listeners are set up on the UI thread only after that load ends. A
 * button opens the custom channel editor, and the nested task looks up province, city and provider
 * details before opening the same editor with them.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmBrandInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.QueryRmAreaInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.QueryRmCityInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.RmCityInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmQueryProviderInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.RmTvChannelResponse;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.view.AcBrandGroupListView;
import cn.com.broadlink.econtrol.plus.view.AcBrandListView;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class RMStbChannelListActivity extends TitleActivity implements TextWatcher, AcBrandGroupListView.OnItemClickListener {
    private EditText    editText;
    private AcBrandListView    listView;
    private ImageView mClearButton;
    private Button    mCustomChannelBtn;
    /**
     * Maps each section label to its channels; insertion order puts the popular section first,
     * then the letters in order. It is filled by initData on the worker thread and read by
     * listView.init only after that thread has finished loading.
     */
    private LinkedHashMap<String, ArrayList<BLRmBrandInfo>> mBrandData = new LinkedHashMap<String, ArrayList<BLRmBrandInfo>>();
    private BLProgressDialog mBLProgressDialog;
    private ModuleRelationInfo mModuleRelationInfo;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.str_devices_tv_station_list);
		setBackWhiteVisible();
		// May be null if the caller passed no relation info; it is only forwarded to the editor
		// here, but QueryAddressTask skips all requests when it is null.
		mModuleRelationInfo = (ModuleRelationInfo) getIntent().getSerializableExtra("INTENT_OBJECT");
		mBLProgressDialog = BLProgressDialog.createDialog(this,R.string.str_querying);
		mBLProgressDialog.show();
		// Database and network work stay off the UI thread, and the views do not exist until the
		// posted runnable calls setContentView.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				queryChannelList();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBLProgressDialog.dismiss();
						// findView and setListener must run after this call, because the view
						// lookups return views only from the inflated layout.
						setContentView(R.layout.rm_stb_channel_list_layout);
						findView();
						mCustomChannelBtn.setVisibility(View.VISIBLE);
						listView.init(RMStbChannelListActivity.this,mBrandData);
						setListener();
					}
				});
			}
		}).start();
	}

	private void findView(){
        listView = (AcBrandListView) findViewById(R.id.ac_brand_listview);
        editText = (EditText) findViewById(R.id.et_put_identify);
        mClearButton = (ImageView) findViewById(R.id.iv_clear);
        mCustomChannelBtn = (Button) findViewById(R.id.btn_custom_channel);
    }
	
	/**
	 * Local data comes first, so after a successful download later visits skip the network. Any
	 * exception is only printed, and the UI is then built with whatever mBrandData holds, which
	 * may be empty.
	 */
	private void queryChannelList() {
		try {
			initData();
			if (mBrandData.size() == 0) {

				UserHeadParam param = new UserHeadParam();
				param.setLoginsession(AppContents.getUserInfo().getSession());
				param.setUserid(AppContents.getUserInfo().getUserId());
				param.setLanguage(BLCommonUtils.getLanguage());
				param.setLicenseid(BLLet.getLicenseId());
				param.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
				// The regex strips the query string before signing, so a URL like "path?a=1" is
				// signed as "path".
				param.setSign(BLApiUrls.IrdaAPI.CLOUD_CHANNEL_LIST_BY_ID().replaceAll("\\?.+", ""), null);
				JSONObject jsonObject = new JSONObject();
				// The request body is an empty JSON object, "{}".
				String json = jsonObject.toString();
				BLHttpPostAccessor accessor = new BLHttpPostAccessor(this);
				RmTvChannelResponse response = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_CHANNEL_LIST_BY_ID(), param, json, RmTvChannelResponse.class);
				// Rows are stored only on error code 0 with a body; otherwise nothing is saved and
				// the reload below leaves the list empty.
				if (response != null && response.getError() == 0) {
					if (response.getRespbody() != null) {
						BLRmBrandInfoDao bLRmBrandInfoDao = new BLRmBrandInfoDao(getHelper());
						bLRmBrandInfoDao.createChannelList(response.getRespbody().getTvchannel());
					}
				}
				
				// Reload so mBrandData reflects the rows just inserted.
				initData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds mBrandData from scratch each call, which is why it clears first; queryChannelList
	 * may call it twice.
	 */
	private void initData() {
		try {
			mBrandData.clear();
			BLRmBrandInfoDao bLRmBrandInfoDao = new BLRmBrandInfoDao(getHelper());
			// Index 0 is the localized popular label and is served by the hot-list query; every
			// other entry is a letter passed to the per-letter query.
			String[] indexStrings = { getString(R.string.str_devices_popular), "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
					"X", "Y", "Z" };
			for (int i = 0; i < indexStrings.length; i++) {
				List<BLRmBrandInfo> brandInfos;
				if (i == 0) {
					brandInfos = bLRmBrandInfoDao.queryChannelHotList();
				} else {
					brandInfos = bLRmBrandInfoDao.queryChannelNorList(indexStrings[i]);
				}

				// Sections with no channels are left out, so the list shows only labels that have
				// entries.
				if (!brandInfos.isEmpty()) {
					mBrandData.put(indexStrings[i], (ArrayList<BLRmBrandInfo>) brandInfos);
				}
			}

		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}
	
    private void setListener() {
        listView.setOnItemClickListener(this);
        editText.addTextChangedListener(this);
        mClearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Clearing the text fires the watcher too: the clear button hides and the search
                // runs with an empty string.
                editText.setText(null);
            }
        });
        
        mCustomChannelBtn.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RMStbChannelListActivity.this, RMStbChannelCustomEditActivity.class);
				// The module extra is passed on unchanged from the intent that opened this screen.
				intent.putExtra("INTENT_MODULE", getIntent().getSerializableExtra("INTENT_MODULE"));
				intent.putExtra("INTENT_OBJECT", mModuleRelationInfo);
				startActivity(intent);
			}
		});
        
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The query is lower-cased before it is handed to the list's search.
        listView.onSearch(s.toString().toLowerCase());
    }

    @Override
    public void afterTextChanged(Editable s) {
    	// The clear button is shown only while the box holds text.
    	if(s.length() != 0){
    		mClearButton.setVisibility(View.VISIBLE);
    	}else{
    		mClearButton.setVisibility(View.GONE);
    	}
    }

	@Override
	public void onItemClick(View view, int groupPosition, int childPosition) {
		// Negative child positions are ignored, so a result is set only for an entry inside a
		// group.
		if (childPosition >= 0) {
			BLRmBrandInfo channel = listView.getCountry(groupPosition, childPosition);
			Intent intent = new Intent();
			intent.putExtra("INTENT_OBJECT", channel);
			setResult(Activity.RESULT_OK, intent);
			back();
		}
	}

	
	/**
	 * Runs three lookups in sequence (province, city, provider) and opens the editor only if all
	 * three succeed.
	 */
	private class QueryAddressTask extends AsyncTask<Void, Void, Void>{
		private BLProgressDialog progressDialog;
		private QueryRmCityInfoResult cityInfoResult;
		private RmQueryProviderInfoResult providerInfoResult;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = BLProgressDialog.createDialog(RMStbChannelListActivity.this, null);
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Without relation info no request is made, both results stay null, and
				// onPostExecute only dismisses the dialog.
				if(mModuleRelationInfo == null){
					return null;
				}
				BLHttpPostAccessor accessor = new BLHttpPostAccessor(RMStbChannelListActivity.this);
				UserHeadParam param = new UserHeadParam();
				param.setLoginsession(AppContents.getUserInfo().getSession());
				param.setUserid(AppContents.getUserInfo().getUserId());
				param.setLanguage(BLCommonUtils.getLanguage());
				param.setLicenseid(BLLet.getLicenseId());
				param.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("locateid", mModuleRelationInfo.getProvinceid());
				String json = jsonObject.toString();
				// One header object is reused for all three requests; the signature is recomputed
				// for each endpoint, while the timestamp is the one set once above.
				param.setSign(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID().replaceAll("\\?.+", ""), null);
				QueryRmAreaInfoResult provinceResult = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID(), param, json, QueryRmAreaInfoResult.class);
				
				JSONObject cityJsonObject = new JSONObject();
				cityJsonObject.put("locateid", mModuleRelationInfo.getCityid());
				String cityJson = cityJsonObject.toString();
				param.setSign(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID().replaceAll("\\?.+", ""), null);
				QueryRmAreaInfoResult cityResult = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID(), param, cityJson, QueryRmAreaInfoResult.class);
				cityInfoResult = new QueryRmCityInfoResult();
				// The province error takes priority; for example province 0 and city 5 give 5, and
				// province 3 with city 0 gives 3.
				cityInfoResult.setError(provinceResult.getError() != 0?provinceResult.getError():cityResult.getError());
				cityInfoResult.setMsg(provinceResult.getError() != 0?provinceResult.getMsg():cityResult.getMsg());
				// Names are filled in only when both lookups reported error 0.
				if(cityInfoResult.getError() == 0){
					RmCityInfo rmCityInfo = new RmCityInfo();
					rmCityInfo.setProvince(provinceResult.getRespbody().getName());
					rmCityInfo.setCity(cityResult.getRespbody().getName());
					cityInfoResult.setData(rmCityInfo);
				}
				
				JSONObject providerJsonObject = new JSONObject();
				providerJsonObject.put("providerid", mModuleRelationInfo.getProviderid());
				String providerJson = providerJsonObject.toString();
				param.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVIDER_BY_ID().replaceAll("\\?.+", ""), null);
				providerInfoResult = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVIDER_BY_ID(), param, providerJson, RmQueryProviderInfoResult.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// The editor opens only when both the provider and city results have error 0 and carry
			// data.
			if(providerInfoResult != null && providerInfoResult.getError() == 0 && providerInfoResult.getData() != null){
				if(cityInfoResult != null && cityInfoResult.getError() == 0 && cityInfoResult.getData() != null){
					// Skips starting the editor if this screen is already closing.
					if (isFinishing()) {
						return;
					}
					Intent intent = new Intent();
					intent.setClass(RMStbChannelListActivity.this, RMStbChannelCustomEditActivity.class);
					intent.putExtra("INTENT_MODULE", getIntent().getSerializableExtra("INTENT_MODULE"));
					intent.putExtra("INTENT_OBJECT", mModuleRelationInfo);
					intent.putExtra("INTENT_ADDRESS", cityInfoResult.getData());
	                intent.putExtra("INTENT_CAT", providerInfoResult.getData());
	                startActivity(intent);
				}
			}
		}
		
		
	}

}
