/*
 * Shows the user's bound email, or an unbound state, and starts binding or changing it. Pressing
 * the button opens the email editor at once when no password is set; otherwise it prompts for the
 * password and checks it in a background task first. A correct password opens the editor with the
 * password and the current email; a wrong one shows an alert whose confirm button brings the
 * prompt back. Session errors log out and restart the account main screen, and onNewIntent
 * refreshes the shown email from each new intent.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class AccountEmailShowActivity extends TitleActivity {

    private TextView  mEmailView;

    private Button    mBindButton;

    /**
     * Taken from the latest intent and passed to the editor as the current address.
     */
    private String    mEamilString;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.account_email_show_layout);
        setTitle(R.string.str_settings_safety_email);
        setBackWhiteVisible();
        findView();
        setListener();
        initView(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When an existing instance gets a new intent, the label, the button text and the
        // passed-on address are read again from it.
        initView(intent);

    }

    private void findView() {
        mEmailView = (TextView) findViewById(R.id.email_tv);
        mBindButton = (Button) findViewById(R.id.btn_bind);
    }

    private void setListener() {
        mBindButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {

                // Only accounts with a password must confirm it before editing.
                if (AppContents.getUserInfo().isPwdSetted()) {
                    showInputPasswordAlert();
                } else {
                    gotoActivity();
                }
            }
        });
    }

    private void gotoActivity() {
        // Reached only when no password is set, so no INTENT_PASSWORD is sent; in that case the
        // editor goes on to the password-reset screen.
        Intent intent = new Intent();
        intent.putExtra("INTENT_EMAIL", mEamilString);
        intent.setClass(AccountEmailShowActivity.this, AccountEmailEditActivity.class);
        startActivity(intent);
    }

    private void showInputPasswordAlert() {
        BLAlert.showPwdEditDilog(this, getString(R.string.str_settings_safety_verify_original_phone_password),
                getString(R.string.str_settings_safety_enter_original_email_password), null, getString(R.string.str_settings_safety_original_phone_password),
                getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLAlert.BLEditDialogOnClickListener() {

                    @Override
                    public void onClinkCacel(String edit) {
                    }

                    @Override
                    public void onClink(String edit) {
                        // Empty input starts no check.
                        if (!TextUtils.isEmpty(edit)) {
                            new CheckPasswordTask().execute(edit);
                        }
                    }
                });

    }

    private void showPasswordAlert(BLBaseResult result) {
        // ERR_WRONG_PASSWORD keeps the fixed "wrong password" text; other codes use the mapped
        // message, falling back to the server message when no mapping exists.
        String msg = getString(R.string.str_settings_safety_error_original_phone_password);
        if (result.getError() != BLHttpErrCode.ERR_WRONG_PASSWORD) {
            msg = BLHttpErrCode.getErrorMsg(AccountEmailShowActivity.this, result.getError());
            if (msg == null) {
                msg = result.getMsg();
            }
        }
        BLAlert.showDilog(this, null, msg, getString(R.string.str_common_sure), null, new BLDialogOnClickListener() {

            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                // Confirming reopens the password prompt, so the user can retry until it succeeds
                // or they cancel.
                showInputPasswordAlert();
            }
        });

    }

    private void initView(Intent intent) {
        mEamilString = intent.getStringExtra("INTENT_EMAIL");
        // No address shows the unbound text and a bind label; otherwise it shows "Email:address"
        // and a modify label.
        if (TextUtils.isEmpty(mEamilString)) {
            mEmailView.setText(R.string.str_settings_safety_unbound_email);
            mBindButton.setText(R.string.str_settings_safety_bound_email);
        } else {
            mEmailView.setText(getString(R.string.str_settings_safety_email) + ":" + mEamilString);
            mBindButton.setText(R.string.str_settings_satety_modify_email);
        }
    }

    class CheckPasswordTask extends AsyncTask<String, Void, BLBaseResult> {

        private String            userPassword;
        /**
         * Shown in onPreExecute and dismissed first in onPostExecute, before any branch.
         */
        private BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AccountEmailShowActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            userPassword = params[0];
            // A network call, made on the worker thread; the password is kept for the next screen.
            return BLAccount.checkUserPassword(userPassword);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            // Branches are checked in this order: success, session errors, any other error, then a
            // null result, which is treated as a network failure.
            if (result != null && result.getError() == 0) {
                Intent intent = new Intent();
                // The editor passes this password on to AccountEmailVerifyActivity.
                intent.putExtra("INTENT_PASSWORD", userPassword);
                intent.putExtra("INTENT_EMAIL", mEamilString);
                intent.setClass(AccountEmailShowActivity.this, AccountEmailEditActivity.class);
                AccountEmailShowActivity.this.startActivity(intent);
            } else if (result != null && (result.getError() == BLHttpErrCode.ERR_SESSION_INVALID
                    || result.getError() == BLHttpErrCode.ERR_SESSION_OTHER || result.getError() == BLHttpErrCode.ERR_SESSION)) {
                BLCommonUtils.toastShow(AccountEmailShowActivity.this, BLHttpErrCode.getErrorMsg(AccountEmailShowActivity.this, result.getError()));
                // Same session handling as the editor: log out, clear the cached family info,
                // restart the account main screen.
                AppContents.getUserInfo().loginOut();
                HomePageActivity.mBlFamilyInfo = null;

                Intent intent = new Intent(AccountEmailShowActivity.this, AccountMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AccountEmailShowActivity.this.startActivity(intent);
            } else if (result != null) {
                showPasswordAlert(result);
            } else {
                BLCommonUtils.toastShow(AccountEmailShowActivity.this, R.string.str_err_network);
            }
        }

    }
}
