/*
 * Runs the verification-code step for a phone or email account. onCreate decides three things:
 * INTENT_EMAIL being present makes the account an email, INTENT_PHONE is used otherwise, and a
 * non-empty INTENT_EXTEND turns on bind mode. SendVCodeTask asks BLAccount for a code and, on
 * success, starts the one-second countdown that blocks resending. SubmitTask sends the code and
 * new password, either to reset the password or to bind the phone or email together with it.
 * mDelayTime and mDelayTimer are shared by the countdown, the resend tap and stopDelayTimer, and
 * are only changed on the UI thread.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A verification code and a new password for a phone number ("INTENT_PHONE", with its country
 * code "INTENT_CODE") or an email ("INTENT_EMAIL"). Two uses:
 * - binding that phone or email to an account that has no password yet ("INTENT_EXTEND" holds the
 *   text shown once bound): the code was sent by the bind screen; the account gets the phone or
 *   email and the password together;
 * - resetting a forgotten password: the code is sent here on opening, unless the caller has sent
 *   it ("INTENT_CODE_SENT").
 * A code may be sent again once the 60 s wait is over.
 */
public class AccountForgotPasswordResetActivity extends TitleActivity {

    /**
     * Length of the wait in seconds, and the idle value of mDelayTime. The first tick lowers it at
     * once, so the shown count runs from 59 down to 0, about 59 s.
     */
    private final static int MAX_TIME = 60;

    private TextView           mVerifyHintView;
    private TextView           mTimeHintView;
    private EditText           mVerifyCodeView;
    private BLPasswordEditView mPwdEdit;
    private Button             mSubmitButton;

    /** MAX_TIME while no wait runs; resending is allowed only then. */
    private int                mDelayTime = MAX_TIME;
    /**
     * Non-null only while a countdown runs; startDelayTimer does nothing while it is set, so a
     * second call never starts a second countdown.
     */
    private Timer              mDelayTimer;

