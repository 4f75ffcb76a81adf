/*
 * Collects the account to sign up with and requests its registration code. The page kind mType,
 * read once from the arguments, limits what counts as valid. checkAccount drives the Next button,
 * isPhoneAccount decides whether a country code goes with the request, and refreshCountryView
 * shows the country row only for a phone number. mCountryCode is changed by the country list
 * result and read by GetVerifyCodeTask. That task sends the code and, on success, adds
 * SignUpInfoCompleteFragmnet with the account and the country code it used.
 */
package cn.com.broadlink.econtrol.plus.activity.account.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.SelectCountryActivity;
import cn.com.broadlink.econtrol.plus.activity.account.AccountMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * Sign-up page: the phone number (with its country code) or email address to sign up with. Next
 * sends the verification code to it and opens SignUpInfoCompleteFragmnet. Without an
 * "INTENT_TYPE" argument either kind of account is taken.
 */
public class SignUpFragment extends AccountBaseFragemt {

    /**
     * Page kinds for "INTENT_TYPE": TYPE_ANY takes either kind, TYPE_PHONE only phone numbers,
     * TYPE_EMAIL only emails.
     */
    public static final int TYPE_ANY   = 0;
    public static final int TYPE_PHONE = 1;
    public static final int TYPE_EMAIL = 2;

    /** Request code of the country list; 1 is the account screen's Taobao sign-in. */
    private static final int REQUEST_COUNTRY = 2;

    private InputTextView   mAccountView;
    private RelativeLayout  mSelectCountryView;
    private TextView        mCountryView;
    private Button          mNextBtn;

    /**
     * Stays TYPE_ANY when no arguments are set or when "INTENT_TYPE" is absent.
     */
    private int             mType = TYPE_ANY;
    /** Digits only, without '+'. */
    private String          mCountryCode = "86";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getInt("INTENT_TYPE", TYPE_ANY);
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sign_up_layout, container, false);
        mAccountView = (InputTextView) v.findViewById(R.id.account_view);
        mSelectCountryView = (RelativeLayout) v.findViewById(R.id.select_country);
        mCountryView = (TextView) v.findViewById(R.id.country_view);
        mNextBtn = (Button) v.findViewById(R.id.btn_get_code);
        initView();
        setListener();
        return v;
    }

    private void initView() {
        // The hint follows the page kind; an any-kind page uses the general account hint.
        mAccountView.setTextHint(mType == TYPE_EMAIL ? R.string.str_settings_safety_email
                : (mType == TYPE_PHONE ? R.string.str_account_signup_phone_number : R.string.str_account_hint_account));
        // Shows only "+86" until a country is chosen; onActivityResult then shows the country name
        // with its code.
        mCountryView.setText("+" + mCountryCode);
        // Next stays disabled until the text passes checkAccount.
        mNextBtn.setEnabled(false);
        refreshCountryView();
    }

    private void setListener() {
        mAccountView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit rechecks the text, so Next and the country row follow what is typed.
                mNextBtn.setEnabled(checkAccount(mAccountView.getTextString()));
                refreshCountryView();
            }
        });

        mSelectCountryView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent(getActivity(), SelectCountryActivity.class);
                // Started through the activity with REQUEST_COUNTRY; onActivityResult below
                // matches on that code.
                getActivity().startActivityForResult(intent, REQUEST_COUNTRY);
            }
        });

        mNextBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                final String account = mAccountView.getTextString();
                // Rechecked at click time, so Next does nothing unless the text is still a valid
                // account.
                if (!checkAccount(account)) {
                    return;
                }
                if (isPhoneAccount(account)) {
                    // A text message costs the user: the number is confirmed first.
                    BLAlert.showDilog(getActivity(), getString(R.string.str_account_signup_confirm_phone_number),
                            getString(R.string.str_account_signup_confirm_send_sms, "+" + mCountryCode, account),
                            getString(R.string.str_common_ok), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                    // Only a confirmed number gets a code; cancel sends nothing.
                                    new GetVerifyCodeTask().execute(account);
                                }
                            });
                } else {
                    new GetVerifyCodeTask().execute(account);
                }
            }
        });
    }

    /** A phone number (on a phone or any-kind page) or an email (on an email or any-kind page). */
    private boolean checkAccount(String account) {
        // On an email page phone-like text is never accepted, and on a phone page an email is
        // never accepted. An any-kind page takes whichever test passes, trying the phone test
        // first.
        if (mType != TYPE_EMAIL && BLCommonUtils.isPhone(account)) {
            return true;
        }
        return mType != TYPE_PHONE && BLCommonUtils.isEmail(account);
    }

    private boolean isPhoneAccount(String account) {
        // Uses the same phone test as checkAccount, so any text accepted there as a phone is also
        // sent with a country code.
        return mType != TYPE_EMAIL && BLCommonUtils.isPhone(account);
    }

    /** The country code row is only there for a phone number. */
    private void refreshCountryView() {
        // A phone page shows the row even while the text is empty; an email page never shows it.
        boolean phone = mType == TYPE_PHONE || (mType == TYPE_ANY && isPhoneAccount(mAccountView.getTextString()));
        mSelectCountryView.setVisibility(phone ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with data changes the code; cancelling the list keeps the previous
        // one.
        if (requestCode == REQUEST_COUNTRY && resultCode == Activity.RESULT_OK && data != null) {
            // Stored without "+", shown with it.
            mCountryCode = data.getStringExtra("INTENT_ID");
            mCountryView.setText(data.getStringExtra("INTENT_NAME") + " +" + mCountryCode);
        }
    }

    private class GetVerifyCodeTask extends AsyncTask<String, Void, BLBaseResult> {

        private BLProgressDialog mBLProgressDialog;
        private String           mAccount;
        /**
         * Both are set in doInBackground and read in onPostExecute; mCode stays null for an email.
         */
        private String           mCode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mBLProgressDialog = BLProgressDialog.createDialog(getActivity(), null);
            mBLProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            mAccount = params[0];
            // An email goes without a country code.
            if (isPhoneAccount(mAccount)) {
                // Keeps the code the message went to, so the next page gets that code even if the
                // country changes while the request runs.
                mCode = mCountryCode;
                return BLAccount.sendRegVCode(mAccount, "+" + mCode);
            }
            return BLAccount.sendRegVCode(mAccount);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // If the fragment has left its activity, nothing more is shown.
            if (getActivity() == null) {
                return;
            }
            mBLProgressDialog.dismiss();
            // Success moves on; an error code is shown as text; a null result means no answer and
            // is shown as a network error.
            if (result != null && result.getError() == 0) {
                SignUpInfoCompleteFragmnet fragment = new SignUpInfoCompleteFragmnet();
                Bundle bundle = new Bundle();
                // Null for an email account.
                bundle.putString("INTENT_CODE", mCode);
                bundle.putString("INTENT_VALUE", mAccount);
                fragment.setArguments(bundle);
                ((AccountMainActivity) getActivity()).addFragment(fragment, true, AccountMainActivity.BottomBar.Back);
            } else if (result != null) {
                BLCommonUtils.toastShow(getActivity(), BLHttpErrCode.getErrorMsg(getActivity(), result.getError()));
            } else {
                BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);
            }
        }
    }
}
