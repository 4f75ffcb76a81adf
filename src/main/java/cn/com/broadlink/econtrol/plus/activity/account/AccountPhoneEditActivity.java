/*
 * Collects a new phone number and its country calling code, asks the account service to send a
 * verification SMS, and then opens the next step. The code and country name live in mCountryCode
 * and mCountryName and are updated either from SelectCountryActivity's result or live as the user
 * types a code, by looking it up in the grouped list loaded in initData. The Next button needs
 * both to be set; getVerifyCode then confirms the number in a dialog before GetVerifyCodeTask
 * runs. The shared password-set flag decides which screen follows a successful send, and session
 * errors log out and return to the account main screen. Back asks for confirmation before leaving.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.base.BLBaseResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.SelectCountryActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.CountryUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 修改手机号码
 */
public class AccountPhoneEditActivity extends TitleActivity {
    
    /**
     * Currently bound number from INTENT_PHONE, used only for the hint text; null or empty means
     * no number is bound yet.
     */
    private String mPhoneNum = null;
    /**
     * Default calling code written into the code field in onCreate, which makes the text watcher
     * resolve the country name.
     */
    private String mCountryCode = "86";
    /**
     * Stays null until a typed or chosen code matches a country; Next does nothing while it is
     * null.
     */
    private String mCountryName;
    
    private TextView mPhoneHintView; 
    private TextView mCountryView;
    private EditText mPhoneView;
    private EditText mCountryCodeView;
    
    private RelativeLayout mSelectCountryView;
    
