/*
 * Edits the postcode and mailing address of a family. The family is loaded from the family manager
 * when INTENT_FAMILY_ID is given, and taken from the serialized INTENT_FAMILY extra otherwise.
 * When the family has no id yet, the save button returns the two values as the activity result.
 * When it has an id, SaveFamilyInfoTake posts the whole family record with the new values to the
 * edit endpoint. On success the local record, with the new version, is stored through the family
 * manager and the screen closes.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyCreateParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

public class FamilyAddressEditActivity extends TitleActivity {

    private TextView       mPostCodeView;
    private TextView       mAddressView;
    private BLFamilyInfo   mBlFamilyInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_family_address_edit_layout);
        setTitle(R.string.str_settings_place_address);
        setBackWhiteVisible();

        Intent intent = getIntent();
        String familyId = intent.getStringExtra("INTENT_FAMILY_ID");
        // An id extra takes priority; the serialized family is used only when no id was passed.
        if (familyId != null) {
        
            mBlFamilyInfo = mApplication.mBLFamilyManager.queryFamilyInfo(familyId);
        } else {
            mBlFamilyInfo = (BLFamilyInfo) intent.getSerializableExtra("INTENT_FAMILY");
        }

        findView();

        // Runs after findView because it writes the family's current values into the two views
        // found there.
        initView();

        setListener();
    }

    private void findView() {
        mPostCodeView = (TextView) findViewById(R.id.post_code_view);
        mAddressView = (TextView) findViewById(R.id.address_view);
    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                
                // The values are read at click time, so whatever the user typed is saved.
                String postCode = mPostCodeView.getText().toString();
                String address = mAddressView.getText().toString();
                
                saveFamilyInfo(postCode, address);
                
            }
        });
    }

    private void initView() {
        if (mBlFamilyInfo != null) {
            mPostCodeView.setText(mBlFamilyInfo.getPostcode());
            mAddressView.setText(mBlFamilyInfo.getAddress());
        }
    }

    private void saveFamilyInfo(String postCode, String address) {
        // An empty id means the family has not been created on the server, so the values are
        // handed back instead; FamilyCreateNameActivity reads them under INTENT_ID and
        // INTENT_ADDRESS for its EDIT_FAMILY_NAME request.
        if (TextUtils.isEmpty(mBlFamilyInfo.getFamilyId())) {
            Intent intent = new Intent();
            intent.putExtra("INTENT_ID", postCode);
            intent.putExtra("INTENT_ADDRESS", address);
            setResult(RESULT_OK, intent);
            back();
        } else {
            // Runs on the application's FULL_TASK_EXECUTOR rather than AsyncTask's default
            // executor; params[0] is the postcode and params[1] the address.
            new SaveFamilyInfoTake().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, postCode, address);
        }
    }

    private class SaveFamilyInfoTake extends AsyncTask<String, Void, FamilyEditResult> {

        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(FamilyAddressEditActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {

            RequestTimestampResult timestampInfo = BLFamilyTimestampPresenter
                    .getTimestamp(FamilyAddressEditActivity.this);
            if (timestampInfo != null && timestampInfo.getError() == 0) {
                // The edit request reuses the create parameter type, and every field except
                // postcode and address is copied from the current family, so only those two change
                // on the server.
                FamilyCreateParam familyCreateParam = new FamilyCreateParam();
                familyCreateParam.setUserid(AppContents.getUserInfo().getUserId());
                familyCreateParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                familyCreateParam.setName(mBlFamilyInfo.getName());
                familyCreateParam.setFamilylimit(mBlFamilyInfo.getPermissions());
                familyCreateParam.setPostcode(params[0]);
                familyCreateParam.setMailaddress(params[1]);
                
                familyCreateParam.setLatitude(mBlFamilyInfo.getLatitude());
                familyCreateParam.setLongitude(mBlFamilyInfo.getLongitude());
                familyCreateParam.setOrder(mBlFamilyInfo.getOrderIndex());
                // Sends the version held locally; the version returned on success replaces it.
                familyCreateParam.setVersion(mBlFamilyInfo.getVersion());
                familyCreateParam.setCity(mBlFamilyInfo.getCity());
                familyCreateParam.setArea(mBlFamilyInfo.getArea());
                familyCreateParam.setProvince(mBlFamilyInfo.getProvince());
                familyCreateParam.setLocation(mBlFamilyInfo.getLocationObject());

                String param = JSON.toJSONString(familyCreateParam);
                // The signature uses the same scheme as the other family requests: MD5 over the
                // JSON, the constant string, the timestamp and the user id.
                UserHeadParam headParam = new UserHeadParam(timestampInfo.getTimestamp(),
                        BLEncryptUtils.MD5String(param + "YOUR_SIGN_KEY" + timestampInfo.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                // The family id goes into the header and is also passed to the accessor along with
                // the encrypted body.
                headParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                byte[] data = BLEncryptUtils.aesNoPadding(
                        BLCommonUtils.parseStringToByte(timestampInfo.getKey()), param);
                return new FamilyHttpPostAccesser(FamilyAddressEditActivity.this)
                        .execute(BLApiUrls.Family.EDIT_FAMILY_INFO(), mBlFamilyInfo.getFamilyId(), headParam, data,
                                FamilyEditResult.class);

            }

            // A timestamp failure returns null, so onPostExecute only dismisses the dialog and the
            // screen stays open.
            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult info) {
            super.onPostExecute(info);
            blProgressDialog.dismiss();
            // Any failure leaves the local record untouched, and no message is shown.
            if (info != null && info.getError() == 0) {
                // Values are reread from the views rather than taken from the task params.
                mBlFamilyInfo.setPostcode(mPostCodeView.getText().toString());
                mBlFamilyInfo.setAddress(mAddressView.getText().toString());
                // The server's new version is stored so the next edit sends the current one.
                mBlFamilyInfo.setVersion(info.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                back();
            }
        }

    }
}
