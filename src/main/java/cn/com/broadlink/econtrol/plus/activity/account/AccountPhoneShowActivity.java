/*
 * Shows the account's bound phone number, or an unbound state, taken from the INTENT_PHONE extra,
 * and opens AccountPhoneEditActivity to bind or change it. initView fills mPhoneNum and the labels
 * on create and again on each new intent, so the screen follows the latest extra. If the user has
 * set a password, the button first asks for it, and CheckPasswordTask checks it in the background.
 * The password and phone are forwarded only after the server accepts the password. Session errors
 * log the user out and return to AccountMainActivity; other failures show a toast.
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

public class AccountPhoneShowActivity extends TitleActivity {
    
    /**
     * Label showing the bound number, or an unbound message when there is none.
     */
    private TextView mPhoneView;
    /**
     * Shown only when a phone is bound.
     */
    private TextView mBindHintView;
    /**
     * Its text switches between modify and bind, but the click always goes toward the edit screen.
     */
    private Button   mBindButton;
    
    /**
     * Null or empty when no phone is bound; forwarded unchanged as INTENT_PHONE to the edit
     * screen.
     */
    private String   mPhoneNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_phone_show_layout);
        setTitle(R.string.str_settings_safety_phone_number);
        setBackWhiteVisible();
        // The views must be found before setListener and initView run, since both use the fields.
        findView();
        setListener();
        initView(getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Re-renders with the new extra, so a phone passed in on a later launch replaces the one
        // shown.
        initView(intent);
    }
    
    private void findView(){
        mPhoneView = (TextView) findViewById(R.id.phone_tv);
        mBindHintView = (TextView) findViewById(R.id.bind_phone_hint);
        mBindButton = (Button) findViewById(R.id.btn_bind_phone);
    }
    
    private void setListener(){
        mBindButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Users who have set a password must confirm it first; users without one go
                // straight to the edit screen without an INTENT_PASSWORD extra.
                if(AppContents.getUserInfo().isPwdSetted()){
                    showInputPasswordAlert();
                } else {
                    gotoActivity();
                }
            }
        });
        
    }
    
    private void gotoActivity(){
        Intent intent = new Intent();
        // Only the phone is passed here; the password path adds INTENT_PASSWORD in
        // CheckPasswordTask.
        intent.putExtra("INTENT_PHONE", mPhoneNum);
        intent.setClass(AccountPhoneShowActivity.this, AccountPhoneEditActivity.class);
        startActivity(intent);
    }
    
    private void showInputPasswordAlert(){
        BLAlert.showPwdEditDilog(
                AccountPhoneShowActivity.this,
                getString(R.string.str_settings_safety_verify_original_phone_password),
                getString(R.string.str_settings_safety_enter_original_phone_password),
                null,
                getString(R.string.str_settings_safety_original_phone_password),
                getString(R.string.str_common_sure), 
                getString(R.string.str_common_cancel),
                new BLAlert.BLEditDialogOnClickListener() {
                    
                    @Override
                    public void onClink(String text) {
                        // Empty input starts no check, so nothing further happens for that
                        // attempt.
                        if (!TextUtils.isEmpty(text)) {
                            new CheckPasswordTask().execute(text);
                        }
                    }

                    @Override
                    public void onClinkCacel(String text) {
                        
                    }
                });
    }

    /**
     * Runs the password check off the UI thread and shows a progress dialog around it; the result
     * picks one of four outcomes.
     */
    class CheckPasswordTask extends AsyncTask<String, Void, BLBaseResult> {

        private BLProgressDialog blProgressDialog;
        /**
         * Kept from doInBackground so onPostExecute can forward the exact password that was
         * checked.
         */
        private String           userPassword;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            blProgressDialog = BLProgressDialog.createDialog(AccountPhoneShowActivity.this, null);
            blProgressDialog.show();
        }

        @Override
        protected BLBaseResult doInBackground(String... params) {
            userPassword = params[0];
            // Blocking network call, so it must stay in doInBackground.
            return BLAccount.checkUserPassword(userPassword);
        }

        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before branching, so every outcome leaves it closed.
            blProgressDialog.dismiss();
            // An error code of 0 means the password matched.
            if (null != result && result.getError() == 0) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_PASSWORD", userPassword);
                intent.putExtra("INTENT_PHONE", mPhoneNum);
                intent.setClass(AccountPhoneShowActivity.this, AccountPhoneEditActivity.class);
                startActivity(intent);
            } else if(result != null && 
                    (result.getError() == BLHttpErrCode.ERR_SESSION_INVALID
                    || result.getError() == BLHttpErrCode.ERR_SESSION_OTHER
                    || result.getError() == BLHttpErrCode.ERR_SESSION)) {

                // these errors log the user out and return to the account screen
                AppContents.getUserInfo().loginOut();
                // Clears the shared family data held statically on HomePageActivity, so nothing
                // from the logged-out session remains.
                HomePageActivity.mBlFamilyInfo = null;
                Intent intent;
                intent = new Intent(AccountPhoneShowActivity.this, AccountMainActivity.class);
                // CLEAR_TOP together with NEW_TASK drops the account screens above
                // AccountMainActivity when it is already in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (result != null){
                // Non-session server errors are mapped from their code to a message.
                BLCommonUtils.toastShow(AccountPhoneShowActivity.this, BLHttpErrCode.getErrorMsg(AccountPhoneShowActivity.this, result.getError()));
            } else {
                // A null result is treated as a network failure.
                BLCommonUtils.toastShow(AccountPhoneShowActivity.this, R.string.str_err_network);
            }
        }
    }
    
    private void showPasswordAlert(BLBaseResult result){
        String errorMsg = getString(R.string.str_settings_safety_error_original_phone_password);
        if(result.getError() != BLHttpErrCode.ERR_WRONG_PASSWORD){
            errorMsg = BLHttpErrCode.getErrorMsg(this, result.getError());
            if(errorMsg == null){
                errorMsg = result.getMsg();
            }
        }
        BLAlert.showDilog(
                this,
                null, 
                errorMsg, 
                getString(R.string.str_common_sure),
                null, 
                new BLDialogOnClickListener() {
                    
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        showInputPasswordAlert();
                    }
                });
    }
    
    
    private void initView(Intent intent){
        
        mPhoneNum = intent.getStringExtra("INTENT_PHONE");
        
        // For example, a phone "13800000000" displays as the safety-phone title, then " : ", then
        // the number.
        if(!TextUtils.isEmpty(mPhoneNum)){
            mPhoneView.setText(getString(R.string.str_settings_safety_phone_number)+" : "+mPhoneNum);
            mBindHintView.setVisibility(View.VISIBLE);
            mBindButton.setText(R.string.str_settings_satety_modify_phone_number);
        } else {
            // Unbound state: the hint is GONE, so it takes no layout space, and the button offers
            // binding.
            mPhoneView.setText(R.string.str_settings_safety_unbound_phone_number);
            mBindHintView.setVisibility(View.GONE);
            mBindButton.setText(R.string.str_settings_safety_bound_phone_number);
        }
    }
}
