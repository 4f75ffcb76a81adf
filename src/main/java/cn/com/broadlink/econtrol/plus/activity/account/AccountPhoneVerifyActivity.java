/*
 * Final step of changing the account phone: the user enters the SMS code sent to the new number,
 * and the new number is submitted to the server. The phone, country code and password come from
 * intent extras. A countdown starts on create, and mDelayTime is shared between the timer and the
 * resend link: resend is allowed only while it equals MAX_TIME. VerfiyPhoneNumTask calls
 * BLAccount.modifyPhone; on success it shows a success dialog, and when that closes it opens
 * AccountPhoneShowActivity with the new number and leaves this screen. GetVerifyCodeTask requests
 * a new code and restarts the countdown. Session errors in either task log the user out.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.DialogInterface;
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
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.Timer;
import java.util.TimerTask;

public class AccountPhoneVerifyActivity extends TitleActivity {
    
    /**
     * Both the countdown length in one-second ticks and the idle value that opens the resend link.
     */
    private final static int MAX_TIME = 60;

    private TextView mVerifyHintView;
    private TextView mTimeHintView;
    private EditText mVerifyCodeView;
    private Button mSubmitButton;
    
    /**
     * Counts down from MAX_TIME while the timer runs and is reset to MAX_TIME when it stops; it is
     * only changed on the UI thread.
     */
    private int mDelayTime = MAX_TIME;
    
    /**
     * Non-null only while a countdown is active; startDelayTimer checks this, so a second timer is
     * never started.
     */
    private Timer mVerfiyCodeDelayTimer;
    
            
    private String mCountryName;
    private String mPhoneNum;
    private String mCountryCode;
    private String mSmsId;
    /**
     * Forwarded from the show screen after its password check; may be absent if the user never set
     * a password.
     */
    private String mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verification_code_verify_layout);
        setTitle(R.string.str_settings_safety_phone_number);
        setBackWhiteVisible();
        mCountryName = getIntent().getStringExtra("INTENT_NAME");
        mPhoneNum = getIntent().getStringExtra("INTENT_PHONE");
        mCountryCode = getIntent().getStringExtra("INTENT_CODE");
        mSmsId = getIntent().getStringExtra("INTENT_ID");
        mPassword = getIntent().getStringExtra("INTENT_PASSWORD");
        
        findView();
        initView();
        setListener();
        // The first code was presumably sent on the previous screen, so the countdown starts
        // immediately, which blocks resending right away.
        startDelayTimer();
    }
    
    

    
    private void findView(){
        mVerifyHintView = (TextView) findViewById(R.id.verify_code_hint);
        mTimeHintView = (TextView) findViewById(R.id.time_hint_view);
        mVerifyCodeView = (EditText) findViewById(R.id.input_verifycode_view);
        mSubmitButton = (Button) findViewById(R.id.btn_submit);
    }
    
    private void setListener(){
        mSubmitButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String verifyCode = mVerifyCodeView.getText().toString();
                // Only non-empty input is submitted; empty input shows a prompt toast instead.
                if (checkVerfiyCode(verifyCode)) {
                    new VerfiyPhoneNumTask().execute(verifyCode);
                }
            }
        });
        
        mTimeHintView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // resending is only allowed while the countdown is not running
                if(mDelayTime == MAX_TIME){
                    BLAlert.showDilog(
                            AccountPhoneVerifyActivity.this,
                            getString(R.string.str_account_signup_confirm_phone_number),
                            getString(R.string.str_account_confirm_resend_sms, "+"+mCountryCode, mPhoneNum),
                            getString(R.string.str_common_ok),
                            getString(R.string.str_common_cancel),
                            new BLDialogOnClickListener() {
                                
                                @Override
                                public void onPositiveClick() {
                                    super.onPositiveClick();
                                    // Resends to the same number and country code that were passed
                                    // in.
                                    new GetVerifyCodeTask().execute(mPhoneNum);
                                }
                            });
                }
            }
        });
        
    }
    
    
    private boolean checkVerfiyCode(String verifyCode) {
        
        if (TextUtils.isEmpty(verifyCode)) {
            BLCommonUtils.toastShow(AccountPhoneVerifyActivity.this, R.string.str_account_signup_verify_code);
            return false;
        } else {
            return true;
        }
    }


    private void initView(){
        // The country code is prefixed with "+" for display, so code "86" appears as "+86" before
        // the number.
        String verifyCodeSentTo = getString(R.string.str_account_signup_verify_code_description, "+"+mCountryCode, mPhoneNum);
        String verifyCode = getString(R.string.str_verify_code);
        
        // The full sentence, the verify-code word and the green colour go to
        // BLCommonUtils.setTextColor, and the returned text becomes the hint.
        mVerifyHintView.setText(
                BLCommonUtils.setTextColor(
                        verifyCodeSentTo, 
                        verifyCode, 
                        getResources().getColor(R.color.green))); 
    }
    
    private void startDelayTimer(){
        if(mVerfiyCodeDelayTimer == null){
            mVerfiyCodeDelayTimer = new Timer();
            // The label is greyed while waiting.
            mTimeHintView.setTextColor(getResources().getColor(R.color.gray));
            mVerfiyCodeDelayTimer.schedule(new TimerTask() {
                
                @Override
                public void run() {
                    // Timer ticks run on a background thread, so the counter and the label are
                    // updated on the UI thread.
                    runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            // With zero delay the first tick fires at once, so the label shows 59
                            // immediately; after 59 more one-second ticks it reaches 0, about 59 s
                            // in all.
                            mDelayTime = mDelayTime - 1;
                            mTimeHintView.setText(getString(R.string.str_account_signup_waiting_for_verify_code, mDelayTime));
                            if(mDelayTime == 0){
                                stopDeleyTimer();
                            }
                        }
                    });
                    
                }
            }, 0, 1000);   
        }
    }
    
    /**
     * A cancelled java.util.Timer cannot be scheduled again, so the field is nulled and
     * startDelayTimer will build a fresh one.
     */
    private void stopDeleyTimer(){
        if(mVerfiyCodeDelayTimer != null){
            mVerfiyCodeDelayTimer.cancel();
            mVerfiyCodeDelayTimer = null;
        }
        // Resetting to MAX_TIME is what reopens the resend link.
        mDelayTime = MAX_TIME;
        mTimeHintView.setText(R.string.str_account_resend_sms);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so its thread posts no more ticks after the activity is gone.
        stopDeleyTimer();
    }
    
    private class VerfiyPhoneNumTask extends AsyncTask<String, Void, BLBaseResult>{
        BLProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(AccountPhoneVerifyActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            String vCode = params[0];
            // The new phone is sent with the country code prefixed by "+", together with the
            // entered code and the forwarded password.
            return BLAccount.modifyPhone(mPhoneNum, "+"+mCountryCode, vCode, mPassword, mPassword);
        }
        
        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            if(result != null && result.getError() == 0){
                // On success the dialog is kept to show the result, and navigation waits until it
                // is dismissed.
                progressDialog.toastShow(
                        getString(R.string.str_main_settings_satety_modify_number_success), 
                        R.drawable.icon_ok);
                
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent intent = new Intent();
                        // CLEAR_TOP removes activities above an existing AccountPhoneShowActivity,
                        // so that screen receives the new number; back() then closes this one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("INTENT_PHONE", mPhoneNum);
                        intent.setClass(AccountPhoneVerifyActivity.this, AccountPhoneShowActivity.class);
                        startActivity(intent);
                        AccountPhoneVerifyActivity.this.back();
                    }
                });
            } else if(result != null && 
                    (result.getError() == BLHttpErrCode.ERR_SESSION_INVALID
                            || result.getError() == BLHttpErrCode.ERR_SESSION_OTHER
                            || result.getError() == BLHttpErrCode.ERR_SESSION)){
                // Each non-success branch dismisses the dialog itself, because only the success
                // path keeps it open.
                progressDialog.dismiss();
                AppContents.getUserInfo().loginOut();
                HomePageActivity.mBlFamilyInfo = null;
                Intent intent;
                intent = new Intent(AccountPhoneVerifyActivity.this, AccountMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }else if(result != null){
                progressDialog.dismiss();
                // Shows the server's own message rather than one mapped from the error code.
                BLCommonUtils.toastShow(AccountPhoneVerifyActivity.this, result.getMsg());
            } else {
                progressDialog.dismiss();
                BLCommonUtils.toastShow(AccountPhoneVerifyActivity.this, R.string.str_err_network);
            }
        }
    }
    
    
    class GetVerifyCodeTask extends AsyncTask<String, Void, BLBaseResult> {
        
        BLProgressDialog blProgressDialog;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AccountPhoneVerifyActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            String phoneNum = params[0];
            // Unlike modifyPhone, this call gets the country code without the "+".
            return BLAccount.sendModifyVCode(phoneNum, mCountryCode);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            blProgressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                blProgressDialog.dismiss();
                if (null != result && result.getError() == 0) {
                    // The countdown restarts only after a successful send, so a failed send leaves
                    // resending available.
                    startDelayTimer();
                }
            } else if(result != null && 
                    (result.getError() == BLHttpErrCode.ERR_SESSION_INVALID
                    || result.getError() == BLHttpErrCode.ERR_SESSION_OTHER
                    || result.getError() == BLHttpErrCode.ERR_SESSION)) {

                AppContents.getUserInfo().loginOut();
                HomePageActivity.mBlFamilyInfo = null;
                Intent intent;
                intent = new Intent(AccountPhoneVerifyActivity.this, AccountMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (result != null){
                // Non-session errors are mapped from their code to a localized message.
                BLCommonUtils.toastShow(AccountPhoneVerifyActivity.this, BLHttpErrCode.getErrorMsg(AccountPhoneVerifyActivity.this, result.getError()));
            } else {
                // A null result is reported as a network error.
                BLCommonUtils.toastShow(AccountPhoneVerifyActivity.this, R.string.str_err_network);
            }
        }

    }
    

}
