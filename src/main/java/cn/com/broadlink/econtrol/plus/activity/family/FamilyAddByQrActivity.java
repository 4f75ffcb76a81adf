/*
 * Lets the user type a family invitation code and look up the family it points to. Either the
 * keyboard Enter key or the button calls seachefamily, which ignores empty input and otherwise
 * starts QueryFamilyQrTask on the app's shared executor. The task lowercases the code, gets a
 * timestamp and key, signs the JSON request with MD5 and encrypts it with AES, then posts it to
 * the QR family info endpoint. On success it opens FamilyInfoJoinActivity with the code and the
 * returned family result. On failure it only closes the progress dialog.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.FamilyQrInfoParam;
import cn.com.broadlink.econtrol.plus.http.data.QueryQrFamilyResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

public class FamilyAddByQrActivity extends TitleActivity {
    
    private Button         mSaveBtn;
    
    private InputTextView mInputTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_add_by_qr_layout);
        setTitle(R.string.str_account_enter_code);
        setBackWhiteVisible();
        findView();
        setListener();

        mInputTextView.setTextHint(R.string.str_settings_enter_invitation_code);
        // Uses the email-address text variation for the code field.
        mInputTextView.getEditText().setInputType(EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
    }
    
    private void findView() {
        mSaveBtn = (Button) findViewById(R.id.btn_save);
        mInputTextView =  (InputTextView) findViewById(R.id.code_input_text);
    }
    
    private void setListener() {
        
        // Asks for a search action key on the soft keyboard.
        mInputTextView.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mInputTextView.getEditText().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Reacting only to ENTER key-down keeps the matching key-up from starting a second
                // lookup. Returning true consumes the event.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    seachefamily();
                    return true;
                }

                return false;
            }

        });
        
        mSaveBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                seachefamily();
            }
        });
    }
    
    private void seachefamily() {
        String text = mInputTextView.getTextString();
        // Empty input starts no request and shows no message.
        if(!TextUtils.isEmpty(text)){
            QueryFamilyQrTask familyTask = new QueryFamilyQrTask();
            // Runs on EControlApplication.FULL_TASK_EXECUTOR rather than AsyncTask's default
            // executor.
            familyTask.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, text);
        }
    }
    
    private class QueryFamilyQrTask extends AsyncTask<String, Void, QueryQrFamilyResult> {

        private BLProgressDialog blProgressDialog;
        /**
         * Stores the lowercased code so onPostExecute passes on exactly the value that was sent.
         */
        private String mQrInfo;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(FamilyAddByQrActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected QueryQrFamilyResult doInBackground(String... params) {
            // Lowercases with the default locale, so "AB12cd" is sent as "ab12cd".
            mQrInfo = params[0].toLowerCase();
            RequestTimestampResult request = BLFamilyTimestampPresenter.getTimestamp(FamilyAddByQrActivity.this);
            // A null timestamp response or a non-zero error returns null, and the user stays on
            // this screen.
            if (request != null && request.getError() == 0) {

                FamilyQrInfoParam qrInfo = new FamilyQrInfoParam();
                qrInfo.setUserid(AppContents.getUserInfo().getUserId());
                qrInfo.setQrcode(mQrInfo);
                String jsonString = JSON.toJSONString(qrInfo);
                // Signature is MD5 of JSON + fixed string + timestamp + user id; the body and the
                // signature come from the same JSON string.
                UserHeadParam userHeadParam = new UserHeadParam(request.getTimestamp(), BLEncryptUtils.MD5String(jsonString
                        + "REPLACE_WITH_API_SALT" + request.getTimestamp() + AppContents.getUserInfo().getUserId()));

                // Only session and user id go on the header; no family id is set for this request.
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                // The key from the timestamp response is turned into bytes and encrypts the JSON
                // body.
                byte[] contentBody = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(request.getKey()),
                        jsonString);

                return new BLHttpPostAccessor(FamilyAddByQrActivity.this).execute(BLApiUrls.Family.REQUEST_QRCODE_FAMILY_INFO(),
                        userHeadParam, contentBody, QueryQrFamilyResult.class);
            } else {
                return null;
            }

        }

        @Override
        protected void onPostExecute(QueryQrFamilyResult result) {
            super.onPostExecute(result);
            // The dialog is closed before the result is checked. A null or error result shows no
            // message and keeps the input screen.
            blProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                Intent intent = new Intent();
                intent.setClass(FamilyAddByQrActivity.this, FamilyInfoJoinActivity.class);
                intent.putExtra("INTENT_ID", mQrInfo);
                // The join screen gets both the lowercased code and the whole query result.
                intent.putExtra("INTENT_FAMILY", result);
                startActivity(intent);
            }
        }

    }
   
}
