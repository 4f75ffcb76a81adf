/*
 * Shows a letter-grouped, searchable list of provinces for picking a set-top box province, and
 * hands the chosen one back to the calling activity. onCreate shows a progress dialog and runs
 * queryProvinceList on a worker thread. That call fills the local database from a signed HTTP
 * request, but only when the database holds no provinces. Back on the UI thread the layout is
 * inflated, initData groups the stored rows by letter, and setListener wires search and click
 * handling. A tapped row is returned as a ProvinceInfo with RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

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
import cn.com.broadlink.econtrol.plus.http.data.ProvinceInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceResult;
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

public class RMStbProvinceListActivity extends TitleActivity implements TextWatcher,
        GroupListView.OnItemClickListener {

    private CountryListView listView;
    private EditText editText;
    private ImageView mClearButton;
    private BLProgressDialog mBLProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_devices_set_top_box_choose_province);
        setBackWhiteVisible();
        mBLProgressDialog = BLProgressDialog.createDialog(this, R.string.str_querying);
        mBLProgressDialog.show();
        // The database query and the network call block, so they run off the UI thread. The list,
        // search field and clear button stay null until the posted Runnable has looked them up.
        new Thread(new Runnable() {

            @Override
            public void run() {
                queryProvinceList();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The dialog is dismissed before the real layout replaces the title-only
                        // content, so it is never left showing over the list.
                        mBLProgressDialog.dismiss();
                        setContentView(R.layout.country_list_page);
                        listView = (CountryListView) findViewById(R.id.clCountry);
                        editText = (EditText) findViewById(R.id.et_put_identify);
                        mClearButton = (ImageView) findViewById(R.id.iv_clear);
                        listView.init(RMStbProvinceListActivity.this, false,
                                initData());
                        setListener();
                    }
                });

            }
        }).start();

    }

    /**
     * Must run after the findViewById lookups in onCreate, since every field it touches is
     * assigned there.
     */
    private void setListener() {
        listView.setOnItemClickListener(this);
        editText.addTextChangedListener(this);
        mClearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Clearing the text fires onTextChanged with an empty string, which resets the
                // search, and afterTextChanged then hides this button.
                editText.setText(null);
            }
        });
    }

    private void queryProvinceList() {
        try {
            ProvinceCityInfoDao provinceCityInfoDao = new ProvinceCityInfoDao(getHelper());

            List<ProvinceCityInfo> provinceList = provinceCityInfoDao.queryProvinceAllList();

            // The server is queried only when the province table is empty. If the request fails,
            // nothing is stored, the list stays empty, and the next visit tries again.
            if (provinceList.isEmpty()) {
                UserHeadParam param = new UserHeadParam();
                param.setLoginsession(AppContents.getUserInfo().getSession());
                param.setUserid(AppContents.getUserInfo().getUserId());
                param.setLanguage(BLCommonUtils.getLanguage());
                param.setLicenseid(BLLet.getLicenseId());
                // The timestamp is in whole seconds, so 12345678 ms becomes "12345".
                param.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));

                JSONObject json = new JSONObject();
                json.put("locateid", 1);
                String sendData = json.toString();

                BLHttpPostAccessor accessor = new BLHttpPostAccessor(this);
                // The signature is computed over the URL with everything from the first '?'
                // removed, so "a/b?c=d" is signed as "a/b". A bare trailing '?' is kept, because
                // ".+" needs at least one character after it.
                param.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST().replaceAll("\\?.+", ""), null);
                
                ProvinceResult result = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST(),
                        param, sendData, ProvinceResult.class);
                // Rows are written only for a non-null result whose error code is 0.
                if (result != null && result.getError() == 0) {
                    provinceCityInfoDao.createProvinceList(result.getProvinceinfo());
                }
            }

        } catch (Exception e) {
            // Any failure is swallowed, and the UI is still built from whatever the database
            // already holds.
            e.printStackTrace();
        }
    }

    /**
     * Builds an ordered map from letter to rows, A to Z. The LinkedHashMap keeps that insertion
     * order, and letters with no provinces get no entry. If a SQLException occurs, the sections
     * collected so far are returned.
     */
    private HashMap<Character, ArrayList<String[]>> initData() {
        ArrayList<String[]> mList;

        LinkedHashMap<Character, ArrayList<String[]>> sections = new LinkedHashMap<Character, ArrayList<String[]>>();
        try {

            ProvinceCityInfoDao provinceCityInfoDao = new ProvinceCityInfoDao(getHelper());
            Character[] letters = {
                    'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
                    'Y', 'Z'
            };
            for (int i = 0; i < letters.length; i++) {
                // Runs one query per letter, so up to 26 queries are made on the UI thread.
                List<ProvinceCityInfo> provinceListByLetter = provinceCityInfoDao
                        .queryProvinceList(String.valueOf(letters[i]));
                if (!provinceListByLetter.isEmpty()) {
                    mList = new ArrayList<String[]>();
                    for (int j = 0; j < provinceListByLetter.size(); j++) {
                        // Each row is {name, id as a decimal string}. onItemClick reads index 0
                        // and index 1 back in that layout.
                        mList.add(new String[] {
                                provinceListByLetter.get(j).getName(),
                                String.valueOf(provinceListByLetter.get(j).getMyId())
                        });
                    }
                    sections.put(letters[i], mList);
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return sections;

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every keystroke and passes the lowercased text to the list's filter.
        listView.onSearch(s.toString().toLowerCase());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear button is visible only while there is text to clear.
        if (s.length() != 0) {
            mClearButton.setVisibility(View.VISIBLE);
        } else {
            mClearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(GroupListView parent, View view, int groupPosition, int childPosition) {
        // A negative child position is ignored, so only child rows produce a result.
        if (childPosition < 0) {
            return;
        }
        String[] province = listView.getCountry(groupPosition, childPosition);
        ProvinceInfo  info = new ProvinceInfo();
        info.setProvince(province[0]);
        // Parses the id string written by initData back to a long, for example {"X", "12"} gives
        // 12L.
        info.setProvinceid(Long.parseLong(province[1]));

        Intent intent = new Intent();
        // The caller receives the selection under the "INTENT_ADDRESS" extra, and finish closes
        // the picker.
        intent.putExtra("INTENT_ADDRESS", info);
        setResult(RESULT_OK, intent);
        finish();
    }
}
