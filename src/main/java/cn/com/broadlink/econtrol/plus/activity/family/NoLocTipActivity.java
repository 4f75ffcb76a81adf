/*
 * Shows a prompt for a family that has no stored location and saves the location the user picks.
 * The family is loaded from the family manager by the "INTENT_FAMILY_ID" extra. Tapping the
 * country row opens CountrySelectActivity, and onActivityResult keeps the returned
 * MatchCountryProvinceInfo and enables the done button. Done runs SaveFamilyInfoTake, which gets a
 * timestamp and key, resends the family's fields plus the new location as a signed, AES-encrypted
 * edit request, and on success stores the new version and location locally. Cancel and back both
 * call mApplication.finish() instead of this activity's finish().
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyCreateParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyLocation;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

public class NoLocTipActivity extends TitleActivity {
    public EControlApplication mApplication;
    /**
     * Null when the id matches no family; the save task then returns without sending a request.
     */
    private BLFamilyInfo       mBlFamilyInfo;
    private Button             mDoneBtn;
    
    private TextView                mContryView;
    /**
     * Null until the picker returns a result; the done button stays grey and unclickable while it
     * is null.
     */
    private MatchCountryProvinceInfo mCountryInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_loc_tip_layout);
        mApplication  = (EControlApplication) getApplication();
        // The extra may be missing; a missing or empty id later makes a successful save open the
        // home page.
        String familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        // findView must run first because initView and setListener both use the views it looks up.
        findView();
        initView();
        setListener();
    }

    private void initView() {
        setTitle(getString(R.string.str_locate_title));
        setLeftButtonOnClickListener(R.string.str_common_cancel, -1, 0, new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                mApplication.finish();
            }
        });
        // Only onActivityResult assigns mCountryInfo, so on creation it is null and this branch
        // greys out the button.
        if(mCountryInfo ==null){
            mDoneBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_normal));
            mDoneBtn.setClickable(false);
        }else{
            mDoneBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_yellow_selector));
            mDoneBtn.setClickable(true);
        }

    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes getIntent() return this intent, so the home-page check after saving
        // reads this one, not the launching intent.
        super.onNewIntent(intent);
        setIntent(intent);
        String familyId = intent.getStringExtra("INTENT_FAMILY_ID");
        // Only the family is reloaded; the chosen country and the button state stay as they were.
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
    }

    private void findView() {
        mContryView = (TextView) findViewById(R.id.contry_view);
        mDoneBtn   = (Button)findViewById(R.id.done_btn);
        
    }

    private void setListener() {
        mContryView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                Intent intent = new Intent();
                intent.setClass(NoLocTipActivity.this, CountrySelectActivity.class);
                // Passes the home page's static family id, not this activity's mBlFamilyInfo.
                intent.putExtra("INTENT_FAMILY_ID", HomePageActivity.mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_CLASS", NoLocTipActivity.class.getName());
                // onActivityResult never checks request code 1, so any OK result with data is read
                // as a country pick.
                startActivityForResult(intent, 1);
            }
        });
        mDoneBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                // Repeats the clickable check, so no save starts before a country is chosen.
                if (mCountryInfo != null) {
                    new SaveFamilyInfoTake().execute(mCountryInfo);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        mApplication.finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // Expects the selection as a parcelable under "INTENT_VALUE"; province and city
                // inside it may be null.
                mCountryInfo = (MatchCountryProvinceInfo)data.getParcelableExtra("INTENT_VALUE");
                // The button is enabled only when the country part is present, because the save
                // task reads its code.
                if(mCountryInfo.getCountryInfo()!=null){
                    mContryView.setText(mCountryInfo.getCountryInfo().getCountry());
                    mDoneBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_yellow_selector));
                    mDoneBtn.setClickable(true);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * onPreExecute shows the dialog on the UI thread, doInBackground does the network call, and
     * onPostExecute handles the result. familyCreateParam is kept in a field so the success
     * handler stores the same location that was sent.
     */
    private class SaveFamilyInfoTake extends AsyncTask<MatchCountryProvinceInfo, Void, FamilyEditResult> {

        BLProgressDialog blProgressDialog;
        FamilyCreateParam familyCreateParam;
        MatchCountryProvinceInfo  matchCountryProvinceInfo;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(NoLocTipActivity.this, R.string.str_common_loading);
            blProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(MatchCountryProvinceInfo... params) {
            FamilyEditResult result = null;
            // One call supplies both the timestamp signed into the token and the key used to
            // encrypt the body; when it is null or its error is nonzero, nothing is sent and null
            // is returned.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(NoLocTipActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                if (mBlFamilyInfo == null) {
                    return result;
                }
                // Copies every stored family field, so the edit resends the family unchanged
                // except for the location.
                familyCreateParam = new FamilyCreateParam();
                familyCreateParam.setUserid(AppContents.getUserInfo().getUserId());
                familyCreateParam.setName(mBlFamilyInfo.getName());
                familyCreateParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                familyCreateParam.setFamilylimit(mBlFamilyInfo.getPermissions());
                familyCreateParam.setPostcode(mBlFamilyInfo.getPostcode());
                familyCreateParam.setLatitude(mBlFamilyInfo.getLatitude());
                familyCreateParam.setLongitude(mBlFamilyInfo.getLongitude());
                familyCreateParam.setOrder(mBlFamilyInfo.getOrderIndex());
                familyCreateParam.setVersion(mBlFamilyInfo.getVersion());
                familyCreateParam.setCity(mBlFamilyInfo.getCity());
                familyCreateParam.setArea(mBlFamilyInfo.getArea());
                familyCreateParam.setProvince(mBlFamilyInfo.getProvince());
                familyCreateParam.setMailaddress(mBlFamilyInfo.getAddress());
                matchCountryProvinceInfo= params[0];
                FamilyLocation location = new FamilyLocation();
                // The country code is always set; province and city are set only when chosen, so a
                // country-only pick sends a location with both of them left unset.
                location.setCountry(matchCountryProvinceInfo.getCountryInfo().getCode());
                if (matchCountryProvinceInfo.getProvincesInfo() != null) {
                    location.setProvince(matchCountryProvinceInfo.getProvincesInfo().getCode());
                }
                if (matchCountryProvinceInfo.getCityInfo() != null) {
                    location.setCity(matchCountryProvinceInfo.getCityInfo().getCode());
                }
                familyCreateParam.setLocation(location);
                // This one string is both hashed into the token and encrypted as the body;
                // changing one without the other breaks the match between them.
                String jsonParam = JSON.toJSONString(familyCreateParam);
                // Token is the MD5 of the JSON, then the constant string, then the timestamp, then
                // the user id, joined in that order; for JSON J, timestamp T and user U the hashed
                // text is J, the constant, T, U.
                UserHeadParam headParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(jsonParam + "YOUR_TOKEN_SALT" +timestampResult.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                headParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                // The key string is converted to bytes, then the JSON is encrypted with no
                // padding.
                byte[] encryptData = BLEncryptUtils.aesNoPadding(
                        BLCommonUtils.parseStringToByte(timestampResult.getKey()), jsonParam);
                result = new FamilyHttpPostAccesser(NoLocTipActivity.this).execute(
                        BLApiUrls.Family.EDIT_FAMILY_INFO(), mBlFamilyInfo.getFamilyId(), headParam, encryptData,
                        FamilyEditResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(final FamilyEditResult result) {
            super.onPostExecute(result);
            // On a null result or a nonzero error the dialog just closes with no message, and the
            // activity stays open so the user can try again.
            if (result != null && result.getError() == 0) {
                blProgressDialog.toastShow(getString(R.string.set_success), R.drawable.icon_ok);
                // Local changes wait until the success toast is dismissed, and only then does the
                // activity close.
                blProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Saves the server's new version so later edits send the current one.
                        mBlFamilyInfo.setVersion(result.getVersion());
                        if(familyCreateParam.getLocation()!=null){
                            mBlFamilyInfo.setLocation(JSON.toJSONString(familyCreateParam.getLocation()));
                        }
                        mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);

                        // getIntent() returns the latest intent, including one delivered through
                        // onNewIntent; only when it has no family id is the home page opened with
                        // page id 1.
                        if(TextUtils.isEmpty(getIntent().getStringExtra("INTENT_FAMILY_ID"))){
                            Intent intent = new Intent();
                            intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                            intent.putExtra("INTENT_PAGE_ID", 1);
                            intent.setClass(NoLocTipActivity.this, HomePageActivity.class);
                            startActivity(intent);
                        }
                        finish();
                    }
                });
            } else {
                blProgressDialog.dismiss();
            }
        }
    }

}
