/*
 * Shows the signed-in user's phone, email and password status, and sends taps on each row to the
 * matching account screen. Each onResume starts GetUserNameTask unless one is already running. Its
 * onPostExecute stores the reply in mGetUserNameResult, updates the shared password flag through
 * AppContents.getUserInfo().modifyPwdFlag, and refreshes the labels in initView. The click
 * handlers read the same field, so they do nothing until a reply has arrived. A session error
 * reply logs the user out, clears HomePageActivity.mBlFamilyInfo and opens AccountMainActivity.
 */
package cn.com.broadlink.econtrol.plus.activity.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.account.BLAccount;
import cn.com.broadlink.account.result.BLGetUserPhoneAndEmailResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.BLHttpErrCode;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * 个人信息页面
 */
public class AccountInfoActivity extends TitleActivity {
	
    private RelativeLayout mPhoneLayout;
    private RelativeLayout mEmailLayout;
    private RelativeLayout mPWLayout;

    private TextView mPhoneNumView;
    private TextView mEmailView;
    private TextView mPWView;
    
    /**
     * Prevents overlapping fetches: set true before the task starts in onResume and cleared in
     * onPostExecute, so returning to the screen while a request is pending starts no second one.
     */
    private boolean mGetingUserName = false;
    /**
     * Last reply from the account service, null until the first fetch completes; read by all three
     * click handlers and by initView.
     */
    private BLGetUserPhoneAndEmailResult mGetUserNameResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_info_layout);
        setTitle(R.string.str_settings_account_safety);
        setBackWhiteVisible();

        findView();

        setListener();

    }

    private void findView() {
        mPhoneLayout = (RelativeLayout) findViewById(R.id.phone_num_layout);
        mEmailLayout = (RelativeLayout) findViewById(R.id.email_address_layout);
        mPWLayout    = (RelativeLayout) findViewById(R.id.pw_layout);
        
        mPhoneNumView  = (TextView) findViewById(R.id.phone_num_tv);
        mEmailView      = (TextView) findViewById(R.id.email_address_tv);
        mPWView         = (TextView) findViewById(R.id.pw_flag);

    }

    private void setListener() {
        mPhoneLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // Ignores taps before the first reply or when the reply carries a nonzero error
                // code, so the phone screen is never opened without data.
                if (mGetUserNameResult == null || mGetUserNameResult.getError() != 0) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_PHONE", mGetUserNameResult.getPhone());
                intent.setClass(AccountInfoActivity.this, AccountPhoneShowActivity.class);
                startActivity(intent);
            }
        });
        
        mEmailLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                
                // 未设置过密码，给出指引
                if (!AppContents.getUserInfo().isPwdSetted()) {
                    BLCommonUtils.toastShow(AccountInfoActivity.this, R.string.str_settings_safety_unpwd);
                    return;
                }
                
                // The password check above runs first, so a user without a password gets the hint
                // even before the reply arrives or when it failed.
                if (mGetUserNameResult == null || mGetUserNameResult.getError() != 0) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_EMAIL", mGetUserNameResult.getEmail());
                intent.setClass(AccountInfoActivity.this, AccountEmailShowActivity.class);
                startActivity(intent);
            }
        });
        
        mPWLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
            	
            	// Unlike the other rows this only needs a reply to exist and does not check its
            	// error code.
            	if (mGetUserNameResult == null) {
            	    return;
            	}
            	
            	// With no bound phone the change-password screen opens whatever the password flag
            	// says; otherwise the flag chooses between changing an existing password and
            	// setting one through the reset flow, which is given the phone number.
            	if(mGetUserNameResult.getPhone() == null || mGetUserNameResult.getPhone().equals("")){
                    Intent intent = new Intent();
                    intent.setClass(AccountInfoActivity.this, AccountPasswordChangeActivity.class);
                    startActivity(intent);
            	}else{
            		// 设置了密码，修改密码
                    if (AppContents.getUserInfo().isPwdSetted()) {
                        Intent intent = new Intent();
                        intent.setClass(AccountInfoActivity.this, AccountPasswordChangeActivity.class);
                        startActivity(intent);
                        
                    // 未设置密码，设置密码
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("INTENT_PHONE", mGetUserNameResult.getPhone());
                        intent.setClass(AccountInfoActivity.this, AccountForgotPasswordResetActivity.class);
                        startActivity(intent);
                    }
            	}
                
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // 获取当前用户名
        if (!mGetingUserName) {
            // onResume also runs on each return from the phone, email and password screens, so the
            // labels are fetched again after an edit.
            mGetingUserName = true;
            new GetUserNameTask().execute();
        }
    }

    private void initView() {
        
        // With no reply or an error reply the labels keep their current text.
        if (mGetUserNameResult == null || mGetUserNameResult.getError() != 0) {
           
            return;
        }
        
        // An empty phone or email leaves the existing text in place instead of blanking it.
        if (!TextUtils.isEmpty(mGetUserNameResult.getPhone())) {
            mPhoneNumView.setText(mGetUserNameResult.getPhone());
        }
        
        if (!TextUtils.isEmpty(mGetUserNameResult.getEmail())) {
            mEmailView.setText(mGetUserNameResult.getEmail());
        }
        
        // The flag read here was updated from this same reply by onPostExecute just before
        // initView is called.
        if (!AppContents.getUserInfo().isPwdSetted()) {
            mPWView.setText(getString(R.string.str_settings_safety_unsetting));   
        }else{
        	mPWView.setText("");   
        }
    }

    private class GetUserNameTask extends AsyncTask<Void, Void, BLGetUserPhoneAndEmailResult> {

        @Override
        protected BLGetUserPhoneAndEmailResult doInBackground(Void... params) {
            // Runs off the main thread; a null return is handled in onPostExecute.
            return  BLAccount.getUserPhoneAndEmail();
        }

        @Override
        protected void onPostExecute(BLGetUserPhoneAndEmailResult result) {
            super.onPostExecute(result);

            // Skips all UI work when the activity is already finishing by the time the reply
            // arrives.
            if (isFinishing()) {
                return;
            }
            // These three codes mean the login is no longer valid: the user sees the error text,
            // is logged out, the shared family info is cleared, and the account main screen opens
            // with CLEAR_TOP and NEW_TASK.
            if (result != null && (result.getError() == BLHttpErrCode.ERR_SESSION_INVALID
                    || result.getError() == BLHttpErrCode.ERR_SESSION_OTHER
                    || result.getError() == BLHttpErrCode.ERR_SESSION)) {
                BLCommonUtils.toastShow(AccountInfoActivity.this, BLHttpErrCode.getErrorMsg(AccountInfoActivity.this, result.getError()));
                AppContents.getUserInfo().loginOut();
                HomePageActivity.mBlFamilyInfo = null;
                Intent intent = new Intent(AccountInfoActivity.this, AccountMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }

            // Runs after the session redirect as well, so the busy flag is cleared and the reply
            // stored in every case.
            mGetingUserName = false;
            mGetUserNameResult = result;
            AppContents.getUserInfo().modifyPwdFlag(result);
            
            initView();
        }
    }
}