    /**
     * The phone number or email from the earlier screen, passed as is to every BLAccount call
     * here.
     */
    private String             mAccount;
    private boolean            mIsEmail;
    /** Digits only, without '+'; null for an email. */
    private String             mCountryCode;
    /**
     * Toast text shown after a successful bind; when it is null or empty, this screen resets a
     * password instead (see isBind).
     */
    private String             mBindSuccessHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_forgot_password_reset_layout);
        // Only the presence of INTENT_EMAIL decides: an empty email string still counts as an
        // email, and INTENT_PHONE is then ignored.
        mIsEmail = getIntent().getStringExtra("INTENT_EMAIL") != null;
        mAccount = mIsEmail ? getIntent().getStringExtra("INTENT_EMAIL") : getIntent().getStringExtra("INTENT_PHONE");
        mCountryCode = getIntent().getStringExtra("INTENT_CODE");
        mBindSuccessHint = getIntent().getStringExtra("INTENT_EXTEND");
        // The title depends on isBind, so mBindSuccessHint must be read before this line.
        setTitle(isBind() ? R.string.str_account_set_password : R.string.str_account_reset_password);
        setBackWhiteVisible();

        mVerifyHintView = (TextView) findViewById(R.id.verify_code_hint);
        mTimeHintView = (TextView) findViewById(R.id.time_hint_view);
        mVerifyCodeView = (EditText) findViewById(R.id.input_verifycode_view);
        mPwdEdit = (BLPasswordEditView) findViewById(R.id.pwd_edit);
        mSubmitButton = (Button) findViewById(R.id.btn_submit);

        // Names where the code goes, for example "+44 5551234" for a phone or the address alone
        // for an email.
        mVerifyHintView.setText(getString(R.string.str_send_verification_code_format, accountText()));
        setListener();

        // In bind mode the code was already sent, so only the countdown starts. Otherwise a code
        // is requested here, and the countdown starts only when that request succeeds.
        if (isBind() || getIntent().getBooleanExtra("INTENT_CODE_SENT", false)) {
            startDelayTimer();
        } else {
            new SendVCodeTask().execute();
        }
    }

    private boolean isBind() {
        // Bind mode depends only on INTENT_EXTEND; null and "" both mean password reset.
        return !TextUtils.isEmpty(mBindSuccessHint);
    }

    private String accountText() {
        // With country code "44" and account "5551234" this gives "+44 5551234"; a null or empty
        // code gives the account alone, as for an email.
        return TextUtils.isEmpty(mCountryCode) ? mAccount : "+" + mCountryCode + " " + mAccount;
    }

    private void setListener() {
        mTimeHintView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // MAX_TIME means no countdown is running; during one, mDelayTime is below it and
                // taps do nothing.
                if (mDelayTime == MAX_TIME) {
                    new SendVCodeTask().execute();
                }
            }
        });

        mSubmitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String vCode = mVerifyCodeView.getText().toString();
                String password = mPwdEdit.getEtPwd().getText().toString();
                // Checks run in order and stop at the first failure: empty code, then characters,
                // then length. "abc12" passes the character check but fails the 6-to-20 length
                // check.
                if (TextUtils.isEmpty(vCode)) {
                    BLCommonUtils.toastShow(AccountForgotPasswordResetActivity.this, R.string.str_account_signup_verify_code);
                    return;
                }
                if (!BLCommonUtils.isDigitOrLetter(password)) {
                    BLCommonUtils.toastShow(AccountForgotPasswordResetActivity.this, R.string.str_password_no_digit_or_letter);
                    return;
                }
                if (password.length() < 6 || password.length() > 20) {
                    BLCommonUtils.toastShow(AccountForgotPasswordResetActivity.this, R.string.str_password_length_limit);
                    return;
                }
                // SubmitTask reads the code as params[0] and the password as params[1].
                new SubmitTask().execute(vCode, password);
            }
        });
    }

    private void startDelayTimer() {
        if (mDelayTimer == null) {
            mDelayTimer = new Timer();
            // The first tick runs at once (delay 0), then one every 1000 ms on the timer's thread.
            // Each tick only posts work to the UI thread, where the shared fields change.
            mDelayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A tick posted before stopDelayTimer cancelled the timer can still
                            // run here. Finding no timer, it returns, so it cannot lower the reset
                            // value of 60.
                            if (mDelayTimer == null) {
                                return;
                            }
                            mDelayTime = mDelayTime - 1;
                            mTimeHintView.setText(getString(R.string.str_account_signup_waiting_for_verify_code, mDelayTime));
                            // At 0 the wait is over: stopDelayTimer puts back MAX_TIME and the
                            // resend text, which makes the hint tappable again.
                            if (mDelayTime == 0) {
                                stopDelayTimer();
                            }
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    private void stopDelayTimer() {
        if (mDelayTimer != null) {
            mDelayTimer.cancel();
            mDelayTimer = null;
        }
        // Reset even when no timer ran, so the resend tap works after any stop.
        mDelayTime = MAX_TIME;
        mTimeHintView.setText(R.string.str_account_resend_sms);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so that no more ticks are posted once the screen is gone.
        stopDelayTimer();
    }

    /** Ends the session after the cloud said it is over, as the other account screens do. */
    private void toAccountMain() {
        AppContents.getUserInfo().loginOut();
        // The static family info is dropped together with the login.
        HomePageActivity.mBlFamilyInfo = null;
        Intent intent = new Intent(this, AccountMainActivity.class);
        // CLEAR_TOP closes any screens above an AccountMainActivity already in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private class SendVCodeTask extends AsyncTask<Void, Void, BLBaseResult> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, one dialog per run.
         */
        private BLProgressDialog mBLProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBLProgressDialog = BLProgressDialog.createDialog(AccountForgotPasswordResetActivity.this, null);
            mBLProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {
            // Reset mode asks for a retrieve code with the account alone. Bind mode asks for a
            // modify code, adding "+" and the country code for a phone.
            if (!isBind()) {
                return BLAccount.sendRetrieveVCode(mAccount);
            }
            return TextUtils.isEmpty(mCountryCode) ? BLAccount.sendModifyVCode(mAccount) : BLAccount.sendModifyVCode(mAccount, "+" + mCountryCode);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            mBLProgressDialog.dismiss();
            // Branch order: success first; then an expired session, which ends the login only in
            // bind mode; then any other error code, shown as text; then a null result, meaning no
            // answer, shown as a network error.
            if (result != null && result.getError() == 0) {
                startDelayTimer();
            } else if (result != null && isBind() && BLAccount.isLoginExpired(result.getError())) {
                toAccountMain();
            } else if (result != null) {
                BLCommonUtils.toastShow(AccountForgotPasswordResetActivity.this, BLHttpErrCode.getErrorMsg(AccountForgotPasswordResetActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountForgotPasswordResetActivity.this, R.string.str_err_network);
            }
        }
    }

    private class SubmitTask extends AsyncTask<String, Void, BLBaseResult> {

        private BLProgressDialog mBLProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBLProgressDialog = BLProgressDialog.createDialog(AccountForgotPasswordResetActivity.this, null);
            mBLProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            // Order set by the submit click: code first, then password.
            String vCode = params[0];
            String password = params[1];
            if (!isBind()) {
                // Reset mode passes account, new password and code, in that order.
                return BLAccount.retrievePassword(mAccount, password, vCode);
            }
            // The account has no password yet: the new one goes as both password arguments.
            if (mIsEmail) {
                return BLAccount.modifyEmail(mAccount, vCode, password, password);
            }
            // For a phone, the country code goes with a "+", as it did when the code was sent.
            return BLAccount.modifyPhone(mAccount, "+" + mCountryCode, vCode, password, password);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            mBLProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                if (isBind()) {
                    // Bound with a password: the account now has both.
                    AppContents.getUserInfo().setPwdflag(0);
                    BLCommonUtils.toastShow(AccountForgotPasswordResetActivity.this, mBindSuccessHint);
                    Intent intent = new Intent();
                    // CLEAR_TOP closes screens above a show screen already in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The show screen gets the bound phone or email under the same extra name this
                    // screen read it from.
                    intent.putExtra(mIsEmail ? "INTENT_EMAIL" : "INTENT_PHONE", mAccount);
                    intent.setClass(AccountForgotPasswordResetActivity.this, mIsEmail ? AccountEmailShowActivity.class : AccountPhoneShowActivity.class);
                    startActivity(intent);
                } else {
                    BLCommonUtils.toastShow(AccountForgotPasswordResetActivity.this, R.string.str_account_password_reset);
                }
                // Finishes on success in both modes. On failure the screen stays, so the code or
                // password can be changed and sent again.
                finish();
            } else if (result != null && isBind() && BLAccount.isLoginExpired(result.getError())) {
                toAccountMain();
            } else if (result != null) {
                BLCommonUtils.toastShow(AccountForgotPasswordResetActivity.this, BLHttpErrCode.getErrorMsg(AccountForgotPasswordResetActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountForgotPasswordResetActivity.this, R.string.str_err_network);
            }
        }
    }
}
