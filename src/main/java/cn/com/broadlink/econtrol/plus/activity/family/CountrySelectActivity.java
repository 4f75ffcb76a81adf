/*
 * Shows a country, province and city picker in a fragment and acts on the place the user picks.
 * onCreate reads the family, new family name and starting location from the intent, then hands
 * that location to CountrySelectFragment. The fragment reports the pick through saveCountryInfo. A
 * caller that is NoLocTipActivity simply gets the pick back as a result. In every other case a
 * changed location starts SaveFamilyInfoTake, which gets a timestamp and key, creates a default
 * family if there is none, then posts a signed, encrypted edit request; on success the local
 * record is updated and the screen either opens the home page or returns a result.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.fragment.CountrySelectFragment;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyCreateParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyLocation;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import com.alibaba.fastjson.JSON;

public class CountrySelectActivity extends TitleActivity {

    /**
     * Looked up from the intent's family id; when the lookup yields null, SaveFamilyInfoTake
     * creates a default family and fills this field in from the background thread.
     */
    private BLFamilyInfo             mBlFamilyInfo;
    /**
     * Location the screen opened with. It is both the fragment's preselection and the baseline
     * saveCountryInfo compares against to decide whether a save request is needed.
     */
    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;
    private CountrySelectFragment    mCountrySelectFragment;
    /**
     * Name given to createDefaultFamilyInfo when the family has to be created here.
     */
    private String                   mNewFamilyName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the fragment is built, because the fragment's arguments depend on
        // mMatchCountryProvinceInfo.
        getIntentDataAndInit();
        setBackWhiteVisible();

        mCountrySelectFragment = new CountrySelectFragment();
        // With no starting location the fragment gets no arguments at all.
        if (mMatchCountryProvinceInfo != null) {
            Bundle mBundle = new Bundle();
            mBundle.putParcelable("INTENT_VALUE", mMatchCountryProvinceInfo.copy());
            mCountrySelectFragment.setArguments(mBundle);
        }
        // The fragment is added without addToBackStack, so it alone leaves the back-stack count at
        // zero.
        getSupportFragmentManager().beginTransaction().add(R.id.body, mCountrySelectFragment).commit();


    }

    private void getIntentDataAndInit() {
        String familyId = getIntent().getStringExtra("INTENT_FAMILY_ID");
        mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        mNewFamilyName = getIntent().getStringExtra("INTENT_NAME");
        mMatchCountryProvinceInfo = (MatchCountryProvinceInfo) getIntent().getParcelableExtra("INTENT_VALUE");
        setTitle(getString(R.string.str_locate_title));
    }

    @Override
    protected void back() {
        // Pops fragments that were pushed onto the back stack one at a time; only when none remain
        // does the activity itself go back.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
            super.back();
        } else {
            getSupportFragmentManager().popBackStack();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Receives the location picked in the fragment, which may be null or lack a country.
     */
    public void saveCountryInfo(MatchCountryProvinceInfo info) {
        String intent_class = getIntent().getStringExtra("INTENT_CLASS");
        // From NoLocTipActivity the pick is returned unchanged, null included, and nothing is sent
        // to the network.
        if (NoLocTipActivity.class.getName().equals(intent_class)) {
            Intent data = new Intent();
            data.putExtra("INTENT_VALUE", info);
            setResult(RESULT_OK, data);
            finish();
        } else {
            // A null pick or one without a country skips saving and falls through to super.back().
            if (info != null && info.getCountryInfo() != null) {
                // && binds tighter than ||, so each "both present and codes differ" pair is its
                // own term. Country codes are compared ignoring case. For province and city, a
                // level present on only one side counts as a change, both absent counts as equal,
                // and both present compares codes ignoring case. Example: start CN/44/no city,
                // pick cn/44/no city gives no change and just goes back; pick CN/44/4401 adds a
                // city, so the save task runs.
                if (mMatchCountryProvinceInfo == null || mMatchCountryProvinceInfo.getCountryInfo() == null
                        || !mMatchCountryProvinceInfo.getCountryInfo().getCode().equalsIgnoreCase(info.getCountryInfo().getCode())
                        || (mMatchCountryProvinceInfo.getProvincesInfo() != null && info.getProvincesInfo() == null)
                        || (mMatchCountryProvinceInfo.getProvincesInfo() == null && info.getProvincesInfo() != null)
                        || (mMatchCountryProvinceInfo.getProvincesInfo() != null && info.getProvincesInfo() != null) &&
                        !mMatchCountryProvinceInfo.getProvincesInfo().getCode().equalsIgnoreCase(info.getProvincesInfo().getCode())
                        || (mMatchCountryProvinceInfo.getCityInfo() == null && info.getCityInfo() != null)
                        || (mMatchCountryProvinceInfo.getCityInfo() != null && info.getCityInfo() == null)
                        || (mMatchCountryProvinceInfo.getCityInfo() != null && info.getCityInfo() != null) &&
                        !mMatchCountryProvinceInfo.getCityInfo().getCode().equalsIgnoreCase(info.getCityInfo().getCode())) {
                    // Returning here skips super.back(); the task finishes the activity itself on
                    // success and leaves it open on failure.
                    new SaveFamilyInfoTake().execute(info);
                    return;
                }
            }

            super.back();
        }

    }

    /**
     * Shows a progress dialog, does the timestamp, family and HTTP work off the main thread, then
     * updates local data only after the success toast is dismissed.
     */
    private class SaveFamilyInfoTake extends AsyncTask<MatchCountryProvinceInfo, Void, FamilyEditResult> {

        BLProgressDialog       blProgressDialog;
        FamilyCreateParam      familyCreateParam;
        /**
         * Kept so the dismiss listener can put the chosen location into the result intent.
         */
        MatchCountryProvinceInfo matchCountryProvinceInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(CountrySelectActivity.this, R.string.str_common_loading);
            blProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(MatchCountryProvinceInfo... params) {
            // The timestamp response also carries the key used to encrypt the body. Anything but
            // error 0 returns null, and onPostExecute then only dismisses the dialog.
            RequestTimestampResult request = BLFamilyTimestampPresenter.getTimestamp(CountrySelectActivity.this);
            if (request != null && request.getError() == 0) {
                //创建默认家庭
                if (mBlFamilyInfo == null) {
                    // Up to three tries, stopping at the first non-empty id. If all three fail,
                    // mBlFamilyInfo stays null and the task returns null below.
                    for (int index = 0; index < 3; index++) {
                        String familyId = mApplication.mBLFamilyManager.createDefaultFamilyInfo(getHelper(),
                                mNewFamilyName);
                        if (!TextUtils.isEmpty(familyId)) {
                            mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
                            break;
                        }
                    }
                }

                if (mBlFamilyInfo == null) {
                    return null;
                }
                // Every field but location is copied from the stored family, so the edit request
                // resends the current values next to the new location.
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
                matchCountryProvinceInfo = params[0];
                FamilyLocation location = new FamilyLocation();
                // The country is always present, because saveCountryInfo checked it; province and
                // city are set only when picked.
                location.setCountry(matchCountryProvinceInfo.getCountryInfo().getCode());
                if (matchCountryProvinceInfo.getProvincesInfo() != null) {
                    location.setProvince(matchCountryProvinceInfo.getProvincesInfo().getCode());
                }
                if (matchCountryProvinceInfo.getCityInfo() != null) {
                    location.setCity(matchCountryProvinceInfo.getCityInfo().getCode());
                }
                familyCreateParam.setLocation(location);
                // One serialization feeds both the signature and the encrypted body, so the two
                // always describe the same JSON.
                String jsonString = JSON.toJSONString(familyCreateParam);

                // Signature is MD5 of JSON + fixed string + timestamp + user id; the concatenation
                // order is part of the digest.
                UserHeadParam userHeadParam = new UserHeadParam(request.getTimestamp(), BLEncryptUtils
                        .MD5String(jsonString + "REPLACE_WITH_API_SALT" + request.getTimestamp() + AppContents
                                .getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                // The hex-style key string from the timestamp response becomes bytes and encrypts
                // the JSON with aesNoPadding.
                byte[] contentBody = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(request.getKey()),
                        jsonString);

                return new FamilyHttpPostAccesser(CountrySelectActivity.this).execute(BLApiUrls.Family
                        .EDIT_FAMILY_INFO(), mBlFamilyInfo.getFamilyId(), userHeadParam, contentBody,
                        FamilyEditResult.class);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(final FamilyEditResult result) {
            super.onPostExecute(result);
            // On success, the local update and navigation wait for the toast dialog to close. On
            // null or error only the dialog closes and the picker stays open.
            if (result != null && result.getError() == 0) {
                blProgressDialog.toastShow(getString(R.string.set_success), R.drawable.icon_ok);
                blProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        // Stores the server's new version so the local record matches what the
                        // next edit request will send.
                        mBlFamilyInfo.setVersion(result.getVersion());

                        if (familyCreateParam.getLocation() != null) {
                            // The location is kept locally as the JSON text of the FamilyLocation
                            // that was sent.
                            mBlFamilyInfo.setLocation(JSON.toJSONString(familyCreateParam.getLocation()));
                        }
                        mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);

                        Intent intent = new Intent();
                        intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                        // An empty intent family id means the family was created in this task, so
                        // the home page opens at page id 1. Otherwise the caller receives the
                        // family id and the chosen location.
                        if (TextUtils.isEmpty(getIntent().getStringExtra("INTENT_FAMILY_ID"))) {
                            intent.putExtra("INTENT_PAGE_ID", 1);
                            intent.setClass(CountrySelectActivity.this, HomePageActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            intent.putExtra("INTENT_VALUE", matchCountryProvinceInfo);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });
            } else {
                blProgressDialog.dismiss();
            }
        }
    }

}
