/*
 * Lets a signed-in user change the password. The submit click checks both entries and starts
 * ModifyPasswordTask, which sends the current and new password to BLAccount.modifyPassword off the
 * main thread. onPostExecute then picks one of four outcomes in order: success (toast and back),
 * an expired session (log out and open AccountMainActivity), any other error code (its message),
 * or no result (a network error).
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
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Change password: the current password and a new one (6 to 20 digits or letters).
 */
public class AccountPasswordChangeActivity extends TitleActivity {

    private BLPasswordEditView mOldPwdEdit;
    private BLPasswordEditView mNewPwdEdit;
    private Button             mSubmitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_password_change_layout);
        setTitle(R.string.str_account_change_password);
        setBackWhiteVisible();

        mOldPwdEdit = (BLPasswordEditView) findViewById(R.id.old_pwd_edit);
        mNewPwdEdit = (BLPasswordEditView) findViewById(R.id.new_pwd_edit);
        mSubmitBtn = (Button) findViewById(R.id.btn_submit);

        mSubmitBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String oldPwd = mOldPwdEdit.getEtPwd().getText().toString();
                String newPwd = mNewPwdEdit.getEtPwd().getText().toString();
                // The current password is only checked for being non-empty, not for its characters
                // or length.
                if (TextUtils.isEmpty(oldPwd)) {
                    BLCommonUtils.toastShow(AccountPasswordChangeActivity.this, R.string.str_settings_safety_enter_original_phone_password);
                    return;
                }
                // Only the new password must pass both checks, characters first: "pass1" passes
                // the character check, then fails the length check because 5 is below 6.
                if (!BLCommonUtils.isDigitOrLetter(newPwd)) {
                    BLCommonUtils.toastShow(AccountPasswordChangeActivity.this, R.string.str_password_no_digit_or_letter);
                    return;
                }
                if (newPwd.length() < 6 || newPwd.length() > 20) {
                    BLCommonUtils.toastShow(AccountPasswordChangeActivity.this, R.string.str_password_length_limit);
                    return;
                }
                // Order matters: params[0] is the current password and params[1] the new one.
                new ModifyPasswordTask().execute(oldPwd, newPwd);
            }
        });
    }

    private class ModifyPasswordTask extends AsyncTask<String, Void, BLBaseResult> {

        private BLProgressDialog mBLProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays up while the request runs; it is dismissed first thing in
            // onPostExecute, whatever the outcome.
            mBLProgressDialog = BLProgressDialog.createDialog(AccountPasswordChangeActivity.this, null);
            mBLProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // Argument order matches execute(oldPwd, newPwd).
            return BLAccount.modifyPassword(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            mBLProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                BLCommonUtils.toastShow(AccountPasswordChangeActivity.this, R.string.str_account_password_changed);
                back();
            } else if (result != null && BLAccount.isLoginExpired(result.getError())) {
                // An ended session logs out and returns to the account screen, as the other
                // account screens do.
                AppContents.getUserInfo().loginOut();
                // The static family info is dropped together with the login.
                HomePageActivity.mBlFamilyInfo = null;
                Intent intent = new Intent(AccountPasswordChangeActivity.this, AccountMainActivity.class);
                // CLEAR_TOP closes the screens above an AccountMainActivity already in the task,
                // this one included.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (result != null) {
                // Any other error code is turned into text by BLHttpErrCode; a null result, below,
                // means no answer came.
                BLCommonUtils.toastShow(AccountPasswordChangeActivity.this, BLHttpErrCode.getErrorMsg(AccountPasswordChangeActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountPasswordChangeActivity.this, R.string.str_err_network);
            }
        }
    }
}
