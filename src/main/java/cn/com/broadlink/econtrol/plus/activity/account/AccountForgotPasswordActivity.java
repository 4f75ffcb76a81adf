/*
 * Checks the typed account locally before any request. Only an email or phone number starts
 * SendRetrieveVCodeTask, which asks BLAccount for a retrieve code off the main thread. Success
 * opens the reset screen with the account under a key matching its type and closes this screen. A
 * server error shows its mapped message, and a null result shows the network error. In both
 * failure cases the user stays here to retry.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Forgot password: takes the account's phone number or email, sends it a code for a new
 * password, then opens AccountForgotPasswordResetActivity to enter the code and the new password.
 */
public class AccountForgotPasswordActivity extends TitleActivity {

    private InputTextView mAccountView;
    private Button        mNextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_forgot_password_layout);
        setTitle(R.string.str_account_forgot_password);
        setBackWhiteVisible();

        mAccountView = (InputTextView) findViewById(R.id.account_view);
        mNextBtn = (Button) findViewById(R.id.btn_next);
        mAccountView.setTextHint(R.string.str_account_hint_account);

        mNextBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Checks run in order: empty input gives the hint toast, and text that is neither
                // an email nor a phone number, such as "abc", gives the error toast. Only a valid
                // account reaches the request.
                String account = mAccountView.getTextString();
                if (TextUtils.isEmpty(account)) {
                    BLCommonUtils.toastShow(AccountForgotPasswordActivity.this, R.string.str_account_hint_account);
                } else if (!BLCommonUtils.isEmail(account) && !BLCommonUtils.isPhone(account)) {
                    BLCommonUtils.toastShow(AccountForgotPasswordActivity.this, R.string.str_account_err_account);
                } else {
                    new SendRetrieveVCodeTask().execute(account);
                }
            }
        });
    }

    private class SendRetrieveVCodeTask extends AsyncTask<String, Void, BLBaseResult> {

        private BLProgressDialog mBLProgressDialog;
        private String           mAccount;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBLProgressDialog = BLProgressDialog.createDialog(AccountForgotPasswordActivity.this, null);
            mBLProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // The account is kept on the task so that onPostExecute can choose the intent key from
            // it.
            mAccount = params[0];
            return BLAccount.sendRetrieveVCode(mAccount);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            mBLProgressDialog.dismiss();
            // An error of 0 means the code was sent. A non-null result with any other error shows
            // the message BLHttpErrCode maps for it, and a null result is reported as a network
            // error.
            if (result != null && result.getError() == 0) {
                Intent intent = new Intent();
                intent.putExtra(BLCommonUtils.isEmail(mAccount) ? "INTENT_EMAIL" : "INTENT_PHONE", mAccount);
                // The code is on its way: the reset screen starts with the resend wait.
                intent.putExtra("INTENT_CODE_SENT", true);
                intent.setClass(AccountForgotPasswordActivity.this, AccountForgotPasswordResetActivity.class);
                startActivity(intent);
                // Finishing here means going back from the reset screen skips this one.
                finish();
            } else if (result != null) {
                BLCommonUtils.toastShow(AccountForgotPasswordActivity.this, BLHttpErrCode.getErrorMsg(AccountForgotPasswordActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountForgotPasswordActivity.this, R.string.str_err_network);
            }
        }
    }
}
