/*
 * Second step of registration: collects the verification code and password for an account passed
 * in through fragment arguments. A one-second Timer counts down from 60. When it runs out, part of
 * the hint text becomes a clickable link that asks the server for a new code. The next button is
 * enabled by a loose check on each edit and then checked more strictly on click. RegisterTask then
 * registers the account, records the login locally, resets the user's family relations, creates a
 * default family, and opens the home or welcome page.
 */
package cn.com.broadlink.econtrol.plus.activity.account.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.params.BLRegistParam;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.base.BLLoginResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.WelcomeHomePageActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.Timer;
import java.util.TimerTask;

public class SignUpInfoCompleteFragmnet extends AccountBaseFragemt {

    private InputTextView       mVCodeView;

    private Button              mNextBtn;

    private BLPasswordEditView  mPwdEdit;

    private TextView            mSendHintView;

    private String              mCountryCode;
    private String              mAccount;

    /**
     * The countdown is shared between the Timer thread, which decrements it, and the UI thread,
     * which draws it through refreshDelayView.
     */
    Timer                       mTimer;
    private final int           MAX_DELAY_TIME = 60;
    private int                 mDelayTime     = MAX_DELAY_TIME;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both values stay null. The country code is stored without a "+", which
        // is added only when it is sent to the server.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCountryCode = bundle.getString("INTENT_CODE");
            mAccount = bundle.getString("INTENT_VALUE");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sign_up_info_complete_layout, container, false);
        findView(v);
        initView();
        setListener();
        // The countdown starts as soon as the view is built. onDestroy cancels it.
        startDelayTimer();
        return v;
    }

    private void findView(View contentView) {
        mSendHintView = (TextView) contentView.findViewById(R.id.send_hint_view);
        mVCodeView = (InputTextView) contentView.findViewById(R.id.vcode_view);
        mPwdEdit = (BLPasswordEditView) contentView.findViewById(R.id.pwd_edit);
        mNextBtn = (Button) contentView.findViewById(R.id.btn_next);
    }

    private void setListener() {
        mVCodeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshNextBtn();
            }
        });

        mPwdEdit.setOnTextChangeListener(new BLPasswordEditView.BLOnTextChangedListener() {
            @Override
            public void onTextChanged(Editable editable) {
                refreshNextBtn();
            }
        });

        mNextBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String vCode = mVCodeView.getTextString();
                String password = mPwdEdit.getEtPwd().getText().toString();
                // The click check is stricter than refreshNextBtn. For example, a 21-character
                // letter-only password enables the button but is rejected here with the length
                // toast.
                if (!BLCommonUtils.isDigitOrLetter(password)) {
                    Toast.makeText(getContext(), getString(R.string.str_password_no_digit_or_letter), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!isLengthLimit(password)) {
                    Toast.makeText(getContext(), getString(R.string.str_password_length_limit), Toast.LENGTH_SHORT).show();
                    return;
                }
                new RegisterTask().execute(vCode, password);
            }
        });
    }
    
    private boolean isLengthLimit(String password) {
        // Accepts lengths from 6 to 20 inclusive.
        return !TextUtils.isEmpty(password) && password.length() >= 6 && password.length() <= 20;
    }

    private void refreshNextBtn() {
        String password = mPwdEdit.getEtPwd().getText().toString();
        // The button needs a password of at least 6 characters with no Chinese characters, and a
        // code of at least 4 characters.
        if (password.length() < 6 || BLCommonUtils.strContainCNChar(password)
                || mVCodeView.getTextString().length() <= 3) {
            mNextBtn.setEnabled(false);
        } else {
            mNextBtn.setEnabled(true);
        }
    }

    private void initView() {
        mVCodeView.setTextHint(R.string.str_verification_code);
    }

    private void refreshDelayView() {

        String str = getString(R.string.str_send_verification_code_format, mAccount);
        String strAdd = "";
        // Below zero the suffix is the "request a new one" text; otherwise it shows the remaining
        // seconds.
        if (mDelayTime < 0) {
            strAdd = getString(R.string.str_request_new_one);
        } else {
            strAdd = getString(R.string.str_second_format, mDelayTime) ;
        }
        int len = str.length();
        int len2 = strAdd.length();

        SpannableStringBuilder ssb = new SpannableStringBuilder(str + strAdd);
        // The colour span covers only the suffix, from len to len + len2. For example, a
        // 30-character hint with a 3-character suffix colours characters 30 to 33.
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.bl_yellow_color)), len, len + len2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The suffix becomes clickable at 0 and stays clickable after it drops to -1, until
        // startDelayTimer runs again.
        if (mDelayTime <= 0) {
            ssb.setSpan(new TextClick(), len, len + len2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Without LinkMovementMethod the ClickableSpan would never receive taps.
        mSendHintView.setMovementMethod(LinkMovementMethod.getInstance());
        mSendHintView.setText(ssb);
    }

    /**
     * Tapping the expired countdown suffix requests a new code. The tap is ignored once the
     * fragment is detached.
     */
    private class TextClick extends ClickableSpan {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // Clears the highlight that LinkMovementMethod draws behind a pressed
                        // span.
                        mSendHintView.setHighlightColor(getResources().getColor(android.R.color.transparent));
                        new GetVerifyCodeTask().execute();
                    }
                });
            }
        }

        /**
         * Left empty so the span keeps the yellow ForegroundColorSpan instead of the default link
         * colour and underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {

        }
    }

    private void startDelayTimer() {
        // Cancels any running timer first, so a resend does not leave two timers decrementing the
        // same counter.
        stopDeleyTimer();
        mDelayTime = MAX_DELAY_TIME;
        mTimer = new Timer();
        // There is no initial delay, so the first tick runs at once and shows 59. The 61st tick
        // takes the counter to -1 and cancels the timer, and that tick still redraws to show the
        // resend link.
        mTimer.schedule(new TimerTask() {
            public void run() {
                mDelayTime--;
                if (mDelayTime < 0) {
                    stopDeleyTimer();
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // a tick posted while the screen was being destroyed runs after it: no view then
                            if (getActivity() != null) {
                                refreshDelayView();
                            }
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    private void stopDeleyTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopDeleyTimer();
    }

    private class GetVerifyCodeTask extends AsyncTask<Void, Void, BLBaseResult> {
        BLProgressDialog blProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(getActivity(), null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(Void... params) {

            BLBaseResult result = null;
            // When a country code is present it is sent with a "+" prefix; otherwise the
            // single-argument call is used.
            if (!TextUtils.isEmpty(mCountryCode)) {
                result = BLAccount.sendRegVCode(mAccount, "+" + mCountryCode);
            } else {
                result = BLAccount.sendRegVCode(mAccount);
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed on every outcome before the result is reported.
            blProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // A successful send restarts the countdown from 60, and the first tick removes the
                // clickable link.
                startDelayTimer();
            } else if (result != null) {
                BLCommonUtils.toastShow(getActivity(), BLHttpErrCode.getErrorMsg(getActivity(), result.getError()));
            } else {
                BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);
            }
        }
    }

    private class RegisterTask extends AsyncTask<String, Void, BLLoginResult> {

        private BLProgressDialog blProgressDialog;
        private String           uerPassword;
        private String createFamilyId = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            blProgressDialog = BLProgressDialog.createDialog(getActivity(), null);
            blProgressDialog.show();

        }

        @Override
        protected BLLoginResult doInBackground(String... params) {
            uerPassword = params[1];
            BLRegistParam blParam = new BLRegistParam();
            // The sex is fixed to "male", and the account string is used as nickname, phone or
            // email, and login name.
            blParam.setSex("male");
            blParam.setCode(params[0]);
            // Only a null country code is skipped here, so an empty code would still be sent as
            // "+".
            if (mCountryCode != null) {
                blParam.setCountrycode("+" + mCountryCode);
            }
            blParam.setNickname(mAccount);
            blParam.setPhoneOrEmail(mAccount);
            blParam.setPassword(uerPassword);
            BLLoginResult result = null;
            result = BLAccount.regist(blParam, null);
            if (result != null && result.getError() == 0) {
                // The local login stores the country code without the "+" prefix.
                AppContents.getUserInfo().login(result.getUserid(), mAccount, uerPassword,
                        result.getNickname(), result.getIconpath(), result.getSex(), result.getBirthday(),
                        result.getLoginsession(), result.getPwdflag(), mCountryCode);
                mApplication.mBLFamilyManager.init(getHelper(), result.getUserid());
                // Existing family-user relations are deleted before a default family is created. A
                // null id from the creation sends the user to the welcome page instead of home.
                mApplication.mBLFamilyManager.deleteAllFamilyUserFamilyRelation(getHelper());
                createFamilyId = mApplication.mBLFamilyManager.createDefaultFamilyInfo(getHelper());
            }
            return result;
        }

        @Override
        protected void onPostExecute(BLLoginResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // The family manager is bound to the user id again, this time from the UI thread.
                mApplication.mBLFamilyManager.init(getHelper(), result.getUserid());
                Intent intent = new Intent();
                // Only the home page gets the PAGE_HOME extra. The welcome page is started without
                // extras.
                if (createFamilyId != null) {
                    intent.putExtra("INTENT_PAGE_ID", HomePageActivity.PAGE_HOME);
                    intent.setClass(getActivity(), HomePageActivity.class);
                }else {
                    intent.setClass(getActivity(), WelcomeHomePageActivity.class);
                }
                startActivity(intent);
                getActivity().finish();
            } else if (result != null) {
                BLCommonUtils.toastShow(getActivity(), BLHttpErrCode.getErrorMsg(getActivity(), result.getError()));
            } else {
                BLCommonUtils.toastShow(getActivity(), R.string.str_err_network);
            }
        }
    }
}
