/*
 * Collects a new email address, checks that it is non-empty and well formed, then requests a
 * modify verification code for it in a background task. On success the next screen depends on
 * whether the user has a password set: without one it opens the password-reset screen, and with
 * one it opens the email-verify screen, passing on the password received by this activity. On
 * session errors it logs the user out, clears the static family info and restarts the account main
 * screen; other failures show a toast or an alert.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class AccountEmailEditActivity extends TitleActivity {

    private EditText mEmailView;

    private TextView mCurrentEmailView;

    /**
     * The currently bound address from INTENT_EMAIL, possibly null or empty, used only for the
     * hint line.
     */
    private String  mEamilString;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.account_eamil_edit_layout);
        setTitle(R.string.str_settings_safety_email);
        setBackWhiteVisible();

        mEamilString = getIntent().getStringExtra("INTENT_EMAIL");
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mEmailView = (EditText) findViewById(R.id.email_address_view);
        mCurrentEmailView = (TextView) findViewById(R.id.current_email_view);
    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_next, getResources().getColor(R.color.green), new OnSingleClickListener() {

                    @Override
                    public void doOnClick(View v) {

                        // An empty address is checked before the format, and both return before
                        // any request is made.
                        String newEamil = mEmailView.getText().toString();
                        if (TextUtils.isEmpty(newEamil)) {
                            BLCommonUtils.toastShow(AccountEmailEditActivity.this, R.string.str_input_new_email);
                            return;
                        } else if (!BLCommonUtils.isEmail(newEamil)) {
                            BLCommonUtils.toastShow(AccountEmailEditActivity.this, R.string.str_account_err_incalid_email);
                            return;
                        }
                        // The task keeps the address so it can pass it to the next screen.
                        new GetVerifyCodeTask().execute(newEamil);
                    }
                });
    }

    private void initView() {
        // With no bound address the "current email" line is hidden.
        if (TextUtils.isEmpty(mEamilString)) {
            mCurrentEmailView.setVisibility(View.GONE);
        } else {
            mCurrentEmailView.setVisibility(View.VISIBLE);
            mCurrentEmailView.setText(getString(R.string.str_format_current_email, mEamilString));
        }
    }

    /**
     * The progress dialog is shown before the request and dismissed before any branch runs, so
     * every outcome closes it.
     */
    class GetVerifyCodeTask extends AsyncTask<String, Void, BLBaseResult> {

        /**
         * Set on the worker thread in doInBackground and read in onPostExecute after the result
         * arrives.
         */
        private String            email;
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AccountEmailEditActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            email = params[0];
            // A network call, made off the UI thread.
            return BLAccount.sendModifyVCode(email);
        }


        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // A null result is reported as a network error. Any other nonzero error than a session
            // error shows the mapped message in an alert.
            if (result == null) {
                BLCommonUtils.toastShow(AccountEmailEditActivity.this, R.string.str_err_network);
            }else if(result.getError() != 0 && result.getError() != BLHttpErrCode.ERR_SESSION_INVALID && result.getError() != BLHttpErrCode.ERR_SESSION_OTHER && result.getError() != BLHttpErrCode.ERR_SESSION){
                BLAlert.showDilog(AccountEmailEditActivity.this, getString(R.string.str_common_hint), BLHttpErrCode.getErrorMsg(
                        AccountEmailEditActivity.this, result.getError()), getString(R.string.str_common_sure), null, null);
            }else if (result.getError() == 0) {
                // Success: the next screen is chosen by whether the account already has a
                // password.
                Intent intent = new Intent();
                if(!AppContents.getUserInfo().isPwdSetted()){
                    intent.setClass(AccountEmailEditActivity.this, AccountForgotPasswordResetActivity.class);
                    intent.putExtra("INTENT_EMAIL", email);
                    intent.putExtra("INTENT_EXTEND", getString(R.string.tip_bind_email_succ));
                }else{
                    // Passes on the INTENT_PASSWORD that AccountEmailShowActivity sends after
                    // checking the password; it is null if this activity was opened without it.
                    intent.putExtra("INTENT_PASSWORD",getIntent().getStringExtra("INTENT_PASSWORD"));
                    intent.putExtra("INTENT_EMAIL", email);
                    intent.setClass(AccountEmailEditActivity.this, AccountEmailVerifyActivity.class);
                }
                AccountEmailEditActivity.this.startActivity(intent);
            }else if(result.getError() == BLHttpErrCode.ERR_SESSION_INVALID || result.getError() == BLHttpErrCode.ERR_SESSION_OTHER || result.getError() == BLHttpErrCode.ERR_SESSION){
                // Shows the mapped message, logs out, drops the cached family info and returns to
                // the account main screen.
                BLCommonUtils.toastShow(AccountEmailEditActivity.this, BLHttpErrCode.getErrorMsg(AccountEmailEditActivity.this, result.getError()));
                AppContents.getUserInfo().loginOut();
                HomePageActivity.mBlFamilyInfo = null;

                Intent intent = new Intent(AccountEmailEditActivity.this, AccountMainActivity.class);
                // setFlags replaces any flags and addFlags then adds NEW_TASK, so both CLEAR_TOP
                // and NEW_TASK are set.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AccountEmailEditActivity.this.startActivity(intent);
            }
        }
    }
}
