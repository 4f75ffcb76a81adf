/*
 * Runs the screen for creating a new family (place) from a typed name. The save button and the
 * keyboard Enter key both check the name and, if it passes, run a background task that creates a
 * default family and then opens the home page. Child screens for country, icon and address send
 * results back through onActivityResult, which updates the views and the pending family info. The
 * country line is filled either from a country/province match on the located country, after the
 * country data has downloaded, or from the user's own pick.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.itfs.OnCountryDataDownLoadListener;
import cn.com.broadlink.econtrol.plus.mvp.presenter.CountryContentProvider;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;

import java.io.File;

public class FamilyCreateNameActivity extends TitleActivity {
    /**
     * Request codes that onActivityResult uses to tell apart the results of the child screens.
     */
    private static final int EDIT_FAMILY_NAME = 4;
    private static final int EDIT_FAMILY_ICON = 5;
    private static final int EDIT_COUNTRY = 6;

    private LinearLayout.LayoutParams mParams;
    private GeocodeSearch             geocoderSearch;
    private AMapLocationClient        locationClient        = null;
    /**
     * Set to true once a returned address differs from the stored one and a geocode query has been
     * sent for it.
     */
    private boolean                   mAddressEdit          = false;
    private boolean                   mOnLocationChanged    = false;
    /**
     * Becomes true only after the country data download reports status 0.
     */
    private boolean                   mInitCountrySuccess   = false;
    /**
     * Location names used for matching; matching is skipped while mLocationCountry is null.
     */
    private String                    mLocationProvince;
    private String                    mLocationCountry;
    private LinearLayout              mContainerLayout;
    private BLFamilyInfo              mBlFamilyInfo;
    private TextView                  mFamilyAddressView;
    private Button                    mSaveBtn;
    private TextView                  mCountryView;
    private AMap                      mAMap;
    private LinearLayout              mAddressLayout;
    private LinearLayout              mIconLyaout;
    private InputTextView             mFamilyNameView;
    private ImageView                 mFamilyIconView;
    private String                    mIconPath;
    private CountryContentProvider    mCountryContentProvider;
    private RegeocodeAddress          mRegeocodeResult;
    /**
     * Current country/province choice; it is passed to CountrySelectActivity and replaced by that
     * screen's result.
     */
    private MatchCountryProvinceInfo  mMatchCountryProvinceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_create_layout);
        setTitle(R.string.str_settings_create_new_place);
        setBackWhiteVisible();
        mCountryContentProvider = CountryContentProvider.getInstance(this);

        findView();
        setListener();
        // Holds the postcode and address gathered from child screens; createFamily passes only the
        // name to the creation task.
        mBlFamilyInfo = new BLFamilyInfo();
        mFamilyNameView.getEditText().setTextColor(getResources().getColor(R.color.bl_black_color));
        mFamilyNameView.getEditText().setHint(R.string.str_settings_place_name);
        // Caps the place name at 50 characters.
        mFamilyNameView.setMaxLength(50);
    }

    private void findView() {
        mFamilyIconView = (ImageView) findViewById(R.id.fiamily_icon_view);
        mFamilyNameView = (InputTextView) findViewById(R.id.family_name_view);
        mFamilyAddressView = (TextView) findViewById(R.id.family_address_view);
        mCountryView = (TextView) findViewById(R.id.country_view);
        mContainerLayout = (LinearLayout) findViewById(R.id.map_container);
        mIconLyaout = (LinearLayout) findViewById(R.id.icon_layout);
        mAddressLayout = (LinearLayout) findViewById(R.id.address_layout);
        mSaveBtn = (Button) findViewById(R.id.btn_save);
    }

    private void setListener() {
        mAddressLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(FamilyCreateNameActivity.this, CountrySelectActivity.class);
                // Passes the current match, which may still be null, and waits for the
                // EDIT_COUNTRY result.
                intent.putExtra("INTENT_VALUE", mMatchCountryProvinceInfo);
                startActivityForResult(intent, EDIT_COUNTRY);
            }

        });
        mSaveBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                createFamily();
            }

        });

        // Lets Enter on the keyboard save, just like the button. Checking ACTION_DOWN runs
        // createFamily once per press instead of again on key-up, and returning true consumes the
        // key.
        mFamilyNameView.getEditText().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    createFamily();
                    consumed = true;
                }
                return consumed;
            }
        });
    }

    private void createFamily() {
        String nameString = mFamilyNameView.getTextString();
        // Nothing is started when validation fails; checkInputMessage has already shown a toast.
        if (checkInputMessage(nameString)) {
            new CreateDefaultFamilyTask().execute(nameString);
        }
    }

    /**
     * Blocks the screen with a dialog that cannot be cancelled until creation finishes, so a
     * second save cannot be started from the dialog.
     */
    private class CreateDefaultFamilyTask extends AsyncTask<String, Void, String> {
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(FamilyCreateNameActivity.this);
            progressDialog.setMessage(R.string.str_common_saving);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Creation runs off the UI thread; the returned family id is handed to onPostExecute.
            return mApplication.mBLFamilyManager.createDefaultFamilyInfo(getHelper(), params[0]);
        }

        @Override
        protected void onPostExecute(String familyId) {
            super.onPostExecute(familyId);
            progressDialog.dismiss();
            // A null id leaves the user on this screen after the dialog closes, with no further
            // message from this method.
            if (familyId != null) {
                toHomePageActivity(familyId);
            }
        }
    }

    private void initData() {
        // The isFinishing check keeps a late download callback from updating a closing screen; any
        // status other than 0 leaves mInitCountrySuccess false.
        mCountryContentProvider.initData(new OnCountryDataDownLoadListener() {

            @Override
            public void onDownLoad(int status) {
                if (!isFinishing() && status == 0) {
                    mInitCountrySuccess = true;
                    matchCountryProvinceInfo();
                }
            }
        });
    }

    private void matchCountryProvinceInfo() {
        if (mLocationCountry != null) {
            mMatchCountryProvinceInfo = mCountryContentProvider.matchCountryProvinceByName(
                    mLocationCountry, mLocationProvince);
            // only fill the country view when the user has not chosen one yet
            boolean flag = TextUtils.isEmpty(mCountryView.getText().toString());
            refreshCountryView(flag);
        }
    }

    /**
     * Returns true only for a non-empty name that is not already used. For example, an empty name
     * shows the enter-name toast and a duplicate shows the rename toast; both return false.
     */
    private boolean checkInputMessage(String nameString) {
        boolean flag = false;
        if (TextUtils.isEmpty(nameString)) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
        } else if (existName(nameString)) {
            BLCommonUtils.toastShow(this, R.string.str_scene_rename);
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * The name is checked only against families whose admin id equals the current user's id, so a
     * family run by someone else may share the name. Matching uses String.equals, so it is exact
     * and case-sensitive.
     */
    private boolean existName(String name) {
        boolean flag = false;
        for (int i = 0; i < mApplication.mBLFamilyManager.getFamilyList().size(); i++) {
            BLFamilyInfo familyInfo = mApplication.mBLFamilyManager.getFamilyList().get(i);
            if (familyInfo.getAdminId().equals(AppContents.getUserInfo().getUserId())) {
                if (familyInfo.getName().equals(name)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This result carries a postcode and an address.
        if (requestCode == EDIT_FAMILY_NAME && resultCode == RESULT_OK) {
            String postCode = data.getStringExtra("INTENT_ID");
            String address = data.getStringExtra("INTENT_ADDRESS");
            // A geocode query is sent only when no address was stored yet or the new one differs.
            // For example, picking the same address twice sends one query.
            if (mBlFamilyInfo.getAddress() == null
                    || !address.equals(mBlFamilyInfo.getAddress())) {
                mAddressEdit = true;
                GeocodeQuery query = new GeocodeQuery(address, null);
                geocoderSearch.getFromLocationNameAsyn(query);
            }
            mBlFamilyInfo.setPostcode(postCode);
            mBlFamilyInfo.setAddress(address);

            // An empty address shows the "specify location" prompt instead of blank text.
            if (TextUtils.isEmpty(mBlFamilyInfo.getAddress())) {
                mFamilyAddressView.setText(R.string.str_settings_place_specify_location);
            } else {
                mFamilyAddressView.setText(mBlFamilyInfo.getAddress());
            }
        }
        if (requestCode == EDIT_FAMILY_ICON && resultCode == RESULT_OK) {

            // The icon screen returns a file path, and the preview bitmap is loaded from that
            // file.
            mIconPath = data.getStringExtra("INTENT_PHONE");
            mFamilyIconView.setImageBitmap(BLBitmapUtils.getBitmapFromFile(new File(mIconPath)));
        }

        if (requestCode == EDIT_COUNTRY && resultCode == RESULT_OK) {
            mMatchCountryProvinceInfo = data
                    .getParcelableExtra("INTENT_VALUE");
            // Passes true so the user's explicit choice always overwrites what the view shows.
            refreshCountryView(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When flag is false, or no match exists, the view is left as it is. Otherwise it shows the
     * country, plus a space and the province when one is present, for example "China Guangdong".
     */
    private void refreshCountryView(boolean flag) {
        if (mMatchCountryProvinceInfo != null && flag) {
            mCountryView.setText(mMatchCountryProvinceInfo.getCountryInfo().getCountry());
            if (mMatchCountryProvinceInfo.getProvincesInfo() != null) {
                mCountryView.append(" ");
                mCountryView.append(mMatchCountryProvinceInfo.getProvincesInfo().getProvince());

            }
        }
    }

    private void toHomePageActivity(String familyId) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_FAMILY_ID", familyId);
        // Tells HomePageActivity to open on its home page for the new family id.
        intent.putExtra("INTENT_PAGE_ID", HomePageActivity.PAGE_HOME);
        intent.setClass(this, HomePageActivity.class);
        startActivity(intent);
        // Called after startActivity so the home page is already launched when this screen leaves.
        back();
    }
}
