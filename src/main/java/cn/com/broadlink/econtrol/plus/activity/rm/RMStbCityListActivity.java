/*
 * Lets the user pick a city within the province passed in the intent and returns that city's name
 * and id to the caller. A worker thread first reads the province's cities from the local table,
 * and only when none are stored does it fetch them from the cloud and save them. The UI thread
 * then inflates the layout and builds letter-grouped entries through initData. Typing filters the
 * list, and tapping an entry sets the result and finishes.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.dao.ProvinceCityInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.ProvinceCityInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CityInfo;
import cn.com.broadlink.econtrol.plus.http.data.CityInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceInfo;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.CountryListView;
import cn.com.broadlink.econtrol.plus.view.GroupListView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class RMStbCityListActivity extends TitleActivity implements TextWatcher,
		GroupListView.OnItemClickListener {
	private CountryListView listView;
	private EditText editText;
	private ImageView mClearButton;
	private BLProgressDialog mBLProgressDialog;
	private ProvinceInfo mProvinceInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.str_devices_set_top_box_choose_city);
		setBackWhiteVisible();
		// The province must be present: initData dereferences it on the UI thread and catches only
		// SQLException there.
		mProvinceInfo = (ProvinceInfo) getIntent().getSerializableExtra("INTENT_CROP_X");
		
		mBLProgressDialog = BLProgressDialog.createDialog(this,R.string.str_querying);
		mBLProgressDialog.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				queryCityList();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mBLProgressDialog.dismiss();
						setContentView(R.layout.country_list_page);
						listView = (CountryListView) findViewById(R.id.clCountry);
						editText = (EditText) findViewById(R.id.et_put_identify);
						mClearButton = (ImageView) findViewById(R.id.iv_clear);
						// initData runs here on the UI thread, so the per-letter database queries
						// happen after the worker thread has finished.
						listView.init(RMStbCityListActivity.this, false, initData());
						setListener();
					}
				});
			}
		}).start();
	}
	
	private void setListener() {
		listView.setOnItemClickListener(this);
		editText.addTextChangedListener(this);
		mClearButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				editText.setText(null);
			}
		});
	}
	
	/**
	 * A non-empty local list skips the network entirely; exceptions are only printed, leaving the
	 * list to whatever is stored.
	 */
	private void queryCityList(){
		try {
			ProvinceCityInfoDao provinceCityInfoDao = new ProvinceCityInfoDao(getHelper());
			List<ProvinceCityInfo> list = provinceCityInfoDao.queryAllCityList(mProvinceInfo.getProvinceid());
			if(list.isEmpty()){
				
				UserHeadParam param = new UserHeadParam();
				param.setLoginsession(AppContents.getUserInfo().getSession());
				param.setUserid(AppContents.getUserInfo().getUserId());
				param.setLanguage(BLCommonUtils.getLanguage());
				param.setLicenseid(BLLet.getLicenseId());
				param.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));
				
				JSONObject jsonObject = new JSONObject();
				// The province id is sent as the location id, and the returned cities are stored
				// under that same id.
				jsonObject.put("locateid", mProvinceInfo.getProvinceid());
				String json = jsonObject.toString();
				BLHttpPostAccessor accessor = new BLHttpPostAccessor(this);
				param.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST().replaceAll("\\?.+", ""), null);
				CityInfoResult result = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST(), param, json, CityInfoResult.class);
				// On a failed request nothing is stored, so initData finds no cities and the list
				// stays empty.
				if (result != null && result.getError() == 0) {
					provinceCityInfoDao.createCityList(result.getCityinfo(), mProvinceInfo.getProvinceid());
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The LinkedHashMap keeps the letters in A to Z order, even though the declared return type is
	 * HashMap.
	 */
	private HashMap<Character, ArrayList<String[]>> initData() {
		HashMap<Character, ArrayList<String[]>> localCityList = new LinkedHashMap<Character, ArrayList<String[]>>();
		try {
			ProvinceCityInfoDao provinceCityInfoDao = new ProvinceCityInfoDao(getHelper());
			Character[] indexStrings = { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
					'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
					'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
			
			for (int i = 0; i < indexStrings.length; i++) {
				List<ProvinceCityInfo> list = provinceCityInfoDao.queryCityList(String.valueOf(indexStrings[i]), mProvinceInfo.getProvinceid());
				// Letters with no cities are left out of the map.
				if (!list.isEmpty()) {
					ArrayList<String[]> strArray = new ArrayList<String[]>();
					for (int j = 0; j < list.size(); j++) {
						// Each entry is a two-element pair: index 0 is the display name and index
						// 1 is the id as a decimal string, which onItemClick reads back.
						strArray.add(new String[]{list.get(j).getName(), String.valueOf(list.get(j).getMyId())});
					}
					localCityList.put(indexStrings[i], strArray);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return localCityList;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		listView.onSearch(s.toString().toLowerCase());
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() != 0) {
			mClearButton.setVisibility(View.VISIBLE);
		} else {
			mClearButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(GroupListView parent, View view, int groupPosition,
			int childPosition) {
		// Negative child positions are ignored, so only an entry inside a group returns a result.
		if (childPosition >= 0) {
			String[] city = listView.getCountry(groupPosition,
					childPosition);
			Intent intent = new Intent();
			CityInfo cityInfo = new CityInfo();
			cityInfo.setCity(city[0]);
			// The id string from the pair is parsed back to a long, so "1024" becomes 1024L.
			cityInfo.setCityid(Long.parseLong(city[1]));
			intent.putExtra("INTENT_ADDRESS", cityInfo);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