    /**
     * Countries grouped under a character key; each String[] holds the name at index 0 and the
     * calling code at index 1, as read by searchCountry and the text watcher.
     */
    private HashMap<Character, ArrayList<String[]>> mCountryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_phone_edit_layout);
        setTitle(R.string.str_settings_safety_phone_number);
        setBackWhiteVisible();
        mPhoneNum = getIntent().getStringExtra("INTENT_PHONE");
        // Must run before the code text is set so searchCountry has the list to scan.
        initData();
        findView();
        setListener();
        
        // setListener has to run before this, because this setText fires the watcher that turns
        // "86" into a country name; with the order reversed mCountryName would stay null and Next
        // would do nothing until a country is picked.
        mCountryCodeView.setText(mCountryCode);
        initView();
        
    }
    
    private void initData() {
        mCountryList = CountryUtils.getGroupedCountryList(this);
    }

    private void findView() {
        
        mSelectCountryView       = (RelativeLayout) findViewById(R.id.select_country);
        
        mPhoneHintView  = (TextView) findViewById(R.id.phone_hint_view);
        
        mCountryView = (TextView) findViewById(R.id.country_view);
        
        mCountryCodeView = (EditText) findViewById(R.id.country_code_view);
        
        mPhoneView = (EditText) findViewById(R.id.phone_view);
        
    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_next, getResources().getColor(R.color.green), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The watcher nulls both fields for an unknown code, so Next does nothing while
                // the typed code matches no country.
                if (TextUtils.isEmpty(mCountryName) || TextUtils.isEmpty(mCountryCode)) {
                    return;
                }
                
                getVerifyCode();
            }
            
        });
        mSelectCountryView.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AccountPhoneEditActivity.this, SelectCountryActivity.class);
                // Request code 1 is the one matched in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
        
        mCountryCodeView.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
                // Clearing the field only shows the select prompt; mCountryName and mCountryCode
                // keep their previous values.
                if (s.toString().length() == 0) {
                    mCountryView.setText(R.string.str_common_select_from_list);
                } else {
                    // The lookup reruns on every keystroke and needs an exact match, so a partly
                    // typed code that matches no entry clears both fields until the full code is
                    // typed.
                    String[] country = searchCountry(s.toString());
                    if (country == null) {
                        mCountryName = null;
                        mCountryCode = null;
                        mCountryView.setText(R.string.str_account_err_invalid_country_code);
                    } else {
                        mCountryName = country[0];
                        mCountryCode = country[1];
                        mCountryView.setText(country[0]);
                    }
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
    }
    
    private void getVerifyCode() {
        
        // Only emptiness is checked here; the number's format is left to the service.
        final String phoneNum = mPhoneView.getText().toString();
        if (TextUtils.isEmpty(phoneNum)) {
            BLCommonUtils.toastShow(this, R.string.str_account_signup_phone_number);
            return;
        }
        
        // The dialog shows "+" plus the code and the number, and the task starts only on OK; the
        // final local keeps the sent number equal to the confirmed one.
        BLAlert.showDilog(this, getString(R.string.str_account_signup_confirm_phone_number), getString(R.string.str_account_signup_confirm_send_sms, "+" + mCountryCode, phoneNum), getString(R.string.str_common_ok), getString(R.string.str_common_cancel),
            new BLDialogOnClickListener() {

                @Override
                public void onPositiveClick() {
                    super.onPositiveClick();
                    new GetVerifyCodeTask().execute(phoneNum);
                }
                
            });
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1 :
                    // Setting the code field below fires the watcher, which looks the code up
                    // again and sets the name to the list's entry, or nulls both fields if the
                    // code is not found.
                    mCountryName = data.getStringExtra("INTENT_NAME");
                    mCountryCode = data.getStringExtra("INTENT_ID");
                    mCountryView.setText(mCountryName);
                    mCountryCodeView.setText(mCountryCode);
                    break;
                default :
                    break;
            }
        }
    }
    
    /**
     * Scans every group and returns the first entry whose code equals id, or null when nothing
     * matches or the list is not loaded; if two entries share a code, HashMap iteration order
     * decides which one is returned.
     */
    private String[] searchCountry(String id) {
        if (mCountryList != null) {
            for (Map.Entry<Character, ArrayList<String[]>> entry : mCountryList.entrySet()) {
                ArrayList<String[]> va = entry.getValue();
                for (String[] cs : va) {
                    if (cs[1].equals(id)) {
                        return cs;
                    }
                }
            }
        }
        return null;
    }
    
    private void initView() {
        // An empty number means nothing is bound yet, so the hint asks the user to bind one;
        // otherwise it names the current number.
        if (TextUtils.isEmpty(mPhoneNum)) {
            mPhoneHintView.setText(R.string.str_settings_safety_signin_use_phone_number_bounded_next);
        } else {
            mPhoneHintView.setText(getString(R.string.str_settings_safety_signin_number_modified, mPhoneNum));
        }
    }

    /**
     * The title bar's back action asks for confirmation instead of closing the screen directly.
     */
    @Override
    protected void back() {
        showPasswordAlert();
    }
    
    private void showPasswordAlert() {
        BLAlert.showDilog(this, null, getString(R.string.str_settings_safety_confirm_give_up_modify_phone_number), getString(R.string.str_common_sure), getString(R.string.str_common_cancel), new BLDialogOnClickListener() {
            @Override
            public void onPositiveClick() {
                super.onPositiveClick();
                finish();
            }
        });
        
    }
    
    class GetVerifyCodeTask extends AsyncTask<String, Void, BLBaseResult> {
        BLProgressDialog blProgressDialog;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request starts and dismissed first in onPostExecute, whatever the
            // outcome.
            blProgressDialog = BLProgressDialog.createDialog(AccountPhoneEditActivity.this, null);
            blProgressDialog.show();
        }
        
        @Override
        protected BLBaseResult doInBackground(String... params) {
            // Reads mCountryCode when the task runs and prefixes "+", so the default code is sent
            // as "+86".
            return BLAccount.sendModifyVCode(params[0],"+" + mCountryCode);
        }
        
        @Override
        protected void onPostExecute(BLBaseResult result) {
            super.onPostExecute(result);
            
            blProgressDialog.dismiss();
            
            // Error code 0 means the SMS was sent.
            if (result != null && result.getError() == 0) {
                Intent i = new Intent();
                
                // 已经设置过密码，验证后修改
                if (AppContents.getUserInfo().isPwdSetted()) {
                    
                    // With a password set, the verify screen gets the password passed into this
                    // activity along with the country name, code and number, which it needs to
                    // finish the change.
                    i.setClass(AccountPhoneEditActivity.this, AccountPhoneVerifyActivity.class);
                    i.putExtra("INTENT_PASSWORD", AccountPhoneEditActivity.this.getIntent().getStringExtra("INTENT_PASSWORD"));
                    i.putExtra("INTENT_NAME", mCountryName);
                    i.putExtra("INTENT_CODE", mCountryCode);
                    i.putExtra("INTENT_PHONE", mPhoneView.getText().toString());
                    
                // 未设置过密码，走重置密码的流程
                } else {
                    
                    // Without a password, the reset flow gets the number and code plus a success
                    // message to show.
                    i.setClass(AccountPhoneEditActivity.this, AccountForgotPasswordResetActivity.class);
                    i.putExtra("INTENT_PHONE", mPhoneView.getText().toString());
                    i.putExtra("INTENT_CODE", mCountryCode);
                    i.putExtra("INTENT_EXTEND", getString(R.string.tip_bind_phone_succ));
                    
                }
                
                startActivity(i);
                
            } else if(null != result
                    && (result.getError() == BLHttpErrCode.ERR_SESSION_INVALID 
                    || result.getError() == BLHttpErrCode.ERR_SESSION_OTHER 
                    || result.getError() == BLHttpErrCode.ERR_SESSION)){
                
                // Unlike AccountInfoActivity, this path shows no error text before logging out and
                // opening the account main screen.
                AppContents.getUserInfo().loginOut();
                HomePageActivity.mBlFamilyInfo = null;
                Intent intent = new Intent(AccountPhoneEditActivity.this, AccountMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AccountPhoneEditActivity.this.startActivity(intent);
                
            } else if (result != null) {
                // Any other error code is shown as its message; a null result is reported as a
                // network error below.
                BLCommonUtils.toastShow(AccountPhoneEditActivity.this, BLHttpErrCode.getErrorMsg(AccountPhoneEditActivity.this, result.getError()));
            } else {
                BLCommonUtils.toastShow(AccountPhoneEditActivity.this, R.string.str_err_network);
            }
            
        }
        
    }
    
}
