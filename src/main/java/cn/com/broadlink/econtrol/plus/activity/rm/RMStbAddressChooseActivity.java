/*
 * Lets the user pick a province and a city for a set-top box and returns both to the caller. Both
 * may arrive in the intent. The buttons open list screens, whose picks come back through
 * onActivityResult with request codes 5 and 6. Save returns the pair only when both are set. With
 * no province given, a default is looked up in the local province table; if the table is empty, it
 * is filled from the cloud once, on a worker thread.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.dao.ProvinceCityInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.ProvinceCityInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CityInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProvinceResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

public class RMStbAddressChooseActivity extends TitleActivity {

    private BLProgressDialog mBLProgressDialog;
    private Button           mProvinceBtn;
    private Button           mCityBtn;

    private ProvinceInfo     mProvinceInfo;
    private CityInfo         mCityInfo;
    /**
     * Set before the first fetch so that running initData again afterwards cannot start a second
     * fetch, even if the table is still empty.
     */
    private boolean          mProvinceQueried;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rm_stb_address_choose_layout);
        setTitle(R.string.str_common_area);

        setBackWhiteVisible();

        // Either value may be null; initData fills in a default only when the province is missing.
        mProvinceInfo = (ProvinceInfo) getIntent().getSerializableExtra("INTENT_CROP_X");
        mCityInfo = (CityInfo) getIntent().getSerializableExtra("INTENT_CROP_Y");

        findView();

        setListener();

        initView();

        // initView runs before initData so that values from the intent show at once. initData
        // calls it again if it picks a default.
        initData();
    }

    private void findView() {
        mProvinceBtn = (Button) findViewById(R.id.btn_province);
        mCityBtn = (Button) findViewById(R.id.btn_city);
    }

    private void setListener() {

        mProvinceBtn.setOnClickListener(new OnSingleClickListener() {
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(RMStbAddressChooseActivity.this, RMStbProvinceListActivity.class);
                // Request code 5 marks a province pick in onActivityResult.
                startActivityForResult(intent, 5);
            }
        });

        mCityBtn.setOnClickListener(new OnSingleClickListener() {

            public void doOnClick(View v) {
                Intent intent = new Intent();
                // Passes the current province, which may be null, to the city list screen.
                intent.putExtra("INTENT_CROP_X", mProvinceInfo);
                intent.setClass(RMStbAddressChooseActivity.this, RMStbCityListActivity.class);
                // Request code 6 marks a city pick in onActivityResult.
                startActivityForResult(intent, 6);
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.no_find_device_bg), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Save needs both picks; otherwise a toast is shown and the screen stays open.
                if (checkMessage()) {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_CROP_X", mProvinceInfo);
                    intent.putExtra("INTENT_CROP_Y", mCityInfo);
                    setResult(RESULT_OK, intent);
                    back();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5 && resultCode == RESULT_OK) {
            ProvinceInfo province = (ProvinceInfo) data.getSerializableExtra("INTENT_ADDRESS");
            if (mProvinceInfo != null) {
                // A province with a different id clears the city, and so does the first province
                // pick. Picking the same province again keeps the city.
                if (province.getProvinceid() != mProvinceInfo.getProvinceid()) {
                    mProvinceInfo = province;
                    mCityInfo = null;
                }
            } else {
                mProvinceInfo = province;
                mCityInfo = null;
            }
            initView();
        } else if (requestCode == 6 && resultCode == RESULT_OK) {
            // The city is replaced without checking it against the current province.
            mCityInfo = (CityInfo) data.getSerializableExtra("INTENT_ADDRESS");
            initView();
        }
    }

    private boolean checkMessage() {

        // A null province or a null city fails the check.
        if (mProvinceInfo == null || mCityInfo == null) {
            BLCommonUtils.toastShow(this, R.string.str_devices_set_top_box_choose_province_and_city);
            return false;
        }

        return true;
    }

    private void initData() {
        // With no province passed in, defaults to the first local match for "beijing". If the
        // local table is empty, it fetches once on a worker thread and then re-runs this method on the
        // UI thread to read the stored result.
        if (mProvinceInfo == null) {
            try {
                ProvinceCityInfoDao dao = new ProvinceCityInfoDao(getHelper());
                List<ProvinceCityInfo> list = dao.queryProvinceList("beijing");
                if (!list.isEmpty()) {
                    mProvinceInfo = new ProvinceInfo();
                    mProvinceInfo.setProvince(list.get(0).getName());
                    mProvinceInfo.setProvinceid(list.get(0).getMyId());
                    initView();
                } else if (!mProvinceQueried) {
                    // 第一次调用，进行网络请求获取信息
                    mProvinceQueried = true;
                    mBLProgressDialog = BLProgressDialog.createDialog(this, R.string.str_querying);
                    mBLProgressDialog.show();

                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            queryProvinceList();

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mBLProgressDialog.dismiss();
                                    initData();
                                }
                            });
                        }
                    }).start();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the worker thread started by initData. It fetches only when the whole province table
     * is empty, and stores the list only when the reply's error is 0. Every exception is caught,
     * so the UI callback that follows always runs.
     */
    private void queryProvinceList() {

        try {
            ProvinceCityInfoDao dao = new ProvinceCityInfoDao(getHelper());
            if (dao.queryProvinceAllList().isEmpty()) {
                UserHeadParam param = new UserHeadParam();
                param.setLoginsession(AppContents.getUserInfo().getSession());
                param.setUserid(AppContents.getUserInfo().getUserId());
                param.setLanguage(BLCommonUtils.getLanguage());
                param.setLicenseid(BLLet.getLicenseId());
                // Timestamp in whole seconds since the epoch.
                param.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000));

                JSONObject json = new JSONObject();
                json.put("locateid", 1);

                String params = json.toString();
                BLHttpPostAccessor accessor = new BLHttpPostAccessor(this);
                // The sign is computed over the URL with everything from the first '?' onward
                // removed, while the request itself uses the full URL.
                param.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST().replaceAll("\\?.+", ""), null);
                ProvinceResult result = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVINCES_LIST(), param, params, ProvinceResult.class);
                if (result != null) {
                    if (result.getError() == 0) {
                        dao.createProvinceList(result.getProvinceinfo());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the current picks into the button texts; a null pick clears its text.
     */
    private void initView() {
        if (mProvinceInfo != null) {
            mProvinceBtn.setText(mProvinceInfo.getProvince());
        } else {
            mProvinceBtn.setText(null);
        }

        if (mCityInfo != null) {
            mCityBtn.setText(mCityInfo.getCity());
        } else {
            mCityBtn.setText(null);
        }
    }
}
