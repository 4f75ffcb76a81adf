/*
 * Collects a name for a new family and starts creating it. The save button and the Enter key both
 * call gotoSetLoc. It checks that the name is non-empty and not used by another family this user
 * administers, then opens CountrySelectActivity with the name. When that returns OK with a family
 * id, HomePageActivity opens on that family and this screen closes. The address row opens the same
 * picker only to choose the country shown in mCountryView. createFamily and initData offer another
 * path: a default family created through the family manager, and country data matched against a
 * located country name.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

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
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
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

import java.io.File;

public class FamilyCreateNameActivity extends TitleActivity {

    private ImageView             mFamilyIconView;
    private InputTextView         mFamilyNameView;
    private TextView              mFamilyAddressView;
    private TextView              mCountryView;
    private Button                mSaveBtn;
    private LinearLayout          mContainerLayout;
    private LinearLayout          mIconLyaout;

    private BLFamilyInfo          mBlFamilyInfo;

    /**
     * Set when an EDIT_FAMILY_NAME result brings an address that differs from the stored one, or
     * when none was stored before.
     */
    private boolean               mAddressEdit    = false;
    private boolean               mOnLocationChanged = false;
    /**
     * Set only when the country data download reports error 0.
     */
    private boolean               mInitCountrySuccess = false;
    private LinearLayout          mAddressLayout;
    private CountryContentProvider mCountryContentProvider;
    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;
    private String mLocationCountry;
    private String mLocationProvince;
    private String mLocationCity;

    /**
     * Request codes that onActivityResult uses to tell the returning screens apart; each value is
     * distinct.
     */
    private static final int      EDIT_FAMILY_NAME  = 4;
    private static final int      EDIT_FAMILY_ICON  = 5;
    private static final int      EDIT_COUNTRY      = 6;
    private static final int      SELECT_COUNTRY    = 7;

    private String                mIconPath;
    private LinearLayout.LayoutParams mParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.family_create_layout);
        setTitle(R.string.str_settings_create_new_place);
        setBackWhiteVisible();
        mCountryContentProvider = CountryContentProvider.getInstance(this);
        findView();

        setListener();

        // An empty family record that holds the postcode and address returned by an address edit
        // before the family exists on the server.
        mBlFamilyInfo = new BLFamilyInfo();
        mFamilyNameView.getEditText().setTextColor(getResources().getColor(R.color.bl_black_color));
        mFamilyNameView.getEditText().setHint(R.string.str_settings_place_name);
        // The family name is capped at 50 characters.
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
                // Passes the current country match, which is null until a country has been chosen
                // or matched.
                intent.putExtra("INTENT_VALUE", mMatchCountryProvinceInfo);
                startActivityForResult(intent, SELECT_COUNTRY);
            }
        });
        mSaveBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                
                gotoSetLoc();
            }
        });

        // Reacts only to ACTION_DOWN, so one Enter press calls gotoSetLoc once and not again on
        // key up; returning true consumes the key.
        mFamilyNameView.getEditText().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {

                    gotoSetLoc();

                    return true;
                }
                return false;
            }
        });
    }
    
    private void gotoSetLoc() {
        String familyName = mFamilyNameView.getTextString();
        if (checkInputMessage(familyName)) {
            Intent intent = new Intent();
            intent.setClass(FamilyCreateNameActivity.this, CountrySelectActivity.class);
            intent.putExtra("INTENT_NAME", familyName);
            intent.putExtra("INTENT_VALUE", mMatchCountryProvinceInfo);
            // EDIT_COUNTRY tells onActivityResult to open the home page with the returned family
            // id.
            startActivityForResult(intent, EDIT_COUNTRY);
        } 
    }

    private void createFamily() {
        String familyName = mFamilyNameView.getTextString();
        if (checkInputMessage(familyName)) { 

            // The validated name is passed to the task as params[0].
            new CreateDefaultFamilyTask().execute(familyName);
        }
    }
    
    private void initData() {
        mCountryContentProvider.initData(new OnCountryDataDownLoadListener() {
            @Override
            public void onDownLoad(int error) {
                // The download callback can arrive after the activity starts closing, and then its
                // result is ignored.
                if (isFinishing()) {
                    return;
                }
                if (error == 0) {
                    mInitCountrySuccess = true;
                    matchCountryProvinceInfo();
                }
            }
        });
    }

    private void matchCountryProvinceInfo() {
        // Matches only once a located country name is known, and refreshes the view only while it
        // is empty, so a country the user picked is not overwritten.
        if (mLocationCountry != null) {
            mMatchCountryProvinceInfo = mCountryContentProvider.matchCountryProvinceByName(mLocationCountry, mLocationProvince, mLocationCity);
            refreshCountryView(TextUtils.isEmpty(mCountryView.getText().toString()));
        }
    }
    
    private boolean checkInputMessage(String familyName){
        if (TextUtils.isEmpty(familyName)) {
            BLCommonUtils.toastShow(FamilyCreateNameActivity.this, R.string.str_settings_enter_place_name);
            return false;
        } else if (existName(familyName)) {
            BLCommonUtils.toastShow(FamilyCreateNameActivity.this, R.string.str_scene_rename);
            return false;
        }
        return true;
    }

    private boolean existName(String familyName) {
        for (int i = 0; i < mApplication.mBLFamilyManager.getFamilyList().size(); i++) {
            BLFamilyInfo exitFamilyInfo = mApplication.mBLFamilyManager.getFamilyList().get(i);
            // Only families the current user administers count; the comparison is exact, so "home"
            // does not clash with "Home", and a family named "Home" with another admin does not
            // block the name.
            if (exitFamilyInfo.getAdminId().equals(AppContents.getUserInfo().getUserId())
                    && exitFamilyInfo.getName().equals(familyName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == EDIT_FAMILY_NAME && resultCode == RESULT_OK) {
            String postCode = data.getStringExtra("INTENT_ID");
            String address = data.getStringExtra("INTENT_ADDRESS");

            // A missing stored address counts as a change, as does any text that differs from it.
            if (mBlFamilyInfo.getAddress() == null || !address.equals(mBlFamilyInfo.getAddress())) {
                mAddressEdit = true;
            }

            mBlFamilyInfo.setPostcode(postCode);
            mBlFamilyInfo.setAddress(address);

            // An empty address shows the prompt to specify a location instead of blank text.
            if (TextUtils.isEmpty(mBlFamilyInfo.getAddress())) {
                mFamilyAddressView.setText(R.string.str_settings_place_specify_location);
            } else {
                mFamilyAddressView.setText(mBlFamilyInfo.getAddress());
            }
        }

        // This chain is separate from the EDIT_FAMILY_NAME check above, so each request code is
        // handled at most once.
        if (requestCode == EDIT_FAMILY_ICON && resultCode == RESULT_OK) {
            mIconPath = data.getStringExtra("INTENT_PHONE");
            mFamilyIconView.setImageBitmap(BLBitmapUtils.getBitmapFromFile(new File(mIconPath)));
        } else if (requestCode == EDIT_COUNTRY && resultCode == RESULT_OK) {
            // The picker returns both the chosen country match and the id of the family it
            // created.
            mMatchCountryProvinceInfo = (MatchCountryProvinceInfo) data.getParcelableExtra("INTENT_VALUE");
            String familyId = data.getStringExtra("INTENT_FAMILY_ID");
            toHomePageActivity(familyId);
        } else if (requestCode == SELECT_COUNTRY && resultCode == RESULT_OK) {
            mMatchCountryProvinceInfo = (MatchCountryProvinceInfo) data.getParcelableExtra("INTENT_VALUE");
            // Passing true refreshes the country text even when it is already set.
            refreshCountryView(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * With a false flag or no match the view is left unchanged; when a province exists it is
     * appended after a space, e.g. "China" then " Guangdong" gives "China Guangdong".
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
        intent.putExtra("INTENT_PAGE_ID", 1);
        intent.setClass(this, HomePageActivity.class);
        startActivity(intent);
        // Closes this screen after starting the home page, so back does not return to the name
        // form.
        back();
    }

    private class CreateDefaultFamilyTask extends AsyncTask<String, Void, String> {

        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(FamilyCreateNameActivity.this);
            progressDialog.setMessage(R.string.str_common_saving);
            // Cannot be cancelled, so the user cannot dismiss the dialog while the family is still
            // being created.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // Gives back the new family id, or null when creation fails.
            return mApplication.mBLFamilyManager.createDefaultFamilyInfo(getHelper(), params[0]);

        }

        @Override
        protected void onPostExecute(String familyId) {
            super.onPostExecute(familyId);

            progressDialog.dismiss();

            // On a null id the dialog is dismissed, no message is shown, and the user stays on the
            // form.
            if (familyId != null) {
                toHomePageActivity(familyId);
            }
        }

    }

}
